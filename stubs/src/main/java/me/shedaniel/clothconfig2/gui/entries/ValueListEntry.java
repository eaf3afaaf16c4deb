// Stand-in for Cloth Config's toggle and number field entries (not Cloth Config's code): a value the user sets, kept within min and max, saved to its consumer.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ValueListEntry<T extends Comparable<T>> extends TooltipListEntry<T> {
	private final T defaultValue;
	private final T min;
	private final T max;
	private final Consumer<T> saveConsumer;
	private final Function<T, Component> display;
	private T value;

	public ValueListEntry(Component fieldName, T value, T defaultValue, T min, T max, Consumer<T> saveConsumer, Function<T, Component> display) {
		super(fieldName, Optional::empty);
		this.value = value;
		this.defaultValue = defaultValue;
		this.min = min;
		this.max = max;
		this.saveConsumer = saveConsumer;
		this.display = display;
	}

	/** The user's input. */
	public void setValue(T value) {
		// Out-of-range input is clamped here; Cloth Config's number fields keep it and show an
		// error that blocks saving.
		if (min != null && value.compareTo(min) < 0) {
			value = min;
		}
		if (max != null && value.compareTo(max) > 0) {
			value = max;
		}
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public Optional<T> getDefaultValue() {
		return Optional.ofNullable(defaultValue);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
		graphics.text(Minecraft.getInstance().font, getFieldName().getString() + ": " + display.apply(value).getString(), x, y + (entryHeight - 9) / 2, 0xFFFFFFFF, true);
	}

	@Override
	public int getItemHeight() {
		return 24;
	}

	@Override
	public void save() {
		if (saveConsumer != null) {
			saveConsumer.accept(value);
		}
	}
}
