/*
 * Samples one glTF animation channel at a given time and writes the result into the per-node
 * translation, rotation or scale arrays that ExternalModel builds for a pose. apply finds the
 * keyframes around the time and derives an interpolation factor. The sample helpers then read the
 * packed value array, honouring the STEP and CUBICSPLINE layouts.
 */
package me.valvotra.modelchanger.model;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One glTF animation channel. */
public record AnimationChannel(int node, AnimationChannel.Path path, String interpolation, float[] times, float[] values) {
    public void apply(float time, Vector3f[] translations, Quaternionf[] rotations, Vector3f[] scales) {
        // Only the translation array's length is checked, so the rotation and scale arrays must be
        // at least as long. A channel with no keys does nothing.
        if (node < 0 || node >= translations.length || times.length == 0) return;

        int previous = 0;
        int next = 0;
        float factor = 0.0F;
        // Before the first key, or with a single key, the first value is held; past the last key,
        // the last value is held.
        if (time <= times[0] || times.length == 1) {
            previous = 0;
            next = 0;
        } else if (time >= times[times.length - 1]) {
            previous = times.length - 1;
            next = previous;
        } else {
            for (int i = 0; i < times.length - 1; i++) {
                if (!(time >= times[i] && time <= times[i + 1])) continue;
                previous = i;
                next = i + 1;
                float delta = times[next] - times[previous];
                // Example: keys at 1.0 and 2.0 with time 1.25 give a factor of 0.25. Equal key
                // times give 0 rather than dividing by zero.
                factor = delta <= 0.0F ? 0.0F : (time - times[previous]) / delta;
                break;
            }
        }
        // STEP holds the earlier key's value across the whole interval.
        if ("STEP".equals(interpolation)) {
            next = previous;
            factor = 0.0F;
        }

        switch (path) {
            case TRANSLATION -> translations[node].set(sampleVector(previous, next, factor, 3));
            case SCALE -> scales[node].set(sampleVector(previous, next, factor, 3));
            case ROTATION -> rotations[node].set(sampleRotation(previous, next, factor));
        }
    }

    private Vector3f sampleVector(int previous, int next, float factor, int stride) {
        int fromOffset = valueOffset(previous, stride);
        int toOffset = valueOffset(next, stride);
        return new Vector3f(
                lerp(values[fromOffset], values[toOffset], factor),
                lerp(values[fromOffset + 1], values[toOffset + 1], factor),
                lerp(values[fromOffset + 2], values[toOffset + 2], factor));
    }

    private Quaternionf sampleRotation(int previous, int next, float factor) {
        int fromOffset = valueOffset(previous, 4);
        int toOffset = valueOffset(next, 4);
        // Both quaternions are normalized so slerp works on unit rotations.
        Quaternionf from = new Quaternionf(values[fromOffset], values[fromOffset + 1], values[fromOffset + 2], values[fromOffset + 3]).normalize();
        Quaternionf to = new Quaternionf(values[toOffset], values[toOffset + 1], values[toOffset + 2], values[toOffset + 3]).normalize();
        return from.slerp(to, factor);
    }

    /**
     * CUBICSPLINE packs an in-tangent, a value and an out-tangent for each key, so the value
     * starts at (key*3+1)*stride; for example, key 2 with stride 4 starts at 28. The tangents are
     * skipped and the values are blended linearly.
     */
    private int valueOffset(int key, int stride) {
        return "CUBICSPLINE".equals(interpolation) ? (key * 3 + 1) * stride : key * stride;
    }

    private static float lerp(float a, float b, float factor) {
        return a + (b - a) * factor;
    }

    public enum Path { TRANSLATION, ROTATION, SCALE }
}
