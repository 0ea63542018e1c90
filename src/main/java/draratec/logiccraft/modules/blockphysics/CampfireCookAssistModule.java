/*
 * Turns cookable raw items dropped near a lit campfire or soul campfire into their cooked form
 * after a configurable delay. Each spawn of a cookable item searches a box around it for a lit
 * campfire and, if one is found, schedules a per-item task; the cooking map holds that task so an
 * item is scheduled once, and both callbacks given to the scheduler remove the entry. When the
 * task fires it checks again that the item is valid, still near a lit campfire and still cookable
 * before converting its stack. close() cancels every pending task and unregisters the listener.
 */
package draratec.logiccraft.modules.blockphysics;

import java.util.Map;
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
import org.bukkit.block.data.type.Campfire;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Авто-обжарка сырого мяса над горящим костром.
 *
 * Логика: когда сырое мясо появляется (спавн Item) рядом с активным (lit) CAMPFIRE,
 * мы планируем через N тиков (cook_ticks) превратить его в приготовленный аналог.
 * Каждое обжаривание у разных зверей свое:
 *  BEEF→COOKED_BEEF, PORKCHOP→COOKED_PORKCHOP, CHICKEN→COOKED_CHICKEN,
 *  MUTTON→COOKED_MUTTON, RABBIT→COOKED_RABBIT, COD→COOKED_COD, SALMON→COOKED_SALMON.
 * Картошка POTATO → BAKED_POTATO. Морские водоросли KELP→DRIED_KELP.
 */
public final class CampfireCookAssistModule implements Listener, AutoCloseable {
    private final LogicCraftPlugin plugin;
    /**
     * Pending cook task per item entity; entries leave when either scheduler callback runs, and
     * close() cancels and clears the rest.
     */
    private final Map<Item, ScheduledTask> cooking = new ConcurrentHashMap<>();

    public CampfireCookAssistModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.campfire_cook.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onItemSpawn(ItemSpawnEvent e) {
        // The switch is read again on each spawn, so turning the module off after enable() stops
        // new cooking without unregistering.
        if (!plugin.getConfig().getBoolean("modules.campfire_cook.enabled", true)) return;
        Item it = e.getEntity();
        ItemStack stack = it.getItemStack();
        Material cooked = cookedOf(stack.getType());
        if (cooked == null) return; // не готовится костром

        int radius = Math.max(1, plugin.getConfig().getInt("modules.campfire_cook.radius", 2));
        Block camp = findLitCampfire(it.getLocation(), radius);
        if (camp == null) return;

        // The delay is clamped to at least 20 ticks, like the radius to at least 1.
        int cookTicks = Math.max(20, plugin.getConfig().getInt("modules.campfire_cook.cook_ticks", 80));
        if (cooking.containsKey(it)) return; // уже планировали

        // The second callback also removes the map entry, so an item whose task does not run
        // normally is not left in the map.
        ScheduledTask task = FoliaScheduler.entityLater(plugin, it, () -> {
            cooking.remove(it);
            if (!it.isValid()) return;
            // повторно убедимся что рядом все еще костер
            Block still = findLitCampfire(it.getLocation(), radius);
            // If the fire went out or the item drifted away, the item stays raw and is not
            // scheduled again.
            if (still == null) return;
            ItemStack now = it.getItemStack();
            // The type is taken from the current stack, so a stack whose type changed meanwhile
            // converts to its own match, or not at all.
            Material cookedNow = cookedOf(now.getType());
            if (cookedNow == null) return;
            // превращаем
            now.setType(cookedNow);
            // Only the type changes, so the amount is kept: 5 beef become 5 cooked beef; the
            // changed stack is written back to the entity.
            it.setItemStack(now);
            // маленький эффект
            World w = it.getWorld();
            Location pos = it.getLocation();
            w.playSound(pos, Sound.BLOCK_CAMPFIRE_CRACKLE, 0.8f, 1.0f);
            w.spawnParticle(Particle.SMOKE, pos.clone().add(0, 0.25, 0), 6, 0.2, 0.1, 0.2, 0.0);
        }, () -> cooking.remove(it), cookTicks);
        // A null task is not stored, so nothing stays in the map for it.
        if (task != null) cooking.put(it, task);
    }

    /**
     * Scans (2r+1) x 3 x (2r+1) blocks, x and z within r and y from one below to one above, so r =
     * 2 checks 75 blocks; returns the first lit campfire in x, y, z order, or null.
     */
    private Block findLitCampfire(Location loc, int r) {
        World w = loc.getWorld();
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        for (int x = bx - r; x <= bx + r; x++)
            for (int y = by - 1; y <= by + 1; y++)
                for (int z = bz - r; z <= bz + r; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (b.getType() == Material.CAMPFIRE || b.getType() == Material.SOUL_CAMPFIRE) {
                        if (b.getBlockData() instanceof Campfire c && c.isLit()) return b;
                    }
                }
        return null;
    }

    /**
     * Anything not listed gives null, which makes onItemSpawn ignore the item.
     */
    private Material cookedOf(Material raw) {
        return switch (raw) {
            case BEEF -> Material.COOKED_BEEF;
            case PORKCHOP -> Material.COOKED_PORKCHOP;
            case CHICKEN -> Material.COOKED_CHICKEN;
            case MUTTON -> Material.COOKED_MUTTON;
            case RABBIT -> Material.COOKED_RABBIT;
            case COD -> Material.COOKED_COD;
            case SALMON -> Material.COOKED_SALMON;
            case POTATO -> Material.BAKED_POTATO;
            case KELP -> Material.DRIED_KELP;
            default -> null;
        };
    }

    /**
     * Pending tasks are cancelled before the map is cleared.
     */
    @Override public void close() {
        for (ScheduledTask t : cooking.values()) t.cancel();
        cooking.clear();
        HandlerList.unregisterAll(this);
    }
}
