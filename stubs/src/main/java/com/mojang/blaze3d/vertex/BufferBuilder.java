// Stand-in for Minecraft's buffer builder (not the game's code): no GPU, so it records each vertex's position, transformed by its pose.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public final class BufferBuilder implements VertexConsumer {
	private final List<Vector3f> positions = new ArrayList<>();

	public List<Vector3f> positions() {
		return positions;
	}

	@Override
	public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
		positions.add(pose.pose().transformPosition(x, y, z, new Vector3f()));
		return this;
	}

	@Override
	public VertexConsumer setColor(int argb) {
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		return this;
	}

	@Override
	public VertexConsumer setOverlay(int overlay) {
		return this;
	}

	@Override
	public VertexConsumer setLight(int light) {
		return this;
	}

	@Override
	public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
		return this;
	}
}
