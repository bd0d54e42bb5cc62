/*
 * Merges the YAML files bundled in the plugin jar into the matching files in the data folder,
 * appending only absent keys, and keeps kit and loot tier ids in a record file. updateAll loads
 * that record once into the shared seen field, then runs update for four files in turn. update
 * walks every bundled path except the kit or tier collection, which it hands to addNewEntries;
 * that method marks ids in seen and sets seenChanged. The record is saved only after all four
 * files, so updateAll must be the entry point, since seen stays null until it runs.
 */
package com.calritia.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds settings that new plugin versions introduce to the files a server already has in its data folder, without overwriting
 * anything the server owner changed. It only ever appends missing keys.
 *
 * <p>A key counts as missing when its exact path does not exist and no parent on its path holds a plain value; appending
 * below such a value would replace it.</p>
 *
 * <p>Kits and loot tiers get special treatment: their ids are remembered in {@code defaults.yml}, and a shipped entry is
 * imported only the first time the updater sees it, so an entry the server removed stays removed.</p>
 */
public final class DefaultsUpdater {

    /** Records which kit and loot tier ids have already been seen. */
    private static final String SEEN_FILE = "defaults.yml";

    /**
     * A width high enough that saving does not rewrap long lines or comments.
     */
    public static final int YAML_WIDTH = 4096;

    private final JavaPlugin plugin;
    private final File seenFile;
    /**
     * Loaded at the start of updateAll and shared by every per file step; null before that.
     */
    private YamlConfiguration seen;
    /**
     * Set whenever an id is added to seen, so the record is rewritten only when it changed or did
     * not exist yet.
     */
    private boolean seenChanged;

    public DefaultsUpdater(JavaPlugin plugin) {
        this.plugin = plugin;
        this.seenFile = new File(plugin.getDataFolder(), SEEN_FILE);
    }

    /** Updates every user editable file that exists in the data folder. For files that do not exist yet, only their kit or
     * tier ids are remembered. */
    public void updateAll() {
        // Checked before loading so a missing record can be told apart from an empty one; on a
        // first run shipped ids are only recorded, never imported.
        boolean firstRun = !seenFile.exists();
        this.seen = YamlConfiguration.loadConfiguration(seenFile);
        update("config.yml", null, null, firstRun);
        update("messages.yml", null, null, firstRun);
        update("kits.yml", "kits", "kits", firstRun);
        update("loot.yml", "tiers", "loot-tiers", firstRun);
        // On a first run the record is written even if no ids were found, so the next start is no
        // longer treated as a first run.
        if (seenChanged || firstRun) {
            save(seen, seenFile, SEEN_FILE);
        }
    }

    /**
     * @param seenKey the key under which this file's kit or tier ids get remembered, or null if the file has no per item record
     */
    private void update(String name, String collection, String seenKey, boolean firstRun) {
        File file = new File(plugin.getDataFolder(), name);
        // Files with no bundled default are left untouched.
        YamlConfiguration defaults = loadDefaults(name);
        if (defaults == null) {
            return;
        }
        if (!file.exists()) {
            // No user file yet: only remember its entries so they are not imported later.
            if (collection != null) {
                rememberAll(defaults, collection, seenKey);
            }
            return;
        }
        YamlConfiguration user = YamlConfiguration.loadConfiguration(file);
        // Set before saving so long lines and comments are not rewrapped.
        user.options().width(YAML_WIDTH);
        List<String> added = new ArrayList<>();
        for (String path : defaults.getKeys(true)) {
            // Paths inside the kit or tier collection are handled per entry by addNewEntries, so a
            // removed entry is not rebuilt key by key here; with collection kits, both kits and
            // kits.warrior.items are skipped.
            if (collection != null && (path.equals(collection) || path.startsWith(collection + "."))) {
                continue;
            }
            // contains with ignoreDefault true checks only what the user file really holds, not
            // values inherited from defaults.
            if (user.contains(path, true) || blockedByValue(user, path)) {
                continue;
            }
            // Sections are created empty and filled by their leaf keys, which getKeys(true) also
            // lists; only leaf values count toward added.
            if (defaults.isConfigurationSection(path)) {
                user.createSection(path);
            } else {
                user.set(path, defaults.get(path));
                added.add(path);
            }
            copyComments(defaults, user, path);
        }
        if (collection != null) {
            addNewEntries(defaults, user, collection, seenKey, firstRun, added);
        }
        // Saved only when something was added; the log shows at most ten paths, so thirteen
        // additions print ten followed by ', ...'.
        if (!added.isEmpty()) {
            save(user, file, name);
            plugin.getLogger().info("Added " + added.size() + " new default setting(s) to " + name + ": "
                    + String.join(", ", added.size() > 10 ? added.subList(0, 10) : added)
                    + (added.size() > 10 ? ", ..." : ""));
        }
    }

    /**
     * Imports kits and loot tiers that were never seen before, as a whole section including their comments. Every shipped
     * id is remembered, so an entry is imported at most once; on the first run they are only remembered.
     */
    private void addNewEntries(YamlConfiguration defaults, YamlConfiguration user, String collection, String seenKey,
            boolean firstRun, List<String> added) {
        ConfigurationSection defSection = defaults.getConfigurationSection(collection);
        if (defSection == null) {
            return;
        }
        // The set keeps the stored order and drops duplicates; add returns false for an id already
        // known, which is what skips it.
        Set<String> known = new LinkedHashSet<>(seen.getStringList(seenKey));
        for (String id : defSection.getKeys(false)) {
            if (!known.add(id)) {
                continue;
            }
            seenChanged = true;
            // On a first run the id is recorded but not imported, so later runs treat it as
            // already seen.
            if (firstRun) {
                continue;
            }
            String path = collection + "." + id;
            // An id the user already defined is recorded but left exactly as the user wrote it.
            if (user.contains(path, true)) {
                continue;
            }
            ConfigurationSection def = defSection.getConfigurationSection(id);
            // Only section entries are copied; a plain value under the collection is recorded but
            // never imported.
            if (def == null) {
                continue;
            }
            copySection(def, user, path);
            copyComments(defaults, user, path);
            added.add(path);
        }
        // Written back on every call, even when no id was new; seenChanged alone decides whether
        // it reaches disk.
        seen.set(seenKey, new ArrayList<>(known));
    }

    /** Remembers all shipped entries of a file that has no user copy yet, so they are not imported later. */
    private void rememberAll(YamlConfiguration defaults, String collection, String seenKey) {
        ConfigurationSection section = defaults.getConfigurationSection(collection);
        if (section == null) {
            return;
        }
        Set<String> known = new LinkedHashSet<>(seen.getStringList(seenKey));
        // addAll returns true only when at least one id was new, so the record is marked changed
        // only then.
        if (known.addAll(section.getKeys(false))) {
            seen.set(seenKey, new ArrayList<>(known));
            seenChanged = true;
        }
    }

    private static void copySection(ConfigurationSection from, YamlConfiguration to, String path) {
        to.createSection(path);
        for (String key : from.getKeys(true)) {
            // Keys from getKeys(true) are relative to from, so each is prefixed: items.sword
            // copied to kits.warrior becomes kits.warrior.items.sword.
            String full = path + "." + key;
            if (from.isConfigurationSection(key)) {
                to.createSection(full);
            } else {
                to.set(full, from.get(key));
            }
        }
    }

    /**
     * True when a parent on the path holds a value rather than a section, so appending the key would replace that value.
     */
    private static boolean blockedByValue(YamlConfiguration user, String path) {
        // Walks upward one dot at a time: for a.b.c it checks a.b, then a, and returns true at the
        // first one holding a plain value.
        for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.')) {
            String parent = path.substring(0, dot);
            if (user.contains(parent, true) && !user.isConfigurationSection(parent)) {
                return true;
            }
            path = parent;
        }
        return false;
    }

    /**
     * Copies the shipped comments of an appended key so it keeps its documentation in the user's file.
     */
    private static void copyComments(YamlConfiguration from, YamlConfiguration to, String path) {
        List<String> comments = from.getComments(path);
        if (!comments.isEmpty()) {
            to.setComments(path, comments);
        }
        List<String> inline = from.getInlineComments(path);
        if (!inline.isEmpty()) {
            to.setInlineComments(path, inline);
        }
    }

    private YamlConfiguration loadDefaults(String name) {
        // getResource reads the file bundled in the plugin jar; null means no such default is
        // shipped.
        InputStream in = plugin.getResource(name);
        if (in == null) {
            return null;
        }
        // Read as UTF-8 whatever the platform charset is; closing the reader also closes the
        // resource stream.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read the default " + name + ": " + e.getMessage());
            return null;
        }
    }

    private void save(YamlConfiguration yaml, File file, String name) {
        try {
            // Failures are logged rather than thrown, so one unwritable file does not stop the
            // remaining updates.
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + name + ": " + e.getMessage());
        }
    }
}
