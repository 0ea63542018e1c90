/*
 * Gives the plugin one scheduling and teleport API. Each call is routed to PaperSchedulerBridge
 * when the server exposes global and region schedulers, and otherwise to the Bukkit scheduler,
 * which runs tasks on the main thread. The choice is made once, at class load, in
 * REGION_SCHEDULER_AVAILABLE, and region-scheduler types are referenced only inside the bridge,
 * which is reached only when that check passed. Every scheduling method returns the small
 * ScheduledTask interface, so callers cancel tasks the same way on either path. The Location and
 * Entity arguments only steer where a task runs on the region path.
 */
package draratec.logiccraft.util;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class FoliaScheduler {

    private static final boolean REGION_SCHEDULER_AVAILABLE = hasRegionScheduler();

    private FoliaScheduler() {}

    /**
     * True when the RegionizedServer class is on the class path. Unlike the scheduler check, this
     * is not cached, and in this class only mode() uses it.
     */
    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static String mode() {
        if (isFolia()) {
            return "Folia";
        }
        // Without that class, the presence of the region scheduler methods separates the two
        // remaining labels. All routing below depends on REGION_SCHEDULER_AVAILABLE, not on
        // isFolia.
        return REGION_SCHEDULER_AVAILABLE ? "Paper" : "Spigot";
    }

    /**
     * Delays under one tick are raised to 1. For example, a delay of 0 and a period of 0 first run
     * on the next tick and then every tick.
     */
    public static ScheduledTask globalTimer(Plugin plugin, Runnable action, long initialDelayTicks, long periodTicks) {
        if (REGION_SCHEDULER_AVAILABLE) {
            return PaperSchedulerBridge.globalTimer(plugin, action, initialDelayTicks, periodTicks);
        }
        return wrap(Bukkit.getScheduler().runTaskTimer(
                plugin,
                action,
                Math.max(1L, initialDelayTicks),
                Math.max(1L, periodTicks)
        ));
    }

    public static ScheduledTask globalLater(Plugin plugin, Runnable action, long delayTicks) {
        if (REGION_SCHEDULER_AVAILABLE) {
            return PaperSchedulerBridge.globalLater(plugin, action, delayTicks);
        }
        // A delay of 0 or less goes to runTask, which runs on the next tick. Positive delays pass
        // through unchanged.
        BukkitTask task = delayTicks <= 0L
                ? Bukkit.getScheduler().runTask(plugin, action)
                : Bukkit.getScheduler().runTaskLater(plugin, action, delayTicks);
        return wrap(task);
    }

    public static ScheduledTask regionRun(Plugin plugin, Location location, Runnable action) {
        if (REGION_SCHEDULER_AVAILABLE) {
            return PaperSchedulerBridge.regionRun(plugin, location, action);
        }
        // The location is ignored on this path; every task goes to the main thread.
        return wrap(Bukkit.getScheduler().runTask(plugin, action));
    }

    public static ScheduledTask regionLater(Plugin plugin, Location location, Runnable action, long delayTicks) {
        if (REGION_SCHEDULER_AVAILABLE) {
            return PaperSchedulerBridge.regionLater(plugin, location, action, delayTicks);
        }
        BukkitTask task = delayTicks <= 0L
                ? Bukkit.getScheduler().runTask(plugin, action)
                : Bukkit.getScheduler().runTaskLater(plugin, action, delayTicks);
        return wrap(task);
    }

    public static ScheduledTask entityRun(Plugin plugin, Entity entity, Runnable action) {
        if (REGION_SCHEDULER_AVAILABLE) {
            return PaperSchedulerBridge.entityRun(plugin, entity, action);
        }
        // The entity is ignored here, and unlike entityLater there is no validity check before the
        // action runs.
        return wrap(Bukkit.getScheduler().runTask(plugin, action));
    }

    public static ScheduledTask entityLater(Plugin plugin, Entity entity, Runnable action, long delayTicks) {
        return entityLater(plugin, entity, action, null, delayTicks);
    }

    /**
     * retired runs in place of action when the entity is no longer usable by the time the task
     * fires. Passing null means nothing runs in that case.
     */
    public static ScheduledTask entityLater(Plugin plugin, Entity entity, Runnable action, Runnable retired,
                                            long delayTicks) {
        if (REGION_SCHEDULER_AVAILABLE) {
            return PaperSchedulerBridge.entityLater(plugin, entity, action, retired, delayTicks);
        }
        // On the Bukkit path, the choice between action and retired is made by checking
        // entity.isValid() when the task fires.
        Runnable guarded = () -> {
            if (entity.isValid()) action.run();
            else if (retired != null) retired.run();
        };
        BukkitTask task = delayTicks <= 0L
                ? Bukkit.getScheduler().runTask(plugin, guarded)
                : Bukkit.getScheduler().runTaskLater(plugin, guarded, delayTicks);
        return wrap(task);
    }

    public static ScheduledTask forEachPlayerTimer(Plugin plugin, Consumer<Player> action,
                                                   long initialDelayTicks, long periodTicks) {
        // On each timer run, every online player gets a separate task on that player's own
        // scheduler. The isOnline check drops players who left between the two steps, and on the
        // Bukkit path this adds one tick before action runs.
        return globalTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                entityRun(plugin, player, () -> {
                    if (player.isOnline()) action.accept(player);
                });
            }
        }, initialDelayTicks, periodTicks);
    }

    /**
     * Without region schedulers there is a single owning thread, so ownership reduces to being on
     * the primary thread.
     */
    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return REGION_SCHEDULER_AVAILABLE ? PaperSchedulerBridge.isOwnedByCurrentRegion(entity) : Bukkit.isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return REGION_SCHEDULER_AVAILABLE ? PaperSchedulerBridge.isOwnedByCurrentRegion(location) : Bukkit.isPrimaryThread();
    }

    public static boolean isOwnedByCurrentRegion(World world, int x, int y, int z) {
        return REGION_SCHEDULER_AVAILABLE
                ? PaperSchedulerBridge.isOwnedByCurrentRegion(world, x, y, z)
                : Bukkit.isPrimaryThread();
    }

    public static CompletableFuture<Boolean> teleportAsync(Entity entity, Location location,
                                                           PlayerTeleportEvent.TeleportCause cause) {
        if (REGION_SCHEDULER_AVAILABLE) {
            return PaperSchedulerBridge.teleportAsync(entity, location, cause);
        }
        // The teleport happens synchronously here, and its result is wrapped in an already
        // completed future so callers can handle both paths alike.
        return CompletableFuture.completedFuture(entity.teleport(location, cause));
    }

    public static void cancel(ScheduledTask task) {
        if (task != null) task.cancel();
    }

    /**
     * Both methods must exist; a server that has only one of them counts as lacking region
     * schedulers.
     */
    private static boolean hasRegionScheduler() {
        try {
            Bukkit.class.getMethod("getGlobalRegionScheduler");
            Bukkit.class.getMethod("getRegionScheduler");
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * A null BukkitTask gives a null ScheduledTask, which cancel(ScheduledTask) tolerates.
     * Otherwise the method reference becomes the cancel action.
     */
    private static ScheduledTask wrap(BukkitTask task) {
        return task == null ? null : task::cancel;
    }
}
