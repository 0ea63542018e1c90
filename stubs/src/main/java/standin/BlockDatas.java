// Stand-in for the game server's block data (not the real one): each block data is a proxy of
// the API interfaces that fit its material, holding its properties as name=value strings, so that
// getAsString() and Bukkit.createBlockData(String) read each other.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Light;
import org.bukkit.block.data.type.PointedDripstone;

public final class BlockDatas implements InvocationHandler {
    private static final Map<Class<?>, String> DEFAULTS = new HashMap<>();
    private static final Map<String, Integer> MAX_AGE = Map.of("WHEAT", 7, "CARROTS", 7, "POTATOES", 7,
            "BEETROOTS", 3, "NETHER_WART", 3, "COCOA", 2, "SWEET_BERRY_BUSH", 3, "TORCHFLOWER_CROP", 1, "PITCHER_CROP", 4);

    static {
        DEFAULTS.put(Ageable.class, "age=0");
        DEFAULTS.put(Levelled.class, "level=0");
        DEFAULTS.put(Light.class, "level=15");
        DEFAULTS.put(Directional.class, "facing=north");
        DEFAULTS.put(Openable.class, "open=false");
        DEFAULTS.put(Door.class, "hinge=left");
        DEFAULTS.put(Waterlogged.class, "waterlogged=false");
        DEFAULTS.put(Chest.class, "type=single");
        DEFAULTS.put(Campfire.class, "lit=true");
        DEFAULTS.put(PointedDripstone.class, "vertical_direction=up");
    }

    private final Material material;
    private final TreeMap<String, String> props;

    private BlockDatas(Material material, TreeMap<String, String> props) {
        this.material = material;
        this.props = props;
    }

    /**
     * Any material not matched below gets plain BlockData, though the server gives many of them
     * richer types, such as stairs, slabs or rails.
     */
    private static List<Class<?>> kinds(Material m) {
        String n = m.name();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return List.of(Chest.class);
        if (n.endsWith("_DOOR")) return List.of(Door.class);
        if (n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE")) return List.of(Openable.class, Directional.class);
        if (MAX_AGE.containsKey(n)) return List.of(Ageable.class);
        if (m == Material.WATER || m == Material.LAVA) return List.of(Levelled.class);
        if (m == Material.LIGHT) return List.of(Light.class);
        if (n.endsWith("CAMPFIRE")) return List.of(Campfire.class);
        if (m == Material.POINTED_DRIPSTONE) return List.of(PointedDripstone.class);
        if (n.endsWith("FURNACE") || n.endsWith("SHULKER_BOX") || m == Material.SMOKER || m == Material.BARREL
                || m == Material.DISPENSER || m == Material.DROPPER) return List.of(Directional.class);
        return List.of(BlockData.class);
    }

    private static void addDefaults(Class<?> kind, Map<String, String> props) {
        for (Class<?> sup : kind.getInterfaces()) addDefaults(sup, props);
        String d = DEFAULTS.get(kind);
        if (d != null) props.put(d.substring(0, d.indexOf('=')), d.substring(d.indexOf('=') + 1));
    }

    public static BlockData of(Material m) {
        TreeMap<String, String> props = new TreeMap<>();
        for (Class<?> k : kinds(m)) addDefaults(k, props);
        return create(m, props);
    }

    /** Reads "minecraft:name[key=value,...]", as getAsString() writes it. */
    public static BlockData parse(String s) {
        int open = s.indexOf('[');
        Material m = Material.matchMaterial(open < 0 ? s : s.substring(0, open));
        if (m == null) throw new IllegalArgumentException("Unknown block data: " + s);
        BlockData d = of(m);
        if (open >= 0) {
            Map<String, String> props = ((BlockDatas) Proxy.getInvocationHandler(d)).props;
            // Keys are stored as written, whereas the server rejects a property its block does not
            // have.
            for (String kv : s.substring(open + 1, s.lastIndexOf(']')).split(",")) {
                if (kv.isBlank()) continue;
                String[] p = kv.split("=", 2);
                props.put(p[0].trim(), p[1].trim());
            }
        }
        return d;
    }

    private static BlockData create(Material m, TreeMap<String, String> props) {
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(),
                kinds(m).toArray(new Class<?>[0]), new BlockDatas(m, props));
    }

    private String asString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + (props.isEmpty() ? ""
                : props.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object invoke(Object proxy, Method method, Object[] args) {
        String n = method.getName();
        switch (n) {
            case "getMaterial": return material;
            case "getAsString": return asString();
            case "clone": return create(material, new TreeMap<>(props));
            case "hashCode": return material.hashCode() * 31 + props.hashCode();
            case "toString": return asString();
            case "getMaximumAge": return MAX_AGE.getOrDefault(material.name(), 7);
            // This always returns the four horizontal faces; the server gives each block its own
            // set, which is all six for a dispenser, dropper, barrel or shulker box.
            case "getFaces": return Set.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
            case "equals":
                return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof BlockDatas o
                        && o.material == material && o.props.equals(props);
            default: break;
        }
        // getVerticalDirection, isOpen, setAge ... name the property vertical_direction, open, age.
        String prop = n.replaceFirst("^(get|is|set)", "").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        if (n.startsWith("set")) {
            Object v = args[0];
            // Any value is stored unchecked, whereas the server throws IllegalArgumentException
            // for a value the property does not allow, such as an age past the maximum.
            props.put(prop, v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(v));
            return null;
        }
        // Only properties from DEFAULTS, a parsed string or a setter exist here, while the
        // server's block data holds every property of its block. For a missing one, an int getter
        // throws NumberFormatException, an enum getter throws NullPointerException and a String
        // getter returns null.
        String v = props.get(prop);
        Class<?> type = method.getReturnType();
        if (type == int.class) return Integer.parseInt(v);
        if (type == boolean.class) return Boolean.parseBoolean(v);
        if (type.isEnum()) return Enum.valueOf((Class) type, v.toUpperCase(Locale.ROOT));
        return v;
    }
}
