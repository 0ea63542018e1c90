// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;

    public RayTraceResult(Vector hitPosition, Block hitBlock) {
        this.hitPosition = hitPosition;
        this.hitBlock = hitBlock;
    }

    public Block getHitBlock() { return hitBlock; }
}
