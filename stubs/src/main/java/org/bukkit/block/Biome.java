// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block;

public enum Biome { PLAINS, DESERT, FOREST, DARK_FOREST, SNOWY_PLAINS, TAIGA, JUNGLE, SAVANNA, BADLANDS, SWAMP, OCEAN, RIVER }
