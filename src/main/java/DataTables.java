final class DataTables {
    // touch lines, goal lines and the halfway line
    public static int[] lineA = new int[] { 557, 21, 252, 21, 118, 313, 996, 313, 861, 21, 557, 21, 557, 313 };
    public static int[] lineF = new int[] { 204, 124, 189, 124, 172, 160, 189, 160, 189, 160, 189, 160, 189, 160 };
    // penalty areas
    public static int[] lineB = new int[] { 233, 64, 334, 64, 279, 237, 153, 237 };
    public static int[] lineC = new int[] { 881, 64, 779, 64, 834, 237, 960, 237 };
    // goal areas
    public static int[] lineD = new int[] { 214, 105, 250, 105, 217, 183, 177, 183 };
    public static int[] lineE = new int[] { 899, 105, 863, 105, 896, 183, 936, 183 };
    // centre circle, 4 corner arcs, 2 penalty arcs, then the centre and penalty spots
    public static int[] markingSizes = new int[] { 125, 78, 11, 5, 17, 11, 11, 5, 17, 11, 125, 78, 125, 78, 3, 2, 3, 2, 3, 2 };
    public static int[] markingPositions = new int[] { 557, 142, 252, 21, 118, 313, 861, 21, 996, 313, 272, 142, 841, 142,
            557, 142, 272, 142, 841, 142 };
    // start and extent of the 7 arcs
    public static int[] arcAngles = new int[] { 0, 360, 270, 90, 0, 90, 180, 90, 90, 90, 0, 0, 0, 0 };
    public static int[] netPositions = new int[] { 203, 110, 188, 146, 908, 110, 924, 146 };
}
