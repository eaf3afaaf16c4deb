// Stand-in for Minecraft's GUI graphics (not the game's code): text goes into the GUI render state; fills draw no pixels.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GuiGraphicsExtractor {
	private final GuiRenderState guiRenderState;

	public GuiGraphicsExtractor(GuiRenderState guiRenderState) {
		this.guiRenderState = guiRenderState;
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		guiRenderState.addText(new GuiRenderState.Text(text, x, y));
	}

	public void centeredText(Font font, String text, int x, int y, int color) {
		text(font, text, x - font.width(text) / 2, y, color, true);
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
	}

	public void outline(int x, int y, int width, int height, int color) {
	}
}
