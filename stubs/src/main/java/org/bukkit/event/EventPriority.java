// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event;

public enum EventPriority { LOWEST, NORMAL, HIGH, HIGHEST, MONITOR }
