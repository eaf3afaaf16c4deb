// Stand-in for Minecraft's picture-in-picture renderer (not the game's code): no texture, so it draws into its buffer source at texture pixel coordinates.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
	protected final MultiBufferSource.BufferSource bufferSource;

	protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) {
		this.bufferSource = bufferSource;
	}

	public abstract Class<T> getRenderStateClass();

	protected abstract void renderToTexture(T state, PoseStack poseStack);

	protected abstract float getTranslateY(int height, int guiScale);

	protected abstract String getTextureLabel();

	/** Draws the state as into a texture of its rectangle's size at the GUI scale, with the origin centred across and at getTranslateY down. */
	public void prepare(PictureInPictureRenderState state, int guiScale) {
		T typed = getRenderStateClass().cast(state);
		int width = (typed.x1() - typed.x0()) * guiScale;
		int height = (typed.y1() - typed.y0()) * guiScale;
		PoseStack poseStack = new PoseStack();
		poseStack.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
		float scale = guiScale * typed.scale();
		poseStack.scale(scale, scale, -scale);
		renderToTexture(typed, poseStack);
	}
}
