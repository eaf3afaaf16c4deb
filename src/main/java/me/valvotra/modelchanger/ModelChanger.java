/*
 * Holds the mod's shared logger and builds identifiers in the "modelchanger" namespace, so
 * id("model_reload") names modelchanger:model_reload.
 */
package me.valvotra.modelchanger;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModelChanger {
	public static final Logger LOGGER = LoggerFactory.getLogger("ModelChanger");

	private ModelChanger() {
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("modelchanger", path);
	}
}
