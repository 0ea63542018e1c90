// Stand-in for the Paper API (not the real one): holds the plug-ins and delivers each event to
// the @EventHandler methods that take it, by priority, skipping cancelled events for handlers
// that ignore them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /**
     * Bukkit refuses to register listeners for a plug-in that is not enabled; this stub registers
     * them at any time.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, plugin, m, h.priority(), h.ignoreCancelled()));
        }
    }

    public void unregisterAll(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    public void callEvent(Event event) {
        // A handler gets every event that is an instance of its parameter type, so a handler for a
        // supertype hears all its subtypes; Bukkit instead delivers through the handler list of
        // the declared event class.
        List<Handler> matching = handlers.stream()
                .filter(h -> h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
        for (Handler h : matching) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.plugin.getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
