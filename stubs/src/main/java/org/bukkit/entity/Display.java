// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private Transformation transformation;
    private float shadowRadius;
    private float shadowStrength;

    protected Display(EntityType type, Location at) { super(type, at); }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public void setShadowRadius(float radius) { shadowRadius = radius; }
    public void setShadowStrength(float strength) { shadowStrength = strength; }
}
