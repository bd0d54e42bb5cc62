/*
 * Limits the fall damage taken per hit to a configured number of hearts. fromConfig converts the
 * setting to health points once, and onDamaged compares every damage event against it.
 */
package com.calritia.kit.ability;

import com.calritia.kit.Ability;
import com.calritia.kit.AbilityParam;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Caps how much fall damage you can take.
 */
public final class FallDamageCap implements Ability {

    public static final List<AbilityParam> PARAMS = List.of(
            new AbilityParam.NumberParam("max-hearts", 3, 0, 20, 0.5, false));

    private final double maxDamage;

    private FallDamageCap(double maxDamage) {
        this.maxDamage = maxDamage;
    }

    public static Ability fromConfig(final ConfigurationSection cfg, final String where, final Consumer<String> warn) {
        // The config value is in hearts and one heart is two health points, so 3 hearts becomes a
        // cap of 6.0. A negative value falls back to 3 rather than 0.
        double hearts = cfg.getDouble("max-hearts", 3.0);
        if (hearts < 0) {
            warn.accept(where + ": max-hearts can't be negative, using 3.");
            hearts = 3.0;
        }

        return new FallDamageCap(hearts * 2);
    }

    @Override
    public void onDamaged(final Player self, final EntityDamageEvent event) {
        // Only fall damage above the cap is lowered: a 14.0 fall becomes 6.0, and a 4.0 fall
        // passes unchanged.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && event.getDamage() > this.maxDamage) {
            event.setDamage(this.maxDamage);
        }
    }

}
