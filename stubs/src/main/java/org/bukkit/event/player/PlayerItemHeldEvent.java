// Stand-in for the Paper API (not the real one): only what LogicCraft and its tests call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    public PlayerItemHeldEvent(Player player) { super(player); }
}
