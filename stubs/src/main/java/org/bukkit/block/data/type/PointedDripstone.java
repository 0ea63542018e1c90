// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;

public interface PointedDripstone extends Waterlogged {
    BlockFace getVerticalDirection();
}
