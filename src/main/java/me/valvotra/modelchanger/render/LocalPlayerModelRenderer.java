/*
 * Decides which player render states are drawn with the external model, and draws it in their
 * place. render() returns false to leave the vanilla player alone. Otherwise it applies the
 * configured offset, rotations and scale, optionally rescales with bounds().scaleToHeight(1.8) and
 * shifts the bounds' bottom centre to the origin, then passes the model to MeshRenderer with an
 * animation context built from the state. Once enabled and loaded, the model replaces the local
 * player unless spectating. Other players are replaced only when enabled, and only the nearest
 * replacePlayerLimit non-spectators within range, chosen once per local-player tick. Per-entity
 * maps of previous Y and age supply vertical speed for remote players.
 */
package me.valvotra.modelchanger.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.valvotra.modelchanger.config.ModelChangerConfig;
import me.valvotra.modelchanger.config.ModelTransformConfig;
import me.valvotra.modelchanger.model.AnimationContext;
import me.valvotra.modelchanger.model.ExternalModel;
import me.valvotra.modelchanger.model.ModelRepository;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Pose;

public final class LocalPlayerModelRenderer {
	private static final float PLAYER_MODEL_HEIGHT = 1.8F;

	private final ModelRepository repository;
	private final ModelChangerConfig config;
	private final MeshRenderer meshRenderer = new MeshRenderer();
	/**
	 * Last seen Y and ageInTicks per entity id, written on each animated render.
	 */
	private final Map<Integer, Double> previousPlayerY = new HashMap<>();
	private final Map<Integer, Float> previousPlayerAge = new HashMap<>();
	private final Set<Integer> replaceTargetIds = new HashSet<>();
	/**
	 * Tick of the last target refresh; Long.MIN_VALUE forces the next call to recompute.
	 */
	private long replaceTargetTick = Long.MIN_VALUE;

	public LocalPlayerModelRenderer(ModelRepository repository, ModelChangerConfig config) {
		this.repository = repository;
		this.config = config;
	}

	public boolean render(AvatarRenderState state, PoseStack matrices, SubmitNodeCollector queue) {
		if (!shouldReplace(state)) {
			return false;
		}

		ExternalModel model = repository.model();
		ModelTransformConfig transform = config.transform;
		// Pushed so popPose undoes every transform below once the mesh is submitted.
		matrices.pushPose();
		matrices.translate(transform.offsetX, transform.offsetY, transform.offsetZ);
		// Post-multiplied in X, Y, Z order, so model vertices turn about Z first, then Y, then X.
		matrices.mulPose(Axis.XP.rotationDegrees(transform.rotationX));
		matrices.mulPose(Axis.YP.rotationDegrees(transform.rotationY));
		matrices.mulPose(Axis.ZP.rotationDegrees(transform.rotationZ));
		float autoScale = config.autoScaleToPlayer ? model.bounds().scaleToHeight(PLAYER_MODEL_HEIGHT) : 1.0F;
		float scale = transform.scale * autoScale;
		matrices.scale(scale, scale, scale);
		if (config.autoScaleToPlayer) {
			// Applied after scaling on the stack, so the shift is in model units and puts the
			// bounds' bottom centre at the entity origin.
			matrices.translate(-model.bounds().centerX(), -model.bounds().minY(), -model.bounds().centerZ());
		}
		meshRenderer.render(model, matrices, queue, state.lightCoords, animationContext(state));
		matrices.popPose();
		return true;
	}

	public boolean shouldReplace(AvatarRenderState state) {
		if (!config.enabled || state.isSpectator || !repository.hasModel()) {
			return false;
		}
		if (isLocalPlayer(state)) {
			return true;
		}
		// A limit of zero or less turns off remote replacement even when replacePlayers is set.
		if (!config.replacePlayers || config.replacePlayerLimit <= 0) {
			return false;
		}
		updateReplaceTargets();
		return replaceTargetIds.contains(state.id);
	}

	private AnimationContext animationContext(AvatarRenderState state) {
		Minecraft client = Minecraft.getInstance();
		boolean localPlayer = isLocalPlayer(state);
		boolean sprinting = localPlayer ? client.player.isSprinting() : state.walkAnimationSpeed > 0.75F;
		double yVelocity = yVelocity(state, localPlayer);
		boolean airborne = airborne(state, localPlayer, yVelocity);
		// Airborne with upward speed above 0.03 per tick, or the long-jump pose, counts as
		// jumping; any other airborne case is falling, e.g. rising at 0.02 per tick counts as
		// falling.
		boolean jumping = airborne && (yVelocity > 0.03D || state.pose == Pose.LONG_JUMPING);
		boolean falling = airborne && !jumping;
		boolean crouching = state.isCrouching;
		boolean handSwinging = state.attackTime > 0.02F;

		return new AnimationContext(
			state.ageInTicks,
			state.walkAnimationSpeed,
			sprinting,
			crouching,
			handSwinging,
			state.isUsingItem,
			state.isVisuallySwimming,
			state.isFallFlying,
			jumping,
			falling,
			config.allowAnimations
		);
	}

	private boolean isLocalPlayer(AvatarRenderState state) {
		Minecraft client = Minecraft.getInstance();
		return client.player != null && state.id == client.player.getId();
	}

	private void updateReplaceTargets() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.player == null) {
			replaceTargetIds.clear();
			replaceTargetTick = Long.MIN_VALUE;
			return;
		}
		// All renders within one local-player tick share one selection instead of rescanning the
		// level.
		long tick = client.player.tickCount;
		if (replaceTargetTick == tick) {
			return;
		}
		replaceTargetTick = tick;
		replaceTargetIds.clear();

		// The range is at least 1 block and compared squared, so no square roots are taken, e.g.
		// range 16 gives 256.
		float range = Math.max(1.0F, config.replacePlayerRange);
		double maxDistanceSquared = range * range;
		ArrayList<ReplaceCandidate> candidates = new ArrayList<>();
		for (AbstractClientPlayer player : client.level.players()) {
			if (player.getId() == client.player.getId() || player.isSpectator()) {
				continue;
			}
			double distanceSquared = player.distanceToSqr(client.player);
			if (distanceSquared <= maxDistanceSquared) {
				candidates.add(new ReplaceCandidate(player.getId(), distanceSquared));
			}
		}
		// Sorted nearest first so the limit keeps the closest players; the sort is stable, so
		// equal distances keep level order.
		candidates.sort(Comparator.comparingDouble(ReplaceCandidate::distanceSquared));
		int limit = Math.min(config.replacePlayerLimit, candidates.size());
		for (int i = 0; i < limit; i++) {
			replaceTargetIds.add(candidates.get(i).id());
		}
	}

	/**
	 * The current Y and age are always stored. For remote players the velocity is the Y change
	 * since their previous render per tick passed, and the first sighting, or no time passed,
	 * gives 0.
	 */
	private double yVelocity(AvatarRenderState state, boolean localPlayer) {
		Minecraft client = Minecraft.getInstance();
		Double previousY = previousPlayerY.put(state.id, state.y);
		Float previousAge = previousPlayerAge.put(state.id, state.ageInTicks);
		if (localPlayer && client.player != null) {
			return client.player.getDeltaMovement().y;
		}
		float ticks = previousAge == null ? 0.0F : state.ageInTicks - previousAge;
		// e.g. Y 64.0 at age 100 and then 64.5 at age 102.5 gives 0.5 / 2.5 = 0.2 per tick.
		return previousY == null || ticks <= 0.0F ? 0.0D : (state.y - previousY) / ticks;
	}

	private boolean airborne(AvatarRenderState state, boolean localPlayer, double yVelocity) {
		// Swimming and elytra flight never count as airborne, so they never give jumping or
		// falling.
		if (state.isVisuallySwimming || state.isFallFlying) {
			return false;
		}
		Minecraft client = Minecraft.getInstance();
		if (localPlayer && client.player != null) {
			return !client.player.onGround();
		}
		// Any vertical speed above 0.01 per tick counts, so steps and slopes can register briefly.
		return Math.abs(yVelocity) > 0.01D || state.pose == Pose.LONG_JUMPING;
	}

	/**
	 * A nearby player's entity id and squared distance to the local player, used for sorting.
	 */
	private record ReplaceCandidate(int id, double distanceSquared) {
	}
}
