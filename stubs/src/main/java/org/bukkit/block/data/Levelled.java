// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();
    void setLevel(int level);
}
