/*
 * Checks the main-lobby commands on a TestServer. setmainlobby is refused inside a CalriTia world,
 * and /sr lobby teleports at once and runs the configured return action one tick later. The second
 * test rewrites config.yml and reloads once for each return mode.
 */
package com.calritia.lobby;

import static org.junit.jupiter.api.Assertions.*;

import com.calritia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainLobbyTest {

    @TempDir
    Path dir;

    @Test
    void setmainlobbyIsRefusedInArenaWorldsAndLobbyAlwaysTeleportsThere() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // The first setmainlobby, in the new world a1, is refused; the second, at world 3 64
            // 3, succeeds, and lobby from a1 sends Op there. endsWith shows that nothing else
            // follows in the two ticks after.
            String out = server.run("join Op op", "Op /sr world create a1", "Op /sr setmainlobby",
                    "Op tp world 3 64 3", "Op /sr setmainlobby", "Op tp a1 0 65 0", "Op /sr lobby", "tick 2");
            assertTrue(out.contains("The main lobby cannot be in a CalriTia world."), out);
            assertTrue(out.contains("Main lobby set here."), out);
            assertTrue(out.endsWith("[Op teleport] world 3 64 3\n[Op] [CalriTia] Sent to the lobby.\n> tick 2\n"), out);
        }
    }

    @Test
    void returnToModesRunTheCommandAsPlayerOrConsoleOrAskTheProxy() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Op op");
            // Each row holds the mode, the command-as-console value and the line the return action
            // must print.
            String[][] modes = {
                    {"command", "false", "[Op] [CalriTia] No arena named Op."},
                    {"command", "true", "[console] [CalriTia] No arena named Op."},
                    {"server", "false", "[Op plugin-message BungeeCord] Connect hub"}};
            for (String[] mode : modes) {
                Path config = server.data("config.yml");
                // The (?m) patterns match the two-space indented keys. {player} expands to Op, so
                // the command reports that no arena has that name.
                Files.writeString(config, Files.readString(config)
                        .replaceFirst("(?m)^  mode: .*", "  mode: " + mode[0])
                        .replaceFirst("(?m)^  command: .*", "  command: 'sr arena info {player}'")
                        .replaceFirst("(?m)^  command-as-console: .*", "  command-as-console: " + mode[1]));
                server.run("/sr reload");
                String out = server.run("Op /sr lobby");
                // The teleport comes with the command itself, and the return action only after the
                // next tick.
                assertTrue(out.contains("[Op teleport] world 0.5 64 0.5"), out);
                assertFalse(out.contains(mode[2]), out);
                out = server.run("tick");
                assertTrue(out.contains(mode[2]), out);
            }
        }
    }
}
