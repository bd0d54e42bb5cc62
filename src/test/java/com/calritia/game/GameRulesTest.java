/*
 * Checks game rules through scripted server runs: damage passes only between living players of a
 * running match, nothing is lost or used outside a match, building is limited to a region where
 * only placed blocks can be broken, and spectators stay in the arena world. Play.match brings
 * named players into a running match, and Play.until waits for a message before the next step
 * acts.
 */
package com.calritia.game;

import static com.calritia.game.Play.player;
import static com.calritia.game.Play.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameRulesTest {

    @TempDir
    Path dir;

    @Test
    void damageOnlyFlowsBetweenAlivePlayersOfOneRunningMatch() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Alice is only waiting in the arena lobby, so fall damage leaves her at full health.
            server.run("join Alice", "Alice /sr join desert", "Alice damage 5 FALL");
            assertEquals(20.0, player("Alice").getHealth());
            // Falling into the void from the lobby sends her back to the lobby point a1 0 65 0
            // instead of hurting her.
            String out = server.run("Alice tp a1 30 40 30", "Alice damage 5 VOID");
            assertTrue(out.endsWith("[Alice teleport] a1 0 65 0\n"), out);

            Play.match(server, "Alice", "Bob");
            // Carl waits in desert without playing and Dave is in no game, so neither can hurt the
            // match players or be hurt by them.
            server.run("join Carl", "Carl /sr join desert", "join Dave");
            until(server, "Invincibility is over", 80);
            // Even after invincibility ends, all three hits are cancelled because each one
            // involves someone outside the running match.
            server.run("Carl hit Bob 5", "Dave hit Bob 5", "Alice hit Dave 5");
            assertEquals(20.0, player("Bob").getHealth());
            assertEquals(20.0, player("Dave").getHealth());
        }
    }

    @Test
    void outsideTheMatchNothingIsLostOrUsedEvenOnDeath() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // In the lobby, dropping the diamond, opening the chest at 2 65 2 and losing food are
            // all blocked.
            server.run("join Alice", "Alice /sr join desert", "Alice give DIAMOND", "Alice hold 1", "Alice hunger");
            String out = server.run("Alice drop", "Alice hold 4", "Alice right 2 65 2", "Alice info");
            assertFalse(out.contains("drops") || out.contains("[Alice opens]"), out);
            assertTrue(out.contains("food 20") && out.contains("slot 1: DIAMOND x1"), out);
            // A death in the lobby drops nothing, posts no chat line and sends her to the lobby
            // point with her items.
            player("Alice").setHealth(0);
            out = server.run("tick", "Alice info");
            assertFalse(out.contains("drops") || out.contains("[chat]"), out);
            assertTrue(out.contains("[Alice teleport] a1 0 65 0") && out.contains("slot 1: DIAMOND x1"), out);
        }
    }

    @Test
    void playersBuildOnlyInTheRegionAndBreakOnlyWhatWasPlaced() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Play.configure swaps config text, here for no default kit and a fixed wool color, so
            // slot 0 holds red wool.
            Play.configure(server, "default: random", "default: none", "color-mode: per-player", "color-mode: fixed");
            Play.match(server, "Alice", "Bob");
            // 10 66 10 lies outside the build region and is refused, 1 67 1 is placed and then
            // broken, and the arena's own bedrock and chest can't be broken.
            server.run("Alice hold 0", "Alice place 10 66 10", "Alice place 1 66 1", "Alice place 1 67 1",
                    "Alice break 1 67 1", "Alice break 0 64 0", "Alice break 2 65 2");
            String out = server.run("block a1 10 66 10", "block a1 1 66 1", "block a1 1 67 1", "block a1 0 64 0",
                    "block a1 2 65 2");
            for (String block : new String[] {"10 66 10 AIR", "1 66 1 RED_WOOL", "1 67 1 AIR", "0 64 0 BEDROCK", "2 65 2 CHEST"}) {
                assertTrue(out.contains("[block] a1 " + block), out);
            }
        }
    }

    @Test
    void spectatorsStayInTheArenaWorldAndLeavingItLeavesTheGame() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            Play.match(server, "Alice", "Bob");
            // A spectator's teleport into the lobby world is refused, while one inside a1 goes
            // through.
            String out = server.run("join Carl", "Carl /sr join desert", "Carl tp world 0 64 0 SPECTATE",
                    "Carl tp a1 1 65 1 SPECTATE");
            assertFalse(out.contains("[Carl teleport] world"), out);
            assertTrue(out.contains("[Carl teleport] a1 1 65 1"), out);
            // Known fault: the kit Bob had is dropped in the lobby world he arrived in, not in the arena.
            out = server.run("Bob tp world 5 64 5");
            // Leaving the arena world counts as leaving the game, and the other player is told the
            // new alive count.
            assertTrue(out.contains("[Bob] [CalriTia] You left the game."), out);
            assertTrue(out.contains("[Alice] [CalriTia] Bob left and is out. 1 left alive."), out);
        }
    }
}
