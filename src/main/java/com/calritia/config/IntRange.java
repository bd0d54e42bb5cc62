/*
 * An inclusive range of whole numbers read from config, such as loot rolls or item amounts. parse
 * accepts a plain number ("3" or 3) for a fixed value and "a-b" text for a range, and gives null
 * for anything else, which callers report and replace with their own default. roll picks a value
 * uniformly from the range.
 */
package com.calritia.config;

import java.util.concurrent.ThreadLocalRandom;

/** The whole numbers from min to max, both included. */
public record IntRange(int min, int max) {

    /**
     * Reads a config value: null gives fallback, a Number n gives n to n (decimals are cut off),
     * and text gives "n" as n to n or "a-b" as a to b, with spaces allowed around each number. Text
     * in any other shape, a range whose start is above its end, and any other type give null.
     */
    public static IntRange parse(Object raw, IntRange fallback) {
        if (raw == null) {
            return fallback;
        }
        if (raw instanceof Number n) {
            return new IntRange(n.intValue(), n.intValue());
        }
        if (!(raw instanceof String s)) {
            return null;
        }
        String text = s.trim();
        try {
            // A single number, which may be negative, such as "-1".
            int n = Integer.parseInt(text);
            return new IntRange(n, n);
        } catch (NumberFormatException e) {
            // Not a single number; try a range below.
        }
        // The dash is searched from the second character, so a leading minus sign stays with the
        // first number, as in "-2-3".
        int dash = text.indexOf('-', 1);
        if (dash < 0) {
            return null;
        }
        try {
            int a = Integer.parseInt(text.substring(0, dash).trim());
            int b = Integer.parseInt(text.substring(dash + 1).trim());
            return a <= b ? new IntRange(a, b) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A uniformly random whole number from min to max, both included. */
    public int roll() {
        // nextInt's upper bound is exclusive; a long bound keeps max = Integer.MAX_VALUE working.
        return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
    }
}
