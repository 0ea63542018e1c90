/*
 * Records which player owns each block position and which players each owner trusts, in two
 * concurrent maps read from carry_on_ownership.yml in the plugin's data folder when the store is
 * constructed. Mutators set a volatile dirty flag only when a map actually changes. flushIfDirty
 * writes the file only when that flag is set, while saveNow and close always write. Positions are
 * keyed by world UID and block coordinates, so any location inside the same block shares one owner
 * entry.
 */
package draratec.logiccraft.modules.carryon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class CarryOwnershipStore implements AutoCloseable {

    private final Plugin plugin;
    private final File file;

    /**
     * Keys come from key(); a block at 10, 64, -3 in a world whose UID is u becomes "u_10_64_-3".
     */
    private final Map<String, UUID> blockOwners = new ConcurrentHashMap<>();
    /**
     * The owner is never stored in their own set, because addTrusted refuses it and isTrusted
     * handles it separately.
     */
    private final Map<UUID, Set<UUID>> trustedByOwner = new ConcurrentHashMap<>();

    /**
     * Volatile so a change made on one thread is visible to a flush running on another.
     */
    private volatile boolean dirty = false;

    public CarryOwnershipStore(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "carry_on_ownership.yml");
        // Reads the existing file at once, so lookups see persisted data from the start.
        load();
    }

    // Blockbesitzer
    public UUID getBlockOwner(Location loc) {
        String k = key(loc);
        // A null location, or one without a world, has no key and is treated as an unowned block.
        if (k == null) return null;
        return blockOwners.get(k);
    }

    public UUID removeBlockOwner(Location loc) {
        String k = key(loc);
        if (k == null) return null;
        UUID prev = blockOwners.remove(k);
        // Only an actual removal marks the store for saving.
        if (prev != null) dirty = true;
        return prev;
    }

    public void setBlockOwner(Location loc, UUID owner) {
        String k = key(loc);
        if (k == null) return;
        // A null owner clears the entry, just like removeBlockOwner.
        if (owner == null) {
            UUID prev = blockOwners.remove(k);
            if (prev != null) dirty = true;
            return;
        }
        UUID prev = blockOwners.put(k, owner);
        // Setting the same owner again leaves the flag alone; a new entry (prev is null) or a
        // different owner marks it dirty.
        if (!owner.equals(prev)) dirty = true;
    }

    // Trusted
    public boolean isTrusted(UUID owner, UUID actor) {
        if (owner == null || actor == null) return false;
        // Owners always count as trusted for themselves, without any map entry.
        if (owner.equals(actor)) return true;
        Set<UUID> set = trustedByOwner.get(owner);
        return set != null && set.contains(actor);
    }

    public boolean addTrusted(UUID owner, UUID trusted) {
        if (owner == null || trusted == null) return false;
        // Self-trust is refused and not stored, since isTrusted already covers it.
        if (owner.equals(trusted)) return false;
        // The owner's set is created on first use and stays in the map even after removeTrusted
        // empties it.
        Set<UUID> set = trustedByOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
        boolean changed = set.add(trusted);
        if (changed) dirty = true;
        return changed;
    }

    public boolean removeTrusted(UUID owner, UUID trusted) {
        if (owner == null || trusted == null) return false;
        Set<UUID> set = trustedByOwner.get(owner);
        if (set == null) return false;
        boolean changed = set.remove(trusted);
        if (changed) dirty = true;
        return changed;
    }

    public Set<UUID> getTrusted(UUID owner) {
        if (owner == null) return Set.of();
        Set<UUID> set = trustedByOwner.get(owner);
        if (set == null) return Set.of();
        // Returns a copy, so callers get a fixed snapshot and cannot modify the stored set through
        // it.
        return Set.copyOf(set);
    }

    public void flushIfDirty() {
        if (!dirty) return;
        saveNow();
    }

    /**
     * Synchronized so two saves do not build and write the file at the same time.
     */
    public synchronized void saveNow() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        // Cleared before the maps are copied, so a change made while the file is written marks the
        // store dirty again and is written by the next flush.
        dirty = false;

        YamlConfiguration yml = new YamlConfiguration();

        // The whole file is rebuilt from the maps on each save, so entries removed in memory also
        // disappear from disk.
        ConfigurationSection blocks = yml.createSection("blocks");
        for (Map.Entry<String, UUID> e : blockOwners.entrySet()) {
            blocks.set(e.getKey(), e.getValue().toString());
        }

        ConfigurationSection trustedSec = yml.createSection("trusted");
        // Owners whose sets were emptied are written as empty lists; load skips them when reading
        // them back.
        for (Map.Entry<UUID, Set<UUID>> e : trustedByOwner.entrySet()) {
            List<String> list = new ArrayList<>();
            for (UUID u : e.getValue()) list.add(u.toString());
            trustedSec.set(e.getKey().toString(), list);
        }

        try {
            yml.save(file);
        } catch (IOException ex) {
            // A failed save sets the flag again, so the next flush tries again.
            dirty = true;
            plugin.getLogger().warning("[CarryOn] Failed to save carry_on_ownership.yml: " + ex.getMessage());
        }
    }

    private void load() {
        if (!file.exists()) return;

        // loadConfiguration returns an empty configuration for unreadable YAML, so a bad file
        // leaves both maps empty instead of throwing.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);

        ConfigurationSection blocks = yml.getConfigurationSection("blocks");
        if (blocks != null) {
            for (String k : blocks.getKeys(false)) {
                String v = blocks.getString(k);
                if (v == null) continue;
                // Values that are not valid UUIDs are skipped; the key string is kept as-is
                // without checking its format.
                try { blockOwners.put(k, UUID.fromString(v)); } catch (IllegalArgumentException ignored) {}
            }
        }

        ConfigurationSection trusted = yml.getConfigurationSection("trusted");
        if (trusted != null) {
            for (String ownerKey : trusted.getKeys(false)) {
                UUID ownerId;
                // An owner key that is not a UUID discards that owner's whole list.
                try { ownerId = UUID.fromString(ownerKey); } catch (IllegalArgumentException ignored) { continue; }

                List<String> list = trusted.getStringList(ownerKey);
                Set<UUID> set = ConcurrentHashMap.newKeySet();
                for (String s : list) {
                    try { set.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
                }
                // Owners with no valid trusted UUIDs are left out of the map.
                if (!set.isEmpty()) trustedByOwner.put(ownerId, set);
            }
        }
    }

    private static String key(Location loc) {
        if (loc == null) return null;
        World w = loc.getWorld();
        if (w == null) return null;
        // Block coordinates are used, so fractional positions within one block map to the same
        // key.
        return w.getUID() + "_" + loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
    }

    @Override
    public void close() {
        // Writes even when nothing has changed, unlike flushIfDirty.
        saveNow();
    }
}
