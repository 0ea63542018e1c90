package draratec.logiccraft.modules.oxygen;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Oxygen bottles: under water, an empty glass bottle holds a breath of air. Right-clicking with
 * one gives back air_per_bottle ticks of air and uses the bottle up.
 */
public final class OxygenBottlesModule implements Listener, AutoCloseable {

    private static final String BASE = "modules.oxygen_bottles";

    private final LogicCraftPlugin plugin;

    public OxygenBottlesModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean(BASE + ".enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Cancelled events are handled too, because a right-click on air comes already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getHand() != EquipmentSlot.HAND) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player p = e.getPlayer();
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() != Material.GLASS_BOTTLE) return;

        Location eye = p.getEyeLocation();
        if (eye.getBlock().getType() != Material.WATER) return;
        int max = p.getMaximumAir();
        int air = p.getRemainingAir();
        if (air >= max) return;

        int perBottle = Math.max(1, plugin.getConfig().getInt(BASE + ".air_per_bottle", 150));
        p.setRemainingAir(Math.min(max, air + perBottle));

        hand.setAmount(hand.getAmount() - 1);
        p.getInventory().setItemInMainHand(hand);

        p.playSound(eye, Sound.BLOCK_BUBBLE_COLUMN_BUBBLE_POP, 1.0f, 1.2f);
        p.spawnParticle(Particle.BUBBLE, eye, 8, 0.3, 0.3, 0.3, 0.0);

        // Cancelled so that the bottle is not filled with water as well.
        e.setCancelled(true);
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
