// Stand-in for the Paper API (not the real one): what the stand-in server reads of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) { yaml = new Yaml().load(in); }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }

    /** A command's aliases, given in plugin.yml as one name or a list. */
    public List<String> getAliases(String command) {
        Map<String, Object> c = getCommands().get(command);
        Object a = c == null ? null : c.get("aliases");
        if (a instanceof List<?> l) return l.stream().map(String::valueOf).toList();
        return a == null ? List.of() : List.of(String.valueOf(a));
    }
}
