// Stand-in for Fabric Loader's mod container (not Fabric's code): a mod's root folder or jar and its fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class ModContainer {
	private final Path root;
	private final JsonObject metadata;

	ModContainer(Path root, JsonObject metadata) {
		this.root = root;
		this.metadata = metadata;
	}

	/** The file at that path inside the mod, if it is there. */
	public Optional<Path> findPath(String file) {
		Path path = root.resolve(file);
		return Files.exists(path) ? Optional.of(path) : Optional.empty();
	}

	JsonObject metadata() {
		return metadata;
	}
}
