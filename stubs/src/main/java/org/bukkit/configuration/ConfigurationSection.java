// Stand-in for the Paper API (not the real one): nested sections under dotted paths, with
// optional defaults and typed getters.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A concrete class in this stub, while Bukkit declares ConfigurationSection as an interface. Each
 * section keeps its values in its own LinkedHashMap, and a dotted path walks down through the
 * nested sections.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    private Object find(String path) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection c)) return null;
            s = c;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    /** The value here, else the default's, else null. */
    public Object get(String path) {
        Object v = find(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    public boolean contains(String path) { return get(path) != null; }

    /** Sets a value, making the sections on the way; a section or map is copied in, null removes. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection)) s.map.put(parts[i], new ConfigurationSection());
            s = (ConfigurationSection) s.map.get(parts[i]);
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            s.map.remove(last);
        } else if (value instanceof ConfigurationSection || value instanceof Map<?, ?>) {
            ConfigurationSection copy = new ConfigurationSection();
            Map<?, ?> from = value instanceof ConfigurationSection c ? c.map : (Map<?, ?>) value;
            from.forEach((k, v) -> copy.set(String.valueOf(k), v));
            s.map.put(last, copy);
        } else {
            s.map.put(last, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return getConfigurationSection(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection c ? c : null;
    }

    /** The keys here; deep adds every nested path, "a", "a.b", "a.b.c". */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof ConfigurationSection c) for (String sub : c.getKeys(true)) out.add(k + "." + sub);
        });
        return out;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Every non-null element is turned into text here, nested lists and maps included; Bukkit
        // keeps only strings and primitive wrappers.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    /** Plain nested maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection c ? c.toMap() : v));
        return out;
    }
}
