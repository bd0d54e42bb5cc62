// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

/** Objectives by name, each with its scores. */
public class Scoreboard {

    private final Map<String, Objective> objectives = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(this, name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.getDisplaySlot() == slot).findFirst().orElse(null);
    }

    void clearSlot(DisplaySlot slot) {
        objectives.values().forEach(o -> o.clearSlotIf(slot));
    }

    public void resetScores(String entry) {
        objectives.values().forEach(o -> o.scores().remove(entry));
    }

    /** The sidebar as a player sees it: its title, then each line from the highest score down. */
    public List<Component> sidebar() {
        Objective objective = getObjective(DisplaySlot.SIDEBAR);
        List<Component> lines = new ArrayList<>();
        if (objective != null) {
            lines.add(objective.displayName());
            objective.scores().values().stream()
                    .sorted((a, b) -> Integer.compare(b.getScore(), a.getScore()))
                    .forEach(score -> lines.add(score.customName() != null ? score.customName()
                            : Component.text(score.getEntry())));
        }
        return lines;
    }
}
