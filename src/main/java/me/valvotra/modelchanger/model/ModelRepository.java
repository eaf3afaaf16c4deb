/*
 * Keeps one local player model, loaded from the GLB file chosen in the config, and the error from
 * the last failed load. reload always closes the current model first, so an ExternalModel obtained
 * earlier must not be used after reloading. A disabled config or no selection leaves both the
 * model and the error null.
 */
package me.valvotra.modelchanger.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import me.valvotra.modelchanger.ModelChanger;
import me.valvotra.modelchanger.config.ModelChangerConfig;
import me.valvotra.modelchanger.model.loader.GltfModelLoader;

import net.minecraft.resources.Identifier;

public final class ModelRepository {
	private ExternalModel model;
	private Exception lastError;

	public void reload(ModelChangerConfig config) {
		clear();
		lastError = null;
		if (!config.enabled) {
			return;
		}
		Optional<Path> selectedModelPath = config.selectedModelPath();
		if (selectedModelPath.isEmpty()) {
			ModelChanger.LOGGER.warn("No local GLB player model is selected");
			return;
		}
		Path path = selectedModelPath.get();
		// The file name is lowercased and anything outside a-z, 0-9, _ . / - becomes '_', e.g. "My
		// Model.glb" gives local/my_model.glb.
		Identifier modelId = Identifier.fromNamespaceAndPath("modelchanger", "local/" + sanitize(path.getFileName().toString()));
		try {
			model = new GltfModelLoader().load(modelId, Files.readAllBytes(path), path.getParent(), true, true);
			ModelChanger.LOGGER.info("Loaded local player model: {}", path);
		} catch (Exception exception) {
			lastError = exception;
			ModelChanger.LOGGER.error("Failed to load local player model: {}", path, exception);
		}
	}

	public ExternalModel model() {
		return model;
	}

	/**
	 * A loaded model can still be empty, which counts as no model.
	 */
	public boolean hasModel() {
		return model != null && !model.isEmpty();
	}

	public Exception lastError() {
		return lastError;
	}

	private void clear() {
		if (model != null) {
			model.close();
			model = null;
		}
	}

	private static String sanitize(String value) {
		return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
	}
}
