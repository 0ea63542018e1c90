// Stand-in for the Paper API (not the real one): the entity types LogicCraft and its tests name,
// with their sizes in blocks.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8), ITEM(0.25, 0.25), FALLING_BLOCK(0.98, 0.98), ITEM_DISPLAY(0, 0), EXPERIENCE_ORB(0.5, 0.5),
    PIG(0.9, 0.9), COW(0.9, 1.4), SHEEP(0.9, 1.3), CHICKEN(0.4, 0.7), RABBIT(0.4, 0.5), WOLF(0.6, 0.85),
    CAT(0.6, 0.7), ZOMBIE(0.6, 1.95), ENDER_DRAGON(16, 8), WITHER(0.9, 3.5);

    private final double width;
    private final double height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
}
