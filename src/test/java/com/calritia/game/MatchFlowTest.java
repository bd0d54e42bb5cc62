/*
 * Follows matches through their phases with scripted server runs: the countdown and its stops,
 * forcestart, spreading players over spawns with chests filled by tier, kits and wool under
 * invincibility, eliminations, the win and arena reset, solo draws, admin stops in each phase, and
 * recovery after a server that was never stopped. until returns the output gathered while waiting
 * for a text within a tick limit, so the assertions can search every message seen on the way.
 */
package com.calritia.game;

import static com.calritia.game.Play.block;
import static com.calritia.game.Play.player;
import static com.calritia.game.Play.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchFlowTest {

    @TempDir
    Path dir;

    @Test
    void countdownAnnouncesStopsBelowMinimumAndShortensWhenFull() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            server.run("join Alice", "join Bob", "join Carl");
            // With one of the two needed players in, the join message says how many are still
            // missing.
            assertTrue(server.run("Alice /sr join desert").contains("Waiting for 1 more players."));
            server.run("Bob /sr join desert");
            // Not every second is announced: 8 is announced but 7 is not, and Bob hears a note
            // block hat sound along the way.
            String out = until(server, "Starting in 5 seconds.", 100);
            assertTrue(out.contains("[Alice] [CalriTia] Starting in 8 seconds.") && !out.contains("in 7 seconds"), out);
            assertTrue(out.contains("[Bob sound] minecraft:block.note_block.hat"), out);
            // Dropping below two players stops the countdown and says how many are missing.
            server.run("Bob /sr leave");
            assertTrue(until(server, "Countdown stopped", 20).contains("[Alice] [CalriTia] Countdown stopped: 1 more"));
            // A third player fills the three places, which cuts the countdown to 3 seconds so 5 is
            // never announced.
            server.run("Bob /sr join desert", "Carl /sr join desert");
            out = until(server, "Get ready!", 100);
            assertTrue(out.contains("[Carl] [CalriTia] Arena full! Starting in 3 seconds.") && !out.contains("in 5 s"), out);
        }
    }

    @Test
    void forcestartRunsAShortCountdownEvenBelowTheMinimum() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // forcestart fails on an empty arena but works with a single player, below the
            // minimum.
            assertTrue(server.run("/sr forcestart desert").contains("Cannot start desert"));
            server.run("join Alice", "Alice /sr join desert");
            assertTrue(server.run("/sr forcestart desert").contains("[console] [CalriTia] Starting desert now."));
            assertTrue(until(server, "Get ready!", 90).contains("[Alice] [CalriTia] Starting in 3 seconds."));
        }
    }

    @Test
    void startingSpreadsAndHoldsPlayersAndFillsChestsByTier() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            String loot = Files.readString(server.data("loot.yml"));
            // Cutting loot.yml before its better-chests section removes the rare tier that one
            // chest uses, which the start reports as a warning.
            Files.writeString(server.data("loot.yml"), loot.substring(0, loot.indexOf("  # Better chests")));
            server.run("/sr reload", "join Alice", "join Bob", "Alice /sr join desert", "Bob /sr join desert",
                    "/sr forcestart desert");
            String out = until(server, "Get ready!", 100);
            assertTrue(out.contains("WARNING: Arena desert: 1 chest(s) use tier 'rare', which isn't in loot.yml."), out);
            // With two players and three spawns, exactly two of the spawn points are used.
            assertEquals(2, Stream.of("-2.5 65 -2.5", "3.5 65 3.5", "3.5 65 -2.5")
                    .filter(spawn -> out.contains(" teleport] a1 " + spawn)).count(), out);
            // Players are held in place at the start, so moving to 0 65 0 has no effect.
            assertFalse(server.run("Alice move 0 65 0", "Alice info").contains("a1 0 65 0"));
            server.run("tick");
            // After a tick, one chest has items and the other has none.
            assertTrue(block(server, -2, 65, 2).contains("[block] slot"));
            assertFalse(block(server, 2, 65, 2).contains("[block] slot"));
        }
    }

    @Test
    void matchGivesKitsWoolTitlesInvincibilityRefillsAndFloorBar() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Removes these six entries from the wool color list, and the two players then get red
            // and blue wool.
            Play.configure(server, "  - lime\n  - yellow\n  - orange\n  - purple\n  - cyan\n  - pink\n", "");
            server.run("join Alice", "Alice /sr kit warrior");
            String out = Play.match(server, "Alice", "Bob");
            assertTrue(out.contains("[Alice] [CalriTia] You are playing as Warrior."), out);
            // The GO title gives 3 seconds of invincibility, so Alice's first hit does no damage.
            assertTrue(out.contains("[Bob title] GO! | Invincible for 3s"), out);
            String both = server.run("Alice info", "Bob info");
            assertTrue(both.contains("slot 0: IRON_SWORD") && both.contains("slot 38: IRON_CHESTPLATE"), both);
            assertTrue(both.contains("RED_WOOL x64") && both.contains("BLUE_WOOL x64"), both);

            server.run("Alice hit Bob 5");
            assertEquals(20.0, player("Bob").getHealth());
            out = until(server, "Invincibility is over. Fight!", 80);
            assertTrue(out.contains("[Alice actionbar] Sandstone rises in"), out);
            // Breaking and replacing the chest at -2 65 2 leaves it empty, so only the refill can
            // put items back.
            server.run("Alice hit Bob 5", "setblock a1 -2 65 2 AIR", "setblock a1 -2 65 2 CHEST");
            assertEquals(15.0, player("Bob").getHealth());
            until(server, "[Bob] [CalriTia] The chests have been refilled!", 60);
            server.run("tick");
            assertTrue(block(server, -2, 65, 2).contains("[block] slot"));
        }
    }

    @Test
    void eliminationsNameTheCauseCreditKillsAndLeaveSpectators() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            Play.match(server, "Alice", "Bob", "Carl");
            until(server, "Invincibility is over", 80);
            String out = server.run("Alice hit Carl 30", "tick");
            // A kill by a player names the killer and the alive count, and the victim turns
            // spectator at the arena point.
            assertTrue(out.contains("[Bob] [CalriTia] Carl was killed by Alice. 2 left alive."), out);
            assertTrue(out.contains("[Carl title] You died | You are now spectating"), out);
            assertTrue(out.contains("[Carl teleport] a1 0 65 0"), out);
            out = server.run("tick 10", "Carl info", "Alice info");
            assertTrue(out.contains("mode SPECTATOR") && out.contains("[Alice info] sidebar Kills: 1"), out);
            // A void death with no attacker is reported simply as died.
            assertTrue(server.run("Bob damage 30 VOID").contains("[Alice] [CalriTia] Bob died. 1 left alive."));
        }
    }

    @Test
    void winnerIsCelebratedThenAllGoBackAndTheArenaResets() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // With no default kit, Alice's slot 0 holds wool to place at 1 66 1.
            Play.configure(server, "default: random", "default: none");
            server.run("join Bob", "Bob give DIAMOND 3");
            Play.match(server, "Alice", "Bob");
            server.run("Alice hold 0", "Alice place 1 66 1");
            assertTrue(block(server, 1, 66, 1).contains("_WOOL"));
            until(server, "Invincibility is over", 80);
            String out = server.run("Alice hit Bob 30");
            assertTrue(out.contains("[Bob] [CalriTia] Alice won the game!"), out);
            // Every player sees the winner's title.
            assertTrue(out.contains("[Alice title] Alice | wins the game!") && out.contains("[Bob title] Alice | wins"), out);
            until(server, "[world a1] firework at", 25);
            // The sidebar shows the winner while the celebration runs.
            assertTrue(server.run("tick 10", "Bob info").contains("sidebar Winner: Alice"));
            assertTrue(until(server, "[Bob teleport] world 0 64 0", 80).contains("[Alice teleport] world 0 64 0"));
            // While desert resets, a join is refused, and Bob is back in survival with his three
            // diamonds.
            out = server.run("Bob /sr join desert", "Bob info");
            assertTrue(out.contains("Arena desert is resetting."), out);
            assertTrue(out.contains("mode SURVIVAL") && out.contains("slot 0: DIAMOND x3"), out);
            until(server, "Arena desert reset.", 60);
            // The reset removes the wool Alice placed.
            assertFalse(block(server, 1, 66, 1).contains("WOOL"));
            assertTrue(server.run("Bob /sr join desert").contains("Bob joined (1/3)."));
        }
    }

    @Test
    void aSoloGameEndsOnlyWhenItsPlayerIsGoneAsADraw() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Alice alone does not win by default, so the game goes on until she is gone.
            Play.match(server, "Alice");
            // Joining a started game puts Bob in as a spectator.
            String out = server.run("tick 40", "join Bob", "Bob /sr join desert", "Bob info");
            assertFalse(out.contains("won the game") || out.contains("Nobody won"), out);
            assertTrue(out.contains("[Bob] [CalriTia] The game has started; you are spectating."), out);
            assertTrue(out.contains("[Bob info] a1 0 65 0 mode SPECTATOR"), out);
            out = server.run("Alice damage 30 VOID");
            // Her death with nobody else playing ends the game as a draw.
            assertTrue(out.contains("[Bob] [CalriTia] Nobody won this game.") && out.contains("[Alice title] Draw"), out);
        }
    }

    @Test
    void stopSendsPlayersBackInEveryPhaseAndResetsOnlyAStartedArena() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            assertTrue(server.run("/sr stop desert").contains("No game is running in desert."));
            server.run("join Alice", "join Bob", "Alice /sr join desert", "Bob /sr join desert");
            // A stop during the countdown sends the players back and needs no reset, since the
            // arena was never used.
            String out = server.run("/sr stop desert", "tick 60");
            assertTrue(out.contains("[Alice] [CalriTia] The game was stopped by an admin."), out);
            assertTrue(out.contains("[Bob teleport] world 0 64 0") && !out.contains("reset"), out);
            // Stops come before GO, after it, and after invincibility once Bob is dead, and each
            // one is followed by a reset.
            for (String phase : new String[] {"Get ready!", "GO!", "Invincibility is over"}) {
                server.run("Alice /sr join desert", "Bob /sr join desert", "/sr forcestart desert");
                until(server, phase, 200);
                // In the last phase Alice kills Bob before the stop, and the stop still sends her
                // back.
                out = server.run(phase.startsWith("Inv") ? "Alice hit Bob 30" : "tick 0", "/sr stop desert");
                assertTrue(out.contains("Game in desert stopped.") && out.contains("[Alice teleport] world"), out);
                until(server, "Arena desert reset.", 60);
            }
        }
    }

    @Test
    void crashedArenaIsResetAndPendingSnapshotReturnsAtLogin() throws Exception {
        // No try-with-resources here: the server is never closed before start, so the restart sees
        // the files a crash would leave.
        TestServer server = TestServer.withArena(dir);
        server.run("join Alice", "Alice give DIAMOND 2");
        Play.match(server, "Alice", "Bob");
        Path snapshot = server.data("snapshots/" + player("Alice").getUniqueId() + ".yml");
        // Both the snapshot and the dirty.yml entry must exist before the restart for the recovery
        // below to have anything to act on.
        Play.await(() -> Files.exists(snapshot), "snapshot written");
        Play.await(() -> Files.readString(server.data("dirty.yml")).contains("desert"), "arena marked");
        // No stop: the next start finds what a crash would leave.
        String out = server.start() + server.run("join Alice", "tick 2", "Alice info", "Alice /sr join desert");
        // On restart the marked arena is reset, and Alice's snapshot is restored at login with her
        // two diamonds.
        assertTrue(out.contains("Arena desert was in use when the server stopped, resetting it."), out);
        assertTrue(out.contains("Your inventory from your last game was restored.") && out.contains("DIAMOND x2"), out);
        assertTrue(out.contains("Arena desert is resetting."), out);
        until(server, "Arena desert reset.", 60);
        // Once the reset is done, desert is taken off dirty.yml.
        Play.await(() -> !Files.readString(server.data("dirty.yml")).contains("desert"), "arena unmarked");
        server.close();
    }
}
