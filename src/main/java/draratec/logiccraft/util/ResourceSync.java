/*
 * Brings the plugin's config.yml and language YAML files in the data folder up to date with the
 * copies bundled in the jar. Every key the bundled file has and the user file lacks is added,
 * while the user's existing values are kept. syncConfig merges and then reloads the plugin config.
 * syncLang copies or merges each file listed in lang/manifest.txt, then merges any .yml already in
 * the lang folder that also exists in the jar. Both routes end in mergeYaml, which writes a file
 * only when at least one key was added.
 */
package draratec.logiccraft.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ResourceSync {

    private ResourceSync() {}

    public static void syncConfig(JavaPlugin plugin) {
        File data = plugin.getDataFolder();
        if (!data.exists()) data.mkdirs();

        File target = new File(data, "config.yml");
        // If config.yml is absent on disk, the merge starts from an empty configuration and writes
        // out all bundled keys. The reload after it makes getConfig() return the merged content.
        mergeYaml(plugin, "config.yml", target);
        plugin.reloadConfig();
    }

    public static void syncLang(JavaPlugin plugin) {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists()) langDir.mkdirs();

        // Lee la lista de idiomas embebidos en el jar
        List<String> manifest = readManifest(plugin, "lang/manifest.txt");

        // A) Archivos conocidos por manifest
        for (String fileName : manifest) {
            String resPath = "lang/" + fileName;
            File target = new File(langDir, fileName);

            // Missing files are copied byte for byte with saveResource, keeping the bundled
            // comments and layout. Existing files only receive missing keys, through mergeYaml.
            if (!target.exists()) {
                plugin.saveResource(resPath, false);
            } else {
                mergeYaml(plugin, resPath, target);
            }
        }

        // B) Si existe lang/xx.yml en el jar (aunque no esté en manifest) también se mergea
        File[] ymls = langDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles gives null if the folder cannot be listed. A file that is also in the manifest
        // is merged again here, but that pass finds no missing key, so it does not save again.
        if (ymls != null) {
            for (File f : ymls) {
                String resPath = "lang/" + f.getName();
                if (hasResource(plugin, resPath)) {
                    mergeYaml(plugin, resPath, f);
                }
            }
        }
    }

    private static void mergeYaml(JavaPlugin plugin, String resourcePath, File targetFile) {
        // Si NO existe en el jar, NO hacemos nada
        if (!hasResource(plugin, resourcePath)) return;

        // When the target does not exist, this stays empty, so every bundled key counts as
        // missing.
        YamlConfiguration user = new YamlConfiguration();
        try {
            if (targetFile.exists()) user.load(targetFile);
        } catch (Exception e) {
            // A user file that does not parse is left as it is, not replaced by the defaults.
            plugin.getLogger().warning("[Sync] No pude leer: " + targetFile.getAbsolutePath() + " -> " + e.getMessage());
            return;
        }
        YamlConfiguration def = new YamlConfiguration();

        // requireNonNull turns a resource that disappeared after hasResource into an exception,
        // which is caught and logged below like a parse failure.
        try (InputStream in = plugin.getResource(resourcePath);
             InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)) {
            def.load(reader);
        } catch (Exception e) {
            plugin.getLogger().warning("[Sync] No pude leer resource: " + resourcePath + " -> " + e.getMessage());
            return;
        }

        boolean changed = false;

        // deep=true para traer keys anidadas también
        for (String path : def.getKeys(true)) {
            // Only missing paths are set; a path the user already has is left as it is, even with
            // a different value or type. For example, bundled {a: 1, b: 2} and user {a: 5} give
            // {a: 5, b: 2}.
            if (!user.contains(path)) {
                user.set(path, def.get(path));
                changed = true;
            }
        }

        // Saving rewrites the whole file through YamlConfiguration, so it only happens when a key
        // was added.
        if (changed) {
            try {
                user.save(targetFile);
                plugin.getLogger().info("[Sync] " + targetFile.getName() + " actualizado (keys nuevas añadidas)");
            } catch (IOException e) {
                plugin.getLogger().warning("[Sync] No pude guardar: " + targetFile.getAbsolutePath() + " -> " + e.getMessage());
            }
        }
    }

    private static boolean hasResource(JavaPlugin plugin, String resourcePath) {
        // The stream is only opened to see whether the jar has the file, so it is closed at once.
        try (InputStream in = plugin.getResource(resourcePath)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static List<String> readManifest(JavaPlugin plugin, String manifestResourcePath) {
        InputStream in = plugin.getResource(manifestResourcePath);
        // Without a manifest in the jar the list is empty, and only the folder scan in syncLang
        // adds language files.
        if (in == null) return Collections.emptyList();

        List<String> out = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are trimmed, so "  es.yml " yields es.yml, and blank lines and lines
                // starting with '#' are skipped. If a read fails, the names read up to that point
                // are still returned.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                out.add(line);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Sync] No pude leer manifest: " + e.getMessage());
        }
        return out;
    }
}
