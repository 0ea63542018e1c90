// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class FallingBlock extends Entity {
    private final BlockData data;

    public FallingBlock(Location at, BlockData data) {
        super(EntityType.FALLING_BLOCK, at);
        this.data = data.clone();
    }

    public BlockData getBlockData() { return data.clone(); }
    // A falling block never lands or hits anyone here, so these change nothing.
    public void setDropItem(boolean drop) {}
    public void setHurtEntities(boolean hurt) {}
}
