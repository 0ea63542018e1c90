// Stand-in for the Paper API (not the real one): the console prints what it is sent, without
// colour codes; it holds every permission.
package org.bukkit.command;

import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(String message) {
        System.out.println(ChatColor.stripColor(message));
    }
}
