// Part of the stand-in for the Paper server: only what CalriTia calls.
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Aliases of serializable classes; a stored map names its class's alias under "==". */
public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> BY_ALIAS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> BY_CLASS = new ConcurrentHashMap<>();

    private ConfigurationSerialization() {
    }

    /** The first alias registered for a class is the one written on save. */
    public static void registerClass(Class<? extends ConfigurationSerializable> type, String alias) {
        BY_ALIAS.put(alias, type);
        BY_CLASS.putIfAbsent(type, alias);
    }

    /** The alias written for the class: its registered alias, else its class name. */
    public static String getAlias(Class<? extends ConfigurationSerializable> type) {
        return BY_CLASS.getOrDefault(type, type.getName());
    }

    /**
     * Rebuilds the object a map describes: its "==" alias names a registered class, or else a class name (loading that
     * class lets it register itself). The class's static deserialize gets the map without the "==" entry.
     *
     * @throws IllegalArgumentException when the alias is unknown or deserialize fails
     */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> map) {
        String alias = String.valueOf(map.get(SERIALIZED_TYPE_KEY));
        Class<?> type = BY_ALIAS.get(alias);
        if (type == null) {
            try {
                type = Class.forName(alias);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unknown serialized type '" + alias + "'");
            }
        }
        if (!ConfigurationSerializable.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(alias + " is not ConfigurationSerializable");
        }
        Map<String, Object> args = new LinkedHashMap<>(map);
        args.remove(SERIALIZED_TYPE_KEY);
        try {
            return (ConfigurationSerializable) type.getMethod("deserialize", Map.class).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Could not deserialize " + alias + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Could not deserialize " + alias + ": " + e, e);
        }
    }
}
