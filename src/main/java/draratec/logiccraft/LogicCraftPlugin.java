/*
 * Runs the plugin's start-up and shutdown. On enable it prints a console banner, prepares the
 * config and language resources, and starts a repeating task that advances a shared tick counter.
 * It then builds the language and module managers and registers the logiccraft command. Modules
 * read the counter through nowTick to time their cooldowns. onDisable closes the modules before it
 * stops the counter. reloadAll re-reads the config and languages, then tears down the running
 * modules and builds them again from the new settings.
 */
package draratec.logiccraft;

import draratec.logiccraft.commands.CmdLogicCraft;
import draratec.logiccraft.lang.LanguageManager;
import draratec.logiccraft.modules.ModuleManager;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ResourceSync;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class LogicCraftPlugin extends JavaPlugin {
  private LanguageManager lang;
  private ModuleManager modules;

  /**
   * Volatile so that module tasks on other threads see the latest value. Only the timer lambda
   * below writes it.
   */
  private volatile int tick = 0;
  private ScheduledTask tickTask;

  /**
   * Reloj global (ticks) controlado por el plugin.
   */
  public int getTick() {
    return tick;
  }

  @Override
  public void onEnable() {
    String version = getDescription().getVersion();

    Bukkit.getConsoleSender().sendMessage("");
    Bukkit.getConsoleSender().sendMessage(" §b  _                 _        §3____        ");
    Bukkit.getConsoleSender().sendMessage(" §b | |    ___   __ _ (_) ___  §3/ ___|_ __  ");
    Bukkit.getConsoleSender().sendMessage(" §b | |   / _ \\ / _` || |/ __|§3| |   | '__| ");
    Bukkit.getConsoleSender().sendMessage(" §b | |__| (_) | (_| || | (__ §3| |___| |    ");
    Bukkit.getConsoleSender().sendMessage(" §b |_____\\___/ \\__, ||_|\\___| §3\\____|_|    ");
    Bukkit.getConsoleSender().sendMessage(" §b             |___/                         ");
    Bukkit.getConsoleSender().sendMessage(" §8 > §7Estado: §aActivado correctamente");
    Bukkit.getConsoleSender().sendMessage(" §8 > §7Versión: §b" + version);
    Bukkit.getConsoleSender().sendMessage(" §8 > §7Soporte: §3PixelMaple");
    Bukkit.getConsoleSender().sendMessage("");

    // Config
    saveDefaultConfig();
    ResourceSync.syncConfig(this);
    ResourceSync.syncLang(this);

    // Ticker global (1 tick)
    tickTask = FoliaScheduler.globalTimer(this, () -> {
      tick++;
      // Wraps to 0 on reaching Integer.MAX_VALUE, so the counter never becomes negative.
      if (tick == Integer.MAX_VALUE) tick = 0;
    }, 1L, 1L);

    // Language
    lang = new LanguageManager(this);
    lang.loadAll();

    // Modules
    modules = new ModuleManager(this);
    modules.enableFromConfig();

    // Commands
    getCommand("logiccraft").setExecutor(new CmdLogicCraft(this));

    getLogger().info("Scheduler mode: " + FoliaScheduler.mode());
    getLogger().info("LogicCraftt enabled.");
  }

  @Override
  public void onDisable() {
    // The null checks cover the case where onEnable ended before these fields were assigned.
    if (modules != null) modules.disableAll();
    if (tickTask != null) tickTask.cancel();
    getLogger().info("LogicCraftt disabled.");
  }

  public int nowTick() { return tick; }

  /**
   * Order matters here: reloadConfig must run before lang.loadAll and enableFromConfig, because
   * both read getConfig and would otherwise see the old values.
   */
  public void reloadAll() {
    ResourceSync.syncConfig(this);
    ResourceSync.syncLang(this);
    reloadConfig();
    lang.loadAll();
    // Closing first is required because enableFromConfig only appends new instances to the running
    // list.
    modules.disableAll();
    modules.enableFromConfig();
  }

  public LanguageManager lang() { return lang; }
  public ModuleManager modules() { return modules; }
}
