// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    private ItemStack stack;

    public ItemDisplay(Location at) { super(EntityType.ITEM_DISPLAY, at); }

    public ItemStack getItemStack() { return stack == null ? null : stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack == null ? null : stack.clone(); }
}
