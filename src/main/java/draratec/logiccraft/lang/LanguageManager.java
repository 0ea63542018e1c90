/*
 * Loads every .yml file in the plugin's lang folder into an immutable map, keyed by the file name
 * without its extension, and resolves translated strings for players. A lookup tries the player's
 * own locale when per-player language is on, then the configured default, then the configured
 * fallback. loadAll swaps the whole map in with a single volatile write. Readers therefore see
 * either the old set or the new one, never a partly filled map.
 */
package draratec.logiccraft.lang;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.ResourceSync;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {
  private final LogicCraftPlugin plugin;
  private volatile Map<String, YamlConfiguration> langs = Map.of();

  public LanguageManager(LogicCraftPlugin plugin) {
    this.plugin = plugin;
  }

  public void loadAll() {
    ResourceSync.syncLang(plugin);
    File langDir = new File(plugin.getDataFolder(), "lang");
    if (!langDir.exists()) langDir.mkdirs();

    // listFiles returns null when the folder cannot be listed, and that case leaves no languages
    // loaded.
    File[] files = langDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
    if (files == null) {
      langs = Map.of();
      return;
    }

    Map<String, YamlConfiguration> loaded = new HashMap<>();
    for (File f : files) {
      // Cuts off the four characters of the extension. The filter is case-insensitive, so
      // "es_MX.YML" also gives the id "es_MX".
      String id = f.getName().substring(0, f.getName().length() - 4); // remove .yml
      loaded.put(id, YamlConfiguration.loadConfiguration(f));
    }
    this.langs = Map.copyOf(loaded);
  }

  public String getLangId(Player p) {
    boolean perPlayer = plugin.getConfig().getBoolean("language.per_player", true);
    if (!perPlayer || p == null) {
      return plugin.getConfig().getString("language.default", "es_MX");
    }
    String raw = p.getLocale(); // ejemplo: es_MX  en_US  pt_BR
    if (raw == null || raw.isBlank()) {
      return plugin.getConfig().getString("language.default", "es_MX");
    }
    // Normaliza: es-MX -> es_MX
    String normalized = raw.replace('-', '_');
    // Si viene completo (xx_yy) lo llevamos a xx_YY; si viene corto, se deja igual
    String[] parts = normalized.split("_", 2);
    if (parts.length == 2) {
      normalized = parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
    }
    return normalized;
  }

  public String tr(Player p, String key) {
    String v = get(p, key);
    // When no language has the key, the key itself is returned, so callers never get null from tr.
    return v != null ? v : key;
  }

  /**
   * The same lookup order as tr, but null where no language has the key, so that callers can
   * apply their own fallback.
   */
  public String get(Player p, String key) {
    String id = getLangId(p);
    String fallback = plugin.getConfig().getString("language.fallback", "en_US");
    String def = plugin.getConfig().getString("language.default", "es_MX");

    // Example: if the player's id is "pt_BR" and no pt_BR file is loaded, getFrom returns null.
    // The lookup then moves to the default, and after that to the fallback.
    String v = getFrom(id, key);
    if (v == null) v = getFrom(def, key);
    if (v == null) v = getFrom(fallback, key);
    return v;
  }

  private String getFrom(String id, String key) {
    YamlConfiguration y = langs.get(id);
    if (y == null) return null;
    return y.getString(key);
  }

  public boolean hasLang(String id) {
    return langs.containsKey(id);
  }
}
