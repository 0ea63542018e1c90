// Stand-in for the Paper API (not the real one): a fixed number of slots; empty ones are null.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Inventory {
    private final ItemStack[] items;
    private final Supplier<InventoryHolder> holder;
    private final Location location;
    private final List<Player> viewers = new ArrayList<>();

    public Inventory(int size, Supplier<InventoryHolder> holder, Location location) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.location = location;
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }

    /** Air and empty stacks leave the slot empty. */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        // Each stack returned here is a copy, so changing it leaves the inventory as it was;
        // Bukkit's contents mirror the slots, so edits to them write through.
        for (int i = 0; i < out.length; i++) out[i] = getItem(i) == null ? null : getItem(i).clone();
        return out;
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > getSize()) throw new IllegalArgumentException("Invalid inventory size; expected " + getSize() + " or less");
        for (int i = 0; i < getSize(); i++) setItem(i, i < contents.length && contents[i] != null ? contents[i].clone() : null);
    }

    public ItemStack[] getStorageContents() { return getContents(); }
    public void setStorageContents(ItemStack[] contents) { setContents(contents); }

    public void clear() {
        for (int i = 0; i < getSize(); i++) setItem(i, null);
    }

    public List<Player> getViewers() { return viewers; }
    public InventoryHolder getHolder() { return holder.get(); }
    public Location getLocation() { return location == null ? null : location.clone(); }
}
