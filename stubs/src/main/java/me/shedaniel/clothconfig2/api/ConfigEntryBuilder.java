// Stand-in for Cloth Config's entry builder and its field builders (not Cloth Config's code).
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.DropdownBoxEntry;
import me.shedaniel.clothconfig2.gui.entries.TextDescriptionListEntry;
import me.shedaniel.clothconfig2.gui.entries.ValueListEntry;
import net.minecraft.network.chat.Component;

public final class ConfigEntryBuilder {
	ConfigEntryBuilder() {
	}

	public TextDescriptionBuilder startTextDescription(Component text) {
		return new TextDescriptionBuilder(text);
	}

	public FieldBuilder<Boolean> startBooleanToggle(Component name, boolean value) {
		return new FieldBuilder<>(name, value);
	}

	public FieldBuilder<Integer> startIntField(Component name, int value) {
		return new FieldBuilder<>(name, value);
	}

	public FieldBuilder<Float> startFloatField(Component name, float value) {
		return new FieldBuilder<>(name, value);
	}

	public DropdownMenuBuilder<String> startStringDropdownMenu(Component name, String value, Function<String, Component> display) {
		return new DropdownMenuBuilder<>(name, value, display);
	}

	public static final class TextDescriptionBuilder {
		private final Component text;
		private int color = 0xFFFFFFFF;

		private TextDescriptionBuilder(Component text) {
			this.text = text;
		}

		public TextDescriptionBuilder setColor(int color) {
			this.color = color;
			return this;
		}

		public TextDescriptionListEntry build() {
			return new TextDescriptionListEntry(text, color);
		}
	}

	public static final class FieldBuilder<T extends Comparable<T>> {
		private final Component name;
		private final T value;
		private T defaultValue;
		private T min;
		private T max;
		private Consumer<T> saveConsumer;

		private FieldBuilder(Component name, T value) {
			this.name = name;
			this.value = value;
		}

		public FieldBuilder<T> setDefaultValue(T defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public FieldBuilder<T> setMin(T min) {
			this.min = min;
			return this;
		}

		public FieldBuilder<T> setMax(T max) {
			this.max = max;
			return this;
		}

		public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
			this.saveConsumer = saveConsumer;
			return this;
		}

		public ValueListEntry<T> build() {
			// Every field shows its value as String.valueOf text, whereas the library's boolean
			// toggle shows a translated yes or no label by default.
			return new ValueListEntry<>(name, value, defaultValue, min, max, saveConsumer, text -> Component.literal(String.valueOf(text)));
		}
	}

	public static final class DropdownMenuBuilder<T extends Comparable<T>> {
		private final Component name;
		private final T value;
		private final Function<T, Component> display;
		private final List<T> selections = new ArrayList<>();
		private T defaultValue;
		private boolean suggestionMode = true;
		private Consumer<T> saveConsumer;

		private DropdownMenuBuilder(Component name, T value, Function<T, Component> display) {
			this.name = name;
			this.value = value;
			this.display = display;
		}

		public DropdownMenuBuilder<T> setSelections(Iterable<T> selections) {
			selections.forEach(this.selections::add);
			return this;
		}

		public DropdownMenuBuilder<T> setDefaultValue(T defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public DropdownMenuBuilder<T> setSuggestionMode(boolean suggestionMode) {
			this.suggestionMode = suggestionMode;
			return this;
		}

		public DropdownMenuBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
			this.saveConsumer = saveConsumer;
			return this;
		}

		public DropdownBoxEntry<T> build() {
			return new DropdownBoxEntry<>(name, value, defaultValue, List.copyOf(selections), suggestionMode, saveConsumer, display);
		}
	}
}
