/*
 * Works out which player is behind a hit. A player hitting directly is the attacker, and so is a
 * player whose projectile (arrow, trident, snowball and so on) did the hitting. Mobs, projectiles
 * from dispensers or mobs, and other damage sources give no attacker.
 */
package com.calritia.game;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/** Resolves the player responsible for entity damage. */
public final class Combat {

    private Combat() {
    }

    /**
     * The player who dealt the damage: the damager itself when it is a player, or the shooter of a
     * projectile shot by a player; otherwise null.
     */
    public static Player attacker(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        return null;
    }
}
