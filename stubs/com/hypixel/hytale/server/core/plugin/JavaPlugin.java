package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** Hytale server stand-in: the base of a Java plug-in. */
public abstract class JavaPlugin {
    private final Path dataDirectory;

    public JavaPlugin(JavaPluginInit init) {
        this.dataDirectory = init.dataDirectory;
    }

    protected void setup() {
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }
}
