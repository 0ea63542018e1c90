// Stand-in for the Paper API (not the real one): an entity of a stand-in world. It moves only
// where code or a test puts it; no physics or AI runs.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * A class in this stub, while Bukkit's Entity is an interface whose entities come from a world's
 * spawn methods. Here the constructor itself adds the entity to the world of the given location.
 * It stays in that world until remove, or until a teleport to another world moves it.
 */
public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final List<Entity> passengers = new ArrayList<>();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private Location location;
    private Vector velocity = new Vector();
    private boolean valid = true;
    private boolean gravity = true;

    public Entity(EntityType type, Location at) {
        this.type = type;
        this.location = at.clone();
        at.getWorld().addEntity(this);
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }
    public EntityScheduler getScheduler() { return scheduler; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean hasGravity() { return gravity; }
    // Nothing here reads these back: no sound, damage or saving is modelled.
    public void setSilent(boolean silent) {}
    public void setInvulnerable(boolean invulnerable) {}
    public void setPersistent(boolean persistent) {}

    public void remove() {
        valid = false;
        getWorld().removeEntity(this);
    }

    public boolean teleport(Location to) {
        if (!valid) return false;
        if (to.getWorld() != getWorld()) {
            getWorld().removeEntity(this);
            to.getWorld().addEntity(this);
        }
        location = to.clone();
        return true;
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) { return teleport(to); }

    /**
     * The future is already complete when it is returned, because teleport runs at once here; in
     * Paper the future may complete later.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** Yaw 0 faces south, 90 west, 180 north, 270 east. */
    public BlockFace getFacing() {
        BlockFace[] faces = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST};
        return faces[Math.round(location.getYaw() / 90f) & 3];
    }

    /** Feet in water, or in a waterlogged block. */
    public boolean isInWater() {
        Block b = location.getBlock();
        return b.getType() == Material.WATER || (b.getBlockData() instanceof Waterlogged w && w.isWaterlogged());
    }

    public BoundingBox getBoundingBox() {
        double half = type.getWidth() / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + type.getHeight(), location.getZ() + half);
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(getBoundingBox().expand(x, y, z)));
        out.remove(this);
        return out;
    }

    public boolean addPassenger(Entity passenger) { return passengers.add(passenger); }

    public List<Entity> getPassengers() {
        passengers.removeIf(e -> !e.isValid());
        return new ArrayList<>(passengers);
    }
}
