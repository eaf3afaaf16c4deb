// Stand-in for Fabric Loader (not Fabric's code): the game dir is the working directory; mods are the fabric.mod.json files on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private Map<String, ModContainer> mods;

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return Path.of("").toAbsolutePath();
	}

	public Path getConfigDir() {
		return getGameDir().resolve("config");
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods().get(id));
	}

	/** A new instance of every class that the mods list under that entrypoint key. */
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		for (ModContainer mod : mods().values()) {
			JsonObject lists = mod.metadata().getAsJsonObject("entrypoints");
			if (lists == null || !lists.has(key)) {
				continue;
			}
			for (JsonElement name : lists.getAsJsonArray(key)) {
				try {
					// Only plain class-name strings work here; Fabric also takes objects with an
					// adapter and value, and Class::member references, and throws
					// EntrypointException on failure.
					entrypoints.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
				} catch (ReflectiveOperationException exception) {
					throw new IllegalStateException("Could not create entrypoint " + name.getAsString(), exception);
				}
			}
		}
		return entrypoints;
	}

	private synchronized Map<String, ModContainer> mods() {
		if (mods == null) {
			mods = new LinkedHashMap<>();
			try {
				for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
					try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
						JsonObject metadata = JsonParser.parseReader(reader).getAsJsonObject();
						mods.put(metadata.get("id").getAsString(), new ModContainer(path(url.toURI()).getParent(), metadata));
					}
				}
			} catch (IOException | URISyntaxException exception) {
				throw new IllegalStateException("Could not read the mods on the class path", exception);
			}
		}
		return mods;
	}

	private static Path path(URI uri) throws IOException {
		if ("jar".equals(uri.getScheme())) {
			try {
				FileSystems.newFileSystem(uri, Map.of());
			} catch (FileSystemAlreadyExistsException ignored) {
				// Opened by an earlier lookup.
			}
		}
		return Path.of(uri);
	}
}
