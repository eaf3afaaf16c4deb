// Stand-in for Minecraft's shader lighting (not the game's code): no GPU, so there is nothing to set up.
package com.mojang.blaze3d.platform;

public class Lighting {
	public void setupFor(Entry entry) {
	}

	public enum Entry {
		ENTITY_IN_UI
	}
}
