// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard { FIXED }

    protected Display(EntityType type, Location at) { super(type, at); }

    // Nothing is rendered here, so how a display looks is not kept.
    public void setBillboard(Billboard billboard) {}
    public void setTransformation(Transformation transformation) {}
    public void setShadowRadius(float radius) {}
    public void setShadowStrength(float strength) {}
}
