/*
 * Reads manifest.json from a plug-in folder or jar, and when IncludesAssetPack is set it registers
 * every .json under Server/Drops as a drop list, picking the container class by its Type field. It
 * then builds the Main class with the data folder and calls setup. main shuts the scheduler down
 * and waits before printing each leaf's lists.
 */
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.*;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.*;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.asset.type.item.config.container.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Hytale server stand-in: loads a plug-in as the server does. */
public class PluginLoader {

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .registerTypeAdapter(ItemDropContainer.class, (JsonDeserializer<ItemDropContainer>) (json, type, context) ->
                    context.deserialize(json, "Multiple".equals(json.getAsJsonObject().get("Type").getAsString())
                            ? MultipleItemDropContainer.class : SingleItemDropContainer.class))
            .create();

    /** Loads the plug-in at source (a folder or a jar) with its data folder, and sets it up. */
    public static JavaPlugin load(Path source, Path dataDirectory) throws Exception {
        Path root = Files.isDirectory(source) ? source : FileSystems.newFileSystem(source).getPath("/");
        JsonObject manifest = JsonParser.parseString(Files.readString(root.resolve("manifest.json"))).getAsJsonObject();
        if (manifest.get("IncludesAssetPack").getAsBoolean()) {
            try (Stream<Path> files = Files.walk(root.resolve("Server/Drops"))) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json"))::iterator) {
                    ItemDropList.getAssetMap().put(f.getFileName().toString().replace(".json", ""),
                            GSON.fromJson(Files.readString(f), ItemDropList.class));
                }
            }
        }
        ClassLoader classes = new URLClassLoader(new URL[]{source.toUri().toURL()}, PluginLoader.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) classes.loadClass(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        return plugin;
    }

    /** A leaf with a soft and a physics drop, as the game has it. */
    public static BlockType leaf(String id) {
        return new BlockType(new BlockGathering(new SoftBlockDropType(id, "Drops", true), new PhysicsDropType(id, "Drops")));
    }

    /** Example: loads the given leaves and the plug-in, then prints what each leaf drops. */
    public static void main(String[] args) throws Exception {
        for (String id : args) {
            BlockType.getAssetMap().put(id, leaf(id));
        }
        load(Path.of("target/classes"), Path.of("target/FenmenexSaplings"));
        HytaleServer.SCHEDULED_EXECUTOR.shutdown();
        HytaleServer.SCHEDULED_EXECUTOR.awaitTermination(1, TimeUnit.MINUTES);
        for (String id : args) {
            BlockGathering g = BlockType.getAssetMap().getAsset(id).getGathering();
            for (String listId : new String[]{g.getSoft().dropListId, g.getPhysics().dropListId}) {
                System.out.println(id + " -> " + listId);
                for (ItemDropContainer c : ((MultipleItemDropContainer) ItemDropList.getAssetMap().getAsset(listId).container).containers) {
                    System.out.printf("    %s %.2f%n", ((SingleItemDropContainer) c).drop.getItemId(), c.weight);
                }
            }
        }
    }
}
