/*
 * Rendering settings for one part: texture, packed color, alpha mode and whether back faces are
 * drawn. DEFAULT is opaque, double-sided, white and uses the missing texture.
 */
package me.valvotra.modelchanger.model;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** Texture and alpha information carried by every mesh part. */
public record Material(Identifier texture, int color, Material.AlphaMode alphaMode, boolean doubleSided) {
    public enum AlphaMode { OPAQUE, MASK, BLEND }

    public static final Material DEFAULT = new Material(TextureManager.INTENTIONAL_MISSING_TEXTURE, 0xFFFFFFFF, AlphaMode.OPAQUE, true);
}
