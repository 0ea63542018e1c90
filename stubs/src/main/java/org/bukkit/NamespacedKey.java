// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    /** "ns:key", or "key" in the minecraft namespace; null when either part is not valid. */
    public static NamespacedKey fromString(String s) {
        int i = s.indexOf(':');
        try {
            return i < 0 ? new NamespacedKey("minecraft", s) : new NamespacedKey(s.substring(0, i), s.substring(i + 1));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override public String toString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
}
