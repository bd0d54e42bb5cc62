/*
 * Reads config.yml into a tree of records through load, which builds each group of settings with
 * its own helper. Numbers are clamped to a floor or a range, and unknown materials, modes or sound
 * keys are swapped for fixed fallbacks, each with a warning on the given logger. Nothing is thrown
 * for bad input. Sandstone also computes the layer interval for any point in the rise from its
 * sorted stages.
 */
package com.calritia.config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable snapshot of config.yml. Bad values are replaced by fallbacks while parsing.
 */
public record Settings(
        int minPlayers,
        int maxPlayers,
        int pregameSeconds,
        int startingSeconds,
        int invincibilitySeconds,
        int endingSeconds,
        int fullCountdownSeconds,
        List<Integer> announceAt,
        boolean breakMapBlocks,
        ReturnTo returnTo,
        Sandstone sandstone,
        Wool wool,
        int chestRefillSeconds,
        KitSettings kits,
        boolean scoreboardEnabled,
        Celebration celebration,
        Map<String, Sound> sounds,
        LobbyItem leaveItem,
        boolean placeholderColors
) {

    /** The item for leaving the match. */
    public record LobbyItem(boolean enabled, Material item, int slot) {}
    /** @param fireworks whether fireworks are launched, @param fireworksPerSecond how many per second (0-10). */
    public record Celebration(boolean fireworks, int fireworksPerSecond) {}

    /**
     * After loading, selectorSlot is a hotbar index 0-8, maxAbilities is at least 0 and defaultKit
     * is lower case, random unless configured.
     */
    public record KitSettings(String defaultKit, boolean rememberLast, boolean selectorEnabled,
                              Material selectorItem, int selectorSlot, int maxAbilities) {}

    /** How to pick each player's starting wool color. */
    public enum WoolColorMode {
        PER_PLAYER,
        FIXED,
        RANDOM
    }

    /**
     * colors is never empty after loading: WHITE_WOOL is used when no listed color matched.
     */
    public record Wool(int amount, WoolColorMode colorMode, List<Material> colors) {
    }

    /**
     * Parsed from return-to.mode by upper-casing the raw text, so command and Command both match
     * COMMAND.
     */
    public enum ReturnMode {
        LOCATION,
        /** Run a command. */
        COMMAND,
        /** Connect to another server. */
        SERVER
    }

    /** Where players go after a match. */
    public record ReturnTo(ReturnMode mode, String command, boolean commandAsConsole, String server) {
    }

    /**
     * After loading, stages is sorted by after and never empty, which intervalAt relies on;
     * minInterval is at least 1 and blocksPerTick at least 100.
     */
    public record Sandstone(
            Material block,
            int startDelay,
            boolean replaceAll,
            List<Stage> stages,
            int minInterval,
            int blocksPerTick,
            double topDamage,
            int topDamageInterval,
            boolean actionBar
    ) {

        /** The interval between layers from {@code after} seconds of rising onward. */
        public record Stage(int after, int interval) {}

        /** Seconds between layers at the given point in the rise, clamped to {@link #minInterval}. */
        public int intervalAt(int risingSeconds) {
            // Starts from the first stage so a rise shorter than the first stage's after still
            // gets an interval.
            int interval = stages.getFirst().interval();
            // Stages are ascending, so the last one reached wins: with stages (0,30), (60,20),
            // (120,10) and minInterval 5, 90 seconds gives 20 and 200 gives 10, while a
            // minInterval of 15 would turn that 10 into 15.
            for (Stage stage : stages) {
                if (stage.after() <= risingSeconds) {
                    interval = stage.interval();
                }
            }
            return Math.max(minInterval, interval);
        }
    }

    public static Settings load(FileConfiguration config, Logger logger) {
        // At least two players: players.min 1 becomes 2, and a max of 3 with a min of 5 is raised
        // to 5.
        int min = Math.max(2, config.getInt("players.min", 5));
        int max = config.getInt("players.max", 24);
        if (max < min) {
            logger.warning("players.max (" + max + ") is lower than players.min (" + min + "), using " + min + ".");
            max = min;
        }
        // Timers other than invincibility are at least 1 second, invincibility and the chest
        // refill interval may be 0, and fireworks-per-second is clamped to 0-10, so 15 becomes 10.
        return new Settings(
                min,
                max,
                Math.max(1, config.getInt("timers.pregame", 60)),
                Math.max(1, config.getInt("timers.starting", 10)),
                Math.max(0, config.getInt("timers.invincibility", 15)),
                Math.max(1, config.getInt("timers.ending", 10)),
                Math.max(1, config.getInt("timers.full-countdown", 10)),
                config.getIntegerList("timers.announce-at"),
                config.getBoolean("match.break-map-blocks", false),
                loadReturnTo(config, logger),
                loadSandstone(config, logger),
                loadWool(config, logger),
                Math.max(0, config.getInt("chests.refill-interval", 0)),
                loadKits(config, logger),
                config.getBoolean("scoreboard.enabled", true),
                new Celebration(
                        config.getBoolean("celebration.fireworks", true),
                        Math.max(0, Math.min(10, config.getInt("celebration.fireworks-per-second", 2)))
                ),
                loadSounds(config, logger),
                loadLeaveItem(config, logger),
                config.getBoolean("placeholderapi.colors", true)
        );
    }

    private static LobbyItem loadLeaveItem(FileConfiguration config, Logger logger) {
        String raw = config.getString("leave-item.item", "RED_BED");
        // matchMaterial accepts the name in any case; air or a material with no item form falls
        // back to RED_BED.
        Material item = Material.matchMaterial(raw);
        if (item == null || !item.isItem() || item.isAir()) {
            logger.warning("leave-item.item '" + raw + "' is not an item. Using RED_BED.");
            item = Material.RED_BED;
        }
        int slot = config.getInt("leave-item.slot", 8);
        // Hotbar slots are 0-8; any other index falls back to 8.
        if (slot < 0 || slot > 8) {
            logger.warning("leave-item.slot must be 0-8 (a hotbar slot). Using 8.");
            slot = 8;
        }
        return new LobbyItem(config.getBoolean("leave-item.enabled", true), item, slot);
    }

    private static Map<String, Sound> loadSounds(FileConfiguration config, Logger logger) {
        // A sound with no usable entry is simply absent from the map.
        Map<String, Sound> sounds = new HashMap<>();
        ConfigurationSection section = config.getConfigurationSection("sounds");
        if (section == null) {
            return sounds;
        }
        for (String key : section.getKeys(false)) {
            // An empty or missing value turns that sound off without a warning.
            String raw = section.getString(key, "").trim();
            if (raw.isEmpty()) {
                continue;
            }
            // Split on whitespace into key, volume and pitch: block.note_block.hat 0.5 gives
            // volume 0.5 and pitch 1, and any fourth part is ignored.
            String[] parts = raw.split("\\s+");
            try {
                float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1f;
                float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1f;
                // The key is lower-cased before parsing, so upper-case names are accepted; every
                // sound plays on the master source.
                sounds.put(key, Sound.sound(Key.key(parts[0].toLowerCase(Locale.ROOT)), Sound.Source.MASTER, volume, pitch));
            } catch (InvalidKeyException | NumberFormatException e) {
                // An invalid key or number drops only this sound; the rest still load.
                logger.warning("sounds." + key + ": '" + raw + "' should look like \"block.note_block.hat 1 1\". Turned off.");
            }
        }
        return sounds;
    }

    private static KitSettings loadKits(FileConfiguration config, Logger logger) {
        String rawItem = config.getString("kits.selector.item", "NETHER_STAR");
        Material item = Material.matchMaterial(rawItem);
        // Same check as the leave item, with NETHER_STAR as the fallback.
        if (item == null || !item.isItem() || item.isAir()) {
            logger.warning("kits.selector.item '" + rawItem + "' is not an item. Using NETHER_STAR.");
            item = Material.NETHER_STAR;
        }
        int slot = config.getInt("kits.selector.slot", 0);
        if (slot < 0 || slot > 8) {
            logger.warning("kits.selector.slot must be 0-8 (a hotbar slot). Using 0.");
            slot = 0;
        }
        // The default kit id is lower-cased, and a negative max-abilities becomes 0.
        return new KitSettings(
                config.getString("kits.default", "random").toLowerCase(Locale.ROOT),
                config.getBoolean("kits.remember-last", true),
                config.getBoolean("kits.selector.enabled", true),
                item,
                slot,
                Math.max(0, config.getInt("kits.max-abilities", 1))
        );
    }

    private static Wool loadWool(FileConfiguration config, Logger logger) {
        String rawMode = config.getString("starting-wool.color-mode", "per-player");
        WoolColorMode mode;
        try {
            // per-player becomes PER_PLAYER by upper-casing and turning hyphens into underscores.
            mode = WoolColorMode.valueOf(rawMode.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            logger.warning("starting-wool.color-mode '" + rawMode + "' is not per-player, fixed or random. Using per-player.");
            mode = WoolColorMode.PER_PLAYER;
        }

        List<Material> colors = new ArrayList<>();
        for (String raw : config.getStringList("starting-wool.colors")) {
            String name = raw.toUpperCase(Locale.ROOT).trim();
            // Bare color names get the _WOOL suffix, so red becomes RED_WOOL while RED_WOOL is
            // used as is; stone becomes STONE_WOOL, matches nothing and is skipped.
            Material wool = Material.matchMaterial(name.endsWith("_WOOL") ? name : name + "_WOOL");
            if (wool == null) {
                logger.warning("starting-wool.colors: '" + raw + "' is not a wool color, skipping it.");
                continue;
            }
            colors.add(wool);
        }
        // An empty or entirely invalid list yields WHITE_WOOL alone.
        if (colors.isEmpty()) {
            colors.add(Material.WHITE_WOOL);
        }
        return new Wool(Math.max(0, config.getInt("starting-wool.amount", 64)), mode, List.copyOf(colors));
    }

    private static Sandstone loadSandstone(FileConfiguration config, Logger logger) {
        String rawBlock = config.getString("sandstone.block", "SANDSTONE");
        Material block = Material.matchMaterial(rawBlock);
        // Only solid blocks are accepted; an item that is not a block, or a non-solid block such
        // as a flower, falls back to SANDSTONE.
        if (block == null || !block.isBlock() || !block.isSolid()) {
            logger.warning("sandstone.block '" + rawBlock + "' is not a solid block. Using SANDSTONE.");
            block = Material.SANDSTONE;
        }

        String replace = config.getString("sandstone.replace", "all").toLowerCase(Locale.ROOT);
        // Only all and air are recognized; the choice is stored as the replaceAll flag, true for
        // all.
        if (!replace.equals("all") && !replace.equals("air")) {
            logger.warning("sandstone.replace '" + replace + "' is not all or air. Using all.");
            replace = "all";
        }

        int minInterval = Math.max(1, config.getInt("sandstone.min-interval", 5));

        List<Sandstone.Stage> stages = new ArrayList<>();
        for (Map<?, ?> map : config.getMapList("sandstone.stages")) {
            // Both values must be numbers; after is raised to at least 0 and interval to at least
            // 1, so after -5 with interval 0 becomes the stage (0, 1).
            if (map.get("after") instanceof Number after && map.get("interval") instanceof Number interval) {
                stages.add(new Sandstone.Stage(Math.max(0, after.intValue()), Math.max(1, interval.intValue())));
            } else {
                logger.warning("Skipping a sandstone stage without numeric 'after' and 'interval': " + map);
            }
        }
        // The fallback stage keeps the list non-empty, which intervalAt needs for its starting
        // value.
        if (stages.isEmpty()) {
            logger.warning("No valid sandstone.stages, using one layer every 30 seconds.");
            stages.add(new Sandstone.Stage(0, 30));
        }
        // Sorted so intervalAt can take the last reached stage; the config may list stages in any
        // order.
        stages.sort(Comparator.comparingInt(Sandstone.Stage::after));

        // top-damage.amount has a floor of 0.5, so 0 becomes 0.5, and blocks-per-tick has a floor
        // of 100, so 20 becomes 100.
        return new Sandstone(
                block,
                Math.max(0, config.getInt("sandstone.start-delay", 3)),
                replace.equals("all"),
                List.copyOf(stages),
                minInterval,
                Math.max(100, config.getInt("sandstone.blocks-per-tick", 5000)),
                Math.max(0.5, config.getDouble("sandstone.top-damage.amount", 2.0)),
                Math.max(1, config.getInt("sandstone.top-damage.interval", 3)),
                config.getBoolean("sandstone.action-bar", true)
        );
    }

    private static ReturnTo loadReturnTo(FileConfiguration config, Logger logger) {
        String raw = config.getString("return-to.mode", "location");
        ReturnMode mode;
        try {
            // No hyphen handling is needed because all three mode names are single words.
            mode = ReturnMode.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logger.warning("return-to.mode '" + raw + "' is not location, command or server. Using location.");
            mode = ReturnMode.LOCATION;
        }

        String command = config.getString("return-to.command", "spawn");
        // One leading slash is stripped, so /spawn and spawn are stored the same; the command is
        // kept whatever the mode.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        return new ReturnTo(
                mode,
                command,
                config.getBoolean("return-to.command-as-console", false),
                config.getString("return-to.server", "hub")
        );
    }
}
