// Stand-in for Minecraft's client world (not the game's code): the players in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

public class ClientLevel {
	private final List<AbstractClientPlayer> players = new ArrayList<>();

	public List<AbstractClientPlayer> players() {
		return players;
	}
}
