// Stand-in for the season plug-in's biome adapter (not the real one): it answers the original
// biome recorded for a place, in the 4-block cells that biomes are kept in.
package Draratec.aeternum.world;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.block.Biome;

public class BiomeSpoofAdapter {
    private final Map<String, Biome> original = new HashMap<>();

    private static String key(World world, int x, int y, int z) {
        return world.getName() + ":" + (x >> 2) + ":" + (y >> 2) + ":" + (z >> 2);
    }

    public void recordOriginal(World world, int x, int y, int z, Biome biome) { original.put(key(world, x, y, z), biome); }

    public Biome getOriginalBiomeApproxOrNull(World world, int x, int y, int z) { return original.get(key(world, x, y, z)); }
}
