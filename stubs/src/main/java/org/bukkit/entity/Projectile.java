// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** A shot thing that remembers who shot it. */
public class Projectile extends Entity {

    private final ProjectileSource shooter;

    public Projectile(Location location, ProjectileSource shooter) {
        super(UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
