package draratec.logiccraft.modules.xpfusion;

import java.util.ArrayList;
import java.util.List;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;

/**
 * XP fusion: experience orbs lying near a player fuse into fewer orbs. Each orb takes in the
 * experience of the orbs within merge_radius of it, so no experience is lost or made.
 */
public final class XpFusionModule implements AutoCloseable {

    private static final String BASE = "modules.xp_fusion";

    private final LogicCraftPlugin plugin;
    private ScheduledTask task;

    public XpFusionModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean(BASE + ".enabled", true)) return;

        // The period is at least 10 ticks; the first check runs one period after enabling.
        int period = Math.max(10, plugin.getConfig().getInt(BASE + ".tick_period", 20));
        task = FoliaScheduler.forEachPlayerTimer(plugin, this::tickPlayer, period, period);
    }

    private void tickPlayer(Player p) {
        for (String w : plugin.getConfig().getStringList(BASE + ".disabled_worlds")) {
            if (p.getWorld().getName().equalsIgnoreCase(w)) return;
        }

        double radius = plugin.getConfig().getDouble(BASE + ".radius", 12.0);
        double mergeRadius = plugin.getConfig().getDouble(BASE + ".merge_radius", 1.5);

        Location center = p.getLocation();
        // Only orbs that the current region owns are touched.
        List<ExperienceOrb> orbs = new ArrayList<>();
        for (Entity e : p.getNearbyEntities(radius, radius, radius)) {
            if (e instanceof ExperienceOrb orb && orb.isValid() && FoliaScheduler.isOwnedByCurrentRegion(orb)
                    && orb.getLocation().distanceSquared(center) <= radius * radius) {
                orbs.add(orb);
            }
        }

        double mergeSq = mergeRadius * mergeRadius;
        for (ExperienceOrb orb : orbs) {
            // An orb already taken in by another is skipped.
            if (!orb.isValid()) continue;
            for (ExperienceOrb other : orbs) {
                if (other == orb || !other.isValid()) continue;
                if (orb.getLocation().distanceSquared(other.getLocation()) > mergeSq) continue;
                orb.setExperience(orb.getExperience() + other.getExperience());
                other.remove();
            }
        }
    }

    @Override
    public void close() {
        if (task != null) task.cancel();
        task = null;
    }
}
