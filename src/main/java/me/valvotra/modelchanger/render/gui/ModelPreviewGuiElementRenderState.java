/*
 * Holds everything needed to draw one model preview inside a GUI rectangle, including the model,
 * its animation state, spin angle, corner coordinates, scale and clipping area, along with the
 * screen bounds the picture-in-picture system uses.
 */
package me.valvotra.modelchanger.render.gui;

import me.valvotra.modelchanger.model.AnimationContext;
import me.valvotra.modelchanger.model.ExternalModel;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public record ModelPreviewGuiElementRenderState(
    ExternalModel model,
    AnimationContext animationContext,
    float rotationDegrees,
    int x0,
    int y0,
    int x1,
    int y1,
    float scale,
    ScreenRectangle scissorArea,
    ScreenRectangle bounds
) implements PictureInPictureRenderState {
    /**
     * Shorter constructor that derives the bounds component from the corners and scissor area
     * through PictureInPictureRenderState.getBounds, so callers pass only the rectangle and clip.
     */
    public ModelPreviewGuiElementRenderState(
        ExternalModel model,
        AnimationContext animationContext,
        float rotationDegrees,
        int x0,
        int y0,
        int x1,
        int y1,
        float scale,
        ScreenRectangle scissorArea
    ) {
        this(
            model,
            animationContext,
            rotationDegrees,
            x0,
            y0,
            x1,
            y1,
            scale,
            scissorArea,
            PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea)
        );
    }
}
