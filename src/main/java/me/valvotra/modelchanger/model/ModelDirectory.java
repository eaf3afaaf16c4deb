/*
 * Manages the ModelChanger folder in the game directory, which holds .glb models. Each public
 * entry point creates the folder on demand before using it. installBundledModels copies .glb files
 * shipped inside the mod into the folder without overwriting. listModels, resolve and exists look
 * files up by name and keep resolved paths inside the folder. I/O failures are logged rather than
 * thrown.
 */
package me.valvotra.modelchanger.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import me.valvotra.modelchanger.ModelChanger;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class ModelDirectory {
    private static final Path PATH = FabricLoader.getInstance().getGameDir().resolve("ModelChanger");
    private static final String BUNDLED_MODELS_PATH = "assets/modelchanger/default_models";

    private ModelDirectory() {
    }

    public static Path path() {
        ensure();
        return PATH;
    }

    public static void ensure() {
        try {
            Files.createDirectories(PATH);
        } catch (IOException exception) {
            ModelChanger.LOGGER.error("Failed to create ModelChanger model directory", exception);
        }
    }

    public static void installBundledModels() {
        ensure();
        Optional<Path> bundledModels = FabricLoader.getInstance().getModContainer("modelchanger").flatMap(ModelDirectory::bundledModelsPath);
        // With no mod container or no bundled folder, there is nothing to install.
        if (bundledModels.isEmpty() || !Files.isDirectory(bundledModels.get())) return;

        // Depth 1 restricts the walk to files directly inside the bundled folder.
        try (Stream<Path> stream = Files.walk(bundledModels.get(), 1)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> isModelFile(path.getFileName().toString()))
                    .forEach(ModelDirectory::copyBundledModel);
        } catch (IOException exception) {
            ModelChanger.LOGGER.error("Failed to copy bundled ModelChanger models", exception);
        }
    }

    public static List<String> listModels() {
        ensure();
        try (Stream<Path> stream = Files.list(PATH)) {
            // Names are sorted for a stable listing; an unreadable folder yields an empty list.
            return stream.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(ModelDirectory::isModelFile)
                    .sorted(Comparator.naturalOrder())
                    .toList();
        } catch (IOException exception) {
            ModelChanger.LOGGER.error("Failed to list ModelChanger model directory", exception);
            return List.of();
        }
    }

    public static Path resolve(String fileName) {
        Path root = path().toAbsolutePath().normalize();
        // Normalizing before the prefix check stops names like "../x.glb" from escaping the
        // folder. Such names, null and empty all resolve to the folder itself.
        Path resolved = root.resolve(fileName == null ? "" : fileName).normalize();
        if (!resolved.startsWith(root)) return root;
        return resolved;
    }

    public static boolean exists(String fileName) {
        return isModelFile(fileName) && Files.isRegularFile(resolve(fileName));
    }

    private static boolean isModelFile(String fileName) {
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".glb");
    }

    private static Optional<Path> bundledModelsPath(ModContainer container) {
        return container.findPath(BUNDLED_MODELS_PATH);
    }

    private static void copyBundledModel(Path source) {
        Path target = resolve(source.getFileName().toString());
        // Existing files are left alone, so a replaced or edited copy of a bundled model survives
        // reinstalling.
        if (Files.exists(target)) return;
        try {
            Files.copy(source, target);
            ModelChanger.LOGGER.info("Installed bundled ModelChanger model: {}", target.getFileName());
        } catch (IOException exception) {
            ModelChanger.LOGGER.error("Failed to install bundled ModelChanger model: {}", source.getFileName(), exception);
        }
    }
}
