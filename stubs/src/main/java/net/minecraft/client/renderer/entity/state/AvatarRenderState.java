// Stand-in for Minecraft's player render state (not the game's code).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
	public int id;
	public boolean isSpectator;
	public float attackTime;
}
