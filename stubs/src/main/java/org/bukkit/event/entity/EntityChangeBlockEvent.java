// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Block block;
    private final BlockData to;

    public EntityChangeBlockEvent(Entity entity, Block block, BlockData to) {
        this.entity = entity;
        this.block = block;
        this.to = to;
    }

    public Entity getEntity() { return entity; }
    public Block getBlock() { return block; }
    public BlockData getBlockData() { return to; }
}
