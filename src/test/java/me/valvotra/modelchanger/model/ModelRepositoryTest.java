/*
 * Checks that reload releases the current model together with the textures it registered. It also
 * checks that reload loads nothing, and records no error, when the config is disabled or names no
 * model. select, inherited from GameTest, first installs a one-triangle model so there is
 * something to release.
 */
package me.valvotra.modelchanger.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import me.valvotra.modelchanger.GameTest;
import me.valvotra.modelchanger.Glb;
import me.valvotra.modelchanger.ModelChangerClient;
import me.valvotra.modelchanger.config.ModelChangerConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class ModelRepositoryTest extends GameTest {
	@Test
	void reloadReleasesTheOldModelsTexturesAndLoadsNothingWhenDisabledOrUnselected() throws IOException {
		ModelRepository repository = ModelChangerClient.repository();
		ModelChangerConfig config = ModelChangerClient.config();
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		// The texture id the loader registered for this model's plain white texture; asserting it
		// exists before the reload makes the later null check prove it was released.
		Identifier white = Identifier.fromNamespaceAndPath("modelchanger", "dynamic/local/my_model.glb/white");
		select("My Model.glb", Glb.triangle().build());
		assertTrue(repository.hasModel());
		assertNotNull(textures.getTexture(white));

		config.enabled = false;
		repository.reload(config);
		assertFalse(repository.hasModel());
		assertNull(repository.lastError());
		assertNull(textures.getTexture(white));

		config.enabled = true;
		// An empty selectedModel with the mod enabled also leaves no model and no error.
		config.selectedModel = "";
		repository.reload(config);
		assertFalse(repository.hasModel());
		assertNull(repository.lastError());
	}
}
