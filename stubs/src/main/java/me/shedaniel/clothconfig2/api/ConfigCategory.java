// Stand-in for Cloth Config's category (not Cloth Config's code): its entries in order.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.entries.TooltipListEntry;
import net.minecraft.network.chat.Component;

public final class ConfigCategory {
	private final Component name;
	private final List<TooltipListEntry<?>> entries = new ArrayList<>();

	ConfigCategory(Component name) {
		this.name = name;
	}

	public Component getCategoryKey() {
		return name;
	}

	public ConfigCategory addEntry(TooltipListEntry<?> entry) {
		entries.add(entry);
		return this;
	}

	public List<TooltipListEntry<?>> getEntries() {
		return entries;
	}
}
