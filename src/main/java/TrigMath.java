/*
 * Fixed-point trigonometry with 8 fractional bits. Angles are degrees << 8, so 92160 is a full
 * turn and 23040 a quarter turn. initTables must run first, because sin, cos and angleBetween read
 * the lookup tables loaded from sine.dat and atan.dat. polarPoint combines cos and sin into a step
 * of a given length.
 */
import java.util.Random;

public final class TrigMath {
    private static short[] sineTable;
    private static short[] atanTable;
    /**
     * Reseeded from the clock in initTables.
     */
    private static Random random = new Random();

    private TrigMath() {
    }

    public static final void initTables() {
        TrigMath.sineTable = Level.getShorts("sine.dat");
        TrigMath.atanTable = Level.getShorts("atan.dat");

        random.setSeed(System.currentTimeMillis()); 
    }

    /**
     * The arithmetic shift rounds down, so -1 gives -1 rather than 0.
     */
    public static final int fixedToInt(int fixed) {
        return fixed >> 8;  // division by 2^8
    }

    public static final int intToFixed(int raw) {
        return raw << 8;
    }

    /**
     * The result is the ratio with 8 fractional bits: 10 over 10 gives 256. Dividends of 2^23 or
     * more overflow in the shift, and a zero divisor throws.
     */
    public static final int fixedDivide(int dividend, int divisor) {
        return (dividend << 8) / divisor;
    }

    public static final int abs(int value) {
        if (value >= 0) 
            return value;
        else
        	return -value;
    }

    /**
     * Each loop adds or subtracts one turn at a time, so values far outside the range take many
     * steps.
     */
    public static final int normalizeAngle(int angle) {
        while(angle >= 92160) {
        	angle -= 92160;
        }
        while(angle < 0) {
        	angle += 92160;
        }
        return angle;
    }

    /**
     * maxExclusive must be positive; 0 makes % throw ArithmeticException.
     */
    public static final int randomInt(int maxExclusive) {
        int rnd = random.nextInt();  // unsigned shift keeps the value non-negative
        return (rnd >>> 1) % maxExclusive;
    }

    public static final int sin(int angle) {
        // Fractional degrees are dropped: angle 23167 (90 << 8 plus 127) reads entry 90.
        return sineTable[fixedToInt(normalizeAngle(angle))];
    }

    public static final int cos(int angle) {
        // Adding a quarter turn turns cosine into a shifted sine lookup.
        return sineTable[fixedToInt(normalizeAngle(angle + 23040))];
    }

    /**
     * Picks the octant from the signs and from which magnitude is larger, so the table is only
     * indexed by a ratio from 0 to 256. For example, dx 10 and dy 10 read atanTable[256], and dx
     * -5 with dy 0 returns 46080 - atanTable[0]. If both are zero the result is 0.
     */
    public static final int angleBetween(int dx, int dy) {
        int absX = abs(dx);
        int absY = abs(dy);
        if (absX == 0 && absY == 0) {
            return 0;
        } else if (dx >= 0) {
            if (dy >= 0) {
                if (absX >= absY) {
                    return atanTable[fixedDivide(absY, absX)];
                } else {
                    return 23040 - atanTable[fixedDivide(absX, absY)];
                }
            } else if (absX >= absY) {
                return 92160 - atanTable[fixedDivide(absY, absX)];
            } else {
                return 69120 + atanTable[fixedDivide(absX, absY)];
            }
        } else if (dy >= 0) {
            if (absX >= absY) {
                return 46080 - atanTable[fixedDivide(absY, absX)];
            } else {
                return 23040 + atanTable[fixedDivide(absX, absY)];
            }
        } else if (absX >= absY) {
            return 46080 + atanTable[fixedDivide(absY, absX)];
        } else {
            return 69120 - atanTable[fixedDivide(absX, absY)];
        }
    }

    /**
     * Each component is a table value times length, so the scale of the result follows the scale
     * of the table values.
     */
    public static final Point polarPoint(int angle, int length) {
        return new Point(cos(angle) * length, sin(angle) * length);
    }
}
