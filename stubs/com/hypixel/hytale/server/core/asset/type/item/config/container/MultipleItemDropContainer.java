package com.hypixel.hytale.server.core.asset.type.item.config.container;

/** Hytale server stand-in: a container of containers. */
public class MultipleItemDropContainer extends ItemDropContainer {
    public ItemDropContainer[] containers;
}
