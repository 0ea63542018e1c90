// Stand-in for the Paper API (not the real one): the block tags are plain rules over material names.
package org.bukkit;

public interface Tag<T> {
    boolean isTagged(T item);

    Tag<Material> LEAVES = m -> m.name().endsWith("_LEAVES");
    Tag<Material> WOOL = m -> m.name().endsWith("_WOOL");
    /**
     * Plain substring tests: any material name containing STONE, DEEPSLATE or BRICK counts, unlike
     * the game's fixed member list.
     */
    Tag<Material> MINEABLE_PICKAXE = m -> m.name().contains("STONE") || m.name().contains("DEEPSLATE")
            || m.name().endsWith("_ORE") || m.name().contains("BRICK") || m.name().endsWith("FURNACE")
            || m == Material.SMOKER || m == Material.IRON_DOOR;
    Tag<Material> MINEABLE_AXE = m -> m.name().endsWith("_LOG") || m.name().endsWith("_PLANKS")
            || m.name().endsWith("CHEST") || m == Material.BARREL || m == Material.CRAFTING_TABLE
            || (m.name().startsWith("OAK_") && !m.name().endsWith("_LEAVES"));
    Tag<Material> MINEABLE_SHOVEL = m -> m == Material.DIRT || m == Material.GRASS_BLOCK || m.name().endsWith("SAND")
            || m.name().endsWith("GRAVEL") || m.name().endsWith("CONCRETE_POWDER");
    Tag<Material> MINEABLE_HOE = m -> m.name().endsWith("_LEAVES") || m == Material.HAY_BLOCK;
}
