/*
 * Plays occasional ambient sounds that only the player concerned hears. A player qualifies when
 * their own position counts as a large cave (enough open blocks in random samples, at or below a
 * set height) or a mountain (at or above a set height). A per-player timer calls tickPlayer, which
 * re-reads its settings from config on every call. It ramps a per-player intensity toward 1 or 0
 * to fade the effect in and out, then applies a per-player cooldown based on the plugin's tick
 * counter and a random chance. Only then does it choose sounds for the current profile. Three maps
 * keyed by player UUID hold the last play tick, the intensity and the previous profile, and close
 * cancels the timer and clears them.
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
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 *
 * - Aparece SOLO si el jugador está:
 *   a) en cueva gigante (muchos espacios de aire cerca), o
 *   b) en montaña alta (Y muy alto)
 * - NO es "aleatorio por mundo": es por jugador y por posición real.
 */
public final class AmbientSoundModule implements AutoCloseable {
  private final LogicCraftPlugin plugin;
  private ScheduledTask task;

  private final Random rng = new Random();
  /**
   * Stores the tick of the last play for each player. A missing entry is read as -999999, so a
   * player's first check passes any cooldown of 999999 ticks or less.
   */
  private final Map<UUID, Integer> last = new ConcurrentHashMap<>();
   /**
    * Fade level for each player. The clamps in tickPlayer keep it between 0 and 1.
    */
   private final Map<UUID, Float> intensity = new ConcurrentHashMap<>();
  private final Map<UUID, String> lastProfile = new ConcurrentHashMap<>(); // CAVE / MOUNTAIN / NONE

  public AmbientSoundModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

  public void enable() {
    if (!plugin.getConfig().getBoolean("modules.ambient_sound.enabled", true)) return;

    // The period is floored at 10 ticks, and the first run comes after a 60-tick delay.
    int period = Math.max(10, plugin.getConfig().getInt("modules.ambient_sound.tick_period", 40));
    task = FoliaScheduler.forEachPlayerTimer(plugin, this::tickPlayer, 60L, period);
  }

  private void tickPlayer(Player p) {
    int now = plugin.nowTick();

    double chance = plugin.getConfig().getDouble("modules.ambient_sound.chance_per_check", 0.18);
    int cooldown = Math.max(0, plugin.getConfig().getInt("modules.ambient_sound.cooldown_ticks", 200));
    float vol = (float) plugin.getConfig().getDouble("modules.ambient_sound.volume", 0.55);

    int radius = Math.max(6, plugin.getConfig().getInt("modules.ambient_sound.radius", 12));

    // Worlds blacklist
    Set<String> disabledWorlds = new HashSet<>();
    for (String w : plugin.getConfig().getStringList("modules.ambient_sound.disabled_worlds")) {
      disabledWorlds.add(w.toLowerCase(Locale.ROOT));
    }

    World w = p.getWorld();
    if (disabledWorlds.contains(w.getName().toLowerCase(Locale.ROOT))) return;

    // --- condiciones reales (por jugador) ---
    boolean cave = isBigCave(p);
    boolean mountain = isMountain(p);

        // --- perfiles + fade (aparece / desaparece suave) ---
    String profile = cave ? "CAVE" : (mountain ? "MOUNTAIN" : "NONE");

    float inStep = (float) plugin.getConfig().getDouble("modules.ambient_sound.fade_in_step", 0.20);
    float outStep = (float) plugin.getConfig().getDouble("modules.ambient_sound.fade_out_step", 0.10);
    float minPlay = (float) plugin.getConfig().getDouble("modules.ambient_sound.min_intensity_to_play", 0.15);

    float cur = intensity.getOrDefault(p.getUniqueId(), 0f);
    float target = profile.equals("NONE") ? 0f : 1f;

    // With the default steps of 0.20 in and 0.10 out, intensity climbs 0, 0.2, 0.4 and reaches 1
    // after five checks inside a profile. It takes ten checks to fall back to 0. With the default
    // minimum of 0.15, sounds may already play on the first check inside.
    if (cur < target) cur = Math.min(1f, cur + inStep);
    else if (cur > target) cur = Math.max(0f, cur - outStep);
    intensity.put(p.getUniqueId(), cur);

    // Si antes estabas en perfil y ahora no: “cola” corta (1 vez, muy sutil)
    String prevProfile = lastProfile.getOrDefault(p.getUniqueId(), "NONE");
    // Fires once, on the check where the profile changes to NONE. It uses 18% of the base volume,
    // is not scaled by intensity, and skips both the cooldown and the chance roll.
    if (!prevProfile.equals("NONE") && profile.equals("NONE")) {
      p.playSound(randomAround(p.getLocation(), radius), Sound.BLOCK_STONE_HIT, vol * 0.18f, 0.65f);
    }
    lastProfile.put(p.getUniqueId(), profile);

    if (cur < minPlay) return; // no jugar si aún no hay inmersión
    // Example: a base volume of 0.55 at intensity 0.4 gives 0.22, and the per-sound factors below
    // scale this further.
    vol = vol * cur; // volumen final con fade

    // cooldown por jugador
    int lastTick = last.getOrDefault(p.getUniqueId(), -999999);
    if (now - lastTick < cooldown) return;

    // Continues with probability chance. For example, 0.18 lets roughly one eligible check in five
    // or six through.
    if (rng.nextDouble() > chance) return;

    // si pasó todo, jugar
    last.put(p.getUniqueId(), now);

    Location c = p.getLocation();
    Location pos = randomAround(c, radius);

    // The mountain set always plays the vines sound. The leaves sound is added 35% of the time and
    // the grass sound 20% of the time, each roll made on its own.
    if (profile.equals("MOUNTAIN")) {
      p.playSound(pos, Sound.BLOCK_CAVE_VINES_BREAK, vol * 0.45f, 0.75f + (float)rng.nextDouble() * 0.25f);
      if (rng.nextDouble() < 0.35) {
        p.playSound(pos, Sound.BLOCK_AZALEA_LEAVES_HIT, vol * 0.40f, 0.65f + (float)rng.nextDouble() * 0.35f);
      }
      if (rng.nextDouble() < 0.20) {
        p.playSound(pos, Sound.BLOCK_GRASS_HIT, vol * 0.25f, 0.80f);
      }
      return;
    }

    if (profile.equals("CAVE")) {
      // A single roll splits the cave set into three outcomes: 45% plain cave ambience, 30%
      // dripstone step (with a 35% chance of an extra water drip), and 25% deepslate break plus
      // stone hit.
      double r = rng.nextDouble();
      if (r < 0.45) {
        p.playSound(pos, Sound.AMBIENT_CAVE, vol * 1.00f, 0.90f + (float)rng.nextDouble() * 0.20f);
      } else if (r < 0.75) {
        p.playSound(pos, Sound.BLOCK_DRIPSTONE_BLOCK_STEP, vol * 0.70f, 0.70f + (float)rng.nextDouble() * 0.30f);
        if (rng.nextDouble() < 0.35) {
          p.playSound(pos, Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER, vol * 0.90f, 1.00f);
        }
      } else {
        p.playSound(pos, Sound.BLOCK_DEEPSLATE_BREAK, vol * 0.75f, 0.55f + (float)rng.nextDouble() * 0.20f);
        p.playSound(pos, Sound.BLOCK_STONE_HIT, vol * 0.35f, 0.70f);
      }
    }
  }

  /**
   * Picks a point at a random horizontal angle, 3 to 3 + r blocks away, and up to 1 block above or
   * below. For example, r = 12 places sounds 3 to 15 blocks from the player.
   */
  private Location randomAround(Location c, int r) {
    double ang = rng.nextDouble() * Math.PI * 2.0;
    double rr = 3.0 + rng.nextDouble() * r;
    double x = Math.cos(ang) * rr;
    double z = Math.sin(ang) * rr;
    double y = (rng.nextDouble() - 0.5) * 2.0;
    return c.clone().add(x, y, z);
  }

  private boolean isBigCave(Player p) {
    if (!plugin.getConfig().getBoolean("modules.ambient_sound.cave_gate.enabled", true)) return false;

    int minY = plugin.getConfig().getInt("modules.ambient_sound.cave_gate.min_y", 30);
    // The cave gate applies only at or below min_y, which defaults to 30.
    if (p.getLocation().getBlockY() > minY) return false;

    int samples = Math.max(8, plugin.getConfig().getInt("modules.ambient_sound.cave_gate.samples", 36));
    int r = Math.max(3, plugin.getConfig().getInt("modules.ambient_sound.cave_gate.sample_radius", 10));
    double req = plugin.getConfig().getDouble("modules.ambient_sound.cave_gate.air_ratio_required", 0.68);

    World w = p.getWorld();
    Location base = p.getLocation().clone().add(0, 1.2, 0);

    int air = 0;
    int checked = 0;

    for (int i = 0; i < samples; i++) {
      // Each offset runs from -r to r inclusive, so samples fall in a cube of side 2r + 1 around a
      // point 1.2 blocks above the player.
      int dx = rng.nextInt(r * 2 + 1) - r;
      int dy = rng.nextInt(r * 2 + 1) - r;
      int dz = rng.nextInt(r * 2 + 1) - r;

      int x = base.getBlockX() + dx;
      int y = base.getBlockY() + dy;
      int z = base.getBlockZ() + dz;

      // Samples rejected by the region check are skipped and left out of checked, so the ratio
      // uses only blocks that were actually read.
      if (!FoliaScheduler.isOwnedByCurrentRegion(w, x, y, z)) continue;
      Block b = w.getBlockAt(x, y, z);
      checked++;

      // Passable blocks count as open space along with air.
      if (b.getType().isAir() || b.isPassable()) air++;
    }

    // If every sample was skipped there is no ratio to test, and the player is not treated as
    // being in a cave.
    if (checked <= 0) return false;
    double ratio = (double) air / checked;
    // Example: 36 samples read with 25 open gives about 0.694, which meets the default 0.68. With
    // 24 open the ratio is about 0.667 and the test fails.
    return ratio >= req;
  }

  private boolean isMountain(Player p) {
    if (!plugin.getConfig().getBoolean("modules.ambient_sound.mountain_gate.enabled", true)) return false;
    int minY = plugin.getConfig().getInt("modules.ambient_sound.mountain_gate.min_y", 140);
    return p.getLocation().getBlockY() >= minY;
  }

  @Override
  public void close() {
    if (task != null) task.cancel();
    task = null;
    last.clear();
    intensity.clear();
    lastProfile.clear();
    
  }
}
