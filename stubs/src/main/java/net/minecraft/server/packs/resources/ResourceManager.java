// Stand-in for Minecraft's resource manager (not the game's code): the mod reads no packs through it.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
