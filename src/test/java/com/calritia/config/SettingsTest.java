/*
 * Checks Settings.load against hand-written YAML, where bad values either fall back to defaults or
 * are clamped into range, each with a warning. The load helper parses the joined lines and hands
 * Settings.load a logger that records every message, so the test can count warnings as well as
 * compare the resulting records.
 */
package com.calritia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calritia.config.Settings.Sandstone;
import com.calritia.config.Settings.Sandstone.Stage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    /**
     * Filled by the logger in load; JUnit makes a new test instance per test method, so the list
     * starts empty in each test.
     */
    private final List<String> warnings = new ArrayList<>();

    private Settings load(String... lines) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(String.join("\n", lines));
        // Overriding log(LogRecord) on an anonymous Logger captures the message text without any
        // handler.
        return Settings.load(yaml, new Logger("settings", null) {
            @Override
            public void log(LogRecord record) {
                warnings.add(record.getMessage());
            }
        });
    }

    @Test
    void badValuesFallBackOrAreClampedWithAWarning() throws Exception {
        Settings s = load("players: {min: 1, max: 1}", "timers: {pregame: 0, invincibility: -4, full-countdown: -1}",
                "sandstone: {block: TORCH, replace: some, min-interval: 0, blocks-per-tick: 20, top-damage: {amount: 0},",
                "  stages: [{after: 60, interval: 20}, {after: -5, interval: 0}, {after: x}]}",
                "starting-wool: {color-mode: rainbow, colors: [stone, RED_WOOL, blue]}",
                "celebration: {fireworks-per-second: 15}",
                "kits: {default: Warrior, max-abilities: -2, selector: {item: AIR, slot: 9}}",
                "leave-item: {item: nothing, slot: -1}", "return-to: {mode: teleport, command: '/spawn {player}'}",
                "sounds: {go: 'bad key!', win: '', kill: 'Block.Note_Block.Hat 0.5'}");
        // min 1 is raised to 2 and max follows it, pregame 0 becomes 1, invincibility -4 becomes 0
        // and full-countdown -1 becomes 1.
        assertEquals(List.of(2, 2, 1, 0, 1), List.of(s.minPlayers(), s.maxPlayers(), s.pregameSeconds(),
                s.invincibilitySeconds(), s.fullCountdownSeconds()));
        // TORCH is replaced by SANDSTONE. The stage with after -5 and interval 0 comes back as
        // Stage(0, 1), the stage with after x is dropped, and the list ends up ordered by start.
        assertEquals(new Sandstone(Material.SANDSTONE, 3, true, List.of(new Stage(0, 1), new Stage(60, 20)), 1, 100,
                0.5, 3, true), s.sandstone());
        // stone is dropped as not being a wool, blue is read as BLUE_WOOL, and the unknown mode
        // rainbow gives PER_PLAYER.
        assertEquals(new Settings.Wool(64, Settings.WoolColorMode.PER_PLAYER,
                List.of(Material.RED_WOOL, Material.BLUE_WOOL)), s.wool());
        // 15 fireworks a second is capped at 10.
        assertEquals(new Settings.Celebration(true, 10), s.celebration());
        // The default kit comes out lowercased, AIR as the selector item gives NETHER_STAR, and
        // slot 9 becomes 0.
        assertEquals(new Settings.KitSettings("warrior", true, true, Material.NETHER_STAR, 0, 0), s.kits());
        // An unknown item and slot -1 give RED_BED in slot 8.
        assertEquals(new Settings.LobbyItem(true, Material.RED_BED, 8), s.leaveItem());
        // teleport is not a mode, so LOCATION is used, and the leading slash is stripped from the
        // command.
        assertEquals(new Settings.ReturnTo(Settings.ReturnMode.LOCATION, "spawn {player}", false, "hub"), s.returnTo());
        // A key with a space and an empty key are both dropped, while the kill sound is lowercased
        // and given the minecraft namespace.
        assertFalse(s.sounds().containsKey("go") || s.sounds().containsKey("win"));
        assertEquals("minecraft:block.note_block.hat 0.5", s.sounds().get("kill").name().asString() + " "
                + s.sounds().get("kill").volume());
        // The exact count pins down how many warnings the first load emits, so any new warning
        // changes it.
        assertEquals(12, warnings.size(), String.join("\n", warnings));

        // Empty lists fall back to one stage of 30 from 0 and to white wool, and the player limits
        // take their defaults of 5 and 24.
        s = load("sandstone: {stages: []}", "starting-wool: {colors: []}");
        assertEquals(List.of(5, 24), List.of(s.minPlayers(), s.maxPlayers()));
        assertEquals(List.of(new Stage(0, 30)), s.sandstone().stages());
        assertEquals(List.of(Material.WHITE_WOOL), s.wool().colors());
    }

    @Test
    void intervalAtTakesTheLastStageReachedButNeverGoesBelowTheMinimum() {
        List<Stage> stages = List.of(new Stage(0, 30), new Stage(60, 20), new Stage(120, 10));
        Sandstone floor = new Sandstone(Material.SANDSTONE, 0, true, stages, 5, 100, 2, 3, true);
        // 59 is still inside the first stage, 60 switches to 20, and 200, past the last start,
        // takes 10.
        assertEquals(List.of(30, 30, 20, 20, 10), List.of(floor.intervalAt(0), floor.intervalAt(59),
                floor.intervalAt(60), floor.intervalAt(90), floor.intervalAt(200)));
        // With the fifth argument at 15, the stage value of 10 is lifted to 15, so that argument
        // acts as the floor.
        assertEquals(15, new Sandstone(Material.SANDSTONE, 0, true, stages, 15, 100, 2, 3, true).intervalAt(200));
        // Before the first stage starts, its interval is used anyway, so at 0 a lone stage from 10
        // still gives 8.
        assertEquals(8, new Sandstone(Material.SANDSTONE, 0, true, List.of(new Stage(10, 8)), 1, 100, 2, 3, true)
                .intervalAt(0));
    }
}
