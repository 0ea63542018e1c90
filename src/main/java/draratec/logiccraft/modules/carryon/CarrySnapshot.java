/*
 * Saves a block's type, block data, custom name, loot table and seed, and item contents so the
 * block can be lifted and later rebuilt elsewhere. capture reads these from a block into a
 * snapshot with final fields. placeBasic rebuilds the type, data, loot table, seed and name at a
 * target block, and leaves contents to the caller via storageContents. The loot seed is read and
 * written through reflection. Errors in these optional steps are swallowed, so a partial restore
 * still leaves the block placed.
 */
package draratec.logiccraft.modules.carryon;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

public final class CarrySnapshot {

    public final Material   type;
    public final String     blockDataString;
    /**
     * When true, blockDataString was recorded with waterlogging switched off, so a placed block
     * comes out dry unless the caller adds the water back.
     */
    public final boolean    wasWaterlogged;

    // Inhalt ist nullable (Loot-Table-Container hat keinen Inhalt)!
    public final ItemStack[] storageContents;

    // nullable
    public final String customName;

    // nullable
    public final String lootTableKey;
    /**
     * Boxed so a seed that could not be read stays null, and placeBasic then skips setting it.
     */
    public final Long   lootSeed;

    private CarrySnapshot(
            Material type,
            String blockDataString,
            boolean wasWaterlogged,
            ItemStack[] storageContents,
            String customName,
            String lootTableKey,
            Long lootSeed
    ) {
        this.type            = type;
        this.blockDataString = blockDataString;
        this.wasWaterlogged  = wasWaterlogged;
        this.storageContents = storageContents; // darf null sein
        this.customName      = customName;
        this.lootTableKey    = lootTableKey;
        this.lootSeed        = lootSeed;
    }

    // ── Factory ───────────────────────────────────────────────────

    /**
     * Erstellt einen Snapshot des übergebenen Blocks.
     */
    public static CarrySnapshot capture(Block block) {
        Material  type = block.getType();
        // Cloned before the waterlogged flag is cleared on it below.
        BlockData data = block.getBlockData().clone();

        // For example, a waterlogged chest records true here, and its data string is taken after
        // waterlogged is set to false.
        boolean wasWaterlogged = (data instanceof Waterlogged w) && w.isWaterlogged();
        if (wasWaterlogged) {
            ((Waterlogged) data).setWaterlogged(false);
        }
        String dataStr = data.getAsString();

        BlockState st = block.getState();

        // Custom-Name
        String name = null;
        if (st instanceof Nameable n) name = n.getCustomName();

        // Loot-Table / Seed (aus Kisten etc.)
        String lootKey = null;
        Long   seed    = null;
        if (st instanceof Lootable l) {
            try {
                LootTable table = l.getLootTable();
                // Any error while reading the table is ignored, and lootKey stays null.
                if (table != null && table.getKey() != null) lootKey = table.getKey().toString();
            } catch (Throwable ignored) {}
            seed = reflectGetSeed(l);
        }

        // Inventar-Snapshot (nur relevant wenn KEIN Loot-Table vorhanden ist —
        // bei Loot-Tabellen sind die Items noch nicht generiert)
        ItemStack[] contents = null;
        // With a loot table set, the container keeps no items here; only the table key and seed
        // are stored, and contents stays null.
        if (lootKey == null) {
            try {
                if (st instanceof Chest chest) {
                    // Double Chest → Inventory ist das Doppel-Inventar; getContents() liefert alle Slots
                    contents = deepCopy(chest.getInventory().getContents());
                } else if (st instanceof Container c) {
                    // Other containers keep only their storage slots, taken from
                    // getStorageContents.
                    contents = deepCopy(c.getInventory().getStorageContents());
                }
            } catch (Throwable ignored) {}
        }

        return new CarrySnapshot(type, dataStr, wasWaterlogged, contents, name, lootKey, seed);
    }

    // ── Block-Platzierung ─────────────────────────────────────────

    /**
     * Stellt den Block am Ziel wieder her (ohne Inhalt).
     */
    public void placeBasic(Block place) {
        // Passing false turns off physics updates while the block is being rebuilt.
        place.setType(type, false);
        try {
            // If the saved string cannot be parsed, the block keeps the default data of the type
            // set above.
            BlockData bd = Bukkit.createBlockData(blockDataString);
            place.setBlockData(bd, false);
        } catch (Throwable ignored) {}

        try {
            BlockState st  = place.getState();
            boolean updated = false;

            // Loot-Table / Seed wiederherstellen
            if (lootTableKey != null && st instanceof Lootable l) {
                // An unparsable key or a table the server does not know is skipped, but the seed
                // below is still applied.
                NamespacedKey key = parseKey(lootTableKey);
                if (key != null) {
                    LootTable table = Bukkit.getLootTable(key);
                    if (table != null) {
                        l.setLootTable(table);
                        updated = true;
                    }
                }
                // Null-Check verhindert NPE beim Unboxing von lootSeed
                if (lootSeed != null && reflectSetSeed(l, lootSeed)) updated = true;
            }

            // Custom-Name wiederherstellen
            if (customName != null && st instanceof Nameable n) {
                n.setCustomName(customName);
                updated = true;
            }

            // Forces the state onto the block even if its type differs, without physics, and only
            // when something was actually set.
            if (updated) st.update(true, false);

        } catch (Throwable ignored) {}
    }

    // ── Helpers ────────────────────────────────────────────────────

    /**
     * Deep-Copy des Inhalts-Arrays.
     * Einträge dürfen null sein (leere Slots). Ein null-Input gibt null zurück.
     */
    private static ItemStack[] deepCopy(ItemStack[] in) {
        // Each non-null stack is cloned, so later changes to the live inventory do not alter the
        // snapshot.
        if (in == null) return null;
        return Arrays.stream(in)
                .map(it -> it == null ? null : it.clone())
                .toArray(ItemStack[]::new);
    }

    private static NamespacedKey parseKey(String s) {
        if (s == null) return null;
        try {
            // The standard parser is tried first; the manual split below handles strings it
            // rejects.
            NamespacedKey k = NamespacedKey.fromString(s);
            if (k != null) return k;
        } catch (Throwable ignored) {}
        int idx = s.indexOf(':');
        // A colon needs text on both sides: ":x" and "x:" give null, while "ns:path/x" splits into
        // namespace "ns" and key "path/x".
        if (idx <= 0 || idx >= s.length() - 1) return null;
        try {
            return new NamespacedKey(s.substring(0, idx), s.substring(idx + 1));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Liest den Loot-Table-Seed via Reflection.
     * Gibt null zurück wenn die Methode nicht existiert oder der Wert nicht Number ist.
     */
    private static Long reflectGetSeed(Lootable l) {
        try {
            // The method is looked up by name on the runtime class; if it is missing, null is
            // returned and no seed is kept.
            Method m = l.getClass().getMethod("getSeed");
            Object r = m.invoke(l);
            if (r instanceof Long v)   return v;
            if (r instanceof Number n) return n.longValue();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Setzt den Loot-Table-Seed via Reflection.
     * Gibt true zurück wenn erfolgreich, false bei Fehler.
     */
    private static boolean reflectSetSeed(Lootable l, long seed) {
        try {
            // Looked up with a primitive long parameter; failure returns false, so placeBasic does
            // not count the seed as a change.
            Method m = l.getClass().getMethod("setSeed", long.class);
            m.invoke(l, seed);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
