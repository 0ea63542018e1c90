/*
 * Turns a main-hand right-click on a ripe crop into a harvest and a replant. enable registers the
 * listener only when modules.harvest_replant.enabled is true (default true). onInteract filters
 * the click, drops the block's drops for the held tool at the block centre, sets the crop's age to
 * 0 and cancels the event. close unregisters the handler, so enable and close pair up around a
 * reload.
 */
package draratec.logiccraft.modules.blockphysics;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.modules.ghosthud.BlockStateHint;
import draratec.logiccraft.modules.ghosthud.ToolHint;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Right-clicking a ripe crop harvests it and plants it again: the drops fall at the block and the
 * crop stays in place with age 0.
 */
public final class HarvestReplantModule implements Listener, AutoCloseable {
    private final LogicCraftPlugin plugin;

    public HarvestReplantModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.harvest_replant.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * With ignoreCancelled, a click that an earlier listener already cancelled is left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        // Interact events arrive once per hand, and only the main-hand event is handled, so one
        // click harvests once.
        if (e.getHand() != EquipmentSlot.HAND) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = e.getClickedBlock();
        if (b == null) return;
        // The list is read from the config on every click, so a changed list applies as soon as
        // the config is reloaded.
        for (String w : plugin.getConfig().getStringList("modules.harvest_replant.disabled_worlds")) {
            if (b.getWorld().getName().equalsIgnoreCase(w)) return;
        }
        if (!ToolHint.isCrop(b.getType())) return;
        if (!BlockStateHint.get(b).harvestable()) return;
        // Ageable data is needed for setAge below; a block that passes both hint checks but lacks
        // it is skipped.
        if (!(b.getBlockData() instanceof Ageable crop)) return;

        ItemStack tool = e.getPlayer().getInventory().getItemInMainHand();
        Location at = b.getLocation().add(0.5, 0.5, 0.5);
        // Drops are taken while the block still holds the ripe data, so they give the full yield
        // for the tool in hand.
        for (ItemStack drop : b.getDrops(tool)) {
            b.getWorld().dropItemNaturally(at, drop);
        }
        crop.setAge(0);
        b.setBlockData(crop, false);
        b.getWorld().playSound(at, Sound.BLOCK_CROP_BREAK, 1.0f, 1.0f);
        // Cancelling keeps the click from going on to its normal use after the replant.
        e.setCancelled(true);
    }

    @Override public void close() { HandlerList.unregisterAll(this); }
}
