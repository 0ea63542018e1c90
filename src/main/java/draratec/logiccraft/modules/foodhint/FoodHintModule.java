/*
 * Shows an action-bar hint with the hunger and saturation values of the edible item a player holds
 * or has just eaten. Hold changes and hand swaps call forceUpdate on the player's scheduler,
 * eating opens a keep window directly, and a per-player timer calls tickPlayer, which resends
 * while the window lasts and clears the player's state once it ends. Four concurrent maps keyed by
 * player UUID hold the window end tick, the last food material, a hash of the last shown state and
 * the last sent text. Food values come from the item's meta via reflection, then the material's
 * default meta, then FoodTable. Nothing is registered or scheduled until enable runs, and close
 * undoes both.
 */
package draratec.logiccraft.modules.foodhint;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.lang.Msg;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class FoodHintModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;
    private ScheduledTask task;

    /**
     * Tick number from plugin.getTick() up to which the hint stays; tickPlayer shows it only while
     * now < until.
     */
    private final Map<UUID, Integer> showUntilTick = new ConcurrentHashMap<>();
    /**
     * Last food material seen; forceUpdate stores AIR when the hand holds no food, which
     * tickPlayer treats like no entry.
     */
    private final Map<UUID, Material> lastMat = new ConcurrentHashMap<>();

    // skip redundant updates
    private final Map<UUID, Integer> lastStateHash = new ConcurrentHashMap<>();
    /**
     * Coloured text last delivered; written only after sendActionBar returns true, so a failed
     * send is retried on the next change.
     */
    private final Map<UUID, String> lastSent = new ConcurrentHashMap<>();

    public FoodHintModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // When disabled, no listener or timer exists, so task stays null and close only clears
        // maps.
        if (!plugin.getConfig().getBoolean("modules.food_hint.enabled", true)) return;

        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Period is floored at 2 ticks, so a configured 0 or 1 becomes 2.
        int period = Math.max(2, plugin.getConfig().getInt("modules.food_hint.tick_period", 10));
        task = FoliaScheduler.forEachPlayerTimer(plugin, p -> {
            // Read on every run, so toggling show_on_hold needs no restart; while false the timer
            // neither refreshes nor expires windows, including eat windows.
            if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_hold", true)) return;
            tickPlayer(p);
        }, 1L, period);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_hold", true)) return;
        // The held-slot event fires before the slot changes, so the main hand is read inside the
        // scheduled task rather than here.
        FoliaScheduler.entityRun(plugin, e.getPlayer(), () -> forceUpdate(e.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_hold", true)) return;
        FoliaScheduler.entityRun(plugin, e.getPlayer(), () -> forceUpdate(e.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEat(PlayerItemConsumeEvent e) {
        if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_eat", true)) return;

        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        // Non-food items leave all state untouched.
        FoodInfo info = getFoodInfo(e.getItem());
        if (info == null) return;

        int eatKeepTicks = plugin.getConfig().getInt("modules.food_hint.eat_keep_ticks", 40);
        // Example: at tick 1000 with the default 40 the hint lasts until 1040; unlike
        // hold_keep_ticks this value is not clamped.
        showUntilTick.put(id, plugin.getTick() + eatKeepTicks);
        // Remembering the eaten material lets tickPlayer keep showing its values after the last
        // item is consumed and the hand is empty.
        lastMat.put(id, e.getItem().getType());

        sendHint(p, e.getItem(), info);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the player's entries in all four maps so they do not hold departed players.
        cleanup(e.getPlayer().getUniqueId());
    }

    private void tickPlayer(Player p) {
        UUID id = p.getUniqueId();
        int now = plugin.getTick();

        Integer until = showUntilTick.get(id);
        // With until 1040, tick 1039 still shows and tick 1040 falls to cleanup; no entry also
        // cleans up.
        if (until != null && now < until) {
            ItemStack it = p.getInventory().getItemInMainHand();
            FoodInfo info = getFoodInfo(it);

            // For a non-food hand only FoodTable is consulted for the remembered material, and
            // clearing it makes the display item come from lastMat.
            if (info == null) {
                it = null;
                Material last = lastMat.get(id);
                if (last != null && last != Material.AIR) info = FoodTable.lookup(last);
            }
            if (info == null) {
                cleanup(id);
                return;
            }

            int hunger = p.getFoodLevel();
            // Scaled by 10 and rounded, so 7.2 becomes 72 and changes under 0.05 do not count.
            int sat10 = Math.round(p.getSaturation() * 10f);
            // Hunger is not in the text but is hashed, so eating or starving still triggers a
            // rebuild; a repeated hash returns before sendHint.
            int stateHash = Objects.hash(info.hashCode(), hunger, sat10);

            if (Objects.equals(lastStateHash.get(id), stateHash)) return;
            lastStateHash.put(id, stateHash);

            // With no food in hand the remembered material supplies the name, and APPLE is used
            // only when none is stored.
            ItemStack displayItem = (it != null && !it.getType().isAir())
                    ? it
                    : new ItemStack(lastMat.getOrDefault(id, Material.APPLE));

            sendHint(p, displayItem, info);
        } else {
            cleanup(id);
        }
    }

    private void forceUpdate(Player p) {
        UUID id = p.getUniqueId();
        int now = plugin.getTick();

        ItemStack it = p.getInventory().getItemInMainHand();
        FoodInfo info = getFoodInfo(it);

        // The hold window is at least 10 ticks whatever the config says.
        int holdKeepTicks = Math.max(10, plugin.getConfig().getInt("modules.food_hint.hold_keep_ticks", 40));

        // Storing AIR instead of removing lastMat, and dropping the window, makes the next
        // tickPlayer find no window and call cleanup.
        if (info == null) {
            showUntilTick.remove(id);
            lastMat.put(id, Material.AIR);
            lastStateHash.remove(id);
            lastSent.remove(id);
            return;
        }

        showUntilTick.put(id, now + holdKeepTicks);
        lastMat.put(id, it.getType());
        // Clearing the hash stops the next tick from skipping the newly held item.
        lastStateHash.remove(id);
        sendHint(p, it, info);
    }

    private void sendHint(Player p, ItemStack it, FoodInfo info) {
        final UUID id = p.getUniqueId();

        // gains (bar shows gain only)
        int gainFood = Math.max(0, Math.min(20, info.nutrition));
        String foodBar = makeBar(gainFood, 20, "&e");

        float curSat = Math.max(0f, Math.min(20f, p.getSaturation()));
        // This bar shows the player's current saturation, not the food's gain: 7.4 rounds to 7
        // filled cells.
        int curSatBar = Math.max(0, Math.min(20, Math.round(curSat)));
        String satBar = makeBar(curSatBar, 20, "&6");

        boolean forceConfig = plugin.getConfig().getBoolean("modules.food_hint.force_config_text", false);

        // toggles
        boolean showFoodGain = plugin.getConfig().getBoolean("modules.food_hint.parts.show_food_gain", true);
        boolean showSatGain = plugin.getConfig().getBoolean("modules.food_hint.parts.show_sat_gain", true);
        boolean showFoodBar = plugin.getConfig().getBoolean("modules.food_hint.parts.show_food_bar", true);
        boolean showSatNow = plugin.getConfig().getBoolean("modules.food_hint.parts.show_player_sat", true);
        boolean showSatBar = plugin.getConfig().getBoolean("modules.food_hint.parts.show_player_sat_bar", true);
        boolean showName = plugin.getConfig().getBoolean("modules.food_hint.parts.show_name", true);

        boolean debugPrefix = plugin.getConfig().getBoolean("modules.food_hint.debug_prefix", false);

        String fmt = null;
        if (!forceConfig) {
            fmt = plugin.lang().tr(p, "food_hint.format");
            // A translator returning the key itself is treated as a missing translation, so the
            // config text is used.
            if (fmt != null && fmt.equals("food_hint.format")) fmt = null;
        }
        if (fmt == null) {
            fmt = plugin.getConfig().getString("modules.food_hint.text",
                    "{food}  {sat}  {bar}  &8|  {psat} {satbar}  {name}");
        }

        // replace tokens
        String foodGain = showFoodGain ? ("&e+" + formatHungerIcons(info.nutrition) + "🍗") : "";
        String satGain = showSatGain ? ("&6+" + formatSatIcons(info.nutrition, info.saturation) + "✨") : "";
        String bar = showFoodBar ? foodBar : "";
        String psat = showSatNow ? ("&6SAT:" + trim1(curSat)) : "";
        String psatBar = showSatBar ? satBar : "";
        String name = showName ? ("&7" + pretty(it.getType().name())) : "";

        // Tokens absent from the format are ignored, and disabled parts are replaced by empty
        // strings.
        String msg = fmt
                .replace("{food}", foodGain)
                .replace("{sat}", satGain)
                .replace("{bar}", bar)
                .replace("{psat}", psat)
                .replace("{satbar}", psatBar)
                .replace("{name}", name);

        // clean up spaces when disabled
        msg = msg.replaceAll("\\s{2,}", " ").trim();

        if (debugPrefix) msg = "&8[FH]&r " + msg;

        String colored = Msg.color(msg);
        String last = lastSent.get(id);
        // Compared after colouring, so identical output from a changed state is not resent.
        if (colored.equals(last)) return;

        if (sendActionBar(p, colored)) lastSent.put(id, colored);
    }

    /**
     * Draws total cells, the first filled ones in colorCode and the rest grey; filled above total
     * fills every cell.
     */
    private String makeBar(int filled, int total, String colorCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("&8[");
        for (int i = 0; i < total; i++) {
            if (i < filled) sb.append(colorCode).append("▮");
            else sb.append("&7▯");
        }
        sb.append("&8]");
        return sb.toString();
    }

    private boolean sendActionBar(Player p, String legacyColored) {
        if (legacyColored == null) legacyColored = "";
        try {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(legacyColored));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Food meta read via reflection, falling back to the built-in table
    private FoodInfo getFoodInfo(ItemStack item) {
        if (item == null) return null;
        Material m = item.getType();
        // Air and non-edible materials return before any reflection runs.
        if (m.isAir() || !m.isEdible()) return null;

        FoodInfo viaMeta = tryFoodFromMeta(item.getItemMeta());
        if (viaMeta != null) return viaMeta;

        // The material's default meta covers stacks whose own meta carries no food data.
        ItemMeta base = Bukkit.getItemFactory().getItemMeta(m);
        FoodInfo viaBase = tryFoodFromMeta(base);
        if (viaBase != null) return viaBase;

        return FoodTable.lookup(m);
    }

    private FoodInfo tryFoodFromMeta(ItemMeta meta) {
        if (meta == null) return null;
        try {
            // Methods are looked up by name at runtime; where they are missing the exception path
            // returns null and the next source is tried.
            Method hasFood = meta.getClass().getMethod("hasFood");
            boolean ok = (boolean) hasFood.invoke(meta);
            if (!ok) return null;

            Method getFood = meta.getClass().getMethod("getFood");
            Object food = getFood.invoke(meta);
            if (food == null) return null;

            // The cast unboxes only an Integer, while saturation goes through Number so any
            // numeric return type works.
            int nutrition = (int) food.getClass().getMethod("getNutrition").invoke(food);
            float saturation = ((Number) food.getClass().getMethod("getSaturation").invoke(food)).floatValue();

            return new FoodInfo(nutrition, saturation);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private record FoodInfo(int nutrition, float saturation) {
    }

    // fallback table
    private static final class FoodTable {
        /**
         * Materials not listed give null from lookup, which callers treat as non-food.
         */
        private static final Map<Material, FoodInfo> MAP = new EnumMap<>(Material.class);

        static {
            MAP.put(Material.APPLE, new FoodInfo(4, 2.4f));
            MAP.put(Material.BREAD, new FoodInfo(5, 6.0f));
            MAP.put(Material.COOKED_BEEF, new FoodInfo(8, 12.8f));
            MAP.put(Material.COOKED_CHICKEN, new FoodInfo(6, 7.2f));
            MAP.put(Material.COOKED_PORKCHOP, new FoodInfo(8, 12.8f));
            MAP.put(Material.COOKED_MUTTON, new FoodInfo(6, 9.6f));
            MAP.put(Material.COOKED_RABBIT, new FoodInfo(5, 6.0f));
            MAP.put(Material.COOKED_COD, new FoodInfo(5, 6.0f));
            MAP.put(Material.COOKED_SALMON, new FoodInfo(6, 9.6f));
            MAP.put(Material.BAKED_POTATO, new FoodInfo(5, 6.0f));
            MAP.put(Material.CARROT, new FoodInfo(3, 3.6f));
            MAP.put(Material.GOLDEN_CARROT, new FoodInfo(6, 14.4f));
            MAP.put(Material.MELON_SLICE, new FoodInfo(2, 1.2f));
            MAP.put(Material.PUMPKIN_PIE, new FoodInfo(8, 4.8f));
            MAP.put(Material.COOKIE, new FoodInfo(2, 0.4f));
            MAP.put(Material.BEETROOT, new FoodInfo(1, 1.2f));
            MAP.put(Material.BEETROOT_SOUP, new FoodInfo(6, 7.2f));
            MAP.put(Material.MUSHROOM_STEW, new FoodInfo(6, 7.2f));
            MAP.put(Material.RABBIT_STEW, new FoodInfo(10, 12.0f));
        }

        static FoodInfo lookup(Material m) {
            return MAP.get(m);
        }
    }

    /**
     * "COOKED_BEEF" becomes "Cooked Beef"; empty pieces from doubled underscores are skipped.
     */
    private String pretty(String enumName) {
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (s.isBlank()) continue;
            sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    private String trim1(float v) {
        // Rounds to one decimal and drops a trailing ".0": 4.0 gives "4", 6.44 gives "6.4".
        float r = Math.round(v * 10f) / 10f;
        if (Math.abs(r - (int) r) < 0.0001f) return String.valueOf((int) r);
        return String.valueOf(r);
    }

    private void cleanup(UUID id) {
        showUntilTick.remove(id);
        lastMat.remove(id);
        lastStateHash.remove(id);
        lastSent.remove(id);
    }

    @Override
    public void close() {
        // Nulling after cancel means a second close leaves the task alone.
        if (task != null) task.cancel();
        task = null;
        showUntilTick.clear();
        lastMat.clear();
        lastStateHash.clear();
        lastSent.clear();
        // After unregistering, hold, swap, eat and quit events no longer reach this module.
        HandlerList.unregisterAll(this);
    }

    private String formatHungerIcons(int nutritionPoints) {
        // nutrition: 20 = full, 1 icon = 2 points
        float icons = nutritionPoints / 2.0f;
        return trim1(icons);
    }

    private String formatSatIcons(int nutritionPoints, float satPoints) {
        // The table and the food component both give saturation in points: 1 icon = 2 points.
        float icons = satPoints / 2.0f;
        return trim1(icons);
    }
}
