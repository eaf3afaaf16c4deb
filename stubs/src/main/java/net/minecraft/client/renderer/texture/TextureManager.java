// Stand-in for Minecraft's texture manager (not the game's code): keeps the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
	public static final Identifier INTENTIONAL_MISSING_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "missingno");

	private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

	public void register(Identifier id, DynamicTexture texture) {
		textures.put(id, texture);
	}

	public void release(Identifier id) {
		textures.remove(id);
	}

	/** The texture registered under the id, or null. */
	public DynamicTexture getTexture(Identifier id) {
		return textures.get(id);
	}
}
