// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit;

public enum Particle { ASH, BLOCK, BUBBLE, DRIPPING_WATER, DUST_PLUME, FLAME, SMOKE, SOUL_FIRE_FLAME }
