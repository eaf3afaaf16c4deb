// Stand-in for Minecraft's camera render state (not the game's code): the avatar renderer reads nothing from it.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
