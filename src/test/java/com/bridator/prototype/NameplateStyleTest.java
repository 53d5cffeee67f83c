/*
 * Checks NameplateStyle.grade on both sides of every reputation threshold, including the int
 * extremes.
 */
package com.bridator.prototype;

import static com.bridator.prototype.NameplateStyle.grade;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameplateStyleTest {
    @Test public void gradeThresholds() {
        // Positive bands climb from grade 9 at 50000 to 14 at 1000000 and above. Below 50000 the
        // grade runs 0 (from 12000), 1, 2, 3 and 4 (0..999). Negatives run 5 to 8 in steps of
        // 4000, so -12000 and below give 8.
        int[][] cases = {{Integer.MAX_VALUE, 14}, {1000000, 14}, {999999, 13}, {750000, 13}, {749999, 12},
            {350000, 12}, {349999, 11}, {200000, 11}, {199999, 10}, {100000, 10}, {99999, 9}, {50000, 9},
            {49999, 0}, {12000, 0}, {11999, 1}, {8000, 1}, {7999, 2}, {4000, 2}, {3999, 3}, {1000, 3},
            {999, 4}, {0, 4}, {-1, 5}, {-3999, 5}, {-4000, 6}, {-7999, 6}, {-8000, 7}, {-11999, 7},
            {-12000, 8}, {Integer.MIN_VALUE, 8}};
        for (int[] c : cases) assertEquals("reputation " + c[0], c[1], grade(c[0]));
    }
}
