// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    public ItemDisplay(Location at) { super(EntityType.ITEM_DISPLAY, at); }

    // Nothing is rendered here, so the shown item is not kept.
    public void setItemStack(ItemStack stack) {}
}
