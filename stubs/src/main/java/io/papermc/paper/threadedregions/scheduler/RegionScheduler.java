// Stand-in for the Paper API (not the real one): run by the stand-in server's ticks; the one
// tick thread owns every region.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, location, task, 1L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return Bukkit.getServer().schedule(plugin, task, delayTicks, 0L, null, null);
    }
}
