/*
 * Checks the model folder helper against real files in the folder that ModelDirectory.path()
 * returns, which already holds the bundled blank.glb. listModels must keep only regular files
 * ending in .glb in any letter case, in name order. resolve must pin a name that climbs out of the
 * folder to the folder itself, so exists reports false for it. installBundledModels must copy the
 * bundled file only when no file of that name is there.
 */
package me.valvotra.modelchanger.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.valvotra.modelchanger.GameTest;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class ModelDirectoryTest extends GameTest {
	@Test
	void listsOnlyGlbFilesInNameOrder() throws IOException {
		Path folder = ModelDirectory.path();
		Files.writeString(folder.resolve("b.glb"), "");
		Files.writeString(folder.resolve("A.GLB"), "");
		Files.writeString(folder.resolve("notes.txt"), "");
		Files.createDirectory(folder.resolve("folder.glb"));
		// blank.glb is present from the bundled install, while notes.txt and the directory named
		// folder.glb are left out even though one ends in .glb.
		assertEquals(List.of("A.GLB", "b.glb", "blank.glb"), ModelDirectory.listModels());
		assertTrue(ModelDirectory.exists("A.GLB"));
		assertFalse(ModelDirectory.exists("notes.txt"));
		assertFalse(ModelDirectory.exists("folder.glb"));
	}

	@Test
	void aNameThatEscapesTheFolderResolvesToTheFolderAndDoesNotExist() throws IOException {
		Path outside = FabricLoader.getInstance().getGameDir().resolve("outside.glb");
		Files.writeString(outside, "");
		Path root = ModelDirectory.path().toAbsolutePath().normalize();
		// The escaping name resolves to the normalised absolute folder path, not to outside.glb,
		// so the file that really exists there is not reached.
		assertEquals(root, ModelDirectory.resolve("../outside.glb"));
		assertFalse(ModelDirectory.exists("../outside.glb"));
		// A null name gives false rather than an exception.
		assertFalse(ModelDirectory.exists(null));
		Files.delete(outside);
	}

	@Test
	void bundledModelsNeverOverwriteAnInstalledFile() throws IOException {
		Path installed = ModelDirectory.path().resolve("blank.glb");
		// The bundled bytes are kept before overwriting, so the reinstall after the delete can be
		// compared against them.
		byte[] bundled = Files.readAllBytes(installed);
		Files.write(installed, new byte[] {7});
		ModelDirectory.installBundledModels();
		assertArrayEquals(new byte[] {7}, Files.readAllBytes(installed));

		Files.delete(installed);
		ModelDirectory.installBundledModels();
		assertArrayEquals(bundled, Files.readAllBytes(installed));
	}
}
