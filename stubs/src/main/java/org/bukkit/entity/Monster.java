// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends LivingEntity {
    public Monster(EntityType type, Location at) { super(type, at); }
}
