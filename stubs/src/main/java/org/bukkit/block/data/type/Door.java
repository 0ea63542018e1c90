// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;

public interface Door extends Directional, Openable {
    enum Hinge { LEFT, RIGHT }

    Hinge getHinge();
}
