// Stand-in for the Paper API (not the real one): run by the stand-in server's ticks; a task whose
// entity is gone runs its retired callback instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1L);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return Bukkit.getServer().schedule(plugin, task, delayTicks, 0L, entity, retired);
    }
}
