/*
 * Checks the main command through scripted test-server runs, where each line is a player or
 * console action and the printed output is searched. It covers tab suggestions for a plain player
 * against an operator, the static prefix filter behind them, and the reload subcommand. Each
 * server runs on the temporary folder and is closed by try-with-resources.
 */
package com.calritia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.calritia.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CalriTiaCommandTest {

    @TempDir
    Path dir;

    @Test
    void suggestionsFollowThePermissionSplit() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            server.run("join Alice");
            // Each "Name tab <text>" line asks for suggestions for that partial input, and the
            // answer comes back as a "[Name tab] a, b" line, so the checks below search the output
            // by content.
            String out = server.run("Alice tab /sr ", "Op tab /sr ", "Alice tab /sr J", "Alice tab /sr join d",
                    "Alice tab /sr arena ", "Op tab /sr join desert ", "Op tab /sr arena settier desert r",
                    "Op tab /sr arena removespawn desert ", "Alice tab /sr kit ", "Op tab /sr kit ",
                    "Op tab /sr kit edit ", "Op tab /sr world tp ", "Op tab /sr world ");
            // Alice, a plain player, gets five subcommands, while Op also gets the admin ones.
            assertTrue(out.contains("[Alice tab] help, join, leave, lobby, kit\n"), out);
            assertTrue(out.contains("[Op tab] help, join, leave, lobby, kit, wand, arena, world, forcestart, stop,"
                    + " setmainlobby, reload\n"), out);
            // The prefix "J" still matches "join", and "join d" offers the arena desert.
            assertTrue(out.contains("[Alice tab] join\n>") && out.contains("[Alice tab] desert\n"), out);
            // Alice gets an empty list for "arena " because she can't use that admin subcommand.
            assertTrue(out.contains("[Alice tab] \n"), out);
            // For Op, "join desert " lists player names, settier with "r" lists the rare tier, and
            // removespawn lists spawn numbers 1 to 3.
            assertTrue(out.contains("[Op tab] Op, Alice\n") && out.contains("[Op tab] rare\n")
                    && out.contains("[Op tab] 1, 2, 3\n"), out);
            assertTrue(out.contains("[Alice tab] warrior, archer, pyro, jumper, random\n")
                    && out.contains("[Op tab] warrior, archer, pyro, jumper, random, edit, create\n"), out);
            // "kit edit " lists only the real kits without random, and "world tp " lists the
            // worlds a1 and world.
            assertTrue(out.contains("[Op tab] warrior, archer, pyro, jumper\n") && out.contains("[Op tab] a1, world\n")
                    && out.contains("[Op tab] create, tp, list\n"), out);
        }
    }

    @Test
    void filterMatchesPrefixesIgnoringCase() {
        // Case is ignored on both sides, so "LE" keeps "Leave", and an empty prefix keeps every
        // entry in its order.
        assertEquals(List.of("Leave"), CalriTiaCommand.filter(List.of("join", "Leave"), "LE"));
        assertEquals(List.of("join", "Leave"), CalriTiaCommand.filter(List.of("join", "Leave"), ""));
    }

    @Test
    void reloadRereadsTheFilesUnlessAGameIsInUse() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            Path messages = server.data("messages.yml");
            // Changing the reload message in messages.yml makes the reply itself prove that the
            // file was read again.
            Files.writeString(messages, Files.readString(messages).replace("Configuration reloaded.", "Read again."));
            assertTrue(server.run("/sr reload").contains("[console] [CalriTia] Read again."));

            // With Alice waiting in desert, reload has to refuse, and the kit rename below shows
            // whether anything was reread anyway.
            server.run("join Alice", "Alice /sr join desert");
            Files.writeString(messages, Files.readString(messages).replace("Read again.", "Changed."));
            Path kits = server.data("kits.yml");
            Files.writeString(kits, Files.readString(kits).replace("  archer:", "  bowman:"));
            assertTrue(server.run("/sr reload").contains("[console] [CalriTia] Cannot reload while a game is in use."));
            // archer still works although kits.yml now calls it bowman, so the refused reload read
            // nothing.
            assertTrue(server.run("Alice /sr kit archer").contains("Kit selected: Archer"));
        }
    }
}
