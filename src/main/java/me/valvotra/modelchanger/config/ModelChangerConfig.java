/*
 * Holds the mod's settings as public fields, which Gson writes to and reads from modelchanger.json
 * in the Fabric config folder. A read parses the file and falls back to a fresh default object
 * when the file is absent or any error occurs. It clamps the numeric ranges and clears a model
 * name that ModelDirectory no longer reports as existing. Loading and reloading both save straight
 * after reading, so the file on disk is rewritten in its normalized form.
 */
package me.valvotra.modelchanger.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import me.valvotra.modelchanger.ModelChanger;
import me.valvotra.modelchanger.model.ModelDirectory;

import net.fabricmc.loader.api.FabricLoader;

public final class ModelChangerConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("modelchanger.json");

	public boolean enabled = true;
	public boolean replacePlayers = false;
	public int replacePlayerLimit = 5;
	public float replacePlayerRange = 32.0F;
	public String selectedModel = "";
	public boolean autoScaleToPlayer = true;
	public boolean allowAnimations = true;
	public ModelTransformConfig transform = new ModelTransformConfig();

	public static ModelChangerConfig load() {
		ModelChangerConfig config = read();
		config.save();
		return config;
	}

	/**
	 * Copies the fields into this instance rather than replacing it, because the client and the
	 * renderer keep references to this same object.
	 */
	public void reload() {
		copyFrom(read());
		save();
	}

	/**
	 * Empty unless ModelDirectory reports the selected name as existing.
	 */
	public Optional<Path> selectedModelPath() {
		if (!ModelDirectory.exists(selectedModel)) {
			return Optional.empty();
		}
		return Optional.of(ModelDirectory.resolve(selectedModel));
	}

	public void save() {
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			ModelChanger.LOGGER.error("Failed to save ModelChanger config", exception);
		}
	}

	private static ModelChangerConfig read() {
		if (!Files.exists(PATH)) {
			return new ModelChangerConfig();
		}
		try (Reader reader = Files.newBufferedReader(PATH)) {
			// A file whose top level is not a JSON object throws here, and the catch below returns
			// defaults.
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			ModelChangerConfig config = GSON.fromJson(root, ModelChangerConfig.class);
			config = normalize(config == null ? new ModelChangerConfig() : config);
			// Keys that are absent from the file get their default values, set after
			// normalization.
			if (!root.has("replacePlayers")) {
				config.replacePlayers = false;
			}
			if (!root.has("replacePlayerLimit")) {
				config.replacePlayerLimit = 5;
			}
			if (!root.has("replacePlayerRange")) {
				config.replacePlayerRange = 32.0F;
			}
			if (!root.has("autoScaleToPlayer")) {
				config.autoScaleToPlayer = true;
			}
			if (!root.has("allowAnimations")) {
				config.allowAnimations = true;
			}
			return config;
		} catch (Exception exception) {
			ModelChanger.LOGGER.error("Failed to read ModelChanger config", exception);
			return new ModelChangerConfig();
		}
	}

	private static ModelChangerConfig normalize(ModelChangerConfig config) {
		if (config.selectedModel == null || !ModelDirectory.exists(config.selectedModel)) {
			config.selectedModel = "";
		}
		if (config.transform == null) {
			config.transform = new ModelTransformConfig();
		}
		// A stored limit of 100 becomes 64, and a range of 0.5 becomes 1.0. These bounds match the
		// min and max of the fields on the settings screen.
		config.replacePlayerLimit = Math.max(0, Math.min(64, config.replacePlayerLimit));
		config.replacePlayerRange = Math.max(1.0F, Math.min(256.0F, config.replacePlayerRange));
		return config;
	}

	private void copyFrom(ModelChangerConfig config) {
		this.enabled = config.enabled;
		this.replacePlayers = config.replacePlayers;
		this.replacePlayerLimit = config.replacePlayerLimit;
		this.replacePlayerRange = config.replacePlayerRange;
		this.selectedModel = config.selectedModel;
		this.autoScaleToPlayer = config.autoScaleToPlayer;
		this.allowAnimations = config.allowAnimations;
		// Takes the transform object from the freshly read config by reference, without copying
		// it.
		this.transform = config.transform;
	}
}
