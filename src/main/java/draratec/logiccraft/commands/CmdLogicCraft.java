package draratec.logiccraft.commands;

import java.util.Map;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.lang.Msg;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /logiccraft (alias /lc). "reload" needs logiccraft.admin; anything else answers the usage.
 */
public final class CmdLogicCraft implements CommandExecutor {
  private static final String PERM_ADMIN = "logiccraft.admin";

  private final LogicCraftPlugin plugin;

  public CmdLogicCraft(LogicCraftPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length == 0 || !args[0].equalsIgnoreCase("reload")) {
      send(sender, "command.usage", label);
      return true;
    }
    if (!sender.hasPermission(PERM_ADMIN)) {
      send(sender, "command.no_permission", label);
      return true;
    }
    plugin.reloadAll();
    // Sent after the reload, so the answer already comes from the reloaded language files.
    send(sender, "command.reloaded", label);
    return true;
  }

  private void send(CommandSender sender, String key, String label) {
    // The console has no locale of its own and gets the default language.
    Player p = sender instanceof Player pl ? pl : null;
    String text = plugin.lang().tr(p, "prefix") + plugin.lang().tr(p, key);
    sender.sendMessage(Msg.color(Msg.apply(text, Map.of("label", label))));
  }
}
