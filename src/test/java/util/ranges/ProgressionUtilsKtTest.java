/*
 * Checks the last element of an int or long progression, the non-negative mod that goes with it,
 * and the refusal of a zero step.
 */
package util.ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ProgressionUtilsKtTest {

    @Test
    public void lastElementIsTheLastValueReachedByTheStep() {
        // From 1 in steps of 4 the values are 1, 5 and 9. The next, 13, passes 10, so 9 is the
        // last.
        assertEquals(9, ProgressionUtilsKt.getProgressionLastElement(1, 10, 4));
        assertEquals(2, ProgressionUtilsKt.getProgressionLastElement(10, 1, -4));
        // The start, 5, is already past the end, 3, with a positive step, so the expected result
        // is the end itself.
        assertEquals(3, ProgressionUtilsKt.getProgressionLastElement(5, 3, 2));
        // Long.MIN_VALUE is even, so steps of 2 stay even and stop one short of Long.MAX_VALUE,
        // with no overflow.
        assertEquals(Long.MAX_VALUE - 1,
                ProgressionUtilsKt.getProgressionLastElementLong(Long.MIN_VALUE, Long.MAX_VALUE, 2));
        // The result is 2, not the -1 that Java's % operator would give.
        assertEquals(2, ProgressionUtilsKt.mod(-7, 3));
    }

    @Test
    public void zeroStepIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ProgressionUtilsKt.getProgressionLastElement(1, 2, 0));
        assertEquals("Step is zero.", e.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> ProgressionUtilsKt.getProgressionLastElementLong(1, 2, 0));
    }
}
