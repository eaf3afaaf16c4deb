// Stand-in for Minecraft's dynamic texture (not the game's code): no GPU, so the pixels stay in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture {
	private final NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
	}

	public void upload() {
	}

	public NativeImage getPixels() {
		return pixels;
	}
}
