/*
 * Plays water-drip sounds and shows dripping particles to a single player. This happens only when
 * the player is at or below a configured height and water or a dripstone block lies a short way
 * straight above them. A per-player timer calls tickPlayer, which re-reads its settings from
 * config, skips disabled worlds, and applies a per-player cooldown against the plugin's tick
 * counter plus a random chance. Only after those checks does it test the height and the blocks
 * overhead. The last-play map keyed by player UUID is the module's only state, and close cancels
 * the timer and clears it.
 */
package draratec.logiccraft.modules.ambient;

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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 *
 * - Solo si el jugador está por debajo de cierta altura y hay agua o dripstone sobre su cabeza.
 */
public final class WaterDripAmbienceModule implements AutoCloseable {
  private final LogicCraftPlugin plugin;
  private ScheduledTask task;

  private final Random rng = new Random();
  private final Map<UUID, Integer> last = new ConcurrentHashMap<>();

  public WaterDripAmbienceModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

  public void enable() {
    if (!plugin.getConfig().getBoolean("modules.water_drip.enabled", true)) return;

    int period = Math.max(10, plugin.getConfig().getInt("modules.water_drip.tick_period", 40));
    // The period is floored at 10 ticks, and the first run comes after an 80-tick delay.
    task = FoliaScheduler.forEachPlayerTimer(plugin, this::tickPlayer, 80L, period);
  }

  private void tickPlayer(Player p) {
    int now = plugin.nowTick();
    double chance = plugin.getConfig().getDouble("modules.water_drip.chance_per_check", 0.20);
    int cooldown = Math.max(0, plugin.getConfig().getInt("modules.water_drip.cooldown_ticks", 140));
    float vol = (float) plugin.getConfig().getDouble("modules.water_drip.volume", 0.45);
    // Floored at 2 so the scan in isWetAbove always covers at least one block.
    int scanUp = Math.max(2, plugin.getConfig().getInt("modules.water_drip.scan_up_blocks", 8));
    int radius = Math.max(2, plugin.getConfig().getInt("modules.water_drip.radius", 10));

    Set<String> disabledWorlds = new HashSet<>();
    for (String w : plugin.getConfig().getStringList("modules.water_drip.disabled_worlds")) {
      disabledWorlds.add(w.toLowerCase(Locale.ROOT));
    }

    World w = p.getWorld();
    if (disabledWorlds.contains(w.getName().toLowerCase(Locale.ROOT))) return;

    int lastTick = last.getOrDefault(p.getUniqueId(), -999999);
    if (now - lastTick < cooldown) return;
    // The cooldown and chance are tested before the height and block scan, so most checks end
    // without reading any blocks.
    if (rng.nextDouble() > chance) return;

    // Condición simple: jugador bajo max_y y agua/dripstone sobre la cabeza
    if (p.getLocation().getBlockY() > plugin.getConfig().getInt("modules.water_drip.max_y", 40)) return;
    if (!isWetAbove(p, scanUp)) return;

    // Set only after every gate has passed, so a failed roll or a dry ceiling leaves the cooldown
    // untouched.
    last.put(p.getUniqueId(), now);

    Location base = p.getLocation();
    Location pos = randomAround(base, radius);

    p.playSound(pos, Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER, vol, 0.95f + (float)rng.nextDouble() * 0.15f);
    if (rng.nextDouble() < 0.45) {
      p.playSound(pos, Sound.BLOCK_DRIPSTONE_BLOCK_STEP, vol * 0.60f, 0.75f);
    }

    // Spawns two particles 1.2 blocks above the sound position, spread 0.25 horizontally and 0.15
    // vertically, with zero speed. Only this player sees them.
    p.spawnParticle(Particle.DRIPPING_WATER, pos.clone().add(0, 1.2, 0), 2, 0.25, 0.15, 0.25, 0.0);
  }

  /**
   * Scans the single column above the player, from 2 blocks up through scanUp inclusive. For
   * example, scanUp 8 checks seven blocks, y + 2 through y + 8. Any material whose name contains
   * DRIPSTONE counts, which covers both pointed dripstone and dripstone blocks.
   */
  private boolean isWetAbove(Player p, int scanUp) {
    Location l = p.getLocation();
    World w = p.getWorld();
    int x = l.getBlockX();
    int y = l.getBlockY();
    int z = l.getBlockZ();

    // si sobre la cabeza hay agua o dripstone, consideramos “húmedo”
    for (int dy = 2; dy <= scanUp; dy++) {
      Material m = w.getBlockAt(x, y + dy, z).getType();
      if (m == Material.WATER) return true;
      if (m.name().contains("DRIPSTONE")) return true;
    }
    return false;
  }

  /**
   * Same placement as in the ambient-sound module: 3 to 3 + r blocks away horizontally and up to 1
   * block up or down. With the default radius of 10, sounds land 3 to 13 blocks away.
   */
  private Location randomAround(Location c, int r) {
    double ang = rng.nextDouble() * Math.PI * 2.0;
    double rr = 3.0 + rng.nextDouble() * r;
    double x = Math.cos(ang) * rr;
    double z = Math.sin(ang) * rr;
    double y = (rng.nextDouble() - 0.5) * 2.0;
    return c.clone().add(x, y, z);
  }

  @Override
  public void close() {
    if (task != null) task.cancel();
    task = null;
    last.clear();
  }
}
