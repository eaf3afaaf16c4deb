// Stand-in for Minecraft's render type (not the game's code): a name and the texture it samples.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
	@Override
	public String toString() {
		return name + "(" + texture + ")";
	}
}
