/*
 * Sets up the client once at startup: it copies the bundled models into the model folder, loads
 * the config, and builds one model repository and one local-player renderer that share that
 * config. It also registers a resource reload listener and the GUI preview renderer. The static
 * accessors return these shared instances, so they are null until onInitializeClient has run.
 */
package me.valvotra.modelchanger;

import me.valvotra.modelchanger.config.ModelChangerConfig;
import me.valvotra.modelchanger.model.ModelDirectory;
import me.valvotra.modelchanger.model.ModelRepository;
import me.valvotra.modelchanger.render.LocalPlayerModelRenderer;
import me.valvotra.modelchanger.render.gui.ModelPreviewGuiElementRenderer;
import me.valvotra.modelchanger.resource.ModelReloadListener;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.server.packs.PackType;

public final class ModelChangerClient implements ClientModInitializer {
	private static ModelChangerConfig config;
	private static ModelRepository repository;
	private static LocalPlayerModelRenderer renderer;

	@Override
	public void onInitializeClient() {
		ModelDirectory.installBundledModels();
		config = ModelChangerConfig.load();
		repository = new ModelRepository();
		renderer = new LocalPlayerModelRenderer(repository, config);
		ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new ModelReloadListener());
		SpecialGuiElementRegistry.register(context -> new ModelPreviewGuiElementRenderer(context.vertexConsumers()));
	}

	/**
	 * Rereads the config file into the same config object, which is changed in place so every
	 * holder of it sees the new values, then reloads the repository from it.
	 */
	public static void reload() {
		config.reload();
		repository.reload(config);
	}

	/**
	 * Reloads the model from the config already in memory, without rereading the file.
	 */
	public static void reloadSelectedModel() {
		repository.reload(config);
	}

	public static LocalPlayerModelRenderer renderer() {
		return renderer;
	}

	public static ModelChangerConfig config() {
		return config;
	}

	public static ModelRepository repository() {
		return repository;
	}
}
