/*
 * Checks world create, tp and list. Names are lowercased and validated, a new world is empty apart
 * from a bedrock block at 0 64 0, and list tells free worlds from ones an arena uses.
 */
package com.calritia.world;

import static org.junit.jupiter.api.Assertions.*;

import com.calritia.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldCommandTest {

    @TempDir
    Path dir;

    @Test
    void createMakesAVoidWorldWithOneBlockAndListAndTpFollow() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // A1 becomes a1, and Op lands on top of the block at 0.5 65 0.5; the block beside it
            // is air.
            String out = server.run("join Op op", "Op /sr world list", "Op /sr world create A1",
                    "block a1 0 64 0", "block a1 1 63 0");
            assertTrue(out.contains("[Op] [CalriTia] There are no CalriTia worlds yet."), out);
            assertTrue(out.contains("[Op] [CalriTia] World a1 created.\n[Op teleport] a1 0.5 65 0.5"), out);
            assertTrue(out.contains("[block] a1 0 64 0 BEDROCK"), out);
            assertTrue(out.contains("[block] a1 1 63 0 AIR"), out);

            // The main world counts as existing and the hyphen is refused, so none of the three
            // commands teleports.
            out = server.run("Op /sr world create a1", "Op /sr world create world", "Op /sr world create Bad-Name");
            assertTrue(out.contains("World a1 already exists.") && out.contains("World world already exists."), out);
            assertTrue(out.contains("Names may only use a-z, 0-9 and _"), out);
            assertFalse(out.contains("teleport"), out);

            out = server.run("Op tp world 0 64 0", "Op /sr world tp a1", "Op /sr world tp nope", "Op /sr world list");
            assertTrue(out.contains("[Op teleport] a1 0.5 65 0.5"), out);
            assertTrue(out.contains("[Op] [CalriTia] No world named nope."), out);
            assertTrue(out.contains("[Op] - a1 (free)"), out);

            // Creating an arena while standing in a1 claims it, so the list shows it as arena
            // desert.
            out = server.run("Op /sr world tp a1", "Op /sr arena create desert", "Op /sr world list");
            assertTrue(out.contains("[Op] - a1 (arena desert)"), out);
        }
    }
}
