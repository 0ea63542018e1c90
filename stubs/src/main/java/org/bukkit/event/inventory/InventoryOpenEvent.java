// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends Event implements Cancellable {
    private final LivingEntity player;
    private final Inventory inventory;

    public InventoryOpenEvent(LivingEntity player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public LivingEntity getPlayer() { return player; }
    public Inventory getInventory() { return inventory; }
}
