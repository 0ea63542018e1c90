/*
 * Maps a material to a coarse tool hint through ordered checks where the first match wins. Crops
 * go to the hoe first, then shears materials, then the mineable tags, then name substrings, with
 * HAND for anything left. isCrop is shared with the crop-state check.
 */
package draratec.logiccraft.modules.ghosthud;

import org.bukkit.Material;
import org.bukkit.Tag;

/**
 * Lightweight material heuristics for Ghost HUD (best tool hint).
 */
public final class ToolHint {

    /**
     * Coarse tool categories; HAND is the default whenever nothing else applies.
     */
    public enum ToolKey {
        HAND, PICKAXE, AXE, SHOVEL, HOE, SHEARS
    }

    private ToolHint() {
        // utility
    }

    public static ToolKey bestTool(Material m) {
        // A null material goes straight to HAND.
        if (m == null) return ToolKey.HAND;

        // Crops (by name)
        if (isCrop(m)) return ToolKey.HOE;

        // Foliage, wool and cobweb
        if (Tag.LEAVES.isTagged(m) || Tag.WOOL.isTagged(m) || m.name().contains("VINE") || m == Material.COBWEB) {
            // This check runs before the mineable tags, so leaves, which the hoe tag also holds,
            // get shears; any name containing VINE matches here too.
            return ToolKey.SHEARS;
        }

        // The tags are checked in a fixed order, so a material in several tags gets the first one
        // that matches.
        if (Tag.MINEABLE_PICKAXE.isTagged(m)) return ToolKey.PICKAXE;
        if (Tag.MINEABLE_AXE.isTagged(m)) return ToolKey.AXE;
        if (Tag.MINEABLE_SHOVEL.isTagged(m)) return ToolKey.SHOVEL;
        if (Tag.MINEABLE_HOE.isTagged(m)) return ToolKey.HOE;

        // Fallback by name hints
        if (m.name().endsWith("_ORE") || m.name().contains("STONE") || m.name().contains("DEEPSLATE") ||
                m.name().contains("BRICKS") || m.name().contains("CONCRETE") || m.name().contains("TERRACOTTA") ||
                m.name().contains("GLAZED_TERRACOTTA") || m.name().contains("NETHERITE") ||
                m.name().contains("COPPER") || m.name().contains("IRON") || m.name().contains("GOLD") ||
                m.name().contains("DIAMOND") || m.name().contains("EMERALD")
        ) return ToolKey.PICKAXE;

        // Name fallbacks only run for materials outside all four tags; pickaxe names are tested
        // first, so a name matching several groups gets the earliest.
        if (m.name().endsWith("_LOG") || m.name().endsWith("_WOOD") || m.name().endsWith("_PLANKS") ||
                m.name().contains("CHEST") || m.name().contains("BARREL") || m.name().contains("CRAFTING_TABLE") ||
                m.name().contains("BOOKSHELF")
        ) return ToolKey.AXE;

        if (m.name().contains("DIRT") || m.name().contains("SAND") || m.name().contains("GRAVEL") ||
                m.name().contains("CLAY") || m.name().contains("MUD") || m.name().contains("SOUL_SAND") ||
                m.name().contains("SOUL_SOIL") || m.name().contains("SNOW") || m.name().contains("POWDER_SNOW")
        ) return ToolKey.SHOVEL;

        // Anything not matched by a tag or name rule gets HAND.
        return ToolKey.HAND;
    }

    /**
     * Matches exact enum names as strings; m must be non-null, which bestTool checks before
     * calling.
     */
    public static boolean isCrop(Material m) {
        return m.name().equals("WHEAT") ||
                m.name().equals("CARROTS") ||
                m.name().equals("POTATOES") ||
                m.name().equals("BEETROOTS") ||
                m.name().equals("NETHER_WART") ||
                m.name().equals("COCOA") ||
                m.name().equals("SWEET_BERRY_BUSH") ||
                m.name().equals("TORCHFLOWER_CROP") ||
                m.name().equals("PITCHER_CROP");
    }
}
