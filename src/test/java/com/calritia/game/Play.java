package com.calritia.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Steps the game tests share on a {@link TestServer#withArena} server. */
final class Play {

    private Play() {
    }

    /** Ticks until the output holds text, at most max ticks; returns the output. */
    static String until(TestServer server, String text, int max) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < max && !out.toString().contains(text); i++) {
            out.append(server.run("tick"));
        }
        assertTrue(out.toString().contains(text), () -> "no '" + text + "' in:\n" + out);
        return out.toString();
    }

    /** Joins the players (logging them in first) to desert and force-starts it until the match begins. */
    static String match(TestServer server, String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            if (player(name) == null) {
                out.append(server.run("join " + name));
            }
            out.append(server.run(name + " /sr join desert"));
        }
        return out.append(server.run("/sr forcestart desert")).append(until(server, "GO!", 200)).toString();
    }

    /** Replaces text in config.yml (old, new, ...) and reloads. */
    static void configure(TestServer server, String... pairs) throws Exception {
        String text = Files.readString(server.data("config.yml"));
        for (int i = 0; i < pairs.length; i += 2) {
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(server.data("config.yml"), text);
        assertTrue(server.run("/sr reload").contains("Configuration reloaded."));
    }

    /** Waits up to two seconds for the plugin's file writer. */
    static void await(Callable<Boolean> done, String what) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.call(), what);
    }

    static Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    static String block(TestServer server, int x, int y, int z) {
        return server.run("block a1 " + x + " " + y + " " + z);
    }
}
