/*
 * Places invisible LIGHT blocks that follow players holding light-giving items, and dropped items
 * of allowed types, and removes the old blocks as their sources move. One timer per player, run
 * through FoliaScheduler, does the whole cycle. It first drains the due entries from both expiring
 * queues. It then picks a light profile from the player's two hands and places or re-levels a
 * light near the player, and last it scans nearby Item entities the same way. The current and
 * currentItems maps hold where each source is lit now; a light that has been left behind is queued
 * with a tick deadline and then removed on its own region's scheduler. close() cancels the timer
 * and schedules removal of every tracked light.
 */
package draratec.logiccraft.modules.dynamiclight;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class DynamicLightModule implements Listener, AutoCloseable {
    private final LogicCraftPlugin plugin;
    private ScheduledTask task;

    /**
     * One Light block data per level 0 to 15, built once in the constructor. Every lookup clamps
     * its index to 1..15, so level 0 is never placed.
     */
    private final BlockData[] lightLevelsCache = new BlockData[16];

    /**
     * Player UUID to the light block that stands for that player now. Moving replaces the entry,
     * and clearNow drops it.
     */
    private final Map<UUID, PlacedLight> current = new ConcurrentHashMap<>();
    /**
     * Holds old lights waiting for removal. removeAtTick holds a value from plugin.getTick().
     */
    private final Deque<ExpiringLight> expiring = new ConcurrentLinkedDeque<>();
    /**
     * Item entity UUID to its light, with the same rules as current. itemLastSeen keeps the tick
     * when each item was last found near a player, which drives the stale sweep below.
     */
    private final Map<UUID, PlacedLight> currentItems = new ConcurrentHashMap<>();
    private final Deque<ExpiringLight> expiringItems = new ConcurrentLinkedDeque<>();
    private final Map<UUID, Long> itemLastSeen = new ConcurrentHashMap<>();
    private final Random rng = new Random();

    private record PlacedLight(World world, int x, int y, int z, int level) {
    }

    private record ExpiringLight(PlacedLight light, long removeAtTick) {
    }

    public DynamicLightModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;

        for (int i = 0; i <= 15; i++) {
            Light ld = (Light) Material.LIGHT.createBlockData();
            ld.setLevel(i);
            lightLevelsCache[i] = ld;
        }
    }

    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Listeners are registered before this check, so the quit and kick handlers run even with
        // the module off. In that case task stays null, which close() tolerates.
        if (!plugin.getConfig().getBoolean("modules.dynamic_light.enabled", true))
            return;

        int period = Math.max(1, plugin.getConfig().getInt("modules.dynamic_light.tick_period", 3));
        // A cleanup delay of 0 means old lights are removed at once instead of being queued.
        int cleanupDelay = Math.max(0, plugin.getConfig().getInt("modules.dynamic_light.cleanup_delay_ticks", 6));

        boolean waterDim = plugin.getConfig().getBoolean("modules.dynamic_light.water_dim.enabled", true);
        // The reduction is clamped to 0..14, and the dimmed level is clamped back to at least 1,
        // so water can dim a light but never put it out. A level-15 lantern with reduce_by 4 gives
        // 11.
        int waterDimAmount = clamp(plugin.getConfig().getInt("modules.dynamic_light.water_dim.reduce_by", 4), 0, 14);

        boolean particles = plugin.getConfig().getBoolean("modules.dynamic_light.torch_respect_particles", true);

        boolean droppedEnabled = plugin.getConfig().getBoolean("modules.dynamic_light.dropped_items.enabled", true);
        int droppedRadius = Math.max(1, plugin.getConfig().getInt("modules.dynamic_light.dropped_items.radius", 16));

        Set<Material> allowed = loadAllowedItems();

        // Names are lower-cased with Locale.ROOT so the match against world.getName() ignores
        // case.
        Set<String> disabledWorlds = new HashSet<>();
        for (String w : plugin.getConfig().getStringList("modules.dynamic_light.disabled_worlds"))
            disabledWorlds.add(w.toLowerCase(Locale.ROOT));

        // Runs for each player every period ticks after a 10-tick delay. Each player's run drains
        // the shared queues, so with several players online they are drained several times per
        // period.
        task = FoliaScheduler.forEachPlayerTimer(plugin, p -> {
            long tick = plugin.getTick();
            cleanupExpired(expiring, tick);
            cleanupExpired(expiringItems, tick);

            World world = p.getWorld();
            // The return also skips the item scan, so players in a disabled world light no dropped
            // items on this run.
            if (disabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
                clearNow(p.getUniqueId());
                return;
            }

            LightProfile prof = computeProfile(p, allowed);
            if (prof == null) {
                clearNow(p.getUniqueId());
            } else {
                int level = prof.level;
                if (waterDim && p.isInWater()) {
                    level = clamp(level - waterDimAmount, 1, 15);
                    if (particles && rng.nextDouble() < 0.12) {
                        p.spawnParticle(org.bukkit.Particle.SMOKE,
                                p.getLocation().clone().add(0, 1.2, 0),
                                1, 0.10, 0.05, 0.10, 0.0);
                    }
                }

                BlockPos pos = pickPlacePos(p);
                PlacedLight prev = current.get(p.getUniqueId());
                // Worlds are compared by reference. When the block is unchanged, only a level
                // change is written, so a player standing still causes no block update.
                if (prev != null && prev.world() == world && prev.x() == pos.x() && prev.y() == pos.y()
                        && prev.z() == pos.z()) {
                    if (prev.level() != level) {
                        updateLightLevel(prev, level);
                        current.put(p.getUniqueId(), new PlacedLight(world, pos.x(), pos.y(), pos.z(), level));
                    }
                } else {
                    // The previous light is retired only after the new spot was lit. If placement
                    // fails, for example on a solid block, the old light stays lit and stays in
                    // current.
                    PlacedLight placed = tryEnsureLight(world, pos.x(), pos.y(), pos.z(), level);
                    if (placed != null) {
                        if (prev != null) {

                            // The old block stays lit for cleanupDelay ticks. Moving at tick 100
                            // with delay 6 queues a deadline of 106, and the first run with tick
                            // 106 or later removes it.
                            if (cleanupDelay > 0)
                                expiring.addLast(new ExpiringLight(prev, tick + cleanupDelay));
                            else
                                scheduleRemove(prev);
                        }
                        current.put(p.getUniqueId(), placed);
                    }
                }

                if (particles && rng.nextDouble() < prof.particleChance)
                    spawnRespectParticle(p, prof);
            }

            if (droppedEnabled) {
                // Searches a cube that reaches droppedRadius blocks from the player on each axis.
                for (var e : p.getNearbyEntities(droppedRadius, droppedRadius, droppedRadius)) {
                    if (!(e instanceof Item it))
                        continue;
                    // Items owned by another region are skipped, since blocks at their position
                    // could not be written from this task.
                    if (!FoliaScheduler.isOwnedByCurrentRegion(it) || !it.isValid())
                        continue;

                    ItemStack stack = it.getItemStack();
                    Material m = stack.getType();
                    if (!allowed.contains(m))
                        continue;

                    // profileFor returns null only for null or air, so for a material in the
                    // allowed set this guard rarely fires.
                    LightProfile ip = profileFor(m);
                    if (ip == null)
                        continue;

                    int level = ip.level;
                    if (waterDim && it.isInWater()) {
                        level = clamp(level - waterDimAmount, 1, 15);
                    }

                    Location il = it.getLocation();
                    int ix = il.getBlockX();
                    int iy = il.getBlockY();
                    int iz = il.getBlockZ();
                    UUID id = it.getUniqueId();
                    // The tick is recorded before placement is tried. An item with no room for a
                    // light still counts as seen, and only the removeIf at the end of the run
                    // forgets it.
                    itemLastSeen.put(id, tick);

                    PlacedLight prevI = currentItems.get(id);
                    if (prevI != null && prevI.world() == it.getWorld() && prevI.x() == ix && prevI.y() == iy
                            && prevI.z() == iz) {
                        if (prevI.level() != level) {
                            updateLightLevel(prevI, level);
                            currentItems.put(id, new PlacedLight(world, ix, iy, iz, level));
                        }
                        continue;
                    }

                    PlacedLight placedI = tryEnsureLight(world, ix, iy, iz, level);
                    if (placedI != null) {
                        if (prevI != null) {
                            if (cleanupDelay > 0)
                                expiringItems.addLast(new ExpiringLight(prevI, tick + cleanupDelay));
                            else
                                scheduleRemove(prevI);
                        }
                        currentItems.put(id, placedI);
                    }
                }
            }

            if (droppedEnabled) {
                // Drop lights of items that have not been seen near any player for a while
                long staleBefore = tick - Math.max(20L, period * 3L);
                for (var entry : currentItems.entrySet()) {
                    if (itemLastSeen.getOrDefault(entry.getKey(), Long.MIN_VALUE) >= staleBefore)
                        continue;
                    // The two-argument remove succeeds only if no other run has replaced or
                    // removed the entry meanwhile, so the same light is never queued twice.
                    if (!currentItems.remove(entry.getKey(), entry.getValue()))
                        continue;
                    itemLastSeen.remove(entry.getKey());

                    if (cleanupDelay > 0)
                        expiringItems.addLast(new ExpiringLight(entry.getValue(), tick + cleanupDelay));
                    else
                        scheduleRemove(entry.getValue());
                }
                // Items seen but never lit (no room for a light there) are forgotten too.
                itemLastSeen.values().removeIf(seen -> seen < staleBefore);
            }
        }, 10L, period);
    }

    /**
     * When the block is outside this region, its chunk is not loaded, or it is no longer LIGHT,
     * the write is skipped silently. Callers still record the new level.
     */
    private void updateLightLevel(PlacedLight pl, int newLevel) {

        if (!FoliaScheduler.isOwnedByCurrentRegion(pl.world(), pl.x(), pl.y(), pl.z()))
            return;
        if (!pl.world().isChunkLoaded(pl.x() >> 4, pl.z() >> 4))
            return;

        var b = pl.world().getBlockAt(pl.x(), pl.y(), pl.z());
        if (b.getType() != Material.LIGHT)
            return;

        // The false argument applies the data without a physics update to neighbouring blocks.
        b.setBlockData(lightLevelsCache[clamp(newLevel, 1, 15)], false);
    }

    /**
     * Lights a block only if it is air or already LIGHT. Any other block, an unloaded chunk or a
     * foreign region gives null, and callers then keep their previous state.
     */
    private PlacedLight tryEnsureLight(World world, int x, int y, int z, int level) {
        if (!FoliaScheduler.isOwnedByCurrentRegion(world, x, y, z))
            return null;
        if (!world.isChunkLoaded(x >> 4, z >> 4))
            return null;

        var b = world.getBlockAt(x, y, z);
        Material t = b.getType();
        if (!(t.isAir() || t == Material.LIGHT))
            return null;

        b.setBlockData(lightLevelsCache[clamp(level, 1, 15)], false);
        // The record keeps the unclamped level, while the block itself gets the clamped one.
        return new PlacedLight(world, x, y, z, level);
    }

    /**
     * Only a LIGHT block is cleared, so any block placed there since is left alone, and so is a
     * block that a player or an item holds again, or still shares.
     */
    private void removeIfLight(PlacedLight pl) {
        if (!FoliaScheduler.isOwnedByCurrentRegion(pl.world(), pl.x(), pl.y(), pl.z()))
            return;
        if (!pl.world().isChunkLoaded(pl.x() >> 4, pl.z() >> 4))
            return;

        var b = pl.world().getBlockAt(pl.x(), pl.y(), pl.z());
        if (b.getType() == Material.LIGHT && !inUse(pl))
            b.setType(Material.AIR, false);
    }

    /**
     * Linear scan over both maps, so its cost grows with the number of tracked lights. It stops a
     * removal from clearing a block that another player or item now occupies, such as two players
     * on the same spot.
     */
    private boolean inUse(PlacedLight pl) {
        for (Map<UUID, PlacedLight> owners : List.of(current, currentItems))
            for (PlacedLight c : owners.values())
                if (c.world() == pl.world() && c.x() == pl.x() && c.y() == pl.y() && c.z() == pl.z())
                    return true;
        return false;
    }

    /**
     * Stops at the first entry that is not yet due, so it relies on entries being appended in
     * deadline order.
     */
    private void cleanupExpired(Deque<ExpiringLight> q, long now) {
        while (true) {
            ExpiringLight removed;
            // The lock makes peek and poll one step across concurrent player runs, so no entry is
            // taken twice. The removal is scheduled outside the lock.
            synchronized (q) {
                ExpiringLight next = q.peekFirst();
                if (next == null || next.removeAtTick() > now)
                    return;
                removed = q.pollFirst();
            }
            if (removed != null)
                scheduleRemove(removed.light());
        }
    }

    /**
     * Hands the removal to the region that owns the block, so the ownership check in removeIfLight
     * can pass there.
     */
    private void scheduleRemove(PlacedLight light) {
        Location location = new Location(light.world(), light.x(), light.y(), light.z());
        FoliaScheduler.regionRun(plugin, location, () -> removeIfLight(light));
    }

    /**
     * Reads place_at on every call. It tries the base block, then the one above, and falls back to
     * two above without checking it; tryEnsureLight rejects that spot if it is not free. A player
     * in water with water at both feet and head gets no new light.
     */
    private BlockPos pickPlacePos(Player p) {
        String placeAt = plugin.getConfig().getString("modules.dynamic_light.place_at", "FEET");
        Location base = "HEAD".equalsIgnoreCase(placeAt) ? p.getEyeLocation() : p.getLocation();

        int x = base.getBlockX();
        int y = base.getBlockY();
        int z = base.getBlockZ();

        if (canPlace(p.getWorld(), x, y, z))
            return new BlockPos(x, y, z);
        if (canPlace(p.getWorld(), x, y + 1, z))
            return new BlockPos(x, y + 1, z);

        return new BlockPos(x, y + 2, z);
    }

    private boolean canPlace(World w, int x, int y, int z) {
        if (!FoliaScheduler.isOwnedByCurrentRegion(w, x, y, z))
            return false;
        if (!w.isChunkLoaded(x >> 4, z >> 4))
            return false;

        Material t = w.getBlockAt(x, y, z).getType();
        return t.isAir() || t == Material.LIGHT;
    }

    /**
     * Removes at once and ignores cleanupDelay. Used for quitting, kicked, empty-handed and
     * disabled-world players.
     */
    private void clearNow(UUID uuid) {
        PlacedLight prev = current.remove(uuid);
        if (prev != null) {
            scheduleRemove(prev);
        }
    }

    private void spawnRespectParticle(Player p, LightProfile prof) {
        Location at = handParticleLocation(p, prof).add(0, 0.05, 0);

        org.bukkit.Particle particle = prof.isSoul ? org.bukkit.Particle.SOUL_FIRE_FLAME
                : (prof.isLantern ? org.bukkit.Particle.SMOKE : org.bukkit.Particle.FLAME);

        p.spawnParticle(particle, at, 1, 0.03, 0.03, 0.03, 0.0);
    }

    /**
     * The forward vector is flattened to the horizontal and scaled to 0.35, and the side shift is
     * 0.25 times that. Facing +Z with the main hand, the offset is x 0.0875, z 0.35. When the
     * player looks straight up or down, only the 0.55 drop applies.
     */
    private Location handParticleLocation(Player p, LightProfile prof) {
        Location loc = p.getEyeLocation();
        Vector dir = loc.getDirection();

        // The side depends on isLightItem, whose list differs from the allowed set. A light item
        // held only in the off hand puts the particle on the left.
        boolean isMainHand = isLightItem(p.getInventory().getItemInMainHand().getType());
        double sideOffset = isMainHand ? 0.25 : -0.25;

        double forwardX = dir.getX();
        double forwardZ = dir.getZ();
        double magnitude = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        if (magnitude > 0) {
            forwardX = (forwardX / magnitude) * 0.35;
            forwardZ = (forwardZ / magnitude) * 0.35;
        }

        loc.add(
                forwardX + forwardZ * sideOffset,
                -0.55,
                forwardZ + (-forwardX) * sideOffset);

        return loc;
    }

    private boolean isLightItem(Material m) {
        String n = m.name();
        return n.endsWith("_TORCH") || n.endsWith("_LANTERN") || m == Material.GLOWSTONE || m == Material.SEA_LANTERN
                || m == Material.SHROOMLIGHT;
    }

    private record LightProfile(int level, boolean isSoul, boolean isLantern, double particleChance) {
    }

    /**
     * Uses both hands. The higher level wins, and a tie goes to the main hand.
     */
    private LightProfile computeProfile(Player p, Set<Material> allowed) {
        Material m1 = p.getInventory().getItemInMainHand().getType();
        Material m2 = p.getInventory().getItemInOffHand().getType();

        if (!allowed.contains(m1) && !allowed.contains(m2))
            return null;

        LightProfile a = allowed.contains(m1) ? profileFor(m1) : null;
        LightProfile b = allowed.contains(m2) ? profileFor(m2) : null;
        if (a == null)
            return b;
        if (b == null)
            return a;

        return b.level > a.level ? b : a;
    }

    /**
     * Order matters. REDSTONE_TORCH is matched before the generic _TORCH rule, so it gets 7
     * instead of 14. Names with AMETHYST get 3 if they contain CLUSTER and 2 otherwise. Anything
     * unmatched, such as MAGMA_BLOCK, gets the default 14.
     */
    private LightProfile profileFor(Material m) {
        if (m == null || m.isAir())
            return null;
        String n = m.name();

        if (n.equals("REDSTONE_TORCH")) {
            return new LightProfile(7, false, false, 0.12);
        } else if (n.equals("GLOW_LICHEN")) {
            return new LightProfile(3, false, false, 0.12);
        } else if (n.contains("AMETHYST")) {
            return new LightProfile(n.contains("CLUSTER") ? 3 : 2, false, false, 0.12);
        }

        if (n.endsWith("_TORCH")) {
            boolean soul = n.contains("SOUL");
            return new LightProfile(soul ? 10 : 14, soul, false, 0.28);
        }
        // endsWith("LANTERN") also matches SEA_LANTERN, giving it level 15 with lantern particles
        // and chance 0.20. The branch below is therefore reached only by GLOWSTONE and
        // SHROOMLIGHT.
        if (n.endsWith("LANTERN") || n.endsWith("CAMPFIRE")) {
            boolean soul = n.contains("SOUL");
            return new LightProfile(soul ? 10 : 15, soul, true, 0.20);
        }
        if (m == Material.GLOWSTONE || m == Material.SEA_LANTERN || m == Material.SHROOMLIGHT) {
            return new LightProfile(15, false, false, 0.10);
        }

        return new LightProfile(14, false, false, 0.18);
    }

    /**
     * Config names go through matchMaterial, and unknown names are dropped. The built-in set is
     * always added, so the config can extend the list but not shrink it.
     */
    private Set<Material> loadAllowedItems() {
        Set<Material> out = EnumSet.noneOf(Material.class);
        for (String s : plugin.getConfig().getStringList("modules.dynamic_light.items")) {
            Material m = Material.matchMaterial(s);
            if (m != null)
                out.add(m);
        }
        Collections.addAll(out,
                Material.TORCH, Material.SOUL_TORCH, Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.LANTERN,
                Material.SOUL_LANTERN, Material.GLOWSTONE, Material.SEA_LANTERN, Material.MAGMA_BLOCK);
        return out;
    }

    /**
     * Schedules removal for every tracked and queued light, then clears the maps. The queues
     * themselves are not cleared.
     */
    @Override
    public void close() {
        if (task != null)
            task.cancel();
        current.values().forEach(this::scheduleRemove);
        currentItems.values().forEach(this::scheduleRemove);
        expiring.forEach(e -> scheduleRemove(e.light()));
        expiringItems.forEach(e -> scheduleRemove(e.light()));
        // Forgotten at once, so the removals just scheduled do not count them as still in use.
        current.clear();
        currentItems.clear();
        itemLastSeen.clear();
        org.bukkit.event.HandlerList.unregisterAll(this);
    }

    /**
     * Quit and kick both remove the player's light at once, without the cleanup delay.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        clearNow(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onKick(PlayerKickEvent e) {
        clearNow(e.getPlayer().getUniqueId());
    }

    private record BlockPos(int x, int y, int z) {
    }

    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
