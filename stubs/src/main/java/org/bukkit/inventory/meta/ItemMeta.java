// Stand-in for the Paper API (not the real one): item meta here carries no data.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
