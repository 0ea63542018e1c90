// Stand-in for the Paper API (not the real one): the holder of a double chest's 54 slots, the
// left half's first.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class DoubleChest implements InventoryHolder {
    private final Block left;
    private final Block right;

    public DoubleChest(Block left, Block right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() { return (InventoryHolder) left.getState(); }
    public InventoryHolder getRightSide() { return (InventoryHolder) right.getState(); }

    @Override
    public Inventory getInventory() {
        Inventory l = left.getWorld().tileAt(left.getX(), left.getY(), left.getZ()).inventory;
        Inventory r = right.getWorld().tileAt(right.getX(), right.getY(), right.getZ()).inventory;
        // A fresh view over both halves on each call, not a DoubleChestInventory, so casting it to
        // one fails.
        return new Inventory(0, () -> this, left.getLocation()) {
            @Override public int getSize() { return l.getSize() + r.getSize(); }
            @Override public ItemStack getItem(int i) { return i < l.getSize() ? l.getItem(i) : r.getItem(i - l.getSize()); }

            @Override
            public void setItem(int i, ItemStack item) {
                if (i < l.getSize()) l.setItem(i, item);
                else r.setItem(i - l.getSize(), item);
            }

            @Override
            public List<Player> getViewers() {
                List<Player> all = new ArrayList<>(l.getViewers());
                all.addAll(r.getViewers());
                return all;
            }
        };
    }
}
