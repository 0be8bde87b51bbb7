/*
 * A static map holds block types by id.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** Hytale server stand-in: a block type. */
public class BlockType {
    private static final AssetMap<BlockType> ASSET_MAP = new AssetMap<>();
    private BlockGathering gathering;

    public BlockType(BlockGathering gathering) {
        this.gathering = gathering;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    public BlockGathering getGathering() {
        return gathering;
    }
}
