// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class FallingBlock extends Entity {
    private final BlockData data;
    private boolean dropItem = true;
    private boolean hurtEntities;

    public FallingBlock(Location at, BlockData data) {
        super(EntityType.FALLING_BLOCK, at);
        this.data = data.clone();
    }

    public BlockData getBlockData() { return data.clone(); }
    public void setDropItem(boolean drop) { dropItem = drop; }
    public void setHurtEntities(boolean hurt) { hurtEntities = hurt; }
}
