/*
 * Covers a saved inventory snapshot that fails to load. The player is told, is kept out of arenas,
 * and the file stays on disk until a later join restores it. The same TestServer is closed and
 * started again, so the snapshot is read back from its data folder.
 */
package com.calritia.player;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotStoreTest {

    @TempDir
    Path dir;

    @Test
    void aSnapshotThatCannotBeRestoredStaysUntilItCan() throws Exception {
        TestServer server = TestServer.withArena(dir);
        // Joining desert stores the player's inventory, and quitting leaves the snapshot file
        // behind.
        server.run("join Alice", "Alice give DIAMOND 2", "Alice /sr join desert", "quit Alice");
        server.close();
        Path file;
        try (var files = Files.list(server.data("snapshots"))) {
            file = files.findFirst().orElseThrow();
        }
        String saved = Files.readString(file);
        // An unknown game mode makes the snapshot fail to load.
        Files.writeString(file, saved.replace("gamemode: SURVIVAL", "gamemode: FLYING"));

        // start returns the startup log, which is joined with the run output so one string is
        // searched. Joining desert is refused while the snapshot is pending.
        String out = server.start() + server.run("join Alice", "tick 2", "Alice /sr join desert");
        assertTrue(out.contains("SEVERE: Could not restore snapshot for Alice, file kept"), out);
        assertTrue(out.contains("[Alice] [CalriTia] Your inventory could not be restored."), out);
        assertTrue(out.contains("[Alice teleport] world 0 64 0"), out);
        assertTrue(out.contains("Your saved inventory is still being restored."), out);
        assertTrue(Files.exists(file));

        // With the valid text back, rejoining restores both diamonds to slot 0.
        Files.writeString(file, saved);
        out = server.run("quit Alice", "join Alice", "tick 2", "Alice info");
        assertTrue(out.contains("Your inventory from your last game was restored.") && out.contains("slot 0: DIAMOND x2"), out);
        server.close();
    }
}
