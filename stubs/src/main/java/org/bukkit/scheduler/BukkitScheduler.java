// Stand-in for the Paper API (not the real one): Bukkit's main-thread scheduler, run by the
// stand-in server's ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1L); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return Bukkit.getServer().schedule(plugin, t -> task.run(), delay, 0L, null, null);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return Bukkit.getServer().schedule(plugin, t -> task.run(), delay, Math.max(1L, period), null, null);
    }
}
