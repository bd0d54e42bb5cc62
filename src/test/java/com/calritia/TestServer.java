package com.calritia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Console;

/**
 * The stand-in server as the start runs it, with this build's plugin loaded from the test class
 * path; lines go to its console and what they print comes back as text.
 */
public final class TestServer implements AutoCloseable {

    private final Path dir;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Console console;
    private int mark;

    public TestServer(Path dir) throws Exception {
        this.dir = dir;
        start();
    }

    /** Starts the server again in the same folder. */
    public String start() throws Exception {
        console = Console.start(dir.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8),
                TestServer.class.getClassLoader());
        return output();
    }

    /**
     * A server whose arena "desert" (world a1, region -6,60,-6 to 6,75,6, three spawns, floor Y 60
     * to 66, two chests, the one at 2 65 2 rare) is ready, with the main lobby at world 0 64 0, an
     * op "Op" online there and short timers.
     */
    public static TestServer withArena(Path dir) throws Exception {
        Path config = dir.resolve("plugins/CalriTia/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, String.join("\n", "players:", "  min: 2", "timers:", "  pregame: 8", "  starting: 2",
                "  invincibility: 3", "  ending: 3", "  full-countdown: 3", "  announce-at: [8, 5, 3, 2, 1]",
                "sandstone:", "  start-delay: 1", "  min-interval: 1", "  stages:", "  - after: 0", "    interval: 2",
                "chests:", "  refill-interval: 5", ""));
        TestServer server = new TestServer(dir);
        server.run("join Op op", "Op /sr world create a1", "Op /sr wand", "Op hold 0", "Op left -6 60 -6",
                "Op right 6 75 6", "Op /sr arena create desert", "Op /sr arena setregion desert",
                "Op tp a1 -3 65 -3", "Op /sr arena addspawn desert", "Op tp a1 3 65 3", "Op /sr arena addspawn desert",
                "Op tp a1 3 65 -3", "Op /sr arena addspawn desert", "Op tp a1 0 65 0", "Op /sr arena setlobby desert",
                "Op /sr arena setspectator desert", "Op /sr arena setsandstone desert 60 66",
                "setblock a1 2 65 2 CHEST", "setblock a1 -2 65 2 CHEST", "Op /sr arena scanchests desert", "tick 2",
                "Op look 2 65 2", "Op /sr arena settier desert rare", "Op /sr arena savetemplate desert", "tick 5",
                "Op tp world 0 64 0", "Op /sr setmainlobby");
        return server;
    }

    public Path dir() {
        return dir;
    }

    public Path data(String file) {
        return dir.resolve("plugins/CalriTia").resolve(file);
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        for (String line : lines) {
            console.execute(line);
        }
        return output();
    }

    private String output() {
        String all = bytes.toString(StandardCharsets.UTF_8);
        String added = all.substring(mark);
        mark = all.length();
        return added;
    }

    @Override
    public void close() {
        run("stop");
    }
}
