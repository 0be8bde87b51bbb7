package com.hypixel.hytale.server.core.asset;

import java.util.concurrent.ConcurrentHashMap;

/** Hytale server stand-in: the loaded assets of one type, by id. */
public class AssetMap<T> extends ConcurrentHashMap<String, T> {
    public T getAsset(String id) {
        return get(id);
    }
}
