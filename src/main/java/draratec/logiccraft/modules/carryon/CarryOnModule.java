/*
 * Lets players lift allowed container blocks, flower pots and mobs, carry them slowed and with a
 * visual, then place the block or throw the mob. Each carry is a CarrySession keyed by player
 * UUID, and lockedBlocks and lockedMobs keep a block or mob in at most one session. A block pickup
 * snapshots the block, empties its inventory and leaves air or water behind. Placing writes the
 * block back and queues its items as a PendingContainer, which is retried until written or
 * expired. Quits, kicks and close run a cleanup that restores, places or drops blocks and frees
 * mobs, while owner records and trust lists decide who may lift what.
 */
package draratec.logiccraft.modules.carryon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.Compat;
import draratec.logiccraft.util.FoliaScheduler;
import draratec.logiccraft.util.ScheduledTask;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CarryOnModule implements Listener, AutoCloseable {
    /**
     * Incremented once per run of the one-tick global timer started in enable and read through
     * getCurrentTick. Every cooldown, combat lock, release guard and pending expiry in this class
     * is measured against it.
     */
    private volatile long serverTick = 0L;

  private final Plugin plugin;
  /**
   * Loaded in enable. When its enabled flag is off, enable returns before registering listeners,
   * so the handlers that read it without a null check only run once it is set.
   */
  private CarryConfig cfg;

  // playerUUID -> session
  private final Map<UUID, CarrySession> sessions = new ConcurrentHashMap<>();

  // Lock keys: worldUID:x,y,z
  private final Set<String> lockedBlocks = ConcurrentHashMap.newKeySet();

  // Track recent player damage ticks for optional combat lock.
  private final Map<UUID, Long> lastDamageTick = new ConcurrentHashMap<>();

  // Basic per-player pickup cooldown (ticks)
  private final Map<UUID, Long> lastUseTick = new ConcurrentHashMap<>();
  // Short protection window after a left-click throw: prevents the same swing
  // from hitting the mob that was just released.
  private final Map<UUID, ReleasedMobGuard> releasedMobGuards = new ConcurrentHashMap<>();
  // Prevents two players from carrying the same mob at once.
  private final Set<UUID> lockedMobs = ConcurrentHashMap.newKeySet();

  // Ownership store + mob owner key
  private CarryOwnershipStore ownership;
  /**
   * Flushes the ownership store every 200 ticks when it has changes. It is cancelled in close
   * before the store itself is closed.
   */
  private ScheduledTask ownershipSaveTask;
  /**
   * Persistent-data key that stores the owner UUID as a string on mobs without a tame owner. It
   * stays null until enable, and while null getMobOwner and setMobOwner do nothing with tags.
   */
  private NamespacedKey mobOwnerKey;
  /**
   * Holders of this permission pass canUseOwner for any block or mob owner.
   */
  private static final String PERM_BYPASS_OWNER = "logiccraft.carry_on.bypass";

  /**
   * Per-player timer that runs tickVisuals at the configured period, clamped to at least one tick.
   */
  private ScheduledTask visualsTask;
  /**
   * One-tick global timer that advances serverTick and expires pending containers and release
   * guards.
   */
  private ScheduledTask pendingCleanupTask;

  // Speed modifier
  private static final UUID SPEED_MOD_UUID = UUID.fromString("2d9c4a1a-31f6-4f1e-a9cc-6c5f40c9c01d");
  /**
   * Tilt of minus 12 degrees about the X axis, used as the display's left rotation.
   * spawnCarryDisplay copies it into a new quaternion, so this shared instance is never handed to
   * an entity.
   */
  private static final Quaternionf CARRY_LEFT_ROT = new Quaternionf().rotateXYZ((float)Math.toRadians(-12.0), 0.0f, 0.0f);
  /**
   * Identity right rotation, also copied on each use rather than shared.
   */
  private static final Quaternionf IDENTITY = new Quaternionf();
  // Container contents waiting to be written into a placed block, keyed by lock key.
  // Entries expire so a snapshot that can never be restored is not kept forever.
  private final Map<String, PendingContainer> pendingContainers = new ConcurrentHashMap<>();

  public CarryOnModule(Plugin plugin) {
    this.plugin = plugin;
  }

  /**
   * The order matters here: the ownership store and owner key exist before listeners are
   * registered, and the timers start last. With the module disabled in config nothing else is
   * created, so close then finds only null tasks and a null store.
   */
  public void enable() {
    this.cfg = CarryConfig.load(plugin);
    if (!cfg.enabled) return;
  
    this.ownership = new CarryOwnershipStore(plugin);
  
    // Mob owner key (for owned mobs)
    this.mobOwnerKey = new NamespacedKey(plugin, "carry_owner");
    this.ownershipSaveTask = FoliaScheduler.globalTimer(plugin, () -> {
      try { if (ownership != null) ownership.flushIfDirty(); } catch (Throwable ignored) {}
    }, 200L, 200L);
  
    Bukkit.getPluginManager().registerEvents(this, plugin);
    this.visualsTask = FoliaScheduler.forEachPlayerTimer(plugin, this::tickVisuals, 1L,
            Math.max(1, cfg.visualsUpdatePeriodTicks));
    // serverTick is advanced before cleanupPending, so the expiry checks in the same run see the
    // new tick.
    this.pendingCleanupTask = FoliaScheduler.globalTimer(plugin, () -> { serverTick++; cleanupPending(); }, 1L, 1L);
  }
  @Override
  public void close() {
    // The timers are cancelled first, so no visual update, flush or expiry run overlaps the
    // teardown below.
    if (visualsTask != null) visualsTask.cancel();
visualsTask = null;
if (pendingCleanupTask != null) pendingCleanupTask.cancel(); pendingCleanupTask = null;
    if (ownershipSaveTask != null) ownershipSaveTask.cancel();
    ownershipSaveTask = null;
    // Cleared first, so the container restores that the session cleanup queues can still run.
    pendingContainers.clear();
    // Cleanup active sessions
    for (CarrySession s : sessions.values()) {
      // Uses the configured logout mode, or DROP if no config was loaded. Block cleanup still
      // returns containers with items to their original spot whatever the mode. The cleanup may be
      // queued on another region's thread and run after this method returns.
      cleanupSession(s, cfg != null ? cfg.onLogout : "DROP");
    }
    sessions.clear();
    // The store is closed after session cleanup is started. Queued cleanup that runs later sees
    // ownership as null and skips owner updates. Errors while closing are swallowed.
    if (ownership != null) { try { ownership.close(); } catch (Throwable ignored) {} }
    ownership = null;
    lockedBlocks.clear();
    releasedMobGuards.clear();
    // Removes every handler of this listener, so a later enable can register them again without
    // duplicates.
    HandlerList.unregisterAll(this);
  }

    // --------------------------------------------------------------------
    //  Events
    // --------------------------------------------------------------------

  /**
   * While carrying, other interactions are cancelled and a right-click on a block places a carried block.
   * Otherwise, a right-click on an allowed block picks it up.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onInteract(PlayerInteractEvent e) {
    Player p = e.getPlayer();
    // Players in disabled worlds are ignored entirely, even while carrying, and their events pass
    // untouched.
    if (cfg.worldDisabled(p.getWorld().getName())) return;

    CarrySession session = sessions.get(p.getUniqueId());
    if (session != null) {
      Action a = e.getAction();
      // While holding a mob, every interaction is cancelled; throwing is handled by onArmSwing
      // instead.
      if (session.kind == CarrySession.Kind.MOB) {
        e.setCancelled(true);
        return;
      }
      if (session.kind == CarrySession.Kind.BLOCK) {
        // A right-click on a block with any item in either hand is left uncancelled. The vanilla
        // use of that item goes ahead, and nothing is placed.
        if (a == Action.RIGHT_CLICK_BLOCK && hasAnyHeldItem(p, e)) return;
        // Placement targets the block next to the clicked face. tryPlaceCarried may still refuse,
        // which leaves the session active.
        if (a == Action.RIGHT_CLICK_BLOCK && e.getClickedBlock() != null) { e.setCancelled(true); tryPlaceCarried(p, e.getClickedBlock(), e.getBlockFace()); return; }
        // Left-clicks and clicks in the air are cancelled, so the carrier cannot break or use
        // blocks.
        e.setCancelled(true);
      } else { e.setCancelled(true); }
      return;
    }

    // Pickup flow: main hand only, empty hands, sneak if configured
    if (e.getHand() != EquipmentSlot.HAND) return;
    if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
    if (cfg.requireSneak && !p.isSneaking()) return;
    ItemStack main = p.getInventory().getItemInMainHand();
    Material mainType = (main == null) ? Material.AIR : main.getType();
    // Both hands and the event item must be empty here, whatever requireEmptyHand says.
    if (hasAnyHeldItem(p, e)) return;
    if (cfg.requireEmptyHand && mainType != Material.AIR) return;
    if (!cfg.blocksEnabled) return;

    Block b = e.getClickedBlock();
    if (b == null) return;

    // Allow only configured carryable block types
    if (!isAllowedCarryBlock(b.getType())) return;
    // Extra safety: only real containers and flower pots
    if (!isCarryableBlock(b)) return;

    // Distance check (even if client can click further)
    if (p.getLocation().distanceSquared(b.getLocation().add(0.5, 0.5, 0.5)) > cfg.maxPickupDistance * cfg.maxPickupDistance) return;
    if (!canInteractHere(p, b.getLocation())) return;

    // Double chests can be excluded by config. Otherwise, clicking either half lifts both halves.
    if (!cfg.allowDoubleChests && isDoubleChest(b)) return;

    // Prevent race (two players clicking same tick)
    String lockKey = lockKey(b.getLocation());
    // add on the concurrent key set returns false when another click already holds this block, so
    // only one pickup proceeds. Every later exit that abandons the pickup must remove the key
    // again.
    if (!lockedBlocks.add(lockKey)) return;

    long nowTick = getCurrentTick();
    // The block lock is released on cooldown, so this player or another can try again.
    if (!cooldownOK(p.getUniqueId(), nowTick)) {
      lockedBlocks.remove(lockKey);
      return;
    }

    // Cancelling before pickupBlock keeps the vanilla container from opening. pickupBlock releases
    // the lock itself if it fails.
    e.setCancelled(true);
    pickupBlock(p, b, lockKey, nowTick);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onInteractEntity(PlayerInteractEntityEvent e) {
    Player p = e.getPlayer();
    if (cfg.worldDisabled(p.getWorld().getName())) return;
    if (!cfg.mobsEnabled) return;
    if (cfg.requireSneak && !p.isSneaking()) return;
    if (cfg.requireEmptyHand && !isEmptyHand(p)) return;
    // One session per player, so a carrier cannot pick up a second thing.
    if (sessions.containsKey(p.getUniqueId())) return;

    if (!(e.getRightClicked() instanceof LivingEntity le)) return;
    // Players are never carried.
    if (le instanceof Player) return;

    // The allow-list is checked first, then the optional boss, hostile, leash and passenger
    // filters. Any match ignores the click without a message.
    if (!cfg.allowedEntities.contains(le.getType())) return;
    if (cfg.disallowBosses && isBoss(le.getType())) return;
    if (cfg.disallowHostile && isHostile(le)) return;
    if (cfg.disallowLeashed && le.isLeashed()) return;
    if (cfg.disallowWithPassengers && !le.getPassengers().isEmpty()) return;

    // Ownership safety for tamed/owned mobs
    UUID mobOwner = getMobOwner(le);
    // Owned mobs, whether tamed or tagged by onBreed, need the actor to be the owner, be trusted
    // by the owner or hold the bypass permission.
    if (mobOwner != null && !canUseOwner(p, mobOwner)) {
      sendOwnerDenied(p, mobOwner);
      return;
    }

    // Distance is measured to the mob's feet location, while block pickup uses the block centre.
    // Both sides are squared, so a range of 4 compares against 16.
    if (p.getLocation().distanceSquared(le.getLocation()) > cfg.maxPickupDistance * cfg.maxPickupDistance) return;
    if (!canInteractHere(p, le.getLocation())) return;
    long nowTick = getCurrentTick();
    // Recent damage blocks only mob pickup; block pickup does not check it.
    if (isCombatLocked(p, nowTick)) return;
    if (!cooldownOK(p.getUniqueId(), nowTick)) return;

    // pickupMob can still refuse if another session holds this mob. In that case the click stays
    // cancelled and no carry starts.
    e.setCancelled(true);
    pickupMob(p, le, nowTick);
  }

  /**
   * Records the placing player as owner of carryable blocks.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBlockPlace(BlockPlaceEvent e) {
    // Runs at MONITOR with ignoreCancelled, so only placements that actually happen record the
    // placer as owner.
    if (cfg == null || !cfg.blocksEnabled) return;

    var p = e.getPlayer();
    if (cfg.worldDisabled(p.getWorld().getName())) return;

    var b = e.getBlockPlaced();
    if (!isAllowedCarryBlock(b.getType())) return;
    if (!isCarryableBlock(b)) return;

    if (ownership != null) ownership.setBlockOwner(b.getLocation(), p.getUniqueId());
  }

  /**
   * Clears the stored owner when an allowed carry block is broken.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBlockBreak(BlockBreakEvent e) {
    // Unlike placement, only the type allow-list is checked here, so any broken block of an
    // allowed type clears its entry.
    if (cfg == null || !cfg.blocksEnabled) return;

    var p = e.getPlayer();
    if (cfg.worldDisabled(p.getWorld().getName())) return;

    var b = e.getBlock();
    if (!isAllowedCarryBlock(b.getType())) return;

    if (ownership != null) ownership.removeBlockOwner(b.getLocation());
  }

  /**
   * Marks the offspring and both parents as owned by the breeding player, if they have no owner yet.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBreed(EntityBreedEvent e) {
    if (cfg == null || !cfg.mobsEnabled) return;

    // Only player breeders count. A tame owner already counts as owner through getMobOwner, so
    // tamed parents keep their tame owner.
    if (!(e.getBreeder() instanceof Player p)) return;

    var child = e.getEntity();
    // The child, mother and father are each tagged on their own; one that already has an owner
    // does not stop the others from being tagged.
    if (child != null && getMobOwner(child) == null) setMobOwner(child, p.getUniqueId());

    if (e.getMother() instanceof LivingEntity m && getMobOwner(m) == null) setMobOwner(m, p.getUniqueId());
    if (e.getFather() instanceof LivingEntity f && getMobOwner(f) == null) setMobOwner(f, p.getUniqueId());
  }

    /**
     * Command block:
     * - Adds/removes trusted users via /lc add|remove|trusted
     * - Blocks those commands from reaching the real /lc command
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onCommand(PlayerCommandPreprocessEvent e) {
      String msg = e.getMessage();
      if (msg == null) return;

      // Normalize
      String[] parts = msg.trim().split("\\s+");
      // A bare /lc has fewer than two tokens and is left to the normal command.
      if (parts.length < 2) return;

      // The label and subcommand are matched case-insensitively, while the target name keeps its
      // case for getPlayerExact.
      String cmd = parts[0].toLowerCase(Locale.ROOT);

      // Only intercept "/lc" or "/logiccraft"
      if (!(cmd.equals("/lc") || cmd.equals("/logiccraft"))) return;

      String sub = parts[1].toLowerCase(Locale.ROOT);
      if (!(sub.equals("add") || sub.equals("remove") || sub.equals("trusted"))) return;

      Player p = e.getPlayer();

      // Always cancel, so these subcommands never reach the regular /lc handler
      e.setCancelled(true);

      // The command is already cancelled even without a store, so these subcommands never fall
      // through.
      if (ownership == null) {
        p.sendMessage(ChatColor.RED + "CarryOn trust store not available.");
        return;
      }

      if (sub.equals("trusted")) {
        Set<UUID> trusted = ownership.getTrusted(p.getUniqueId());
        String list = "-";
        if (!trusted.isEmpty()) {
          List<String> names = new ArrayList<>();
          // Players whose name the server does not know are shown by the first 8 characters of
          // their UUID. The list is sorted case-insensitively, and '-' is shown when it is empty.
          for (UUID u : trusted) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(u);
            names.add(op.getName() != null ? op.getName() : u.toString().substring(0, 8));
          }
          names.sort(String.CASE_INSENSITIVE_ORDER);
          list = String.join(", ", names);
        }
        sendLang(p, "carry_on.owner.trusted_list", Map.of("list", list), "{prefix}&7Trusted: &f{list}");
        return;
      }

      // add and remove need a third token; any tokens after it are ignored.
      if (parts.length < 3) {
        sendLang(p, "carry_on.owner.trust_usage", Map.of(), "{prefix}&f/lc add <player> &7| &f/lc remove <player> &7| &f/lc trusted");
        return;
      }

      String targetName = parts[2];
      // Only an online player with the exact name can be added or removed, so an offline trusted
      // player cannot be removed by name here.
      Player target = Bukkit.getPlayerExact(targetName);
      if (target == null) {
        sendLang(p, "carry_on.owner.player_not_found", Map.of("player", targetName), "{prefix}&cPlayer not found: &f{player}&c.");
        return;
      }

      if (target.getUniqueId().equals(p.getUniqueId())) {
        sendLang(p, "carry_on.owner.cannot_trust_self", Map.of(), "{prefix}&cYou can't add yourself.");
        return;
      }

      if (sub.equals("add")) {
        // Trust is stored under the sender's UUID. canUseOwner later asks whether the owner's list
        // contains the actor.
        ownership.addTrusted(p.getUniqueId(), target.getUniqueId());
        sendLang(p, "carry_on.owner.trusted_added", Map.of("player", target.getName()), "{prefix}&aAdded &f{player}&a to your trusted list.");
        return;
      }

      // remove
      ownership.removeTrusted(p.getUniqueId(), target.getUniqueId());
      sendLang(p, "carry_on.owner.trusted_removed", Map.of("player", target.getName()), "{prefix}&eRemoved &f{player}&e from your trusted list.");
    }


    /**
     * Tab completion for:
     * - /lc add <player> | /lc remove <player>
     * - /lc trusted
     *
     * Existing completions for other /lc subcommands are left in place.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onTabComplete(TabCompleteEvent e) {
      if (!(e.getSender() instanceof Player p)) return;

      String buffer = e.getBuffer();
      if (buffer == null) return;

      String lower = buffer.toLowerCase(Locale.ROOT);
      if (!(lower.startsWith("/lc") || lower.startsWith("/logiccraft"))) return;

      // A trailing space means a new, still empty argument is being typed; it is added below as an
      // empty token.
      boolean endsSpace = buffer.endsWith(" ");

      // Remove leading '/'
      String noSlash = buffer.substring(1);
      // Example: '/lc ad' gives tokens [lc, ad] and args [ad], so 'add' is offered. '/lc add '
      // gives [lc, add, ''], so players are offered with an empty partial. '/lc' alone gives empty
      // args and offers all three subcommands.
      List<String> tokens = new ArrayList<>();
      for (String t : noSlash.split(" +")) {
        if (!t.isEmpty()) tokens.add(t);
      }
      if (endsSpace) tokens.add("");

      // A buffer made only of '/' and spaces yields no tokens.
      if (tokens.isEmpty()) return;

      String label = tokens.get(0).toLowerCase(Locale.ROOT);
      // The startsWith test above also lets '/lcx' through; this exact label test rejects it.
      if (!(label.equals("lc") || label.equals("logiccraft"))) return;

      // args are everything after the command label
      List<String> args = tokens.subList(1, tokens.size());

      // Suggestions are appended to the event's existing list instead of replacing completions
      // from other handlers, and names already present are skipped.
      List<String> out = e.getCompletions();
      if (out == null) return;

      // 1) Suggest subcommands when typing "/lc <sub>"
      if (args.isEmpty()) {
        addIfMatches(out, "add", "");
        addIfMatches(out, "remove", "");
        addIfMatches(out, "trusted", "");
        return;
      }

      if (args.size() == 1) {
        String partial = args.get(0);
        addIfMatches(out, "add", partial);
        addIfMatches(out, "remove", partial);
        addIfMatches(out, "trusted", partial);
        return;
      }

      // 2) Suggest players for /lc add|remove
      String sub = args.get(0).toLowerCase(Locale.ROOT);
      if (!(sub.equals("add") || sub.equals("remove"))) return;

      // Only handle the first player argument, ignore extra args
      if (args.size() > 2) return;

      String partial = args.get(1);
      String partialLower = partial.toLowerCase(Locale.ROOT);

      // Build candidate names
      Set<String> suggestions = new LinkedHashSet<>();

      // For remove, trusted players with known names come first. Then the else branch below also
      // adds every other online player, because the add test there fails.
      if (sub.equals("remove") && ownership != null) {
        // Suggest trusted players whose name is known
        for (UUID u : ownership.getTrusted(p.getUniqueId())) {
          OfflinePlayer op = Bukkit.getOfflinePlayer(u);
          if (op != null && op.getName() != null) suggestions.add(op.getName());
        }
      }

      // For add, the sender and online players the sender already trusts are left out.
      if (sub.equals("add") && ownership != null) {
        Set<UUID> trusted = ownership.getTrusted(p.getUniqueId());
        for (Player pl : Bukkit.getOnlinePlayers()) {
          if (pl.getUniqueId().equals(p.getUniqueId())) continue;
          if (trusted.contains(pl.getUniqueId())) continue;
          suggestions.add(pl.getName());
        }
      } else {
        // Otherwise suggest online players too
        for (Player pl : Bukkit.getOnlinePlayers()) {
          if (pl.getUniqueId().equals(p.getUniqueId())) continue;
          suggestions.add(pl.getName());
        }
      }

      // Filter by current partial
      List<String> filtered = new ArrayList<>();
      for (String s : suggestions) {
        // The filter is a case-insensitive prefix match, and an empty partial keeps every name.
        if (partial.isEmpty() || s.toLowerCase(Locale.ROOT).startsWith(partialLower)) {
          filtered.add(s);
        }
      }

      // Keep output stable
      filtered.sort(String.CASE_INSENSITIVE_ORDER);

      for (String s : filtered) {
        if (!out.contains(s)) out.add(s);
      }
    }

    /**
     * Case-insensitive prefix test. A null or empty partial matches every candidate, and a
     * candidate already in the list is not added twice.
     */
    private void addIfMatches(List<String> out, String candidate, String partial) {
      if (partial == null) partial = "";
      if (candidate.toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT))) {
        if (!out.contains(candidate)) out.add(candidate);
      }
    }


  /**
   * When a container with pending restored contents is opened, try to write the contents first.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onInventoryOpen(InventoryOpenEvent e) {
    // LOWEST priority runs this before other handlers, so contents still pending for this block
    // are written before the inventory is shown.
    if (!(e.getPlayer() instanceof Player p)) return;
    if (cfg == null) return;
    if (cfg.worldDisabled(p.getWorld().getName())) return;

    Inventory inv = e.getInventory();
    // Inventories without a block location are ignored.
    Location loc = getInventoryLocation(inv);
    if (loc == null) return;

    String key = lockKey(loc);
    PendingContainer pc = pendingContainers.get(key);
    if (pc == null) return;

    // tryRestoreContainer checks the block type and the identity of the pending entry itself. A
    // failure leaves the entry for later retries or expiry.
    tryRestoreContainer(loc.getBlock(), pc);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onShoot(EntityShootBowEvent e) {
    // Bows cannot be fired while carrying anything.
    if (!(e.getEntity() instanceof Player p)) return;
    if (sessions.containsKey(p.getUniqueId())) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamage(EntityDamageEvent e) {
    if (!(e.getEntity() instanceof Player p)) return;
    // Records each damage to a player, from any cause, as the tick used by isCombatLocked. MONITOR
    // with ignoreCancelled means cancelled damage does not count.
    lastDamageTick.put(p.getUniqueId(), getCurrentTick());
  }

  /**
   * Cancels hits from a carrier on the mob they are carrying, and on a mob they have just thrown.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onCarriedMobHit(EntityDamageByEntityEvent e) {
    // Only direct hits by a player count; for arrows and other projectiles the damager is the
    // projectile, so those hits pass through.
    if (!(e.getDamager() instanceof Player player)) return;

    UUID playerId = player.getUniqueId();
    UUID damagedId = e.getEntity().getUniqueId();

    CarrySession session = sessions.get(playerId);
    // The carrier cannot punch the mob they are actively holding.
    if (session != null && session.kind == CarrySession.Kind.MOB
            && damagedId.equals(session.mobId)) {
      e.setCancelled(true);
      return;
    }

    ReleasedMobGuard guard = releasedMobGuards.get(playerId);
    if (guard == null) return;
    // Expired guards are dropped with remove(key, value), so a newer guard put by a later throw is
    // not removed by mistake.
    if (guard.expiresTick < getCurrentTick()) {
      releasedMobGuards.remove(playerId, guard);
      return;
    }
    // A guard cancels one hit only and is used up by it. A hit on any other entity leaves the
    // guard in place.
    if (damagedId.equals(guard.mobId)) {
      e.setCancelled(true);
      releasedMobGuards.remove(playerId, guard);
    }
  }

  /**
   * Left click (arm swing) throws a carried mob.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onArmSwing(PlayerAnimationEvent e) {
    if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
    Player p = e.getPlayer();

    CarrySession session = sessions.get(p.getUniqueId());
    if (session == null || session.kind != CarrySession.Kind.MOB) return;

    // Pickup and every throw set lastActionTick, so a swing in the same or the next tick is
    // ignored. For example, a pickup at tick 100 ignores swings at ticks 100 and 101.
    long nowTick = getCurrentTick();
    // Avoid the same left-click being handled twice.
    if (nowTick - session.lastActionTick < 2) return;
    session.lastActionTick = nowTick;

    // Same-input mercy window: the releasing swing must not also damage the mob.
    releasedMobGuards.put(p.getUniqueId(), new ReleasedMobGuard(session.mobId, getCurrentTick() + 2L));

    // Launch in eye direction, but always with an upward arc.
    Location launchLoc = p.getEyeLocation().add(p.getLocation().getDirection().multiply(1.0));
    // The throw speed is 0.8 blocks per tick along the look direction. Looking straight down gives
    // (0, -0.8, 0), which the next line lifts to (0, 0.2, 0), so throws never head downward.
    Vector launchVelocity = p.getEyeLocation().getDirection().normalize().multiply(0.80);
    launchVelocity.setY(Math.max(0.20, launchVelocity.getY()));

    // Release the mob and end the carry (removes the speed penalty) in the same tick.
    releaseMob(session, launchLoc, launchVelocity);
    // endCarry runs now, while the release itself is queued on the mob's scheduler. The session is
    // gone before the mob lands, and the mob stays locked until the queued release unlocks it.
    endCarry(p, session);
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent e) {
    // The session is removed before cleanup, so a kick followed by a quit cleans it up only once.
    UUID id = e.getPlayer().getUniqueId();
    CarrySession s = sessions.remove(id);
    if (s != null) cleanupSession(s, safeLogoutMode(s));
  }

  @EventHandler
  public void onKick(PlayerKickEvent e) {
    UUID id = e.getPlayer().getUniqueId();
    CarrySession s = sessions.remove(id);
    if (s != null) cleanupSession(s, safeLogoutMode(s));
  }

  // --------------------------------------------------------------------
  //  Pickup / Place
  // --------------------------------------------------------------------

  private void pickupBlock(Player p, Block b, String lockKey, long nowTick) {
    // Handle double chest: clicking one side still grabs the whole inventory.
    Block otherHalf = null;
    // Finds the other half of a double chest. Any failure leaves otherHalf null, and the chest is
    // then handled as a single block.
    try {
      if (b.getState() instanceof Chest chest && chest.getInventory().getHolder() instanceof DoubleChest dc) {
        Location loc1 = ((Chest) dc.getLeftSide()).getLocation();
        Location loc2 = ((Chest) dc.getRightSide()).getLocation();
        otherHalf = loc1.equals(b.getLocation()) ? loc2.getBlock() : loc1.getBlock();
      }
    } catch (Throwable ignored) {}

    // Check the owner of every affected half before changing either side.
    UUID ownerMain = (ownership != null) ? ownership.getBlockOwner(b.getLocation()) : null;
    UUID ownerOther = null;
    if (otherHalf != null && ownership != null) ownerOther = ownership.getBlockOwner(otherHalf.getLocation());

    // Full protection safety (block).
    if (ownerMain != null && !canUseOwner(p, ownerMain)) {
      sendOwnerDenied(p, ownerMain);
      lockedBlocks.remove(lockKey);
      return;
    }
    // Every refusal here releases the block lock taken in onInteract before returning.
    if (ownerOther != null && !canUseOwner(p, ownerOther)) {
      sendOwnerDenied(p, ownerOther);
      lockedBlocks.remove(lockKey);
      return;
    }

    // Prefer keeping owner for both halves (if present)
    UUID keepOwner = (ownerMain != null) ? ownerMain : ownerOther;

    // The block data of both halves is cloned before anything changes, so a failed pickup can put
    // back the exact original states.
    CarrySnapshot capturedData = null;
    BlockData mainData = b.getBlockData().clone();
    BlockData otherData = otherHalf != null ? otherHalf.getBlockData().clone() : null;
    try {
      capturedData = CarrySnapshot.capture(b);
      // Stops here if the inventory cannot be read, is open to a viewer or will not clear. The
      // blocks themselves are still untouched at this point.
      if (!detachSourceInventory(b, capturedData)) {
        lockedBlocks.remove(lockKey);
        return;
      }
      // Waterlogged halves leave water behind and all others leave air.
      Material mainReplacement = replacementAfterPickup(mainData);
      Material otherReplacement = replacementAfterPickup(otherData);
      // Physics is off so neighbours do not react to the removal. The types are read back
      // afterwards, and any mismatch rolls the whole pickup back.
      b.setType(mainReplacement, false);
      if (otherHalf != null) otherHalf.setType(otherReplacement, false);
      if (b.getType() != mainReplacement
              || (otherHalf != null && otherHalf.getType() != otherReplacement)) {
        restoreFailedPickup(b, otherHalf, mainData, otherData, capturedData);
        lockedBlocks.remove(lockKey);
        return;
      }
    } catch (Throwable ex) {
      // If the snapshot was never taken, nothing has changed yet and there is nothing to roll
      // back.
      if (capturedData != null) restoreFailedPickup(b, otherHalf, mainData, otherData, capturedData);
      plugin.getLogger().warning("[CarryOn] Could not safely pick up container at " + lockKey + ": " + ex.getMessage());
      lockedBlocks.remove(lockKey);
      return;
    }

    // Remove ownership on pickup (relocation safety), for both halves if needed.
    if (ownership != null) {
      // The owner entries at the source are cleared. The owner travels in the session and is
      // written again wherever the block is placed.
      if (ownerMain != null) ownership.removeBlockOwner(b.getLocation());
      if (ownerOther != null && otherHalf != null) ownership.removeBlockOwner(otherHalf.getLocation());
    }

    CarrySession session = CarrySession.forBlock(p.getUniqueId(), b.getLocation(), capturedData);
    session.ownerId = keepOwner; // keep the same owner while carrying (for action safety)
    session.startedAtTick = nowTick;
    session.lastActionTick = nowTick;

    // Displays are spawned only for blocks; carried mobs are moved by tickVisuals instead.
    if (cfg.useDisplays) {
      session.display = spawnCarryDisplay(p, new ItemStack(displayMaterial(capturedData.type)));
    }

    applyCarryPenalty(p);
    // The session becomes visible to the other handlers only now, after the world change has
    // succeeded.
    sessions.put(p.getUniqueId(), session);
    lastUseTick.put(p.getUniqueId(), nowTick);

    // Keep lock for the "carrying" phase to prevent weird duping (released on place)
    session.lockKey = lockKey;
  }

  private void pickupMob(Player p, LivingEntity le, long nowTick) {
    // Double-pick protection: a mob can only be carried by one session at a time.
    if (!tryLockMob(le.getUniqueId())) return;

    // The session keeps the mob only by UUID. Later steps look it up with Bukkit.getEntity and
    // treat a missing entity as already gone, unlocking it.
    CarrySession session = CarrySession.forMob(p.getUniqueId(), le.getLocation(), le.getUniqueId());
    session.startedAtTick = nowTick;
    session.lastActionTick = nowTick;

    // Capture original state so release/cleanup can restore the entity correctly.
    session.mobHadAI = le.hasAI();
    session.mobHadGravity = le.hasGravity();
    session.mobHadCollidable = le.isCollidable();

    // Prevent despawn / jumping / climbing while carried
    le.setAI(false);
    // Only AI, gravity and collision are saved. restoreMobState sets invulnerability and silence
    // back to false, and despawn-when-far-away is not reset.
    le.setGravity(false);
    le.setInvulnerable(true);
    le.setCollidable(false);
    le.setRemoveWhenFarAway(false);
    le.setSilent(true);

    applyCarryPenalty(p);
    sessions.put(p.getUniqueId(), session);
    lastUseTick.put(p.getUniqueId(), nowTick);
  }

  private void tryPlaceCarried(Player p, Block clicked, BlockFace face) {
    CarrySession s = sessions.get(p.getUniqueId());
    if (s == null || s.kind != CarrySession.Kind.BLOCK) return;

    Block place = clicked.getRelative(face);
    // Only an air block next to the clicked face accepts the carried block. Any refusal leaves the
    // session and its lock as they are.
    if (!place.getType().isAir()) return;

    Location placeCenter = place.getLocation().add(0.5, 0.5, 0.5);
    // The distance is checked against the target block's centre, squared on both sides.
    if (p.getLocation().distanceSquared(placeCenter) > cfg.maxPlaceDistance * cfg.maxPlaceDistance) return;
    if (!canInteractHere(p, place.getLocation())) return;

    // Double chest placement logic
    boolean isDouble = (s.blockSnapshot.type == Material.CHEST || s.blockSnapshot.type == Material.TRAPPED_CHEST) 
                       && s.blockSnapshot.storageContents != null && s.blockSnapshot.storageContents.length > 27;
    Block secondBlockPlaced = null;

    if (isDouble) {
      // The chest faces the player. A player looking south has facing SOUTH, so the chest faces
      // NORTH and its second half goes to the WEST.
      BlockFace facing = p.getFacing().getOppositeFace();
      if (facing == BlockFace.UP || facing == BlockFace.DOWN) facing = BlockFace.NORTH;
      
      BlockFace sideFace = switch (facing) {
        case NORTH -> BlockFace.WEST;
        case SOUTH -> BlockFace.EAST;
        case EAST -> BlockFace.NORTH;
        case WEST -> BlockFace.SOUTH;
        default -> BlockFace.WEST;
      };
      
      Block secondBlock = place.getRelative(sideFace);
      secondBlockPlaced = secondBlock;
      
      // The second half also needs air. A refusal plays the villager sound and leaves the carry
      // active with nothing placed.
      if (!secondBlock.getType().isAir() || !canInteractHere(p, secondBlock.getLocation())) {
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
        return;
      }

      // The block beside the clicked face becomes the RIGHT half and the side block the LEFT half,
      // both with the same facing. Physics is on here, unlike in the cleanup paths.
      s.blockSnapshot.placeBasic(place);
      org.bukkit.block.data.type.Chest dataMain = (org.bukkit.block.data.type.Chest) place.getBlockData();
      dataMain.setFacing(facing);
      dataMain.setType(org.bukkit.block.data.type.Chest.Type.RIGHT);
      place.setBlockData(dataMain, true);

      secondBlock.setType(s.blockSnapshot.type);
      org.bukkit.block.data.type.Chest dataSecond = (org.bukkit.block.data.type.Chest) secondBlock.getBlockData();
      dataSecond.setFacing(facing);
      dataSecond.setType(org.bukkit.block.data.type.Chest.Type.LEFT);
      secondBlock.setBlockData(dataSecond, true);
    } else {
       s.blockSnapshot.placeBasic(place);
       applyFacingToPlacedBlock(place, p);
    }

    // Ownership moves with placement.
    if (ownership != null && s.ownerId != null) {
      ownership.setBlockOwner(place.getLocation(), s.ownerId);
      if (secondBlockPlaced != null) ownership.setBlockOwner(secondBlockPlaced.getLocation(), s.ownerId);
    }

    // The contents are queued first and then written at once. If that fails, two more tries follow
    // after 1 and 2 ticks, and onInventoryOpen or the 1200-tick expiry handles the rest.
    if (s.blockSnapshot.storageContents != null) {
      PendingContainer pending = registerPending(place.getLocation(), s.blockSnapshot.type, s.blockSnapshot.storageContents);
      if (!tryRestoreContainer(place, pending)) {
        restoreContainerLater(place, pending, 1L);
        restoreContainerLater(place, pending, 2L);
      }
    }

    // Both the original-location key and the stored lock key are released before the session ends.
    if (s.originalLocation != null) {
      lockedBlocks.remove(lockKey(s.originalLocation));
    }

    // Release lock + end carriage
    if (s.lockKey != null) lockedBlocks.remove(s.lockKey);
    endCarry(p, s);
  }

  /**
   * Works in two hops on the mob's own scheduler: first an async teleport to dropAt, then, once
   * that completes, state restore and velocity back on the mob's thread. Velocity is applied only
   * if the teleport succeeded. Every retired or unscheduled path still unlocks the mob so it can
   * be carried again.
   */
  private void releaseMob(CarrySession s, Location dropAt, Vector velocity) {
    Entity ent = Bukkit.getEntity(s.mobId);
    if (ent instanceof LivingEntity le) {
      ScheduledTask scheduled = FoliaScheduler.entityLater(plugin, le, () ->
              FoliaScheduler.teleportAsync(le, dropAt, PlayerTeleportEvent.TeleportCause.PLUGIN)
                      .whenComplete((success, error) -> FoliaScheduler.entityLater(plugin, le, () -> {
                        // A mob removed in the meantime is only unlocked.
                        if (!le.isValid()) {
                          unlockMob(s.mobId);
                          return;
                        }
                        restoreMobState(le, s);
                        if (error == null && Boolean.TRUE.equals(success)) le.setVelocity(velocity);
                      }, () -> unlockMob(s.mobId), 0L)), () -> unlockMob(s.mobId), 0L);
      if (scheduled == null) unlockMob(s.mobId);
    } else {
      unlockMob(s.mobId);
    }
  }

  /**
   * Also releases the mob lock, so every path that restores a mob frees it for new pickups.
   */
  private void restoreMobState(LivingEntity mob, CarrySession session) {
    mob.setAI(session.mobHadAI);
    mob.setGravity(session.mobHadGravity);
    mob.setCollidable(session.mobHadCollidable);
    mob.setInvulnerable(false);
    mob.setSilent(false);
    unlockMob(session.mobId);
  }

  /**
   * Does not touch block or mob locks; callers release those beforehand or through the queued mob
   * release.
   */
  private void endCarry(Player p, CarrySession s) {
    // remove display
    if (s.display != null && !s.display.isDead()) s.display.remove();

    removeCarryPenalty(p);
    sessions.remove(p.getUniqueId());
  }

  // --------------------------------------------------------------------
  //  Visual/update tick
  // --------------------------------------------------------------------

  private void tickVisuals(Player p) {
    // Runs on the player's thread for each online player. It reads the player's position here and
    // hands the entity update to that entity's own scheduler, since the display or mob may be
    // owned by another region.
    CarrySession s = sessions.get(p.getUniqueId());
    if (s == null || !p.isOnline()) return;
    if (cfg.worldDisabled(p.getWorld().getName())) return;

    if (s.kind == CarrySession.Kind.BLOCK && s.display != null && s.display.isValid()) {
      // The yaw is read on the player's thread and captured, so the display task uses this value
      // instead of reading the player itself.
      float yaw = p.getLocation().getYaw();
      FoliaScheduler.entityRun(plugin, s.display, () -> {
        if (s.display.isValid()) s.display.setRotation(yaw, 0f);
      });
      return;
    }

    if (s.kind == CarrySession.Kind.MOB && s.mobId != null) {
      Entity ent = Bukkit.getEntity(s.mobId);
      if (!(ent instanceof LivingEntity le)) return;

      Location eye = p.getEyeLocation();
      Vector dir = eye.getDirection().normalize();
      float yaw = p.getLocation().getYaw();
      FoliaScheduler.entityRun(plugin, le, () -> {
        if (!le.isValid()) return;
        // Cows, pigs and sheep sit farther out. With a level look and the eye at y 65.62, a cow
        // ends up 1.65 blocks ahead at y 64.72, and other mobs 1.35 blocks ahead.
        double z = switch (le.getType()) {
          case COW, PIG, SHEEP -> 1.65;
          default -> 1.35;
        };
        Location loc = eye.clone().add(dir.clone().multiply(z)).add(0.0, -0.90, 0.0);
        loc.setPitch(0f);
        loc.setYaw(yaw);
        // Teleporting on every update keeps the mob in front of the player. AI and gravity stay
        // off from pickupMob, so the mob holds that spot between updates.
        FoliaScheduler.teleportAsync(le, loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
      });
    }
  }

  /**
   * Spawned at the player and mounted as a passenger, so it follows them. It is not persistent, so
   * a display left behind is not saved with the chunk.
   */
  private ItemDisplay spawnCarryDisplay(Player p, ItemStack stack) {
    ItemDisplay d = (ItemDisplay) p.getWorld().spawnEntity(p.getLocation(), EntityType.ITEM_DISPLAY);
    d.setItemStack(stack);
    d.setPersistent(false);
    d.setShadowRadius(0f);
    d.setShadowStrength(0f);

    // A failure to set the billboard is ignored, and the display keeps its default mode.
    try { d.setBillboard(Display.Billboard.FIXED); } catch (Throwable ignored) {}

    d.setRotation(p.getLocation().getYaw(), 0f);
    p.addPassenger(d);
    // Translation comes from the config offsets and scale is uniform. Fresh quaternion copies keep
    // the shared constants unchanged.
    d.setTransformation(new Transformation(
            new Vector3f((float) cfg.offsetX, (float) cfg.offsetY, (float) cfg.offsetZ),
            new Quaternionf(CARRY_LEFT_ROT),
            new Vector3f(cfg.scale, cfg.scale, cfg.scale),
            new Quaternionf(IDENTITY)
    ));
    return d;
  }

  // --------------------------------------------------------------------
  //  Pending container restore
  // --------------------------------------------------------------------

  private PendingContainer registerPending(Location loc, Material expectedType, ItemStack[] contents) {
    // Replaces any earlier entry for this block. Expiry is 1200 ticks after now, so an entry
    // registered at tick 5000 is dropped by cleanupPending at tick 6200. The contents are
    // deep-copied, so the entry shares no item objects with the snapshot.
    String key = lockKey(loc);
    PendingContainer pending = new PendingContainer(expectedType, deepCopy(contents), getCurrentTick() + 20L * 60L);
    pendingContainers.put(key, pending);
    return pending;
  }

  private void restoreContainerLater(Block place, PendingContainer pending, long delayTicks) {
    // Runs on the block's region. The identity test skips the retry once the entry has been
    // written, has expired or has been replaced by a newer placement at that spot.
    FoliaScheduler.regionLater(plugin, place.getLocation(), () -> {
      String key = lockKey(place.getLocation());
      if (pendingContainers.get(key) == pending) tryRestoreContainer(place, pending);
    }, delayTicks);
  }

  private boolean tryRestoreContainer(Block place, PendingContainer pending) {
    String key = lockKey(place.getLocation());
    // The entry is compared by identity, so a caller holding an old entry cannot act on a newer
    // one for the same block.
    if (pendingContainers.get(key) != pending) return false;
    try {
      // A wrong block type, for example because the placed block was broken again, leaves the
      // entry in place for a later try.
      if (place.getType() != pending.expectedType) return false;
      BlockState st = place.getState();
      try {
        // Clearing the loot table stops a lootable container from later generating loot into the
        // restored inventory.
        if (st instanceof Lootable l) l.setLootTable(null);
      } catch (Throwable ignored) {}
      Inventory inv = st instanceof Container c ? c.getInventory()
              : (st instanceof InventoryHolder ih ? ih.getInventory() : null);
      if (inv == null) return false;

      // If the inventory already holds items, only accept it when it matches this snapshot.
      // Never merge into existing contents because that can duplicate items.
      if (!isAllEmpty(getStorage(inv))) {
        // Matching contents mean an earlier write already succeeded, so the entry is simply
        // dropped.
        if (contentsEqual(getStorage(inv), pending.contents)) {
          pendingContainers.remove(key, pending);
          return true;
        }
        return false;
      }
      // Removing before writing makes this call the only writer. Of two concurrent callers, only
      // the one whose remove succeeds goes on.
      if (!pendingContainers.remove(key, pending)) return false;
      // setStorageContents is tried first, then setContents as a fallback.
      boolean written = setStorage(inv, pending.contents);
      if (!written) {
        try {
          inv.setContents(deepCopy(pending.contents));
          written = true;
        } catch (Throwable ignored) {}
      }
      // Counts as success only when the inventory reads back equal to the snapshot.
      if (written && contentsEqual(getStorage(inv), pending.contents)) return true;

      // If only some slots were written, do not replay the whole snapshot:
      // a retry could duplicate the written items. Log it instead.
      if (isAllEmpty(getStorage(inv))) pendingContainers.putIfAbsent(key, pending);
      else plugin.getLogger().severe("[CarryOn] Partial container restore at " + key + "; snapshot was not replayed to prevent duplication.");
      return false;
    } catch (Throwable ex) {
      plugin.getLogger().warning("[CarryOn] Container restore failed at " + key + ": " + ex.getMessage());
      return false;
    }
  }

  /**
   * Pending containers are dropped once their expiry tick is reached (<=), while guards are
   * dropped only once it has passed (<). This matches the check in onCarriedMobHit.
   */
  private void cleanupPending() {
    long now = getCurrentTick();
    pendingContainers.entrySet().removeIf(entry -> entry.getValue().expiresTick <= now);
    releasedMobGuards.entrySet().removeIf(entry -> entry.getValue().expiresTick < now);
  }

  /**
   * Holds the mob the carrier just threw and the last tick on which a hit from that carrier on it
   * is still cancelled, set 2 ticks after the throw.
   */
  private static final class ReleasedMobGuard {
    final UUID mobId;
    final long expiresTick;

    ReleasedMobGuard(UUID mobId, long expiresTick) {
      this.mobId = mobId;
      this.expiresTick = expiresTick;
    }
  }

  /**
   * Holds a placed container's items, the block type they must be written into, and the tick at
   * which the entry is dropped if it is never written.
   */
  private static final class PendingContainer {
    final Material expectedType;
    final ItemStack[] contents;
    final long expiresTick;

    PendingContainer(Material expectedType, ItemStack[] contents, long expiresTick) {
      this.expectedType = expectedType;
      this.contents = contents;
      this.expiresTick = expiresTick;
    }
  }

  /**
   * Apply a "facing" behavior similar to vanilla placement, based on the player's facing:
   * - Directional blocks (chest, furnace, etc.) face the player when that face is supported
   * - Rotatable blocks (banner, skull, etc.) rotate toward the player
   * - Orientable blocks (logs, chains, etc.) get the axis of that facing
   */
  private void applyFacingToPlacedBlock(Block place, Player p) {
    // Any failure leaves the block as placeBasic wrote it.
    try {
      // Shulker boxes have a very specific DirectionalShulkerBox facing set that the generic
      // chest-style Directional logic is not reliable for (shulkers can face DOWN / support many orientations).
      // Keep it simple and predictable: do not rotate shulker boxes on placement.
      if (place.getType().name().endsWith("SHULKER_BOX")) return;
      BlockData bd = place.getBlockData();

      // The opposite of the player's facing, so the block's front points back at the player.
      BlockFace facing = p.getFacing().getOppositeFace();
      if (facing == BlockFace.UP || facing == BlockFace.DOWN || facing == BlockFace.SELF) {
        // fallback based on yaw (horizontal cardinal)
        facing = yawToCardinal(p.getLocation().getYaw()).getOppositeFace();
      }

      // Directional blocks are turned only when that face is allowed for them; otherwise the
      // placed facing stays.
      if (bd instanceof Directional d) {
        if (d.getFaces().contains(facing)) d.setFacing(facing);
      } else if (bd instanceof Rotatable r) {
        r.setRotation(facing);
      } else if (bd instanceof Orientable o) {
        o.setAxis(axisFromFacing(facing));
      }

      // Written without physics, the same as the placement.
      place.setBlockData(bd, false);
    } catch (Throwable ignored) {}
  }

  /**
   * Example: yaw -100 is normalised to 260, and 260/90 rounds to 3, giving EAST. Yaw 350 rounds to
   * 4, which & 3 wraps to 0, giving SOUTH.
   */
  private static BlockFace yawToCardinal(float yaw) {
    // 0 => south (+Z), 90 => west (-X), 180 => north (-Z), 270 => east (+X)
    float y = (yaw % 360f + 360f) % 360f;
    int i = Math.round(y / 90f) & 3;
    return switch (i) {
      case 0 -> BlockFace.SOUTH;
      case 1 -> BlockFace.WEST;
      case 2 -> BlockFace.NORTH;
      default -> BlockFace.EAST;
    };
  }

  /**
   * UP, DOWN and any other face that is not horizontal map to Y.
   */
  private static Axis axisFromFacing(BlockFace f) {
    return switch (f) {
      case NORTH, SOUTH -> Axis.Z;
      case EAST, WEST -> Axis.X;
      default -> Axis.Y;
    };
  }

  /**
   * Atomic claim that returns true only for the first caller for a mob. Null UUIDs are never
   * locked.
   */
  private boolean tryLockMob(UUID mobId) {
    if (mobId == null) return false;
    return lockedMobs.add(mobId);
  }

  private void unlockMob(UUID mobId) {
    if (mobId != null) lockedMobs.remove(mobId);
  }

  private Location findBestDropSpotForMob(Player p, CarrySession s) {
    // try a few candidates in front of the player, then around
    Location base = p.getLocation();
    Vector fwd = base.getDirection().setY(0).normalize();
    if (fwd.lengthSquared() < 1.0E-6) fwd = new Vector(0, 0, 1);
    Vector right = new Vector(-fwd.getZ(), 0, fwd.getX());

    Location[] tries = new Location[]{
            base.clone().add(fwd.clone().multiply(2.2)).add(0.5, 0.0, 0.5),
            base.clone().add(fwd.clone().multiply(2.2)).add(0.5, 0.8, 0.5),
            base.clone().add(right.clone().multiply(1.4)).add(0.5, 0.0, 0.5),
            base.clone().add(right.clone().multiply(-1.4)).add(0.5, 0.0, 0.5),
            base.clone().add(fwd.clone().multiply(-1.6)).add(0.5, 0.0, 0.5),
            base.clone().add(0.5, 1.0, 0.5),
    };

    for (Location loc : tries) {
      Location feet = loc.clone();
      feet.setY(Math.floor(feet.getY())); // align to block feet
      if (isDropSpaceFree(feet, s)) return feet;
    }
    return null;
  }

  private boolean isDropSpaceFree(Location loc, CarrySession s) {
    World w = loc.getWorld();
    if (w == null) return false;

    Block feet = loc.getBlock();
    Block head = feet.getRelative(BlockFace.UP);

    if (!feet.isPassable()) return false;
    if (!head.isPassable()) return false;

    // avoid intersecting other entities (except players and the carried mob)
    double r = 0.6;
    for (Entity e : w.getNearbyEntities(loc, r, 1.2, r)) {
      if (e instanceof Player) continue;
      if (s.mobId != null && e.getUniqueId().equals(s.mobId)) continue;
      return false;
    }
    return true;
  }

  // --------------------------------------------------------------------
  //  Penalty helpers
  // --------------------------------------------------------------------

  private void applyCarryPenalty(Player p) {
    // Our modifier is removed first, so applying the penalty again never stacks two copies with
    // the same UUID.
    AttributeInstance a = p.getAttribute(Compat.movementSpeedAttribute());
    if (a == null) return;

    // remove our modifier if loaded twice
    for (AttributeModifier m : a.getModifiers()) {
      if (m.getUniqueId().equals(SPEED_MOD_UUID)) {
        a.removeModifier(m);
        break;
      }
    }

    // Clamp the speed reduction to between 0% and 95%.
    double mult = cfg.speedMultiplier; // 0..1
    // MULTIPLY_SCALAR_1 scales speed by 1 + amount. A speedMultiplier of 0.6 gives -0.4, or 60%
    // speed. A value of 1.2 is clamped to 0 and a value of 0 to -0.95, so speed stays between 5%
    // and 100% of normal.
    double amount = Math.max(-0.95, Math.min(0.0, mult - 1.0));
    a.addModifier(new AttributeModifier(
            SPEED_MOD_UUID,
            "logicraft_carry_speed",
            amount,
            AttributeModifier.Operation.MULTIPLY_SCALAR_1
    ));

    // Sprinting is stopped once at pickup; nothing here keeps it off afterwards.
    if (cfg.disableSprint) p.setSprinting(false);
  }

  /**
   * Removes only this module's modifier, found by its fixed UUID, and leaves other speed modifiers
   * alone.
   */
  private void removeCarryPenalty(Player p) {
    AttributeInstance a = p.getAttribute(Compat.movementSpeedAttribute());
    if (a == null) return;
    for (AttributeModifier m : a.getModifiers()) {
      if (m.getUniqueId().equals(SPEED_MOD_UUID)) {
        a.removeModifier(m);
        break;
      }
    }
  }


  /**
   * Work that touches the player must run on the player's region thread. If the player is online
   * but owned by another region, the cleanup is queued on the player, and it runs with a null
   * player if the player retires first. If queuing fails, it runs now with a null player, so no
   * player state is touched from the wrong thread.
   */
  private void cleanupSession(CarrySession session, String mode) {
    Player player = Bukkit.getPlayer(session.playerId);
    if (player != null && !FoliaScheduler.isOwnedByCurrentRegion(player)) {
      Player scheduledPlayer = player;
      ScheduledTask queued = FoliaScheduler.entityLater(plugin, scheduledPlayer,
              () -> cleanupSessionOwned(session, mode, scheduledPlayer),
              () -> cleanupSessionOwned(session, mode, null), 0L);
      if (queued != null) return;
      player = null;
    }
    cleanupSessionOwned(session, mode, player);
  }

  /**
   * Runs on the player's thread or with a null player; with a null player the speed modifier is
   * left alone.
   */
  private void cleanupSessionOwned(CarrySession session, String mode, Player player) {

    // display
    removeDisplaySafely(session.display);

    // penalty
    if (player != null) removeCarryPenalty(player);

    if (session.kind == CarrySession.Kind.BLOCK) {
      // release any lock
      if (session.originalLocation != null) lockedBlocks.remove(lockKey(session.originalLocation));
      // Block locks are released before any restore attempt, so the spot can be picked up again as
      // soon as the block is back.
      if (session.lockKey != null) lockedBlocks.remove(session.lockKey);

      // A block session without a snapshot has nothing to put back.
      if (session.blockSnapshot == null) return;

      cleanupBlockSession(session, mode, player);
    } else if (session.kind == CarrySession.Kind.MOB) {
      cleanupMobSession(session, player);
    }
  }

  /**
   * Containers with items go back to their original spot whatever the mode, and other blocks only
   * in RESTORE_ORIGINAL mode. The attempt runs on the region that owns the original spot, and if
   * that spot is taken the near-player path follows.
   */
  private void cleanupBlockSession(CarrySession session, String mode, Player player) {
    boolean containsItems = session.blockSnapshot.storageContents != null;
    boolean restoreOriginal = containsItems || "RESTORE_ORIGINAL".equals(mode);
    if (restoreOriginal && session.originalLocation != null) {
      Location original = session.originalLocation.clone();
      Runnable attempt = () -> {
        if (tryPlaceSnapshotAt(session, original.getBlock(), null)) return;
        finishBlockCleanupNearPlayer(session, mode, player);
      };
      if (FoliaScheduler.isOwnedByCurrentRegion(original)) attempt.run();
      else FoliaScheduler.regionRun(plugin, original, attempt);
      return;
    }
    finishBlockCleanupNearPlayer(session, mode, player);
  }

  private void finishBlockCleanupNearPlayer(CarrySession session, String mode, Player player) {
    // Hops to the player's thread as in cleanupSession. If the player retires before the task
    // runs, the block is dropped at its original spot instead.
    if (player != null && !FoliaScheduler.isOwnedByCurrentRegion(player)) {
      Player scheduledPlayer = player;
      ScheduledTask queued = FoliaScheduler.entityLater(plugin, scheduledPlayer,
              () -> finishBlockCleanupNearPlayer(session, mode, scheduledPlayer),
              () -> dropBlockAtOriginal(session), 0L);
      if (queued != null) return;
      player = null;
    }
    // Place near the player (always for containers, otherwise in PLACE_NEAR mode), else drop as item
    if (player != null && player.isOnline()) {
      // Containers always try a spot near the player, and other blocks only in PLACE_NEAR mode.
      // Failing that, the block and its items drop at the player's feet.
      boolean shouldPlaceNear = session.blockSnapshot.storageContents != null || "PLACE_NEAR".equals(mode);
      if (shouldPlaceNear && tryPlaceNearPlayer(session, player)) return;
      dropCarried(player.getWorld(), player.getLocation(), session.blockSnapshot);
      return;
    }

    // For an offline or unknown player, the block drops at its original spot.
    dropBlockAtOriginal(session);
  }

  /**
   * The drop runs on the region that owns the original spot.
   */
  private void dropBlockAtOriginal(CarrySession session) {
    if (session.originalLocation == null || session.blockSnapshot == null) return;
    Location original = session.originalLocation.clone();
    Runnable drop = () -> {
      World world = original.getWorld();
      if (world != null) dropCarried(world, original, session.blockSnapshot);
    };
    if (FoliaScheduler.isOwnedByCurrentRegion(original)) drop.run();
    else FoliaScheduler.regionRun(plugin, original, drop);
  }

  /**
   * Drops the block as an item (a potted plant as its pot and plant, a double chest as two chests)
   * with every item it held.
   */
  private void dropCarried(World world, Location at, CarrySnapshot snap) {
    // More than 27 storage slots means a double chest, which drops as two chest items.
    int halves = snap.storageContents != null && snap.storageContents.length > 27 ? 2 : 1;
    world.dropItemNaturally(at, new ItemStack(displayMaterial(snap.type), halves));
    // Example: POTTED_CACTUS loses its 7-character prefix and becomes CACTUS, dropped beside the
    // flower pot. A name that matchMaterial does not know drops only the pot.
    Material plant = snap.type.name().startsWith("POTTED_") ? Material.matchMaterial(snap.type.name().substring(7)) : null;
    if (plant != null) world.dropItemNaturally(at, new ItemStack(plant));
    if (snap.storageContents == null) return;
    // Each item is cloned before it is dropped, and empty or air slots are skipped.
    for (ItemStack it : snap.storageContents) if (it != null && !it.getType().isAir()) world.dropItemNaturally(at, it.clone());
  }

  private void cleanupMobSession(CarrySession session, Player player) {
    // The mob is moved to the player's position shifted half a block on X and Z, or restored where
    // it is when there is no player.
    Location target = player != null ? player.getLocation().add(0.5, 0.0, 0.5) : null;
    Entity entity = session.mobId != null ? Bukkit.getEntity(session.mobId) : null;
    // On the mob's own thread it is restored at once, since no task runs once the plug-in stops.
    if (entity instanceof LivingEntity mob && FoliaScheduler.isOwnedByCurrentRegion(mob)) {
      // The restore does not wait for the teleport here, so the mob may get its AI and gravity
      // back before it arrives.
      if (target != null) FoliaScheduler.teleportAsync(mob, target, PlayerTeleportEvent.TeleportCause.PLUGIN);
      restoreMobState(mob, session);
    } else if (entity instanceof LivingEntity mob) {
      // On another region, the work is queued on the mob: the teleport first, then the restore on
      // the mob's thread once it completes, even if it failed. Retired tasks only unlock the mob.
      ScheduledTask queued = FoliaScheduler.entityLater(plugin, mob, () -> {
        if (target == null) {
          restoreMobState(mob, session);
          return;
        }
        FoliaScheduler.teleportAsync(mob, target, PlayerTeleportEvent.TeleportCause.PLUGIN)
                .whenComplete((success, error) -> FoliaScheduler.entityLater(plugin, mob,
                        () -> restoreMobState(mob, session), () -> unlockMob(session.mobId), 0L));
      }, () -> unlockMob(session.mobId), 0L);
      if (queued == null) unlockMob(session.mobId);
    } else {
      // A mob that cannot be found is only unlocked.
      unlockMob(session.mobId);
    }
  }

  /**
   * Removes the display at once when this thread owns it, or else queues the removal on it. A
   * retired display needs nothing done.
   */
  private void removeDisplaySafely(Entity display) {
    if (display == null) return;
    if (FoliaScheduler.isOwnedByCurrentRegion(display)) {
      if (!display.isDead()) display.remove();
      return;
    }
    FoliaScheduler.entityLater(plugin, display, () -> { if (!display.isDead()) display.remove(); }, null, 0L);
  }

  private boolean isCombatLocked(Player p, long nowTick) {
    if (cfg == null || !cfg.combatLockEnabled) return false;
    // Example: with 100 ticks configured, damage at tick 500 blocks pickup through tick 599. The
    // -999999 default means a player who was never damaged is never locked.
    long last = lastDamageTick.getOrDefault(p.getUniqueId(), -999999L);
    return (nowTick - last) < cfg.combatLockTicksAfterDamage;
  }

  // --------------------------------------------------------------------
  //  Safety helpers (protected chests, tamed/owned mobs)
  // --------------------------------------------------------------------

  private boolean canUseOwner(Player actor, UUID ownerId) {
    // Checked in order: no owner allows, no actor denies, then the owner themself, the bypass
    // permission and finally the owner's trust list.
    if (ownerId == null) return true;
    if (actor == null) return false;

    UUID actorId = actor.getUniqueId();
    if (ownerId.equals(actorId)) return true;

    // Admin override (server-side)
    if (actor.hasPermission(PERM_BYPASS_OWNER)) return true;

    // Carry-On trusted players (shared ownership list)
    return ownership != null && ownership.isTrusted(ownerId, actorId);
  }


  /**
   * A tame owner wins over the tag. A malformed tag string makes UUID.fromString throw, which is
   * caught and read as no owner.
   */
  private UUID getMobOwner(LivingEntity le) {
    if (le == null) return null;

    // Vanilla ownership (tamed)
    if (le instanceof Tameable t && t.getOwner() != null) return t.getOwner().getUniqueId();

    // Custom owner tag (set by module for non-tamed mobs)
    try {
      PersistentDataContainer pdc = le.getPersistentDataContainer();
      if (pdc == null || mobOwnerKey == null) return null;
      String s = pdc.get(mobOwnerKey, PersistentDataType.STRING);
      if (s == null || s.isEmpty()) return null;
      return UUID.fromString(s);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * A null owner deletes the tag. Any errors are swallowed.
   */
  private void setMobOwner(LivingEntity le, UUID owner) {
    if (le == null || mobOwnerKey == null) return;
    try {
      PersistentDataContainer pdc = le.getPersistentDataContainer();
      if (pdc == null) return;
      if (owner == null) {
        pdc.remove(mobOwnerKey);
      } else {
        pdc.set(mobOwnerKey, PersistentDataType.STRING, owner.toString());
      }
    } catch (Throwable ignored) {}
  }

  private void sendOwnerDenied(Player p, UUID ownerId) {
    String ownerName = null;
    try {
      OfflinePlayer op = Bukkit.getOfflinePlayer(ownerId);
      ownerName = op != null ? op.getName() : null;
    } catch (Throwable ignored) {}
    // The word 'owner' stands in when the owner's name is unknown.
    if (ownerName == null) ownerName = "owner";

    sendLang(p, "carry_on.owner.denied",
            Map.of("owner", ownerName),
            "{prefix}&cYou don't have permission from &f{owner}&c to move this!"
    );
  }

  /**
   * Example: if lookup fails, the fallback '{prefix}&cPlayer not found: &f{player}&c.' with player
   * Steve first gets the prefix inserted, then {player} replaced, then the & colour codes
   * translated. Because the prefix goes in first, placeholders inside it are replaced too.
   */
  private void sendLang(Player p, String key, Map<String, String> vars, String fallback) {
    // Looks up messages via reflection so this module does not depend on the language manager's exact API.
    String msg = langGet(p, key);
    if (msg == null) msg = fallback;

    String prefix = langGet(p, "prefix");
    if (prefix == null) prefix = "&7[&dLC&7]&r ";

    msg = msg.replace("{prefix}", prefix);
    if (vars != null) {
      for (var e : vars.entrySet()) {
        msg = msg.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
      }
    }
    try {
      p.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
    } catch (Throwable ignored) {
      // If sending fails, at least don't crash.
    }
  }

  /**
   * Tries four method shapes in order, and the first one that exists decides the result even if it
   * returns null. Any other failure, including one thrown by the called method, gives null and the
   * caller's fallback.
   */
  private String langGet(Player p, String key) {
    try {
      if (!(plugin instanceof LogicCraftPlugin lcp)) return null;
      Object lm = lcp.lang();
      if (lm == null) return null;

      // Preferred signature: String get(Player, String)
      try {
        Method m = lm.getClass().getMethod("get", Player.class, String.class);
        Object r = m.invoke(lm, p, key);
        return r != null ? r.toString() : null;
      } catch (NoSuchMethodException ignored) {}

      // Alternative: String get(String)
      try {
        Method m = lm.getClass().getMethod("get", String.class);
        Object r = m.invoke(lm, key);
        return r != null ? r.toString() : null;
      } catch (NoSuchMethodException ignored) {}

      // Alternative: String text(Player, String)
      try {
        Method m = lm.getClass().getMethod("text", Player.class, String.class);
        Object r = m.invoke(lm, p, key);
        return r != null ? r.toString() : null;
      } catch (NoSuchMethodException ignored) {}

      // Alternative: String text(String)
      try {
        Method m = lm.getClass().getMethod("text", String.class);
        Object r = m.invoke(lm, key);
        return r != null ? r.toString() : null;
      } catch (NoSuchMethodException ignored) {}

      return null;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Example: with a cooldown of 20, a last use at tick 100 and now at 115, 15 < 20, so the use is
   * refused. The -999999 default lets the first use through.
   */
  private boolean cooldownOK(UUID playerId, long nowTick) {
    long last = lastUseTick.getOrDefault(playerId, -999999L);
    return (nowTick - last) >= cfg.cooldownTicks;
  }

  /**
   * Returns true once the block is written, even if its items are still pending. Returns false
   * when the spot is unsuitable or the attempt throws.
   */
  private boolean tryPlaceSnapshotAt(CarrySession s, Block b, Player facingPlayer) {
    if (s == null || s.blockSnapshot == null || b == null) return false;
    try {
      // Water counts as a free spot only for a snapshot that was waterlogged, and that block then
      // gets its waterlogging back.
      boolean restoreWaterlogging = b.getType() == Material.WATER && s.blockSnapshot.wasWaterlogged;
      if (!b.getType().isAir() && !restoreWaterlogging) return false;
      // A double chest's items fit only in both halves, so the other half goes back beside it as
      // it stood. It is not placed near a player; the cleanup drops it with its items instead.
      Block otherHalf = null;
      org.bukkit.block.data.type.Chest otherData = null;
      if (s.blockSnapshot.storageContents != null && s.blockSnapshot.storageContents.length > 27) {
        if (facingPlayer != null || !(Bukkit.createBlockData(s.blockSnapshot.blockDataString)
                instanceof org.bukkit.block.data.type.Chest half)) return false;
        boolean left = half.getType() == org.bukkit.block.data.type.Chest.Type.LEFT;
        // The other half sits to one side of the chest's facing. For a chest facing NORTH, a LEFT
        // half pairs with the block to the EAST and a RIGHT half with the block to the WEST.
        BlockFace side = switch (half.getFacing()) {
          case NORTH -> BlockFace.EAST;
          case EAST -> BlockFace.SOUTH;
          case SOUTH -> BlockFace.WEST;
          default -> BlockFace.NORTH;
        };
        otherHalf = b.getRelative(left ? side : side.getOppositeFace());
        if (!otherHalf.getType().isAir()) return false;
        otherData = (org.bukkit.block.data.type.Chest) half.clone();
        // The other half gets the opposite chest type with the same facing.
        otherData.setType(left ? org.bukkit.block.data.type.Chest.Type.RIGHT : org.bukkit.block.data.type.Chest.Type.LEFT);
      }
      s.blockSnapshot.placeBasic(b);
      if (otherHalf != null) {
        otherHalf.setType(s.blockSnapshot.type, false);
        otherHalf.setBlockData(otherData, false);
      }
      if (facingPlayer != null) applyFacingToPlacedBlock(b, facingPlayer);
      if (restoreWaterlogging) {
        BlockData data = b.getBlockData();
        if (data instanceof Waterlogged waterlogged) {
          waterlogged.setWaterlogged(true);
          b.setBlockData(waterlogged, false);
        }
      }

      // Ownership follows the placed block.
      if (ownership != null && s.ownerId != null) {
        ownership.setBlockOwner(b.getLocation(), s.ownerId);
        if (otherHalf != null) ownership.setBlockOwner(otherHalf.getLocation(), s.ownerId);
      }

      // After a failed immediate write, five retries follow at 1, 2, 5, 10 and 20 ticks, more than
      // a placement by hand gets.
      if (s.blockSnapshot.storageContents != null) {
        PendingContainer pending = registerPending(b.getLocation(), s.blockSnapshot.type,
                s.blockSnapshot.storageContents);
        if (!tryRestoreContainer(b, pending)) {
          restoreContainerLater(b, pending, 1L);
          restoreContainerLater(b, pending, 2L);
          restoreContainerLater(b, pending, 5L);
          restoreContainerLater(b, pending, 10L);
          restoreContainerLater(b, pending, 20L);
        }
      }
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Tries 14 spots in order: the player's block, its eight horizontal neighbours, then five spots
   * one block up. Spots owned by another region are skipped, and the first successful placement
   * wins.
   */
  private boolean tryPlaceNearPlayer(CarrySession s, Player p) {
    if (p == null || !p.isOnline()) return false;
    Location base = p.getLocation();
    World w = base.getWorld();
    if (w == null) return false;

    int bx = base.getBlockX();
    int by = base.getBlockY();
    int bz = base.getBlockZ();

    // try a few candidates around the player
    int[][] offsets = new int[][]{
            {0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1},
            {1, 0, 1}, {1, 0, -1}, {-1, 0, 1}, {-1, 0, -1},
            {0, 1, 0}, {1, 1, 0}, {-1, 1, 0}, {0, 1, 1}, {0, 1, -1},
    };

    for (int[] o : offsets) {
      if (!FoliaScheduler.isOwnedByCurrentRegion(w, bx + o[0], by + o[1], bz + o[2])) continue;
      Block b = w.getBlockAt(bx + o[0], by + o[1], bz + o[2]);
      if (!b.getType().isAir()) continue;
      if (!canInteractHere(p, b.getLocation())) continue;
      if (tryPlaceSnapshotAt(s, b, p)) return true;
    }
    return false;
  }

  private String safeLogoutMode(CarrySession s) {
    // Mob sessions and blocks without stored items use the configured mode.
    if (s == null || s.kind != CarrySession.Kind.BLOCK) return cfg.onLogout;
    // Containers with contents always go back to their original spot.
    if (s.blockSnapshot != null && s.blockSnapshot.storageContents != null) return "RESTORE_ORIGINAL";
    return cfg.onLogout;
  }

  /**
   * Jukeboxes are refused even when configured.
   */
  private boolean isAllowedCarryBlock(Material type) {
    if (type == null) return false;
    if (type == Material.JUKEBOX) return false;
    if (cfg.allowedBlocks.contains(type)) return true;
    // Potted plants are allowed whenever FLOWER_POT is allowed.
    return type.name().startsWith("POTTED_") && cfg.allowedBlocks.contains(Material.FLOWER_POT);
  }

  private static Material displayMaterial(Material carriedType) {
    // Potted plants have no item form, so the preview uses the empty pot.
    if (carriedType.name().startsWith("POTTED_")) return Material.FLOWER_POT;
    return carriedType;
  }

  /**
   * Allowed types must also pass this check: pots of any kind always pass, while the listed types
   * and shulker boxes pass only when their state is a Container.
   */
  private boolean isCarryableBlock(Block b) {
    if (b == null) return false;
    Material t = b.getType();
    if (t == Material.ENDER_CHEST) return false; // shared storage: never grab it
    if (t == Material.FLOWER_POT || t.name().startsWith("POTTED_")) return true;
    if (t.name().endsWith("SHULKER_BOX")) {
      try { return b.getState() instanceof Container; } catch (Throwable ignored) { return false; }
    }
    switch (t) {
      case CHEST, TRAPPED_CHEST, BARREL, FURNACE, BLAST_FURNACE, SMOKER, HOPPER, DISPENSER, DROPPER, BREWING_STAND, CHISELED_BOOKSHELF:
        try { return b.getState() instanceof Container; } catch (Throwable ignored) { return false; }
      default:
        return false;
    }
  }

  /**
   * Blocks without stored contents need no detaching, and an inventory someone has open is
   * refused. After clearing, the storage is read back. If anything is left, the snapshot is
   * written back and the pickup is refused.
   */
  private boolean detachSourceInventory(Block source, CarrySnapshot snapshot) {
    if (snapshot.storageContents == null) return true;
    Inventory inventory = getBlockInventory(source);
    // A container whose inventory cannot be read must not be moved, or its contents could be lost.
    if (inventory == null) {
      plugin.getLogger().warning("[CarryOn] Refusing to move a container whose inventory cannot be read at "
              + lockKey(source.getLocation()));
      return false;
    }
    if (!inventory.getViewers().isEmpty()) return false;
    try {
      inventory.clear();
      if (isAllEmpty(getStorage(inventory))) return true;
    } catch (Throwable ignored) {}
    setStorage(inventory, snapshot.storageContents);
    plugin.getLogger().warning("[CarryOn] Source inventory could not be emptied safely at "
            + lockKey(source.getLocation()));
    return false;
  }

  private void restoreFailedPickup(Block source, Block otherHalf, BlockData sourceData, BlockData otherData,
                                   CarrySnapshot snapshot) {
    try {
      // placeBasic restores the type, then the cloned original data is written over it. The other
      // half is recreated with the snapshot type and its own saved data.
      snapshot.placeBasic(source);
      source.setBlockData(sourceData, false);
      if (otherHalf != null && otherData != null) {
        otherHalf.setType(snapshot.type, false);
        otherHalf.setBlockData(otherData, false);
      }
      if (snapshot.storageContents != null) {
        Inventory inventory = getBlockInventory(source);
        if (inventory != null) setStorage(inventory, snapshot.storageContents);
      }
    } catch (Throwable ex) {
      plugin.getLogger().severe("[CarryOn] Failed to roll back container pickup at "
              + lockKey(source.getLocation()) + ": " + ex.getMessage());
    }
  }

  /**
   * Returns null for a missing block, a state that holds no inventory or any failure.
   */
  private static Inventory getBlockInventory(Block block) {
    if (block == null) return null;
    try {
      BlockState state = block.getState();
      if (state instanceof Container container) return container.getInventory();
      if (state instanceof InventoryHolder holder) return holder.getInventory();
      return null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  private boolean isEmptyHand(Player p) {
    ItemStack it = p.getInventory().getItemInMainHand();
    return it == null || it.getType() == Material.AIR;
  }

  /**
   * Checks the event item first, then both hands; any stack that is not air counts.
   */
  private boolean hasAnyHeldItem(Player p, PlayerInteractEvent event) {
    ItemStack eventItem = event.getItem();
    if (eventItem != null && !eventItem.getType().isAir()) return true;
    ItemStack main = p.getInventory().getItemInMainHand();
    if (main != null && !main.getType().isAir()) return true;
    ItemStack off = p.getInventory().getItemInOffHand();
    return off != null && !off.getType().isAir();
  }

  /**
   * Null data is not Waterlogged and gives air, which covers a missing other half.
   */
  private static Material replacementAfterPickup(BlockData data) {
    if (data instanceof Waterlogged waterlogged
            && waterlogged.isWaterlogged()) return Material.WATER;
    return Material.AIR;
  }

  /**
   * A chest whose inventory holder is a DoubleChest counts as double; failures read as single.
   */
  private boolean isDoubleChest(Block b) {
    BlockState st = b.getState();
    if (st instanceof Chest chest) {
      try { return chest.getInventory().getHolder() instanceof DoubleChest; } catch (Throwable ignored) {}
    }
    return false;
  }

  private boolean isBoss(EntityType type) {
    return type == EntityType.ENDER_DRAGON || type == EntityType.WITHER;
  }

  private boolean isHostile(Entity ent) {
    // Keep it conservative.
    return ent instanceof Monster;
  }

  /**
   * Example: a block at 10, 64, -3 gives '<world UUID>:10,64,-3'. The location must have a world.
   */
  private String lockKey(Location loc) {
    return loc.getWorld().getUID() + ":" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
  }

  private boolean canInteractHere(Player p, Location loc) {
    // No region-protection check here; every location is allowed.
    return true;
  }

  /**
   * Null stays null, and each stack is cloned, so later changes to either array do not affect the
   * other.
   */
  private static ItemStack[] deepCopy(ItemStack[] in) {
    if (in == null) return null;
    ItemStack[] out = new ItemStack[in.length];
    for (int i = 0; i < in.length; i++) out[i] = in[i] == null ? null : in[i].clone();
    return out;
  }

  /**
   * A null array, null slots and air all count as empty.
   */
  private static boolean isAllEmpty(ItemStack[] items) {
    if (items == null) return true;
    for (ItemStack it : items) if (it != null && it.getType() != Material.AIR) return false;
    return true;
  }

  /**
   * Compares slot by slot up to the longer array, treating missing slots as empty. Example: [stone
   * x1] and [stone x1, null] are equal, but stone x1 against stone x2 is not.
   */
  private static boolean contentsEqual(ItemStack[] first, ItemStack[] second) {
    int firstLength = first == null ? 0 : first.length;
    int secondLength = second == null ? 0 : second.length;
    int length = Math.max(firstLength, secondLength);
    for (int i = 0; i < length; i++) {
      ItemStack a = i < firstLength ? first[i] : null;
      ItemStack b = i < secondLength ? second[i] : null;
      boolean aEmpty = a == null || a.getType() == Material.AIR;
      boolean bEmpty = b == null || b.getType() == Material.AIR;
      if (aEmpty && bEmpty) continue;
      if (aEmpty != bEmpty || !a.equals(b)) return false;
    }
    return true;
  }

  /**
   * Falls back to all contents, then to an empty array, so callers never get null.
   */
  private static ItemStack[] getStorage(Inventory inv) {
    try { return inv.getStorageContents(); }
    catch (Throwable ignored) {
      try { return inv.getContents(); }
      catch (Throwable ignored2) { return new ItemStack[0]; }
    }
  }

  /**
   * Writes a deep copy first; on failure it tries the same method by reflection. It returns
   * whether either call completed.
   */
  private static boolean setStorage(Inventory inv, ItemStack[] items) {
    try {
      inv.setStorageContents(deepCopy(items));
      return true;
    } catch (Throwable ignored) {
      try {
        Method m = inv.getClass().getMethod("setStorageContents", ItemStack[].class);
        m.invoke(inv, (Object) items);
        return true;
      } catch (Throwable ignored2) {}
      return false;
    }
  }

  /**
   * Prefers the inventory's own location, then a block-state holder's location; anything else
   * gives null.
   */
  private static Location getInventoryLocation(Inventory inv) {
    try {
      if (inv.getLocation() != null) return inv.getLocation();
    } catch (Throwable ignored) {}
    try {
      if (!(inv.getHolder() instanceof BlockState bs)) return null;
      return bs.getLocation();
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Returns the count kept by the global timer, not the world's full time.
   */
  private long getCurrentTick() {
    return serverTick;
  }
}
