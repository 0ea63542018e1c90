// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageEvent;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private boolean ai = true;
    private boolean collidable = true;
    private Entity leashHolder;

    public LivingEntity(EntityType type, Location at) { super(type, at); }

    public void setAI(boolean ai) { this.ai = ai; }
    public boolean hasAI() { return ai; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public boolean isCollidable() { return collidable; }
    // Nothing despawns here.
    public void setRemoveWhenFarAway(boolean remove) {}
    public boolean isLeashed() { return leashHolder != null; }
    public boolean setLeashHolder(Entity holder) { leashHolder = holder; return true; }
    /**
     * Any attribute is created on its first request here, while Bukkit returns null for an
     * attribute the entity does not have.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, a -> new AttributeInstance()); }

    public Location getEyeLocation() {
        return getLocation().add(0, getType() == EntityType.PLAYER ? 1.62 : getType().getHeight() * 0.85, 0);
    }

    /** Fires EntityDamageEvent; health is not kept here. */
    public void damage(double amount) {
        Bukkit.getPluginManager().callEvent(new EntityDamageEvent(this));
    }
}
