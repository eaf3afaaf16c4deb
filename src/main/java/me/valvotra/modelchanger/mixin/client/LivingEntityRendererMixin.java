/*
 * Replaces vanilla drawing of avatar (player) render states with the client's replacement model,
 * at the start of living-entity submission. Non-avatar states, and states the renderer declines,
 * pass through untouched. Accepted states are scaled and rotated with the renderer's own
 * setupRotations, then drawn by the replacement renderer. The vanilla submit is cancelled only
 * when that draw reports success.
 */
package me.valvotra.modelchanger.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import me.valvotra.modelchanger.ModelChangerClient;
import me.valvotra.modelchanger.render.LocalPlayerModelRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    /**
     * Shadowed so the replacement model gets the same body-yaw rotation that vanilla applies to
     * the player model.
     */
    @Shadow
    protected abstract void setupRotations(LivingEntityRenderState state, PoseStack matrices, float bodyYaw, float scale);

    @Inject(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"), cancellable = true)
    private void modelchanger$submit(LivingEntityRenderState state, PoseStack matrices, SubmitNodeCollector queue, CameraRenderState cameraRenderState, CallbackInfo callbackInfo) {
        if (!(state instanceof AvatarRenderState playerState)) return;
        LocalPlayerModelRenderer renderer = ModelChangerClient.renderer();
        if (renderer == null || !renderer.shouldReplace(playerState)) return;
        matrices.pushPose();
        // A zero scale is treated as 1 so the model cannot collapse to nothing; for example, 0.9
        // stays 0.9 while 0 becomes 1.
        float renderScale = playerState.scale == 0.0F ? 1.0F : playerState.scale;
        matrices.scale(renderScale, renderScale, renderScale);
        setupRotations(playerState, matrices, playerState.bodyRot, renderScale);
        // The pose is popped before cancelling so the push stays balanced. On failure the pop
        // below runs and vanilla rendering continues.
        if (renderer.render(playerState, matrices, queue)) {
            matrices.popPose();
            callbackInfo.cancel();
            return;
        }
        matrices.popPose();
    }
}
