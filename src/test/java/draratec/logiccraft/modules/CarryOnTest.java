/*
 * Drives the CarryOn module through events on a test server. A sneaking player with empty hands
 * right-clicks a chest, pot or mob to pick it up. The carried thing shows as an ItemDisplay
 * passenger and adds a movement speed modifier, and a later click on a block face places a block
 * again. The tests cover double chests, owner and trust rules with their command answers and tab
 * completion, persistence across a plugin restart, throwing a pig, refusal cases, and where a
 * carried thing ends up on quit, reload or stop.
 */
package draratec.logiccraft.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import draratec.logiccraft.ServerTest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CarryOnTest extends ServerTest {

    private Player carrier(String name) {
        Player p = join(name, 0.5, 64, 0.5);
        // Sneaking is one of the pickup conditions that
        // noPickupWithSomethingInHandOrWithoutSneaking turns off.
        p.setSneaking(true);
        p.setRotation(-90f, 0f); // looking east
        return p;
    }

    private Inventory chestAt(int x, int z) {
        Block b = set(x, 64, z, Material.CHEST);
        // Slots 0 and 26 are the first and last of a 27-slot single chest, so the contents
        // comparison covers both ends.
        Inventory inv = ((Container) b.getState()).getInventory();
        inv.setItem(0, new ItemStack(Material.APPLE, 5));
        inv.setItem(26, new ItemStack(Material.BREAD, 2));
        return inv;
    }

    private boolean carrying(Player p) {
        // Carrying is detected only by an ItemDisplay riding the player.
        return p.getPassengers().stream().anyMatch(e -> e instanceof ItemDisplay);
    }

    private boolean slowed(Player p) {
        // Slowed means the movement speed attribute holds any modifier at all.
        return !p.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).getModifiers().isEmpty();
    }

    @Test
    void aChestIsCarriedAndPlacedFacingThePlayerWithItsItems() {
        Player p = carrier("Alice");
        // getContents is taken before the pickup, so it records the items the chest should still
        // hold after it is placed again.
        ItemStack[] items = chestAt(0, 2).getContents();
        rightClick(p, block(0, 64, 2), BlockFace.WEST);
        assertEquals(Material.AIR, block(0, 64, 2).getType());
        assertTrue(carrying(p) && slowed(p));

        set(2, 63, 0, Material.STONE);
        // Clicking the top face of the stone at (2,63,0) places the chest at (2,64,0), two blocks
        // east of the player.
        rightClick(p, block(2, 63, 0), BlockFace.UP);
        Block placed = block(2, 64, 0);
        assertEquals(Material.CHEST, placed.getType());
        // The player faces east, so a chest turned toward the player faces WEST.
        assertEquals(BlockFace.WEST, ((Chest) placed.getBlockData()).getFacing());
        assertArrayEquals(items, ((Container) placed.getState()).getInventory().getContents());
        assertFalse(carrying(p) || slowed(p));
    }

    @Test
    void noPickupWithSomethingInHandOrWithoutSneaking() {
        Player p = carrier("Alice");
        chestAt(0, 2);
        // Each of the three clicks breaks one condition: an item in the main hand, then in the off
        // hand, then no sneaking. Each slot is emptied before the next try, so only one condition
        // fails at a time.
        p.getInventory().setItemInMainHand(new ItemStack(Material.STONE));
        rightClick(p, block(0, 64, 2), BlockFace.WEST);
        p.getInventory().setItemInMainHand(null);
        p.getInventory().setItemInOffHand(new ItemStack(Material.STONE));
        rightClick(p, block(0, 64, 2), BlockFace.WEST);
        p.getInventory().setItemInOffHand(null);
        p.setSneaking(false);
        rightClick(p, block(0, 64, 2), BlockFace.WEST);
        assertEquals(Material.CHEST, block(0, 64, 2).getType());
        assertFalse(carrying(p));
    }

    private Inventory doubleChestAt(int x, int z) {
        // The LEFT half goes at x and the RIGHT half at x + 1, giving a 54-slot chest; slots 0 and
        // 53 mark its two ends.
        for (Chest.Type type : List.of(Chest.Type.LEFT, Chest.Type.RIGHT)) {
            Chest d = (Chest) Material.CHEST.createBlockData();
            d.setType(type);
            set(type == Chest.Type.LEFT ? x : x + 1, 64, z, d);
        }
        Inventory inv = ((Container) block(x, 64, z).getState()).getInventory();
        inv.setItem(0, new ItemStack(Material.APPLE, 5));
        inv.setItem(53, new ItemStack(Material.BREAD, 2));
        return inv;
    }

    @Test
    void aDoubleChestIsRefusedUnlessAllowedAndThenMovesWhole() {
        Player p = carrier("Alice");
        ItemStack[] items = doubleChestAt(0, 2).getContents();
        assertEquals(54, items.length);
        // With the default config a double chest is refused, so the left half stays in place.
        rightClick(p, block(0, 64, 2), BlockFace.WEST);
        assertEquals(Material.CHEST, block(0, 64, 2).getType());

        configure("modules.carry_on.blocks.allow_double_chests", true);
        // configure restarts the modules. The click then goes to the right half at x = 1, and both
        // halves are removed.
        rightClick(p, block(1, 64, 2), BlockFace.WEST);
        assertEquals(Material.AIR, block(0, 64, 2).getType());
        assertEquals(Material.AIR, block(1, 64, 2).getType());

        set(2, 63, 0, Material.STONE);
        rightClick(p, block(2, 63, 0), BlockFace.UP);
        assertEquals(Chest.Type.RIGHT, ((Chest) block(2, 64, 0).getBlockData()).getType());
        // Placed facing west at (2,64,0), the RIGHT half lands on the clicked spot and the LEFT
        // half at z = 1.
        assertEquals(Chest.Type.LEFT, ((Chest) block(2, 64, 1).getBlockData()).getType());
        assertArrayEquals(items, ((Container) block(2, 64, 0).getState()).getInventory().getContents());

        // Carried again and left behind by a quit, it goes back whole, with all 54 slots.
        ticks(15);
        rightClick(p, block(2, 64, 0), BlockFace.WEST);
        assertEquals(Material.AIR, block(2, 64, 1).getType());
        // Quitting while carrying must restore both halves, and the full 54-slot contents read
        // back from (2,64,0).
        server.quit(p);
        assertEquals(Material.CHEST, block(2, 64, 1).getType());
        assertArrayEquals(items, ((Container) block(2, 64, 0).getState()).getInventory().getContents());
    }

    @Test
    void ownersKeepTheirChestsAndAnimalsUnlessTheyTrust() {
        Player alice = carrier("Alice");
        Player bob = carrier("Bob");
        Player admin = carrier("Admin");
        bob.setLocale("es_MX");
        admin.setPermission("logiccraft.carry_on.bypass", true);
        // A BlockPlaceEvent with Alice as placer is what makes her the owner of each chest.
        call(new BlockPlaceEvent(set(0, 64, 2, Material.CHEST), alice));
        call(new BlockPlaceEvent(set(0, 64, -2, Material.CHEST), alice));

        rightClick(bob, block(0, 64, 2), BlockFace.WEST);
        // Bob's es_MX locale gives the Spanish refusal, which names the owner.
        assertEquals("[LC] No tienes permiso de Alice para mover esto.", last(bob.getMessages()));
        assertFalse(carrying(bob));
        // The bypass permission lets Admin pick up Alice's chest without trust.
        rightClick(admin, block(0, 64, -2), BlockFace.WEST);
        assertTrue(carrying(admin));

        LivingEntity piglet = (LivingEntity) world.spawnEntity(new Location(world, 2.5, 64, 0.5), EntityType.PIG);
        // With Alice as breeder, the piglet is hers, and Bob is refused with the same message as
        // for the chest.
        call(new EntityBreedEvent(piglet, null, null, alice));
        call(new PlayerInteractEntityEvent(bob, piglet));
        assertEquals("[LC] No tienes permiso de Alice para mover esto.", last(bob.getMessages()));

        alice.chat("/lc add Bob");
        rightClick(bob, block(0, 64, 2), BlockFace.WEST);
        assertTrue(carrying(bob));

        // A reload puts the carried chest back, and it is still Alice's.
        admin.setOp(true);
        admin.chat("/lc reload");
        // Bob was carrying the chest, and the reload put it back at (0,64,2).
        assertEquals(Material.CHEST, block(0, 64, 2).getType());
        alice.chat("/lc remove Bob");
        // The earlier refusal has the same text, so the list is cleared to prove that this click
        // answered.
        bob.getMessages().clear();
        rightClick(bob, block(0, 64, 2), BlockFace.WEST);
        assertFalse(carrying(bob));
        assertEquals("[LC] No tienes permiso de Alice para mover esto.", last(bob.getMessages()));
    }

    @Test
    void trustCommandsAnswerInThePlayersLanguageAndSurviveARestart() throws Exception {
        Player alice = carrier("Alice");
        Player bob = carrier("Bob");
        Player carol = carrier("Carol");
        carol.setLocale("es-MX");
        // The answers are checked in order: added, the trusted list, unknown player, adding
        // oneself, and usage for a missing name.
        for (String line : List.of("/lc add Bob", "/lc trusted", "/lc add Nobody", "/lc add Alice", "/lc add")) alice.chat(line);
        carol.chat("/lc remove Nobody");
        assertEquals(List.of("[LC] Added Bob to your trusted list.", "[LC] Trusted: Bob", "[LC] Player not found: Nobody.",
                "[LC] You can't add yourself.", "[LC] /lc add <player> | /lc remove <player> | /lc trusted"),
                alice.getMessages().stream().map(s -> plain(s)).toList());
        assertEquals("[LC] Jugador no encontrado: Nobody.", last(carol.getMessages()));

        assertTrue(server.tabComplete(alice, "/lc ").containsAll(List.of("add", "remove", "trusted")));
        // Of the three online players, the expected list leaves out Alice herself and Bob, who is
        // already trusted.
        assertEquals(List.of("Carol"), server.tabComplete(alice, "/lc add "));
        assertEquals(List.of("Bob"), server.tabComplete(alice, "/lc remove B"));

        call(new BlockPlaceEvent(set(0, 64, 2, Material.CHEST), alice));
        // The plugin is disabled and loaded again on the same data folder, so ownership and trust
        // after this point can only come from what was saved.
        server.disablePlugin(plugin);
        plugin = (draratec.logiccraft.LogicCraftPlugin) server.loadPlugin(getClass().getClassLoader(), dataFolder.toFile());
        server.enablePlugin(plugin);

        rightClick(carol, block(0, 64, 2), BlockFace.WEST);
        // Carol is untrusted, so she is refused, while Bob's trust from before the restart still
        // lets him carry.
        assertFalse(carrying(carol));
        rightClick(bob, block(0, 64, 2), BlockFace.WEST);
        assertTrue(carrying(bob));
        alice.chat("/lc remove Bob");
        assertEquals("[LC] Removed Bob from your trusted list.", last(alice.getMessages()));
    }

    private LivingEntity spawn(EntityType type) {
        return (LivingEntity) world.spawnEntity(new Location(world, 0.5, 64, 2.5), type);
    }

    @Test
    void aPigIsCarriedInFrontAndThrownBySwinging() {
        Player p = carrier("Alice");
        p.setRotation(0f, 0f); // looking south, at the pig
        LivingEntity pig = spawn(EntityType.PIG);
        call(new PlayerInteractEntityEvent(p, pig));
        // A carried mob loses AI and gravity.
        assertFalse(pig.hasAI() || pig.hasGravity());
        ticks(3);
        assertEquals(0.5, pig.getLocation().getX(), 1e-9);
        // After three ticks the pig is held straight ahead of the player, 1.65 blocks south at the
        // same x.
        assertEquals(2.15, pig.getLocation().getZ(), 1e-9);

        call(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
        // A hit on the carried pig, as sent with the swing, is cancelled.
        assertTrue(call(new EntityDamageByEntityEvent(p, pig)).isCancelled());
        ticks(3);
        assertTrue(pig.hasAI() && pig.hasGravity() && pig.isCollidable());
        // The throw gives back AI, gravity and collision, lifts the pig at least 0.2 upward, and
        // drops the player's slow.
        assertTrue(pig.getVelocity().getY() >= 0.2);
        assertFalse(slowed(p));

        // A stop while carrying gives the pig back its state at once: no task runs after a stop.
        ticks(15);
        call(new PlayerInteractEntityEvent(p, pig));
        assertFalse(pig.hasAI());
        // Disabling while carrying has to restore the pig at once, without waiting for a tick.
        server.disablePlugin(plugin);
        assertTrue(pig.hasAI() && pig.hasGravity() && pig.isCollidable());
    }

    @Test
    void hostileLeashedForeignTamedAndCombatLockedPickupsAreRefused() {
        // ZOMBIE is put on the allowed list, so its refusal has to come from a rule other than the
        // list.
        configure("modules.carry_on.mobs.allowed_entities", List.of("PIG", "WOLF", "ZOMBIE"));
        Player p = carrier("Alice");
        Player owner = carrier("Owner");
        LivingEntity zombie = spawn(EntityType.ZOMBIE);
        LivingEntity leashed = spawn(EntityType.PIG);
        leashed.setLeashHolder(owner);
        Wolf wolf = (Wolf) spawn(EntityType.WOLF);
        wolf.setOwner(owner);
        LivingEntity pig = spawn(EntityType.PIG);
        // Taking damage puts the carrier in combat, which refuses even the plain pig.
        p.damage(1.0);
        for (LivingEntity mob : List.of(zombie, leashed, wolf, pig)) {
            call(new PlayerInteractEntityEvent(p, mob));
            // Each mob still having AI shows that none of the four was picked up.
            assertTrue(mob.hasAI(), mob.getType().name());
        }
        // The last answer must name Owner, who holds the leash and owns the wolf.
        assertTrue(last(p.getMessages()).contains("Owner"));
    }

    @Test
    void quittingPutsAChestBackAndDropsAFlowerPot() {
        Player p = carrier("Alice");
        ItemStack[] items = chestAt(0, 2).getContents();
        rightClick(p, block(0, 64, 2), BlockFace.WEST);
        server.quit(p);
        assertArrayEquals(items, ((Container) block(0, 64, 2).getState()).getInventory().getContents());

        Player q = carrier("Bob");
        set(0, 64, -2, Material.FLOWER_POT);
        rightClick(q, block(0, 64, -2), BlockFace.WEST);
        assertEquals(Material.AIR, block(0, 64, -2).getType());
        server.quit(q);
        // Unlike the chest, a carried flower pot is not set back on quit; it drops as an item.
        assertEquals(Material.AIR, block(0, 64, -2).getType());
        assertEquals(List.of(Material.FLOWER_POT), entities(Item.class).stream().map(i -> i.getItemStack().getType()).toList());

        // With its place and every spot around the carrier taken, the chest drops with its items.
        Player r = carrier("Carol");
        rightClick(r, block(0, 64, 2), BlockFace.WEST);
        set(0, 64, 2, Material.STONE);
        // Carol's first pickup had the chest at (0,64,2), and the stone there blocks that spot.
        // The 3×3×2 stone box around her (x and z from -1 to 1, y 64 and 65) leaves no spot near
        // her either.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 64; y <= 65; y++) set(x, y, z, Material.STONE);
        server.quit(r);
        // The chest item drops together with its apple and bread, after the flower pot that is
        // already lying there.
        assertEquals(List.of(Material.FLOWER_POT, Material.CHEST, Material.APPLE, Material.BREAD),
                entities(Item.class).stream().map(i -> i.getItemStack().getType()).toList());
    }
}
