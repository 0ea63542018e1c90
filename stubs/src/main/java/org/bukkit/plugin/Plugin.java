// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

public interface Plugin {
    String getName();
    File getDataFolder();
    YamlConfiguration getConfig();
    Logger getLogger();
}
