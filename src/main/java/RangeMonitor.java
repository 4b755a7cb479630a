/**
 * Runs a timed pick against target ranges. start stores the parameters, sets currentValue to a
 * random 0 to 99 and sets status 1; stop turns status 1 into 0. outcome then returns 0 while
 * status is 1 or 3, 2 if the stopped value lies inside any pair ranges[2i]..ranges[2i+1], and 1
 * otherwise.
 */
public final class RangeMonitor {
    public static int status;
    public static int margin;
    static long startTime;
    static long lastUpdate;
    static long accumulated;
    static long sweepTime;
    public static int[] ranges;
    public static int rangeCount;
    public static int currentValue;
    static boolean ready;
    public static int targetSize;

    public static void start(int count, int sweepTime, int margin, int targetSize) {
        rangeCount = count;
        RangeMonitor.sweepTime = sweepTime;
        RangeMonitor.margin = margin;
        RangeMonitor.targetSize = targetSize;

        // Java's % keeps the sign, so abs turns a result such as -37 into 37.
        currentValue = MathUtil.abs(MathUtil.nextRandom() % 100);
        status = 1;
        startTime = System.currentTimeMillis();

        accumulated = 0L;
        lastUpdate = 0L;
    }

    public static void stop() {
        if (status == 1) {
            status = 0;
        }
    }

    public static int outcome() {
        if (status == 0) {
            boolean found = false;
            for (int i = 0; i < rangeCount; i++) {
                if (currentValue >= ranges[i << 1]
                        && currentValue <= ranges[(i << 1) + 1]) {
                    found = true;
                    break;
                }
            }
            return found ? 2 : 1;
        }
        if (status == 1 || status == 3) {
            return 0;
        }
        return 1;
    }

    /**
     * Distance from currentValue to the nearest range edge it lies outside of, capped at 100; a
     * range that contains the value adds nothing.
     */
    public static int getDistance() {
        int result = 100;
        for (int i = 0; i < rangeCount; i++) {
            if (currentValue < ranges[i << 1]
                    && ranges[i << 1] - currentValue < result) {
                result = ranges[i << 1] - currentValue;
            }
            if (currentValue > ranges[(i << 1) + 1]
                    && currentValue - ranges[(i << 1) + 1] < result) {
                result = currentValue - ranges[(i << 1) + 1];
            }
        }
        return result;
    }
}
