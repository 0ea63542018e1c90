// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public ItemMeta getItemMeta() { return Bukkit.getItemFactory().getItemMeta(type); }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Bukkit also compares durability and item meta; here only the type and the amount count.
     */
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.type == type && s.amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
