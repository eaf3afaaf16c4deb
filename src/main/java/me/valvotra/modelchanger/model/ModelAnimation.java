package me.valvotra.modelchanger.model;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Named glTF animation containing all channels targeting the imported skeleton. */
public record ModelAnimation(String name, float duration, List<AnimationChannel> channels) {
    public void apply(float time, Vector3f[] translations, Quaternionf[] rotations, Vector3f[] scales) {
        // Channels run in list order, so a later channel on the same node and path overwrites an
        // earlier one.
        for (AnimationChannel channel : channels) channel.apply(time, translations, rotations, scales);
    }
}
