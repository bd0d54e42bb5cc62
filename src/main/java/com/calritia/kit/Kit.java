/*
 * Record holding everything a kit config defines, from the menu icon and description to the items,
 * potion effects and abilities given to a player.
 */
package com.calritia.kit;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/** An immutable kit definition. */
public record Kit(
        String id,
        boolean enabled,
        String name,
        ItemStack icon,
        List<String> description,
        String permission,
        List<KitItem> items,
        List<PotionEffect> effects,
        List<KitAbility> abilities) {

    public static final int MAX_SLOT = 40;

    /**
     * slot is boxed, so an item may have no slot at all.
     */
    public record KitItem(ItemStack item, Integer slot) {
    }

    /**
     * ability may be null; KitListener drops such entries before calling any hooks.
     */
    public record KitAbility(String type, Map<String, Object> settings, Ability ability) {
    }

    public Component displayName() {
        // The name is parsed again on every call and, unlike ItemParser.text, italics are left as
        // written.
        return MiniMessage.miniMessage().deserialize(name);
    }
}
