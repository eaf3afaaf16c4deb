/*
 * Checks client start-up and resource reloading on the hosts that GameTest resets before each
 * test. The first test inspects what start-up leaves behind: the bundled model file, the written
 * config, the reload listener and the preview renderer. The second test shows that a resource
 * reload rereads the config file before loading the model. It also shows that reloadSelectedModel
 * loads whatever the in-memory config names and clears the last error.
 */
package me.valvotra.modelchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import me.valvotra.modelchanger.config.ModelChangerConfig;
import me.valvotra.modelchanger.model.ModelDirectory;
import me.valvotra.modelchanger.render.gui.ModelPreviewGuiElementRenderer;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;

class ModelChangerClientTest extends GameTest {
	@Test
	void startInstallsTheBundledModelWritesTheConfigAndRegistersTheReloadListenerAndPreviewRenderer() {
		assertTrue(Files.isRegularFile(ModelDirectory.path().resolve("blank.glb")));
		assertTrue(Files.isRegularFile(CONFIG_FILE));
		// The listener list is compared as a whole, so any extra registration would fail this
		// check.
		assertEquals(List.of(ModelChanger.id("model_reload")), ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).listeners().stream().map(listener -> listener.getFabricId()).toList());
		assertInstanceOf(ModelPreviewGuiElementRenderer.class, SpecialGuiElementRegistry.createRenderers(new MultiBufferSource.BufferSource()).get(0));
	}

	@Test
	void resourceReloadRereadsTheConfigFileAndLoadsTheSelectedModelOrKeepsTheErrorUntilTheNextLoad() throws IOException {
		ModelChangerConfig config = ModelChangerClient.config();
		config.selectedModel = "blank.glb";
		config.save();
		// Clearing the field after saving shows that the reload takes the selection from the file,
		// not from memory.
		config.selectedModel = "";
		Minecraft.getInstance().reloadResourcePacks();
		assertEquals("blank.glb", config.selectedModel);
		assertTrue(ModelChangerClient.repository().hasModel());

		select("broken.glb", new byte[] {1, 2, 3});
		assertFalse(ModelChangerClient.repository().hasModel());
		assertEquals("File is not a GLB asset", ModelChangerClient.repository().lastError().getMessage());
		// select saved broken.glb to the file, so this load can only come from the in-memory
		// selection.
		config.selectedModel = "blank.glb";
		ModelChangerClient.reloadSelectedModel();
		assertTrue(ModelChangerClient.repository().hasModel());
		assertNull(ModelChangerClient.repository().lastError());
	}
}
