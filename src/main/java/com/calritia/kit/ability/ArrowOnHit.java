/*
 * Refunds arrows to a player whose arrow hits another player. fromConfig reads the arrow count
 * once and checks it, and onHitPlayer hands that many arrows back on each qualifying hit. PARAMS
 * describes the same setting to the editor GUI.
 */
package com.calritia.kit.ability;

import com.calritia.kit.Ability;
import com.calritia.kit.AbilityParam;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Gives back arrows when you hit a player with an arrow. Tridents are ignored.
 */
public final class ArrowOnHit implements Ability {

    public static final List<AbilityParam> PARAMS = List.of(
            new AbilityParam.NumberParam("arrows", 1, 1, 64, 1, true));

    private final int arrows;

    private ArrowOnHit(int arrows) {
        this.arrows = arrows;
    }

    public static Ability fromConfig(final ConfigurationSection cfg, final String where, final Consumer<String> warn) {
        // A missing key falls back to 1. Values below 1, such as 0 or -3, are replaced by 1 with a
        // warning. No upper bound is enforced here.
        int arrows = cfg.getInt("arrows", 1);
        if (arrows < 1) {
            warn.accept(where + ": arrows must be at least 1, using 1.");
            arrows = 1;
        }

        return new ArrowOnHit(arrows);
    }

    @Override
    public void onHitPlayer(final Player self, final Player victim, final EntityDamageByEntityEvent event) {
        // In Bukkit, Trident extends AbstractArrow, so tridents must be excluded explicitly. Melee
        // hits fail the first check.
        if (!(event.getDamager() instanceof AbstractArrow) || event.getDamager() instanceof Trident) {
            return;
        }

        // addItem returns any arrows that do not fit, and they are not used here, so a full
        // inventory gets fewer or none.
        self.getInventory().addItem(new ItemStack(Material.ARROW, this.arrows));
    }

}
