/*
 * Shows a title with the biome name when a player crosses into a different biome. On enable, if
 * the config flag is on, it makes one reflective attempt to find an optional biome adapter and
 * then registers itself for events. Join records the starting biome. Each move into a new block
 * compares the display biome with the last one recorded, then passes disabled-world and cooldown
 * checks before building the localized, coloured title and subtitle. Quit and close drop the
 * per-player state in both maps, and close also unregisters the listener.
 */
package draratec.logiccraft.modules.ghosthud;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.lang.Msg;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Biome title module.
 *
 * Shows title/subtitle when a player moves into a different biome.
 * Prevents spam by respecting a cooldown (in ticks).
 */
public final class BiomeTitleModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;

    /**
     * Last display-biome enum name per player, set on join and on each biome change; it only
     * detects a change and does not gate titles.
     */
    private final Map<UUID, String> lastBiome = new ConcurrentHashMap<>();
    /**
     * Wall-clock millis of the last title sent per player; a missing entry counts as 0, so the
     * cooldown never holds back the first title after a join.
     */
    private final Map<UUID, Long> lastShownMs = new ConcurrentHashMap<>();

    /**
     * Config prefix for every key this module reads, such as modules.biome_title.cooldown_ticks.
     */
    private static final String BASE = "modules.biome_title";

    public BiomeTitleModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // When the flag is off, neither the hook nor the listener is set up, so none of the
        // handlers ever run.
        if (!plugin.getConfig().getBoolean(BASE + ".enabled", true)) return;

        // The hook runs before registration, so the first join and move already use the adapter if
        // one was found.
        tryHookAeternumSeasons();

        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Recording the biome at join means a player gets no title for the biome they log in to;
        // the first title comes on the first change.
        Biome b = resolveDisplayBiome(p.getLocation());
        lastBiome.put(p.getUniqueId(), b.name());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // Removing both entries keeps the maps limited to online players, and a rejoin starts
        // fresh.
        lastBiome.remove(uuid);
        lastShownMs.remove(uuid);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (e.getTo() == null) return;
        // Moves inside the same block, such as turning the head, return before any config read or
        // biome lookup.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
                && e.getFrom().getBlockY() == e.getTo().getBlockY()
                && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) {
            return;
        }

        Player p = e.getPlayer();

        // world gating
        for (String w : plugin.getConfig().getStringList(BASE + ".disabled_worlds")) {
            // World names match case-insensitively, and the list is read from config again on
            // every move into a new block.
            if (p.getWorld().getName().equalsIgnoreCase(w)) return;
        }

        Biome biome = resolveDisplayBiome(e.getTo());
        String biomeName = biome.name();

        String prev = lastBiome.get(p.getUniqueId());
        // A null previous value (no join recorded) never equals a name, so it counts as a change.
        if (biomeName.equals(prev)) return;
        // The new biome is stored before the cooldown check, so a change the cooldown suppresses
        // is not shown later; only a move into yet another biome can bring a title.
        lastBiome.put(p.getUniqueId(), biomeName);

        // cooldown gating
        int cooldownTicks = Math.max(0, plugin.getConfig().getInt(BASE + ".cooldown_ticks", 80));
        long now = System.currentTimeMillis();
        long last = lastShownMs.getOrDefault(p.getUniqueId(), 0L);
        // Ticks convert at 50 ms each: the default 80 gives 4000 ms, so a change 3 s after the
        // last title is skipped; a config value of 0 or below turns the cooldown off.
        if (cooldownTicks > 0 && (now - last) < (cooldownTicks * 50L)) return;
        lastShownMs.put(p.getUniqueId(), now);

        // text
        String sub = plugin.lang().tr(p, "biome.subtitle." + biomeName);
        // A translation equal to its own key is treated as missing, and the generic subtitle is
        // used instead.
        if (sub.equals("biome.subtitle." + biomeName)) {
            sub = plugin.lang().tr(p, "biome.subtitle_default");
        }

        // Legacy colour code per biome, keyed by enum name, defaulting to &f.
        String color = plugin.getConfig().getString(BASE + ".colors." + biomeName, "&f");
        // Title timings are in ticks, and negative config values are clamped to 0.
        int fadeIn = Math.max(0, plugin.getConfig().getInt(BASE + ".fade_in_ticks", 10));
        int stay = Math.max(0, plugin.getConfig().getInt(BASE + ".stay_ticks", 35));
        int fadeOut = Math.max(0, plugin.getConfig().getInt(BASE + ".fade_out_ticks", 10));

        String title = biomeTitleText(p, biomeName, color);
        // The subtitle is always prefixed with &7 before colour codes are translated.
        String subtitle = Msg.color("&7" + sub);

        p.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    /**
     * Resolves the biome to display: the original biome reported by the Aeternum adapter when hooked,
     * otherwise (or when the adapter gives no biome) the actual block biome.
     */
    private Biome resolveDisplayBiome(Location loc) {
        // Block biome at the location, returned as is when no adapter is hooked and used as the
        // fallback otherwise.
        Biome current = loc.getBlock().getBiome(); // actual block biome

        // Both the instance and the method must be set, because the hook clears the method when it
        // finds no instance.
        if (biomeSpoofAdapter == null || mGetOriginalBiomeApproxOrNull == null) {
            // No Aeternum -> normal behaviour
            return current;
        }

        try {
            // BiomeSpoofAdapter.getOriginalBiomeApproxOrNull(world, x, y, z)
            Object res = mGetOriginalBiomeApproxOrNull.invoke(
                    biomeSpoofAdapter,
                    loc.getWorld(),
                    loc.getBlockX(),
                    loc.getBlockY(),
                    loc.getBlockZ()
            );

            // A null result or any non-Biome value falls through to the block biome.
            if (res instanceof Biome b) return b;

            // No biome from the adapter -> use current biome
            return current;
        } catch (Throwable ignored) {
            return current;
        }
    }

    /**
     * Reflection-hook Aeternum BiomeSpoofAdapter (no hard dependency), attempted only once.
     * We try (in order):
     *  1) any method that RETURNS BiomeSpoofAdapter (invoke on providing plugin)
     *  2) any field of type BiomeSpoofAdapter (reads providing plugin)
     *
     * Then caches:
     * - biomeSpoofAdapter instance
     * - Method getOriginalBiomeApproxOrNull(World,int,int,int)
     */
    private Object biomeSpoofAdapter = null;
    /**
     * Both stay null unless tryHookAeternumSeasons finds an instance; no other method writes them.
     */
    private Method mGetOriginalBiomeApproxOrNull = null;
    /**
     * Set on the first attempt, so a failed hook is not retried for this module instance.
     */
    private boolean aeternumHookTried = false;

    private void tryHookAeternumSeasons() {
        if (aeternumHookTried) return;
        aeternumHookTried = true;

        try {
            // Fails when the adapter class is not present
            Class<?> adapterClass =
                    Class.forName("Draratec.aeternum.world.BiomeSpoofAdapter");

            // The method is resolved before any instance is searched for; if the class or method
            // is absent, the outer catch leaves both fields null.
            mGetOriginalBiomeApproxOrNull =
                    adapterClass.getMethod("getOriginalBiomeApproxOrNull", World.class, int.class, int.class, int.class);

            // --- 1) Look for a plugin instance method returning BiomeSpoofAdapter ---
            for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
                // An exception from one plugin skips the rest of that plugin's methods and moves
                // on to the next plugin.
                try {
                    // getMethods lists public methods, inherited ones included; only no-argument
                    // methods returning the adapter type or a subtype are invoked, and the first
                    // non-null result across plugins wins.
                    for (Method m : pl.getClass().getMethods()) {
                        if (m.getParameterCount() != 0) continue;
                        if (!adapterClass.isAssignableFrom(m.getReturnType())) continue;

                        Object inst = m.invoke(pl);
                        if (inst != null) {
                            biomeSpoofAdapter = inst;
                            Bukkit.getLogger().info("[LogicCraft] Hooked BiomeSpoofAdapter via method on " + pl.getName());
                            return;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // --- 2) Look for a plugin field of type BiomeSpoofAdapter ---
            for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
                try {
                    // getDeclaredFields sees only fields declared on the plugin's own class,
                    // private ones included, which setAccessible opens for reading.
                    for (Field f : pl.getClass().getDeclaredFields()) {
                        if (!adapterClass.isAssignableFrom(f.getType())) continue;
                        f.setAccessible(true);
                        Object inst = f.get(pl);
                        if (inst != null) {
                            biomeSpoofAdapter = inst;
                            Bukkit.getLogger().info("[LogicCraft] Hooked BiomeSpoofAdapter via field on " + pl.getName());
                            return;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Found method but no instance => nothing to use
            mGetOriginalBiomeApproxOrNull = null;

        } catch (Throwable ignored) {
            // Reached when the class or method cannot be loaded, or when plugin enumeration itself
            // throws.
            biomeSpoofAdapter = null;
            mGetOriginalBiomeApproxOrNull = null;
        }
    }

    /**
     * The title is the translated name under biomes.<ENUM> if one exists, otherwise the prettified
     * enum name, prefixed with the colour code before colour codes are translated.
     */
    private String biomeTitleText(Player p, String biomeName, String legacyColor) {
        String override = plugin.lang().tr(p, "biomes." + biomeName);
        if (!override.equals("biomes." + biomeName)) {
            return Msg.color(legacyColor + override);
        }
        return Msg.color(legacyColor + pretty(biomeName));
    }

    private String pretty(String enumName) {
        // Example: DARK_FOREST splits into dark and forest and becomes Dark Forest; empty parts
        // from doubled underscores are skipped, and trim drops the trailing space.
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (s.isBlank()) continue;
            sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    @Override
    public void close() {
        // Unregistering first stops new events before the per-player state is cleared.
        HandlerList.unregisterAll(this);
        lastBiome.clear();
        lastShownMs.clear();
    }
}
