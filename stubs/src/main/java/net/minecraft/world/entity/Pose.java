// Stand-in for Minecraft's entity pose (not the game's code).
package net.minecraft.world.entity;

public enum Pose {
	STANDING,
	LONG_JUMPING
}
