/*
 * Renders players through ExampleHost with a small GLB model selected, then reads back whether the
 * model replaced the player and where its vertices landed. The tests cover which players get
 * replaced: the local one, the nearest others within range up to a limit, and not spectators. They
 * also check that the pose stack is handed back unchanged and that the config transform is applied
 * on top of the auto-scale. The last test shows which named clip plays for a player's motion.
 * Config fields are changed directly between renders, and each later render reflects them.
 */
package me.valvotra.modelchanger.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.valvotra.modelchanger.GameTest;
import me.valvotra.modelchanger.Glb;
import me.valvotra.modelchanger.ModelChangerClient;
import me.valvotra.modelchanger.config.ModelChangerConfig;
import me.valvotra.modelchanger.config.ModelTransformConfig;
import me.valvotra.modelchanger.example.ExampleHost;
import me.valvotra.modelchanger.example.ExampleHost.Drawing;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LocalPlayerModelRendererTest extends GameTest {
	private static final String[] CLIPS = {"Walk", "Run", "Jump", "Fall"};

	private static ExampleHost.Frame render(AbstractClientPlayer player) {
		return ExampleHost.render(ExampleHost.state(player), new PoseStack());
	}

	@Test
	void replacesTheLocalPlayerAndTheNearestOtherPlayersWithinRangeUpToTheLimit() throws IOException {
		select("triangle.glb", Glb.triangle().build());
		ModelChangerConfig config = ModelChangerClient.config();
		config.replacePlayers = true;
		config.replacePlayerLimit = 2;
		config.replacePlayerRange = 25.0F;
		// The local player, then one other player at each given distance: 20, 3, 40 and 9.
		List<AbstractClientPlayer> players = world(20, 3, 40, 9);

		ExampleHost.Frame local = render(players.get(0));
		assertTrue(local.replaced());
		// The auto-scale makes the model 1.8 tall, a player's height.
		assertEquals(1.8F, local.drawing().max().y - local.drawing().min().y, 1.0E-4F);
		// Range 25 keeps the players at 20, 3 and 9, and the limit of 2 keeps the nearest, 3 and
		// 9; the local player is replaced without taking a slot.
		assertEquals(List.of(true, false, true, false, true), players.stream().map(player -> render(player).replaced()).toList());

		// With replacePlayers off only the local player is replaced, and with enabled off not even
		// that.
		config.replacePlayers = false;
		assertFalse(render(players.get(2)).replaced());
		config.enabled = false;
		assertFalse(render(players.get(0)).replaced());
	}

	@Test
	void spectatorsAreNeverReplacedNorCountedAgainstTheLimit() throws IOException {
		select("triangle.glb", Glb.triangle().build());
		ModelChangerClient.config().replacePlayers = true;
		ModelChangerClient.config().replacePlayerLimit = 1;
		List<AbstractClientPlayer> players = world(2, 5);
		players.get(0).setSpectator(true);
		players.get(1).setSpectator(true);
		assertFalse(render(players.get(0)).replaced());
		assertFalse(render(players.get(1)).replaced());
		// The spectator at 2 doesn't take the single slot, so the player at 5 gets it.
		assertTrue(render(players.get(2)).replaced());
	}

	@Test
	void thePoseStackIsLeftAsItWasWhetherReplacedOrNot() throws IOException {
		select("triangle.glb", Glb.triangle().build());
		List<AbstractClientPlayer> players = world(4);
		for (AbstractClientPlayer player : players) {
			PoseStack poseStack = new PoseStack();
			PoseStack.Pose before = poseStack.last();
			ExampleHost.render(ExampleHost.state(player), poseStack);
			// The same Pose object, still identity, shows every push was popped and nothing was
			// applied to the caller's pose.
			assertSame(before, poseStack.last());
			assertEquals(new Matrix4f(), before.pose());
		}
	}

	@Test
	void offsetRotationAndScaleApplyOutsideTheAutoScale() throws IOException {
		select("triangle.glb", Glb.triangle().build());
		AbstractClientPlayer local = world().get(0);
		ModelTransformConfig transform = ModelChangerClient.config().transform;
		transform.scale = 2.0F;
		transform.offsetY = 1.0F;
		Drawing drawing = render(local).drawing();
		assertEquals(1.0F, drawing.min().y, 1.0E-4F);
		// The auto-scaled 1.8 is doubled to 3.6 and raised by 1: from 1 to 4.6.
		assertEquals(4.6F, drawing.max().y, 1.0E-4F);

		transform.rotationZ = 90.0F;
		drawing = render(local).drawing();
		// Turned a quarter about z, the 3.6 height becomes the width.
		assertEquals(3.6F, drawing.max().x - drawing.min().x, 1.0E-4F);

		transform.rotationZ = 0.0F;
		ModelChangerClient.config().autoScaleToPlayer = false;
		drawing = render(local).drawing();
		// Without the auto-scale the model keeps its own height of 1, so scale 2 and offset 1 give
		// a top of 3.
		assertEquals(3.0F, drawing.max().y, 1.0E-4F);
	}

	/** The clip drawn: clip i moves the triangle i + 1 model units along z, 1.8 blocks after the auto-scale. */
	private static String clip(AvatarRenderState state) {
		int clip = Math.round(ExampleHost.render(state, new PoseStack()).drawing().max().z / 1.8F);
		// A z of 0 means no clip moved the triangle.
		return clip == 0 ? "rest" : CLIPS[clip - 1];
	}

	@Test
	void clipsFollowTheLocalPlayersMotionAndGroundAndRemotePlayersHeightChangesUnlessAnimationsAreOff() throws IOException {
		Glb glb = Glb.triangle();
		// All four clips share the single key at time 0; clip i holds node 0 at z = i + 1.
		int times = glb.floats("SCALAR", 0);
		List<String> animations = new ArrayList<>();
		for (int i = 0; i < CLIPS.length; i++) {
			int values = glb.floats("VEC3", 0, 0, i + 1);
			animations.add("{name: " + CLIPS[i] + ", samplers: [{input: " + times + ", output: " + values + "}], channels: [{sampler: 0, target: {node: 0, path: translation}}]}");
		}
		select("clips.glb", glb.set("nodes", "[{mesh: 0}]").set("scenes", "[{nodes: [0]}]").set("animations", animations.toString()).build());
		List<AbstractClientPlayer> players = world(3);
		AbstractClientPlayer local = players.get(0);
		AvatarRenderState state = ExampleHost.state(local);
		// Standing on the ground with no walk speed plays no clip.
		assertEquals("rest", clip(state));
		state.walkAnimationSpeed = 1.0F;
		assertEquals("Walk", clip(state));
		// Sprinting turns the same walk speed into Run.
		local.setSprinting(true);
		assertEquals("Run", clip(state));
		// Off the ground, rising gives Jump and falling gives Fall.
		local.setOnGround(false);
		local.setDeltaMovement(new Vec3(0.0D, 0.2D, 0.0D));
		assertEquals("Jump", clip(state));
		local.setDeltaMovement(new Vec3(0.0D, -0.2D, 0.0D));
		assertEquals("Fall", clip(state));
		// With animations disallowed, the same motion shows the rest pose.
		ModelChangerClient.config().allowAnimations = false;
		assertEquals("rest", clip(state));

		ModelChangerClient.config().allowAnimations = true;
		// Remote players are only drawn with the model when replacePlayers is on.
		ModelChangerClient.config().replacePlayers = true;
		AvatarRenderState remote = ExampleHost.state(players.get(1));
		assertEquals("rest", clip(remote));
		// Rising by 1 over one tick counts as a jump for a remote player, judged from its height
		// between frames.
		remote.y += 1.0D;
		remote.ageInTicks += 1.0F;
		assertEquals("Jump", clip(remote));
		// A frame a tenth of a tick later, 0.02 higher: rising at 0.2 a tick.
		remote.y += 0.02D;
		remote.ageInTicks += 0.1F;
		assertEquals("Jump", clip(remote));
		// With height and age unchanged since the previous frame and walk speed 1, the remote
		// player plays Run, though the local player needed sprinting for it.
		remote.walkAnimationSpeed = 1.0F;
		assertEquals("Run", clip(remote));
	}
}
