// Stand-in for Minecraft's living entity renderer (not the game's code): submits the vanilla player model as a plain 0.6 x 1.8 x 0.6 box.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

public class LivingEntityRenderer {
	private static final Identifier SKIN = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
	// Corner bit 1 picks +x, bit 2 the top, bit 4 +z; four corners a face.
	private static final int[][] FACES = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};

	public void submit(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		poseStack.pushPose();
		poseStack.scale(state.scale, state.scale, state.scale);
		setupRotations(state, poseStack, state.bodyRot, state.scale);
		collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(SKIN), LivingEntityRenderer::box);
		poseStack.popPose();
	}

	protected void setupRotations(LivingEntityRenderState state, PoseStack poseStack, float bodyRot, float scale) {
		poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
	}

	private static void box(PoseStack.Pose pose, VertexConsumer consumer) {
		for (int[] face : FACES) {
			for (int corner : face) {
				consumer.addVertex(pose, (corner & 1) == 0 ? -0.3F : 0.3F, (corner & 2) == 0 ? 0.0F : 1.8F, (corner & 4) == 0 ? -0.3F : 0.3F);
			}
		}
	}
}
