// Stand-in for the Paper API (not the real one): 36 slots and the held slot; the off hand stays empty.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(Player owner) { super(36, () -> owner, null); }

    /** The live stack in the held slot, or an AIR stack when it is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack it = getItem(heldSlot);
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    public ItemStack getItemInOffHand() { return new ItemStack(Material.AIR); }

    public void setHeldItemSlot(int slot) { heldSlot = slot; }
}
