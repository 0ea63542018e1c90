// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Block hitBlock;

    public RayTraceResult(Block hitBlock) { this.hitBlock = hitBlock; }

    public Block getHitBlock() { return hitBlock; }
}
