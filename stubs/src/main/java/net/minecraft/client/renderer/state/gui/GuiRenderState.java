// Stand-in for Minecraft's GUI render state (not the game's code): the text drawn and the picture-in-picture elements added in one frame.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
	private final List<Text> texts = new ArrayList<>();
	private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

	public void addText(Text text) {
		texts.add(text);
	}

	public void addPicturesInPictureState(PictureInPictureRenderState state) {
		picturesInPicture.add(state);
	}

	public List<Text> texts() {
		return texts;
	}

	public List<PictureInPictureRenderState> picturesInPicture() {
		return picturesInPicture;
	}

	public record Text(String text, int x, int y) {
	}
}
