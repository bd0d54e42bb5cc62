/*
 * A set of callbacks that all default to doing nothing, so an ability overrides only the hooks it
 * needs. self is the kit's owner, and the event arguments are the live server events, so changing
 * them changes the outcome.
 */
package com.calritia.kit;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/** A kit ability: hooks the {@link KitListener} calls for a player's kit
 *  while that player is playing in a game. */
public interface Ability {

    default void onStart(Player self) {
    }

    /** Called when the owner takes damage; cancelled events are skipped. */
    default void onDamaged(Player self, EntityDamageEvent event) {
    }

    /** Called when the owner hits a player who is alive in the owner's game. */
    default void onHitPlayer(Player self, Player victim, EntityDamageByEntityEvent event) {
    }

    /** Called when the owner takes knockback; cancelled events are skipped. */
    default void onKnockback(Player self, EntityKnockbackEvent event) {
    }
}
