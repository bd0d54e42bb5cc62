/*
 * Keeps the set of world names this plugin owns, persisted as the "worlds" list in worlds.yml, and
 * loads or creates those worlds with VoidGenerator. loadAll runs at startup, reading the list and
 * loading each world. create lowercases the name, loads or generates the world, places a bedrock
 * floor block, then records the name and rewrites the file. TemplateService consults isManaged to
 * decide which worlds its guard may ignore.
 */
package com.calritia.world;

import com.calritia.storage.DataWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Arena worlds are generated void and contain no terrain — only a bedrock block at (0,64,0).
 * The list of managed world names is kept in worlds.yml.
 */
public final class WorldService {

    /**
     * Lowercase letters, digits and underscore, 1 to 32 characters; create itself does not check
     * it.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[a-z0-9_]{1,32}");

    private final File file;
    private final DataWriter writer;
    private final Logger logger;
    /**
     * Insertion order is kept and duplicates are ignored, so save writes each name once in the
     * order it was added.
     */
    private final Set<String> managed = new LinkedHashSet<>();

    public WorldService(File dataFolder, DataWriter writer, Logger logger) {
        this.file = new File(dataFolder, "worlds.yml");
        this.writer = writer;
        this.logger = logger;
    }

    public static boolean isValidName(String name) {
        return VALID_NAME.matcher(name).matches();
    }

    public void loadAll() {
        managed.clear();
        // getStringList gives an empty list when the key is absent, and names read here are not
        // checked against VALID_NAME.
        managed.addAll(YamlConfiguration.loadConfiguration(file).getStringList("worlds"));
        for (String name : managed) {
            // A world that fails to load is logged but stays managed.
            if (load(name) == null) {
                logger.severe("Could not load world " + name);
            }
        }
        logger.info("Loaded " + managed.size() + " CalriTia world(s).");
    }

    public World load(String name) {
        World world = Bukkit.getWorld(name);
        // A world already loaded is returned as is; otherwise createWorld loads the existing
        // folder or generates a new void world.
        return world != null ? world : new WorldCreator(name).generator(new VoidGenerator()).createWorld();
    }

    public World create(String name) {
        // Lowercasing before lookup and storage makes "Arena" and "arena" the same world.
        String lower = name.toLowerCase(Locale.ROOT);
        World world = load(lower);
        if (world == null) {
            return null;
        }
        // Void worlds have nothing to stand on, so place a single block at the spawn point.
        Block floor = world.getBlockAt(0, 64, 0);
        // Only an air block is replaced, so calling create on an existing world keeps whatever
        // stands at the spawn.
        if (floor.getType().isAir()) {
            floor.setType(Material.BEDROCK);
        }
        // Adding a name that is already present changes nothing, but the file is still rewritten.
        managed.add(lower);
        save();
        return world;
    }

    /** Worlds owned by this plugin. A runtime guard in TemplateService relies on this. */
    public boolean isManaged(String worldName) {
        // Exact, case-sensitive match against the stored lowercase names.
        return managed.contains(worldName);
    }

    public Set<String> managedNames() {
        // A read-only view that reflects later additions rather than a snapshot.
        return Collections.unmodifiableSet(managed);
    }

    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("worlds", new ArrayList<>(managed));
        writer.write(file.toPath(), yaml.saveToString());
    }
}
