// Stand-in for the Paper API (not the real one): a world of blocks (air where nothing is set),
// biomes, block entities and entities, which also records the sounds and particles played in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    /** A sound or particle played at a place; count is 1 for sounds. */
    public record Effect(Object kind, Location at, int count) {}

    /** The block entity data of a container: its live inventory, custom name and loot table. */
    public static final class Tile {
        public final Inventory inventory;
        public String customName;
        public LootTable lootTable;
        public long seed;

        Tile(Inventory inventory) { this.inventory = inventory; }
    }

    private static final BlockData AIR = Material.AIR.createBlockData();

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Map<Long, Biome> biomes = new HashMap<>();
    private final Map<Long, Tile> tiles = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Effect> sounds = new ArrayList<>();
    private final List<Effect> particles = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * Fixed at the overworld's defaults whatever the world; in the game, nether and end worlds run
     * from 0 to 256.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    /**
     * Reports every chunk as loaded; in the game this holds only for chunks currently in memory.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public BlockData dataAt(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), AIR); }

    /** Changing the material drops the block entity data of the old block. */
    public void setData(int x, int y, int z, BlockData data) {
        long k = key(x, y, z);
        if (dataAt(x, y, z).getMaterial() != data.getMaterial()) tiles.remove(k);
        if (data.getMaterial() == Material.AIR) blocks.remove(k);
        else blocks.put(k, data);
    }

    /** The block entity data of a container block, made on first use; null for other blocks. */
    public Tile tileAt(int x, int y, int z) {
        int size = switch (dataAt(x, y, z).getMaterial()) {
            case CHEST, TRAPPED_CHEST, BARREL, SHULKER_BOX, RED_SHULKER_BOX -> 27;
            case FURNACE, BLAST_FURNACE, SMOKER -> 3;
            case HOPPER, BREWING_STAND -> 5;
            case DISPENSER, DROPPER -> 9;
            case CHISELED_BOOKSHELF -> 6;
            default -> 0;
        };
        if (size == 0) return null;
        return tiles.computeIfAbsent(key(x, y, z), k -> new Tile(new Inventory(size,
                () -> (InventoryHolder) getBlockAt(x, y, z).getState(), new Location(this, x, y, z))));
    }

    public Biome getBiome(int x, int y, int z) { return biomes.getOrDefault(key(x, y, z), Biome.PLAINS); }

    public void setBiome(int x, int y, int z, Biome biome) { biomes.put(key(x, y, z), biome); }

    // ---- entities ----

    public void addEntity(Entity e) { entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }
    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e.isValid() && e.getBoundingBox().overlaps(box)) out.add(e);
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return getNearbyEntities(BoundingBox.of(at, x, y, z));
    }

    public Entity spawnEntity(Location at, EntityType type) {
        return switch (type) {
            case ITEM_DISPLAY -> new ItemDisplay(at);
            case EXPERIENCE_ORB -> new ExperienceOrb(at);
            case WOLF -> new Wolf(at);
            case ZOMBIE -> new Monster(type, at);
            case PLAYER, ITEM, FALLING_BLOCK -> throw new IllegalArgumentException("Cannot spawn " + type);
            default -> new LivingEntity(type, at);
        };
    }

    public FallingBlock spawnFallingBlock(Location at, BlockData data) { return new FallingBlock(at, data); }

    /** Spawns the item where asked and fires ItemSpawnEvent; a cancelled spawn removes it. */
    public Item dropItemNaturally(Location at, ItemStack stack) {
        Item item = new Item(at, stack);
        ItemSpawnEvent e = new ItemSpawnEvent(item);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) item.remove();
        return item;
    }

    // ---- sounds, particles, ray traces ----

    public void playSound(Location at, Sound sound, float volume, float pitch) { sounds.add(new Effect(sound, at.clone(), 1)); }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        particles.add(new Effect(particle, at.clone(), count));
    }

    /**
     * The data argument is dropped, and the offsets and extra are not kept; only kind, place and
     * count are recorded.
     */
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, T data) {
        spawnParticle(particle, at, count, dx, dy, dz, 0.0);
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz,
                                  double extra, T data) {
        spawnParticle(particle, at, count, dx, dy, dz, extra);
    }

    public List<Effect> getSounds() { return sounds; }
    public List<Effect> getParticles() { return particles; }

    /** The first block along the ray within the distance that is not air, LIGHT or a fluid. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector d = direction.clone().normalize();
        // Samples the ray every 0.05 blocks and treats every hit block as a full cube, so a ray
        // grazing a corner can miss; Bukkit traces exact block shapes.
        for (double t = 0; t <= maxDistance; t += 0.05) {
            Location at = start.clone().add(d.clone().multiply(t));
            Material m = at.getBlock().getType();
            if (!m.isAir() && m != Material.LIGHT && m != Material.WATER && m != Material.LAVA)
                return new RayTraceResult(at.getBlock());
        }
        return null;
    }
}
