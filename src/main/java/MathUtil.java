/**
 * Static integer helpers for angles in 0 to 255, a linear congruential random generator, integer
 * square root and log2, and fixed-point segment intersection. atan2Angle reads atanTable, and
 * intersectSegments reads points and writes intersection, so the caller must fill these shared
 * arrays before using them.
 */
public final class MathUtil {
    /**
     * Creating any instance clears the shared static tables.
     */
    public MathUtil() {
        sinTable = null;
        atanTable = null;
    }

    public static int[] sinTable;

    /**
     * Read as unsigned bytes. Indices 0 to 511 hold per-octant ratio lookups, and 512 to 518 hold
     * the exact diagonals.
     */
    public static byte[] atanTable;

    private static long seed;

    public static int atan2Angle(int dy, int dx) {
        int angle = 0;
        // Any exception, for example when atanTable is not loaded, is swallowed, and the method
        // returns 0.
        try {
            // qmask selects a 64-entry block: +256 for negative dy, +128 for negative dx, and +64
            // when |dy| > |dx| and the two are swapped.
            int qmask = 0;

            if (dy < 0) {
                qmask = 256;
                dy = -dy;
            }
            if (dx < 0) {
                qmask |= 128;
                dx = -dx;
            }

            if (dy == dx) {
                angle = atanTable[512 + (qmask >> 6)] & 255;
            } else {
                if (dx < dy) {
                    qmask |= 64;
                    int tmp = dy;
                    dy = dx;
                    dx = tmp;
                }

                if (dx == 0) {
                    angle = atanTable[qmask] & 255;
                } else {
                    // The ratio is in 64ths, 0 to 63. For dy=-5, dx=2: qmask 256, the swap adds
                    // 64, dy=2, dx=5, ratio 128/5=25, index 345.
                    angle = atanTable[((dy << 6) / dx) + qmask] & 255;
                }
            }
        } catch (Exception ex) {
        }

        return angle;
    }

    public static int nextRandom() {
        // seed starts at 0 and is set only here, so every run gives the same sequence; the first
        // call gives 12345 >> 16 = 0. Results can be negative.
        seed = (seed * 1103515245L) + 12345L;
        return (int) (seed >> 16);
    }

    /**
     * Newton iteration starting from n, returning the last estimate before it stops falling. For
     * n=10 the estimates are 10, 5, 3, 3, giving 3. Zero or negative n gives 1.
     */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 1;
        }
        int v = n;
        int p;
        do {
            p = v;
            v = (v + n / v) >> 1;
        } while (v < p && v > 0);
        return p;
    }
    
    public static int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }
    
    public static int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }
    
    /**
     * Folds the gap around 256 steps: a=10, b=250 gives 240, then 255-240 = 15.
     */
    public static int angleDiff(int a, int b) {
        int diff;
        if ((diff = a - b) < 0) {
            diff = -diff;
        }
        if (diff > 128) {
            diff = 255 - diff;
        }
        return diff;
    }

    /**
     * True when val lies on the upward arc from lo to hi modulo 256. For lo=250, hi=5, val=2:
     * (2-250)&255 = 8 and (5-250)&255 = 11, so true.
     */
    public static boolean inRange(int val, int lo, int hi) {
        int d;
        return ((d = val - lo) & 255) >= 0 && (d & 0xFF) <= ((hi - lo) & 0xFF);
    }
    
    /**
     * Smallest i with 2^i >= n: 5 gives 3, 1 gives 0, negatives give 0, and zero gives -1. n above
     * 2^30 gives -1 because 1<<31 is negative.
     */
    public static int ceilLog2(int n) {
        if (n == 0) {
            return -1;
        }
        for (int i = 0; i < 32; i++) {
            if ((1 << i) >= n) {
                return i;
            }
        }
        return -1;
    }

    public static int abs(int a) {
        if (a > 0) {
            return a;
        }
        return -a;
    }

    /**
     * Entries 0 and 1 are the ends of segment A, and 2 and 3 are the ends of segment B, each as
     * {x, y}.
     */
    public static int[][] points;
    public static int[] intersection;

    public static boolean intersectSegments(boolean allowOutside) {
        int denom = ((points[3][0] - points[2][0]) * (points[0][1] - points[2][1]))
                - ((points[3][1] - points[2][1]) * (points[0][0] - points[2][0]));
        int numer = ((points[3][1] - points[2][1]) * (points[1][0] - points[0][0]))
                - ((points[3][0] - points[2][0]) * (points[1][1] - points[0][1]));

        // A zero divisor means the segments are parallel or degenerate, which counts as no
        // intersection.
        if (numer == 0) {
            return false;
        }

        // ua is the position along A in 8.8 fixed point. For A (0,0)-(10,0) and B (5,-5)-(5,5):
        // denom 50, numer 100, ua = 12800/100 = 128, giving the point (5, 0).
        int ua = (denom << 8) / numer;
        intersection[0] = points[0][0] + ((ua * (points[1][0] - points[0][0])) >> 8);
        intersection[1] = points[0][1] + ((ua * (points[1][1] - points[0][1])) >> 8);

        // Each coordinate must lie between the two ends of both segments, in either order.
        if (!allowOutside) {
            if (((intersection[0] < points[0][0] || intersection[0] > points[1][0]) && (intersection[0] > points[0][0] || intersection[0] < points[1][0]))
                    || ((intersection[1] < points[0][1] || intersection[1] > points[1][1]) && (intersection[1] > points[0][1] || intersection[1] < points[1][1]))
                    || ((intersection[0] < points[2][0] || intersection[0] > points[3][0]) && (intersection[0] > points[2][0] || intersection[0] < points[3][0]))
                    || ((intersection[1] < points[2][1] || intersection[1] > points[3][1]) && (intersection[1] > points[2][1] || intersection[1] < points[3][1]))) {
                return false;
            }
        }
        return true;
    }
}
