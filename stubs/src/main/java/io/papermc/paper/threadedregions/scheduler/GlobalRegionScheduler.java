// Stand-in for the Paper API (not the real one): run by the stand-in server's ticks.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 1L); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return Bukkit.getServer().schedule(plugin, task, delayTicks, 0L, null, null);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // A period below one tick is raised to one here, where Paper's scheduler throws instead.
        return Bukkit.getServer().schedule(plugin, task, initialDelayTicks, Math.max(1L, periodTicks), null, null);
    }
}
