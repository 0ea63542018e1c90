// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * The parents and breeder are typed as Entity here, while Bukkit types them as LivingEntity; this
 * event carries no bred-with item and no experience.
 */
public class EntityBreedEvent extends Event implements Cancellable {
    private final LivingEntity child;
    private final Entity mother;
    private final Entity father;
    private final Entity breeder;

    public EntityBreedEvent(LivingEntity child, Entity mother, Entity father, Entity breeder) {
        this.child = child;
        this.mother = mother;
        this.father = father;
        this.breeder = breeder;
    }

    public LivingEntity getEntity() { return child; }
    public Entity getMother() { return mother; }
    public Entity getFather() { return father; }
    public Entity getBreeder() { return breeder; }
}
