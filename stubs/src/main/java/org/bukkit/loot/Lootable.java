// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.loot;

public interface Lootable {
    LootTable getLootTable();
    void setLootTable(LootTable table);
    long getSeed();
    void setSeed(long seed);
}
