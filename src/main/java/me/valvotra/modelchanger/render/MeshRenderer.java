/*
 * Draws each mesh part of an external model, computing the model's pose once per call. render()
 * queues one custom-geometry submission per part, with a render type chosen from its material;
 * renderImmediate() writes straight into buffers using the top pose-stack entry. Each vertex is
 * either skinned with up to four weighted joint matrices or moved by its node's posed matrix,
 * falling back to the part's own transform. It is then given the material colour, its UV, the
 * light value and a normalized normal.
 */
package me.valvotra.modelchanger.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.valvotra.modelchanger.model.AnimationContext;
import me.valvotra.modelchanger.model.ExternalModel;
import me.valvotra.modelchanger.model.Material;
import me.valvotra.modelchanger.model.MeshPart;
import me.valvotra.modelchanger.model.ModelPose;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MeshRenderer {
	public void render(ExternalModel model, PoseStack matrices, SubmitNodeCollector queue, int light, AnimationContext animationContext) {
		ModelPose pose = model.pose(animationContext);
		for (MeshPart part : model.parts()) {
			// The callback draws with the pose computed above whenever the collector runs it,
			// which may be after render returns.
			queue.submitCustomGeometry(matrices, RenderMaterialResolver.layer(part.material()), (entry, consumer) -> drawPart(entry, consumer, part, pose, light));
		}
	}

	public void renderImmediate(ExternalModel model, PoseStack matrices, MultiBufferSource vertexConsumers, int light, AnimationContext animationContext) {
		ModelPose pose = model.pose(animationContext);
		PoseStack.Pose entry = matrices.last();
		for (MeshPart part : model.parts()) {
			VertexConsumer consumer = vertexConsumers.getBuffer(RenderMaterialResolver.layer(part.material()));
			drawPart(entry, consumer, part, pose, light);
		}
	}

	private void drawPart(PoseStack.Pose entry, VertexConsumer consumer, MeshPart part, ModelPose pose, int light) {
		Material material = part.material();
		float[] positions = part.positions();
		float[] normals = part.normals();
		float[] uvs = part.uvs();
		// Computed once per part; a vertex on the skinned path does not use it.
		Matrix4f transform = transform(part, pose);
		// Scratch vectors are reused across all vertices of the part instead of being allocated
		// per vertex.
		Vector3f position = new Vector3f();
		Vector3f normal = new Vector3f();
		Vector3f skinnedPosition = new Vector3f();
		Vector3f skinnedNormal = new Vector3f();
		Vector3f tempPosition = new Vector3f();
		Vector3f tempNormal = new Vector3f();

		// Each triangle is emitted as a quad by repeating its last vertex.
		for (int vertex = 0; vertex + 2 < part.vertexCount(); vertex += 3) {
			// Leftover vertices beyond a multiple of three are skipped, e.g. 8 vertices draw
			// triangles 0-2 and 3-5 only.
			drawVertex(entry, consumer, part, pose, material, positions, normals, uvs, transform, vertex, light, position, normal, skinnedPosition, skinnedNormal, tempPosition, tempNormal);
			drawVertex(entry, consumer, part, pose, material, positions, normals, uvs, transform, vertex + 1, light, position, normal, skinnedPosition, skinnedNormal, tempPosition, tempNormal);
			drawVertex(entry, consumer, part, pose, material, positions, normals, uvs, transform, vertex + 2, light, position, normal, skinnedPosition, skinnedNormal, tempPosition, tempNormal);
			drawVertex(entry, consumer, part, pose, material, positions, normals, uvs, transform, vertex + 2, light, position, normal, skinnedPosition, skinnedNormal, tempPosition, tempNormal);
		}
	}

	private void drawVertex(PoseStack.Pose entry, VertexConsumer consumer, MeshPart part, ModelPose pose, Material material, float[] positions, float[] normals, float[] uvs, Matrix4f transform, int vertex, int light, Vector3f position, Vector3f normal, Vector3f skinnedPosition, Vector3f skinnedNormal, Vector3f tempPosition, Vector3f tempNormal) {
		// Positions and normals hold 3 floats per vertex and UVs 2, so vertex 5 reads
		// positions[15..17] and uvs[10..11].
		int positionOffset = vertex * 3;
		int uvOffset = vertex * 2;
		position.set(
			positions[positionOffset],
			positions[positionOffset + 1],
			positions[positionOffset + 2]
		);
		normal.set(
			normals[positionOffset],
			normals[positionOffset + 1],
			normals[positionOffset + 2]
		);
		// Skinning applies only when the pose has matrices for this part's skin; otherwise even a
		// skinned part uses the node matrix.
		if (part.skinned() && part.skinIndex() < pose.skinMatrices().length) {
			skinVertex(part, pose.skinMatrices()[part.skinIndex()], vertex, position, normal, skinnedPosition, skinnedNormal, tempPosition, tempNormal);
			position.set(skinnedPosition);
			normal.set(skinnedNormal);
		} else {
			// mulPosition includes translation while mulDirection ignores it, so a normal is only
			// rotated and scaled.
			position.mulPosition(transform);
			normal.mulDirection(transform);
		}
		// Blending joints and scaled matrices change the normal's length, so it is normalized
		// again here.
		normalize(normal);

		// Position and normal are still in model space here; entry applies the pose-stack
		// transform as the vertex is written.
		consumer.addVertex(entry, position.x, position.y, position.z)
			.setColor(material.color())
			.setUv(uvs[uvOffset], uvs[uvOffset + 1])
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(entry, normal.x, normal.y, normal.z);
	}

	private Matrix4f transform(MeshPart part, ModelPose pose) {
		// Falls back to the part's stored transform when the part has no node or the pose lacks
		// it, e.g. nodeIndex -1 or the EMPTY pose.
		if (part.nodeIndex() >= 0 && part.nodeIndex() < pose.nodeMatrices().length) {
			return pose.nodeMatrices()[part.nodeIndex()];
		}
		return part.transform();
	}

	private void skinVertex(MeshPart part, Matrix4f[] skinMatrices, int vertex, Vector3f position, Vector3f normal, Vector3f skinnedPosition, Vector3f skinnedNormal, Vector3f tempPosition, Vector3f tempNormal) {
		skinnedPosition.zero();
		skinnedNormal.zero();
		// Four joint and weight slots per vertex, so vertex 2 reads slots 8 to 11.
		int influenceOffset = vertex * 4;
		for (int i = 0; i < 4; i++) {
			float weight = part.weights()[influenceOffset + i];
			int joint = part.joints()[influenceOffset + i];
			// Zero weights and joints with no matrix are skipped and the remaining weights are not
			// rescaled, e.g. weights 0.5 and 0.5 with one joint missing give a half-weighted
			// position.
			if (weight <= 0.0F || joint < 0 || joint >= skinMatrices.length) {
				continue;
			}
			// Copied into scratch vectors so that position and normal stay the same input for all
			// four joints.
			tempPosition.set(position).mulPosition(skinMatrices[joint]).mul(weight);
			tempNormal.set(normal).mulDirection(skinMatrices[joint]).mul(weight);
			skinnedPosition.add(tempPosition);
			skinnedNormal.add(tempNormal);
		}
	}

	private void normalize(Vector3f normal) {
		// A near-zero normal, e.g. when every influence was skipped, becomes straight up instead
		// of normalizing to NaN.
		if (normal.lengthSquared() <= 1.0E-8F) {
			normal.set(0.0F, 1.0F, 0.0F);
		} else {
			normal.normalize();
		}
	}
}
