// Stand-in for Minecraft's client-side player (not the game's code).
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;

public class AbstractClientPlayer extends Entity {
	private boolean spectator;

	public boolean isSpectator() {
		return spectator;
	}

	public void setSpectator(boolean spectator) {
		this.spectator = spectator;
	}
}
