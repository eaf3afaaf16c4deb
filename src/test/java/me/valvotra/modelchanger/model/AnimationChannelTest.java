package me.valvotra.modelchanger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class AnimationChannelTest {
	private static float sampleX(String interpolation, float time, float... values) {
		Vector3f[] translations = {new Vector3f()};
		new AnimationChannel(0, AnimationChannel.Path.TRANSLATION, interpolation, new float[] {1.0F, 2.0F}, values)
				.apply(time, translations, new Quaternionf[] {new Quaternionf()}, new Vector3f[] {new Vector3f(1.0F)});
		return translations[0].x;
	}

	@Test
	void samplesClampInterpolateHoldStepsAndReadSplineValuesBetweenTangents() {
		float[] keys = {0, 0, 0, 10, 0, 0};
		assertEquals(0.0F, sampleX("LINEAR", 0.5F, keys));
		assertEquals(10.0F, sampleX("LINEAR", 3.0F, keys));
		assertEquals(2.5F, sampleX("LINEAR", 1.25F, keys));
		assertEquals(0.0F, sampleX("STEP", 1.75F, keys));
		assertEquals(5.0F, sampleX("CUBICSPLINE", 1.5F, 9, 9, 9, 0, 0, 0, 9, 9, 9, 9, 9, 9, 10, 0, 0, 9, 9, 9));
	}

	@Test
	void rotationKeysAreNormalizedAndSlerped() {
		Quaternionf[] rotations = {new Quaternionf()};
		float half = (float) Math.sqrt(0.5D);
		new AnimationChannel(0, AnimationChannel.Path.ROTATION, "LINEAR", new float[] {0.0F, 1.0F}, new float[] {0, 0, 0, 2, 0, half * 4, 0, half * 4})
				.apply(0.5F, new Vector3f[] {new Vector3f()}, rotations, new Vector3f[] {new Vector3f(1.0F)});
		assertEquals(new Quaternionf().rotationY((float) Math.toRadians(45.0D)).y, rotations[0].y, 1.0E-5F);
		assertEquals(1.0F, rotations[0].lengthSquared(), 1.0E-5F);
	}
}
