package com.hypixel.hytale.server.core;

import java.util.concurrent.*;

/** Hytale server stand-in: its scheduler. */
public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1);
}
