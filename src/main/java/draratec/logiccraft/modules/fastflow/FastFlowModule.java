/*
 * Pushes players along flowing water. enable starts a per-player timer through FoliaScheduler
 * every tick_period ticks (at least 1, default 2). Each run of tickPlayer reads the water level at
 * the player's feet, adds up unit vectors toward downstream neighbours and adds push (default
 * 0.06) along that normalized direction to the velocity. The timer is the only state, and close
 * cancels it.
 */
package draratec.logiccraft.modules.fastflow;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Fast flow: flowing water carries players faster along its current.
 */
public final class FastFlowModule implements AutoCloseable {

    private static final String BASE = "modules.fast_flow";
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final LogicCraftPlugin plugin;
    private ScheduledTask task;

    public FastFlowModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean(BASE + ".enabled", true)) return;

        // A tick_period of 0 or below becomes 1, so the timer always gets a positive period.
        int period = Math.max(1, plugin.getConfig().getInt(BASE + ".tick_period", 2));
        task = FoliaScheduler.forEachPlayerTimer(plugin, this::tickPlayer, period, period);
    }

    private void tickPlayer(Player p) {
        for (String w : plugin.getConfig().getStringList(BASE + ".disabled_worlds")) {
            if (p.getWorld().getName().equalsIgnoreCase(w)) return;
        }

        Block feet = p.getLocation().getBlock();
        if (feet.getType() != Material.WATER || !(feet.getBlockData() instanceof Levelled water)) return;
        // A source (0) and falling water (8 and up) do not push.
        int level = water.getLevel();
        if (level < 1 || level > 7) return;

        // The current runs toward water of a higher level, and toward open, dry space.
        Vector current = new Vector();
        for (BlockFace side : SIDES) {
            Block n = feet.getRelative(side);
            // A neighbour is downstream if it is water with a higher level or a passable non-water
            // block. Example: feet at level 2, east water at level 3, west at level 1, north
            // stone, south air gives east (1,0,0) plus south (0,0,1) = (1,0,1).
            boolean downstream = n.getType() == Material.WATER
                    ? n.getBlockData() instanceof Levelled nl && nl.getLevel() > level
                    : n.isPassable();
            if (downstream) current.add(new Vector(side.getModX(), 0, side.getModZ()));
        }
        // Opposite pulls cancel out: no current, no push.
        if (current.lengthSquared() < 1.0E-6) return;

        double push = plugin.getConfig().getDouble(BASE + ".push", 0.06);
        // Continuing the example, (1,0,1) normalizes to about (0.707,0,0.707), and times 0.06 adds
        // about 0.042 to both x and z; the push stacks on the current velocity every period.
        p.setVelocity(p.getVelocity().add(current.normalize().multiply(push)));
    }

    @Override
    public void close() {
        // Setting the field to null makes a second close do nothing.
        if (task != null) task.cancel();
        task = null;
    }
}
