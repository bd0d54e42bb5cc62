/*
 * Checks the calritia placeholders by expanding a fixed set of them for Alice with the papi
 * console command, before and after a short desert match, and matching the expanded line.
 */
package com.calritia.hook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.calritia.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalriTiaExpansionTest {

    private static final String ASK = "papi Alice %calritia_phase_desert% %calritia_players_desert%/%calritia_max_desert%"
            + " %calritia_kills% [%calritia_kit%] [%calritia_arena%] %calritia_status_desert% %calritia_total_players%";

    @TempDir
    Path dir;

    @Test
    void placeholdersFollowTheGame() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Two players are online but in no game, so the desert shows 0 of 3 and the total
            // player count is 0.
            server.run("join Alice", "join Bob", "tick 20");
            // Outside any game: no arena, no kills, the random kit text.
            String out = server.run(ASK);
            assertTrue(out.contains("[papi] waiting 0/3 0 [§bRandom] [] §aWaiting 0"), out);
            server.run("Alice /sr join desert", "Alice /sr kit archer", "Bob /sr join desert", "/sr forcestart desert",
                    "wait 10", "Alice hit Bob 19", "Alice hit Bob 19", "tick 20");
            out = server.run(ASK);
            assertTrue(out.contains("[papi] ending 1/3 1 [§aArcher] [desert] §7Resetting 2"), out);
            // An unknown placeholder comes back unchanged.
            assertTrue(server.run("papi Alice %calritia_nosuch%").contains("[papi] %calritia_nosuch%"));
        }
    }

    @Test
    void anArenaThatIsNotReadySaysSo() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // A freshly created arena with no region or spawns reports Not ready.
            server.run("join Op op", "Op /sr world create a1", "Op /sr arena create bare", "tick 20");
            assertTrue(server.run("papi Op %calritia_status_bare%").contains("[papi] §cNot ready"));
        }
    }
}
