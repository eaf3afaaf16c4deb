/*
 * The example: it plays the mod's hosts on the stand-ins in stubs/ and prints what the mod does.
 * It starts the mod as Fabric Loader does (the "client" entrypoints of fabric.mod.json), reloads
 * resources as the game does at start-up, renders one frame of four players and opens the config
 * screen as Mod Menu does. Mixin's part is done by hand: MixedRenderer runs
 * LivingEntityRendererMixin's handler at the head of submit, its @Shadow setupRotations bound to the
 * renderer's own, and MixedGraphics implements DrawContextAccessor by reading the field it names.
 */
package me.valvotra.modelchanger.example;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import me.valvotra.modelchanger.ModelChangerClient;
import me.valvotra.modelchanger.config.ModelChangerConfig;
import me.valvotra.modelchanger.mixin.client.DrawContextAccessor;
import me.valvotra.modelchanger.mixin.client.LivingEntityRendererMixin;
import me.valvotra.modelchanger.model.ModelDirectory;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ExampleHost {
	public static final int GUI_SCALE = 2;
	private static final int FULL_BRIGHT = 15728880;
	private static final MultiBufferSource.BufferSource GUI_BUFFERS = new MultiBufferSource.BufferSource();
	private static final MixedRenderer AVATAR_RENDERER = new MixedRenderer();
	private static List<PictureInPictureRenderer<?>> pictureRenderers;

	private ExampleHost() {
	}

	public static void main(String[] args) {
		Minecraft client = start();
		client.reloadResourcePacks();
		ModelChangerConfig config = ModelChangerClient.config();
		System.out.println("Game dir: " + FabricLoader.getInstance().getGameDir());
		System.out.println("Models in " + ModelDirectory.path() + ": " + ModelDirectory.listModels());
		System.out.println("Config: enabled=" + config.enabled + ", selectedModel=\"" + config.selectedModel + "\", replacePlayers=" + config.replacePlayers
				+ ", replacePlayerLimit=" + config.replacePlayerLimit + ", replacePlayerRange=" + config.replacePlayerRange + ", autoScaleToPlayer=" + config.autoScaleToPlayer);
		if (ModelChangerClient.repository().lastError() != null) {
			System.out.println("Model failed to load: " + ModelChangerClient.repository().lastError().getMessage());
		}

		List<AbstractClientPlayer> players = world(client, 4, 12, 40);
		for (AbstractClientPlayer player : players) {
			String who = player == client.player ? "Local player" : "Player at " + (int) Math.sqrt(player.distanceToSqr(client.player)) + " blocks";
			System.out.println(who + ": " + render(state(player), new PoseStack()));
		}

		ClothConfigScreen screen = openConfigScreen();
		System.out.println("Config screen \"" + screen.getTitle().getString() + "\":");
		GuiRenderState gui = renderScreen(screen);
		for (GuiRenderState.Text text : gui.texts()) {
			System.out.println("  y=" + text.y() + "  " + text.text());
		}
		Drawing preview = drawPictures(gui);
		System.out.println("Preview: " + (preview.buffers().isEmpty() ? "nothing drawn" : preview));
	}

	/** Creates the client and runs the mods' client entrypoints, once; later calls give the same client. */
	public static Minecraft start() {
		if (Minecraft.getInstance() == null) {
			new Minecraft();
			FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
			pictureRenderers = SpecialGuiElementRegistry.createRenderers(GUI_BUFFERS);
		}
		return Minecraft.getInstance();
	}

	/** A new world with the local player at the origin and one other player at each distance along x; the local player first. */
	public static List<AbstractClientPlayer> world(Minecraft client, double... distances) {
		client.level = new ClientLevel();
		client.player = new AbstractClientPlayer();
		client.player.setPos(0.0D, 64.0D, 0.0D);
		client.level.players().add(client.player);
		for (double distance : distances) {
			AbstractClientPlayer player = new AbstractClientPlayer();
			player.setPos(distance, 64.0D, 0.0D);
			client.level.players().add(player);
		}
		return new ArrayList<>(client.level.players());
	}

	public static AvatarRenderState state(AbstractClientPlayer player) {
		AvatarRenderState state = new AvatarRenderState();
		state.id = player.getId();
		state.x = player.position().x;
		state.y = player.position().y;
		state.z = player.position().z;
		state.ageInTicks = player.tickCount;
		state.lightCoords = FULL_BRIGHT;
		state.isSpectator = player.isSpectator();
		return state;
	}

	/** One frame of a player through the avatar renderer, placed relative to the local player as the camera. */
	public static Frame render(AvatarRenderState state, PoseStack poseStack) {
		MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
		Vec3 camera = Minecraft.getInstance().player.position();
		poseStack.pushPose();
		poseStack.translate((float) (state.x - camera.x), (float) (state.y - camera.y), (float) (state.z - camera.z));
		AVATAR_RENDERER.submit(state, poseStack, new SubmitNodeCollector(buffers), new CameraRenderState());
		poseStack.popPose();
		return new Frame(AVATAR_RENDERER.replaced, new Drawing(buffers.buffers()));
	}

	/** The mod's config screen, as Mod Menu opens it from its mod list. */
	public static ClothConfigScreen openConfigScreen() {
		Screen modList = new Screen(Component.literal("Mods")) {
			@Override
			public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			}
		};
		ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
		return (ClothConfigScreen) api.getModConfigScreenFactory().create(modList);
	}

	public static GuiRenderState renderScreen(Screen screen) {
		GuiRenderState state = new GuiRenderState();
		screen.extractRenderState(new MixedGraphics(state), 0, 0, 0.0F);
		return state;
	}

	/** Draws the picture-in-picture states a frame added, each with the renderer registered for its class. */
	public static Drawing drawPictures(GuiRenderState state) {
		GUI_BUFFERS.endBatch();
		for (PictureInPictureRenderState picture : state.picturesInPicture()) {
			for (PictureInPictureRenderer<?> renderer : pictureRenderers) {
				if (renderer.getRenderStateClass() == picture.getClass()) {
					renderer.prepare(picture, GUI_SCALE);
				}
			}
		}
		return new Drawing(new LinkedHashMap<>(GUI_BUFFERS.buffers()));
	}

	public record Frame(boolean replaced, Drawing drawing) {
		@Override
		public String toString() {
			return (replaced ? "replacement" : "vanilla model") + ", " + drawing;
		}
	}

	/** The vertices emitted, by render type. */
	public record Drawing(Map<RenderType, BufferBuilder> buffers) {
		public int vertexCount() {
			return buffers.values().stream().mapToInt(buffer -> buffer.positions().size()).sum();
		}

		/** The least corner of the emitted positions. */
		public Vector3f min() {
			Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
			buffers.values().forEach(buffer -> buffer.positions().forEach(min::min));
			return min;
		}

		/** The greatest corner of the emitted positions. */
		public Vector3f max() {
			Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
			buffers.values().forEach(buffer -> buffer.positions().forEach(max::max));
			return max;
		}

		@Override
		public String toString() {
			Vector3f min = min();
			Vector3f max = max();
			String types = buffers.keySet().stream().map(RenderType::toString).collect(Collectors.joining(", "));
			return String.format("%d vertices, %s, bounds x %.2f..%.2f, y %.2f..%.2f, z %.2f..%.2f", vertexCount(), types, min.x, max.x, min.y, max.y, min.z, max.z);
		}
	}

	/** The avatar renderer with LivingEntityRendererMixin applied as Mixin would. */
	private static final class MixedRenderer extends LivingEntityRenderer {
		private static final Method HANDLER = handler();
		private final LivingEntityRendererMixin mixin = new LivingEntityRendererMixin() {
			@Override
			protected void setupRotations(LivingEntityRenderState state, PoseStack matrices, float bodyYaw, float scale) {
				MixedRenderer.this.setupRotations(state, matrices, bodyYaw, scale);
			}
		};
		private boolean replaced;

		@Override
		public void submit(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
			CallbackInfo callback = new CallbackInfo("submit", true);
			try {
				HANDLER.invoke(mixin, state, poseStack, collector, camera, callback);
			} catch (InvocationTargetException exception) {
				throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception.getCause());
			} catch (IllegalAccessException exception) {
				throw new IllegalStateException(exception);
			}
			replaced = callback.isCancelled();
			if (!replaced) {
				super.submit(state, poseStack, collector, camera);
			}
		}

		private static Method handler() {
			try {
				Method method = LivingEntityRendererMixin.class.getDeclaredMethod("modelchanger$submit", LivingEntityRenderState.class, PoseStack.class, SubmitNodeCollector.class, CameraRenderState.class, CallbackInfo.class);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException exception) {
				throw new IllegalStateException(exception);
			}
		}
	}

	/** The GUI graphics with DrawContextAccessor applied as Mixin would. */
	private static final class MixedGraphics extends GuiGraphicsExtractor implements DrawContextAccessor {
		private MixedGraphics(GuiRenderState state) {
			super(state);
		}

		@Override
		public GuiRenderState modelchanger$getState() {
			try {
				Field field = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
				field.setAccessible(true);
				return (GuiRenderState) field.get(this);
			} catch (ReflectiveOperationException exception) {
				throw new IllegalStateException(exception);
			}
		}
	}
}
