/*
 * Mixin accessor that exposes the graphics extractor's private GUI render state through
 * modelchanger$getState.
 */
package me.valvotra.modelchanger.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface DrawContextAccessor {
    @Accessor("guiRenderState")
    GuiRenderState modelchanger$getState();
}
