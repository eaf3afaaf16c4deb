// Stand-in for Minecraft's entity (not the game's code): an id, a position, motion and ground state.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
	private static int nextId;

	public int tickCount;
	/**
	 * Ids come from a plain static counter starting at one in this stub, while Minecraft draws
	 * them from a shared atomic counter.
	 */
	private final int id = ++nextId;
	private Vec3 position = Vec3.ZERO;
	private Vec3 deltaMovement = Vec3.ZERO;
	private boolean onGround = true;
	private boolean sprinting;

	public int getId() {
		return id;
	}

	public Vec3 position() {
		return position;
	}

	public void setPos(double x, double y, double z) {
		position = new Vec3(x, y, z);
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	public boolean onGround() {
		return onGround;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public boolean isSprinting() {
		return sprinting;
	}

	public void setSprinting(boolean sprinting) {
		this.sprinting = sprinting;
	}

	public double distanceToSqr(Entity other) {
		double x = position.x - other.position.x;
		double y = position.y - other.position.y;
		double z = position.z - other.position.z;
		return x * x + y * y + z * z;
	}
}
