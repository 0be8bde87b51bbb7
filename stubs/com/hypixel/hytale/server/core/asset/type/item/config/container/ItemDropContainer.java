package com.hypixel.hytale.server.core.asset.type.item.config.container;

/** Hytale server stand-in: a part of a drop list, weight its percent chance. */
public abstract class ItemDropContainer {
    public double weight = 100;
}
