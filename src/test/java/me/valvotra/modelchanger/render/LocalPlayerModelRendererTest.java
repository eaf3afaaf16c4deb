package me.valvotra.modelchanger.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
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

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LocalPlayerModelRendererTest extends GameTest {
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
		List<AbstractClientPlayer> players = world(20, 3, 40, 9);

		ExampleHost.Frame local = render(players.get(0));
		assertTrue(local.replaced());
		assertEquals(1.8F, local.drawing().max().y - local.drawing().min().y, 1.0E-4F);
		assertEquals(List.of(true, false, true, false, true), players.stream().map(player -> render(player).replaced()).toList());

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
		assertEquals(4.6F, drawing.max().y, 1.0E-4F);

		transform.rotationZ = 90.0F;
		drawing = render(local).drawing();
		assertEquals(3.6F, drawing.max().x - drawing.min().x, 1.0E-4F);

		transform.rotationZ = 0.0F;
		ModelChangerClient.config().autoScaleToPlayer = false;
		drawing = render(local).drawing();
		assertEquals(3.0F, drawing.max().y, 1.0E-4F);
	}

	@Test
	void theWalkClipMovesTheModelWhileWalkingUnlessAnimationsAreOff() throws IOException {
		Glb glb = Glb.triangle();
		int times = glb.floats("SCALAR", 0);
		int values = glb.floats("VEC3", 0, 0, 5);
		glb.set("nodes", "[{mesh: 0}]").set("scenes", "[{nodes: [0]}]")
				.set("animations", "[{name: 'Walk', samplers: [{input: " + times + ", output: " + values + "}], channels: [{sampler: 0, target: {node: 0, path: 'translation'}}]}]");
		select("walker.glb", glb.build());
		AvatarRenderState state = ExampleHost.state(world().get(0));
		assertEquals(0.0F, ExampleHost.render(state, new PoseStack()).drawing().max().z, 1.0E-4F);

		state.walkAnimationSpeed = 1.0F;
		assertEquals(9.0F, Math.abs(ExampleHost.render(state, new PoseStack()).drawing().min().z), 1.0E-3F);
		ModelChangerClient.config().allowAnimations = false;
		assertEquals(0.0F, ExampleHost.render(state, new PoseStack()).drawing().max().z, 1.0E-4F);
	}
}
