/*
 * Describes the parameters an ability type exposes. The interface is sealed, so number and choice
 * parameters are the only kinds, and each defaultValue feeds Abilities.AbilityType.defaults().
 */
package com.calritia.kit;

import java.util.List;

/** One tunable value of an {@link Abilities ability type}, with a default. */
public sealed interface AbilityParam permits AbilityParam.NumberParam, AbilityParam.ChoiceParam {

    String key();

    Object defaultValue();

    /** Numeric value with a range and step; whole values default to an
     *  Integer, others to a Double. */
    record NumberParam(String key, double def, double min, double max, double step, boolean whole)
            implements AbilityParam {

        @Override
        public Object defaultValue() {
            // The int cast truncates, so def 2.9 with whole set gives Integer 2; otherwise a
            // Double is boxed.
            return whole ? (Object) (int) def : def;
        }
    }

    /** A selection from a fixed list of options. */
    record ChoiceParam(String key, List<String> options, List<String> defaults)
            implements AbilityParam {

        @Override
        public Object defaultValue() {
            // Each call returns a new unmodifiable copy, so callers cannot change the stored
            // defaults.
            return List.copyOf(defaults);
        }
    }
}
