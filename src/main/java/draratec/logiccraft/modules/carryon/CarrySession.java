/*
 * Mutable per-player record of one carry in progress, either a block or a mob as given by kind.
 * The two factories set only the fields for their kind. Everything else (display, ownerId,
 * lockKey, the mob's saved AI, gravity and collision flags, and the tick stamps) starts at its
 * default and is assigned by the code holding the session.
 */
package draratec.logiccraft.modules.carryon;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;

public final class CarrySession {

    public enum Kind { BLOCK, MOB }

    public final UUID playerId;
    public final Kind kind;

    public ItemDisplay display;
    public Location originalLocation;

    // Nur Blöcke
    public CarrySnapshot blockSnapshot;

    // Für Schlösser / Trust
    public UUID ownerId;

    // Lock-Key des Blocks
    public String lockKey;

    // Nur Mobs
    public UUID mobId;

    // Für Restore des Mobs
    public boolean mobHadAI;
    public boolean mobHadGravity;
    public boolean mobHadCollidable;

    // Meta
    public long startedAtTick;
    public long lastActionTick;

    /**
     * Private so a session can only be made through forBlock or forMob, which fix kind and set the
     * matching payload.
     */
    private CarrySession(UUID playerId, Kind kind) {
        this.playerId = playerId;
        this.kind = kind;
    }

    public static CarrySession forBlock(UUID playerId, Location original, CarrySnapshot snap) {
        CarrySession s = new CarrySession(playerId, Kind.BLOCK);
        s.originalLocation = original;
        s.blockSnapshot = snap;
        return s;
    }

    public static CarrySession forMob(UUID playerId, Location original, UUID mobId) {
        CarrySession s = new CarrySession(playerId, Kind.MOB);
        s.originalLocation = original;
        s.mobId = mobId;
        return s;
    }
}
