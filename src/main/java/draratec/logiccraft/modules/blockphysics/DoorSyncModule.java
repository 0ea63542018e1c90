package draratec.logiccraft.modules.blockphysics;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Открывает двухдверный вход (двойные двери / ванильные двери рядом) «в синхрон».
 * Если игрок кликает (ПКМ) по одной двери – парная дверь открывается/закрывается автоматически.
 */
public final class DoorSyncModule implements Listener, AutoCloseable {
    private final LogicCraftPlugin plugin;

    public DoorSyncModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.door_sync.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        // The flag is re-read on every interaction.
        if (!plugin.getConfig().getBoolean("modules.door_sync.enabled", true)) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        // Any Openable passes this check; doors sync with their partner, and trapdoors and fence
        // gates, when their flags are on, with their adjacent same-material neighbours.
        if (!(b.getBlockData() instanceof Openable open)) return;
        boolean trapdoors = plugin.getConfig().getBoolean("modules.door_sync.include_trapdoors", true);
        boolean fenceGates = plugin.getConfig().getBoolean("modules.door_sync.include_fence_gates", true);

        if (b.getBlockData() instanceof Door d) {
            // ванильные двери (кроме iron_door, он открывается редстоуном)
            if (b.getType() == Material.IRON_DOOR) return;
            // The new state is the inverse of the clicked door's current state. The click is
            // cancelled, so the game's own toggle does not flip the clicked door back.
            syncDoorPair(b, d, !open.isOpen());
            e.setCancelled(true);
        } else if ((trapdoors && b.getType().name().endsWith("_TRAPDOOR") && b.getType() != Material.IRON_TRAPDOOR)
                || (fenceGates && b.getType().name().endsWith("_FENCE_GATE"))) {
            syncAdjacentSameOpenable(b, open, !open.isOpen());
            e.setCancelled(true);
        }
    }

    /**
     * Looks left first, then right. The clicked door and the partner, if any, both get newOpen.
     */
    private void syncDoorPair(Block b, Door d, boolean newOpen) {
        BlockFace facing = d.getFacing();
        BlockFace left = leftOf(facing);
        BlockFace right = rightOf(facing);
        Block other = null;
        // Проверяем боковые блоки, которые тоже дверь с тем же facing и противоположным hinge
        Block sideBlock = b.getRelative(left);
        if (isValidPartner(sideBlock, b.getType(), d)) other = sideBlock; else {
            sideBlock = b.getRelative(right);
            if (isValidPartner(sideBlock, b.getType(), d)) other = sideBlock;
        }
        // Применяем
        d.setOpen(newOpen);
        b.setBlockData(d, true);
        if (other != null && other.getBlockData() instanceof Door d2) {
            d2.setOpen(newOpen);
            other.setBlockData(d2, true);
        }
    }

    /**
     * A partner must match material and facing and have the opposite hinge. A matching hinge means
     * two single doors side by side.
     */
    private boolean isValidPartner(Block block, Material type, Door clickedDoor) {
        if (block.getType() != type) return false;
        if (!(block.getBlockData() instanceof Door neighbor)) return false;
        if (neighbor.getFacing() != clickedDoor.getFacing()) return false;
        // Имеют противоположный тип петли (иначе одиночная дверь)
        return neighbor.getHinge() != clickedDoor.getHinge();
    }

    /**
     * Matches material and facing only; the hinge is not compared.
     */
    private boolean isSameDoor(Block o, Material type, Door base) {
        if (o.getType() != type) return false;
        if (!(o.getBlockData() instanceof Door d)) return false;
        return d.getFacing() == base.getFacing();
    }

    /**
     * Sets every adjacent same-material Openable in the four horizontal directions, then the block
     * itself, to newOpen.
     */
    private void syncAdjacentSameOpenable(Block b, Openable data, boolean newOpen) {
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block o = b.getRelative(f);
            if (o.getType() == b.getType() && o.getBlockData() instanceof Openable d) {
                d.setOpen(newOpen);
                o.setBlockData(d, true);
            }
        }
        // Сам кликаный тоже (с гарантией)
        Openable self = (Openable) b.getBlockData();
        self.setOpen(newOpen);
        b.setBlockData(self, true);
    }

    /**
     * Left of a door facing NORTH is WEST. Non-horizontal faces default to WEST here and to EAST
     * in rightOf.
     */
    private BlockFace leftOf(BlockFace f) {
        return switch (f) { case NORTH -> BlockFace.WEST; case SOUTH -> BlockFace.EAST; case EAST -> BlockFace.NORTH; case WEST -> BlockFace.SOUTH; default -> BlockFace.WEST; };
    }
    private BlockFace rightOf(BlockFace f) {
        return switch (f) { case NORTH -> BlockFace.EAST; case SOUTH -> BlockFace.WEST; case EAST -> BlockFace.SOUTH; case WEST -> BlockFace.NORTH; default -> BlockFace.EAST; };
    }

    @Override public void close() { HandlerList.unregisterAll(this); }
}
