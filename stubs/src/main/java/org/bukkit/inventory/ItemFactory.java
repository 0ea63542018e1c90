// Stand-in for the Paper API (not the real one): item meta here carries no data.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemFactory {
    public ItemMeta getItemMeta(Material material) { return material.isAir() ? null : new ItemMeta() {}; }
}
