/*
 * Samples single animation channels: translation keys are clamped and linearly interpolated, and
 * rotation keys are normalized before spherical interpolation.
 */
package me.valvotra.modelchanger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class AnimationChannelTest {
	private static float sampleX(float time) {
		Vector3f[] translations = {new Vector3f()};
		// Keys at times 1 and 2 move x from 0 to 10; only the translations are read back.
		new AnimationChannel(0, AnimationChannel.Path.TRANSLATION, "LINEAR", new float[] {1.0F, 2.0F}, new float[] {0, 0, 0, 10, 0, 0})
				.apply(time, translations, new Quaternionf[] {new Quaternionf()}, new Vector3f[] {new Vector3f(1.0F)});
		return translations[0].x;
	}

	@Test
	void samplesClampToTheFirstAndLastKeysAndInterpolateBetween() {
		assertEquals(0.0F, sampleX(0.5F));
		assertEquals(10.0F, sampleX(3.0F));
		// 1.25 is a quarter of the way from 1 to 2, so x is 0.25 × 10 = 2.5.
		assertEquals(2.5F, sampleX(1.25F));
	}

	@Test
	void rotationKeysAreNormalizedAndSlerped() {
		Quaternionf[] rotations = {new Quaternionf()};
		float half = (float) Math.sqrt(0.5D);
		// The keys are the identity scaled by 2 and a 90-degree Y turn scaled by 4, so halfway
		// gives a 45-degree turn at unit length.
		new AnimationChannel(0, AnimationChannel.Path.ROTATION, "LINEAR", new float[] {0.0F, 1.0F}, new float[] {0, 0, 0, 2, 0, half * 4, 0, half * 4})
				.apply(0.5F, new Vector3f[] {new Vector3f()}, rotations, new Vector3f[] {new Vector3f(1.0F)});
		assertEquals(new Quaternionf().rotationY((float) Math.toRadians(45.0D)).y, rotations[0].y, 1.0E-5F);
		assertEquals(1.0F, rotations[0].lengthSquared(), 1.0E-5F);
	}
}
