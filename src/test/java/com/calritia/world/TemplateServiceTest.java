/*
 * Checks savetemplate and arena delete. Players in the arena world are moved to the main world
 * while the copy runs and are then brought back, the copy lands under templates/<arena>, and
 * deleting the arena removes it. The second test seeds arena files that point at the main world or
 * at a nested path, and expects both copies to be refused.
 */
package com.calritia.world;

import static org.junit.jupiter.api.Assertions.*;

import com.calritia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateServiceTest {

    @TempDir
    Path dir;

    @Test
    void savetemplateCopiesTheSavedWorldAndPutsPlayersBackAndDeleteRemovesIt() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Op op", "Op /sr world create a1", "Op tp a1 2 65 2", "Op /sr arena create desert",
                    "setblock a1 5 65 5 STONE");
            String out = server.run("Op /sr arena savetemplate desert");
            // The command only starts the save and moves Op out; nothing else is printed yet.
            assertTrue(out.endsWith("Saving the template of desert...\n[Op teleport] world 0.5 64 0.5\n"), out);

            // After three ticks Op is back where he stood, and the block placed before saving is
            // still there.
            out = server.run("tick 3", "block a1 5 65 5");
            assertTrue(out.contains("[Op teleport] a1 2 65 2\n[Op] [CalriTia] Template of desert saved."), out);
            assertTrue(out.contains("[block] a1 5 65 5 STONE"), out);
            Path template = server.data("templates/desert");
            assertTrue(Files.readString(template.resolve("blocks.yml")).contains("5 65 5 STONE"));

            // Deleting the arena removes the template folder within two ticks.
            server.run("Op /sr arena delete desert", "tick 2");
            assertFalse(Files.exists(template));
        }
    }

    @Test
    void refusesToCopyTheMainWorldOrAFolderOutsideTheWorldContainer() throws Exception {
        // These arena files, written before the start, point at the main world and at a folder two
        // levels deep.
        Path arenas = Files.createDirectories(dir.resolve("plugins/CalriTia/arenas"));
        Files.writeString(arenas.resolve("main.yml"), "world: world\n");
        Files.writeString(arenas.resolve("deep.yml"), "world: deep/er\n");
        try (TestServer server = new TestServer(dir)) {
            String out = server.run("join Op op", "Op /sr arena savetemplate main", "tick 3",
                    "Op /sr arena savetemplate deep", "tick 3");
            assertTrue(out.contains("Refusing to copy " + dir.resolve("world")), out);
            assertTrue(out.contains("Refusing to copy " + dir.resolve("deep/er")), out);
            assertTrue(out.contains("Could not save the template of main.")
                    && out.contains("Could not save the template of deep."), out);
            // A refused copy moves no player and leaves no template folder.
            assertFalse(out.contains("[Op teleport]"), out);
            assertFalse(Files.exists(server.data("templates/deep")));
        }
    }
}
