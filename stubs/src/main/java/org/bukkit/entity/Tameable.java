// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

public interface Tameable {
    AnimalTamer getOwner();
    void setOwner(AnimalTamer owner);
}
