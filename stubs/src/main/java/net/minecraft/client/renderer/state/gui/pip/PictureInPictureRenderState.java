// Stand-in for Minecraft's picture-in-picture render state (not the game's code).
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
	int x0();

	int y0();

	int x1();

	int y1();

	float scale();

	/** The element's rectangle, clipped by the scissor area when there is one. */
	static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, ScreenRectangle scissorArea) {
		ScreenRectangle rectangle = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
		return scissorArea == null ? rectangle : scissorArea.intersection(rectangle);
	}
}
