// Stand-in for the season plug-in (not the real one): it only hands out its biome adapter.
package Draratec.aeternum;

import Draratec.aeternum.world.BiomeSpoofAdapter;
import org.bukkit.plugin.java.JavaPlugin;

public class SeasonsStandInPlugin extends JavaPlugin {
    private final BiomeSpoofAdapter adapter = new BiomeSpoofAdapter();

    public BiomeSpoofAdapter getBiomeSpoofAdapter() { return adapter; }
}
