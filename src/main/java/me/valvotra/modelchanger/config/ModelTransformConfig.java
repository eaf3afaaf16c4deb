package me.valvotra.modelchanger.config;

/**
 * Placement of the model relative to the player, saved as the "transform" object of the config
 * file. Offsets are in blocks and rotations in degrees.
 */
public final class ModelTransformConfig {
	public float scale = 1.0F;
	public float offsetX = 0.0F;
	public float offsetY = 0.0F;
	public float offsetZ = 0.0F;
	public float rotationX = 0.0F;
	public float rotationY = 180.0F;
	public float rotationZ = 0.0F;
}
