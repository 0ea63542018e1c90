// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface Chest extends Directional, Waterlogged {
    enum Type { SINGLE, LEFT, RIGHT }

    Type getType();
    void setType(Type type);
}
