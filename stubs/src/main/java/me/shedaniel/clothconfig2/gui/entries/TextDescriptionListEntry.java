// Stand-in for Cloth Config's text description entry (not Cloth Config's code): one line of text with no value.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TextDescriptionListEntry extends TooltipListEntry<Object> {
	private final int color;

	public TextDescriptionListEntry(Component text, int color) {
		super(text, Optional::empty);
		this.color = color;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
		graphics.text(Minecraft.getInstance().font, getFieldName().getString(), x, y, color, false);
	}

	@Override
	public int getItemHeight() {
		// Always one line, 12 high, here; Cloth Config wraps the text and adds height per wrapped
		// line.
		return 12;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public Optional<Object> getDefaultValue() {
		return Optional.empty();
	}
}
