// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder, Nameable {
}
