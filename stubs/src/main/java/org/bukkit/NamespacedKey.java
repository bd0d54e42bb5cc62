// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** A namespace and key such as minecraft:speed or calritia:wand. */
public record NamespacedKey(String getNamespace, String getKey) {

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getPluginMeta().getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** Parses "key" (minecraft namespace) or "namespace:key"; null when either part is not valid. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        if (namespace.isEmpty() || key.isEmpty() || !namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9._/-]+")) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getKey;
    }
}
