/*
 * Cancels any damage whose cause is in a configured set. fromConfig parses cause names into an
 * EnumSet once, and onDamaged checks each damage event's cause against that set.
 */
package com.calritia.kit.ability;

import com.calritia.kit.Ability;
import com.calritia.kit.AbilityParam;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Makes you immune to the configured fire damage causes.
 */
public final class FireImmunity implements Ability {

    public static final List<AbilityParam> PARAMS =
            List.of(new AbilityParam.ChoiceParam("causes", List.of("FIRE", "FIRE_TICK", "LAVA", "HOT_FLOOR"),
                    List.of("FIRE", "FIRE_TICK")));

    private final Set<DamageCause> causes;

    private FireImmunity(final Set<DamageCause> causes) {
        this.causes = causes;
    }


    public static Ability fromConfig(final ConfigurationSection cfg, final String where, final Consumer<String> warn) {
        // With no causes list the default is FIRE and FIRE_TICK. An explicit empty list gives an
        // empty set, so the ability then blocks nothing.
        List<String> raw = cfg.isList("causes") ? cfg.getStringList("causes") : List.of("FIRE", "FIRE_TICK");

        Set<DamageCause> causes = EnumSet.noneOf(DamageCause.class);
        for (String name : raw) {
            try {
                // Names are upper-cased, so 'lava' matches LAVA. An unknown name is warned about
                // and skipped, and the other names still load.
                causes.add(DamageCause.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                warn.accept(where
                        + ": '" + name + "' is not a damage cause (e.g. FIRE, FIRE_TICK, LAVA, HOT_FLOOR).");
            }
        }

        return new FireImmunity(causes);
    }

    @Override
    public void onDamaged(final Player self, final EntityDamageEvent event) {
        if (this.causes.contains(event.getCause())) {
            // Cancelling the event removes the damage entirely instead of reducing it.
            event.setCancelled(true);
        }
    }

}
