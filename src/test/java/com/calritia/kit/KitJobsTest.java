/*
 * Runs kit selection and the kit-driven match start through console commands on a TestServer,
 * reading chat, menus and inventories from the returned text. Most tests write config.yml or
 * kits.yml into the plugin folder first and start the server afterwards, so the plugin loads the
 * edited files. The state and position helpers cut the first info line so health and location can
 * be compared.
 */
package com.calritia.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The kit jobs through the console as the start runs it, on a ready arena "desert" with four spawns.
 * In the 9-slot kit menu the player's hotbar is raw 36-44; with nothing open it is raw 32-40.
 */
class KitJobsTest {

    /**
     * Two players are enough to start, the floor starts far later than any test runs, and the wool
     * amount and chest refill interval are 0.
     */
    private static final String SHORT_TIMERS = """
            players: {min: 2}
            timers: {pregame: 8, starting: 1, invincibility: 0, ending: 1, full-countdown: 1}
            sandstone: {start-delay: 600}
            starting-wool: {amount: 0}
            chests: {refill-interval: 0}
            """;

    @TempDir
    Path dir;

    @Test
    void selectorAndCommandChooseKitsWhileTheMenuNeverMovesItems() throws Exception {
        // Disables jumper before start, so the menu must not show it and the command must refuse
        // it.
        kits("  jumper:\n    enabled: true", "  jumper:\n    enabled: false");
        try (TestServer server = arena("")) {
            server.run("join Alice", "join Bob", "Alice /sr join desert", "Bob /sr join desert");
            // A plain nether star given to Bob and held in slot 1 is not the selector, so
            // right-clicking it opens no menu.
            assertFalse(server.run("Bob give NETHER_STAR", "Bob hold 1", "Bob right").contains("opens"));

            String menu = server.run("Alice right", "Alice info");
            // The right click opens the nine-slot kit menu.
            assertTrue(menu.contains("[Alice opens] Choose a kit (9)"), menu);
            assertTrue(menu.contains("open slot 1: BOW x1 \"Archer\" lore [Bow, arrows and a leather cap., "
                    + "Get an arrow back for each hit., , Click to select]"), menu);
            // The random choice sits in menu slot 3 and the disabled jumper is absent.
            assertTrue(menu.contains("open slot 3: ENDER_EYE x1 \"Random kit\"") && !menu.contains("Jumper"), menu);
            String chosen = server.run("Alice click 1", "Alice info");
            // Clicking the archer icon selects it and closes the menu, since no open slots are
            // listed.
            assertTrue(chosen.contains("[Alice] [CalriTia] Kit selected: Archer") && !chosen.contains("open "), chosen);
            String shown = server.run("Alice /sr kit", "Alice info");
            // Reopening shows the archer's last lore line as Selected, and the icon glints.
            assertTrue(shown.contains("\"Archer\" lore [Bow, arrows and a leather cap., Get an arrow back for each hit., , Selected]"), shown);
            assertTrue(shown.contains("glint=true"), shown);

            // Tries dragging, shift-clicking and clicking hotbar slots with the menu open (raw 36
            // and 44), a click with nothing open (raw 32), and a hand swap.
            String locked = server.run("Alice drag 0 36", "Alice click 36 shift_left", "Alice click 44", "Alice close",
                    "Alice click 32", "Alice swap", "Alice info");
            // The selector in slot 0 and the bed in slot 8 stay put, nothing reaches offhand slot
            // 40 and nothing is left on the cursor.
            assertTrue(locked.contains("slot 0: NETHER_STAR") && locked.contains("slot 8: RED_BED"), locked);
            assertFalse(locked.contains("slot 40") || locked.contains("cursor"), locked);
            // Cid is in no arena, so his raw-32 click picks the diamonds up onto the cursor, and
            // /sr kit still opens the menu.
            String outside = server.run("join Cid", "Cid give DIAMOND 2", "Cid click 32", "Cid /sr kit", "Cid drag 5 6",
                    "Cid info");
            assertTrue(outside.contains("cursor DIAMOND x2") && outside.contains("open slot 0: IRON_SWORD"), outside);

            // A disabled kit answers exactly like one that does not exist.
            String typed = server.run("Alice /sr kit jumper", "Alice /sr kit nosuchkit", "Alice /sr kit random");
            assertTrue(typed.contains("There is no kit named jumper.") && typed.contains("There is no kit named nosuchkit.")
                    && typed.contains("You will get a random kit."), typed);

            // Once the match has started, both changing and showing the kit are refused.
            server.run("/sr forcestart desert", "wait 5");
            String late = server.run("Alice /sr kit warrior", "Alice /sr kit");
            // Splitting on the refusal counts it: once for the change and once for /sr kit.
            assertEquals(2, late.split("You cannot change your kit now.").length - 1, late);
        }
    }

    @Test
    void aDeniedKitPermissionLocksTheKit() throws Exception {
        // Gives jumper a custom permission and archer an empty one before the server first loads
        // kits.yml.
        kits("  jumper:\n    enabled: true", "  jumper:\n    permission: my.jumper\n    enabled: true",
                "  archer:\n    enabled: true", "  archer:\n    permission: ''\n    enabled: true");
        // A plain server without an arena is enough, since the menu and command work outside a
        // game.
        try (TestServer server = new TestServer(dir)) {
            // Bob is denied pyro's default node, jumper's custom node and archer's default node.
            server.run("join Alice", "join Bob", "perm Bob calritia.kit.pyro false", "perm Bob my.jumper false",
                    "perm Bob calritia.kit.archer false");
            String menu = server.run("Bob /sr kit", "Bob info");
            // Pyro and jumper show Locked, while archer stays selectable: its empty permission
            // skips the check even though calritia.kit.archer is denied.
            assertTrue(menu.contains("\"Pyro\" lore [Axe, flint and steel and a healing potion., Fire and lava do not hurt you., , Locked]")
                    && menu.contains("Falls hurt at most 3 hearts., , Locked]")
                    && menu.contains("Get an arrow back for each hit., , Click to select]"), menu);
            // The menu click on pyro and the typed command are refused with the same message, and
            // the menu stays open.
            String refused = server.run("Bob click 2", "Bob info", "Bob /sr kit pyro");
            assertEquals(2, refused.split("You do not have access to Pyro.").length - 1, refused);
            assertTrue(refused.contains("[Bob info] open Choose a kit (9)"), refused);
            String others = server.run("Alice /sr kit pyro", "Alice /sr kit jumper", "Bob /sr kit archer");
            // Alice is denied nothing, and archer's empty permission lets Bob pick it, so all
            // three picks succeed.
            assertEquals(3, others.split("Kit selected: ").length - 1, others);
        }
    }

    @Test
    void theMatchGivesTheChosenTheDefaultOrARandomKit() throws Exception {
        // Warrior becomes the kit for players who choose nothing.
        try (TestServer server = arena("kits: {default: warrior}\n")) {
            server.run("join Alice", "join Bob", "join Carl", "Alice /sr join desert", "Bob /sr join desert",
                    "Carl /sr join desert", "Alice /sr kit jumper", "Carl /sr kit random");
            // Alice picked jumper, Bob nothing so he falls to warrior, and Carl asked for random.
            String start = server.run("/sr forcestart desert", "wait 5", "Alice info", "Bob info");
            assertTrue(start.contains("[Alice] [CalriTia] You are playing as Jumper.")
                    && start.contains("[Bob] [CalriTia] You are playing as Warrior.")
                    && start.contains("[Carl] [CalriTia] Your random kit: "), start);
            // Spot-checks the handed-out kits: jumper's effects, sword and unbreakable boots,
            // warrior's enchanted sword, food and chestplate in slot 38.
            for (String line : new String[] {"[Alice info] effect jump_boost 2 forever", "[Alice info] effect speed 1 ",
                    "[Alice info] slot 0: STONE_SWORD x1", "[Alice info] slot 36: LEATHER_BOOTS x1 {unbreakable=true}",
                    "[Bob info] slot 0: IRON_SWORD x1 {enchants={minecraft:sharpness=1}}",
                    "[Bob info] slot 1: COOKED_BEEF x8", "[Bob info] slot 38: IRON_CHESTPLATE x1"}) {
                assertTrue(start.contains(line), line + "\n" + start);
            }
        }
    }

    @Test
    void rememberLastKeepsTheChoiceAcrossGamesAndRestartsAndOffForgetsIt() throws Exception {
        // Not in try-with-resources, because the same server is closed and started again to test
        // remembering across a restart.
        TestServer server = arena("");
        String selected = "\"Archer\" lore [Bow, arrows and a leather cap., Get an arrow back for each hit., , Selected]";
        // Leaving the arena keeps the archer choice, as remember-last is on in the bundled config.
        String kept = server.run("join Alice", "Alice /sr join desert", "Alice /sr kit archer", "Alice /sr leave",
                "Alice /sr kit", "Alice info", "Alice close");
        assertTrue(kept.contains(selected), kept);
        server.close();
        // After the restart, the archer choice still shows once Alice rejoins.
        server.start();
        kept = server.run("join Alice", "Alice /sr kit", "Alice info", "Alice close");
        assertTrue(kept.contains(selected), kept);

        Path config = server.data("config.yml");
        // Turns remember-last off in the written config, then reloads it on the running server.
        Files.writeString(config, Files.readString(config).replace("remember-last: true", "remember-last: false"));
        String forgot = server.run("/sr reload", "Alice /sr join desert", "Alice /sr kit pyro", "Alice /sr leave",
                "Alice /sr kit", "Alice info");
        // With it off, leaving the arena drops the pyro choice, so the reopened menu marks no kit
        // Selected.
        assertTrue(forgot.contains("Kit selected: Pyro") && forgot.contains("[Alice info] open Choose a kit"), forgot);
        assertFalse(forgot.contains("Selected]"), forgot);
        server.close();
    }

    @Test
    void abilitiesWorkForTheirOwnersInTheMatch() throws Exception {
        try (TestServer server = arena("")) {
            // Four players, each with a kit whose ability is checked below.
            for (String pick : new String[] {"Alice archer", "Bob warrior", "Carl pyro", "Dan jumper"}) {
                String name = pick.split(" ")[0];
                server.run("join " + name, name + " /sr join desert", name + " /sr kit " + pick.split(" ")[1]);
            }
            // Pyro cancels Carl's fire damage, and jumper caps Dan's 14-point fall at 6, three
            // hearts, leaving 14.
            server.run("/sr forcestart desert", "wait 5", "Carl damage 4 FIRE", "Dan damage 14 FALL");
            assertTrue(state(server, "Carl").contains(" health 20 ") && state(server, "Dan").contains(" health 14 "));

            String spawn = position(server, "Bob");
            // Sneaking, Bob takes no knockback from Carl's hit; without sneaking the same hit
            // moves him.
            server.run("Bob sneak on", "Carl hit Bob 1");
            assertEquals(spawn, position(server, "Bob"));
            server.run("Bob sneak off", "Carl hit Bob 1");
            assertFalse(spawn.equals(position(server, "Bob")));

            // Bob's health ends at 14: 20 minus Carl's two 1-point hits and the two 2-point shots.
            server.run("Alice shoot Bob 2", "Alice shoot Bob 2 trident");
            assertTrue(server.run("Alice info").contains("[Alice info] slot 1: ARROW x17"));
            assertTrue(state(server, "Bob").contains(" health 14 "));
        }
    }

    /** The first line of the player's info: world, position, mode, health... */
    private static String state(TestServer server, String name) {
        String info = server.run(name + " info");
        // Finds the line tagged with this player's info, since other lines may come first.
        int at = info.indexOf("[" + name + " info] ");
        return info.substring(at, info.indexOf('\n', at));
    }

    private static String position(TestServer server, String name) {
        String state = state(server, name);
        // Everything before ' mode ' is the world and position.
        return state.substring(0, state.indexOf(" mode "));
    }

    /** Writes the bundled kits.yml with the given (from, to) replacements before the first start. */
    private void kits(String... replacements) throws Exception {
        String text;
        // Starts from the kits.yml on the classpath.
        try (InputStream in = KitJobsTest.class.getResourceAsStream("/kits.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            // Each replaced text must exist, so a changed bundled file fails here instead of
            // leaving kits.yml unedited.
            assertTrue(text.contains(replacements[i]), replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // Written into plugins/CalriTia before any server starts, so the plugin finds this copy on
        // load.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/CalriTia")).resolve("kits.yml"), text);
    }

    /** A server with arena "desert" ready (4 spawns), short timers plus {@code config}; Op has left. */
    private TestServer arena(String config) throws Exception {
        // Appends the test's own config to the short timers.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/CalriTia")).resolve("config.yml"), SHORT_TIMERS + config);
        TestServer server = new TestServer(dir);
        // Builds the arena as an operator: a wand region from -6 60 -6 to 6 75 6, four spawns at
        // the corners of a square at Y 65, lobby and spectator point at its centre, the sandstone
        // from Y 60 to 66, a saved template, and the main lobby in world.
        String setup = server.run("join Op op", "Op /sr world create a1", "Op /sr wand", "Op hold 0",
                "Op left -6 60 -6", "Op right 6 75 6", "Op /sr arena create desert", "Op /sr arena setregion desert",
                "Op tp a1 -3 65 -3", "Op /sr arena addspawn desert", "Op tp a1 3 65 3", "Op /sr arena addspawn desert",
                "Op tp a1 3 65 -3", "Op /sr arena addspawn desert", "Op tp a1 -3 65 3", "Op /sr arena addspawn desert",
                "Op tp a1 0 65 0", "Op /sr arena setlobby desert", "Op /sr arena setspectator desert",
                "Op /sr arena setsandstone desert 60 66", "Op /sr arena savetemplate desert", "tick 5",
                "Op tp world 0 64 0", "Op /sr setmainlobby", "quit Op");
        // Any warning during setup fails the test at once.
        assertFalse(setup.contains("WARNING"), setup);
        return server;
    }
}
