// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.attribute;

import java.util.UUID;

public class AttributeModifier {
    public enum Operation { MULTIPLY_SCALAR_1 }

    private final UUID uuid;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
}
