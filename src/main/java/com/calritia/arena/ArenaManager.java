/*
 * Keeps every arena in memory, keyed by its lowercased name, and saves each one as a YAML file
 * named after that key in the arenas folder. Saving and deleting go through the shared DataWriter.
 * Loading reads each file separately and skips bad values, so one broken spawn or file does not
 * block the rest. create() and delete() update both the map and the file; other changes to an
 * arena reach disk only when save() is called.
 */
package com.calritia.arena;

import com.calritia.storage.DataWriter;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Holds all arenas and persists each one to its own file in the data folder's arenas directory. */
public final class ArenaManager {

    private final File arenaDir;
    private final DataWriter writer;
    private final Logger logger;
    /**
     * Keys are lowercased names. Iteration follows insertion order, which after loadAll is the
     * order listFiles returned.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    public ArenaManager(File dataFolder, DataWriter writer, Logger logger) {
        this.arenaDir = new File(dataFolder, "arenas");
        this.writer = writer;
        this.logger = logger;
    }

    public Optional<Arena> get(String name) {
        // Lookup is case-insensitive because keys are stored lowercased.
        return Optional.ofNullable(arenas.get(name.toLowerCase(Locale.ROOT)));
    }

    public Collection<Arena> all() {
        return Collections.unmodifiableCollection(arenas.values());
    }

    public Optional<Arena> byWorld(String worldName) {
        // The world name must match exactly; the first arena in map order wins.
        return arenas.values().stream().filter(a -> a.worldName().equals(worldName)).findFirst();
    }

    public Arena create(String name, String worldName) {
        // An existing arena with the same lowercased name is replaced, and its file is
        // overwritten.
        Arena arena = new Arena(name.toLowerCase(Locale.ROOT), worldName);
        arenas.put(arena.name(), arena);
        save(arena);
        return arena;
    }

    /** Removes the arena and its file on disk. */
    public void delete(Arena arena) {
        arenas.remove(arena.name());
        writer.delete(fileFor(arena.name()));
    }

    public void save(Arena arena) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("world", arena.worldName());
        // Region keys are left out when unset; load then finds no corners and leaves the region
        // null.
        if (arena.region() != null) {
            yaml.set("region.min", arena.region().min().serialize());
            yaml.set("region.max", arena.region().max().serialize());
        }
        yaml.set("spawns", arena.spawns().stream().map(StoredLocation::serialize).toList());
        if (arena.lobby() != null) {
            yaml.set("lobby", arena.lobby().serialize());
        }
        if (arena.spectator() != null) {
            yaml.set("spectator", arena.spectator().serialize());
        }
        // Only the start is tested because setSandstone sets both values together.
        if (arena.sandstoneStartY() != null) {
            yaml.set("sandstone.start-y", arena.sandstoneStartY());
            yaml.set("sandstone.max-y", arena.sandstoneMaxY());
        }
        yaml.set("chests", arena.chests().stream().map(BlockPos::serialize).toList());
        // Tier keys are serialized block positions, which load turns back into positions with
        // BlockPos.parse.
        arena.customChestTiers().forEach(
                (pos, tier) -> yaml.set("chest-tiers." + pos.serialize(), tier));
        writer.write(fileFor(arena.name()), yaml.saveToString());
    }

    /** Loads every saved arena file. */
    public void loadAll() {
        arenas.clear();
        // listFiles returns null when the directory is missing or cannot be read, which leaves no
        // arenas loaded.
        File[] files = arenaDir.listFiles((dir, n) -> n.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Removes ".yml" and lowercases the rest, so "Desert.yml" becomes "desert". Two files
            // whose names differ only by case end up under one key, and the one read later wins.
            String name = file.getName().substring(0, file.getName().length() - ".yml".length())
                    .toLowerCase(Locale.ROOT);
            try {
                Arena arena = load(name, YamlConfiguration.loadConfiguration(file));
                if (arena != null) {
                    arenas.put(name, arena);
                }
            } catch (RuntimeException e) {
                logger.severe("Could not load arena file " + file.getName() + ": " + e.getMessage());
            }
        }
        logger.info("Loaded " + arenas.size() + " arena(s).");
    }

    private Arena load(String name, YamlConfiguration yaml) {
        String world = yaml.getString("world");
        if (world == null) {
            logger.severe("Arena " + name + " has no world set, skipping it.");
            return null;
        }
        Arena arena = new Arena(name, world);
        BlockPos min = BlockPos.parse(yaml.getString("region.min"));
        BlockPos max = BlockPos.parse(yaml.getString("region.max"));
        // A region is set only when both corners parse.
        if (min != null && max != null) {
            arena.setRegion(Region.of(min, max));
        }
        for (Map<?, ?> map : yaml.getMapList("spawns")) {
            StoredLocation loc = StoredLocation.deserialize(map);
            // Spawns that fail to parse are skipped, so the indexes of later spawns move down.
            if (loc != null) {
                arena.addSpawn(loc);
            }
        }
        arena.setLobby(section(yaml, "lobby"));
        arena.setSpectator(section(yaml, "spectator"));
        // Both values must be integers; otherwise the sandstone range stays unset.
        if (yaml.isInt("sandstone.start-y") && yaml.isInt("sandstone.max-y")) {
            arena.setSandstone(yaml.getInt("sandstone.start-y"), yaml.getInt("sandstone.max-y"));
        }
        List<BlockPos> chests = new ArrayList<>();
        for (String s : yaml.getStringList("chests")) {
            BlockPos pos = BlockPos.parse(s);
            if (pos != null) {
                chests.add(pos);
            }
        }
        // The chest list is set before tiers are read. setChestTier then adds any tiered position
        // that is missing from the list.
        arena.setChests(chests);
        ConfigurationSection tiers = yaml.getConfigurationSection("chest-tiers");
        if (tiers != null) {
            for (String key : tiers.getKeys(false)) {
                BlockPos pos = BlockPos.parse(key);
                String tier = tiers.getString(key);
                if (pos != null && tier != null) {
                    // Lowercasing means a stored "Normal" is treated as "normal" and leaves no
                    // override.
                    arena.setChestTier(pos, tier.toLowerCase(Locale.ROOT));
                }
            }
        }
        return arena;
    }

    private static StoredLocation section(YamlConfiguration yaml, String path) {
        ConfigurationSection sec = yaml.getConfigurationSection(path);
        // Passes only the section's top-level values to deserialize.
        return sec == null ? null : StoredLocation.deserialize(sec.getValues(false));
    }

    private Path fileFor(String name) {
        return new File(arenaDir, name + ".yml").toPath();
    }
}
