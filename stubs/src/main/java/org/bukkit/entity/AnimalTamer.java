// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    UUID getUniqueId();
}
