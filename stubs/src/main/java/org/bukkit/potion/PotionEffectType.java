// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.translation.Translatable;

import org.bukkit.Color;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of potion effect; the common vanilla ones, in the MOB_EFFECT registry. */
public final class PotionEffectType implements Keyed, Translatable {

    /**
     * Only the types added below exist in this stub, so a key for any other vanilla effect finds
     * nothing, for example in PotionEffect.deserialize, which then throws.
     */
    private static final List<PotionEffectType> VALUES = new ArrayList<>();

    public static final PotionEffectType SPEED = add("speed", 0x26FEF6);
    public static final PotionEffectType SLOWNESS = add("slowness", 0x406D93);
    public static final PotionEffectType HASTE = add("haste", 0xC6A4DB);
    public static final PotionEffectType MINING_FATIGUE = add("mining_fatigue", 0x90E60B);
    public static final PotionEffectType STRENGTH = add("strength", 0xB9E1D8);
    public static final PotionEffectType INSTANT_HEALTH = add("instant_health", 0x111CC9);
    public static final PotionEffectType INSTANT_DAMAGE = add("instant_damage", 0x036BB6);
    public static final PotionEffectType JUMP_BOOST = add("jump_boost", 0x637543);
    public static final PotionEffectType NAUSEA = add("nausea", 0x07D9FF);
    public static final PotionEffectType REGENERATION = add("regeneration", 0x8BE733);
    public static final PotionEffectType RESISTANCE = add("resistance", 0x0C84E2);
    public static final PotionEffectType FIRE_RESISTANCE = add("fire_resistance", 0x05F53E);
    public static final PotionEffectType WATER_BREATHING = add("water_breathing", 0x19D81F);
    public static final PotionEffectType INVISIBILITY = add("invisibility", 0x8806BE);
    public static final PotionEffectType BLINDNESS = add("blindness", 0x413DA1);
    public static final PotionEffectType NIGHT_VISION = add("night_vision", 0x92D44F);
    public static final PotionEffectType HUNGER = add("hunger", 0xB7914C);
    public static final PotionEffectType WEAKNESS = add("weakness", 0x883D49);
    public static final PotionEffectType POISON = add("poison", 0x741949);
    public static final PotionEffectType WITHER = add("wither", 0xDFAB47);
    public static final PotionEffectType HEALTH_BOOST = add("health_boost", 0xA70CA2);
    public static final PotionEffectType ABSORPTION = add("absorption", 0x17B433);
    public static final PotionEffectType SATURATION = add("saturation", 0x2AAD88);
    public static final PotionEffectType GLOWING = add("glowing", 0x6F58F0);
    public static final PotionEffectType LEVITATION = add("levitation", 0x61343B);
    public static final PotionEffectType LUCK = add("luck", 0x3EBDA8);
    public static final PotionEffectType UNLUCK = add("unluck", 0x559649);
    public static final PotionEffectType SLOW_FALLING = add("slow_falling", 0xB5B4B5);
    public static final PotionEffectType CONDUIT_POWER = add("conduit_power", 0xE29FF2);
    public static final PotionEffectType DOLPHINS_GRACE = add("dolphins_grace", 0xC37B6C);
    public static final PotionEffectType BAD_OMEN = add("bad_omen", 0xC14633);
    public static final PotionEffectType HERO_OF_THE_VILLAGE = add("hero_of_the_village", 0xAF6F46);
    public static final PotionEffectType DARKNESS = add("darkness", 0xB15FA7);

    private final NamespacedKey key;
    private final Color color;

    private PotionEffectType(NamespacedKey key, Color color) {
        this.key = key;
        this.color = color;
    }

    private static PotionEffectType add(String key, int rgb) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(key), Color.fromRGB(rgb));
        VALUES.add(type);
        return type;
    }

    /**
     * This returns a List here, where Bukkit's PotionEffectType.values() returns an array.
     */
    public static List<PotionEffectType> values() {
        return List.copyOf(VALUES);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public String translationKey() {
        return "effect.minecraft." + key.getKey();
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
