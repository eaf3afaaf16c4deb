// Stand-in for Cloth Config's dropdown entry (not Cloth Config's code): without suggestion mode the user can only pick one of its selections.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class DropdownBoxEntry<T extends Comparable<T>> extends ValueListEntry<T> {
	private final List<T> selections;
	private final boolean suggestionMode;

	public DropdownBoxEntry(Component fieldName, T value, T defaultValue, List<T> selections, boolean suggestionMode, Consumer<T> saveConsumer, Function<T, Component> display) {
		super(fieldName, value, defaultValue, null, null, saveConsumer, display);
		this.selections = selections;
		this.suggestionMode = suggestionMode;
	}

	public List<T> getSelections() {
		return selections;
	}

	@Override
	public void setValue(T value) {
		if (suggestionMode || selections.contains(value)) {
			super.setValue(value);
		}
	}
}
