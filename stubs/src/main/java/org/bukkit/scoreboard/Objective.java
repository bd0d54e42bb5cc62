// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

/** An objective: display name and slot, and a score per entry. */
public class Objective {

    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;
    private final Map<String, Score> scores = new LinkedHashMap<>();

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        scoreboard.clearSlot(slot);
        this.slot = slot;
    }

    void clearSlotIf(DisplaySlot cleared) {
        if (slot == cleared) {
            slot = null;
        }
    }

    public NumberFormat numberFormat() {
        return numberFormat;
    }

    public void numberFormat(NumberFormat format) {
        this.numberFormat = format;
    }

    public Score getScore(String entry) {
        // Paper creates no score until setScore is called, but this stub stores the entry at once,
        // so it shows in the sidebar with score 0.
        return scores.computeIfAbsent(entry, Score::new);
    }

    Map<String, Score> scores() {
        return scores;
    }
}
