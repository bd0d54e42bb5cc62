package com.calritia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void helpShowsTheAdminBlockOnlyToAdmins() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            String player = server.run("join Alice", "Alice /sr help");
            assertTrue(player.contains("[Alice] /sr join [arena] - join a game"), player);
            assertFalse(player.contains("Admin commands"), player);

            String console = server.run("/sr help");
            assertTrue(console.contains("[console] /sr join [arena] - join a game"), console);
            assertTrue(console.contains("[console] Admin commands:"), console);
        }
    }

    @Test
    void unknownWordsNeedAdminAndReloadAnswers() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            assertTrue(server.run("join Alice", "Alice /sr bogus").contains("[Alice] [CalriTia] You do not have permission"));
            assertTrue(server.run("/sr bogus").contains("[console] [CalriTia] Unknown command."));
            assertTrue(server.run("/sr reload").contains("[console] [CalriTia] Configuration reloaded."));
        }
    }

    @Test
    void stopLeavesTheFilesAndARestartAddsMissingDefaultsOnly() throws Exception {
        TestServer server = new TestServer(dir);
        server.close();
        for (String file : new String[] {"config.yml", "messages.yml", "kits.yml", "loot.yml", "defaults.yml"}) {
            assertTrue(Files.exists(server.data(file)), file);
        }
        Path config = server.data("config.yml");
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^  invincibility: .*\\n", ""));
        Path kits = server.data("kits.yml");
        String text = Files.readString(kits);
        Files.writeString(kits, text.substring(0, text.indexOf("  archer:")) + text.substring(text.indexOf("  pyro:")));

        String log = server.start();
        server.close();
        assertTrue(log.contains("Added 1 new default setting(s) to config.yml: timers.invincibility"), log);
        assertTrue(Files.readString(config).contains("  invincibility: 15"));
        assertFalse(Files.readString(kits).contains("archer:"));
    }
}
