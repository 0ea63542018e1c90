// Stand-in for the Paper API (not the real one): a player with inventory, locale, permissions
// (an unset one is granted to operators), and the messages, titles, action bar texts, sounds and
// particles he received.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player in this stub shows nothing to anyone. Messages, titles, sounds and particles are stored
 * in lists that tests read back, and he stays online until remove.
 */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer, InventoryHolder {
    public record Title(String title, String subtitle) {}

    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<World.Effect> sounds = new ArrayList<>();
    private final List<World.Effect> particles = new ArrayList<>();
    private final Spigot spigot = new Spigot();
    private String locale = "en_us";
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private int foodLevel = 20;
    private float saturation = 5f;
    private int remainingAir = 300;

    public Player(String name, Location at) {
        super(EntityType.PLAYER, at);
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { messages.add(message); }
    @Override public boolean hasPermission(String permission) { return permissions.getOrDefault(permission, op); }
    @Override public PlayerInventory getInventory() { return inventory; }

    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }
    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    public boolean isOnline() { return online; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    // Nobody sprints here: the stand-in has no movement of its own.
    public void setSprinting(boolean sprinting) {}
    // Nobody flies here: the stand-in has no flight.
    public boolean isFlying() { return false; }
    public boolean getAllowFlight() { return false; }
    public int getFoodLevel() { return foodLevel; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public int getRemainingAir() { return remainingAir; }
    public void setRemainingAir(int ticks) { remainingAir = ticks; }
    public int getMaximumAir() { return 300; }

    @Override
    public void remove() {
        online = false;
        super.remove();
    }

    /** A line starting with "/" goes through PlayerCommandPreprocessEvent, then to its command. */
    public void chat(String message) {
        // A line without a leading slash is dropped here, while Bukkit sends it as chat.
        if (!message.startsWith("/")) return;
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(this, message);
        Bukkit.getPluginManager().callEvent(e);
        if (!e.isCancelled()) Bukkit.getServer().dispatchCommand(this, e.getMessage().substring(1));
    }

    /**
     * The fade, stay and fade-out times are ignored; only the two texts are kept.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        titles.add(new Title(title, subtitle));
    }

    /**
     * Volume and pitch are not kept, and every sound is stored with a count of 1.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) { sounds.add(new World.Effect(sound, at.clone(), 1)); }

    /**
     * The offsets and the extra value are dropped; only the particle, place and count are stored.
     */
    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        particles.add(new World.Effect(particle, at.clone(), count));
    }

    public Spigot spigot() { return spigot; }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) actionBars.add(text);
            else messages.add(text);
        }
    }

    public List<String> getMessages() { return messages; }
    public List<String> getActionBars() { return actionBars; }
    public List<Title> getTitles() { return titles; }
    public List<World.Effect> getSounds() { return sounds; }
    public List<World.Effect> getParticles() { return particles; }
}
