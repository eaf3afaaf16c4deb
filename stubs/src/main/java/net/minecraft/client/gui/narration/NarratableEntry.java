// Stand-in for Minecraft's narratable entry (not the game's code): no narrator here.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
