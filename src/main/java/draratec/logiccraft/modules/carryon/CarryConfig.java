/*
 * Holds the carry-on module's settings, read once from the plugin configuration under the
 * modules.carry_on section by the static load method, the only caller of the private constructor.
 * Each value falls back to a default when its key is absent. The block and entity lists are turned
 * into enum sets, with a built-in default set used when a list is empty. After load returns,
 * callers read the public fields directly and use worldDisabled for per-world checks against the
 * name set.
 */
package draratec.logiccraft.modules.carryon;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

public final class CarryConfig {

    public final boolean enabled;
    /**
     * Exact world names copied into an unmodifiable set by load; worldDisabled matches against it
     * case-sensitively.
     */
    public final Set<String> disabledWorlds;

    public final boolean requireSneak;
    public final boolean requireEmptyHand;
    /**
     * Defaults to 15 ticks when the key is missing.
     */
    public final int cooldownTicks;

    public final boolean useDisplays;
    public final int visualsUpdatePeriodTicks;

    public final double offsetX;
    public final double offsetY;
    public final double offsetZ;
    /**
     * Read as a double and narrowed to float in load, default 0.95.
     */
    public final float scale;

    // Blocks
    public final boolean blocksEnabled;
    /**
     * Defaults are 4.0 for pickup and 5.0 for placing.
     */
    public final double maxPickupDistance;
    public final double maxPlaceDistance;
    public final boolean allowDoubleChests;
    /**
     * Filled with the built-in defaults when the configured list is empty, but it can end up empty
     * if the list holds only names that are not valid Material constants.
     */
    public final Set<Material> allowedBlocks;

    // Mobs
    public final boolean mobsEnabled;
    /**
     * Same rule as allowedBlocks: defaults only for an empty list, and possibly empty if every
     * configured name is invalid.
     */
    public final Set<EntityType> allowedEntities;
    public final boolean disallowHostile;
    public final boolean disallowBosses;
    public final boolean disallowLeashed;
    public final boolean disallowWithPassengers;

    public final boolean combatLockEnabled;
    /**
     * Defaults to 120 ticks.
     */
    public final int combatLockTicksAfterDamage;

    /**
     * Read from the mobs.penalties section, default 0.80.
     */
    public final double speedMultiplier;
    public final boolean disableSprint;
    public final boolean disableJump;
    public final boolean disableFlight;

    /**
     * Never null and always upper case, because load substitutes DROP for null and upper-cases
     * whatever string it reads.
     */
    public final String onLogout;

    /**
     * Stores the values as given, without checks; load has already applied every default before
     * calling it.
     */
    private CarryConfig(
            boolean enabled,
            Set<String> disabledWorlds,
            boolean requireSneak,
            boolean requireEmptyHand,
            int cooldownTicks,
            boolean useDisplays,
            int visualsUpdatePeriodTicks,
            double offsetX, double offsetY, double offsetZ,
            float scale,

            boolean blocksEnabled,
            double maxPickupDistance,
            double maxPlaceDistance,
            boolean allowDoubleChests,
            Set<Material> allowedBlocks,

            boolean mobsEnabled,
            Set<EntityType> allowedEntities,
            boolean disallowHostile,
            boolean disallowBosses,
            boolean disallowLeashed,
            boolean disallowWithPassengers,

            boolean combatLockEnabled,
            int combatLockTicksAfterDamage,

            double speedMultiplier,
            boolean disableSprint,
            boolean disableJump,
            boolean disableFlight,

            String onLogout
    ) {
        this.enabled = enabled;
        this.disabledWorlds = disabledWorlds;

        this.requireSneak = requireSneak;
        this.requireEmptyHand = requireEmptyHand;
        this.cooldownTicks = cooldownTicks;

        this.useDisplays = useDisplays;
        this.visualsUpdatePeriodTicks = visualsUpdatePeriodTicks;

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.scale = scale;

        this.blocksEnabled = blocksEnabled;
        this.maxPickupDistance = maxPickupDistance;
        this.maxPlaceDistance = maxPlaceDistance;
        this.allowDoubleChests = allowDoubleChests;
        this.allowedBlocks = allowedBlocks;

        this.mobsEnabled = mobsEnabled;
        this.allowedEntities = allowedEntities;
        this.disallowHostile = disallowHostile;
        this.disallowBosses = disallowBosses;
        this.disallowLeashed = disallowLeashed;
        this.disallowWithPassengers = disallowWithPassengers;

        this.combatLockEnabled = combatLockEnabled;
        this.combatLockTicksAfterDamage = combatLockTicksAfterDamage;

        this.speedMultiplier = speedMultiplier;
        this.disableSprint = disableSprint;
        this.disableJump = disableJump;
        this.disableFlight = disableFlight;

        this.onLogout = onLogout;
    }

    /**
     * Values are copied into fields at call time, so a configuration reload only takes effect
     * through a new call. The second argument of each getter is the value used when the key is
     * missing.
     */
    public static CarryConfig load(Plugin plugin) {
        // Every key is a dotted path below this one; for example, base + ".visuals.offset.y" reads
        // modules.carry_on.visuals.offset.y.
        String base = "modules.carry_on";

        boolean enabled = plugin.getConfig().getBoolean(base + ".enabled", true);

        // A missing key yields an empty list, and therefore no disabled worlds.
        Set<String> disabledWorlds = Set.copyOf(plugin.getConfig().getStringList(base + ".disabled_worlds"));

        boolean requireSneak = plugin.getConfig().getBoolean(base + ".require_sneak", true);
        boolean requireEmptyHand = plugin.getConfig().getBoolean(base + ".require_empty_hand", true);
        int cooldownTicks = plugin.getConfig().getInt(base + ".cooldown_ticks", 15);

        boolean useDisplays = plugin.getConfig().getBoolean(base + ".visuals.use_display_entities", true);
        int visualsUpdate = plugin.getConfig().getInt(base + ".visuals.update_period_ticks", 2);

        double offX = plugin.getConfig().getDouble(base + ".visuals.offset.x", 0.0);
        double offY = plugin.getConfig().getDouble(base + ".visuals.offset.y", 0.90);
        double offZ = plugin.getConfig().getDouble(base + ".visuals.offset.z", 0.65);
        // The cast keeps the nearest float, so a configured 0.95 is stored as a float
        // approximation.
        float scale = (float) plugin.getConfig().getDouble(base + ".visuals.scale", 0.95);

        // Blocks
        boolean blocksEnabled = plugin.getConfig().getBoolean(base + ".blocks.enabled", true);
        double maxPickup = plugin.getConfig().getDouble(base + ".blocks.max_pickup_distance", 4.0);
        double maxPlace = plugin.getConfig().getDouble(base + ".blocks.max_place_distance", 5.0);
        boolean allowDoubleChests = plugin.getConfig().getBoolean(base + ".blocks.allow_double_chests", false);

        // An EnumSet keeps the material membership checks cheap.
        EnumSet<Material> allowedBlocks = EnumSet.noneOf(Material.class);
        List<String> blockList = plugin.getConfig().getStringList(base + ".blocks.allowed_blocks");
        // An empty or missing list means the default set, not "no blocks allowed".
        if (blockList.isEmpty()) {
            allowedBlocks.add(Material.CHEST);
            allowedBlocks.add(Material.TRAPPED_CHEST);
            allowedBlocks.add(Material.BARREL);
            allowedBlocks.add(Material.FURNACE);
            allowedBlocks.add(Material.BLAST_FURNACE);
            allowedBlocks.add(Material.SMOKER);
            allowedBlocks.add(Material.FLOWER_POT);

            // Picks up every Material whose name ends in SHULKER_BOX, such as SHULKER_BOX and
            // RED_SHULKER_BOX, without listing each colour.
            for (Material m : Material.values()) {
                if (m.name().endsWith("SHULKER_BOX")) allowedBlocks.add(m);
            }
        } else {
            for (String s : blockList) {
                // Names must match the enum constant exactly, so CHEST works but chest throws and
                // is skipped silently; the list ["chest"] therefore leaves the set empty.
                try { allowedBlocks.add(Material.valueOf(s)); } catch (Exception ignored) {}
            }
        }

        // Entities
        boolean mobsEnabled = plugin.getConfig().getBoolean(base + ".mobs.enabled", true);

        EnumSet<EntityType> allowedEntities = EnumSet.noneOf(EntityType.class);
        List<String> entList = plugin.getConfig().getStringList(base + ".mobs.allowed_entities");
        // An empty or missing list again selects a fixed default set of animals.
        if (entList.isEmpty()) {
            allowedEntities.add(EntityType.CHICKEN);
            allowedEntities.add(EntityType.RABBIT);
            allowedEntities.add(EntityType.SHEEP);
            allowedEntities.add(EntityType.PIG);
            allowedEntities.add(EntityType.COW);
            allowedEntities.add(EntityType.WOLF);
            allowedEntities.add(EntityType.CAT);
        } else {
            for (String s : entList) {
                // Same exact-name parsing as the block list; invalid entity names are dropped
                // without a warning.
                try { allowedEntities.add(EntityType.valueOf(s)); } catch (Exception ignored) {}
            }
        }

        boolean disallowHostile = plugin.getConfig().getBoolean(base + ".mobs.disallow_hostile", true);
        boolean disallowBosses = plugin.getConfig().getBoolean(base + ".mobs.disallow_bosses", true);
        boolean disallowLeashed = plugin.getConfig().getBoolean(base + ".mobs.disallow_leashed", true);
        boolean disallowWithPassengers = plugin.getConfig().getBoolean(base + ".mobs.disallow_with_passengers", true);

        boolean combatLockEnabled = plugin.getConfig().getBoolean(base + ".mobs.combat_lock.enabled", true);
        int combatLockTicks = plugin.getConfig().getInt(base + ".mobs.combat_lock.lock_ticks_after_damage", 120);

        // Penalties
        double speedMultiplier = plugin.getConfig().getDouble(base + ".mobs.penalties.speed_multiplier", 0.80);
        boolean disableSprint = plugin.getConfig().getBoolean(base + ".mobs.penalties.disable_sprint", false);
        boolean disableJump = plugin.getConfig().getBoolean(base + ".mobs.penalties.disable_jump", false);
        boolean disableFlight = plugin.getConfig().getBoolean(base + ".mobs.penalties.disable_flight", true);

        String onLogout = plugin.getConfig().getString(base + ".safety.on_logout", "DROP");
        // Guarantees a non-null value before toUpperCase is called in the return below.
        if (onLogout == null) onLogout = "DROP";

        // Arguments follow the constructor's order; onLogout is upper-cased here, so drop in the
        // file becomes DROP.
        return new CarryConfig(
                enabled, disabledWorlds,
                requireSneak, requireEmptyHand, cooldownTicks,
                useDisplays, visualsUpdate,
                offX, offY, offZ, scale,

                blocksEnabled, maxPickup, maxPlace, allowDoubleChests, allowedBlocks,
                mobsEnabled, allowedEntities,
                disallowHostile, disallowBosses, disallowLeashed, disallowWithPassengers,
                combatLockEnabled, combatLockTicks,
                speedMultiplier, disableSprint, disableJump, disableFlight,

                onLogout.toUpperCase()
        );
    }

    /**
     * Case-sensitive exact match against the names loaded from disabled_worlds.
     */
    public boolean worldDisabled(String worldName) {
        return disabledWorlds.contains(worldName);
    }

    /**
     * This field is mutable and is not set by load, so it stays true unless a caller assigns it.
     */
    public boolean allowHostileMobs = true;
}
