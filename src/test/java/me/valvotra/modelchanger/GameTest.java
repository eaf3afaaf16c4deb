package me.valvotra.modelchanger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import me.valvotra.modelchanger.config.ModelChangerConfig;
import me.valvotra.modelchanger.example.ExampleHost;
import me.valvotra.modelchanger.model.ModelDirectory;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the mod once on the example's hosts. Before each test: the default config file, no model
 * loaded, and only the bundled model in the models folder.
 */
public abstract class GameTest {
	protected static final Path CONFIG_FILE = FabricLoader.getInstance().getConfigDir().resolve("modelchanger.json");
	private static int tick;

	@BeforeAll
	static void startGame() {
		ExampleHost.start();
	}

	@BeforeEach
	void resetGame() throws IOException {
		try (Stream<Path> files = Files.list(ModelDirectory.path())) {
			for (Path file : files.toList()) {
				if (!file.getFileName().toString().equals("blank.glb")) {
					Files.delete(file);
				}
			}
		}
		Files.deleteIfExists(CONFIG_FILE);
		ModelChangerClient.reload();
	}

	/** Puts the model into the models folder, saves the config with it selected and reloads resources. */
	protected static void select(String name, byte[] glb) throws IOException {
		Files.write(ModelDirectory.path().resolve(name), glb);
		ModelChangerConfig config = ModelChangerClient.config();
		config.selectedModel = name;
		config.save();
		Minecraft.getInstance().reloadResourcePacks();
	}

	/** A new world (see ExampleHost.world) in a new tick, so the players to replace are chosen anew. */
	protected static List<AbstractClientPlayer> world(double... distances) {
		List<AbstractClientPlayer> players = ExampleHost.world(Minecraft.getInstance(), distances);
		Minecraft.getInstance().player.tickCount = ++tick;
		return players;
	}
}
