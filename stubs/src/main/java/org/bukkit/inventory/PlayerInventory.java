// Stand-in for the Paper API (not the real one): 36 slots, the held slot and the off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private int heldSlot;
    private ItemStack offHand;

    public PlayerInventory(Player owner) { super(36, () -> owner, null); }

    /** The live stack in the held slot, or an AIR stack when it is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack it = getItem(heldSlot);
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

    public ItemStack getItemInOffHand() { return offHand == null ? new ItemStack(Material.AIR) : offHand; }

    public void setItemInOffHand(ItemStack item) { offHand = item; }

    public void setHeldItemSlot(int slot) { heldSlot = slot; }
}
