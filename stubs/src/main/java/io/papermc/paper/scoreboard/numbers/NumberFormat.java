// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package io.papermc.paper.scoreboard.numbers;

/** How score numbers show; blank hides them. */
public record NumberFormat(boolean isBlank) {

    public static NumberFormat blank() {
        return new NumberFormat(true);
    }
}
