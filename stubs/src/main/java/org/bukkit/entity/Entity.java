// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** Something in a world with a place and an id. */
public class Entity {

    private final UUID id;
    protected Location location;

    public Entity(UUID id, Location location) {
        this.id = id;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    protected String describe(Location loc) {
        return loc.getWorld().getName() + " " + Location.format(loc.getX()) + " " + Location.format(loc.getY())
                + " " + Location.format(loc.getZ());
    }

    protected void print(String line) {
        Bukkit.getServer().print(line);
    }
}
