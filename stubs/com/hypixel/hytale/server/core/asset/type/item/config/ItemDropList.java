/*
 * A static map stores drop lists.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ItemDropContainer;

/** Hytale server stand-in: a drop list asset. */
public class ItemDropList {
    private static final AssetMap<ItemDropList> ASSET_MAP = new AssetMap<>();
    public ItemDropContainer container;

    public static AssetMap<ItemDropList> getAssetMap() {
        return ASSET_MAP;
    }
}
