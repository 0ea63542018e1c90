// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPhysicsEvent extends Event implements Cancellable {
    private final Block block;

    public BlockPhysicsEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
}
