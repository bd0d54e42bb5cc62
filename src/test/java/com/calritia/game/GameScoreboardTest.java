/*
 * Checks the sidebar during a game. Each waiting player sees one with the arena, the player count,
 * the countdown and their own kit. It goes away on leaving, with the player's earlier scoreboard
 * put back, and none is shown once the config turns it off.
 */
package com.calritia.game;

import static com.calritia.game.Play.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameScoreboardTest {

    @TempDir
    Path dir;

    @Test
    void eachPlayerSeesTheirOwnSidebarUntilTheyLeaveAndNoneWhenItIsOff() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            Scoreboard own = Bukkit.getScoreboardManager().getNewScoreboard();
            server.run("join Alice", "join Bob", "Alice /sr kit warrior");
            // Alice gets her own scoreboard before joining so the test can check that it is handed
            // back afterwards.
            player("Alice").setScoreboard(own);
            server.run("Alice /sr join desert", "Bob /sr join desert", "tick 10");
            String alice = server.run("Alice info");
            assertTrue(alice.contains("sidebar CalriTia desert") && alice.contains("sidebar Players: 2/3"), alice);
            assertTrue(alice.contains("sidebar Starting in") && alice.contains("sidebar Kit: Warrior"), alice);
            // Bob picked no kit, so his sidebar shows Random.
            assertTrue(server.run("Bob info").contains("sidebar Kit: Random"));

            server.run("Alice /sr leave", "Bob /sr leave", "tick 10");
            assertFalse(server.run("Alice info").contains("sidebar"));
            // assertSame requires the very same board object, not an equal one.
            assertSame(own, player("Alice").getScoreboard());

            // Turns scoreboard.enabled off in the config before Bob joins again.
            Play.configure(server, "scoreboard:\n  enabled: true", "scoreboard:\n  enabled: false");
            server.run("Bob /sr join desert", "tick 20");
            assertFalse(server.run("Bob info").contains("sidebar"));
        }
    }
}
