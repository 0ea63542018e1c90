// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {
    void setAxis(Axis axis);
}
