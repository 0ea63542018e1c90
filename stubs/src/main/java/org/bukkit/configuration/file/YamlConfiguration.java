// Stand-in for the Paper API (not the real one): a ConfigurationSection read and written with
// SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {

    /** An empty configuration when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        if (!file.exists()) return y;
        try {
            y.load(file);
        } catch (IOException e) {
            Bukkit.getLogger().warning("Cannot load " + file + ": " + e.getMessage());
        }
        return y;
    }

    /** Throws when the file is missing or is not valid YAML. */
    public void load(File file) throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(r);
        }
    }

    public void load(Reader reader) throws IOException {
        Object root;
        try {
            root = new Yaml().load(reader);
        } catch (YAMLException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (root instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(toMap(), w);
        }
    }
}
