// Stand-in for the game server (not the real one): it holds worlds, players and plug-ins, runs
// ticks that drive every scheduler, delivers events and dispatches commands. None of the game's
// own mechanics (physics, mob AI, vanilla block reactions) is rebuilt.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import standin.BlockDatas;

public class Server {
    private final Thread primary = Thread.currentThread();
    private final Logger logger = Logger.getLogger("Server");
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final RegionScheduler regionScheduler = new RegionScheduler();
    private final ItemFactory itemFactory = new ItemFactory();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public Server() {
        Bukkit.setServer(this);
        addWorld("world");
    }

    public Logger getLogger() { return logger; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    public RegionScheduler getRegionScheduler() { return regionScheduler; }
    public ItemFactory getItemFactory() { return itemFactory; }
    public boolean isPrimaryThread() { return Thread.currentThread() == primary; }

    // Every region belongs to the one tick thread here.
    public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
    public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    public boolean isOwnedByCurrentRegion(World world, int x, int y, int z) { return isPrimaryThread(); }

    public BlockData createBlockData(String data) { return BlockDatas.parse(data); }

    /** Every key names a loot table here; the table holds no items. */
    public LootTable getLootTable(NamespacedKey key) { return () -> key; }

    // ---- worlds and players ----

    public World addWorld(String name) {
        World w = new World(name);
        worlds.put(name, w);
        return w;
    }

    public World getDefaultWorld() { return worlds.values().iterator().next(); }

    public Player join(String name, Location at) {
        Player p = new Player(name, at);
        players.put(p.getUniqueId(), p);
        knownNames.put(p.getUniqueId(), name);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        players.remove(p.getUniqueId());
        p.remove();
    }

    /**
     * Returns a snapshot copy in join order; Bukkit gives a read-only live view that follows later
     * joins and quits.
     */
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public Player getPlayer(UUID id) { return players.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) return online;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
        };
    }

    public Entity getEntity(UUID id) {
        for (World w : worlds.values())
            for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    // ---- ticks and schedulers ----

    /** One scheduled task of any scheduler; an entity task retires when its entity is gone. */
    public final class Task implements ScheduledTask, BukkitTask {
        private final Plugin plugin;
        private final Consumer<? super Task> action;
        private final Entity entity;
        private final Runnable retired;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Consumer<? super Task> action, long delay, long period, Entity entity, Runnable retired) {
            this.plugin = plugin;
            this.action = action;
            this.entity = entity;
            this.retired = retired;
            this.period = period;
            this.due = currentTick + Math.max(1L, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    /** Returns null, as Paper does, when the entity of an entity task is already gone. */
    public Task schedule(Plugin plugin, Consumer<? super Task> action, long delay, long period, Entity entity, Runnable retired) {
        if (entity != null && !entity.isValid()) return null;
        Task t = new Task(plugin, action, delay, period, entity, retired);
        tasks.add(t);
        return t;
    }

    public void tick() {
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.cancelled) {
                tasks.remove(t);
            } else if (t.entity != null && !t.entity.isValid()) {
                tasks.remove(t);
                if (t.retired != null) t.retired.run();
            } else if (t.due <= currentTick) {
                try {
                    t.action.accept(t);
                } catch (Throwable ex) {
                    logger.log(Level.SEVERE, "A task threw an exception", ex);
                }
                if (t.period > 0 && !t.cancelled) t.due = currentTick + t.period;
                else tasks.remove(t);
            }
        }
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    // ---- plug-ins and commands ----

    /** Loads the plug-in that plugin.yml of this class loader names; the data folder defaults to plugins/<name>. */
    public JavaPlugin loadPlugin(ClassLoader loader, File dataFolder) throws Exception {
        PluginDescriptionFile d;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            d = new PluginDescriptionFile(in);
        }
        JavaPlugin p = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
        p.init(this, d, dataFolder != null ? dataFolder : new File("plugins", d.getName()), loader);
        // Only the bare name and its aliases are registered, lower-cased; Bukkit also accepts the
        // plugin-name-prefixed form such as plugin:command, which reports as unknown here.
        for (String name : d.getCommands().keySet()) {
            PluginCommand c = new PluginCommand();
            commands.put(name.toLowerCase(Locale.ROOT), c);
            for (String alias : d.getAliases(name)) commands.put(alias.toLowerCase(Locale.ROOT), c);
        }
        pluginManager.addPlugin(p);
        return p;
    }

    public void enablePlugin(JavaPlugin p) { p.setEnabled(true); }

    /** Disables the plug-in, then cancels its tasks and drops its listeners, as Bukkit does. */
    public void disablePlugin(JavaPlugin p) {
        p.setEnabled(false);
        for (Task t : tasks) if (t.plugin == p) t.cancel();
        pluginManager.unregisterAll(p);
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand cmd = getPluginCommand(parts[0]);
        // A command with no executor set counts as unknown here; in Bukkit a plugin command's
        // executor defaults to its owning plugin, so the plugin's own onCommand would run.
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        // Returns the executor's own result, with no permission check and no usage message;
        // Bukkit's dispatch returns true once a command is found and prints the usage when the
        // executor returns false.
        return cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** What a player's tab key offers for the buffer, after TabCompleteEvent. */
    public List<String> tabComplete(Player p, String buffer) {
        // The event starts with an empty list, so completions come only from listeners, whereas
        // the server would first fill it with its own suggestions.
        TabCompleteEvent e = new TabCompleteEvent(p, buffer, new ArrayList<>());
        pluginManager.callEvent(e);
        return e.isCancelled() ? List.of() : e.getCompletions();
    }
}
