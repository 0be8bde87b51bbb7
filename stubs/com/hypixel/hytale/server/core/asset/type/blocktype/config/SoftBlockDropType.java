package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** Hytale server stand-in: the drop of a block broken by hand. */
public class SoftBlockDropType {
    public final String itemId;
    public final String dropListId;
    private final boolean isWeaponBreakable;

    public SoftBlockDropType(String itemId, String dropListId, boolean isWeaponBreakable) {
        this.itemId = itemId;
        this.dropListId = dropListId;
        this.isWeaponBreakable = isWeaponBreakable;
    }
}
