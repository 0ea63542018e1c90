/*
 * Base for the plugin tests. Each test gets a new Server and a new temporary data folder.
 * beforeLoad may write files there, then the plugin is loaded through the test class loader and
 * enabled. After the test the plugin is disabled, which closes its modules. The other helpers wrap
 * world, player, block, event and tick access, so tests read as short scenes.
 */
package draratec.logiccraft;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with LogicCraft loaded from its plugin.yml, as a server does, and
 * gives the tests a world, players, events and ticks.
 */
public abstract class ServerTest {
    /**
     * JUnit injects a new directory for each test, so no files carry over between tests.
     */
    @TempDir
    protected Path dataFolder;
    protected Server server;
    protected World world;
    protected LogicCraftPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server();
        world = server.getDefaultWorld();
        // Files written here exist when loadPlugin runs, so the plugin's first load sees them.
        beforeLoad();
        plugin = (LogicCraftPlugin) server.loadPlugin(getClass().getClassLoader(), dataFolder.toFile());
        server.enablePlugin(plugin);
    }

    @AfterEach
    void stopServer() {
        // Disabling after every test runs the modules' close, so no timers or listeners survive
        // into the next test.
        server.disablePlugin(plugin);
    }

    /** Runs before the plug-in loads: files in the data folder, other plug-ins. */
    protected void beforeLoad() throws Exception {}

    /** Sets config values, then restarts the modules as /lc reload does. */
    protected void configure(Object... pathsAndValues) {
        // Arguments are path and value pairs. Every even slot must be a String, and an odd count
        // makes i + 1 run past the array end.
        for (int i = 0; i < pathsAndValues.length; i += 2) plugin.getConfig().set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        // Modules read their settings in enable, so a value set here applies only after this
        // disable and enable cycle.
        plugin.modules().disableAll();
        plugin.modules().enableFromConfig();
    }

    protected Player join(String name, double x, double y, double z) {
        return server.join(name, new Location(world, x, y, z));
    }

    protected Block block(int x, int y, int z) { return world.getBlockAt(x, y, z); }

    protected Block set(int x, int y, int z, Material m) {
        Block b = block(x, y, z);
        b.setType(m);
        return b;
    }

    protected Block set(int x, int y, int z, BlockData data) {
        Block b = block(x, y, z);
        b.setBlockData(data);
        return b;
    }

    protected <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    protected PlayerInteractEvent rightClick(Player p, Block b, BlockFace face) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        // A null block becomes RIGHT_CLICK_AIR, and an empty hand is passed as a null item; the
        // event always comes from the main hand.
        return call(new PlayerInteractEvent(p, b == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, b, face, EquipmentSlot.HAND));
    }

    protected void ticks(int n) { server.ticks(n); }

    protected <T extends Entity> List<T> entities(Class<T> type) {
        // Only the default world's entities are listed, in its order, filtered and cast to the
        // requested type.
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    protected static String plain(String s) { return ChatColor.stripColor(s); }

    /**
     * The last message is returned with colour codes stripped, or null if the player got none, so
     * tests compare plain text.
     */
    protected static String last(List<String> texts) { return texts.isEmpty() ? null : plain(texts.get(texts.size() - 1)); }
}
