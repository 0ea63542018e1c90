// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeInstance {
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers); }
    public void addModifier(AttributeModifier m) { modifiers.add(m); }
    public void removeModifier(AttributeModifier m) { modifiers.remove(m); }
}
