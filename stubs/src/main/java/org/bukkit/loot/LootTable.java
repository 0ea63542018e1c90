// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.loot;

import org.bukkit.NamespacedKey;

public interface LootTable {
    NamespacedKey getKey();
}
