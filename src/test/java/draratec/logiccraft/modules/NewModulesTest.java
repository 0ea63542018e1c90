/*
 * Checks world modules that act around players: experience orbs that fuse, flowing water that
 * pushes, glass bottles that give air under water, right-click harvesting of ripe wheat, and water
 * dripping from players who have left water. Each test builds blocks or entities near a joined
 * player, advances ticks or fires a click, and then checks velocities, air, items, crop ages or
 * recorded particles.
 */
package draratec.logiccraft.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import draratec.logiccraft.ServerTest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class NewModulesTest extends ServerTest {

    private void spawnOrbs() {
        // Five orbs of 3 to 7 xp lie 0.2 apart, from x 3 to 3.8, and should fuse into 3+4+5+6+7 =
        // 25; the 8-xp orb at x 9 stays apart.
        int[] xp = {3, 4, 5, 6, 7};
        for (int i = 0; i < xp.length; i++) orb(3 + i * 0.2, xp[i]);
        orb(9, 8);
    }

    private void orb(double x, int xp) {
        ExperienceOrb orb = (ExperienceOrb) world.spawnEntity(new Location(world, x, 64, 3), EntityType.EXPERIENCE_ORB);
        orb.setExperience(xp);
    }

    private List<Integer> orbs() {
        // Sorted, so the check does not depend on the order of the entities.
        return entities(ExperienceOrb.class).stream().map(ExperienceOrb::getExperience).sorted().toList();
    }

    @Test
    void nearbyOrbsFuseAndAFarOneStaysApart() {
        join("P", 0.5, 64, 0.5);
        spawnOrbs();
        ticks(25);
        assertEquals(List.of(8, 25), orbs());
    }

    private void water(int x, int z, int level) {
        Levelled w = (Levelled) Material.WATER.createBlockData();
        w.setLevel(level);
        set(x, 64, z, w);
    }

    @Test
    void flowingWaterPushesAlongItsCurrentOnly() {
        Player p = join("P", 0.5, 64, 0.5);
        // The level rises from 3 to 4 toward +x, and the push is expected that way; stone on the
        // other three sides leaves z at exactly 0.
        water(0, 0, 3);
        water(1, 0, 4);
        set(-1, 64, 0, Material.STONE);
        set(0, 64, -1, Material.STONE);
        set(0, 64, 1, Material.STONE);
        ticks(5);
        Vector v = p.getVelocity();
        assertTrue(v.getX() > 0, v.toString());
        assertEquals(0.0, v.getZ());

        p.setVelocity(new Vector());
        // Level 0, a source block, gives no push, and the push also stops once the water is
        // replaced by air.
        water(0, 0, 0);
        ticks(5);
        assertEquals(new Vector(), p.getVelocity());

        set(0, 64, 0, Material.AIR);
        ticks(5);
        assertEquals(new Vector(), p.getVelocity());
    }

    @Test
    void aBottleGivesAirUnderWaterOnly() {
        Player p = join("P", 0.5, 64, 0.5);
        set(0, 64, 0, Material.WATER);
        set(0, 65, 0, Material.WATER);
        p.getInventory().setItemInMainHand(new ItemStack(Material.GLASS_BOTTLE, 3));
        p.setRemainingAir(20);
        PlayerInteractEvent e = rightClick(p, null, null);
        // Air goes from 20 to 170, a gain of 150, one bottle of the three is used, and the click
        // is cancelled.
        assertEquals(170, p.getRemainingAir());
        assertEquals(2, p.getInventory().getItemInMainHand().getAmount());
        assertTrue(e.isCancelled());

        p.setRemainingAir(250);
        rightClick(p, null, null);
        // 250 + 150 would be 400, so air stops at 300.
        assertEquals(300, p.getRemainingAir());
        assertEquals(1, p.getInventory().getItemInMainHand().getAmount());

        set(0, 65, 0, Material.AIR);
        p.setRemainingAir(20);
        // With only the feet block in water, the bottle does nothing and the click goes through.
        assertFalse(rightClick(p, null, null).isCancelled());
        assertEquals(20, p.getRemainingAir());
        assertEquals(1, p.getInventory().getItemInMainHand().getAmount());
    }

    private void wheat(int age) {
        Ageable crop = (Ageable) Material.WHEAT.createBlockData();
        crop.setAge(age);
        set(2, 64, 0, crop);
    }

    @Test
    void ripeWheatIsHarvestedAndReplantedAndGreenWheatIsLeft() {
        Player p = join("P", 0.5, 64, 0.5);
        wheat(7);
        // Ripe wheat (age 7) gives exactly one wheat item inside the crop's own block and is set
        // back to age 0.
        assertTrue(rightClick(p, block(2, 64, 0), BlockFace.UP).isCancelled());
        List<Item> items = entities(Item.class);
        assertEquals(1, items.size());
        assertEquals(Material.WHEAT, items.get(0).getItemStack().getType());
        assertEquals(block(2, 64, 0), items.get(0).getLocation().getBlock());
        assertEquals(0, ((Ageable) block(2, 64, 0).getBlockData()).getAge());

        items.get(0).remove();
        wheat(3);
        rightClick(p, block(2, 64, 0), BlockFace.UP);
        // At age 3 nothing drops and the age stays.
        assertTrue(entities(Item.class).isEmpty());
        assertEquals(3, ((Ageable) block(2, 64, 0).getBlockData()).getAge());
    }

    private static long dripsNear(World w, Player p) {
        // Counts dripping-water particles whose squared distance from the player's current place
        // is below 1, that is, within one block.
        return w.getParticles().stream()
                .filter(e -> e.kind() == Particle.DRIPPING_WATER && e.at().distanceSquared(p.getLocation()) < 1).count();
    }

    @Test
    void aPlayerOutOfWaterDripsUntilWetTicksPass() {
        Player wet = join("Wet", 0.5, 64, 0.5);
        Player dry = join("Dry", 20.5, 64, 0.5);
        set(0, 64, 0, Material.WATER);
        ticks(12);
        // No drips show while the player stands in water.
        assertEquals(0, dripsNear(world, wet));

        wet.teleport(new Location(world, 5.5, 64, 0.5));
        ticks(10);
        assertTrue(dripsNear(world, wet) > 0);

        ticks(100);
        // Clearing the list makes the last 20 ticks count only drips spawned after the wet time
        // has run out; the dry player, never in water, has none at any point.
        world.getParticles().clear();
        ticks(20);
        assertEquals(0, dripsNear(world, wet));
        assertEquals(0, dripsNear(world, dry));
    }
}
