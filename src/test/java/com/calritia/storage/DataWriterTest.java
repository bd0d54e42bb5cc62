/*
 * Tests DataWriter on its own with a plain Logger. Writes and deletes queued on it finish in call
 * order, shutdown waits for them, and a failed write is logged instead of thrown.
 */
package com.calritia.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataWriterTest {

    @TempDir
    Path dir;

    @Test
    void writesAndDeletesInCallOrderAndShutdownWaitsForThem() throws Exception {
        DataWriter writer = new DataWriter(Logger.getAnonymousLogger());
        Path file = dir.resolve("a/b/data.yml");
        Path gone = dir.resolve("gone.yml");
        // Two hundred writes to one file must end with the last one.
        for (int i = 0; i < 200; i++) {
            writer.write(file, "version " + i);
        }
        writer.write(gone, "x");
        // The delete is queued after the write, so the file must be gone.
        writer.delete(gone);
        writer.shutdown();
        assertEquals("version 199", Files.readString(file));
        assertFalse(Files.exists(gone));
        // data.yml must be the only entry in its folder after the writes.
        try (var files = Files.list(file.getParent())) {
            assertEquals(List.of(file), files.toList());
        }
    }

    @Test
    void aFailedWriteIsLoggedNotThrown() throws Exception {
        Logger logger = Logger.getAnonymousLogger();
        // Keeps the records off the console; the handler below collects their messages.
        logger.setUseParentHandlers(false);
        List<String> logged = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // A regular file stands where a folder is needed, so creating file/data.yml fails.
        Files.writeString(dir.resolve("file"), "not a folder");
        DataWriter writer = new DataWriter(logger);
        writer.write(dir.resolve("file/data.yml"), "x");
        writer.shutdown();
        // The message is checked only after shutdown, once the queued write has run.
        assertTrue(logged.getFirst().startsWith("Could not write"), logged.toString());
    }
}
