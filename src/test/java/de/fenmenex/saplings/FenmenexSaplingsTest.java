/*
 * Loads the plug-in from target/classes through PluginLoader with a temporary data folder, then
 * checks its config file, drop lists and leaf gatherings. Tests wait for the plug-in's tries by
 * polling the static HytaleServer scheduler's completed-task count against a baseline. That
 * baseline is taken before each test, when the static block map and task queue are also cleared.
 */
package de.fenmenex.saplings;

import static org.junit.jupiter.api.Assertions.*;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.*;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.asset.type.item.config.container.MultipleItemDropContainer;
import com.hypixel.hytale.server.core.plugin.*;

import java.nio.file.*;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in through the stand-in server's loader. */
class FenmenexSaplingsTest {

    /**
     * The cast works because the scheduler is built as a ScheduledThreadPoolExecutor, and it makes
     * the queue and the completed-task count reachable.
     */
    private static final ScheduledThreadPoolExecutor SCHEDULER = (ScheduledThreadPoolExecutor) HytaleServer.SCHEDULED_EXECUTOR;
    private static final String APPLE = "Plant_Leaves_Apple", BOTTLE = "Plant_Leaves_Bottle";

    @TempDir
    Path data;
    long tries;

    @BeforeEach
    void dropEarlierLeavesAndTries() {
        // Drops tasks left queued by an earlier test's plug-in so they cannot add to this test's
        // count.
        SCHEDULER.getQueue().clear();
        BlockType.getAssetMap().clear();
        tries = SCHEDULER.getCompletedTaskCount();
    }

    @Test
    void firstStartCreatesPluginFromManifestAndWritesDefaultConfig() throws Exception {
        assertInstanceOf(FenmenexSaplings.class, start());
        assertTrue(Files.readString(data.resolve("config.json")).contains("\"saplingsPerTree\": 3.0"));
    }

    @Test
    void leavesDropFromPluginListsWithComputedWeights() throws Exception {
        start(APPLE, BOTTLE);
        // Taken before waiting for any try, so it still shows the game's "Drops" list.
        BlockGathering before = gathering(APPLE);
        awaitTries(1);
        for (String id : new String[]{APPLE, BOTTLE}) {
            assertEquals("FenmenexSaplings_" + id, gathering(id).getSoft().dropListId);
            assertEquals(id, gathering(id).getSoft().itemId);
            assertEquals("FenmenexSaplings_" + id + "_Physics", gathering(id).getPhysics().dropListId);
        }
        assertEquals("Drops", before.getSoft().dropListId);
        // With the default of 3, the apple weight is 3 / 66 * 100 ≈ 4.545, and each of the two
        // bottle entries gets 3 / 550 * 100 / 2 ≈ 0.273.
        assertWeights(3.0 / 66 * 100, 3.0 / 550 * 100 / 2);
    }

    @Test
    void configValueIsUsedAndWeightCappedAt100UnlessConfigUnreadable() throws Exception {
        Files.writeString(data.resolve("config.json"), "{\"saplingsPerTree\": 100}");
        start(APPLE, BOTTLE);
        awaitTries(1);
        // The apple weight 100 / 66 * 100 ≈ 151.5 is capped to 100, while each bottle entry gets
        // 100 / 550 * 100 / 2 ≈ 9.09.
        assertWeights(100, 100.0 / 550 * 100 / 2);
        Files.writeString(data.resolve("config.json"), "{not json");
        // The leaves from the first start stay in the map, and the broken config must bring back
        // the default weights.
        start();
        awaitTries(2);
        assertWeights(3.0 / 66 * 100, 3.0 / 550 * 100 / 2);
    }

    @Test
    void leavesLoadedAfterFirstTryArePatchedByLaterTry() throws Exception {
        start();
        awaitTries(1);
        BlockType.getAssetMap().put(APPLE, PluginLoader.leaf(APPLE));
        awaitTries(2);
        assertEquals("FenmenexSaplings_" + APPLE, gathering(APPLE).getSoft().dropListId);
    }

    private JavaPlugin start(String... leaves) throws Exception {
        for (String id : leaves) {
            BlockType.getAssetMap().put(id, PluginLoader.leaf(id));
        }
        return PluginLoader.load(Path.of("target/classes"), data);
    }

    private static BlockGathering gathering(String id) {
        return BlockType.getAssetMap().getAsset(id).getGathering();
    }

    private void awaitTries(int count) throws InterruptedException {
        // Gives up silently after about 30 s of 100 ms sleeps, so a try that never ran shows up
        // later as a failed assertion.
        for (int i = 0; i < 300 && SCHEDULER.getCompletedTaskCount() < tries + count; i++) {
            Thread.sleep(100);
        }
    }

    private static void assertWeights(double apple, double bottleEach) {
        for (String list : new String[]{"", "_Physics"}) {
            assertEquals(apple, weight(APPLE + list, 0), 1e-9);
            assertEquals(bottleEach, weight(BOTTLE + list, 0), 1e-9);
            assertEquals(bottleEach, weight(BOTTLE + list, 1), 1e-9);
        }
    }

    private static double weight(String leafList, int index) {
        // Returns the weight of the entry at index in the multiple container of the plug-in's list
        // for that leaf.
        return ((MultipleItemDropContainer) ItemDropList.getAssetMap().getAsset("FenmenexSaplings_" + leafList).container).containers[index].weight;
    }
}
