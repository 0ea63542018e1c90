// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit;

import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
    String getName();
}
