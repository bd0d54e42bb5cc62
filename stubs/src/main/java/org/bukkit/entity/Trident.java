// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/** A thrown trident, which is an arrow too. */
public class Trident extends AbstractArrow {

    public Trident(Location location, ProjectileSource shooter) {
        super(location, shooter);
    }
}
