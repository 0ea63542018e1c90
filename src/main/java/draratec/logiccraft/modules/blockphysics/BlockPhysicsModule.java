/*
 * Changes how gravity blocks (sand, gravel, concrete powder, anvils, dragon egg) land, stack and
 * collapse, through event handlers that each check the disabled-world list and their own config
 * switch. A landing onto a player can become a dropped item, a landing that tops a tall
 * same-material stack can swap the top block for another material, breaking a gravity block drops
 * the column above it one block at a time, and LIGHT blocks under gravity blocks are removed so
 * the block falls. Compaction and light fixes keep per-coordinate keys in two shared sets that a
 * timer started by enable() empties, so each coordinate is handled at most once between clearings.
 */
package draratec.logiccraft.modules.blockphysics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/**
 * Стабилизация и апгрейды поведения гравитационных блоков.
 *
 * Функции:
 *  1) smart_suffocation – не дать погибнуть от удушья, если на игрока падает блок,
 *     а падающих блоков того же материала рядом немного.
 *  2) compaction – при накоплении гравитационных блоков (высотный стек) можно
 *     автоматически превращать (гравий→cobble, песок→sandstone, и т.п.).
 *  3) chain_collapse – ломание основания колонны может запустить каскад падения
 *     остальных блоков той же категории (все гравитационные столбики), с задержкой.
 */
public final class BlockPhysicsModule implements Listener, AutoCloseable {
    private final LogicCraftPlugin plugin;
    /**
     * Keys of the form world:x:y:z for coordinates already visited by compaction; a key stays
     * until the timer empties the set, so further landings at that spot in the meantime are
     * ignored.
     */
    private final Set<String> recentCompactions = ConcurrentHashMap.newKeySet(); // защита от дублирования
    private ScheduledTask cleanupTask;
    /**
     * Same key format for LIGHT blocks already handled by onLightPhysics, emptied by the same
     * timer.
     */
    private final Set<String> recentLightFix = ConcurrentHashMap.newKeySet();

    public BlockPhysicsModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * When the module is disabled nothing is registered and no timer starts; otherwise both key
     * sets are cleared every 200 ticks after a first delay of 200 ticks.
     */
    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.block_physics.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        cleanupTask = FoliaScheduler.globalTimer(plugin, () -> {
            recentCompactions.clear();
            recentLightFix.clear();
        }, 200/*10s*/, 200L);
    }

    /**
     * Names match case-insensitively, and the list is read from config on every call, so edits
     * apply without re-enabling.
     */
    private boolean isWorldDisabled(World w) {
        for (String s : plugin.getConfig().getStringList("modules.block_physics.disabled_worlds")) {
            if (w.getName().equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    private boolean isGravity(Material m) {
        return switch (m) {
            case SAND, RED_SAND, GRAVEL, SUSPICIOUS_SAND, SUSPICIOUS_GRAVEL,
                 WHITE_CONCRETE_POWDER, ORANGE_CONCRETE_POWDER, MAGENTA_CONCRETE_POWDER,
                 LIGHT_BLUE_CONCRETE_POWDER, YELLOW_CONCRETE_POWDER, LIME_CONCRETE_POWDER,
                 PINK_CONCRETE_POWDER, GRAY_CONCRETE_POWDER, LIGHT_GRAY_CONCRETE_POWDER,
                 CYAN_CONCRETE_POWDER, PURPLE_CONCRETE_POWDER, BLUE_CONCRETE_POWDER,
                 BROWN_CONCRETE_POWDER, GREEN_CONCRETE_POWDER, RED_CONCRETE_POWDER,
                 BLACK_CONCRETE_POWDER, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, DRAGON_EGG
                    -> true;
            default -> false;
        };
    }

    /**
     * Only a LIGHT block is replaced; the replacement applies physics so neighbouring blocks
     * update.
     */
    private void clearIfDynamicLight(Block b) {
        // LIGHT — заменяем воздухом
        if (b.getType() == Material.LIGHT) {
            b.setType(Material.AIR, true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFallingPlace(EntityChangeBlockEvent e) {
        if (!(e.getEntity() instanceof FallingBlock fb)) return;
        Material m = fb.getBlockData().getMaterial();
        if (!isGravity(m)) return;
        // The start of a fall turns the block into air; only a landing sets the falling material.
        if (e.getBlockData().getMaterial() != m) return;
        Block target = e.getBlock();
        if (isWorldDisabled(target.getWorld())) return;

        boolean enabled = plugin.getConfig().getBoolean("modules.block_physics.smart_suffocation.enabled", true);
        if (!enabled) return;

        // maxSafe is clamped to at least 0 and the horizontal radius to at least 0.5.
        int maxSafe = Math.max(0, plugin.getConfig().getInt("modules.block_physics.smart_suffocation.max_falling_blocks_safe", 5));
        double radius = Math.max(0.5, plugin.getConfig().getDouble("modules.block_physics.smart_suffocation.check_radius", 1.6));

        // если в целевом блоке стоит LIGHT — уберём
        clearIfDynamicLight(target);
        // проверяем наличие игрока внутри бокса
        BoundingBox box = BoundingBox.of(target.getLocation().add(0.5, 0.5, 0.5), 0.49, 0.99, 0.49);
        // The box is just under one block wide and two tall, from 0.49 below the target block to
        // 0.49 into the block above, so a player whose feet or head are in the landing spot is
        // found; the first overlapping player is used.
        Player victim = null;
        for (Entity entity : target.getWorld().getNearbyEntities(box)) {
            if (entity instanceof Player p && p.getBoundingBox().overlaps(box)) {
                victim = p;
                break;
            }
        }
        if (victim == null) return; // некого спасать

        // Считаем падающие блоки того же материала рядом
        int fallingCount = 0;
        // The height is a half-extent clamped to at least 16, so with the default 128 the scan
        // reaches 128 blocks above and below the landing block's center, 1.6 blocks sideways.
        double scanHeight = Math.max(16.0, plugin.getConfig().getDouble("modules.block_physics.smart_suffocation.scan_height", 128.0));
        Location center = target.getLocation().add(0.5, 0.5, 0.5);
        BoundingBox scan = BoundingBox.of(center, radius, scanHeight, radius);
        for (Entity near : victim.getWorld().getNearbyEntities(scan)) {
            if (near instanceof FallingBlock f && f.getBlockData().getMaterial() == m) fallingCount++;
        }

        // Rescue happens only when few blocks fall: with the default maxSafe 5, three falling sand
        // blocks nearby give 3 <= 5 and the landing is cancelled, while seven let the block land;
        // maxSafe 0 rescues only when the count is zero.
        if (fallingCount <= maxSafe) {
            // Отменяем размещение – блок выпадает предметом
            e.setCancelled(true);
            // Item dropping is turned off and the entity removed, so the one item dropped below is
            // all that the cancelled landing leaves.
            fb.setDropItem(false);
            fb.remove();
            target.getWorld().dropItemNaturally(target.getLocation().add(0.5, 0.2, 0.5), new ItemStack(m, 1));
            target.getWorld().playSound(target.getLocation(), Sound.BLOCK_SAND_BREAK, 0.8f, 1.2f);
            target.getWorld().spawnParticle(Particle.BLOCK, target.getLocation().add(0.5, 0.5, 0.5), 8, 0.2, 0.3, 0.2, Bukkit.createBlockData(m));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlaceGravityOverLight(BlockPlaceEvent e) {
        Block placed = e.getBlockPlaced();
        Material mat = placed.getType();
        if (!isGravity(mat)) return;
        if (isWorldDisabled(placed.getWorld())) return;
        // Если под установленным блоком LIGHT — стереть и дать блоку упасть
        forceFallIfUnsupported(placed);
    }

    /** Высотное уплотнение */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCompaction(EntityChangeBlockEvent e) {
        // Runs at MONITOR and does not compare the event's new block data, so start-of-fall events
        // also reach the task, where the type check on the block itself rejects a spot that is no
        // longer a gravity block.
        if (!(e.getEntity() instanceof FallingBlock fb)) return;
        Material placedMat = fb.getBlockData().getMaterial();
        if (!isGravity(placedMat)) return;
        Block base = e.getBlock();
        if (isWorldDisabled(base.getWorld())) return;

        boolean enabled = plugin.getConfig().getBoolean("modules.block_physics.compaction.enabled", true);
        if (!enabled) return;

        // The minimum stack is clamped to at least 2; unknown material names fall back to
        // cobblestone and sandstone.
        int minStack = Math.max(2, plugin.getConfig().getInt("modules.block_physics.compaction.min_stack_to_compact", 8));
        Material gravelTo = matFromCfg("modules.block_physics.compaction.gravel_to", Material.COBBLESTONE);
        Material sandTo   = matFromCfg("modules.block_physics.compaction.sand_to", Material.SANDSTONE);

        // The block is read inside the region task instead of in the handler, because the event
        // fires before the landed block is set.
        FoliaScheduler.regionRun(plugin, base.getLocation(), () -> {
            String key = base.getWorld().getName() + ":" + base.getX() + ":" + base.getY() + ":" + base.getZ();
            // The key is claimed before the type check, so even a visit that changes nothing
            // blocks this coordinate until the next clearing.
            if (!recentCompactions.add(key)) return; // уже обработали

            // Очистим LIGHT, если вдруг остался
            clearIfDynamicLight(base);

            Material now = base.getType();
            if (!isGravity(now)) return; // блок уже не гравитационный

            // Считаем высоту вниз: the landed block sits on top of its stack
            int height = countVerticalStack(base, now, 128);
            // With the default 8, a landed gravel block with seven gravel below gives height 8 and
            // compacts; with six below, height 7, nothing happens. The count stops at 128.
            if (height < minStack) return;

            // Only gravel uses gravelTo; every other gravity material, including red sand,
            // concrete powder, anvils and the dragon egg, uses sandTo.
            Material to = now == Material.GRAVEL ? gravelTo : sandTo;
            if (to == null) return;
            // Only the top block is replaced, without physics updates; the blocks below stay as
            // they are.
            base.setType(to, false);
            base.getWorld().playSound(base.getLocation(), Sound.BLOCK_STONE_PLACE, 0.8f, 0.9f);
        });
    }

    /**
     * Returns 0 if base is not mat. For example, base plus 7 equal blocks below, then a different
     * one, gives 8.
     */
    private int countVerticalStack(Block base, Material mat, int max) {
        int h = 0;
        Block b = base;
        while (h < max && b.getType() == mat) { h++; b = b.getRelative(0, -1, 0); }
        return h;
    }

    /**
     * A null value or an unknown name, matched case-insensitively, returns def.
     */
    private Material matFromCfg(String path, Material def) {
        String s = plugin.getConfig().getString(path, def.name());
        if (s == null) return def;
        try { return Material.valueOf(s.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { return def; }
    }

    /** Каскадный обвал при ломании основания */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Breaking a gravity block scans upward for a column of gravity blocks; with
        // only_same_material on, the first block of a different material ends it.
        Block broken = e.getBlock();
        if (isWorldDisabled(broken.getWorld())) return;

        boolean enabled = plugin.getConfig().getBoolean("modules.block_physics.chain_collapse.enabled", true);
        if (!enabled) return;

        Material baseMat = broken.getType();
        if (!isGravity(baseMat)) return; // сломали что-то другое

        // Column height is clamped to at least 1 and the per-block delay to at least 0 ticks.
        int maxH = Math.max(1, plugin.getConfig().getInt("modules.block_physics.chain_collapse.max_column_height", 40));
        int delay = Math.max(0, plugin.getConfig().getInt("modules.block_physics.chain_collapse.delay_ticks_per_block", 2));
        boolean onlySame = plugin.getConfig().getBoolean("modules.block_physics.chain_collapse.only_same_material", true);

        List<BlockSnapshot> column = new ArrayList<>();
        Block cursor = broken.getRelative(0, 1, 0);
        while (column.size() < maxH) {
            Material m = cursor.getType();
            if (!isGravity(m)) break;
            if (onlySame && m != baseMat) break;
            column.add(new BlockSnapshot(cursor.getLocation(), cursor.getBlockData()));
            cursor = cursor.getRelative(0, 1, 0);
        }
        if (column.isEmpty()) return;

        // не разрушаем, если достигли верхней границы колонны
        if (column.size() >= maxH) return;

        // The scan stops at maxH and a full column is skipped, so a column exactly maxH tall also
        // stays: with the default 40, a 40-block column does not collapse but a 39-block one does.
        for (int i = 0; i < column.size(); i++) {
            BlockSnapshot snap = column.get(i);
            Block b = snap.loc.getBlock();
            // Every block is cleared at once without physics, so none falls on its own; each is
            // re-created as a falling block from its snapshot after i * delay ticks, so with delay
            // 2 the lowest three spawn at 0, 2 and 4 ticks.
            b.setType(Material.AIR, false);
            int startDelay = i * delay;
            FoliaScheduler.regionLater(plugin, snap.loc, () -> {
                Location spawnLoc = snap.loc.clone().add(0.5, 0.0, 0.5);
                FallingBlock fb = b.getWorld().spawnFallingBlock(spawnLoc, snap.data);
                // A falling block that cannot be placed drops as an item, and it does not damage
                // entities.
                fb.setDropItem(true);
                fb.setHurtEntities(false);
            }, startDelay);
        }
    }

    /**
     * Clones the location and block data at scan time, so the data outlives the block being set to
     * air before the delayed spawn.
     */
    private static final class BlockSnapshot {
        final Location loc;
        final BlockData data;
        BlockSnapshot(Location loc, BlockData data) {
            this.loc = loc.clone();
            this.data = data.clone();
        }
    }

    /**
     * Only the compaction set is emptied here.
     */
    @Override public void close() {
        HandlerList.unregisterAll(this);
        if (cleanupTask != null) cleanupTask.cancel();
        cleanupTask = null;
        recentCompactions.clear();
    }

    /**
     * True when a falling block of mat is within 0.6 blocks sideways and 0.9 up or down of b's
     * center; forceFallIfUnsupported uses it to avoid spawning a second falling block over one
     * already there.
     */
    private boolean hasNearbyFalling(Block b, Material mat) {
        BoundingBox bb = BoundingBox.of(b.getLocation().add(0.5,0.5,0.5), 0.6, 0.9, 0.6);
        for (Entity e : b.getWorld().getNearbyEntities(bb)) {
            if (e instanceof FallingBlock fb && fb.getBlockData().getMaterial() == mat) return true;
        }
        return false;
    }

    /**
     * LIGHT below b is cleared at once and again inside the region task, which re-reads the block
     * at b's coordinates; only a gravity block over AIR (no other air type) with no same-material
     * falling block nearby is turned into a falling block here.
     */
    private void forceFallIfUnsupported(Block b) {
        Material mat = b.getType();
        if (!isGravity(mat)) return;
        Block down = b.getRelative(BlockFace.DOWN);
        // если под ним стоит LIGHT – стираем и вызываем падение
        if (down.getType() == Material.LIGHT) {
            down.setType(Material.AIR, true);
        }
        FoliaScheduler.regionRun(plugin, b.getLocation(), () -> {
            Block now = b.getWorld().getBlockAt(b.getX(), b.getY(), b.getZ());
            if (!isGravity(now.getType())) return;
            Block below = now.getRelative(BlockFace.DOWN);
            if (below.getType() == Material.LIGHT) {
                below.setType(Material.AIR, true);
            }
            if (below.getType() == Material.AIR && !hasNearbyFalling(now, now.getType())) {
                BlockData data = now.getBlockData();
                // The block is cleared without physics and replaced by a falling block carrying
                // its saved data, so the block exists only once.
                now.setType(Material.AIR, false);
                FallingBlock fb = now.getWorld().spawnFallingBlock(now.getLocation().add(0.5, 0.0, 0.5), data);
                fb.setDropItem(true);
                fb.setHurtEntities(false);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLightPhysics(BlockPhysicsEvent e) {
        // Physics events fire for any block; only LIGHT blocks go on.
        Block light = e.getBlock();
        if (light.getType() != Material.LIGHT) return;
        if (isWorldDisabled(light.getWorld())) return;
        // rate-limit по блоку
        String key = light.getWorld().getName() + ":" + light.getX() + ":" + light.getY() + ":" + light.getZ();
        // The key is added before the gravity check below, so a LIGHT block with nothing to drop
        // on it is also skipped until the next clearing.
        if (!recentLightFix.add(key)) return;
        Block above = light.getRelative(BlockFace.UP);
        if (!isGravity(above.getType())) return;
        // убираем свет
        light.setType(Material.AIR, true);
        // проверяем поддержку
        forceFallIfUnsupported(above);
    }
}
