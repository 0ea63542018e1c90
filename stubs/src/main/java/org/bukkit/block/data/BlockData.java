// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();
}
