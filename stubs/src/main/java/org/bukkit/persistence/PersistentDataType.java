// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    Class<C> getComplexType();

    PersistentDataType<String, String> STRING = () -> String.class;
}
