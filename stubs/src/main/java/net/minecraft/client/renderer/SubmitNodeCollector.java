// Stand-in for Minecraft's submit node collector (not the game's code): draws each submission at once into its buffer source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
	private final MultiBufferSource bufferSource;

	public SubmitNodeCollector(MultiBufferSource bufferSource) {
		this.bufferSource = bufferSource;
	}

	public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
		renderer.render(poseStack.last(), bufferSource.getBuffer(renderType));
	}

	@FunctionalInterface
	public interface CustomGeometryRenderer {
		void render(PoseStack.Pose pose, VertexConsumer consumer);
	}
}
