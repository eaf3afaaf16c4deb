// Stand-in for the Minecraft client (not the game's code): the one the host created, with no window or GPU.
package net.minecraft.client;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
	private static Minecraft instance;

	public final Font font = new Font();
	public final GameRenderer gameRenderer = new GameRenderer();
	public ClientLevel level;
	public AbstractClientPlayer player;
	private final TextureManager textureManager = new TextureManager();
	private final ResourceManager resourceManager = new ResourceManager() {
	};

	public Minecraft() {
		instance = this;
	}

	/** The client the host created; null before that. */
	public static Minecraft getInstance() {
		return instance;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	/** Runs every reload listener registered for client resources, as the game does at start-up. */
	public void reloadResourcePacks() {
		for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).listeners()) {
			listener.onResourceManagerReload(resourceManager);
		}
	}
}
