/*
 * Runs random cave quakes for players who stand deep underground, found by a repeating per-player
 * check that passes only through a world filter, a depth limit, a per-player cooldown, a random
 * roll and an optional open-air sample. When a quake fires, warning sounds and particles play at
 * once, the screen shake is scheduled as a series of delayed jolts, and the impact phase runs now
 * or after a warning delay. The impact phase makes loose gravel or sand and downward dripstone
 * above air fall as falling blocks, and it can hurt the player. Every setting is read from the
 * plugin config each time it is used, and close() stops the timer and forgets all cooldowns.
 */
package draratec.logiccraft.modules.cavequake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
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
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Cave Quake:
 * - Telegraph -> impact
 * - Screen shake (velocity + optional camera jitter)
 * - Loose gravel/sand drops
 * - Falling dripstone hazards + optional damage (entity-safe)
 */
public final class CaveQuakeModule implements AutoCloseable {

    /**
     * Source of every config value read below; nothing is cached, so each check and quake reads
     * the current config values.
     */
    private final LogicCraftPlugin plugin;
    /**
     * Handle of the repeating per-player timer; stays null when the module is disabled in config,
     * and close() cancels it.
     */
    private ScheduledTask task;

    /**
     * Maps player UUID to the System.nanoTime() of that player's last quake; a concurrent map
     * because the per-player ticks may run on different threads.
     */
    private final Map<UUID, Long> lastTrigger = new ConcurrentHashMap<>();
    /**
     * Shared source for the chance roll, air sampling, rumble placement, shake jitter and
     * candidate shuffles.
     */
    private final Random rng = new Random();

    public CaveQuakeModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.cave_quake.enabled", true)) return;

        // The period is clamped to at least 10 ticks so a low config value cannot run the check
        // every tick; the first run waits 60 ticks.
        int period = Math.max(10, plugin.getConfig().getInt("modules.cave_quake.tick_period", 40));
        // Folia/Paper safe: run per-player scheduling from the owning entity's region thread.
        this.task = FoliaScheduler.forEachPlayerTimer(plugin, this::tickPlayer, 60L, period);
    }

    private void tickPlayer(Player p) {
        // nanoTime is monotonic, so the cooldown is unaffected by wall-clock changes.
        long nowNanos = System.nanoTime();

        final int minY = plugin.getConfig().getInt("modules.cave_quake.min_y", -10);
        final int cooldownTicks = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.cooldown_ticks", 600));
        // Ticks become nanoseconds at 50 ms per tick: the default 600 ticks gives 30,000,000,000
        // ns, i.e. 30 s; the long literal keeps the product from overflowing int.
        final long cooldownNanos = cooldownTicks * 50_000_000L;

        final double chance = plugin.getConfig().getDouble("modules.cave_quake.chance_per_check", 0.06);

        // World names are lowercased here and at the lookup, so matching ignores case.
        final Set<String> disabledWorlds = new HashSet<>();
        for (String w : plugin.getConfig().getStringList("modules.cave_quake.disabled_worlds")) {
            disabledWorlds.add(w.toLowerCase(Locale.ROOT));
        }

        World w = p.getWorld();
        if (disabledWorlds.contains(w.getName().toLowerCase(Locale.ROOT))) return;
        if (!p.isOnline()) return;
        // Only players at or below min_y go on: with -10, block Y -10 passes and -9 returns.
        if (p.getLocation().getBlockY() > minY) return;

        // The default of Long.MIN_VALUE / 4 makes the first difference huge but still inside long
        // range, so a player with no record always clears the cooldown without overflow.
        long last = lastTrigger.getOrDefault(p.getUniqueId(), Long.MIN_VALUE / 4);
        if ((nowNanos - last) < cooldownNanos) return;
        // The roll passes when nextDouble() <= chance, so 0.06 lets about 6% of the remaining
        // checks through and 0 or less lets almost none.
        if (rng.nextDouble() > chance) return;

        // The air sample runs after the cheaper gates and the roll, so its block reads happen only
        // on checks that already won.
        if (plugin.getConfig().getBoolean("modules.cave_quake.cave_size_gate.enabled", true)) {
            double ratio = airRatioSample(p);
            double req = plugin.getConfig().getDouble("modules.cave_quake.cave_size_gate.air_ratio_required", 0.70);
            if (ratio < req) return;
        }

        // The timestamp is written only when a quake really fires, so a failed roll or gate does
        // not restart the cooldown.
        lastTrigger.put(p.getUniqueId(), nowNanos);
        triggerQuake(p);
    }

    private double airRatioSample(Player p) {
        // At least 8 samples and a radius of at least 3 keep the ratio from resting on too few or
        // too close blocks.
        int samples = Math.max(8, plugin.getConfig().getInt("modules.cave_quake.cave_size_gate.samples", 48));
        int r = Math.max(3, plugin.getConfig().getInt("modules.cave_quake.cave_size_gate.sample_radius", 9));

        World w = p.getWorld();
        int minH = w.getMinHeight();
        int maxH = w.getMaxHeight() - 1;

        // Offsets are taken around a point 1.2 above the feet, about body height.
        Location base = p.getLocation().clone().add(0, 1.2, 0);

        int air = 0;
        int used = 0;
        for (int i=0;i<samples;i++) {
            // Each offset is uniform in [-r, r]; with r = 9, nextInt(19) - 9 gives -9..9, so
            // samples fill a 19-block cube.
            int dx = rng.nextInt(r*2+1) - r;
            int dy = rng.nextInt(r*2+1) - r;
            int dz = rng.nextInt(r*2+1) - r;

            int x = base.getBlockX() + dx;
            int y = base.getBlockY() + dy;
            int z = base.getBlockZ() + dz;
            // Samples outside the build height or outside this region are skipped and not counted
            // in used, so they lower neither side of the ratio.
            if (y < minH || y > maxH) continue;
            // Folia region ownership guard: only touch blocks in this entity's region
            if (!FoliaScheduler.isOwnedByCurrentRegion(w, x, y, z)) continue;
            Block b = w.getBlockAt(x,y,z);
            used++;
            // Passable blocks count as open space as well as air.
            if (b.getType().isAir() || b.isPassable()) air++;
        }
        // With no usable sample the ratio is 0.0, which fails any positive air_ratio_required.
        if (used == 0) return 0.0;
        // Example: 48 samples, 40 used, 30 open gives 0.75, which passes the default 0.70.
        return (double) air / used;
    }

    private void triggerQuake(Player p) {
        final boolean twoPhase = plugin.getConfig().getBoolean("modules.cave_quake.two_phase.enabled", true);
        final int warningDelay = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.two_phase.warning_delay_ticks", 12));
        final boolean warningParticles = plugin.getConfig().getBoolean("modules.cave_quake.two_phase.warning_particles", true);

        final boolean audio = plugin.getConfig().getBoolean("modules.cave_quake.audio.enabled", true);
        final int pulses = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.audio.warning_pulses", 3));
        final int pulseInterval = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.audio.warning_interval_ticks", 6));
        final float warnVol = (float) plugin.getConfig().getDouble("modules.cave_quake.audio.warning_volume", 0.9);
        final float impactVol = (float) plugin.getConfig().getDouble("modules.cave_quake.audio.impact_volume", 1.0);
        // Clamped at 0, where 0 turns off the scattered far rumbles.
        final int farRadius = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.audio.far_rumble_radius", 10));

        Location c = p.getLocation();
        World w = p.getWorld();

        // warning
        if (audio) {
            w.playSound(c, Sound.ENTITY_WARDEN_DIG, warnVol * 0.45f, 0.9f);
            w.playSound(c, Sound.BLOCK_BASALT_BREAK, warnVol * 1.0f, 0.55f);
            if (farRadius > 0) {
                // Scatter some rumble sounds around the player.
                for (int i=0;i<6;i++) {
                    double ang = rng.nextDouble() * Math.PI * 2;
                    // Each rumble lands on a horizontal circle at the player's height, between 4
                    // and 4 + farRadius blocks away: 4 to 14 with the default 10.
                    double rr = 4.0 + rng.nextDouble() * farRadius;
                    Location pos = c.clone().add(Math.cos(ang) * rr, 0.0, Math.sin(ang) * rr);
                    w.playSound(pos, Sound.BLOCK_DEEPSLATE_BREAK, warnVol * 0.65f, 0.60f);
                }
            }

            // Pulses land at pulseInterval, 2×pulseInterval and so on; with 3 pulses every 6 ticks
            // that is ticks 6, 12 and 18, so with the default 12-tick warning delay the last pulse
            // comes after the impact.
            for (int i=1; i<=pulses; i++) {
                final int d = i * pulseInterval;
                // Player-owned tasks: scheduled on the player's region.
                FoliaScheduler.entityLater(plugin, p, () -> {
                    if (!p.isOnline()) return;
                    // Location and world are read again when the pulse runs, so it follows a
                    // player who moved or changed world.
                    Location cc = p.getLocation();
                    World ww = p.getWorld();
                    ww.playSound(cc, Sound.BLOCK_DEEPSLATE_BREAK, warnVol * 0.80f, 0.65f);
                    ww.playSound(cc, Sound.BLOCK_STONE_HIT, warnVol * 0.35f, 0.75f);
                    if (warningParticles) {
                        Location top = cc.clone().add(0, 2.2, 0);
                        ww.spawnParticle(Particle.ASH, top, 10, 0.8, 0.25, 0.8, 0.01);
                        ww.spawnParticle(Particle.BLOCK, top, 10, 0.8, 0.25, 0.8, 0.0, Bukkit.createBlockData(Material.DEEPSLATE));
                    }
                }, d);
            }
        }
        // These particles depend only on the warning_particles flag and still appear when audio is
        // off.
        if (warningParticles) {
            w.spawnParticle(Particle.ASH, c.clone().add(0, 1.2, 0), 12, 0.7, 0.35, 0.7, 0.01);
            w.spawnParticle(Particle.BLOCK, c.clone().add(0, 1.0, 0), 18, 0.7, 0.35, 0.7, 0.0, Bukkit.createBlockData(Material.DEEPSLATE));
        }

        // Screen shake (velocity + optional camera jitter)
        if (plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.enabled", true)) {
            doScreenShake(p);
        }

        // Phase 2: impact + hazards
        Runnable phase2 = () -> {
            if (!p.isOnline()) return;
            Location cc = p.getLocation();
            World ww = p.getWorld();

            if (audio) {
                ww.playSound(cc, Sound.BLOCK_DRIPSTONE_BLOCK_BREAK, impactVol * 1.0f, 0.95f);
                ww.playSound(cc, Sound.BLOCK_STONE_BREAK, impactVol * 0.85f, 0.65f);
                ww.playSound(cc, Sound.ENTITY_WARDEN_SONIC_BOOM, impactVol * 0.10f, 0.50f);
            }

            ww.spawnParticle(Particle.BLOCK, cc.clone().add(0, 1.8, 0),
                    22, 1.0, 0.45, 1.0, 0.0, Bukkit.createBlockData(Material.DRIPSTONE_BLOCK));
            ww.spawnParticle(Particle.DUST_PLUME, cc.clone().add(0, 0.1, 0),
                    10, 0.8, 0.05, 0.8, 0.02);

            // Loose gravel/sand cascades
            dropLooseGravel(p);

            dropNearbyDripstone(p);
        };

        // The impact is delayed only when two-phase mode is on and the delay is above 0; otherwise
        // it runs at once in this call, right after the warning.
        if (twoPhase && warningDelay > 0) {
            FoliaScheduler.entityLater(plugin, p, phase2, warningDelay);
        } else {
            phase2.run();
        }
    }

    private void doScreenShake(Player p) {
        final boolean ignoreWater = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.ignore_in_water", true);
        final boolean ignoreFlying = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.ignore_if_flying", true);

        // Players who are flying, or only allowed to fly, get no shake when ignore_if_flying is
        // set.
        if (ignoreFlying && (p.isFlying() || p.getAllowFlight())) return;
        if (ignoreWater && p.isInWater()) return;

        final int shakes = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.screen_shake.shakes", 8));
        final int interval = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.screen_shake.interval_ticks", 2));
        final double strength = Math.max(0.0, plugin.getConfig().getDouble("modules.cave_quake.screen_shake.strength", 0.06));
        final boolean rotate = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.rotate_camera", true);
        final double yawDeg = Math.max(0.0, plugin.getConfig().getDouble("modules.cave_quake.screen_shake.yaw_jitter_degrees", 8.0));
        final double pitchDeg = Math.max(0.0, plugin.getConfig().getDouble("modules.cave_quake.screen_shake.pitch_jitter_degrees", 4.0));
        final boolean restore = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.restore_view", true);

        // The view at the start of the shake is the centre for every jitter and the target of the
        // restore, so the offsets do not add up over the jolts.
        Location base = p.getLocation().clone();
        float baseYaw = base.getYaw();
        float basePitch = base.getPitch();

        // NOTE: All per-tick operations below must run on the player's region thread.
        for (int i=0;i<shakes;i++) {
            // Jolts run at 0, interval, 2×interval and so on; defaults of 8 shakes every 2 ticks
            // give ticks 0 to 14.
            int delay = i * interval;
            FoliaScheduler.entityLater(plugin, p, () -> {
                if (!p.isOnline()) return;

                // Velocity nudge -> feels like a jolt.
                double x = (rng.nextDouble() - 0.5) * 2.0 * strength;
                double z = (rng.nextDouble() - 0.5) * 2.0 * strength;
                Vector v = p.getVelocity();
                // Each jolt adds a horizontal kick in [-strength, strength) on X and Z plus 0.01
                // upward to the current velocity, so existing motion is kept.
                p.setVelocity(new Vector(v.getX() + x, v.getY() + 0.01, v.getZ() + z));

                // Optional camera jitter (restored at end)
                if (rotate) {
                    Location loc = p.getLocation();
                    // Yaw moves up to ±yawDeg from the starting yaw: ±8 degrees by default.
                    float yaw = (float)(baseYaw + (rng.nextDouble() - 0.5) * 2.0 * yawDeg);
                    float pitch = (float)(basePitch + (rng.nextDouble() - 0.5) * 2.0 * pitchDeg);
                    // Clamp pitch to valid range.
                    if (pitch > 90f) pitch = 90f;
                    if (pitch < -90f) pitch = -90f;
                    loc.setYaw(yaw);
                    loc.setPitch(pitch);
                    // Teleporting to the player's own position with new angles is what turns the
                    // camera.
                    p.teleport(loc);
                }

                // Tiny rumble sound to sell the jolt
                p.playSound(p.getLocation(), Sound.BLOCK_STONE_HIT, 0.25f, 0.70f);
            }, delay);
        }

        if (restore) {
            // restore view just after last shake
            FoliaScheduler.entityLater(plugin, p, () -> {
                if (!p.isOnline()) return;
                Location loc = p.getLocation();
                loc.setYaw(baseYaw);
                loc.setPitch(basePitch);
                p.teleport(loc);
            }, shakes * interval + 1L);
        }
    }

    private void dropLooseGravel(Player p) {
        if (!plugin.getConfig().getBoolean("modules.cave_quake.loose_gravel.enabled", true)) return;

        // Radius is at least 4 blocks.
        int radius = Math.max(4, plugin.getConfig().getInt("modules.cave_quake.loose_gravel.radius_blocks", 10));
        int maxFalls = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.loose_gravel.max_falls", 18));
        int delayBetween = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.loose_gravel.delay_ticks_between", 1));
        boolean includeSand = plugin.getConfig().getBoolean("modules.cave_quake.loose_gravel.include_sand", true);

        // A max_falls of 0 turns cascades off before any block is scanned.
        if (maxFalls <= 0) return;

        World w = p.getWorld();
        Location c = p.getLocation();

        int worldMinY = w.getMinHeight();
        int worldMaxY = w.getMaxHeight() - 1;

        // The box reaches radius blocks on each side of the player; flooring the bounds and
        // looping inclusively gives 2×radius + 1 columns per axis, e.g. x = 100.5 with radius 10
        // scans x 90 to 110, 9,261 blocks in all.
        BoundingBox box = BoundingBox.of(c, radius, radius, radius);
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        // Only Y is clamped to the world's build height; X and Z are used as computed.
        int minY = Math.max(worldMinY, (int) Math.floor(box.getMinY()));
        int maxY = Math.min(worldMaxY, (int) Math.floor(box.getMaxY()));
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());

        List<Block> candidates = new ArrayList<>();
        for (int x=minX; x<=maxX; x++) {
            for (int y=minY; y<=maxY; y++) {
                for (int z=minZ; z<=maxZ; z++) {
                    // Folia region ownership guard: only read/write blocks owned by this region
                    if (!FoliaScheduler.isOwnedByCurrentRegion(w, x, y, z)) continue;
                    Block b = w.getBlockAt(x,y,z);
                    Material m = b.getType();
                    if (m == Material.GRAVEL || (includeSand && m == Material.SAND)) {
                        Block under = b.getRelative(0, -1, 0);
                        // Only blocks with air directly beneath are candidates.
                        if (under.getType().isAir()) candidates.add(b);
                    }
                }
            }
        }

        if (candidates.isEmpty()) return;
        // Shuffling before taking the first maxFalls picks a random subset instead of favouring
        // the low corner of the scan.
        Collections.shuffle(candidates, rng);

        int falls = Math.min(maxFalls, candidates.size());
        for (int i=0;i<falls;i++) {
            Block b = candidates.get(i);
            int delay = i * delayBetween;
            // Each fall runs on the block's own region, delayBetween ticks after the one before; a
            // delay of 0 schedules them all for the same tick.
            FoliaScheduler.regionLater(plugin, b.getLocation(), () -> {
                Material m = b.getType();
                // Block and support are checked again because the world may have changed between
                // the scan and this delayed task.
                if (!(m == Material.GRAVEL || (includeSand && m == Material.SAND))) return;
                Block under = b.getRelative(0, -1, 0);
                if (!under.getType().isAir()) return;

                // The data is copied before the block becomes air, so the falling block keeps the
                // original block's state.
                BlockData data = b.getBlockData().clone();
                // Passing false sets the block to air without applying physics.
                b.setType(Material.AIR, false);

                // The 0.5 offsets centre the falling block in its column.
                FallingBlock fb = w.spawnFallingBlock(b.getLocation().add(0.5, 0.0, 0.5), data);
                fb.setDropItem(true);
                fb.setHurtEntities(false);

                w.playSound(b.getLocation(), Sound.BLOCK_GRAVEL_BREAK, 0.6f, 0.9f);
                // m is the type read when this task ran, so the particles match gravel or sand.
                w.spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.4, 0.5), 8, 0.25, 0.25, 0.25, 0.0, Bukkit.createBlockData(m));
            }, delay);
        }
    }

    private void dropNearbyDripstone(Player p) {
        // Uses its own radius key, at least 6 and 18 by default, so the default scan is 37 blocks
        // a side, 50,653 blocks.
        int radius = Math.max(6, plugin.getConfig().getInt("modules.cave_quake.radius_blocks", 18));
        // A value of 0 or less turns dripstone drops off before the scan.
        int maxDrops = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.max_dripstone_drop", 6));
        boolean damage = plugin.getConfig().getBoolean("modules.cave_quake.falling_hurts", true);

        if (maxDrops <= 0) return;

        World w = p.getWorld();
        Location c = p.getLocation();

        int worldMinY = w.getMinHeight();
        int worldMaxY = w.getMaxHeight() - 1;

        BoundingBox box = BoundingBox.of(c, radius, radius, radius);
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        int minY = Math.max(worldMinY, (int) Math.floor(box.getMinY()));
        int maxY = Math.min(worldMaxY, (int) Math.floor(box.getMaxY()));
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());

        List<Block> candidates = new ArrayList<>();
        for (int x=minX; x<=maxX; x++) {
            for (int y=minY; y<=maxY; y++) {
                for (int z=minZ; z<=maxZ; z++) {
                    // Folia region ownership guard: only read/write blocks owned by this region
                    if (!FoliaScheduler.isOwnedByCurrentRegion(w, x, y, z)) continue;
                    Block b = w.getBlockAt(x,y,z);
                    if (b.getType() != Material.POINTED_DRIPSTONE) continue;
                    BlockData data = b.getBlockData();
                    if (!(data instanceof PointedDripstone pd)) continue;

                    // Only tip-down falls
                    if (pd.getVerticalDirection() != BlockFace.DOWN) continue;

                    Block under = b.getRelative(0, -1, 0);
                    if (under.getType().isAir()) candidates.add(b);
                }
            }
        }
        if (candidates.isEmpty()) return;

        // Drop a few, each with a small delay.
        Collections.shuffle(candidates, rng);
        int drops = Math.min(maxDrops, candidates.size());
        // One break sound plays at the player's position before any drop, even though drops are
        // spread over ticks.
        w.playSound(c, Sound.BLOCK_DRIPSTONE_BLOCK_BREAK, 0.8f, 1.0f);

        for (int i=0;i<drops;i++) {
            Block b = candidates.get(i);
            // Drops are 2 ticks apart: with 6 drops, ticks 0, 2, 4, 6, 8 and 10.
            int delay = i * 2;
            FoliaScheduler.regionLater(plugin, b.getLocation(), () -> {
                // Only the type is checked again here; the direction and the air below are not.
                if (b.getType() != Material.POINTED_DRIPSTONE) return;

                BlockData data = b.getBlockData().clone();
                // Remove then spawn falling block.
                b.setType(Material.AIR, false);

                FallingBlock fb = w.spawnFallingBlock(b.getLocation().add(0.5, 0.0, 0.5), data);
                fb.setDropItem(true);
                // The entity's own damage is off; harm comes only from the check scheduled below.
                fb.setHurtEntities(false);

                w.playSound(b.getLocation(), Sound.BLOCK_DRIPSTONE_BLOCK_BREAK, 0.55f, 1.15f);
                w.spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.4, 0.5), 8, 0.2, 0.2, 0.2, 0.0, Bukkit.createBlockData(Material.POINTED_DRIPSTONE));

                if (damage) {
                    // One check, 10 ticks after the drop, and only if the falling block still
                    // exists.
                    FoliaScheduler.entityLater(plugin, fb, () -> {
                        if (fb.isDead()) return;
                        // FallingBlock is an Entity -> must be processed on its owning region thread.
                        final Location fallingLocation = fb.getLocation();
                        // The location is read on the falling block's scheduler, then the
                        // comparison runs on the player's scheduler, so each entity is only read
                        // from its own region.
                        FoliaScheduler.entityRun(plugin, p, () -> {
                            if (!p.isOnline()) return;
                            Location pl = p.getLocation();
                            // No damage when the falling block and the player are in different
                            // worlds.
                            if (fallingLocation.getWorld() != pl.getWorld()) return;
                            // Only hurts once the dripstone has come down to the player's head.
                            if (fallingLocation.getY() <= pl.getY() + 1.8) {
                                double dx = fallingLocation.getX() - pl.getX();
                                double dz = fallingLocation.getZ() - pl.getZ();
                                // The horizontal distance squared must be at most 0.9, about 0.95
                                // blocks from the player's centre.
                                if ((dx*dx + dz*dz) <= 0.9) {
                                    // 4.0 damage is two hearts, dealt at most once per drop.
                                    p.damage(4.0);
                                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.8f, 0.9f);
                                }
                            }
                        });
                    }, 10L);
                }
            }, delay);
        }
    }

    @Override
    public void close() {
        // Only the repeating timer is held here; one-shot tasks already handed to the scheduler
        // have no handle in this class.
        if (task != null) task.cancel();
        task = null;
        // Clearing the map means every player starts with no cooldown after the module is enabled
        // again.
        lastTrigger.clear();
    }
}
