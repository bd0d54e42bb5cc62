/*
 * Captures a player's game mode, inventory, experience, health, food, potion effects and flight
 * state into one YAML document per player. Each document is kept in memory by player id and its
 * text is handed to the writer for a per-player file. The pending set records every id that still
 * has a snapshot to restore, whether it is cached or exists only on disk. load rebuilds that set
 * from file names after a restart. restore prefers the cached copy, otherwise reads the file, and
 * clears all three only after the state was applied.
 */
package com.calritia.player;

import com.calritia.storage.DataWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/** One YAML file per player: everything that was theirs before they joined an arena. */
public final class SnapshotStore {

    /**
     * Files here are named "<uuid>.yml"; load and fileFor both rely on that naming.
     */
    private final File dir;
    // Snapshots are kept in memory until restored; the files stay as a fallback after a restart.

    private final DataWriter writer;

    private final Logger logger;
    /**
     * Holds only snapshots saved during this run, so it is empty after a restart and restore then
     * falls back to the file.
     */
    private final Map<UUID, YamlConfiguration> cache = new HashMap<>();
    /**
     * The single gate for has and restore: an id that is not in this set is treated as having no
     * snapshot, even if a file exists.
     */
    private final Set<UUID> pending = new HashSet<>();

    public SnapshotStore(File dataFolder, DataWriter writer, Logger logger) {
        this.dir = new File(dataFolder, "snapshots");
        this.writer = writer;
        this.logger = logger;
    }

    /** Call once on startup: collects the ids of snapshot files left on disk. */
    public void load() {
        // Clearing first makes a repeated call replace the set rather than merge into it; the
        // cache is left untouched.
        pending.clear();
        // listFiles returns null when the folder does not exist yet or cannot be read, which means
        // nothing is pending.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File f : files) {
            try {
                // Strips the four characters of ".yml" and parses the rest; names that are not
                // UUIDs throw IllegalArgumentException and are skipped.
                pending.add(UUID.fromString(f.getName().substring(0, f.getName().length() - 4)));
            } catch (IllegalArgumentException e) {
                // not one of ours
            }
        }
        if (!pending.isEmpty()) {
            logger.info(pending.size() + " player snapshot(s) waiting to be restored on login.");
        }
    }

    public void save(Player player) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("name", player.getName());
        yaml.set("gamemode", player.getGameMode().name());
        // The inventory goes in as Base64 text of the serialized bytes so it fits in one YAML
        // string; apply decodes exactly this.
        yaml.set("inventory", Base64.getEncoder()
                .encodeToString(ItemStack.serializeItemsAsBytes(player.getInventory().getContents())));
        yaml.set("level", player.getLevel());
        yaml.set("exp", (double) player.getExp());
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        // Stores the base value rather than the current value, so modifiers are not written into
        // it; 20.0 stands in when there is no attribute.
        yaml.set("max-health", maxHealth == null ? 20.0 : maxHealth.getBaseValue());
        yaml.set("health", player.getHealth());
        yaml.set("food", player.getFoodLevel());
        yaml.set("saturation", (double) player.getSaturation());
        // Effects are copied into a list and left to YAML serialization; apply reads them back by
        // checking each entry's type.
        yaml.set("effects", new ArrayList<>(player.getActivePotionEffects()));
        yaml.set("allow-flight", player.getAllowFlight());
        yaml.set("flying", player.isFlying());
        // The cache and pending flag are set before the file is handed to the writer, so a restore
        // in the same run never needs the file.
        cache.put(player.getUniqueId(), yaml);
        pending.add(player.getUniqueId());
        writer.write(fileFor(player.getUniqueId()).toPath(), yaml.saveToString());
    }

    public boolean has(UUID id) {
        return pending.contains(id);
    }

    /**
     * Puts the snapshot back and deletes it, but only once that is known to have worked.
     */
    public boolean restore(Player player) {
        UUID id = player.getUniqueId();
        // No pending snapshot: returns false and leaves the player alone.
        if (!pending.contains(id)) {
            return false;
        }

        YamlConfiguration yaml = cache.get(id);
        File file = fileFor(id);
        // Cache miss means the id came from load; if its file has since gone, the id is dropped so
        // later calls return false at once.
        if (yaml == null) {
            if (!file.exists()) {
                pending.remove(id);
                return false;
            }
            yaml = YamlConfiguration.loadConfiguration(file);
        }
        // Any runtime failure inside apply, such as an unknown game mode name or bad Base64, keeps
        // the cache entry, the pending flag and the file so another restore can be tried.
        try {
            apply(player, yaml);
        } catch (RuntimeException e) {
            logger.severe("Could not restore snapshot for " + player.getName() + ", file kept: " + e);
            return false;
        }
        // Cleanup happens only after apply returned normally.
        cache.remove(id);
        pending.remove(id);
        writer.delete(file.toPath());
        return true;
    }

    private void apply(Player player, YamlConfiguration yaml) {
        PlayerReset.clear(player);

        String inv = yaml.getString("inventory");
        if (inv != null) {
            player.getInventory().setContents(
                    ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(inv)));
        }
        // A missing key falls back to SURVIVAL; an unknown name makes valueOf throw, which restore
        // catches.
        player.setGameMode(GameMode.valueOf(yaml.getString("gamemode", "SURVIVAL")));
        player.setLevel(yaml.getInt("level"));
        player.setExp((float) yaml.getDouble("exp"));

        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            // The base value is set before health so that the clamp below uses the restored
            // maximum.
            maxHealth.setBaseValue(yaml.getDouble("max-health", 20.0));
        }
        double max = maxHealth == null ? 20.0 : maxHealth.getValue();
        // Health is clamped to 1.0 up to the current maximum, modifiers included. With a maximum
        // of 20, a stored 25 becomes 20 and a stored 0 becomes 1.0; a missing value gives full
        // health.
        player.setHealth(Math.max(1.0, Math.min(max, yaml.getDouble("health", max))));
        player.setFoodLevel(yaml.getInt("food", 20));
        player.setSaturation((float) yaml.getDouble("saturation", 5.0));

        // A missing list adds nothing, and entries that did not load as PotionEffect are skipped.
        for (Object e : yaml.getList("effects", List.of())) {
            if (e instanceof PotionEffect effect) {
                player.addPotionEffect(effect);
            }
        }
        boolean allowFlight = yaml.getBoolean("allow-flight");
        player.setAllowFlight(allowFlight);
        // Flying is only switched on when flight is allowed, whatever the stored flying value
        // says.
        player.setFlying(allowFlight && yaml.getBoolean("flying"));
    }

    private File fileFor(UUID id) {
        return new File(dir, id + ".yml");
    }
}
