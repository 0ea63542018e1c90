// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}
