/*
 * Tests how ExternalModel picks an animation clip from the player's state and how it measures its
 * bounds. Each test clip moves node 0 along x by its index plus one, so the posed x translation
 * shows which clip ran, and 0 means the rest pose. The bounds test skins a triangle to a raised
 * joint and adds an animation that the bounds must not include.
 */
package me.valvotra.modelchanger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ExternalModelTest {
	private static final String[] CLIPS = {"Swing", "UseItem", "Glide", "Swim", "Jump", "Fall", "Walk", "Crouch", "Crouch_Walk", "Run", "Idle"};

	/**
	 * A childless node at height y under the given parent index, where -1 means a root, with no
	 * rotation and unit scale.
	 */
	private static ModelNode node(int parent, float y) {
		return new ModelNode(parent, new int[0], null, new Vector3f(0.0F, y, 0.0F), new Quaternionf(), new Vector3f(1.0F));
	}

	/**
	 * One triangle at (0,0,0), (1,0,0) and (0,1,0). The joints and weights arrays hold four
	 * entries per vertex, and skin is an index into the model's skins.
	 */
	private static MeshPart part(int[] joints, float[] weights, int skin) {
		return new MeshPart(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new float[9], new float[6], joints, weights, 0, skin, new Matrix4f(), Material.DEFAULT);
	}

	/** Clip i moves node 0 to x = i + 1. */
	private static ExternalModel clips(String... names) {
		List<ModelAnimation> animations = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			AnimationChannel channel = new AnimationChannel(0, AnimationChannel.Path.TRANSLATION, "LINEAR", new float[] {0.0F}, new float[] {i + 1, 0, 0});
			animations.add(new ModelAnimation(names[i], 1.0F, List.of(channel)));
		}
		return new ExternalModel(List.of(part(new int[0], new float[0], -1)), List.of(node(-1, 0.0F)), List.of(), animations, List.of());
	}

	private static String picked(ExternalModel model, String[] names, float movement, boolean... flags) {
		AnimationContext context = new AnimationContext(10.0F, movement, flags[0], flags[1], flags[2], flags[3], flags[4], flags[5], flags[6], flags[7], flags[8]);
		// m30 is node 0's x translation. Rounding and subtracting one turns x = 3 into clip index
		// 2, and the rest pose's 0 into -1.
		int clip = Math.round(model.pose(context).nodeMatrices()[0].m30()) - 1;
		return clip < 0 ? "rest" : names[clip];
	}

	@Test
	void poseTakesTheClipOfTheFirstMatchingStateInOrder() {
		ExternalModel model = clips(CLIPS);
		// Flags: sprinting, crouching, swinging, using, swimming, gliding, jumping, falling, allowed.
		assertEquals("Swing", picked(model, CLIPS, 1, true, true, true, true, true, true, true, true, true));
		// Each line below turns off the condition that chose the clip on the line above, so the
		// next clip in priority takes over.
		assertEquals("UseItem", picked(model, CLIPS, 1, true, true, false, true, true, true, true, true, true));
		assertEquals("Glide", picked(model, CLIPS, 1, true, true, false, false, true, true, true, true, true));
		assertEquals("Swim", picked(model, CLIPS, 1, true, true, false, false, true, false, true, true, true));
		assertEquals("Jump", picked(model, CLIPS, 1, true, true, false, false, false, false, true, true, true));
		assertEquals("Fall", picked(model, CLIPS, 1, true, true, false, false, false, false, false, true, true));
		assertEquals("Crouch_Walk", picked(model, CLIPS, 1, true, true, false, false, false, false, false, false, true));
		assertEquals("Crouch", picked(model, CLIPS, 0, true, true, false, false, false, false, false, false, true));
		assertEquals("Run", picked(model, CLIPS, 1, true, false, false, false, false, false, false, false, true));
		assertEquals("Walk", picked(model, CLIPS, 1, false, false, false, false, false, false, false, false, true));
		// A movement of 0.03 still counts as idle, while 1 walks.
		assertEquals("Idle", picked(model, CLIPS, 0.03F, false, false, false, false, false, false, false, false, true));
		// With animations not allowed, the rest pose is used whatever the other flags say.
		assertEquals("rest", picked(model, CLIPS, 1, true, true, true, true, true, true, true, true, false));
	}

	@Test
	void missingClipsFallThroughToTheNextState() {
		String[] names = {"Walk", "Idle"};
		ExternalModel model = clips(names);
		// Swinging, sprinting and crouching have no clips here, so the choice falls through to
		// Walk.
		assertEquals("Walk", picked(model, names, 1, true, true, true, false, false, false, false, false, true));
		// Falling and crouching have no clips and there is no movement, so the choice falls
		// through to Idle.
		assertEquals("Idle", picked(model, names, 0, false, true, false, false, false, false, false, true, true));
		String[] sneaky = {"SneakMove", "Crouch"};
		// With both clips present, a moving crouch takes SneakMove rather than Crouch.
		assertEquals("SneakMove", picked(clips(sneaky), sneaky, 1, false, true, false, false, false, false, false, false, true));
	}

	@Test
	void boundsComeFromTheSkinnedRestPose() {
		List<ModelNode> nodes = List.of(node(-1, 0.0F), node(0, 2.0F));
		ModelSkin skin = new ModelSkin(new int[] {0, 1}, new Matrix4f[] {new Matrix4f(), new Matrix4f()});
		// Vertices 0 and 2 follow joint 1 fully and vertex 1 follows it at weight 0.5. Joint 1
		// sits at y = 2, so the posed points are (0,2,0), (0.5,1,0) and (0,3,0).
		MeshPart skinned = part(new int[] {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0}, new float[] {1, 0, 0, 0, 0.5F, 0, 0, 0, 1, 0, 0, 0}, 0);
		// Idle would lift joint 1 by 50, but the expected bounds show that this lift is left out.
		AnimationChannel lift = new AnimationChannel(1, AnimationChannel.Path.TRANSLATION, "LINEAR", new float[] {0.0F}, new float[] {0, 50, 0});
		ExternalModel model = new ExternalModel(List.of(skinned), nodes, List.of(skin), List.of(new ModelAnimation("Idle", 1.0F, List.of(lift))), List.of());
		ModelBounds bounds = model.bounds();
		assertEquals(0.0F, bounds.minX());
		assertEquals(0.5F, bounds.maxX());
		assertEquals(1.0F, bounds.minY());
		assertEquals(3.0F, bounds.maxY());
	}
}
