// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block;

import org.bukkit.loot.Lootable;

public interface Chest extends Container, Lootable {
}
