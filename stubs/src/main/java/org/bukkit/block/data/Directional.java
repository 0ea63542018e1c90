// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data;

import java.util.Set;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
    void setFacing(BlockFace facing);
    Set<BlockFace> getFaces();
}
