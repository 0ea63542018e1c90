// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();
    void setAge(int age);
    int getMaximumAge();
}
