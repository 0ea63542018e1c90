/*
 * Exercises the world modules: falling gravel and sand, gravel compacting on a tall stack, lit
 * campfires cooking dropped beef, paired doors, trapdoors and gates, cave quakes, ambient cave and
 * mountain sounds, and drips under water. Most tests fire Bukkit events by hand or through the
 * click helper, advance ticks, and then check blocks, falling-block entities, items, velocities
 * and recorded sounds or particles. Several tests first set a config chance to 1.0 or a cooldown
 * to 0, so the outcome does not rest on luck.
 */
package draratec.logiccraft.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import draratec.logiccraft.ServerTest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class WorldModulesTest extends ServerTest {

    private List<Material> falling() {
        return entities(FallingBlock.class).stream().map(f -> f.getBlockData().getMaterial()).toList();
    }

    private EntityChangeBlockEvent land(int x, int y, int z, Material m) {
        // Spawns the falling block one above the target and fires the event for the target turning
        // into m, as a landing would; the event is returned so that callers can check whether it
        // was cancelled.
        FallingBlock fb = world.spawnFallingBlock(new Location(world, x + 0.5, y + 1, z + 0.5), m.createBlockData());
        return call(new EntityChangeBlockEvent(fb, block(x, y, z), m.createBlockData()));
    }

    @Test
    void gravelLandingOnAPlayerDropsAsAnItemButItsStartOfFallIsLeftAlone() {
        join("P", 0.5, 64, 0.5);
        // The target is the block the player stands in: the landing is cancelled, the gravel comes
        // back as an item and no falling entity is left.
        assertTrue(land(0, 64, 0, Material.GRAVEL).isCancelled());
        assertEquals(Material.GRAVEL, entities(Item.class).get(0).getItemStack().getType());
        assertTrue(falling().isEmpty());

        FallingBlock start = world.spawnFallingBlock(new Location(world, 0.5, 66, 0.5), Material.GRAVEL.createBlockData());
        // Here gravel at y 66 turns to air as its fall starts; that change is not cancelled and no
        // second item appears.
        assertFalse(call(new EntityChangeBlockEvent(start, set(0, 66, 0, Material.GRAVEL), Material.AIR.createBlockData())).isCancelled());
        assertEquals(1, entities(Item.class).size());
    }

    @Test
    void gravelLandingOnAHighGravelStackCompacts() {
        for (int y = 64; y < 72; y++) set(10, y, 0, Material.GRAVEL);
        land(10, 71, 0, Material.GRAVEL);
        ticks(2);
        assertEquals(Material.COBBLESTONE, block(10, 71, 0).getType());
    }

    @Test
    void breakingAColumnBaseDropsTheSandAbove() {
        Player p = join("P", 0.5, 64, 0.5);
        for (int y = 64; y < 68; y++) set(20, y, 0, Material.SAND);
        call(new BlockBreakEvent(block(20, 64, 0), p));
        // The three sand blocks above are air right after the event, before any tick, and they
        // come back as three falling entities within 6 ticks.
        for (int y = 65; y < 68; y++) assertEquals(Material.AIR, block(20, y, 0).getType());
        ticks(6);
        assertEquals(List.of(Material.SAND, Material.SAND, Material.SAND), falling());
    }

    @Test
    void sandPlacedOnALightFalls() {
        Player p = join("P", 0.5, 64, 0.5);
        set(30, 64, 0, Material.LIGHT);
        // A Light block gives no support: the placed sand and the light under it are both gone,
        // and one sand entity falls.
        call(new BlockPlaceEvent(set(30, 65, 0, Material.SAND), p));
        ticks(2);
        assertEquals(Material.AIR, block(30, 64, 0).getType());
        assertEquals(Material.AIR, block(30, 65, 0).getType());
        assertEquals(List.of(Material.SAND), falling());
    }

    @Test
    void rawBeefCooksBesideALitCampfireOnly() {
        set(0, 63, 2, Material.CAMPFIRE);
        set(20, 63, 2, server.createBlockData("campfire[lit=false]"));
        Item lit = world.dropItemNaturally(new Location(world, 0.5, 64, 2.5), new ItemStack(Material.BEEF));
        Item cold = world.dropItemNaturally(new Location(world, 20.5, 64, 2.5), new ItemStack(Material.BEEF));
        ticks(79);
        assertEquals(Material.BEEF, lit.getItemStack().getType());
        ticks(2);
        // Beef over the lit campfire is still raw after 79 ticks and cooked by 81.
        assertEquals(Material.COOKED_BEEF, lit.getItemStack().getType());
        ticks(100);
        // The campfire made with lit=false leaves its beef raw after 181 ticks.
        assertEquals(Material.BEEF, cold.getItemStack().getType());
    }

    private void door(int x, String data) { set(x, 64, 5, server.createBlockData(data)); }

    /**
     * Casts to Openable, so it throws ClassCastException on a block that cannot open.
     */
    private boolean open(int x) { return ((Openable) block(x, 64, 5).getBlockData()).isOpen(); }

    @Test
    void doorsOpenAsAPairAloneOrNotAtAll() {
        Player p = join("P", 0.5, 64, 0.5);
        door(0, "oak_door[facing=north,hinge=left]");
        // A left and a right hinge side by side, both facing north, form a pair.
        door(1, "oak_door[facing=north,hinge=right]");
        // Cancelled, or the game's own toggle would shut the clicked door again.
        assertTrue(rightClick(p, block(0, 64, 5), BlockFace.NORTH).isCancelled());
        assertTrue(open(0) && open(1));

        door(10, "oak_door[facing=north,hinge=left]");
        door(11, "oak_door[facing=north,hinge=left]");
        // Two left hinges are no pair: only the clicked door opens, and an iron door stays shut on
        // a hand click.
        rightClick(p, block(10, 64, 5), BlockFace.NORTH);
        assertTrue(open(10));
        assertFalse(open(11));

        door(20, "iron_door[facing=north,hinge=left]");
        rightClick(p, block(20, 64, 5), BlockFace.NORTH);
        assertFalse(open(20));
    }

    @Test
    void trapdoorsAndGatesSyncWithTheirFlags() {
        Player p = join("P", 0.5, 64, 0.5);
        for (Material m : List.of(Material.OAK_TRAPDOOR, Material.OAK_FENCE_GATE)) {
            set(0, 64, 5, m);
            set(1, 64, 5, m);
            assertTrue(rightClick(p, block(0, 64, 5), BlockFace.NORTH).isCancelled(), m.name());
            assertTrue(open(0) && open(1), m.name());
        }
        set(0, 64, 5, Material.IRON_TRAPDOOR);
        set(1, 64, 5, Material.IRON_TRAPDOOR);
        rightClick(p, block(0, 64, 5), BlockFace.NORTH);
        assertFalse(open(0) || open(1));
        // The flags are changed in the live config without a reload, and the clicks below expect
        // them to take effect at once; with both off, neither block opens, not even the clicked
        // one.
        plugin.getConfig().set("modules.door_sync.include_trapdoors", false);
        plugin.getConfig().set("modules.door_sync.include_fence_gates", false);
        for (Material m : List.of(Material.OAK_TRAPDOOR, Material.OAK_FENCE_GATE)) {
            set(0, 64, 5, m);
            set(1, 64, 5, m);
            rightClick(p, block(0, 64, 5), BlockFace.NORTH);
            assertFalse(open(0) || open(1), m.name());
        }
    }

    private long heard(List<org.bukkit.World.Effect> effects, Object kind) {
        // Matches kinds by identity (==), and is used for both Sound and Particle constants.
        return effects.stream().filter(e -> e.kind() == kind).count();
    }

    @Test
    void aDeepCaveQuakesShakesAndDropsLooseBlocksOncePerCooldown() {
        plugin.getConfig().set("modules.cave_quake.chance_per_check", 1.0);
        Player p = join("P", 0.5, -20, 0.5);
        set(3, -15, 0, Material.GRAVEL);
        set(-3, -14, 0, server.createBlockData("pointed_dripstone[vertical_direction=down]"));
        set(0, -19, 0, server.createBlockData("pointed_dripstone[vertical_direction=down]"));
        // A second player near y 0 and 30 blocks away checks that the quake's sounds do not reach
        // players higher up.
        Player high = join("High", 30.5, 0, 0.5);

        ticks(61);
        assertEquals(1, heard(world.getSounds(), Sound.ENTITY_WARDEN_DIG));
        ticks(3);
        Location shaken = p.getLocation();
        assertNotEquals(new Vector(), p.getVelocity());
        // The shake turns the camera off yaw and pitch 0, and 20 ticks later both are back at 0.
        assertTrue(shaken.getYaw() != 0f || shaken.getPitch() != 0f);
        ticks(20);
        assertEquals(0f, p.getLocation().getYaw());
        assertEquals(0f, p.getLocation().getPitch());
        assertEquals(Material.AIR, block(3, -15, 0).getType());
        assertEquals(Material.AIR, block(-3, -14, 0).getType());
        assertTrue(falling().containsAll(List.of(Material.GRAVEL, Material.POINTED_DRIPSTONE)), falling().toString());
        // No world sound lies within 20 blocks of the high player; 20 * 20 = 400 is compared with
        // the squared distance.
        assertTrue(world.getSounds().stream().noneMatch(e -> e.at().distanceSquared(high.getLocation()) < 20 * 20));

        ticks(200);
        // Even at chance 1.0, no second quake comes in the 200 further ticks.
        assertEquals(1, heard(world.getSounds(), Sound.ENTITY_WARDEN_DIG));
        // The dripstone that came down to the player's head hurt once.
        assertEquals(1, heard(p.getSounds(), Sound.ENTITY_PLAYER_HURT));
    }

    @Test
    void caveAndMountainSoundsPlayAndFadeWithATail() {
        plugin.getConfig().set("modules.ambient_sound.chance_per_check", 1.0);
        plugin.getConfig().set("modules.ambient_sound.cooldown_ticks", 0);
        Player cave = join("Cave", 0.5, 0, 0.5);
        Player mountain = join("Mountain", 40.5, 150, 0.5);
        Player open = join("Open", 80.5, 64, 0.5);
        ticks(61);
        assertTrue(cave.getSounds().stream().anyMatch(e -> List.of(Sound.AMBIENT_CAVE, Sound.BLOCK_DRIPSTONE_BLOCK_STEP,
                Sound.BLOCK_DEEPSLATE_BREAK).contains(e.kind())), cave.getSounds().toString());
        assertEquals(1, heard(mountain.getSounds(), Sound.BLOCK_CAVE_VINES_BREAK));
        // The third player, on open ground at y 64, hears nothing.
        assertTrue(open.getSounds().isEmpty());

        cave.teleport(new Location(world, 0.5, 64, 0.5));
        cave.getSounds().clear();
        ticks(80);
        // Back on the surface, the cave player hears exactly one stone hit in 80 ticks as the
        // sounds fade out.
        assertEquals(List.of(Sound.BLOCK_STONE_HIT), cave.getSounds().stream().map(e -> e.kind()).toList());
    }

    @Test
    void waterOrDripstoneOverheadDripsAndDryRockDoesNot() {
        plugin.getConfig().set("modules.water_drip.chance_per_check", 1.0);
        plugin.getConfig().set("modules.water_drip.cooldown_ticks", 0);
        Player wet = join("Wet", 0.5, 20, 0.5);
        Player dry = join("Dry", 40.5, 20, 0.5);
        set(0, 23, 0, Material.WATER);
        set(40, 23, 0, Material.STONE);
        // Water three blocks above the wet player's feet must give drip sounds and exactly one
        // drip particle, while stone above the dry player gives none.
        ticks(81);
        assertTrue(heard(wet.getSounds(), Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER) > 0);
        assertEquals(1, heard(wet.getParticles(), Particle.DRIPPING_WATER));
        assertEquals(0, heard(dry.getParticles(), Particle.DRIPPING_WATER));
    }
}
