/*
 * Checks the region wand. Right and left clicks set the two corners without opening or breaking
 * the block, another item in hand sets nothing, and moving to another world drops the corners, so
 * setregion needs them picked again.
 */
package com.calritia.setup;

import static org.junit.jupiter.api.Assertions.*;

import com.calritia.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelectionWandTest {

    @TempDir
    Path dir;

    @Test
    void clicksSetCornersWithoutUsingOrBreakingAndAnotherWorldDropsThem() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // The chest at 1 64 1 in b2 is right-clicked but must not open, and the left-clicked
            // bedrock must survive the break.
            server.run("join Op op", "/sr world create a1", "Op /sr world create b2", "setblock b2 1 64 1 CHEST");
            String out = server.run("Op /sr wand", "Op hold 0", "Op right 1 64 1", "Op left 0 64 0",
                    "Op break 0 64 0", "block b2 0 64 0");
            assertTrue(out.contains("[Op] [CalriTia] Corner 2 set to 1, 64, 1."), out);
            assertTrue(out.contains("[Op] [CalriTia] Corner 1 set to 0, 64, 0."), out);
            assertFalse(out.contains("[Op opens]"), out);
            assertTrue(out.contains("[block] b2 0 64 0 BEDROCK"), out);

            out = server.run("Op give BLAZE_ROD", "Op hold 1", "Op left 0 64 0");
            assertFalse(out.contains("Corner"), out);

            // Moving to a1 drops the corner set in b2, so setregion fails until both corners are
            // set there. -10..10 by 60..80 by -10..10 is 21 cubed, which is 9261 blocks.
            out = server.run("Op hold 0", "Op tp a1 0 65 0", "Op left -10 60 -10", "Op /sr arena create desert",
                    "Op /sr arena setregion desert", "Op right 10 80 10", "Op /sr arena setregion desert");
            assertTrue(out.contains("Select both corners with the wand first"), out);
            assertTrue(out.contains("Region set from -10, 60, -10 to 10, 80, 10 (9261 blocks)."), out);
        }
    }
}
