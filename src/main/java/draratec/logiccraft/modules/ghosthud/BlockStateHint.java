package draratec.logiccraft.modules.ghosthud;

import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;

/**
 * Provides a small "state hint" for a block:
 * - crop maturity percentage (Ageable)
 * - "Ready to harvest" (100%)
 */
public final class BlockStateHint {

    /**
     * @param harvestable true when crop age is max
     * @param percent     0..100 when crop, otherwise -1
     */
    public record State(boolean harvestable, int percent) {}

    private BlockStateHint() {
        // utility
    }

    public static State get(Block b) {
        if (b == null) return new State(false, -1);

        if (ToolHint.isCrop(b.getType())) {
            if (b.getBlockData() instanceof Ageable age) {
                int max = age.getMaximumAge();
                int cur = age.getAge();

                // Example: age 3 of max 7 gives round(42.86), which is 43. A maximum of 0 or less
                // gives 0 instead of dividing by zero.
                int pct = max <= 0 ? 0 : (int) Math.round((cur * 100.0) / max);
                // With a maximum of 0, the crop counts as ready even though the percentage is 0.
                boolean ready = cur >= max;
                return new State(ready, pct);
            }
        }

        return new State(false, -1);
    }
}
