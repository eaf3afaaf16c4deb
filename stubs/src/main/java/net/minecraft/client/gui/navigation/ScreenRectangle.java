// Stand-in for Minecraft's screen rectangle (not the game's code).
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
	/** The overlap of both rectangles, or null when they don't overlap. */
	public ScreenRectangle intersection(ScreenRectangle other) {
		int left = Math.max(this.left, other.left);
		int top = Math.max(this.top, other.top);
		int right = Math.min(this.left + this.width, other.left + other.width);
		int bottom = Math.min(this.top + this.height, other.top + other.height);
		return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
	}
}
