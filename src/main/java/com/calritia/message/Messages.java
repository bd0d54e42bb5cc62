/*
 * Wraps messages.yml and turns its entries into Adventure components with MiniMessage. load must
 * run first: it copies the bundled file if absent and attaches the bundled copy as defaults. Each
 * render combines a prefix placeholder from the file with the caller's placeholders. send handles
 * single lines, lists and empty strings, while get and getList return components for callers to
 * place.
 */
package com.calritia.message;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads messages.yml and resolves MiniMessage placeholders per send. */
public final class Messages {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    private YamlConfiguration yaml;

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        // This replaces any previously loaded messages, so calling load again reloads them.
        yaml = YamlConfiguration.loadConfiguration(file);
        // Missing keys fall back to the bundled defaults.
        InputStream bundled = plugin.getResource("messages.yml");
        if (bundled != null) {
            try (Reader reader = new InputStreamReader(bundled, StandardCharsets.UTF_8)) {
                yaml.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (Exception e) {
                plugin.getLogger().warning("Could not read default messages.yml: " + e.getMessage());
            }
        }
    }

    /** Raw parsed message; {@code <prefix>} is always available. */
    public Component get(String key, TagResolver... placeholders) {
        String raw = yaml.getString(key);
        if (raw == null) {
            // A missing key renders a visible marker naming the key instead of failing.
            return Component.text("[missing message: " + key + "]");
        }
        return MM.deserialize(raw, resolvers(placeholders));
    }

    /** Unparsed (MiniMessage-escaped) placeholder, for player-controlled or config text. */
    public static TagResolver ph(String name, Object value) {
        // Unparsed means tags inside the value show as plain text; for example, a name containing
        // <red> is not coloured.
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** Placeholder that injects an already built component. */
    public TagResolver phMessage(String name, String key) {
        // The referenced message is rendered immediately, with only the prefix placeholder
        // available.
        return Placeholder.component(name, get(key));
    }

    /** Sends a message, or (if the key is a list) each line of it. */
    public void send(Audience to, String key, TagResolver... placeholders) {
        // List keys send each line as a separate message, each rendered with the same
        // placeholders.
        if (yaml.isList(key)) {
            for (String line : yaml.getStringList(key)) {
                to.sendMessage(MM.deserialize(line, resolvers(placeholders)));
            }
            return;
        }
        String raw = yaml.getString(key);
        // Only an empty string suppresses output; a missing key still goes on to get and sends its
        // marker.
        if (raw != null && raw.isEmpty()) {
            // An empty string means "send nothing".
            return;
        }
        to.sendMessage(get(key, placeholders));
    }

    public List<Component> getList(String key, TagResolver... placeholders) {
        // A key that isn't a list yields an empty list here.
        return yaml.getStringList(key).stream()
                .map(line -> MM.deserialize(line, resolvers(placeholders)))
                .toList();
    }

    private TagResolver resolvers(TagResolver... placeholders) {
        return TagResolver.resolver(
                Placeholder.parsed("prefix", yaml.getString("prefix", "")),
                TagResolver.resolver(placeholders));
    }
}
