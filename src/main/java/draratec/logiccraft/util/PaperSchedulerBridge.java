/*
 * Forwards each FoliaScheduler call to the global, region and entity schedulers and to the
 * asynchronous teleport. Each plain Runnable is adapted to the Consumer those schedulers expect by
 * ignoring the task argument. The class is package-private and is only called from FoliaScheduler
 * after the scheduler methods were found.
 */
package draratec.logiccraft.util;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

final class PaperSchedulerBridge {

    private PaperSchedulerBridge() {}

    static ScheduledTask globalTimer(Plugin plugin, Runnable action, long initialDelayTicks, long periodTicks) {
        // Uses the same clamping as the Bukkit path, so both the delay and the period are at least
        // one tick.
        return wrap(Bukkit.getGlobalRegionScheduler().runAtFixedRate(
                plugin,
                ignored -> action.run(),
                Math.max(1L, initialDelayTicks),
                Math.max(1L, periodTicks)
        ));
    }

    static ScheduledTask globalLater(Plugin plugin, Runnable action, long delayTicks) {
        // Zero or negative delays use run, so runDelayed only ever receives a positive delay.
        if (delayTicks <= 0L) {
            return wrap(Bukkit.getGlobalRegionScheduler().run(plugin, ignored -> action.run()));
        }
        return wrap(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, ignored -> action.run(), delayTicks));
    }

    static ScheduledTask regionRun(Plugin plugin, Location location, Runnable action) {
        // The location is cloned so the scheduler holds its own copy, unaffected by later edits to
        // the caller's Location object.
        return wrap(Bukkit.getRegionScheduler().run(plugin, location.clone(), ignored -> action.run()));
    }

    static ScheduledTask regionLater(Plugin plugin, Location location, Runnable action, long delayTicks) {
        if (delayTicks <= 0L) return regionRun(plugin, location, action);
        return wrap(Bukkit.getRegionScheduler().runDelayed(plugin, location.clone(), ignored -> action.run(), delayTicks));
    }

    static ScheduledTask entityRun(Plugin plugin, Entity entity, Runnable action) {
        // The retired callback is null here, so nothing runs if the entity is removed before the
        // task fires.
        return wrap(entity.getScheduler().run(plugin, ignored -> action.run(), null));
    }

    static ScheduledTask entityLater(Plugin plugin, Entity entity, Runnable action, Runnable retired, long delayTicks) {
        if (delayTicks <= 0L) {
            return wrap(entity.getScheduler().run(plugin, ignored -> action.run(), retired));
        }
        return wrap(entity.getScheduler().runDelayed(plugin, ignored -> action.run(), retired, delayTicks));
    }

    static boolean isOwnedByCurrentRegion(Entity entity) {
        return Bukkit.getServer().isOwnedByCurrentRegion(entity);
    }

    static boolean isOwnedByCurrentRegion(Location location) {
        return Bukkit.getServer().isOwnedByCurrentRegion(location);
    }

    static boolean isOwnedByCurrentRegion(World world, int x, int y, int z) {
        return Bukkit.getServer().isOwnedByCurrentRegion(world, x, y, z);
    }

    static CompletableFuture<Boolean> teleportAsync(Entity entity, Location location,
                                                    PlayerTeleportEvent.TeleportCause cause) {
        return entity.teleportAsync(location, cause);
    }

    /**
     * Adapts the scheduler's own ScheduledTask type to this package's interface of the same name.
     * The fully qualified name avoids the name clash.
     */
    private static ScheduledTask wrap(io.papermc.paper.threadedregions.scheduler.ScheduledTask task) {
        return task == null ? null : task::cancel;
    }
}
