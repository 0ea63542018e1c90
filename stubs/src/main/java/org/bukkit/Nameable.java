// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit;

public interface Nameable {
    String getCustomName();
    void setCustomName(String name);
}
