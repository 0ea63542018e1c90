/*
 * Shows an action-bar hint for the block a player is looking at. enable starts one repeating
 * per-player job through FoliaScheduler. Each run ray-traces from the eyes up to the configured
 * range, gathers crop state from BlockStateHint and a tool from ToolHint, and fills the translated
 * format with the block name. The showing set links the scan and clearing: a player is marked when
 * a hint is sent, and a blank bar goes out only to marked players. close cancels the job and
 * queues that clear for every online player.
 */
package draratec.logiccraft.modules.ghosthud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.lang.Msg;
import draratec.logiccraft.util.Compat;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * Ghost HUD: action-bar hint when looking at blocks.
 * Shows block name, best tool and crop state.
 *
 * Performance:
 * - Throttled scanning (configurable tick_period)
 * - Only updates action bar when a target is found; clears only if previously shown
 *
 * Uses FoliaScheduler for per-player and entity execution.
 */
public final class GhostHudModule implements AutoCloseable {

    private final LogicCraftPlugin plugin;
    /**
     * Handle of the repeating job: null before enable, when a flag is off, and after close.
     */
    private ScheduledTask task;

    /**
     * Players whose action bar holds a hint right now; a concurrent set, since the per-player
     * callbacks and close all update it.
     */
    private final Set<UUID> showing = ConcurrentHashMap.newKeySet();

    public GhostHudModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.ghost_hud.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("modules.ghost_hud.actionbar.enabled", true)) return;

        // The ray length is at least 1 block, and the period at least 1 tick; with the default 5,
        // each player is scanned every 5 ticks.
        int range = Math.max(1, plugin.getConfig().getInt("modules.ghost_hud.actionbar.range_blocks", 5));
        int period = Math.max(1, plugin.getConfig().getInt("modules.ghost_hud.actionbar.tick_period", 5));

        // The first run comes after 20 ticks, then the callback runs for each online player every
        // period ticks.
        task = FoliaScheduler.forEachPlayerTimer(
                plugin,
                p -> {
                    // Offline or dead players get their hint cleared instead of a new scan.
                    if (!p.isOnline() || p.isDead()) {
                        clearIfShowing(p);
                        return;
                    }

                    World w = p.getWorld();
                    RayTraceResult hit = w.rayTraceBlocks(
                            p.getEyeLocation(),
                            p.getEyeLocation().getDirection(),
                            range
                    );

                    // Looking at air or past the range clears a hint that was shown.
                    if (hit == null || hit.getHitBlock() == null) {
                        clearIfShowing(p);
                        return;
                    }

                    Block b = hit.getHitBlock();
                    Material m = b.getType();

                    // State (crops)
                    BlockStateHint.State st = BlockStateHint.get(b);
                    String stateText = "";
                    // The percent is -1 for any block not handled as a crop, so stateText stays
                    // empty and shows as "-".
                    if (st.percent() >= 0) {
                        if (st.harvestable()) {
                            stateText = plugin.lang().tr(p, "ghosthud.state.harvestable");
                        } else {
                            stateText = Msg.apply(
                                    plugin.lang().tr(p, "ghosthud.state.growing"),
                                    Map.of("percent", String.valueOf(st.percent()))
                            );
                        }
                    }

                    // Best tool
                    ToolHint.ToolKey tool = ToolHint.bestTool(m);
                    // HAND, and any other value, maps to the hand key.
                    String toolKey = switch (tool) {
                        case PICKAXE -> "ghosthud.tool.pickaxe";
                        case AXE -> "ghosthud.tool.axe";
                        case SHOVEL -> "ghosthud.tool.shovel";
                        case HOE -> "ghosthud.tool.hoe";
                        case SHEARS -> "ghosthud.tool.shears";
                        default -> "ghosthud.tool.hand";
                    };
                    String toolText = plugin.lang().tr(p, toolKey);

                    // Prefer i18n localized block name; fallback to pretty enum
                    String blockName = plugin.lang().tr(p, "blocks." + m.name());
                    // A translation equal to its own key counts as missing, so for example OAK_LOG
                    // shows as Oak Log.
                    if (blockName.equals("blocks." + m.name())) {
                        blockName = pretty(m.name());
                    }

                    String fmt = plugin.lang().tr(p, "ghosthud.actionbar.format");
                    Map<String, String> vars = new HashMap<>();
                    vars.put("block", blockName);
                    vars.put("state", stateText.isBlank() ? "-" : stateText);
                    vars.put("tool", toolText);

                    // Variables are filled in before colour codes are translated, so codes inside
                    // translated names and states also apply.
                    String out = Msg.color(Msg.apply(fmt, vars));
                    Compat.actionBar(p, out);
                    // The player is marked after every send, so the next miss clears the bar.
                    showing.add(p.getUniqueId());
                },
                20L, period
        );
    }

    private void clearIfShowing(Player p) {
        // remove returns true only for a marked player, so repeated misses send nothing.
        if (showing.remove(p.getUniqueId())) {
            Compat.actionBar(p, "");
        }
    }

    private String pretty(String enumName) {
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
        // The job is cancelled and the handle dropped, so a second close leaves the task alone.
        if (task != null) task.cancel();
        task = null;

        // Clear each player's action bar on their entity scheduler
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each clear is queued on that player's own scheduler, and sends a blank bar only if
            // the player is still marked.
            FoliaScheduler.entityRun(plugin, p, () -> clearIfShowing(p));
        }
    }
}
