package com.calritia.arena;

import static org.junit.jupiter.api.Assertions.*;

import com.calritia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArenaCommandTest {

    @TempDir
    Path dir;

    @Test
    void createListInfoTpAndDeleteWithTheirChecks() throws Exception {
        TestServer server = new TestServer(dir);
        String out = server.run("join Op op", "Op /sr arena list", "Op /sr arena create inworld",
                "Op /sr world create a1", "Op /sr arena create Bad-Name", "Op /sr arena create Desert",
                "Op /sr arena create desert", "Op /sr arena create other", "Op /sr arena list");
        assertTrue(out.contains("[Op] [CalriTia] There are no arenas yet."), out);
        assertTrue(out.contains("Stand in a CalriTia world first (/sr world create)."), out);
        assertTrue(out.contains("Names may only use a-z, 0-9 and _"), out);
        assertTrue(out.contains("Arena desert created in world a1."), out);
        assertTrue(out.contains("Arena desert already exists.") && out.contains("This world already has the arena desert."), out);
        assertTrue(out.contains("[Op] - desert (a1) not ready"), out);

        out = server.run("Op /sr arena info desert", "Op /sr arena info nope", "Op tp world 0 64 0", "Op /sr arena tp desert");
        assertTrue(out.contains("[Op] Arena desert: not ready\n[Op] World: a1\n[Op] Region: not set"), out);
        assertTrue(out.contains("[Op]  - No template saved (/sr arena savetemplate)."), out);
        assertTrue(out.contains("No arena named nope."), out);
        assertTrue(out.contains("[Op teleport] a1 0.5 65 0.5\n[Op] [CalriTia] Teleported to arena desert."), out);

        out = server.run("Op /sr arena delete desert", "Op /sr arena list");
        assertTrue(out.contains("Arena desert deleted.") && out.contains("There are no arenas yet."), out);
        server.close();
        assertFalse(Files.exists(server.data("arenas/desert.yml")));
    }

    @Test
    void setupCommandsCheckInputSaveTheFileAndMakeTheArenaReady() throws Exception {
        Files.createDirectories(dir.resolve("plugins/CalriTia"));
        Files.writeString(dir.resolve("plugins/CalriTia/config.yml"), "players:\n  min: 2\n");
        TestServer server = new TestServer(dir);
        server.run("join Op op", "Op /sr world create a1", "Op /sr arena create desert");
        String out = server.run("Op /sr arena scanchests desert", "Op /sr wand", "Op hold 0",
                "Op left -10 60 -10", "Op right 10 80 10", "Op /sr arena setregion desert",
                "Op tp a1 50 65 50", "Op /sr arena addspawn desert", "Op /sr arena removespawn desert 9",
                "Op /sr arena removespawn desert", "Op tp a1 2 65 2", "Op /sr arena addspawn desert",
                "Op tp a1 -3 65 4", "Op /sr arena addspawn desert");
        assertTrue(out.contains("Arena desert has no region yet."), out);
        assertTrue(out.contains("Region set from -10, 60, -10 to 10, 80, 10 (9261 blocks)."), out);
        assertTrue(out.contains("Spawn #1 added (1 total).\n[Op] [CalriTia] This spawn is outside the arena region."), out);
        assertTrue(out.contains("No spawn #9; the arena has 1.") && out.contains("Spawn #1 removed (0 left)."), out);
        assertTrue(out.endsWith("Spawn #2 added (2 total).\n"), out);

        out = server.run("Op tp world 1 64 1", "Op /sr arena setspectator desert", "Op /sr arena setlobby desert",
                "Op tp a1 0 70 0", "Op /sr arena setspectator desert", "Op /sr arena setsandstone desert 70 60",
                "Op /sr arena setsandstone desert 61 79");
        assertTrue(out.contains("Stand in the arena world a1 first."), out);
        assertTrue(out.contains("Arena lobby set to 1.0, 64.0, 1.0 in world."), out);
        assertTrue(out.contains("Spectator point set to 0.0, 70.0, 0.0 in a1."), out);
        assertTrue(out.contains("Start Y must be below max Y, both between -64 and 319."), out);
        assertTrue(out.contains("Floor rises from Y 61 to Y 79."), out);

        out = server.run("setblock a1 3 65 3 CHEST", "setblock a1 -3 65 3 CHEST", "setblock a1 30 65 3 CHEST",
                "Op /sr arena scanchests desert", "tick", "Op tp a1 0 65 0", "Op look 3 65 3",
                "Op /sr arena settier desert epic", "Op /sr arena settier desert rare", "Op tp a1 26 65 3", "Op look 30 65 3",
                "Op /sr arena settier desert rare");
        assertTrue(out.contains("Found 2 chests in arena desert."), out);
        assertTrue(out.contains("Unknown tier epic. Tiers: normal, rare"), out);
        assertTrue(out.contains("Chest at 3, 65, 3 set to tier rare."), out);
        assertTrue(out.contains("That chest is outside the arena region."), out);

        out = server.run("Op /sr arena savetemplate desert", "tick 3", "Op /sr arena info desert");
        assertTrue(out.contains("[Op] Arena desert: ready"), out);
        assertTrue(out.contains("[Op] Chests: 2 (normal 1, rare 1)"), out);
        assertTrue(out.contains("[Op] Ready to play."), out);
        server.close();
        String file = Files.readString(server.data("arenas/desert.yml"));
        for (String saved : new String[] {"world: a1", "min: -10,60,-10", "x: 2.5", "x: -2.5", "world: world",
                "y: 70.0", "start-y: 61", "max-y: 79", "- -3,65,3", "3,65,3: rare"}) {
            assertTrue(file.contains(saved), saved + " in\n" + file);
        }
    }
}
