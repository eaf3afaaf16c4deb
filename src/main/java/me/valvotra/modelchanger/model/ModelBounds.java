/*
 * Axis-aligned box around a model's rest-pose vertices, used to centre it horizontally and scale
 * it to a target height. EMPTY has a height of 1.
 */
package me.valvotra.modelchanger.model;

public record ModelBounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    public static final ModelBounds EMPTY = new ModelBounds(0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);

    public float height() {
        return maxY - minY;
    }

    public float centerX() {
        return (minX + maxX) * 0.5F;
    }

    public float centerZ() {
        return (minZ + maxZ) * 0.5F;
    }

    public float scaleToHeight(float targetHeight) {
        float height = height();
        // Flat boxes and non-positive targets keep scale 1; otherwise, for example, height 2 with
        // target 1.8 gives 0.9.
        if (height <= 0.00001F || targetHeight <= 0.0F) return 1.0F;
        return targetHeight / height;
    }
}
