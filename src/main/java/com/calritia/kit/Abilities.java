/*
 * Holds the fixed table of ability types, each pairing an id and a menu icon with its tunable
 * parameters and a factory that builds the runtime Ability. The static block fills the table once,
 * in insertion order, and types() and the unknown-type warning keep that order. create turns one
 * kit config entry into a KitAbility. It resolves the type case-insensitively, lays the entry's
 * keys over the type's defaults, copies the merged values into a MemoryConfiguration for the
 * factory, and keeps the merged map next to the built ability.
 */
package com.calritia.kit;

import com.calritia.kit.ability.ArrowOnHit;
import com.calritia.kit.ability.FallDamageCap;
import com.calritia.kit.ability.FireImmunity;
import com.calritia.kit.ability.SneakNoKnockback;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

/** Registry of ability types and kit-ability parsing. */
public final class Abilities {

    /** Builds a configured ability from a {@link MemoryConfiguration} whose
     *  values are the type's defaults overridden by the kit. */
    public interface Factory {
        /**
         * The factory receives the same where and warn that create was given, so its warnings
         * carry the kit's location prefix.
         */
        Ability create(ConfigurationSection config, String where, Consumer<String> warn);
    }

    public record AbilityType(
            String id,
            Material icon,
            List<AbilityParam> params,
            Factory factory) {

        /** Fresh map of each parameter's default value. */
        public Map<String, Object> defaults() {
            // A new map on every call, so create can overwrite entries without affecting other
            // kits; LinkedHashMap keeps the parameter order.
            Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (AbilityParam p : params) {
                values.put(p.key(), p.defaultValue());
            }
            return values;
        }
    }

    /**
     * Lookups through type() lowercase the id, so every registered id must be lowercase to be
     * found.
     */
    private static final Map<String, AbilityType> TYPES = new java.util.LinkedHashMap<>();

    static {
        add(new AbilityType("fire-immunity", Material.BLAZE_POWDER,
                FireImmunity.PARAMS, FireImmunity::fromConfig));
        add(new AbilityType("arrow-on-hit", Material.ARROW,
                ArrowOnHit.PARAMS, ArrowOnHit::fromConfig));
        add(new AbilityType("sneak-no-knockback", Material.ANVIL,
                SneakNoKnockback.PARAMS, SneakNoKnockback::fromConfig));
        add(new AbilityType("fall-damage-cap", Material.FEATHER,
                FallDamageCap.PARAMS, FallDamageCap::fromConfig));
    }

    private static void add(AbilityType type) {
        TYPES.put(type.id(), type);
    }

    private Abilities() {
    }

    public static java.util.Collection<AbilityType> types() {
        // A read-only view over the live table, iterated in registration order.
        return java.util.Collections.unmodifiableCollection(TYPES.values());
    }

    public static Optional<AbilityType> type(String id) {
        // Fire-Immunity finds fire-immunity; a null id gives an empty Optional.
        return Optional.ofNullable(id == null ? null : TYPES.get(id.toLowerCase(Locale.ROOT)));
    }

    /** Builds a kit ability from one {@code abilities:} entry, defaults first
     *  and the entry's values on top. Returns null when the type is
     *  unknown. */
    static Kit.KitAbility create(Map<?, ?> raw, String where, Consumer<String> warn) {
        Object typeName = raw.get("type");
        AbilityType type = type(typeName == null ? null : typeName.toString()).orElse(null);
        if (type == null) {
            warn.accept(where + ": unknown ability type '" + typeName + "'. Known types: "
                    + String.join(", ", TYPES.keySet()) + ".");
            return null;
        }
        Map<String, Object> settings = type.defaults();
        // Every key except type overwrites or adds a value, including keys the type does not
        // declare; values stay as YAML gave them and are not range-checked here.
        raw.forEach((k, v) -> {
            if (!"type".equals(k)) {
                settings.put(k.toString(), v);
            }
        });
        MemoryConfiguration cfg = new MemoryConfiguration();
        settings.forEach(cfg::set);
        // The merged settings are wrapped read-only and stored together with the ability built
        // from the same values.
        return new Kit.KitAbility(type.id(), java.util.Collections.unmodifiableMap(settings),
                type.factory().create(cfg, where, warn));
    }
}
