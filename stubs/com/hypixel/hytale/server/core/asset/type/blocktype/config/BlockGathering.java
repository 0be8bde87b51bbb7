/*
 * Holds a block's soft and physics drops.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** Hytale server stand-in: what a block drops when broken. */
public class BlockGathering {
    private SoftBlockDropType soft;
    private PhysicsDropType physics;

    private BlockGathering() {
    }

    public BlockGathering(SoftBlockDropType soft, PhysicsDropType physics) {
        this.soft = soft;
        this.physics = physics;
    }

    public SoftBlockDropType getSoft() {
        return soft;
    }

    public PhysicsDropType getPhysics() {
        return physics;
    }
}
