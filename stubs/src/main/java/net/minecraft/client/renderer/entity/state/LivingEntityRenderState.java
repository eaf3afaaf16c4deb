// Stand-in for Minecraft's living entity render state (not the game's code).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState {
	public double x;
	public double y;
	public double z;
	public float ageInTicks;
	public int lightCoords;
	public float bodyRot;
	public float scale = 1.0F;
	public float walkAnimationSpeed;
	public Pose pose = Pose.STANDING;
	public boolean isCrouching;
	public boolean isUsingItem;
	public boolean isVisuallySwimming;
	public boolean isFallFlying;
}
