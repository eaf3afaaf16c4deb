package me.valvotra.modelchanger.model;

import org.joml.Matrix4f;

/** One drawable primitive with its own material and optional skeletal bindings. */
public record MeshPart(float[] positions, float[] normals, float[] uvs, int[] joints, float[] weights, int nodeIndex, int skinIndex, Matrix4f transform, Material material) {
    public int vertexCount() { return positions.length / 3; }

    public boolean skinned() {
        // Counts as skinned only with a skin set and exactly four joints and four weights per
        // vertex. Example: 10 vertices need 40 of each.
        return skinIndex >= 0 && joints.length == vertexCount() * 4 && weights.length == vertexCount() * 4;
    }
}
