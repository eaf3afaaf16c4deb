// Stand-in for Cloth Config's config builder (not Cloth Config's code).
package me.shedaniel.clothconfig2.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ConfigBuilder {
	private final ConfigEntryBuilder entryBuilder = new ConfigEntryBuilder();
	private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
	private Screen parent;
	private Component title = Component.literal("Config");
	private Runnable savingRunnable = () -> {
	};

	private ConfigBuilder() {
	}

	public static ConfigBuilder create() {
		return new ConfigBuilder();
	}

	public ConfigBuilder setParentScreen(Screen parent) {
		this.parent = parent;
		return this;
	}

	public ConfigBuilder setTitle(Component title) {
		this.title = title;
		return this;
	}

	public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
		this.savingRunnable = savingRunnable;
		return this;
	}

	public ConfigEntryBuilder entryBuilder() {
		return entryBuilder;
	}

	public ConfigCategory getOrCreateCategory(Component name) {
		return categories.computeIfAbsent(name.getString(), key -> new ConfigCategory(name));
	}

	/**
	 * With no category added this stub still builds a screen listing nothing, unlike Cloth Config,
	 * whose build throws when there are no categories.
	 */
	public Screen build() {
		return new ClothConfigScreen(title, parent, List.copyOf(categories.values()), savingRunnable);
	}
}
