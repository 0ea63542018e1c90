// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
