// Stand-in for Cloth Config's screen (not Cloth Config's code): lists every category's entries one under another; saving hands each entry's value on.
package me.shedaniel.clothconfig2.gui;

import java.util.List;

import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.entries.TooltipListEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ClothConfigScreen extends Screen {
	private static final int MARGIN = 20;

	private final Screen parent;
	private final List<ConfigCategory> categories;
	private final Runnable savingRunnable;

	public ClothConfigScreen(Component title, Screen parent, List<ConfigCategory> categories, Runnable savingRunnable) {
		super(title);
		this.parent = parent;
		this.categories = categories;
		this.savingRunnable = savingRunnable;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		Font font = Minecraft.getInstance().font;
		graphics.centeredText(font, title.getString(), width / 2, 8, 0xFFFFFFFF);
		int y = 24;
		for (ConfigCategory category : categories) {
			graphics.text(font, "== " + category.getCategoryKey().getString() + " ==", MARGIN, y, 0xFFFFFFFF, true);
			y += 14;
			List<TooltipListEntry<?>> entries = category.getEntries();
			for (int index = 0; index < entries.size(); index++) {
				TooltipListEntry<?> entry = entries.get(index);
				int height = entry.getItemHeight();
				boolean hovered = mouseY >= y && mouseY < y + height;
				entry.extractRenderState(graphics, index, y, MARGIN, width - 2 * MARGIN, height, mouseX, mouseY, hovered, partialTick);
				y += height + 4;
			}
		}
	}

	/** A click goes to the children of every entry until one takes it. */
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		for (ConfigCategory category : categories) {
			for (TooltipListEntry<?> entry : category.getEntries()) {
				for (GuiEventListener child : entry.children()) {
					if (child.mouseClicked(mouseX, mouseY, button)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The entry with that field name, or null. */
	public TooltipListEntry<?> entry(String fieldName) {
		for (ConfigCategory category : categories) {
			for (TooltipListEntry<?> entry : category.getEntries()) {
				if (entry.getFieldName().getString().equals(fieldName)) {
					return entry;
				}
			}
		}
		return null;
	}

	/** The Save button: every entry hands its value to its save consumer, then the saving runnable runs; back to the parent screen. */
	public Screen saveAndQuit() {
		for (ConfigCategory category : categories) {
			category.getEntries().forEach(TooltipListEntry::save);
		}
		savingRunnable.run();
		return parent;
	}
}
