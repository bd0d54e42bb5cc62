/*
 * Cancels knockback on a sneaking player when the knockback cause is in a configured set. The set
 * is built once from config into an EnumSet and checked on each Paper knockback event.
 */
package com.calritia.kit.ability;

import com.calritia.kit.Ability;
import com.calritia.kit.AbilityParam;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Cancels knockback from the configured causes while the player is sneaking. */
public final class SneakNoKnockback implements Ability {

    /**
     * These names are both the choices the editor offers and its default selection.
     */
    private static final List<String> ALL =
            List.of("ENTITY_ATTACK", "SWEEP_ATTACK", "DAMAGE", "EXPLOSION", "SHIELD_BLOCK", "PUSH");
    public static final List<AbilityParam> PARAMS =
            List.of(new AbilityParam.ChoiceParam("causes", ALL, ALL));

    private final Set<EntityKnockbackEvent.Cause> causes;

    private SneakNoKnockback(Set<EntityKnockbackEvent.Cause> causes) {
        this.causes = causes;
    }

    public static Ability fromConfig(final ConfigurationSection cfg, final String where, final Consumer<String> warn) {
        Set<EntityKnockbackEvent.Cause> causes = EnumSet.noneOf(EntityKnockbackEvent.Cause.class);
        // With no causes list, every constant of the Cause enum is enabled, not only those named
        // in ALL.
        if (!cfg.isList("causes")) {
            causes.addAll(Arrays.asList(EntityKnockbackEvent.Cause.values()));
        }
        // getStringList gives an empty list when the key is not a list, so this loop only adds
        // names when a list was configured.
        for (String name : cfg.getStringList("causes")) {
            try {
                // Names are upper-cased before lookup. An unknown name only produces a warning,
                // and the remaining names still apply.
                causes.add(EntityKnockbackEvent.Cause.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                warn.accept(where
                        + ": '" + name + "' is not a knockback cause (ENTITY_ATTACK, SWEEP_ATTACK, DAMAGE, EXPLOSION).");
            }
        }

        return new SneakNoKnockback(causes);
    }

    @Override
    public void onKnockback(final Player self, final EntityKnockbackEvent event) {
        // Both conditions are read when the event fires, so releasing sneak before the knockback
        // lets it through.
        if (self.isSneaking() && this.causes.contains(event.getCause())) {
            event.setCancelled(true);
        }
    }

}
