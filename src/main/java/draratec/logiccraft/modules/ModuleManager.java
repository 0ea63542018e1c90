/*
 * Starts the plugin's feature modules according to config flags and keeps each started module so
 * it can be shut down later. enableFromConfig reads one boolean per module under
 * modules.<name>.enabled, defaulting to true, so a missing key turns that module on. Each module
 * has enable() called before it is recorded. disableAll closes the recorded modules in the order
 * they started and empties the list. Emptying the list is what lets a reload call enableFromConfig
 * again without leaving earlier instances running.
 */
package draratec.logiccraft.modules;

import java.util.ArrayList;
import java.util.List;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.modules.ambient.AmbientSoundModule;
import draratec.logiccraft.modules.ambient.WaterDripAmbienceModule;
import draratec.logiccraft.modules.blockphysics.BlockPhysicsModule;
import draratec.logiccraft.modules.blockphysics.CampfireCookAssistModule;
import draratec.logiccraft.modules.blockphysics.DoorSyncModule;
import draratec.logiccraft.modules.blockphysics.HarvestReplantModule;
import draratec.logiccraft.modules.carryon.CarryOnModule;
import draratec.logiccraft.modules.cavequake.CaveQuakeModule;
import draratec.logiccraft.modules.dynamiclight.DynamicLightModule;
import draratec.logiccraft.modules.fastflow.FastFlowModule;
import draratec.logiccraft.modules.foodhint.FoodHintModule;
import draratec.logiccraft.modules.ghosthud.BiomeTitleModule;
import draratec.logiccraft.modules.ghosthud.GhostHudModule;
import draratec.logiccraft.modules.oxygen.OxygenBottlesModule;
import draratec.logiccraft.modules.wetboots.WetBootsModule;
import draratec.logiccraft.modules.xpfusion.XpFusionModule;

public final class ModuleManager {
  private final LogicCraftPlugin plugin;
  /**
   * Holds only modules whose enable() returned normally. If enable() throws, the exception leaves
   * enableFromConfig, the module is not recorded, and the modules after it in the sequence are not
   * started.
   */
  private final List<AutoCloseable> running = new ArrayList<>();

  public ModuleManager(LogicCraftPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Modules start in the fixed order written below. Calling this twice without disableAll in
   * between would start a second instance of every enabled module.
   */
  public void enableFromConfig() {
    // getConfig is read at call time, so after reloadConfig the new flags decide which modules
    // come up.
    if (plugin.getConfig().getBoolean("modules.ghost_hud.enabled", true)) {
      GhostHudModule m = new GhostHudModule(plugin);
      // enable() runs before the module is added, so a module that fails to start never reaches
      // disableAll.
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.dynamic_light.enabled", true)) {
      DynamicLightModule m = new DynamicLightModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.biome_title.enabled", true)) {
      BiomeTitleModule m = new BiomeTitleModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.block_physics.enabled", true)) {
      BlockPhysicsModule m = new BlockPhysicsModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.xp_fusion.enabled", true)) {
      XpFusionModule m = new XpFusionModule(plugin);
      m.enable();
      running.add(m);
    }

    if (plugin.getConfig().getBoolean("modules.fast_flow.enabled", true)) {
      FastFlowModule m = new FastFlowModule(plugin);
      m.enable();
      running.add(m);
    }

    if (plugin.getConfig().getBoolean("modules.oxygen_bottles.enabled", true)) {
      OxygenBottlesModule m = new OxygenBottlesModule(plugin);
      m.enable();
      running.add(m);
    }

    if (plugin.getConfig().getBoolean("modules.cave_quake.enabled", true)) {
      CaveQuakeModule m = new CaveQuakeModule(plugin);
      m.enable();
      running.add(m);
    }

    // The ambient-sound and water-drip modules each set up their own per-player timer inside
    // enable().
    if (plugin.getConfig().getBoolean("modules.ambient_sound.enabled", true)) {
      AmbientSoundModule m = new AmbientSoundModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.water_drip.enabled", true)) {
      WaterDripAmbienceModule m = new WaterDripAmbienceModule(plugin);
      m.enable();
      running.add(m);
    }
        if (plugin.getConfig().getBoolean("modules.campfire_cook.enabled", true)) {
      CampfireCookAssistModule m = new CampfireCookAssistModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.door_sync.enabled", true)) {
      DoorSyncModule m = new DoorSyncModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.harvest_replant.enabled", true)) {
      HarvestReplantModule m = new HarvestReplantModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.wet_boots.enabled", true)) {
      WetBootsModule m = new WetBootsModule(plugin);
      m.enable();
      running.add(m);
    }
    if (plugin.getConfig().getBoolean("modules.food_hint.enabled", true)) {
      FoodHintModule m = new FoodHintModule(plugin);
      m.enable();
      running.add(m);
    }
            // Carry-on is the last module started, so it is also the last one closed by
            // disableAll.
            if (plugin.getConfig().getBoolean("modules.carry_on.enabled", true)) {
      CarryOnModule m = new CarryOnModule(plugin);
      m.enable();
      running.add(m);
    }

  }

  public void disableAll() {
    for (AutoCloseable c : running) {
      // Each close failure is swallowed, so one failing module cannot stop the remaining modules
      // from being closed.
      try { c.close(); } catch (Exception ignored) {}
    }
    // Cleared after the loop, so the closed instances are dropped and the next enableFromConfig
    // starts from an empty list.
    running.clear();
  }
}
