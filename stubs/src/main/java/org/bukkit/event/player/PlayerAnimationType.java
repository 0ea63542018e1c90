// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING }
