/*
 * Drives a desert match on a withArena server and checks the rising sandstone floor by reading
 * console output and single blocks. Each test ticks with Play.until until a floor message appears,
 * then probes blocks through Play.block and players through the info command. Config edits run
 * before Play.match, because configure reloads the plugin and the match should start with the
 * edited settings.
 */
package com.calritia.game;

import static com.calritia.game.Play.block;
import static com.calritia.game.Play.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RisingFloorTest {

    @TempDir
    Path dir;

    @Test
    void floorRisesFasterPerStageEmptiesCoveredChestsAndHurtsAtTheTop() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Adds a second stage under the existing interval-2 line: after 4 the interval drops
            // to 1, which the 'rises faster' message below checks.
            Play.configure(server, "    interval: 2\n", "    interval: 2\n  - after: 4\n    interval: 1\n");
            Play.match(server, "Alice", "Bob");
            // Both players stand above the floor at Y 70 so the layers never bury them; Alice
            // right-clicks -2 65 2 and so holds open the chest whose contents are checked once the
            // floor covers it.
            server.run("Alice tp a1 0 70 0", "Bob tp a1 1 70 1", "Alice right -2 65 2");
            // One more tick lets the first layer reach 6 60 6 while nothing is placed at Y 61 yet.
            String out = until(server, "The sandstone is rising!", 120) + server.run("tick");
            assertTrue(block(server, 6, 60, 6).contains("SANDSTONE") && block(server, 6, 61, 6).contains("AIR"));
            // Ticks up to 300 more times until the floor reports the top; the extra tick again
            // lets that layer finish.
            out += until(server, "The sandstone reached the top!", 300) + server.run("tick");
            assertTrue(out.contains("[Alice] [CalriTia] The sandstone rises faster: a layer every 1 seconds."), out);
            // The action bar gives the current height and the countdown, here one second with the
            // shortened interval.
            assertTrue(out.contains("[Bob actionbar] Sandstone at Y 62 - next layer in 1s"), out);
            // The top layer is Y 66: it is filled and Y 67 above stays air.
            assertTrue(block(server, -6, 66, 6).contains("SANDSTONE") && block(server, -6, 67, 6).contains("AIR"));
            String info = server.run("Alice info");
            // The open view is still the 27-slot chest but lists no slots, so the covered chest
            // was emptied.
            assertTrue(info.contains("open Chest (27)") && !info.contains("open slot"), info);
            // After 70 more ticks with the floor at the top, Bob is down to 18 health.
            server.run("tick 70");
            assertTrue(server.run("Bob info").contains("health 18"));
        }
    }

    @Test
    void onlyPlayersStandingOnOrInsideTheFilledFloorAreBuried() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            Play.match(server, "Alice", "Bob", "Carl");
            // Alice's feet rest on top of the Y 60 layer, Bob hovers half a block above it and
            // Carl is at 10 60 10; only Alice is expected to be buried.
            server.run("Alice tp a1 0 61 0", "Bob tp a1 1 61.5 1", "Carl tp a1 10 60 10");
            // Two ticks after the message let the first layer fill and the burial check run.
            String out = until(server, "The sandstone is rising!", 120) + server.run("tick 2");
            assertTrue(out.contains("[Bob] [CalriTia] Alice was buried by the sandstone. 2 left alive."), out);
            assertFalse(out.contains("Bob was buried") || out.contains("Carl was buried"), out);
            // Moving Bob into the filled layer itself buries him on the next tick, leaving one
            // alive.
            out = server.run("Bob tp a1 2 60 2", "tick");
            assertTrue(out.contains("Bob was buried by the sandstone. 1 left alive."), out);
        }
    }

    @Test
    void aLayerTakesAtMostBlocksPerTickEachTick() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Shrinks the per-tick budget so one 13 by 13 layer of 169 blocks needs two ticks.
            Play.configure(server, "blocks-per-tick: 5000", "blocks-per-tick: 100");
            Play.match(server, "Alice", "Bob");
            server.run("Alice tp a1 0 70 0", "Bob tp a1 1 70 1");
            until(server, "The sandstone is rising!", 120);
            // Ticks, at most three times, until the layer's first block at -6 60 -6 appears, so
            // the checks below see exactly one tick's batch.
            for (int i = 0; i < 3 && !block(server, -6, 60, -6).contains("SANDSTONE"); i++) {
                server.run("tick");
            }
            // 13 x 13 blocks a layer; 100 blocks a tick ends at index 99, x 2 z 1.
            assertTrue(block(server, 2, 60, 1).contains("SANDSTONE"));
            // x 3 z 1 is index 100, the first block left for the next tick.
            assertTrue(block(server, 3, 60, 1).contains("AIR"));
            server.run("tick");
            // The second tick places the remaining 69 blocks, up to index 168 at 6 60 6.
            assertTrue(block(server, 6, 60, 6).contains("SANDSTONE"));
        }
    }

    @Test
    void floorBlocksStayAndNothingGoesAtOrBelowTheFilledSurface() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Turns on break-map-blocks, so a floor block that survives Alice's break below is
            // kept by the floor's own rule.
            Play.configure(server, "break-map-blocks: false", "break-map-blocks: true", "replace: all", "replace: air",
                    "default: random", "default: none");
            Play.match(server, "Alice", "Bob");
            server.run("Alice tp a1 0 70 0", "Bob tp a1 1 70 1", "Alice hold 0");
            // Waits up to 300 ticks for the action bar to report the floor at Y 64.
            until(server, "Sandstone at Y 64", 300);
            // Alice tries to break a block on the surface and one inside the floor, then place on
            // the surface and five blocks above it.
            server.run("tick", "Alice break 0 64 0", "Alice break 1 60 1", "Alice place 0 64 0", "Alice place 0 69 1");
            assertTrue(block(server, 1, 60, 1).contains("SANDSTONE"));
            // Nothing is left at 0 64 0, the filled surface height, after the break and the place.
            assertTrue(block(server, 0, 64, 0).contains("AIR"));
            // The place at Y 69, above the surface, goes through.
            assertTrue(block(server, 0, 69, 1).contains("_WOOL"));
        }
    }
}
