/*
 * Tests how the config file is loaded: defaults when the file is absent, clamping and clearing of
 * bad values, reloading into the same instance, and falling back to defaults when the file cannot
 * be read.
 */
package me.valvotra.modelchanger.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import me.valvotra.modelchanger.GameTest;
import me.valvotra.modelchanger.ModelChangerClient;

import org.junit.jupiter.api.Test;

class ModelChangerConfigTest extends GameTest {
	@Test
	void loadGivesDefaultsClampsClearsAMissingModelAndReloadCopiesIntoTheSameInstance() throws IOException {
		// With no file, load returns the defaults and writes a new file.
		Files.delete(CONFIG_FILE);
		ModelChangerConfig defaults = ModelChangerConfig.load();
		assertTrue(defaults.enabled);
		assertFalse(defaults.replacePlayers);
		assertEquals(5, defaults.replacePlayerLimit);
		assertEquals(32.0F, defaults.replacePlayerRange);
		assertEquals(180.0F, defaults.transform.rotationY);
		assertTrue(Files.isRegularFile(CONFIG_FILE));

		// A limit of 100 clamps to 64, a range of 0.5 rises to 1.0, and the missing gone.glb
		// becomes empty. A transform that names only scale keeps rotationY at 180.
		Files.writeString(CONFIG_FILE, "{\"enabled\": false, \"replacePlayerLimit\": 100, \"replacePlayerRange\": 0.5, \"selectedModel\": \"gone.glb\", \"transform\": {\"scale\": 2}}");
		ModelChangerConfig config = ModelChangerClient.config();
		config.reload();
		assertSame(config, ModelChangerClient.config());
		assertFalse(config.enabled);
		assertEquals(64, config.replacePlayerLimit);
		assertEquals(1.0F, config.replacePlayerRange);
		assertEquals("", config.selectedModel);
		assertEquals(2.0F, config.transform.scale);
		assertEquals(180.0F, config.transform.rotationY);
		// The clamped values are written back to the file.
		assertTrue(Files.readString(CONFIG_FILE).contains("\"replacePlayerLimit\": 64"));

		// A limit of -3 clamps to 0, and blank.glb is kept because that file exists.
		Files.writeString(CONFIG_FILE, "{\"replacePlayerLimit\": -3, \"selectedModel\": \"blank.glb\"}");
		config.reload();
		assertEquals(0, config.replacePlayerLimit);
		assertEquals("blank.glb", config.selectedModel);
	}

	@Test
	void anUnreadableFileFallsBackToDefaultsAndIsOverwritten() throws IOException {
		// A JSON array at the root and a cut-off object both give the defaults.
		for (String content : new String[] {"[1, 2]", "{\"enabled\": "}) {
			Files.writeString(CONFIG_FILE, content);
			ModelChangerConfig config = ModelChangerConfig.load();
			assertTrue(config.enabled);
			assertEquals(5, config.replacePlayerLimit);
			assertTrue(Files.readString(CONFIG_FILE).contains("\"enabled\": true"));
		}
	}
}
