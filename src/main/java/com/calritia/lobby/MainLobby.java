/*
 * Keeps one lobby location in memory and mirrors it to lobby.yml under the key lobby. load reads
 * it back, and set replaces it and hands the serialized YAML text to the DataWriter. get turns it
 * into a live Location, or falls back to the first world's spawn.
 */
package com.calritia.lobby;

import com.calritia.arena.StoredLocation;
import com.calritia.storage.DataWriter;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Where players return to: the main lobby. Stored in lobby.yml. */
public final class MainLobby {

    private final File file;
    private final DataWriter writer;
    private StoredLocation location;

    public MainLobby(File dataFolder, DataWriter writer) {
        this.file = new File(dataFolder, "lobby.yml");
        this.writer = writer;
    }

    public void load() {
        ConfigurationSection sec = YamlConfiguration.loadConfiguration(file).getConfigurationSection("lobby");
        // A file without a lobby section leaves location null, so get uses the spawn fallback.
        location = sec == null ? null : StoredLocation.deserialize(sec.getValues(false));
    }

    /** The lobby to send players to; falls back to the first world's spawn if unset. */
    public Location get() {
        Location loc = location == null ? null : location.toLocation();
        // The fallback also covers a stored location whose toLocation yields null.
        return loc != null ? loc : Bukkit.getWorlds().getFirst().getSpawnLocation();
    }

    public void set(Location loc) {
        location = StoredLocation.of(loc);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("lobby", location.serialize());
        writer.write(file.toPath(), yaml.saveToString());
    }
}
