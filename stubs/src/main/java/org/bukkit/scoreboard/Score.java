// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** One entry's score and the name shown in its place. */
public class Score {

    private final String entry;
    private int score;
    private Component customName;

    Score(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }
}
