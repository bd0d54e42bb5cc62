/*
 * A location kept by world name rather than by World object, so it can be saved, loaded and held
 * while its world is not loaded. toLocation looks the world up each time and gives null while it
 * is not loaded. serialize gives a flat map with the keys world, x, y, z, yaw and pitch, which
 * deserialize reads back; a map with a missing or wrongly typed value gives null. toString is the
 * form messages show.
 */
package com.calritia.arena;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A saved position with facing, in a world named by world. */
public record StoredLocation(String world, double x, double y, double z, float yaw, float pitch) {

    /** The same position and facing as loc, remembering its world by name. */
    public static StoredLocation of(Location loc) {
        return new StoredLocation(loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch());
    }

    /** A live Location, or null while the world is not loaded. */
    public Location toLocation() {
        World w = Bukkit.getWorld(world);
        return w == null ? null : new Location(w, x, y, z, yaw, pitch);
    }

    /** The stored form: world, x, y, z, yaw and pitch, in that order. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("world", world);
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        map.put("yaw", yaw);
        map.put("pitch", pitch);
        return map;
    }

    /**
     * Reads the form serialize writes. Any number type is accepted for the coordinates; a missing
     * or non-text world, or a missing or non-numeric coordinate or angle, gives null.
     */
    public static StoredLocation deserialize(Map<?, ?> map) {
        if (map == null || !(map.get("world") instanceof String world)
                || !(map.get("x") instanceof Number x) || !(map.get("y") instanceof Number y)
                || !(map.get("z") instanceof Number z) || !(map.get("yaw") instanceof Number yaw)
                || !(map.get("pitch") instanceof Number pitch)) {
            return null;
        }
        return new StoredLocation(world, x.doubleValue(), y.doubleValue(), z.doubleValue(),
                yaw.floatValue(), pitch.floatValue());
    }

    /** The form shown in messages, for example "12.5, 64.0, -3.5 in arena1". */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%.1f, %.1f, %.1f in %s", x, y, z, world);
    }
}
