// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.block;

public enum Biome { PLAINS, DESERT, DARK_FOREST, SNOWY_PLAINS }
