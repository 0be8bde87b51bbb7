/*
 * Makes broken leaf blocks drop saplings at a rate derived from a configured number of saplings
 * per whole tree, by changing loaded block and drop-list assets through reflection. Setup loads or
 * creates a JSON config, then schedules applyPatch on the server executor. For each leaf id in a
 * fixed table, applyPatch installs a copy of the leaf's gathering whose soft and physics drops
 * name the lists "FenmenexSaplings_<leaf>" and "FenmenexSaplings_<leaf>_Physics", then rewrites
 * the weights of the sapling entries in those lists. If no gathering was repointed or no weight
 * was set, it reschedules itself every 5 seconds, for at most 10 runs.
 */
package de.fenmenex.saplings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.PhysicsDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.SoftBlockDropType;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.MultipleItemDropContainer;
import com.hypixel.hytale.server.core.asset.type.item.config.container.SingleItemDropContainer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Main plugin class for FenmenexSaplings.
 * Makes leaf blocks drop saplings when broken.
 */
public class FenmenexSaplings extends JavaPlugin {

    /**
     * Pretty printing keeps the generated config.json readable for hand editing.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds defaults until loadConfig replaces it; applyPatch reads saplingsPerTree from whatever
     * instance is here when each attempt runs.
     */
    private SaplingsConfig config = new SaplingsConfig();

    public static class SaplingsConfig {
        /**
         * Average number of saplings a fully cleared tree should yield; applyPatch divides it by a
         * species' avgLeaves to get a per-leaf chance.
         */
        public double saplingsPerTree = 3.0;
    }

    public FenmenexSaplings(@Nonnull JavaPluginInit init) {
        super(init);
    }
    
    /** Avg leaves per tree + the sapling items it drops per species. */
    static class LeafInfo {
        /**
         * Divisor in the weight formula; a larger value gives each leaf a lower sapling weight.
         */
        final double avgLeaves;
        /**
         * The per-leaf weight is split evenly across these items, so the Bottle entry with two
         * saplings gives each half the weight.
         */
        final String[] saplings;
        LeafInfo(double avgLeaves, String[] saplings) {
            this.avgLeaves = avgLeaves; this.saplings = saplings;
        }
    }

    /**
     * Only leaf ids listed here are patched; several leaf variants, such as Fir and Fir_Tip, map
     * to the same sapling and leaf count.
     */
    private static final Map<String, LeafInfo> LEAF_TABLE = new HashMap<>();

    static {
        LEAF_TABLE.put("Plant_Leaves_Apple", new LeafInfo(66, new String[]{"Plant_Sapling_Apple"}));
        LEAF_TABLE.put("Plant_Leaves_Ash", new LeafInfo(560, new String[]{"Plant_Sapling_Ash"}));
        LEAF_TABLE.put("Plant_Leaves_Aspen", new LeafInfo(216, new String[]{"Plant_Sapling_Aspen"}));
        LEAF_TABLE.put("Plant_Leaves_Azure", new LeafInfo(456, new String[]{"Plant_Sapling_Azure"}));
        LEAF_TABLE.put("Plant_Leaves_Bamboo", new LeafInfo(84, new String[]{"Plant_Sapling_Bamboo"}));
        LEAF_TABLE.put("Plant_Leaves_Banyan", new LeafInfo(886, new String[]{"Plant_Sapling_Banyan"}));
        LEAF_TABLE.put("Plant_Leaves_Beech", new LeafInfo(349, new String[]{"Plant_Sapling_Beech"}));
        LEAF_TABLE.put("Plant_Leaves_Birch", new LeafInfo(302, new String[]{"Plant_Sapling_Birch"}));
        LEAF_TABLE.put("Plant_Leaves_Bottle", new LeafInfo(550, new String[]{"Plant_Sapling_Bottletree", "Plant_Sapling_Gumboab"}));
        LEAF_TABLE.put("Plant_Leaves_Camphor", new LeafInfo(417, new String[]{"Plant_Sapling_Camphor"}));
        LEAF_TABLE.put("Plant_Leaves_Cedar", new LeafInfo(164, new String[]{"Plant_Sapling_Cedar"}));
        LEAF_TABLE.put("Plant_Leaves_Crystal", new LeafInfo(565, new String[]{"Plant_Sapling_Crystal"}));
        LEAF_TABLE.put("Plant_Leaves_Dry", new LeafInfo(182, new String[]{"Plant_Sapling_Dry"}));
        LEAF_TABLE.put("Plant_Leaves_Fig_Blue", new LeafInfo(900, new String[]{"Plant_Sapling_Fig_Blue"}));
        LEAF_TABLE.put("Plant_Leaves_Fir", new LeafInfo(163, new String[]{"Plant_Sapling_Spruce"}));
        LEAF_TABLE.put("Plant_Leaves_Fir_Tip", new LeafInfo(163, new String[]{"Plant_Sapling_Spruce"}));
        LEAF_TABLE.put("Plant_Leaves_Fir_Snow", new LeafInfo(129, new String[]{"Plant_Sapling_Spruce_Frozen"}));
        LEAF_TABLE.put("Plant_Leaves_Fir_Tip_Snow", new LeafInfo(129, new String[]{"Plant_Sapling_Spruce_Frozen"}));
        LEAF_TABLE.put("Plant_Leaves_Fire", new LeafInfo(315, new String[]{"Plant_Sapling_Fire"}));
        LEAF_TABLE.put("Plant_Leaves_Frostwood", new LeafInfo(318, new String[]{"Plant_Sapling_Ice"}));
        LEAF_TABLE.put("Plant_Leaves_Goldentree", new LeafInfo(1599, new String[]{"Plant_Sapling_Amber"}));
        LEAF_TABLE.put("Plant_Leaves_Jungle", new LeafInfo(1046, new String[]{"Plant_Sapling_Jungle"}));
        LEAF_TABLE.put("Plant_Leaves_Maple", new LeafInfo(1167, new String[]{"Plant_Sapling_Maple"}));
        LEAF_TABLE.put("Plant_Leaves_Oak", new LeafInfo(109, new String[]{"Plant_Sapling_Oak"}));
        LEAF_TABLE.put("Plant_Leaves_Palm_Arid", new LeafInfo(10, new String[]{"Plant_Sapling_Palm"}));
        LEAF_TABLE.put("Plant_Leaves_Palo", new LeafInfo(336, new String[]{"Plant_Sapling_Palo"}));
        LEAF_TABLE.put("Plant_Leaves_Petrified", new LeafInfo(243, new String[]{"Plant_Sapling_Petrified"}));
        LEAF_TABLE.put("Plant_Leaves_Poisoned", new LeafInfo(158, new String[]{"Plant_Sapling_Poisoned"}));
        LEAF_TABLE.put("Plant_Leaves_Redwood", new LeafInfo(273, new String[]{"Plant_Sapling_Redwood"}));
        LEAF_TABLE.put("Plant_Leaves_Sallow", new LeafInfo(1143, new String[]{"Plant_Sapling_Sallow"}));
        LEAF_TABLE.put("Plant_Leaves_Spiral", new LeafInfo(56, new String[]{"Plant_Sapling_Spiral"}));
        LEAF_TABLE.put("Plant_Leaves_Stormbark", new LeafInfo(838, new String[]{"Plant_Sapling_Stormbark"}));
        LEAF_TABLE.put("Plant_Leaves_Windwillow", new LeafInfo(694, new String[]{"Plant_Sapling_Windwillow"}));
        LEAF_TABLE.put("Plant_Leaves_Wisteria_Wild", new LeafInfo(957, new String[]{"Plant_Sapling_Wisteria_Wild"}));
    }

    @Override
    protected void setup() {
        loadConfig();
        // The first attempt runs 3 seconds later on the shared executor rather than during setup;
        // any later attempts are scheduled by applyPatch itself.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> applyPatch(1), 3, TimeUnit.SECONDS);
    }


    private void loadConfig() {
        try {
            Path p = getDataDirectory().resolve("config.json");
            if (Files.exists(p)) {
                // A file holding only JSON null, or an empty file, makes Gson return null, which
                // the next line turns back into defaults.
                config = gson.fromJson(new String(Files.readAllBytes(p)), SaplingsConfig.class);
                if (config == null) config = new SaplingsConfig();
            } else {
                Files.createDirectories(getDataDirectory());
                // On first run the default values are written out so the file exists for editing;
                // any read, parse or write error is swallowed and the current config stays in use.
                Files.writeString(p, gson.toJson(config));
            }
        } catch (Exception e) {
            // use default config on error
        }
    }

    /**
     * attempt is 1-based and only limits retries; each run redoes the work for every table entry,
     * writing the same list ids and recomputed weights.
     */
    private void applyPatch(int attempt) {
        int repointed = 0, weightsSet = 0;
        try {
            for (Map.Entry<String, LeafInfo> e : LEAF_TABLE.entrySet()) {
                String leafId = e.getKey();
                LeafInfo info = e.getValue();
                BlockType leaf = null;
                // Lookup failures and leaf ids absent from the asset map are skipped, so one
                // missing species never stops the others.
                try { leaf = BlockType.getAssetMap().getAsset(leafId); } catch (Exception ignored) {}
                if (leaf == null) continue;

                if (repointGathering(leaf, leafId)) repointed++;
                // Example with the default 3.0: Oak gives 3 / 109 * 100 ≈ 2.75; Palm_Arid gives
                // 30; Bottle gives about 0.545 split across two saplings, so about 0.27 each. When
                // saplingsPerTree exceeds avgLeaves, the value is capped at 100 before the split.
                double weight = Math.min(100.0, config.saplingsPerTree / info.avgLeaves * 100.0)
                                        / info.saplings.length;
                // Sums the sapling entries updated in both the soft and the physics list; a list
                // that does not exist adds 0.
                weightsSet += setSaplingWeights("FenmenexSaplings_" + leafId, weight);
                weightsSet += setSaplingWeights("FenmenexSaplings_" + leafId + "_Physics", weight);
            }
        } catch (Exception e) {
            // noop — leaf lookup / gathering patch failures are non-fatal
        }
        // Retries stop once both counters are above zero, even if some species were not patched.
        if (repointed == 0 || weightsSet == 0) {
            if (attempt < 10) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> applyPatch(attempt + 1), 5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Returns true only after the new gathering is installed on the leaf; a leaf without a
     * gathering, or any reflection error, gives false and leaves the leaf unchanged.
     */
    private boolean repointGathering(BlockType leaf, String leafId) {
        try {
            BlockGathering g = leaf.getGathering();
            if (g == null) return false;
            // Needs a no-argument constructor on BlockGathering; if there is none, the exception
            // is caught below and the leaf is left as it was.
            Constructor<?> ctor = BlockGathering.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object clone = ctor.newInstance();
            // Shallow copy of the instance fields declared on BlockGathering only; the copy shares
            // the original's referenced objects.
            for (Field f : BlockGathering.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                f.set(clone, f.get(g));
            }
            SoftBlockDropType softOld = g.getSoft();
            // Keeps the original soft drop's item id, or null when the leaf had no soft drop.
            String softItem = softOld != null ? (String) getField(softOld, "itemId") : null;
            // With no original soft drop, weapon breaking defaults to true.
            boolean softBreak = softOld == null || (boolean) getField(softOld, "isWeaponBreakable");
            SoftBlockDropType soft =
                new SoftBlockDropType(
                    softItem, "FenmenexSaplings_" + leafId, softBreak);

            PhysicsDropType physOld = g.getPhysics();
            // As with the soft drop, the old physics item id is carried over, or null when there
            // was none.
            String physItem = physOld != null ? (String) getField(physOld, "itemId") : null;
            PhysicsDropType physics =
                new PhysicsDropType(
                    physItem, "FenmenexSaplings_" + leafId + "_Physics");

            // Only the copy is changed; it replaces the leaf's gathering as the last step, so an
            // exception before that leaves the original in place.
            setField(clone, BlockGathering.class, "soft", soft);
            setField(clone, BlockGathering.class, "physics", physics);
            setField(leaf, BlockType.class, "gathering", clone);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns how many sapling entries got the new weight; a missing list, a root that is not a
     * multiple container, or any reflection error gives 0.
     */
    private int setSaplingWeights(String listId, double weight) {
        try {
            ItemDropList list = ItemDropList.getAssetMap().getAsset(listId);
            if (list == null) return 0;
            ItemDropContainer root = (ItemDropContainer) getField(list, "container");
            // Only the direct children of a top-level multiple container are examined; nested
            // containers are not searched.
            if (!(root instanceof MultipleItemDropContainer)) return 0;
            ItemDropContainer[] kids = (ItemDropContainer[]) getFieldFrom(root,
                    MultipleItemDropContainer.class, "containers");
            int set = 0;
            for (ItemDropContainer kid : kids) {
                if (!(kid instanceof SingleItemDropContainer)) continue;
                ItemDrop drop = (ItemDrop) getFieldFrom(kid,
                        SingleItemDropContainer.class, "drop");
                if (drop == null || drop.getItemId() == null) continue;
                // Entries whose item id does not start with Plant_Sapling_ keep their existing
                // weight.
                if (!drop.getItemId().startsWith("Plant_Sapling_")) continue;
                // The weight field is looked up on ItemDropContainer rather than on the child's
                // own class, so it is found even when a subclass does not redeclare it.
                Field wf = ItemDropContainer.class.getDeclaredField("weight");
                wf.setAccessible(true);
                wf.setDouble(kid, weight);
                set++;
            }
            return set;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Looks only at fields declared on the object's runtime class, so an inherited field throws
     * NoSuchFieldException; getFieldFrom is used where the declaring class differs.
     */
    private static Object getField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object getFieldFrom(Object o, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes through the given declaring class, so it also works when the object is a subclass
     * instance.
     */
    private static void setField(Object o, Class<?> cls, String name, Object v) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }
}
