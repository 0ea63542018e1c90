/*
 * Drives the HUD modules and checks what players are shown: the action-bar readout of the block
 * ahead, light blocks placed for a held or dropped light source, the biome title and the food
 * hint. Each test joins a player, changes blocks, inventory or position, advances time with ticks,
 * then reads the recorded action bars, titles or block data. beforeLoad adds the
 * SeasonsStandInPlugin to the plugin manager, and the biome tests read original biomes from its
 * adapter.
 */
package draratec.logiccraft.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import Draratec.aeternum.SeasonsStandInPlugin;
import draratec.logiccraft.ServerTest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class HudModulesTest extends ServerTest {
    /**
     * JUnit's default lifecycle makes a new instance for each test, so an original biome recorded
     * in one test does not reach another.
     */
    private final SeasonsStandInPlugin seasons = new SeasonsStandInPlugin();

    @Override
    protected void beforeLoad() {
        // The adapter answers null where nothing is recorded, and the first biome test then
        // expects the world's own biome.
        server.getPluginManager().addPlugin(seasons);
    }

    @Test
    void ghostHudNamesTheBlockToolAndCropStateAndClearsOnce() {
        Player p = join("P", 0.5, 64, 0.5);
        set(0, 65, 3, Material.STONE);
        ticks(22);
        // The readout is name, crop state and tool; a block that is not a crop shows "-" as its
        // state.
        assertEquals("Stone | - | Pickaxe", last(p.getActionBars()));

        Ageable wheat = (Ageable) Material.WHEAT.createBlockData();
        wheat.setAge(3);
        set(0, 65, 3, wheat);
        ticks(5);
        // Age 3 of wheat's maximum 7 is 3/7 ≈ 42.9%, shown as 43%.
        assertEquals("Wheat | Growing 43% | Hoe", last(p.getActionBars()));
        wheat.setAge(7);
        set(0, 65, 3, wheat);
        ticks(5);
        assertEquals("Wheat | Ready to harvest | Hoe", last(p.getActionBars()));

        set(0, 65, 3, Material.AIR);
        // Only bars sent from here on are checked: once the block is gone, a single empty bar must
        // clear the readout within 20 ticks.
        int before = p.getActionBars().size();
        ticks(20);
        assertEquals(List.of(""), barsSince(p, before));

        set(0, 65, 3, Material.STONE);
        ticks(5);
        before = p.getActionBars().size();
        // The reload command is sent as an operator while the stone is shown; after the reload,
        // the turn to air must still give exactly one empty bar.
        p.setOp(true);
        p.chat("/lc reload");
        set(0, 65, 3, Material.AIR);
        ticks(30);
        assertEquals(List.of(""), barsSince(p, before));
    }

    private static List<String> barsSince(Player p, int from) {
        // Gives the plain text of each bar from index from to the end; from equal to size gives an
        // empty list.
        return p.getActionBars().subList(from, p.getActionBars().size()).stream().map(s -> plain(s)).toList();
    }

    private int lightAt(int x, int y, int z) {
        // Gives -1 for any block that is not a Light block, so a check for 14 fails on air or on a
        // leftover block of another kind.
        return block(x, y, z).getBlockData() instanceof Light l ? l.getLevel() : -1;
    }

    @Test
    void dynamicLightFollowsTheTorchDimsInWaterAndClears() {
        Player p = join("P", 0.5, 64, 0.5);
        p.getInventory().setItemInMainHand(new ItemStack(Material.TORCH));
        ticks(12);
        assertEquals(14, lightAt(0, 64, 0));

        p.teleport(new Location(world, 3.5, 64, 0.5));
        ticks(3);
        assertEquals(14, lightAt(3, 64, 0));
        // Three ticks after the player leaves, the old light still stands beside the new one; by
        // 12 ticks it is gone, so its removal waits out a delay in between.
        assertEquals(14, lightAt(0, 64, 0));
        ticks(9);
        assertEquals(Material.AIR, block(0, 64, 0).getType());
        // Back within the cleanup delay: the light there is the current one again and stays.
        p.teleport(new Location(world, 0.5, 64, 0.5));
        ticks(3);
        p.teleport(new Location(world, 3.5, 64, 0.5));
        ticks(12);
        assertEquals(14, lightAt(3, 64, 0));
        assertEquals(Material.AIR, block(0, 64, 0).getType());

        set(6, 64, 0, Material.WATER);
        p.teleport(new Location(world, 6.5, 64, 0.5));
        ticks(12);
        // With water in the feet block, the light is expected one block up, at y 65, and at level
        // 10 instead of the torch's 14.
        assertEquals(10, lightAt(6, 65, 0));

        p.getInventory().setItemInMainHand(null);
        ticks(12);
        assertEquals(Material.AIR, block(6, 65, 0).getType());

        p.getInventory().setItemInMainHand(new ItemStack(Material.TORCH));
        p.teleport(new Location(world, 0.5, 64, 0.5));
        ticks(12);
        assertEquals(14, lightAt(0, 64, 0));
        p.getInventory().setItemInMainHand(new ItemStack(Material.LANTERN));
        ticks(3);
        assertEquals(15, lightAt(0, 64, 0));
        // Only an item that gives light counts: the soul torch in the off hand wins over a pickaxe.
        p.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        p.getInventory().setItemInOffHand(new ItemStack(Material.SOUL_TORCH));
        ticks(3);
        assertEquals(10, lightAt(0, 64, 0));
        server.quit(p);
        ticks(2);
        // Two ticks after quitting, the light is gone, sooner than after a move, where it still
        // stood at 3 ticks.
        assertEquals(Material.AIR, block(0, 64, 0).getType());
    }

    @Test
    void aLanternOnTheGroundLightsItsPlaceUntilItIsGone() {
        join("P", 0.5, 64, 0.5);
        Item lantern = world.dropItemNaturally(new Location(world, 6.5, 64, 0.5), new ItemStack(Material.LANTERN));
        ticks(12);
        // A dropped lantern lights its own block at 15, as a held one does, and its light is gone
        // within 40 ticks of the item's removal.
        assertEquals(15, lightAt(6, 64, 0));
        lantern.remove();
        ticks(40);
        assertEquals(Material.AIR, block(6, 64, 0).getType());
    }

    private void move(Player p, double x) {
        Location to = new Location(world, x, 64, 0.5);
        // The event is fired before the teleport, so the player's location still gives the old
        // place as the event's from.
        call(new PlayerMoveEvent(p, p.getLocation(), to));
        p.teleport(to);
    }

    @Test
    void biomeTitleShowsANewBiomeOncePerCooldown() {
        world.setBiome(5, 64, 0, Biome.DESERT);
        Player p = join("P", 0.5, 64, 0.5);
        move(p, 5.5);
        assertEquals(1, p.getTitles().size());
        assertEquals("Desert", plain(p.getTitles().get(0).title()));
        assertEquals("You entered a new biome", plain(p.getTitles().get(0).subtitle()));
        move(p, 0.5);
        // Walking back is another biome change, yet no second title comes within the cooldown.
        assertEquals(1, p.getTitles().size());
    }

    @Test
    void biomeTitleShowsTheOriginalBiomeThatTheSeasonPluginReports() {
        world.setBiome(0, 64, 0, Biome.DESERT);
        world.setBiome(5, 64, 0, Biome.SNOWY_PLAINS);
        // The world reports snowy plains there, but the title shows the adapter's record for the
        // 4-block cell of x 5, y 64, z 0 (cells 1, 16, 0); the player at x 5.5 stands in that same
        // cell.
        seasons.getBiomeSpoofAdapter().recordOriginal(world, 5, 64, 0, Biome.PLAINS);
        Player p = join("P", 0.5, 64, 0.5);
        move(p, 5.5);
        assertEquals("Plains", plain(p.getTitles().get(0).title()));
    }

    private void hold(Player p, int slot, Material m) {
        p.getInventory().setItem(slot, new ItemStack(m));
        p.getInventory().setHeldItemSlot(slot);
        // The held event is fired by hand after the slot changes, and one tick then lets the hint
        // be sent.
        call(new PlayerItemHeldEvent(p));
        ticks(1);
    }

    private static String bar(int filled) { return "[" + "▮".repeat(filled) + "▯".repeat(20 - filled) + "]"; }

    @Test
    void foodHintShowsGainsAndOwnSaturationAndStopsForNonFood() {
        Player p = join("P", 0.5, 64, 0.5);
        p.setSaturation(3.5f);
        hold(p, 1, Material.COOKED_BEEF);
        // bar(8) has 8 filled and 12 empty cells; SAT:3.5 comes out as 4 of the 20 cells.
        assertEquals("+4🍗 +6.4✨ " + bar(8) + " | SAT:3.5 " + bar(4) + " Cooked Beef", last(p.getActionBars()));

        // Bread eaten from the off hand keeps its name while the main hand holds a pickaxe.
        hold(p, 2, Material.DIAMOND_PICKAXE);
        p.getInventory().setItemInOffHand(new ItemStack(Material.BREAD));
        call(new PlayerItemConsumeEvent(p, p.getInventory().getItemInOffHand()));
        ticks(10);
        String hint = last(p.getActionBars());
        assertTrue(hint.startsWith("+2.5🍗 +3✨ ") && hint.endsWith(" Bread"), hint);

        hold(p, 3, Material.STONE);
        int shown = p.getActionBars().size();
        p.setSaturation(1f);
        ticks(60);
        // Holding stone stops the hint: a saturation change over 60 ticks sends no bar at all.
        assertEquals(shown, p.getActionBars().size());
    }
}
