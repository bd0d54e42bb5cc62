/*
 * Builds a world, an arena with a region and a rare chest, and a main lobby. It then restarts the
 * same TestServer and checks that each one came back from disk.
 */
package com.calritia.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.calritia.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupRestartTest {

    @TempDir
    Path dir;

    @Test
    void worldsArenasChestTiersAndTheLobbyComeBackAfterARestart() throws Exception {
        TestServer server = new TestServer(dir);
        // Looking at the chest at 3 65 3 is what lets settier tag it as rare.
        server.run("join Op op", "Op /sr world create a1", "Op /sr wand", "Op hold 0", "Op left -10 60 -10",
                "Op right 10 80 10", "Op /sr arena create desert", "Op /sr arena setregion desert",
                "setblock a1 3 65 3 CHEST", "Op look 3 65 3", "Op /sr arena settier desert rare",
                "Op tp world 3 64 3", "Op /sr setmainlobby");
        server.close();

        String out = server.start();
        assertTrue(out.contains("Loaded 1 CalriTia world(s).") && out.contains("Loaded 1 arena(s)."), out);
        out = server.run("join Op op", "Op /sr world list", "block a1 0 64 0", "Op tp a1 0 65 0",
                "Op /sr arena info desert", "Op /sr lobby");
        assertTrue(out.contains("[Op] - a1 (arena desert)"), out);
        assertTrue(out.contains("[block] a1 0 64 0 BEDROCK"), out);
        // Each axis spans 21 blocks because both corners count.
        assertTrue(out.contains("[Op] Region: -10, 60, -10 to 10, 80, 10 (21x21x21)"), out);
        assertTrue(out.contains("[Op] Chests: 1 (rare 1)"), out);
        assertTrue(out.contains("[Op teleport] world 3 64 3"), out);
        server.close();
    }
}
