// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.scoreboard;

/** Hands out the main scoreboard and new ones. */
public class ScoreboardManager {

    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() {
        return main;
    }

    public Scoreboard getNewScoreboard() {
        return new Scoreboard();
    }
}
