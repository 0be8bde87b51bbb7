package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;

/** Hytale server stand-in: a container of one item drop. */
public class SingleItemDropContainer extends ItemDropContainer {
    @SerializedName("Item")
    public ItemDrop drop;
}
