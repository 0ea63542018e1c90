// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {
    Block getBlock();
    Location getLocation();
    boolean update(boolean force, boolean applyPhysics);
}
