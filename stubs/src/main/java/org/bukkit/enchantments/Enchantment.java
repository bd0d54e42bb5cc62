// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment; the vanilla ones, in the ENCHANTMENT registry. */
public final class Enchantment implements Keyed {

    private static final List<Enchantment> VALUES = new ArrayList<>();

    public static final Enchantment PROTECTION = add("protection");
    public static final Enchantment FIRE_PROTECTION = add("fire_protection");
    public static final Enchantment FEATHER_FALLING = add("feather_falling");
    public static final Enchantment BLAST_PROTECTION = add("blast_protection");
    public static final Enchantment PROJECTILE_PROTECTION = add("projectile_protection");
    public static final Enchantment RESPIRATION = add("respiration");
    public static final Enchantment AQUA_AFFINITY = add("aqua_affinity");
    public static final Enchantment THORNS = add("thorns");
    public static final Enchantment DEPTH_STRIDER = add("depth_strider");
    public static final Enchantment FROST_WALKER = add("frost_walker");
    public static final Enchantment BINDING_CURSE = add("binding_curse");
    public static final Enchantment SHARPNESS = add("sharpness");
    public static final Enchantment SMITE = add("smite");
    public static final Enchantment BANE_OF_ARTHROPODS = add("bane_of_arthropods");
    public static final Enchantment KNOCKBACK = add("knockback");
    public static final Enchantment FIRE_ASPECT = add("fire_aspect");
    public static final Enchantment LOOTING = add("looting");
    public static final Enchantment SWEEPING_EDGE = add("sweeping_edge");
    public static final Enchantment EFFICIENCY = add("efficiency");
    public static final Enchantment SILK_TOUCH = add("silk_touch");
    public static final Enchantment UNBREAKING = add("unbreaking");
    public static final Enchantment FORTUNE = add("fortune");
    public static final Enchantment POWER = add("power");
    public static final Enchantment PUNCH = add("punch");
    public static final Enchantment FLAME = add("flame");
    public static final Enchantment INFINITY = add("infinity");
    public static final Enchantment LUCK_OF_THE_SEA = add("luck_of_the_sea");
    public static final Enchantment LURE = add("lure");
    public static final Enchantment LOYALTY = add("loyalty");
    public static final Enchantment IMPALING = add("impaling");
    public static final Enchantment RIPTIDE = add("riptide");
    public static final Enchantment CHANNELING = add("channeling");
    public static final Enchantment MULTISHOT = add("multishot");
    public static final Enchantment QUICK_CHARGE = add("quick_charge");
    public static final Enchantment PIERCING = add("piercing");
    public static final Enchantment MENDING = add("mending");
    public static final Enchantment VANISHING_CURSE = add("vanishing_curse");
    public static final Enchantment SOUL_SPEED = add("soul_speed");
    public static final Enchantment SWIFT_SNEAK = add("swift_sneak");
    public static final Enchantment DENSITY = add("density");
    public static final Enchantment BREACH = add("breach");
    public static final Enchantment WIND_BURST = add("wind_burst");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment add(String key) {
        // Each constant is built here from a minecraft-namespace key and stored in declaration
        // order; in Paper the constants are looked up in the enchantment registry instead.
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key));
        VALUES.add(enchantment);
        return enchantment;
    }

    /**
     * Gives an unmodifiable list copy, whereas Bukkit's values() returns an array.
     */
    public static List<Enchantment> values() {
        return List.copyOf(VALUES);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
