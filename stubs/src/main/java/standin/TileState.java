// Stand-in for the game server's block states (not the real one): a plain state, a container
// state whose inventory is the block's live one, and a chest state that makes one double chest
// with a neighbour chest of the same facing and the other of the LEFT and RIGHT types.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

public class TileState implements BlockState {
    protected final Block block;

    protected TileState(Block block) { this.block = block; }

    public static BlockState of(Block b) {
        World.Tile tile = b.getWorld().tileAt(b.getX(), b.getY(), b.getZ());
        if (tile == null) return new TileState(b);
        return b.getType() == Material.CHEST || b.getType() == Material.TRAPPED_CHEST
                ? new OfChest(b, tile) : new OfContainer(b, tile);
    }

    @Override public Block getBlock() { return block; }
    @Override public Location getLocation() { return block.getLocation(); }
    /**
     * Writes nothing and returns true whatever the arguments; Bukkit's update writes the state to
     * the block and returns false when force is false and the block's type has changed.
     */
    @Override public boolean update(boolean force, boolean applyPhysics) { return true; }

    /** Name and loot table are a snapshot until update(); the inventory is live. */
    public static class OfContainer extends TileState implements Container, Lootable {
        protected final World.Tile tile;
        private String customName;
        private LootTable lootTable;
        private long seed;

        OfContainer(Block block, World.Tile tile) {
            super(block);
            this.tile = tile;
            this.customName = tile.customName;
            this.lootTable = tile.lootTable;
            this.seed = tile.seed;
        }

        @Override public Inventory getInventory() { return tile.inventory; }
        @Override public String getCustomName() { return customName; }
        @Override public void setCustomName(String name) { customName = name; }
        @Override public LootTable getLootTable() { return lootTable; }
        @Override public void setLootTable(LootTable table) { lootTable = table; }
        @Override public long getSeed() { return seed; }
        @Override public void setSeed(long seed) { this.seed = seed; }

        /**
         * Ignores force and applyPhysics and fails only when the tile is gone, whereas Bukkit with
         * force false also fails when the block type has changed.
         */
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            World.Tile now = block.getWorld().tileAt(block.getX(), block.getY(), block.getZ());
            if (now == null) return false;
            now.customName = customName;
            now.lootTable = lootTable;
            now.seed = seed;
            return true;
        }
    }

    public static final class OfChest extends OfContainer implements Chest {
        OfChest(Block block, World.Tile tile) { super(block, tile); }

        @Override
        public Inventory getInventory() {
            if (!(block.getBlockData() instanceof org.bukkit.block.data.type.Chest d)
                    || d.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return tile.inventory;
            boolean left = d.getType() == org.bukkit.block.data.type.Chest.Type.LEFT;
            Block other = block.getRelative(left ? clockwise(d.getFacing()) : clockwise(d.getFacing()).getOppositeFace());
            if (other.getType() != block.getType() || !(other.getBlockData() instanceof org.bukkit.block.data.type.Chest o)
                    || o.getFacing() != d.getFacing() || o.getType() == d.getType()
                    || o.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return tile.inventory;
            return (left ? new DoubleChest(block, other) : new DoubleChest(other, block)).getInventory();
        }

        private static BlockFace clockwise(BlockFace f) {
            return switch (f) {
                case NORTH -> BlockFace.EAST; case EAST -> BlockFace.SOUTH; case SOUTH -> BlockFace.WEST; default -> BlockFace.NORTH;
            };
        }
    }
}
