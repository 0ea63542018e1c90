/*
 * Translates '&' colour codes, sends action-bar messages and exposes the movement speed attribute
 * through calls that work whichever of several server API variants is present. Both variant
 * lookups use reflection once, at class load, and cache their result in static fields.
 */
package draratec.logiccraft.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;

public final class Compat {

    private Compat() {}

    private static Method paperSendActionBar;

    static {
        try {
            paperSendActionBar = Player.class.getMethod("sendActionBar", String.class);
        } catch (NoSuchMethodException ignored) {
            paperSendActionBar = null;
        }
    }

    /**
     * This is resolved during class initialization, so if neither field name exists the
     * IllegalStateException aborts loading of the whole class (ExceptionInInitializerError), not
     * just this lookup.
     */
    private static final Attribute MOVEMENT_SPEED_ATTRIBUTE = findMovementSpeedAttribute();

    public static String cc(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    public static void actionBar(Player p, String msg) {
        String out = cc(msg);

        // Fallback order is reflective sendActionBar, then the Spigot chat component API, then a
        // plain chat message. Any throwable from one step drops to the next.
        try {
            if (paperSendActionBar != null) {
                paperSendActionBar.invoke(p, out);
                return;
            }
        } catch (Throwable ignored) {}

        try {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(out));
        } catch (Throwable ignored) {
            p.sendMessage(out);
        }
    }

    public static Attribute movementSpeedAttribute() {
        return MOVEMENT_SPEED_ATTRIBUTE;
    }

    private static Attribute findMovementSpeedAttribute() {
        // Tries MOVEMENT_SPEED first, then GENERIC_MOVEMENT_SPEED, and returns the first public
        // static field found.
        for (String name : new String[]{"MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED"}) {
            try {
                Field f = Attribute.class.getField(name);
                return (Attribute) f.get(null);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        throw new IllegalStateException("Movement speed attribute is unavailable");
    }
}
