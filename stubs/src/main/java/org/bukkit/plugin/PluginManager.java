// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.permissions.Permission;

/** Enabled plugins, registered permissions and the event handlers, called by priority. */
public class PluginManager {

    private record Handler(Object listener, Method method, EventHandler info) {
    }

    private final Server server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Permission> permissions = new HashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler info = method.getAnnotation(EventHandler.class);
                if (info != null && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    handlers.add(new Handler(listener, method, info));
                }
            }
        }
    }

    /**
     * The class whose handler list an event class uses: its own, except for the events that share
     * their parent's list, so a hit reaches damage handlers but a teleport does not reach move handlers.
     */
    private static Class<?> listOwner(Class<?> type) {
        return type == EntityDamageByEntityEvent.class ? type.getSuperclass() : type;
    }

    /** Calls each handler on this event's handler list that takes it, LOWEST to MONITOR. */
    public <T extends Event> T callEvent(T event) {
        List<Handler> matching = handlers.stream()
                .filter(h -> listOwner(h.method.getParameterTypes()[0]) == listOwner(event.getClass())
                        && h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.info.priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.print("[Server] SEVERE: Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.listener.getClass().getSimpleName() + ": " + e.getCause());
                e.getCause().printStackTrace(System.err);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    public boolean isPluginEnabled(String name) {
        // PlaceholderAPI counts as installed on the stand-in.
        return name.equals("PlaceholderAPI") || plugins.stream().anyMatch(p -> p.getPluginMeta().getName().equals(name));
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins);
    }

    public void enablePlugin(Plugin plugin) {
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void disablePlugin(Plugin plugin) {
        if (plugins.remove(plugin)) {
            plugin.onDisable();
            handlers.removeIf(h -> true);
            server.getScheduler().cancelAll();
        }
    }
}
