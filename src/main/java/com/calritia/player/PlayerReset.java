/*
 * Brings a player to a clean state: nothing in the inventory, armor or off-hand, no potion
 * effects, full health and food, no experience, not burning and unable to fly. It runs before a
 * player enters a game, once their snapshot is saved, and before a snapshot is put back, so leftovers
 * from either side never mix with the other.
 */
package com.calritia.player;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/** Resets a player's items, effects and vital stats. */
public final class PlayerReset {

    private PlayerReset() {
    }

    /** Empties and heals the player; see the class comment for everything that is reset. */
    public static void clear(Player player) {
        PlayerInventory inv = player.getInventory();
        inv.clear();
        inv.setArmorContents(new ItemStack[4]);
        inv.setItemInOffHand(null);

        // Copied first, because removing effects while iterating the live collection is not safe.
        for (PotionEffect effect : player.getActivePotionEffects().toArray(new PotionEffect[0])) {
            player.removePotionEffect(effect.getType());
        }

        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // 20.0 stands in when there is no attribute, as in SnapshotStore.
        player.setHealth(maxHealth == null ? 20.0 : maxHealth.getValue());
        player.setFoodLevel(20);
        player.setSaturation(5f);
        player.setLevel(0);
        player.setExp(0f);
        player.setFireTicks(0);
        // Flying is switched off before flight is disallowed.
        player.setFlying(false);
        player.setAllowFlight(false);
    }
}
