/*
 * Computes the last element a stepped range actually reaches, using a floor-style modulo that
 * never returns a negative value for a positive divisor.
 */
package util.ranges;

public abstract class ProgressionUtilsKt {
    public static final int mod(int a, int b) {
        int mod = a % b;
        // Java's % keeps the dividend's sign, so a negative remainder is shifted by b; for
        // example, mod(-7, 3) gives -1 and then 2.
        return mod >= 0 ? mod : mod + b;
    }

    public static final int differenceModulo(int a, int b, int c) {
        // Both operands are reduced first, so the subtraction stays within (-c, c) and cannot
        // overflow.
        return mod(mod(a, c) - mod(b, c), c);
    }

    public static final long differenceModuloLong(long a, long b, long c) {
        return modLong(modLong(a, c) - modLong(b, c), c);
    }

    public static final long modLong(long a, long b) {
        long mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }

    public static final int getProgressionLastElement(int start, int endInclusive, int step) {
        if (step > 0) {
            // For example, start 1, end 10, step 4 gives differenceModulo(10, 1, 4) = 1, so the
            // last element is 9.
            return start >= endInclusive ? endInclusive : endInclusive - differenceModulo(endInclusive, start, step);
        } else if (step < 0) {
            // For example, start 10, end 1, step -4 gives 1 + differenceModulo(10, 1, 4) = 2.
            return start <= endInclusive ? endInclusive : endInclusive + differenceModulo(start, endInclusive, -step);
        } else {
            // A zero step has no last element.
            throw new IllegalArgumentException("Step is zero.");
        }
    }

    public static final long getProgressionLastElementLong(long start, long endInclusive, long step) {
        if (step > 0) {
            return start >= endInclusive ? endInclusive : endInclusive - differenceModuloLong(endInclusive, start, step);
        } else if (step < 0) {
            return start <= endInclusive ? endInclusive : endInclusive + differenceModuloLong(start, endInclusive, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }
}
