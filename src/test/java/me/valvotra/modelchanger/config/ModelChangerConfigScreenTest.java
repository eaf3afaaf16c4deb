/*
 * Drives the config screen the way Mod Menu opens it and reads what it draws through
 * ExampleHost.renderScreen. The tests check the listed settings and their order, saving to the
 * file, the Open Folder button, the live preview of the dropdown's model and the messages shown in
 * place of a preview. Each test starts from GameTest's reset, so the dropdown lists blank.glb plus
 * any file the test writes first.
 */
package me.valvotra.modelchanger.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import me.shedaniel.clothconfig2.gui.entries.DropdownBoxEntry;
import me.shedaniel.clothconfig2.gui.entries.ValueListEntry;
import me.valvotra.modelchanger.GameTest;
import me.valvotra.modelchanger.Glb;
import me.valvotra.modelchanger.ModelChangerClient;
import me.valvotra.modelchanger.example.ExampleHost;
import me.valvotra.modelchanger.example.ExampleHost.Drawing;
import me.valvotra.modelchanger.model.ModelDirectory;
import me.valvotra.modelchanger.render.gui.ModelPreviewGuiElementRenderState;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.util.Util;

import org.junit.jupiter.api.Test;

class ModelChangerConfigScreenTest extends GameTest {
	/**
	 * Renders one frame and keeps only the strings, in the order the screen drew them.
	 */
	private static List<String> texts(ClothConfigScreen screen) {
		return ExampleHost.renderScreen(screen).texts().stream().map(GuiRenderState.Text::text).toList();
	}

	/**
	 * Sets an entry by its label. The cast is unchecked, so T must match the entry's value type,
	 * such as Float for Scale.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> void set(ClothConfigScreen screen, String name, T value) {
		((ValueListEntry<T>) screen.entry(name)).setValue(value);
	}

	@Test
	void theScreenShowsEverySettingAndSavingWritesTheFileAndLoadsTheModel() throws IOException {
		ClothConfigScreen screen = ExampleHost.openConfigScreen();
		List<String> texts = texts(screen);
		// The folder's label is cut to the width left beside the button.
		assertTrue(texts.get(2).startsWith("Models Folder: " + ModelDirectory.path().toString().substring(0, 10)));
		assertEquals(List.of("ModelChanger", "== General ==", texts.get(2), "[Open Folder]",
				"Put .glb files here, then reopen this screen if the list changed.", "Enabled: true", "Replace Players: false",
				"Replace Player Limit: 5", "Replace Player Range: 32.0", "Auto Scale To Player: true", "Allow Animations: true",
				"Model: No model selected", "Selected Model Preview", "Select a .glb model to preview.", "== Transform ==", "Scale: 1.0",
				"Offset X: 0.0", "Offset Y: 0.0", "Offset Z: 0.0", "Rotation X: 0.0", "Rotation Y: 180.0", "Rotation Z: 0.0"), texts);
		// The empty string comes first and stands for no model, which the screen shows as No model
		// selected.
		assertEquals(List.of("", "blank.glb"), ((DropdownBoxEntry<String>) screen.entry("Model")).getSelections());
		// Resetting an entry gives the config's own default.
		assertEquals(Optional.of(false), screen.entry("Replace Players").getDefaultValue());

		set(screen, "Replace Players", true);
		set(screen, "Model", "blank.glb");
		set(screen, "Scale", 2.0F);
		// Saving writes the file and, as hasModel shows, also loads the newly selected model.
		screen.saveAndQuit();
		String file = Files.readString(CONFIG_FILE);
		assertTrue(file.contains("\"replacePlayers\": true"));
		assertTrue(file.contains("\"selectedModel\": \"blank.glb\""));
		assertTrue(file.contains("\"scale\": 2.0"));
		assertTrue(ModelChangerClient.repository().hasModel());
	}

	@Test
	void theOpenFolderButtonOpensTheModelsFolder() {
		ClothConfigScreen screen = ExampleHost.openConfigScreen();
		GuiRenderState.Text button = ExampleHost.renderScreen(screen).texts().stream().filter(text -> text.text().equals("[Open Folder]")).findFirst().orElseThrow();
		// The click lands one pixel inside the point where the label is drawn; true means the
		// screen handled it.
		assertTrue(screen.mouseClicked(button.x() + 1, button.y() + 1, 0));
		assertEquals(ModelDirectory.path(), Util.getPlatform().lastOpened());
	}

	@Test
	void thePreviewFollowsTheDropdownBeforeSavingAndDrawsTheModelCentred() throws IOException {
		ClothConfigScreen screen = ExampleHost.openConfigScreen();
		set(screen, "Model", "blank.glb");
		GuiRenderState gui = ExampleHost.renderScreen(screen);
		// The dropdown changes the in-memory config at once, while the file keeps the empty
		// selection until the settings are saved.
		assertEquals("blank.glb", ModelChangerClient.config().selectedModel);
		assertTrue(Files.readString(CONFIG_FILE).contains("\"selectedModel\": \"\""));
		PictureInPictureRenderState preview = assertInstanceOf(ModelPreviewGuiElementRenderState.class, gui.picturesInPicture().get(0));

		Drawing drawing = ExampleHost.drawPictures(gui);
		assertEquals(48, drawing.vertexCount());
		// The box width in GUI units times the scale of 2 gives pixels, so a box 60 wide is 120
		// pixels and the centre checked below is 60.
		float size = (preview.x1() - preview.x0()) * ExampleHost.GUI_SCALE;
		// The midpoint of the drawn bounds sits at the box centre in x and y, within 0.01.
		assertEquals(size / 2.0F, (drawing.min().x + drawing.max().x) / 2.0F, 0.01F);
		assertEquals(size / 2.0F, (drawing.min().y + drawing.max().y) / 2.0F, 0.01F);
		// The model fills more than half the box's height.
		assertTrue(drawing.max().y - drawing.min().y > size / 2.0F);
	}

	@Test
	void thePreviewSaysWhyThereIsNoModel() throws IOException {
		// A one-byte file fails to parse, while gone.glb is valid but is deleted after the screen
		// has listed it.
		Files.write(ModelDirectory.path().resolve("broken.glb"), new byte[] {1});
		Files.write(ModelDirectory.path().resolve("gone.glb"), Glb.triangle().build());
		ClothConfigScreen screen = ExampleHost.openConfigScreen();
		set(screen, "Model", "broken.glb");
		assertTrue(texts(screen).contains("Model failed to load: File is not a GLB asset"));

		Files.delete(ModelDirectory.path().resolve("gone.glb"));
		set(screen, "Model", "gone.glb");
		assertTrue(texts(screen).contains("Save settings to load the selected model."));

		// Disabling the mod in memory removes the preview element and shows a hint in its place.
		ModelChangerClient.config().enabled = false;
		GuiRenderState gui = ExampleHost.renderScreen(screen);
		assertTrue(gui.texts().stream().anyMatch(text -> text.text().equals("Enable the mod to preview the model.")));
		assertTrue(gui.picturesInPicture().isEmpty());
	}
}
