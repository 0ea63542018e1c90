/*
 * Keeps players wet for a while after they leave water and makes them drip. enable registers the
 * quit listener and starts a per-player timer together. Each timer run refreshes the player's
 * wetUntil entry to now plus wet_ticks while they are in water. Once they are out, each run shows
 * dripping particles and sometimes a mud step sound, until that tick has passed. wetUntil is
 * shared by the timer, the quit handler and close, and it is a ConcurrentHashMap because the timer
 * can run per player.
 */
package draratec.logiccraft.modules.wetboots;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Wet boots: a player who steps out of water drips for a while.
 */
public final class WetBootsModule implements Listener, AutoCloseable {
  private final LogicCraftPlugin plugin;
  private ScheduledTask task;

  private final Random rng = new Random();
  /**
   * Tick until which each player is wet, from plugin.nowTick(). Dropped on quit, when the time is
   * over, and in close().
   */
  private final Map<UUID, Integer> wetUntil = new ConcurrentHashMap<>();

  public WetBootsModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

  public void enable() {
    if (!plugin.getConfig().getBoolean("modules.wet_boots.enabled", true)) return;

    Bukkit.getPluginManager().registerEvents(this, plugin);
    // The period is at least 2 ticks (default 10); the first run comes one period after enabling.
    int period = Math.max(2, plugin.getConfig().getInt("modules.wet_boots.tick_period", 10));
    task = FoliaScheduler.forEachPlayerTimer(plugin, this::tickPlayer, period, period);
  }

  private void tickPlayer(Player p) {
    // The set is rebuilt each run from lower-cased names using Locale.ROOT, so the world match
    // ignores case the same way under any default locale.
    Set<String> disabledWorlds = new HashSet<>();
    for (String w : plugin.getConfig().getStringList("modules.wet_boots.disabled_worlds")) {
      disabledWorlds.add(w.toLowerCase(Locale.ROOT));
    }
    if (disabledWorlds.contains(p.getWorld().getName().toLowerCase(Locale.ROOT))) return;

    int now = plugin.nowTick();
    UUID id = p.getUniqueId();
    if (p.isInWater()) {
      int wetTicks = Math.max(0, plugin.getConfig().getInt("modules.wet_boots.wet_ticks", 100));
      // Example: last seen in water at tick 1000 with wet_ticks 100, the entry becomes 1100. The
      // player then drips on each run before tick 1100, which is about ten runs at the default
      // period of 10.
      wetUntil.put(id, now + wetTicks);
      return;
    }

    Integer until = wetUntil.get(id);
    if (until == null) return;
    // The entry is removed once its time is reached, so the map only holds players who are still
    // wet.
    if (now >= until) {
      wetUntil.remove(id);
      return;
    }

    Location feet = p.getLocation();
    p.getWorld().spawnParticle(Particle.DRIPPING_WATER, feet.clone().add(0, 0.2, 0), 3, 0.2, 0.1, 0.2, 0.0);

    double soundChance = plugin.getConfig().getDouble("modules.wet_boots.sound_chance", 0.25);
    float volume = (float) plugin.getConfig().getDouble("modules.wet_boots.volume", 0.4);
    // nextDouble is in [0,1), so a sound_chance of 0 gives no sound, 0.25 gives sound on about one
    // run in four, and 1 or more gives it every run.
    if (rng.nextDouble() < soundChance) {
      p.getWorld().playSound(feet, Sound.BLOCK_MUD_STEP, volume, 1.2f);
    }
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    // Without this, a player who quits while wet would keep an entry until close.
    wetUntil.remove(e.getPlayer().getUniqueId());
  }

  @Override
  public void close() {
    if (task != null) task.cancel();
    task = null;
    // Clearing lets a re-enable after a reload start with nobody wet.
    wetUntil.clear();
    HandlerList.unregisterAll(this);
  }
}
