/*
 * Builds the Cloth Config settings screen that Mod Menu opens. Each standard entry starts from the
 * live config object and writes back through its save consumer. The saving runnable then writes
 * the file and reloads the selected model. Two custom entries sit among the standard ones: a row
 * that shows the models folder with a button to open it, and a preview panel. The preview reloads
 * the repository whenever the dropdown choice changes and queues the loaded model to be drawn
 * turning. The model list is read only once, when the screen is built.
 */
package me.valvotra.modelchanger.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.valvotra.modelchanger.ModelChangerClient;
import me.valvotra.modelchanger.mixin.client.DrawContextAccessor;
import me.valvotra.modelchanger.model.AnimationContext;
import me.valvotra.modelchanger.model.ExternalModel;
import me.valvotra.modelchanger.model.ModelBounds;
import me.valvotra.modelchanger.model.ModelDirectory;
import me.valvotra.modelchanger.render.gui.ModelPreviewGuiElementRenderState;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import me.shedaniel.clothconfig2.gui.entries.DropdownBoxEntry;
import me.shedaniel.clothconfig2.gui.entries.TooltipListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class ModelChangerConfigScreen {
	private ModelChangerConfigScreen() {
	}

	public static Screen create(Screen parent) {
		// Makes sure the model folder exists before it is listed below.
		ModelDirectory.ensure();
		ModelChangerConfig config = ModelChangerClient.config();
		ModelTransformConfig transform = config.transform;
		// When a model is selected but the repository holds none, loads it now so the preview has
		// something to show.
		if (config.enabled && !config.selectedModel.isBlank() && !ModelChangerClient.repository().hasModel()) {
			ModelChangerClient.reloadSelectedModel();
		}

		ConfigBuilder builder = ConfigBuilder.create()
				.setParentScreen(parent)
				.setTitle(Component.literal("ModelChanger"))
				.setSavingRunnable(() -> {
					config.save();
					ModelChangerClient.reloadSelectedModel();
				});
		ConfigEntryBuilder entries = builder.entryBuilder();

		ConfigCategory general = builder.getOrCreateCategory(Component.literal("General"));
		List<String> models = new ArrayList<>();
		// The blank first option stands for no model, and modelName labels it "No model selected".
		models.add("");
		models.addAll(ModelDirectory.listModels());
		// A saved name that is missing from the folder listing falls back to the blank option, so
		// the dropdown starts on a listed choice.
		String selected = models.contains(config.selectedModel) ? config.selectedModel : "";

		general.addEntry(new FolderPathEntry());
		general.addEntry(entries.startTextDescription(Component.literal("Put .glb files here, then reopen this screen if the list changed."))
				.setColor(0xA0A0A0)
				.build());
		general.addEntry(entries.startBooleanToggle(Component.literal("Enabled"), config.enabled)
				.setDefaultValue(true)
				.setSaveConsumer(value -> config.enabled = value)
				.build());
		general.addEntry(entries.startBooleanToggle(Component.literal("Replace Players"), config.replacePlayers)
				.setDefaultValue(false)
				.setSaveConsumer(value -> config.replacePlayers = value)
				.build());
		// These bounds match the clamp the config applies when it is read.
		general.addEntry(entries.startIntField(Component.literal("Replace Player Limit"), config.replacePlayerLimit)
				.setDefaultValue(5)
				.setMin(0)
				.setMax(64)
				.setSaveConsumer(value -> config.replacePlayerLimit = value)
				.build());
		general.addEntry(entries.startFloatField(Component.literal("Replace Player Range"), config.replacePlayerRange)
				.setDefaultValue(32.0F)
				.setMin(1.0F)
				.setMax(256.0F)
				.setSaveConsumer(value -> config.replacePlayerRange = value)
				.build());
		general.addEntry(entries.startBooleanToggle(Component.literal("Auto Scale To Player"), config.autoScaleToPlayer)
				.setDefaultValue(true)
				.setSaveConsumer(value -> config.autoScaleToPlayer = value)
				.build());
		general.addEntry(entries.startBooleanToggle(Component.literal("Allow Animations"), config.allowAnimations)
				.setDefaultValue(true)
				.setSaveConsumer(value -> config.allowAnimations = value)
				.build());
		DropdownBoxEntry<String> modelEntry = entries.startStringDropdownMenu(
						Component.literal("Model"),
						selected,
						ModelChangerConfigScreen::modelName
				)
				.setSelections(models)
				.setDefaultValue("")
				.setSuggestionMode(false)
				.setSaveConsumer(value -> config.selectedModel = value == null ? "" : value)
				.build();
		general.addEntry(modelEntry);
		// The preview reads the dropdown's live value, so it follows a new choice before the
		// screen is saved.
		general.addEntry(new ModelPreviewEntry(config, modelEntry));

		ConfigCategory transformCategory = builder.getOrCreateCategory(Component.literal("Transform"));
		// Only the scale has a lower bound, which keeps it positive.
		transformCategory.addEntry(entries.startFloatField(Component.literal("Scale"), transform.scale)
				.setDefaultValue(1.0F)
				.setMin(0.001F)
				.setSaveConsumer(value -> transform.scale = value)
				.build());
		transformCategory.addEntry(entries.startFloatField(Component.literal("Offset X"), transform.offsetX)
				.setDefaultValue(0.0F)
				.setSaveConsumer(value -> transform.offsetX = value)
				.build());
		transformCategory.addEntry(entries.startFloatField(Component.literal("Offset Y"), transform.offsetY)
				.setDefaultValue(0.0F)
				.setSaveConsumer(value -> transform.offsetY = value)
				.build());
		transformCategory.addEntry(entries.startFloatField(Component.literal("Offset Z"), transform.offsetZ)
				.setDefaultValue(0.0F)
				.setSaveConsumer(value -> transform.offsetZ = value)
				.build());
		transformCategory.addEntry(entries.startFloatField(Component.literal("Rotation X"), transform.rotationX)
				.setDefaultValue(0.0F)
				.setSaveConsumer(value -> transform.rotationX = value)
				.build());
		transformCategory.addEntry(entries.startFloatField(Component.literal("Rotation Y"), transform.rotationY)
				.setDefaultValue(180.0F)
				.setSaveConsumer(value -> transform.rotationY = value)
				.build());
		transformCategory.addEntry(entries.startFloatField(Component.literal("Rotation Z"), transform.rotationZ)
				.setDefaultValue(0.0F)
				.setSaveConsumer(value -> transform.rotationZ = value)
				.build());

		return builder.build();
	}

	private static Component modelName(String value) {
		return value == null || value.isBlank() ? Component.literal("No model selected") : Component.literal(value);
	}

	/**
	 * A read-only row that shows the models folder path, shortened to fit, with a right-aligned
	 * button that opens the folder through the platform's file opener.
	 */
	private static final class FolderPathEntry extends TooltipListEntry<Object> {
		private static final int BUTTON_WIDTH = 100;
		private static final int BUTTON_HEIGHT = 20;

		private final Button openButton = Button.builder(
						Component.literal("Open Folder"),
						button -> Util.getPlatform().openPath(ModelDirectory.path())
				)
				.size(BUTTON_WIDTH, BUTTON_HEIGHT)
				.build();

		private FolderPathEntry() {
			super(Component.literal("Folder"), Optional::empty);
		}

		@Override
		public void extractRenderState(
				GuiGraphicsExtractor context,
				int index,
				int y,
				int x,
				int entryWidth,
				int entryHeight,
				int mouseX,
				int mouseY,
				boolean hovered,
				float tickDelta
		) {
			Font textRenderer = Minecraft.getInstance().font;
			// The button is right-aligned, and the button and text are both centred vertically.
			// For example, entryWidth 300 and entryHeight 24 put the button at x+200, y+2 and
			// leave 300-100-10 = 190 pixels for the text.
			int buttonX = x + entryWidth - BUTTON_WIDTH;
			int buttonY = y + (entryHeight - BUTTON_HEIGHT) / 2;
			int textY = y + (entryHeight - textRenderer.lineHeight) / 2;
			int textWidth = Math.max(0, entryWidth - BUTTON_WIDTH - 10);

			String label = shortenText(textRenderer, "Models Folder: " + ModelDirectory.path(), textWidth);
			context.text(textRenderer, label, x, textY, 0xFFFFFF, true);
			// The entry stores no layout of its own, so the button is repositioned on every frame
			// from the coordinates passed in.
			openButton.setRectangle(BUTTON_WIDTH, BUTTON_HEIGHT, buttonX, buttonY);
			openButton.extractRenderState(context, mouseX, mouseY, tickDelta);
		}

		@Override
		public int getItemHeight() {
			return 24;
		}

		@Override
		public Object getValue() {
			return ModelDirectory.path().toString();
		}

		@Override
		public Optional<Object> getDefaultValue() {
			return Optional.empty();
		}

		/**
		 * Listing the button as a child lets the list route clicks and focus to it.
		 */
		@Override
		public List<? extends GuiEventListener> children() {
			return List.of(openButton);
		}

		@Override
		public List<? extends NarratableEntry> narratables() {
			return List.of(openButton);
		}
	}

	/**
	 * A preview row that shows a status message or the selected model scaled to fit and turning,
	 * and keeps the repository in step with the dropdown.
	 */
	private static final class ModelPreviewEntry extends TooltipListEntry<Object> {
		private static final int HEIGHT = 150;

		private final ModelChangerConfig config;
		private final DropdownBoxEntry<String> modelEntry;
		/**
		 * The model name most recently pushed to the config and repository, used to spot a change
		 * in the dropdown.
		 */
		private String loadedSelection;

		private ModelPreviewEntry(ModelChangerConfig config, DropdownBoxEntry<String> modelEntry) {
			super(Component.literal("Preview"), Optional::empty);
			this.config = config;
			this.modelEntry = modelEntry;
			this.loadedSelection = config.selectedModel;
		}

		@Override
		public void extractRenderState(
				GuiGraphicsExtractor context,
				int index,
				int y,
				int x,
				int entryWidth,
				int entryHeight,
				int mouseX,
				int mouseY,
				boolean hovered,
				float tickDelta
		) {
			Font textRenderer = Minecraft.getInstance().font;
			int titleY = y + 4;
			int panelY = y + 18;
			// The panel starts 18 pixels down, below the title, and leaves 4 pixels at the bottom.
			// An entry 150 pixels high gives a 128-pixel panel.
			int panelHeight = entryHeight - 22;
			int panelBottom = panelY + panelHeight;

			context.text(textRenderer, "Selected Model Preview", x, titleY, 0xFFFFFF, true);
			context.fill(x, panelY, x + entryWidth, panelBottom, 0x66000000);
			context.outline(x, panelY, entryWidth, panelHeight, 0x80FFFFFF);

			if (!config.enabled) {
				drawCentered(context, textRenderer, "Enable the mod to preview the model.", x, panelY, entryWidth, panelHeight);
				return;
			}

			String selectedModel = selectedModel();
			if (selectedModel.isBlank()) {
				drawCentered(context, textRenderer, "Select a .glb model to preview.", x, panelY, entryWidth, panelHeight);
				return;
			}

			// A changed dropdown choice is written straight into the config and reloaded before
			// the screen is saved.
			reloadIfSelectionChanged(selectedModel);
			if (!ModelChangerClient.repository().hasModel()) {
				Exception error = ModelChangerClient.repository().lastError();
				// When there is no error, nothing has been loaded yet. Otherwise the exception
				// message is shown, shortened to fit.
				String message = error == null ? "Save settings to load the selected model." : "Model failed to load: " + error.getMessage();
				drawCentered(context, textRenderer, shortenText(textRenderer, message, Math.max(0, entryWidth - 16)), x, panelY, entryWidth, panelHeight);
				return;
			}

			ExternalModel model = ModelChangerClient.repository().model();
			// The square preview is as large as the panel allows, with 12 pixels of margin across
			// and 10 down, and never smaller than 48. For example, width 300 and a 128-pixel panel
			// give min(288, 118) = 118.
			int previewSize = Math.max(48, Math.min(entryWidth - 12, panelHeight - 10));
			int previewX = x + (entryWidth - previewSize) / 2;
			int previewY = panelY + (panelHeight - previewSize) / 2;
			float scale = previewScale(model.bounds(), previewSize);
			// One full turn every 10 seconds: 10000 ms times 0.036 gives 360.
			float rotation = (System.currentTimeMillis() % 10000L) * 0.036F;
			AnimationContext animationContext = new AnimationContext(
					(System.currentTimeMillis() % 1000000L) / 50.0F,
					0.0F,
					false,
					false,
					false,
					false,
					false,
					false,
					false,
					false,
					this.config.allowAnimations
			);
			((DrawContextAccessor) context).modelchanger$getState().addPicturesInPictureState(new ModelPreviewGuiElementRenderState(
					model,
					animationContext,
					rotation,
					previewX,
					previewY,
					previewX + previewSize,
					previewY + previewSize,
					scale,
					null
			));
		}

		@Override
		public int getItemHeight() {
			return HEIGHT;
		}

		@Override
		public Object getValue() {
			return selectedModel();
		}

		@Override
		public Optional<Object> getDefaultValue() {
			return Optional.empty();
		}

		@Override
		public List<? extends GuiEventListener> children() {
			return List.of();
		}

		@Override
		public List<? extends NarratableEntry> narratables() {
			return List.of();
		}

		private static void drawCentered(GuiGraphicsExtractor context, Font textRenderer, String text, int x, int y, int width, int height) {
			context.centeredText(textRenderer, text, x + width / 2, y + (height - textRenderer.lineHeight) / 2, 0xA0A0A0);
		}

		private String selectedModel() {
			String value = modelEntry.getValue();
			return value == null ? "" : value;
		}

		private void reloadIfSelectionChanged(String selectedModel) {
			// Reloads only when the name differs from the last one pushed, so drawing every frame
			// does not reload every frame.
			if (selectedModel.equals(loadedSelection)) {
				return;
			}
			loadedSelection = selectedModel;
			config.selectedModel = selectedModel;
			ModelChangerClient.reloadSelectedModel();
		}

		/**
		 * Fits the largest extent to 70% of the box. For example, a model 2 units tall in a
		 * 118-pixel box gets 118 * 0.7 / 2 = 41.3. An extent near zero returns 1 instead of
		 * dividing by it.
		 */
		private static float previewScale(ModelBounds bounds, int size) {
			float width = bounds.maxX() - bounds.minX();
			float height = bounds.maxY() - bounds.minY();
			float depth = bounds.maxZ() - bounds.minZ();
			float dimension = Math.max(height, Math.max(width, depth));
			if (dimension <= 0.00001F) {
				return 1.0F;
			}
			return size * 0.7F / dimension;
		}
	}

	/**
	 * Text that fits is returned unchanged. Otherwise it is cut so that the cut text plus "..."
	 * fits the width. For example, if "..." measures 9 pixels and the width is 100, the text is
	 * cut to 91 pixels.
	 */
	private static String shortenText(Font textRenderer, String value, int width) {
		if (textRenderer.width(value) <= width) {
			return value;
		}
		String suffix = "...";
		return textRenderer.plainSubstrByWidth(value, Math.max(0, width - textRenderer.width(suffix))) + suffix;
	}
}
