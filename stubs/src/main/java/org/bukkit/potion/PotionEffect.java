// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/** An effect on a player: type, duration in ticks (-1 forever), amplifier and how it shows. */
public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient,
                           boolean hasParticles, boolean hasIcon) implements ConfigurationSerializable {

    public static final int INFINITE_DURATION = -1;

    static {
        // It is registered under its full class name, where Bukkit's PotionEffect serializes under
        // the alias PotionEffect, so the == tag in saved YAML differs.
        ConfigurationSerialization.registerClass(PotionEffect.class, PotionEffect.class.getName());
    }

    public boolean isInfinite() {
        return getDuration == INFINITE_DURATION;
    }

    public PotionEffect withDuration(int duration) {
        return new PotionEffect(getType, duration, getAmplifier, isAmbient, hasParticles, hasIcon);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("effect", getType.getKey().toString());
        map.put("duration", getDuration);
        map.put("amplifier", getAmplifier);
        map.put("ambient", isAmbient);
        map.put("has-particles", hasParticles);
        map.put("has-icon", hasIcon);
        return map;
    }

    public static PotionEffect deserialize(Map<String, Object> map) {
        NamespacedKey key = NamespacedKey.fromString(String.valueOf(map.get("effect")));
        PotionEffectType type = PotionEffectType.values().stream()
                .filter(t -> t.getKey().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown effect " + map.get("effect")));
        return new PotionEffect(type, ((Number) map.get("duration")).intValue(), ((Number) map.get("amplifier")).intValue(),
                Boolean.TRUE.equals(map.get("ambient")), !Boolean.FALSE.equals(map.get("has-particles")),
                !Boolean.FALSE.equals(map.get("has-icon")));
    }
}
