package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** Hytale server stand-in: the drop of a block broken by physics. */
public class PhysicsDropType {
    private final String itemId;
    public final String dropListId;

    public PhysicsDropType(String itemId, String dropListId) {
        this.itemId = itemId;
        this.dropListId = dropListId;
    }
}
