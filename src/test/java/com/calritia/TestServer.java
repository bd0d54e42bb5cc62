package com.calritia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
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
