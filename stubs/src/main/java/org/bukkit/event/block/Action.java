// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
