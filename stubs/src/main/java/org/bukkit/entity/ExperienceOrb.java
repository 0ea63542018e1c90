// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    private int experience;

    public ExperienceOrb(Location at) { super(EntityType.EXPERIENCE_ORB, at); }

    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }
}
