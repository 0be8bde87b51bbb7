package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** Hytale server stand-in: what a plug-in is created with. */
public class JavaPluginInit {
    final Path dataDirectory;

    public JavaPluginInit(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }
}
