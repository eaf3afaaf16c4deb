// Stand-in for Minecraft's pack type (not the game's code).
package net.minecraft.server.packs;

public enum PackType {
	CLIENT_RESOURCES
}
