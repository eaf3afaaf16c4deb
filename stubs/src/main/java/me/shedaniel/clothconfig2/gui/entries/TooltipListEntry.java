// Stand-in for Cloth Config's list entry (not Cloth Config's code): the base of every entry a config screen lists.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class TooltipListEntry<T> {
	private final Component fieldName;

	protected TooltipListEntry(Component fieldName, Supplier<Optional<Component[]>> tooltipSupplier) {
		this.fieldName = fieldName;
	}

	public Component getFieldName() {
		return fieldName;
	}

	public abstract void extractRenderState(GuiGraphicsExtractor graphics, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta);

	public abstract int getItemHeight();

	public abstract T getValue();

	public abstract Optional<T> getDefaultValue();

	public List<? extends GuiEventListener> children() {
		return List.of();
	}

	public List<? extends NarratableEntry> narratables() {
		return List.of();
	}

	/** Hands the current value to the entry's save consumer; entries without one keep nothing. */
	public void save() {
	}
}
