/*
 * Turns a model material into the render type used to draw it: blended alpha gets the translucent
 * entity type and every other alpha mode gets the cutout type. Each result is kept in a static map
 * keyed by texture and translucency, so later lookups return the same instance.
 */
package me.valvotra.modelchanger.render;

import java.util.HashMap;
import java.util.Map;

import me.valvotra.modelchanger.model.Material;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class RenderMaterialResolver {
    // Caches one render type per texture and translucency combination
    private static final Map<Key, RenderType> LAYERS = new HashMap<>();

    private RenderMaterialResolver() {
    }

    public static RenderType layer(Material material) {
        boolean translucent = material.alphaMode() == Material.AlphaMode.BLEND;
        // computeIfAbsent runs createLayer only the first time a texture and blend flag pair is
        // seen.
        return LAYERS.computeIfAbsent(new Key(material.texture(), translucent), RenderMaterialResolver::createLayer);
    }

    private static RenderType createLayer(Key key) {
        return key.translucent
            ? RenderTypes.entityTranslucent(key.texture)
            : RenderTypes.entityCutout(key.texture);
    }

    /**
     * Record equality on both fields lets two materials with the same texture and blend mode share
     * one cache entry.
     */
    private record Key(Identifier texture, boolean translucent) {
    }
}
