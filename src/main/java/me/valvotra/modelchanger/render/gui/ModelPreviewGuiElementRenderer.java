/*
 * Draws a model preview state into an off-screen texture for the GUI. It sets up entity-in-UI
 * lighting, positions the model with a short chain of pose transforms, and hands the mesh to its
 * own MeshRenderer with a fixed light value and the state's animation context.
 */
package me.valvotra.modelchanger.render.gui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import me.valvotra.modelchanger.model.ModelBounds;
import me.valvotra.modelchanger.render.MeshRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

public final class ModelPreviewGuiElementRenderer extends PictureInPictureRenderer<ModelPreviewGuiElementRenderState> {
    /**
     * Light value handed to renderImmediate for the whole mesh.
     */
    private static final int FULL_BRIGHT = 15728880;
    private final MeshRenderer meshRenderer = new MeshRenderer();

    public ModelPreviewGuiElementRenderer(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    public Class<ModelPreviewGuiElementRenderState> getRenderStateClass() {
        return ModelPreviewGuiElementRenderState.class;
    }

    @Override
    protected void renderToTexture(ModelPreviewGuiElementRenderState state, PoseStack matrices) {
        Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        ModelBounds bounds = state.model().bounds();
        // Flip Y for GUI space, tilt and spin the model, then center it on its bounds
        matrices.scale(1.0F, -1.0F, 1.0F);
        matrices.mulPose(Axis.XP.rotationDegrees(12.0F));
        matrices.mulPose(Axis.YP.rotationDegrees(state.rotationDegrees()));
        // The vertical center is the midpoint of minY and maxY, so bounds of 0 to 2 shift the
        // model down by 1 before rotation.
        matrices.translate(-bounds.centerX(), -((bounds.minY() + bounds.maxY()) * 0.5F), -bounds.centerZ());
        this.meshRenderer.renderImmediate(state.model(), matrices, this.bufferSource, FULL_BRIGHT, state.animationContext());
    }

    @Override
    protected float getTranslateY(int height, int scaleFactor) {
        // Half the texture height puts the origin at the vertical middle, so a height of 80
        // translates by 40.
        return height / 2.0F;
    }

    @Override
    protected String getTextureLabel() {
        return "modelchanger preview";
    }
}
