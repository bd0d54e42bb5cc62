// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.scoreboard;

/** What drives an objective's scores. */
public record Criteria(String getName) {

    public static final Criteria DUMMY = new Criteria("dummy");
}
