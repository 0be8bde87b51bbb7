package com.hypixel.hytale.server.core.asset.type.item.config;

/** Hytale server stand-in: one item that drops. */
public class ItemDrop {
    private String itemId;

    public String getItemId() {
        return itemId;
    }
}
