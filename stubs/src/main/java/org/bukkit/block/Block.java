// Stand-in for the Paper API (not the real one): a place in a stand-in world; its data lives in
// the World.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import standin.TileState;

public class Block {
    private static final Set<String> PASSABLE = Set.of("WATER", "LAVA", "LIGHT", "SHORT_GRASS", "POPPY", "COBWEB",
            "VINE", "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH",
            "TORCHFLOWER_CROP", "PITCHER_CROP", "GLOW_LICHEN");

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }
    public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }
    public org.bukkit.block.Biome getBiome() { return world.getBiome(x, y, z); }

    public void setType(Material type) { setType(type, true); }

    /** Physics is not simulated here, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, type.createBlockData()); }

    public void setBlockData(BlockData data) { setBlockData(data, true); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data.clone()); }

    public BlockState getState() { return TileState.of(this); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** Air, fluids, LIGHT, plants and torches. */
    public boolean isPassable() {
        Material m = getType();
        // Judged by material name, not by collision shape as in the game, so any block not named
        // here counts as solid.
        return m.isAir() || PASSABLE.contains(m.name()) || m.name().endsWith("TORCH");
    }

    /** One item of the block's own item form; nothing from air, fluids or LIGHT. */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        // The tool is ignored, so a wrong or empty tool still yields the item; the game's drops
        // follow the block's loot table and the tool used.
        Material m = getType();
        if (m.isAir() || m == Material.WATER || m == Material.LAVA || m == Material.LIGHT) return List.of();
        Material item = switch (m) {
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT;
            case COCOA -> Material.COCOA_BEANS;
            case SWEET_BERRY_BUSH -> Material.SWEET_BERRIES;
            default -> m;
        };
        return List.of(new ItemStack(item));
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    @Override public String toString() { return "Block{" + getType() + " at " + x + "," + y + "," + z + "}"; }
}
