// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** An arrow. */
public class AbstractArrow extends Projectile {

    public AbstractArrow(Location location, ProjectileSource shooter) {
        super(location, shooter);
    }
}
