// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wolf extends LivingEntity implements Tameable {
    private AnimalTamer owner;

    public Wolf(Location at) { super(EntityType.WOLF, at); }

    @Override public AnimalTamer getOwner() { return owner; }
    @Override public void setOwner(AnimalTamer owner) { this.owner = owner; }
}
