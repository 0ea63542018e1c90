// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
