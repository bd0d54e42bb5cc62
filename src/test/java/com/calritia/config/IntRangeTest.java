/*
 * Checks IntRange.parse: null gives back the fallback, a number or numeric text gives a one-value
 * range, and "a-b" text gives a range from a to b, with anything else giving null.
 */
package com.calritia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class IntRangeTest {

    @Test
    void parseReadsNumbersAndRangesAndRejectsEverythingElse() {
        IntRange fallback = new IntRange(1, 1);
        assertEquals(fallback, IntRange.parse(null, fallback));
        assertEquals(new IntRange(3, 3), IntRange.parse(3, fallback));
        // 2.7 is cut down to 2, not rounded.
        assertEquals(new IntRange(2, 2), IntRange.parse(2.7, fallback));
        assertEquals(new IntRange(-1, -1), IntRange.parse(" -1 ", fallback));
        assertEquals(new IntRange(4, 6), IntRange.parse("4-6", fallback));
        assertEquals(new IntRange(2, 5), IntRange.parse(" 2 - 5 ", fallback));
        // A leading dash is a sign, so "-2-3" reads as -2 to 3.
        assertEquals(new IntRange(-2, 3), IntRange.parse("-2-3", fallback));
        // These inputs fail with null, not with the fallback.
        for (Object bad : new Object[] {"6-4", "abc", "4-", "1-2-3", List.of(1)}) {
            assertNull(IntRange.parse(bad, fallback), String.valueOf(bad));
        }
    }
}
