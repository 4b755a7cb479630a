/*
 * Builds and draws the match view, keeping all of its state in static fields. initStage loads
 * sprites, palettes, animation and ball-offset tables one stage per call, and loadTables binds the
 * pitch-line tables. Each update, updateCamera chooses a camera mode from GameFlags and eases the
 * viewport toward its target. It then projects players, ball, goal posts, referee and pitch
 * corners into screenPositions and files the visible ones into depthBuckets through drawOrder.
 * render reads those arrays to draw grass, lines, depth-sorted sprites, pointers, the HUD strip,
 * messages and a sliding message panel, so updateCamera must run first each frame. projectPoint
 * writes its result into the shared projected array, so callers read it before the next call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MatchScene
{
    /**
     * Height of the pitch viewport (172 after initStage); the rows from here down to screenHeight
     * (220) are the HUD strip.
     */
    private static int viewHeight;
    /**
     * Incremented once at the end of each render; drives pointer blinking by parity, the
     * every-12-frames clock refresh and the timing checks in state 1024.
     */
    private static int frameCounter;
    public static boolean isDirty;
    /**
     * Top-left of the viewport in projected screen space after smoothing; every world-space draw
     * subtracts these.
     */
    public static int cameraX;
    public static int cameraY;
    private static Image ballImage;
    /**
     * Polyline tables of x,y pairs already in projected space, drawn by drawPolyline with the
     * camera offset subtracted.
     */
    private static int[] pitchLineA;
    private static int[] pitchLineB;
    private static int[] pitchLineC;
    private static int[] pitchLineD;
    private static int[] pitchLineE;
    private static int[] pitchLineF;
    /**
     * Size pairs (width, height) per marking, indexed marking*2; the centres are in
     * markingPositions at the same indices.
     */
    private static int[] markingSizes;
    private static int[] markingPositions;
    /**
     * Start and extent angle pairs for the first seven markings, which render draws as arcs.
     */
    private static int[] arcAngles;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screen positions of the four pitch corners, projected once in stage 4 and copied into slots
     * 54-57 each update.
     */
    private static int[][] cornerPoints;
    private static Sprite grassDarkSprite;
    private static Sprite grassLightSprite;
    /**
     * Top row, in projected space, of each of the 24 grass bands; the gaps grow from 13 to 31 rows
     * further down the screen.
     */
    private static int[] stripeOffsets;
    private static int stripeHeight;
    /**
     * Horizontal repeat period of the stripe tile; render shifts the tile left by cameraX modulo
     * this value.
     */
    private static int stripeWrap;
    /**
     * Pitch coordinates of the four goal-post bases, two at y 0 and two at y 32015; each update
     * projects them into slots 49-52.
     */
    private static int[][] goalPosts = {
        {7447, 0}, {9495, 0}, {7447, 32015}, {9495, 32015}
    };
    private static Sprite netSprite;
    private static int netWidth;
    private static int netHeight;
    /**
     * Screen-space x,y pairs, one per net frame, that render uses to place the net sprite.
     */
    private static int[] netPositions;
    /**
     * Lead distances for the ball carrier: a third, a tenth and a sixth of screenWidth, set in
     * stage 6 (58, 17 and 29 for a 176-wide screen).
     */
    private static int leadOffsetLarge;
    private static int leadOffsetSmall;
    private static int leadOffsetMedium;
    /**
     * When false, updateCamera multiplies cameraSpeed by 8 before using it as the per-update step
     * limit; when true, the speed is used as it is.
     */
    private static boolean cameraEased;
    private static int cameraSpeed;
    /**
     * Selects how the target is found: 0 ball, 1 carrier or ball, 2 a followed array, 3 a fixed
     * point, 6 the aim point, 7 a pan, 8 a followed array offset along x.
     */
    private static int cameraMode;
    /**
     * Array whose [0] and [1] are followed in modes 2 and 8; it must be non-null whenever those
     * modes run.
     */
    private static int[] cameraTarget;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * -1 when a pan starts, then 1 or 0 for each leg, set when the pan reaches an end.
     */
    private static int panDirection;
    /**
     * When set, the target is held inside x 2560..15662 and y 0..32015 in pitch units before
     * projection.
     */
    private static boolean cameraClamped;
    /**
     * These two flags cross over: cameraUseX makes cameraX come from the raw cameraTargetY, and
     * cameraUseY makes cameraY come from the raw cameraTargetX, with no projection.
     */
    private static boolean cameraUseY;
    private static boolean cameraUseX;
    /**
     * One-shot flag; the next update snaps the smoothed position to the target instead of easing,
     * then clears it.
     */
    private static boolean cameraJump;
    /**
     * Camera position from the previous update, used as the base of the eased step.
     */
    private static int smoothX;
    private static int smoothY;
    /**
     * Output of projectPoint, overwritten by every call.
     */
    public static int[] projected = new int[2];
    /**
     * Chooses between two pitch-line colours.
     */
    public static int teamKit;
    private static Sprite pointerSprite;
    /**
     * Viewport x,y for the three pointer markers, written while render walks the depth buckets and
     * read after it; -999 in both means hidden.
     */
    private static short[] pointerPositions;
    /**
     * Per-marker toggle that alternates highlighted pointers between two draw states.
     */
    private static boolean[] pointerBlinks;
    private static TextBuffer clockText;
    private static TextBuffer scoreText;
    /**
     * Last score drawn; a change requests a HUD repaint on the next frame.
     */
    private static int homeScoreShown;
    private static int awayScoreShown;
    private static Sprite cardSprite;
    /**
     * Running offset from the right edge for card icons, reset to 3 each time the player row is
     * drawn.
     */
    private static int iconOffset;
    /**
     * Last team, shirt and stamina drawn; any change sets hudRedraw so the strip is repainted.
     */
    private static int lastTeam;
    private static int lastShirt;
    private static int lastStamina;
    /**
     * Request to clear and repaint the HUD strip; consumed at the start of the HUD drawing.
     */
    public static boolean hudRedraw;
    /**
     * True in the frame the strip was cleared; team names, scores, the name row and the stamina
     * bar are only drawn then.
     */
    private static boolean hudVisible;
    private static int hudY;
    private static int nameRowY;
    private static int staminaBarY;
    /**
     * Three ball-offset tables indexed by the low two bits of animInfo[anim][1]. Each holds a
     * little-endian 4-byte count followed by 8-byte records: the frame as an unsigned short, then
     * dx, dy and dz as signed shorts.
     */
    private static byte[][] ballData;
    /**
     * First index is the sprite set (0 from dg.spr, 1 from of.spr, 2 from gk.spr); the second
     * index is always 0.
     */
    private static Sprite[][] playerSprites;
    private static Sprite[] legSprites;
    public static int spriteFrameWidth;
    public static int spriteFrameHeight;
    /**
     * Seven bytes per animation. [0] is a bitmask whose set-bit count is the number of direction
     * parts, the low two bits of [1] pick the sprite and ball set, [2] equal to 1 means it loops,
     * [5] is ticks per frame and [6] is the frame count.
     */
    public static byte[][] animInfo;
    /**
     * Sprite frame numbers indexed [animation][direction 0-7][frame]; directions the file does not
     * supply stay null and selectFrame falls back to a neighbour.
     */
    public static short[][][] animFrames;
    /**
     * Per sprite set, maps each body frame to the leg frame drawn over it.
     */
    private static short[][] legFrames;
    private static int[] kitColorsA;
    private static int[] kitColorsB;
    /**
     * Five colours per team, rows 0 and 1, which stage 0 expands into the two kit palettes.
     */
    public static int[][] teamColors = new int[3][5];
    /**
     * Panel phases: 0 and 4 draw a one-pixel band with a sliding line, 1 and 3 grow and shrink the
     * band, 2 shows it in full, and 5 shows no panel. updateCamera advances the phase.
     */
    public static int panelPhase;
    /**
     * Panel bounds, captured from GameEngine.messageRect on the first tick of phase 0.
     */
    private static int panelTop;
    private static int panelWidth;
    private static int panelFullHeight;
    public static int panelY;
    public static int panelHeight;
    /**
     * Updates spent in the current phase; setPanelPhase sets -1 so that the next update counts it
     * as 0.
     */
    private static int panelTicks;
    /**
     * Countdown in phase 2 before the message scrolls or the panel starts closing.
     */
    private static int panelHold;
    public static boolean forceRedraw;
    public static int transitionFlag;
    /**
     * 58 screen slots: 0-21 players (team*11+slot), 44 ball shadow, 45 ball, 46-48 pointer
     * targets, 49-52 goal posts, 53 referee and 54-57 pitch corners.
     */
    private static int[][] screenPositions;
    /**
     * One row per visible entry: [type, team, index, slot]. Types are 0 player, 2 shadow, 3 ball,
     * 4-6 pointers, 7-10 nets, 12 referee and 13-16 corners.
     */
    private static int[][] drawOrder;
    private static int visibleCount;
    /**
     * One byte per two screen rows, holding a drawOrder row or -1; render draws the buckets in
     * index order.
     */
    private static byte[] depthBuckets;
    /**
     * Set in stage 0 as ((220+1)&~1)+40 >> 1 = 130, which leaves room for the pointer rows forced
     * past screenHeight.
     */
    private static int bucketCount;
    private static int[] sortKeys;

    /**
     * Shares the DataTables arrays by reference and then overwrites the arc start and extent of
     * markings 5 and 6 (pairs 10-11 and 12-13). Because the array is shared, DataTables.arcAngles
     * changes as well.
     */
    public static void loadTables()
    {
        netPositions = DataTables.netPositions;
        pitchLineA = DataTables.lineA;
        pitchLineB = DataTables.lineB;
        pitchLineC = DataTables.lineC;
        pitchLineD = DataTables.lineD;
        pitchLineE = DataTables.lineE;
        pitchLineF = DataTables.lineF;
        markingSizes = DataTables.markingSizes;
        markingPositions = DataTables.markingPositions;
        arcAngles = DataTables.arcAngles;

        arcAngles[12] = 143;
        arcAngles[13] = 101;
        arcAngles[10] = 294;
        arcAngles[11] = 105;
    }

    /**
     * Performs one loading stage per call; the caller steps through stages 0-4 and 6. Any
     * exception escaping the outer try sets GameScreen.stepFailed to 1. Failures in the first
     * switch are swallowed by the inner try without any flag.
     */
    public static void initStage(int stage) {
        try {
            screenWidth = 176;
            screenHeight = 220;
            viewHeight = 172;
            isDirty = true;

            try {
                switch (stage) {
                case 0:
                    byte[] data = ResourceLoader.readBytes("/pointers_newpal.bin");
                    // Palette byte size is a little-endian short at bytes 4-5. The palette count
                    // is the bytes after the 8-byte header divided by that size, with three bytes
                    // per colour. For example, a size of 48 with 152 bytes in total gives
                    // (152-8)/48 = 3 palettes of 16 colours.
                    int paletteSize = (data[4] & 0xff) | ((data[5] & 0xff) << 8);
                    int paletteCount = (data.length - 8) / paletteSize;
                    pointerSprite = Sprite.loadWithPalette("/pointers_new.spr", data, 8, paletteSize / 3, paletteCount, true);

                    pointerPositions = new short[6];
                    pointerBlinks = new boolean[3];

                    // The HUD text row starts on the last viewport row.
                    hudY = viewHeight - 1;
                    clockText = new TextBuffer(6, 1);
                    // Digits are later written at positions 0-2, 4 and 5, so the colon at index 3
                    // and the leading blank for minutes under 100 stay from this text.
                    clockText.append(" 00:00");
                    scoreText = new TextBuffer(2, 1);

                    cardSprite = Sprite.load("/mcards.spr");
                    // Name row sits above the bottom edge by the font height plus 8 rows; with a
                    // 10-pixel font it is 220-10-2-7+1 = 202, and the stamina bar is at 214.
                    nameRowY = (screenHeight - GameEngine.fontHeight(0) - 2) - 7 + 1;
                    staminaBarY = nameRowY + 12;
                    hudRedraw = true;
                    break;
                case 1:
                    // The panel starts in phase 5, where nothing is shown.
                    panelPhase = 5;
                    break;
                }
            } catch (Exception ex) {
            }

            switch (stage) {
            case 0:
                kitColorsA = new int[] {
                    16766881, 9002575, 12884600, 10859450
                };
                kitColorsB = new int[] {
                    15654246, 7820353, 2236962, 12679976
                };

                playerSprites = new Sprite[3][1];
                legSprites = new Sprite[2];

                // Ten colour groups for buildPalette: 0-4 take team colours, 5, 6 and 9 take kit
                // shades, and 7 and 8 are filled with constants; buildPalette advances one group
                // index per group.
                int[] colours = new int[10];
                colours[7] = 0;
                colours[8] = 3755075;

                colours[0] = teamColors[1][0];
                colours[1] = teamColors[1][1];
                colours[2] = teamColors[1][2];
                colours[3] = teamColors[1][3];
                colours[4] = teamColors[1][4];
                // Holds two 93-byte palettes back to back, home then away, each 31 RGB colours.
                byte[] buffer = new byte[186];

                colours[0] = teamColors[0][0];
                colours[1] = teamColors[0][1];
                colours[2] = teamColors[0][2];
                colours[3] = teamColors[0][3];
                colours[4] = teamColors[0][4];

                colours[5] = kitColorsA[2];
                colours[6] = kitColorsA[2];
                colours[9] = kitColorsB[2];

                // Home kit palette from team row 0.
                byte[] homePalette = buildPalette(colours);

                colours[0] = teamColors[1][0];
                colours[1] = teamColors[1][1];
                colours[2] = teamColors[1][2];
                colours[3] = teamColors[1][3];
                colours[4] = teamColors[1][4];

                colours[5] = kitColorsA[2];
                colours[6] = kitColorsA[2];
                colours[9] = kitColorsB[2];

                // Away kit palette from team row 1; groups 5, 6 and 9 are the same for both teams.
                byte[] awayPalette = buildPalette(colours);

                System.arraycopy(homePalette, 0, buffer, 0, 93);
                System.arraycopy(awayPalette, 0, buffer, 93, 93);

                int coloursPerPalette = 31;

                // All five sheets share the same two palettes, and render chooses one per draw
                // with the team bit.
                playerSprites[2][0] = Sprite.loadWithPalette("/gk.spr", buffer, 0, coloursPerPalette, 2, false);
                playerSprites[1][0] = Sprite.loadWithPalette("/of.spr", buffer, 0, coloursPerPalette, 2, false);
                playerSprites[0][0] = Sprite.loadWithPalette("/dg.spr", buffer, 0, coloursPerPalette, 2, false);
                legSprites[0] = Sprite.loadWithPalette("/legs_medium.spr", buffer, 0, coloursPerPalette, 2, false);
                legSprites[1] = Sprite.loadWithPalette("/legskin_medium.spr", buffer, 0, coloursPerPalette, 2, false);

                legFrames = new short[3][];
                legFrames[2] = ResourceLoader.loadShorts("/gkl");
                legFrames[1] = ResourceLoader.loadShorts("/ofl");
                legFrames[0] = ResourceLoader.loadShorts("/dgl");

                // The first goalkeeper frame's size is the margin used when culling players and
                // the referee against the viewport.
                spriteFrameWidth = playerSprites[2][0].frameWidth(0);
                spriteFrameHeight = playerSprites[2][0].frameHeight(0);

                System.gc();

                screenPositions = new int[58][2];
                drawOrder = new int[58][4];
                // (220 + 40) >> 1 = 130 buckets of two rows each.
                bucketCount = ((screenHeight + 1) & ~1) + 40 >> 1;
                depthBuckets = new byte[bucketCount];
                sortKeys = new int[58];
                break;
            case 1:
                grassDarkSprite = Sprite.load("/grassstripedark.png");
                grassLightSprite = Sprite.load("/grassstripelight.png");
                // The tile's height also serves as its horizontal repeat period.
                stripeWrap = stripeHeight = grassLightSprite.frameHeight(0);

                stripeOffsets = new int[24];
                stripeOffsets[0 ] = 0;
                stripeOffsets[1 ] = 13;
                stripeOffsets[2 ] = 28;
                stripeOffsets[3 ] = 42;
                stripeOffsets[4 ] = 57;
                stripeOffsets[5 ] = 73;
                stripeOffsets[6 ] = 89;
                stripeOffsets[7 ] = 105;
                stripeOffsets[8 ] = 122;
                stripeOffsets[9 ] = 139;
                stripeOffsets[10] = 158;
                stripeOffsets[11] = 177;
                stripeOffsets[12] = 196;
                stripeOffsets[13] = 218;
                stripeOffsets[14] = 239;
                stripeOffsets[15] = 261;
                stripeOffsets[16] = 285;
                stripeOffsets[17] = 309;
                stripeOffsets[18] = 335;
                stripeOffsets[19] = 361;
                stripeOffsets[20] = 389;
                stripeOffsets[21] = 418;
                stripeOffsets[22] = 448;
                stripeOffsets[23] = 479;
                break;
            case 2:
                netSprite = Sprite.load("/net_multibox_new_lowheap.spr");
                netWidth = netSprite.frameWidth(0);
                netHeight = netSprite.frameHeight(0);
                System.gc();

                ballImage = ResourceLoader.loadImage("/sfball.png");
                ballData = new byte[3][];
                ballData[2] = ResourceLoader.readBytes("/ball_data_goalkeeper.bin");
                ballData[0] = ResourceLoader.readBytes("/ball_data_common.bin");
                ballData[1] = ResourceLoader.readBytes("/ball_data_outfield.bin");
                break;
            case 3:
                String fileName = "/players.anim";
                int frameCount = 0;
                int extraCount = 0;
                int pos = 0;
                // players.anim has a 4-byte header whose byte 3 is the version. From version 2 on,
                // byte 4 holds flags: bit 0 means single-byte frame numbers, bit 1 means extra
                // bytes per part, and bit 2 means one frame count per animation instead of one per
                // part.
                byte[] animData = ResourceLoader.readResource(fileName, ResourceLoader.resourceSize(fileName));
                pos += 4;

                boolean singleByteFrames = false;
                boolean hasExtraData = true;
                boolean sharedFrameCount = false;
                int version = animData[3] & 0xff;
                if (version >= 2) {
                    pos++;
                    int flags = animData[4] & 0xff;
                    singleByteFrames = (flags & 1) != 0;
                    hasExtraData = (flags & 2) != 0;
                    sharedFrameCount = (flags & 4) != 0;
                }

                // The animation count is a little-endian short.
                int animCount = ((animData[pos++] & 0xff) | ((animData[pos++] & 0xff) << 8));
                animInfo = new byte[animCount][7];
                animFrames = new short[animCount][8][];

                pos += 2;

                // Skips animCount two-byte entries, the same as advancing pos by 2*animCount.
                for (int anim = 0; anim < animCount; anim++) {
                    pos += 2;
                }

                pos += 2;

                int anim = 0;
                while (anim < animCount) {
                    // Copies header bytes 0-5; byte 6 is the frame count, filled below.
                    for (int field = 0; field < 7; field++) {
                        if (field != 6) {
                            animInfo[anim][field] = animData[pos++];
                        }
                    }
                    // With a shared count, the two-byte count comes once, after the header.
                    if (sharedFrameCount) {
                        frameCount = (animData[pos++] & 0xff);
                        frameCount |= ((animData[pos++] & 0xff) << 8);
                        animInfo[anim][6] = (byte) frameCount;
                    }

                    // one part per bit set in the first header byte
                    int partCount = 0;
                    // bits &= bits - 1 clears the lowest set bit on each pass, so the loop counts
                    // set bits; 0x05 gives 2 parts.
                    for (int bits = animInfo[anim][0] & 0xff; bits != 0; bits &= bits - 1) {
                        partCount++;
                    }

                    for (int part = 0; part < partCount; part++) {
                        // Each part names the direction slot 0-7 it fills in animFrames.
                        int direction = animData[pos++] & 0xff;

                        if (!sharedFrameCount) {
                            frameCount = (animData[pos++] & 0xff);
                            frameCount |= ((animData[pos++] & 0xff) << 8);
                            // Only the first part's count is kept as the animation's frame count.
                            if (part == 0) {
                                animInfo[anim][6] = (byte) frameCount;
                            }
                        }

                        if (hasExtraData) {
                            extraCount = animData[pos++] & 0xff;
                            extraCount |= ((animData[pos++] & 0xff) << 8);
                        }
                        // Frame numbers are little-endian; bytes 0x34 0x12 give 0x1234, and in
                        // single-byte mode the high byte is taken as 0.
                        animFrames[anim][direction] = new short[frameCount];
                        for (int frame = 0; frame < frameCount; frame++) {
                            int low = animData[pos++] & 0xff;
                            int high;
                            if (singleByteFrames) {
                                high = 0;
                            }
                            else {
                                high = animData[pos++] & 0xff;
                            }
                            animFrames[anim][direction][frame] = (short) ((high << 8) | low);
                        }

                        // Trailing extra bytes are skipped one at a time without being read.
                        if (hasExtraData) {
                            for (int skip = 0; skip < extraCount; skip++) {
                                pos++;
                            }
                        }
                    }

                    anim++;
                }

                // A positive [3] is replaced by [4] minus [3]; for example, 2 and 7 give 5.
                for (int i = 0; i < animCount; i++)
                    if (animInfo[i][3] > 0) {
                        animInfo[i][3] = (byte) (animInfo[i][4] - animInfo[i][3]);
                    }
                break;
            case 4:
                // The pitch spans x 0..16942 and y 0..32015. The corners are projected once here
                // without the camera, and updateCamera subtracts the camera each frame.
                cornerPoints = new int[4][2];
                projectPoint(0, 0, 0);
                cornerPoints[0][0] = projected[0];
                cornerPoints[0][1] = projected[1];

                projectPoint(0, 32015, 0);
                cornerPoints[1][0] = projected[0];
                cornerPoints[1][1] = projected[1];

                projectPoint(16942, 0, 0);
                cornerPoints[2][0] = projected[0];
                cornerPoints[2][1] = projected[1];

                projectPoint(16942, 32015, 0);
                cornerPoints[3][0] = projected[0];
                cornerPoints[3][1] = projected[1];
                break;
            case 6:
                // 176/3 = 58, 176/10 = 17 and 176/6 = 29 pixels.
                leadOffsetLarge = screenWidth / 3;
                leadOffsetSmall = screenWidth / 10;
                leadOffsetMedium = screenWidth / 6;
                isDirty = true;
                break;
            }

            System.gc();
        } catch (Exception ex) {
            GameScreen.stepFailed = 1;
        }
    }

    /**
     * Drops the references to the loaded sprites, tables and buffers and requests garbage
     * collection. updateCamera and render dereference these arrays, so initStage has to run again
     * before the next frame.
     */
    public static void releaseResources()
    {
        try {
            grassDarkSprite = null;
            grassLightSprite = null;
            stripeOffsets = null;
            playerSprites = null;
            legSprites = null;
            screenPositions = null;
            drawOrder = null;
            depthBuckets = null;
            sortKeys = null;
            pointerSprite = null;
            pointerPositions = null;
            clockText = null;
            scoreText = null;
            cardSprite = null;
            ballImage = null;
            ballData = null;
            netSprite = null;

            System.gc();
        } catch (Exception ex) {
            GameScreen.stepFailed = 1;
        }
    }

    /**
     * Runs once per update before render. It picks the camera mode from GameFlags, turns the
     * target into an eased viewport position, and places the ball on any player carrying it. It
     * then projects every drawable into screenPositions, culls them into drawOrder, files them
     * into depthBuckets, and times the panel phase.
     */
    public static void updateCamera()
    {
        // Clears ball slot 13 at the start of every update.
        MapData.ball[13] = 0;

        // Per-update defaults; the cases below override them. cameraMode itself is not reset, so a
        // case that sets nothing keeps the previous mode.
        cameraUseY = false;
        cameraUseX = false;
        cameraSpeed = 7;
        cameraEased = false;
        switch (GameFlags.state) {
        case 1:
            switch (GameFlags.subState) {
            case 1:
                // Guarded on the mode so the target and clamp are set only when the mode is
                // entered.
                if (cameraMode != 2) {
                    cameraMode = 2;
                    cameraTarget = MapData.players[0][0];
                    cameraClamped = false;
                }
                break;
            case 2:
                if (GameFlags.period == 0) {
                    cameraMode = 3;
                    cameraTargetX = 8471;
                    cameraTargetY = 8003;
                } else {
                    cameraMode = 0;
                }
                break;
            case 4:
            case 8:
                cameraMode = 0;
                break;
            case 512:
                if (cameraMode != 8) {
                    cameraMode = 8;
                    cameraTarget = MapData.players[GameFlags.focusTeam][GameFlags.focusPlayer];
                    cameraClamped = false;
                }
                break;
            case 16777216:
            case 33554432:
                // Also compares the target, so a change of camera official retargets and snaps
                // even while already in mode 2.
                if (cameraMode != 2 || cameraTarget != MapData.officials[MapData.cameraOfficial]) {
                    cameraMode = 2;
                    cameraTarget = MapData.officials[MapData.cameraOfficial];
                    cameraJump = true;
                    cameraClamped = false;
                }
                break;
            case 67108864:
                if (cameraMode != 0) {
                    cameraMode = 0;
                    cameraJump = true;
                }
                break;
            }
            break;

        case 2:
            if (GameFlags.gameMode == 5 || GameFlags.gameMode == 2) {
                cameraMode = 0;
                cameraClamped = true;
                break;
            }
            // When the flag test passes but ball[3] is under 128, the break leaves the previous
            // mode in place.
            if ((MapData.ball[10] & 0x2000) != 0 && (MapData.ball[10] & 0x10000) == 0) {
                if (MapData.ball[3] >= 128) {
                    cameraMode = 2;
                    cameraTarget = MapData.lostBallTarget;
                }
                break;
            }
            if (GameFlags.chaser != null && (MapData.ball[10] & 0x20) != 0 && (MapData.ball[10] & 0x400) == 0) {
                if (MapData.ball[3] >= 128) {
                    cameraMode = 2;
                    cameraTarget = GameFlags.chaser;
                }
                break;
            }
            cameraMode = 1;
            cameraClamped = true;
            break;

        case 16:
        case 2048:
        case 4096:
            if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2) {
                cameraMode = 2;
                cameraTarget = GameFlags.kicker;
            }
            break;

        case 32:
        case 8192:
            if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2) {
                if (GameFlags.isAiming()) {
                    if (GameFlags.aimPoint != null) {
                        cameraMode = 6;
                    }
                } else {
                    cameraMode = 2;
                    cameraTarget = GameFlags.receiverA;
                }
            }
            break;

        case 64:
            if (GameFlags.subState == 524288) {
                if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2) {
                    cameraMode = 2;
                    cameraTarget = GameFlags.kicker;
                }
            } else if (GameFlags.subState == 262144) {
                if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2) {
                    cameraMode = 2;
                    cameraTarget = GameFlags.receiverA;
                }
            }
            break;

        // Pan set-up runs once, on entry: target x is -64 and y is screenWidth, both axes are raw
        // screen values, and the speed is 12 with easing.
        case 128:
            if (cameraMode != 7) {
                panDirection = -1;
                cameraTargetX = -64;
                cameraTargetY = screenWidth;

                cameraUseY = true;
                cameraUseX = true;
                cameraClamped = false;
                cameraSpeed = 12;
                cameraEased = true;
                cameraMode = 7;
            }
            break;

        case 1024:
            // On frame 1 the camera jumps to the fixed point (8471, 16007). After frame 22 it
            // follows the aim point or the penalty taker, depending on subState and the kicker's
            // slot 22.
            if (frameCounter == 1) {
                cameraMode = 3;
                cameraJump = true;
                cameraTargetX = 8471;
                cameraTargetY = 16007;
                break;
            }

            if (frameCounter > 22) {
                if ((GameFlags.subState & 0x6000) != 0) {
                    if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2) {
                        if (GameFlags.kicker[22] == 12) {
                            if (GameFlags.aimPoint != null) {
                                cameraMode = 6;
                            }
                        }
                        else if (GameFlags.shootoutRound == 0 && GameFlags.aimPoint != null) {
                            cameraMode = 2;
                            cameraTarget = GameFlags.penaltyTaker;
                        }
                    }
                } else {
                    cameraMode = 0;
                }
            }

            break;

        default:
            cameraMode = 0;
            break;
        }

        switch (cameraMode) {
        default:
            break;

        case 0:
            // A ball whose y is outside -768..32783 leaves the previous target unchanged.
            if (MapData.ball[1] > -768 && MapData.ball[1] < 32783)
            {
                cameraTargetX = MapData.ball[0];
                cameraTargetY = MapData.ball[1];
            }
            break;

        case 1:
            // The active player wins when it is the carrier; otherwise the carrier is followed,
            // and the ball is the last resort.
            if ((MapData.ball[10] & 0x80) != 0 && MapData.ballCarrier != null && MapData.activePlayer != null && MapData.ballCarrier == MapData.activePlayer)
            {
                cameraTargetX = MapData.activePlayer[0];
                cameraTargetY = MapData.activePlayer[1];
            }
            else if (MapData.ballCarrier != null && (MapData.ball[10] & 0x80) != 0)
            {
                cameraTargetX = MapData.ballCarrier[0];
                cameraTargetY = MapData.ballCarrier[1];
            }
            else if (MapData.ball[1] > -768 && MapData.ball[1] < 32783)
            {
                cameraTargetX = MapData.ball[0];
                cameraTargetY = MapData.ball[1];
            }
            break;

        case 2:
            // Follows the array's live coordinates, so the camera moves with it each update.
            cameraTargetX = cameraTarget[0];
            cameraTargetY = cameraTarget[1];
            cameraUseY = false;
            cameraUseX = false;
            break;

        case 6:
            cameraTargetX = GameFlags.aimPoint[0];
            cameraTargetY = GameFlags.aimPoint[1];
            break;

        case 7:
            // The pan treats cameraTargetX as a screen row: -64 + 110 = 46. It heads to
            // cameraTargetY 32015 until panDirection is set, and then moves at speed 4.
            cameraTargetX = -64 + (screenHeight >> 1);
            cameraUseY = true;
            cameraEased = true;
            if (panDirection >= 0)
                cameraSpeed = 4;
            else
                cameraTargetY = 32015;
            projectPoint(cameraTargetX, cameraTargetY, 0);
            int targetScreenY = !cameraUseY ? (projected[1] - (screenHeight >> 1)) : cameraTargetX - (screenHeight >> 1);
            int targetScreenX = !cameraUseX ? (projected[0] - (screenWidth >> 1)) : cameraTargetY - (screenWidth >> 1);
            // Arrival means the camera is within 5 pixels of the target on both axes.
            boolean arrived = (cameraX >= targetScreenX - 5 && cameraX <= targetScreenX + 5 && cameraY >= targetScreenY - 5 && cameraY <= targetScreenY + 5);
            if (arrived) {
                // pan has reached its end: turn around
                if (cameraX < 280 && panDirection != 1) {
                    panDirection = 1;
                    cameraTargetY = 32015;
                }
                if (cameraX > 280 && panDirection != 0) {
                    panDirection = 0;
                    cameraTargetY = 0;
                }
                cameraTargetX = -64;
                cameraUseY = true;
                cameraSpeed = 3;
            }
            break;

        case 8:
            // The followed point is shifted 768 pitch units toward lower x.
            cameraTargetX = cameraTarget[0] - 768;
            cameraTargetY = cameraTarget[1];
            cameraUseY = false;
            cameraUseX = false;
            break;
        }

        // Keeps the target inside x 2560..15662 and y 0..32015 in pitch units.
        if (cameraClamped) {
            if (cameraTargetX < 2560)
                cameraTargetX = 2560;

            if (cameraTargetX > 15662)
                cameraTargetX = 15662;

            if (cameraTargetY < 0)
                cameraTargetY = 0;

            if (cameraTargetY > 32015)
                cameraTargetY = 32015;
        }

        // projected now holds the target on screen, and the lead offsets below shift projected[0].
        projectPoint(cameraTargetX, cameraTargetY, 0);

        // lead the camera ahead of the ball carrier
        if (cameraMode == 1 && (MapData.ball[10] & 0x80) != 0 && MapData.ballCarrier != null &&
            (MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2)
        {
            // Headings strictly between 64 and 192 count as inner and headings outside 64..192 as
            // outer; exactly 64 or 192 is neither. Bit 0 of the human team's teamInfo decides the
            // sign of the lead, and a carrier whose [22] is 85 gets no small lead.
            boolean innerHeading = false;
            boolean outerHeading = false;
            int heading;
            if ((heading = MapData.ballCarrier[17]) <= 192 && heading >= 64) {
                if (heading < 192 && heading > 64)
                    innerHeading = true;
            } else
                outerHeading = true;
            if ((MapData.teamInfo[GameFlags.humanTeam][0] & 1) == 1) {
                if (innerHeading)
                    projected[0] -= leadOffsetLarge;
                else
                if (outerHeading && MapData.ballCarrier[22] != 85)
                    projected[0] -= leadOffsetSmall;
            } else
            if (innerHeading && MapData.ballCarrier[22] != 85)
                projected[0] += leadOffsetSmall;
            else
            if (outerHeading)
                projected[0] += leadOffsetLarge;
        } else
        if ((MapData.ball[10] & 0x80) != 0 && (MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 0 &&
                MapData.ballCarrier != null)
        {
            int heading;
            if ((heading = MapData.ballCarrier[17]) <= 192 && heading >= 64) {
                if (heading < 192 && heading > 64)
                    projected[0] -= leadOffsetMedium;
            } else
                projected[0] += leadOffsetMedium;
        }

        // Centres the viewport on the target: x minus 88 and y minus 86, or raw target values for
        // the axes flagged to use them.
        if (!cameraUseX)
            cameraX = projected[0] - (screenWidth >> 1);
        else
            cameraX = cameraTargetY - (screenWidth >> 1);

        if (!cameraUseY)
            cameraY = projected[1] - (viewHeight >> 1);
        else
            cameraY = cameraTargetX - (viewHeight >> 1);

        // Only x is held at 0 or more; cameraY may become negative.
        if (cameraX < 0)
            cameraX = 0;

        // Deltas are kept in 8.8 fixed point. A 40-pixel gap becomes 10240, and dividing by 6
        // gives 1706, which is a 6-pixel step once shifted back.
        int deltaX = (cameraX - smoothX) << 8;
        int deltaY = (cameraY - smoothY) << 8;

        if (!cameraJump) {
            // When the ball-flag test holds, the camera closes a quarter of the gap per update
            // instead of a sixth.
            if ((MapData.ball[10] & 0x20) != 0 && (MapData.ball[10] & 0x400) == 0 ||
                ((MapData.ball[10] & 0x40) != 0 | (MapData.ball[10] & 0x2000) != 0))
                {
                    deltaX /= 4;
                    deltaY /= 4;
                } else {
                    deltaX /= 6;
                    deltaY /= 6;
                }

            // With the default speed of 7 and no easing, the step limit is 56 pixels per update
            // (14336 in 8.8).
            if (!cameraEased)
                cameraSpeed <<= 3;
            if (deltaX > cameraSpeed << 8)
                deltaX = cameraSpeed << 8;
            if (deltaY > cameraSpeed << 8)
                deltaY = cameraSpeed << 8;
            if (deltaX < -cameraSpeed << 8)
                deltaX = -cameraSpeed << 8;
            if (deltaY < -cameraSpeed << 8)
                deltaY = -cameraSpeed << 8;

            // An arithmetic shift rounds down. A +1-pixel gap gives 42 >> 8 = 0, so there is no
            // move, while a -1 gap gives -42 >> 8 = -1.
            cameraX = smoothX + (deltaX >> 8);
            cameraY = smoothY + (deltaY >> 8);
            smoothX = cameraX;
            smoothY = cameraY;
        } else {
            // Jump: the smoothed position takes the target directly and no easing is applied.
            cameraJump = false;
            smoothX = cameraX;
            smoothY = cameraY;
        }

        // Pointer slots start hidden at -999 and are only filled when a matching player is found
        // below.
        screenPositions[46][0] = -999;
        screenPositions[46][1] = -999;
        screenPositions[47][0] = -999;
        screenPositions[47][1] = -999;
        screenPositions[48][0] = -999;
        screenPositions[48][1] = -999;

        for (int team = 0; team < 2; team++)
            for (int slot = 0; slot < 11; slot++) {
                int player[] = MapData.players[team][slot];
                // Skips team 1's outfield slots in gameMode 2, and any player whose [43] is 2
                // unless its [22] is 75.
                if (GameFlags.gameMode == 2 && team == 1 && slot > 0 || player[43] == 2 && player[22] != 75)
                    continue;
                // A player with this flag has the ball, so it is advanced here and the ball is
                // placed from the frame it will show. The visibility pass below does not advance
                // these players again, so each player advances once per update.
                if ((player[10] & 0x2000) != 0) {
                    advanceAnimation(player);
                    int ballSet = animInfo[player[51]][1] & 3;
                    int frame = selectFrame(player);

                    // The entry count is a little-endian int at the start of the chosen table.
                    int entryCount = (ballData[ballSet][0] & 0xff)
                        | ((ballData[ballSet][1] & 0xff) << 8)
                        | ((ballData[ballSet][2] & 0xff) << 16)
                        | ((ballData[ballSet][3] & 0xff) << 24);
                    // place the ball relative to the player for the matching frame
                    for (int entry = 0; entry < entryCount; entry++)
                    {
                        // Records start after the 4-byte count and are 8 bytes each, so entry 2
                        // starts at byte 20.
                        int offset = 4 + (entry << 3);
                        int entryFrame = ((ballData[ballSet][offset + 1] & 0xff) << 8) | (ballData[ballSet][offset] & 0xff);
                        // There is no break, so when several records share a frame the last one
                        // decides the ball offset.
                        if (entryFrame == frame)
                        {
                            short offsetX = (short) (((ballData[ballSet][offset + 3] & 0xff) << 8) | (ballData[ballSet][offset + 2] & 0xff));
                            short offsetY = (short) (((ballData[ballSet][offset + 5] & 0xff) << 8) | (ballData[ballSet][offset + 4] & 0xff));
                            short offsetZ = (short) (((ballData[ballSet][offset + 7] & 0xff) << 8) | (ballData[ballSet][offset + 6] & 0xff));

                            MapData.ball[0] = player[0] + offsetX;
                            MapData.ball[1] = player[1] + offsetY;
                            MapData.ball[2] = player[2] + offsetZ;
                        }
                    }
                }

                projectPoint(player[0], player[1], player[2]);
                screenPositions[team * 11 + slot][0] = projected[0];
                screenPositions[team * 11 + slot][1] = projected[1];
                // The depth key lifts by height, z * -2384 >> 16; for example, z 1000 gives -37
                // rows.
                sortKeys[team * 11 + slot] = screenPositions[team * 11 + slot][1] + ((player[2] * -2384) >> 16);
                // Only the team whose teamInfo[0] has bit 1 set gets pointer slots.
                if ((MapData.teamInfo[team][0] & 2) != 2)
                    continue;
                if (player == MapData.activePlayer || ((GameFlags.state == 256 || GameFlags.state == 16384) && slot == 0) ||
                    player == GameFlags.kicker && (GameFlags.state & 0x2000) != 0)
                {
                    projectPoint(player[0], player[1], player[2]);
                    screenPositions[46][0] = projected[0];
                    screenPositions[46][1] = projected[1];
                    sortKeys[46] = screenPositions[46][1];
                } else
                if (player == GameFlags.receiverA || player == GameFlags.receiverAlt)
                {
                    projectPoint(player[0], player[1], player[2]);
                    screenPositions[47][0] = projected[0];
                    screenPositions[47][1] = projected[1];
                    sortKeys[47] = screenPositions[47][1];
                } else
                if (player == GameFlags.receiverB || player == GameFlags.chaser || player == GameFlags.markedPlayer)
                {
                    projectPoint(player[0], player[1], player[2]);
                    screenPositions[48][0] = projected[0];
                    screenPositions[48][1] = projected[1];
                    sortKeys[48] = screenPositions[48][1];
                }
            }

        // Slot 44 is the ball's ground shadow at z 0 and slot 45 is the ball at its height.
        projectPoint(MapData.ball[0], MapData.ball[1], 0);
        screenPositions[44][0] = projected[0];
        screenPositions[44][1] = projected[1];
        sortKeys[44] = screenPositions[22][1];
        projectPoint(MapData.ball[0], MapData.ball[1], MapData.ball[2]);
        screenPositions[45][0] = projected[0];
        screenPositions[45][1] = projected[1];
        sortKeys[45] = sortKeys[44];

        if (GameFlags.state == 4 && (MapData.ball[10] & 0x100) == 0) {
            sortKeys[45] -= 10;
        }

        // Posts 0 and 2 share x 7447, and their sort key moves 10 rows one way or the other
        // depending on ball flag 0x100.
        for (int post = 0; post < 4; post++) {
            projectPoint(goalPosts[post][0], goalPosts[post][1], 0);
            screenPositions[post + 49][0] = projected[0];
            screenPositions[post + 49][1] = projected[1];
            sortKeys[post + 49] = screenPositions[post + 49][1];

            boolean nearPost = (post == 0 || post == 2);
            if (nearPost) {
                if ((MapData.ball[10] & 0x100) == 0)
                    sortKeys[post + 49] += 10;
                else
                    sortKeys[post + 49] -= 10;
            }
        }

        // Slot 53 is filled only when the referee exists and its [22] is nonzero; otherwise it
        // keeps the last values.
        if (MapData.officials[MapData.referee] != null &&
            MapData.officials[MapData.referee][22] != 0
        ) {
            projectPoint(MapData.officials[MapData.referee][0], MapData.officials[MapData.referee][1], MapData.officials[MapData.referee][2]);
            screenPositions[53][0] = projected[0];
            screenPositions[53][1] = projected[1];
            sortKeys[53] = screenPositions[53][1] + ((MapData.officials[MapData.referee][2] * -2384) >> 16);
        }

        for (int corner = 0; corner < 4; corner++) {
            screenPositions[corner + 54][0] = cornerPoints[corner][0];
            screenPositions[corner + 54][1] = cornerPoints[corner][1];
            sortKeys[corner + 54] = screenPositions[corner + 54][1];
        }

        // Converts every slot from projected space to viewport space.
        for (int i = 0; i < 58; i++) {
            screenPositions[i][0] -= cameraX;
            screenPositions[i][1] -= cameraY;
        }

        visibleCount = 0;
        // Players and the referee are kept within one sprite frame of the viewport and posts
        // within one net size. Corners must be strictly inside the viewport. Slots 44-48 are
        // always kept.
        for (int i = 0; i < 58; i++)
            if ((i < 22 || i == 53) && screenPositions[i][0] > -spriteFrameWidth && screenPositions[i][0] < screenWidth + spriteFrameWidth &&
                screenPositions[i][1] > -spriteFrameHeight && screenPositions[i][1] < viewHeight + spriteFrameHeight ||
                    i >= 49 && i < 53 && screenPositions[i][0] > -netWidth && screenPositions[i][0] < screenWidth + netWidth &&
                    screenPositions[i][1] > -netHeight && screenPositions[i][1] < viewHeight + netHeight ||
                        i >= 54 && i < 58 && screenPositions[i][0] > 0 &&
                        screenPositions[i][0] < screenWidth && screenPositions[i][1] > 0 && screenPositions[i][1] < viewHeight ||
                            i >= 44 && i < 46 || i >= 46 && i < 49)
            {
                if (i < 22) {
                    drawOrder[visibleCount][0] = 0;
                    drawOrder[visibleCount][1] = i / 11;
                    // (i - team*11) % 11 recovers the slot from the player index.
                    drawOrder[visibleCount][2] = (i - (i / 11) * 11) % 11;
                    // Players without the ball advance their animation only when visible, so
                    // off-screen ones stay frozen.
                    if ((MapData.players[drawOrder[visibleCount][1]][drawOrder[visibleCount][2]][10] & 0x2000) == 0)
                        advanceAnimation(MapData.players[drawOrder[visibleCount][1]][drawOrder[visibleCount][2]]);
                } else
                if (i == 44)
                    drawOrder[visibleCount][0] = 2;
                else
                if (i == 45)
                    drawOrder[visibleCount][0] = 3;
                else
                if (i == 46)
                    drawOrder[visibleCount][0] = 4;
                else
                if (i == 47)
                    drawOrder[visibleCount][0] = 5;
                else
                if (i == 48)
                    drawOrder[visibleCount][0] = 6;
                else
                if (i < 53)
                    drawOrder[visibleCount][0] = (i - 49) + 7;
                else
                if (i == 53) {
                    drawOrder[visibleCount][0] = 12;
                    // For the referee, the team field holds the attacking team and the index field
                    // holds official[13].
                    drawOrder[visibleCount][1] = GameFlags.attackingTeam();
                    drawOrder[visibleCount][2] = MapData.officials[MapData.referee][13];
                } else
                if (i < 58)
                    drawOrder[visibleCount][0] = 13 + (i - 54);
                // Column 3 keeps the slot number, so render can read screenPositions for the
                // entry.
                drawOrder[visibleCount][3] = i;
                visibleCount++;
            }

        // Every bucket is cleared to -1 before refilling, since empty buckets are skipped by
        // render.
        for (int i = 0; i < bucketCount; i++) {
            depthBuckets[i] = -1;
        }

        // sort visible entries into depth buckets by screen row
        for (byte entry = 0; entry < visibleCount; entry++) {
            int depth = screenPositions[drawOrder[entry][3]][1];
            if (depth > screenHeight)
                depth = screenHeight;
            if (drawOrder[entry][0] == 4)
                depth = screenHeight + 39;
            else
            if (drawOrder[entry][0] == 5)
                depth = screenHeight + 38;
            else
            if (drawOrder[entry][0] == 6)
                depth = screenHeight + 37;
            int bucket = depth >> 1;
            if (bucket < 0)
                bucket = 0;
            if (bucket < bucketCount) {
                for (; depthBuckets[bucket] >= 0; bucket = depth < screenHeight >> 2 ? bucket + 1 : bucket - 1);
                depthBuckets[bucket] = entry;
            }
        }

        // In tutorial mode the hold is reset to 2 each update, so its decrement only reaches 1 and
        // phase 2 is not left here.
        if (panelPhase == 2 && GameFlags.gameMode == 5) {
            panelHold = 2;
        }

        // Phases other than 2 and 5 advance once panelTicks exceeds 4. Phase 2 advances only when
        // its hold runs out, and --panelHold is only evaluated when the first clause fails. Before
        // phase 2 closes, each remaining scroll step of the message restarts the hold at 20.
        if (panelPhase != 5 && panelPhase != 2 && panelTicks > 4 || --panelHold <= 0 && panelPhase == 2 && panelTicks > 4) {
            if (panelPhase == 2 && GameEngine.scrollPos + GameEngine.scrollStep < GameEngine.scrollLimit) {
                GameEngine.scrollPos += GameEngine.scrollStep;
                panelHold = 20;
                panelTicks = 0;
                return;
            }

            panelPhase++;
            panelTicks = 0;
        }

        panelTicks++;
    }

    /**
     * Draws one frame from the state updateCamera left. Grass, pitch lines and markings come
     * first, then the ground aim mark, then the depth-bucketed sprites from top to bottom. After
     * them come the raised aim mark, tutorial scene hooks, the range bar and pointers, then the
     * HUD strip, messages, panel and shootout board. frameCounter is advanced last.
     */
    public static void render(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, viewHeight);

        g.setColor(5609762);

        // Rows above the first stripe are filled with a flat colour.
        if (stripeOffsets[0] - cameraY > 0)
            g.fillRect(0, 0, screenWidth, stripeOffsets[0] - cameraY);

        // Each band overlapping the view is clipped to its own height so the tile does not spill
        // into the next band; even bands use the dark tile and odd bands the light one.
        for (int stripe = 0; stripe < 24; stripe++)
            if (stripeOffsets[stripe] - cameraY > -stripeHeight && stripeOffsets[stripe] - cameraY < viewHeight)
            {
                if (stripeOffsets[stripe + 1] - cameraY < viewHeight)
                    g.setClip(0, stripeOffsets[stripe] - cameraY, screenWidth, stripeOffsets[stripe + 1] - stripeOffsets[stripe]);
                else
                    g.setClip(0, 0, screenWidth, viewHeight);
                if ((stripe & 1) == 0)
                    g.drawImage(grassDarkSprite.frames[0][0], -(cameraX % stripeWrap), stripeOffsets[stripe] - cameraY, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(grassLightSprite.frames[0][0], -(cameraX % stripeWrap), stripeOffsets[stripe] - cameraY, Graphics.TOP | Graphics.LEFT);
            }

        g.setClip(0, 0, screenWidth, viewHeight);

        if (teamKit == 0)
            g.setColor(12249238);
        else
            g.setColor(10933378);
        // 14 coordinates are 7 points and 6 segments; the 8-coordinate lines below are 4 points
        // and 3 segments.
        drawPolyline(g, pitchLineF, 0, 14);

        if (teamKit == 0)
            g.setColor(12249238);
        else
            g.setColor(10933378);
        drawPolyline(g, pitchLineA, 0, 14);
        drawPolyline(g, pitchLineB, 0, 8);
        drawPolyline(g, pitchLineC, 0, 8);
        drawPolyline(g, pitchLineD, 0, 8);
        drawPolyline(g, pitchLineE, 0, 8);

        g.setColor(12249238);

        for (int marking = 0; marking < 10; marking++)
        {
            if (marking < 7)
            {
                // Positions are centres, so the top-left is the centre minus half the size; a
                // centre of (100, 50) with size (20, 10) starts at (90, 45).
                int x = markingPositions[marking << 1] - (markingSizes[marking << 1] >> 1);
                int y = markingPositions[(marking << 1) + 1] - (markingSizes[(marking << 1) + 1] >> 1);
                int w = markingSizes[marking << 1];
                int h = markingSizes[(marking << 1) + 1];
                int startAngle = arcAngles[marking << 1];
                int arcAngle = arcAngles[(marking << 1) + 1];

                // A marking is culled when its box lies entirely outside the viewport.
                if (x + w >= cameraX && x <= cameraX + screenWidth &&
                    y + w >= cameraY && y <= cameraY + viewHeight)
                {
                    g.drawArc(x - cameraX, y - cameraY, w, h, startAngle, arcAngle);
                }
            }
            else
            {
                // Markings 7-9 are filled rectangles instead of arcs.
                int x = markingPositions[marking << 1] - (markingSizes[marking << 1] >> 1);
                int y = markingPositions[(marking << 1) + 1] - (markingSizes[(marking << 1) + 1] >> 1);
                int w = markingSizes[marking << 1];
                int h = markingSizes[(marking << 1) + 1];

                g.fillRect(x - cameraX, y - cameraY, w, h);
            }
        }

        // The flat aim cross at ground level is drawn before the sprites so that players cover it;
        // a taller cross at the aim height is drawn after them.
        if ((GameFlags.state == 1024 && GameFlags.subState == 16384) ||
            (GameFlags.state == 8192 && GameFlags.isAiming())
        ) {
            if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2) {
                projectPoint(GameFlags.aimPoint[0], GameFlags.aimPoint[1], 0);
                projected[0] -= cameraX;
                projected[1] -= cameraY;

                g.setClip(0, 0, screenWidth, viewHeight);
                g.setColor(4227080);
                g.fillRect(projected[0] - 4, projected[1] - 1, 8, 2);
                g.fillRect(projected[0] - 1, projected[1] - 2, 2, 4);
            }
        }

        // Buckets go from the top of the screen downward, so entries lower on screen overlap those
        // above them.
        for (int bucket = 0; bucket < bucketCount; bucket++) {
            byte entry = depthBuckets[bucket];
            if (entry < 0)
                continue;

            if (drawOrder[entry][0] == 0 || drawOrder[entry][0] == 12) {
                int player[];
                if (drawOrder[entry][0] == 0)
                    player = MapData.players[drawOrder[entry][1]][drawOrder[entry][2]];
                else
                    player = MapData.officials[MapData.referee];

                int frame = selectFrame(player);
                // Packs the team bit at bit 8, the sprite set at bits 6-7 and bits of player[44]
                // in bits 0-4; only bits 6-8 are read below.
                int look = ((drawOrder[entry][1] & 1) << 8)
                        | ((animInfo[player[51]][1] & 3) << 6)
                        | (((player[44] >> 3) & 3) << 3)
                        | (((player[44] >> 1) & 3) << 1)
                        | (player[44] & 1);

                g.setClip(0, 0, screenWidth, viewHeight);
                // Draw sprite
                int drawX = screenPositions[drawOrder[entry][3]][0] - 12;
                int drawY = screenPositions[drawOrder[entry][3]][1] - 25;
                // The team bit selects palette 0 (home) or 1 (away) within the shared sheet.
                playerSprites[(look >> 6) & 3][0].draw(
                    g,
                    drawX,
                    drawY,
                    frame,
                    (look >> 8) & 1,
                    0,
                    0
                );

                // Legs are drawn unless the mapped value equals the table's length. The skin layer
                // always uses palette 0, while the kit legs follow the team.
                if (legFrames[(look >> 6) & 3][frame] != legFrames[(look >> 6) & 3].length) {
                    legSprites[0].draw(g, drawX, drawY, legFrames[(look >> 6) & 3][frame], (look >> 8) & 1, 0, 0);
                    legSprites[1].draw(g, drawX, drawY, legFrames[(look >> 6) & 3][frame], 0, 0, 0);
                }
            } else
            if (drawOrder[entry][0] == 2) {
                g.setClip(0, 0, screenWidth, viewHeight);
                g.setColor(2774289);

                // The ball entry of type 3 has no branch here, so the ball is drawn with its
                // shadow, at the shadow's depth. The ball is a 4x4 region offset by (-2, -3) from
                // its projected point.
                g.fillRect(screenPositions[drawOrder[entry][3]][0] - 2, screenPositions[drawOrder[entry][3]][1] - 2, 3, 2);

                projectPoint(MapData.ball[0], MapData.ball[1], MapData.ball[2]);
                projected[0] -= cameraX;
                projected[1] -= cameraY;
                projected[0] -= 2;
                projected[1] -= 3;

                Image ball = ballImage;
                int px = projected[0];
                int py = projected[1];
                if (4 <= ball.getWidth() && 4 <= ball.getHeight())
                    g.drawRegion(ball, 0, 0, 4, 4, 0, px, py, Graphics.TOP | Graphics.LEFT);
            } else
            if (drawOrder[entry][0] == 4 || drawOrder[entry][0] == 5 || drawOrder[entry][0] == 6)
            {
                // Pointer entries only record their viewport point here, at index (type-4)*2; the
                // markers are drawn later, over everything else.
                pointerPositions[(drawOrder[entry][0] - 4) << 1] = (short) screenPositions[drawOrder[entry][3]][0];
                pointerPositions[((drawOrder[entry][0] - 4) << 1) + 1] = (short) screenPositions[drawOrder[entry][3]][1];
            } else
            if (drawOrder[entry][0] >= 7 && drawOrder[entry][0] <= 10)
            {
                int post = drawOrder[entry][0] - 7;
                // Nets are drawn at fixed netPositions; the projected post position only decides
                // whether the net is culled. The frame number equals the post.
                netSprite.draw(g, netPositions[post << 1] - cameraX, netPositions[(post << 1) + 1] - cameraY, post, 0, Graphics.TOP | Graphics.LEFT, 0);
            }
        }

        if ((GameFlags.state == 1024 && GameFlags.subState == 16384) ||
            (GameFlags.state == 8192 && GameFlags.isAiming()))
        {
            if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2) {
                projectPoint(GameFlags.aimPoint[0], GameFlags.aimPoint[1], GameFlags.aimPoint[2]);
                projected[0] -= cameraX;
                projected[1] -= cameraY;

                g.setClip(0, 0, screenWidth, viewHeight);
                g.setColor(16316416);
                g.fillRect(projected[0] - 4, projected[1] - 1, 8, 2);
                g.fillRect(projected[0] - 1, projected[1] - 4, 2, 8);
            }
        }

        // Tutorial hooks switch scenes from TutorialScript.state. State 4 acts only once, because
        // sceneValues[2] is set to 374, which the condition excludes afterwards.
        if (GameScreen.mode != 7 && GameFlags.gameMode == 5) {
            if (TutorialScript.state == 1) {
                forceRedraw = true;
                GameEngine.sceneValues[2] = 444;
                GameEngine.sceneValues[3] = TutorialScript.level;
                GameEngine.goToScene(5);
                GameEngine.sceneRedraws = 1;
            } else
            if (TutorialScript.state == 4 && GameEngine.sceneValues[2] != 374) {
                forceRedraw = true;
                GameEngine.sceneValues[2] = 374;
                GameEngine.sceneValues[3] = 0;
                GameEngine.goToScene(5);
                GameEngine.sceneRedraws = 1;
            } else
            if (TutorialScript.state == 6 || TutorialScript.state == 7) {
                forceRedraw = true;
                GameEngine.goToScene(11);
                GameEngine.sceneRedraws = 1;
            }
        }

        if (RangeMonitor.status == 1) {
            int x = -1;
            int y = -1;

            // The bar is anchored 16 pixels left of the active player, or else of the kicker when
            // subState or state matches.
            if (MapData.activePlayer != null) {
                projectPoint(MapData.activePlayer[0], MapData.activePlayer[1], MapData.activePlayer[2]);
                projected[0] -= cameraX + 16;
                projected[1] -= cameraY;
                x = projected[0];
                y = projected[1];
            }
            else if (GameFlags.subState == 32768 || GameFlags.state == 2048) {
                projectPoint(GameFlags.kicker[0], GameFlags.kicker[1], 0);
                projected[0] -= cameraX + 16;
                projected[1] -= cameraY;
                x = projected[0];
                y = projected[1];
            }

            int barLeft = x + 4;
            g.setClip(0, 0, screenWidth, viewHeight);
            g.setColor(14618386);
            g.fillRect(x + 4, y - 33, 24, 6);

            for (int i = 0; i < RangeMonitor.rangeCount; i++)
            {
                // Ranges run 0..1000 and map onto the 24-pixel bar, so 500 lands at pixel 12.
                int rx = barLeft + ((RangeMonitor.ranges[i << 1] * 240) / 1000);
                int rx2 = barLeft + ((RangeMonitor.ranges[(i << 1) + 1] * 240) / 1000);
                g.setClip(rx, y - 33, rx2 - rx, 6);
                g.setColor(5496591);
                g.fillRect(rx, y - 33, rx2 - rx, 6);
            }

            g.setClip(0, 0, screenWidth, viewHeight);
            // The ruler scales by 230 instead of 240, so a value of 1000 sits at pixel 23, inside
            // the 24-pixel bar.
            int ruler = (RangeMonitor.currentValue * 230) / 1000;
            g.setColor(16777215);
            g.fillRect(x + ruler + 4, y - 33, 1, 6);
        }

        // Pointer pass, skipped when state is 1 and subState has any bit of 0x100f.
        if (GameFlags.state != 1 || (GameFlags.subState & 0x100f) == 0) {
            g.setClip(0, 0, screenWidth, viewHeight);
            for (int marker = 0; marker < 3; marker++) {
                projected[0] = pointerPositions[marker << 1];
                projected[1] = pointerPositions[(marker << 1) + 1];
                // Hidden markers (-999) are skipped, as is everything while GameScreen.mode is 7.
                if (projected[0] == -999 && projected[1] == -999 || GameScreen.mode == 7) {
                    continue;
                }

                int pointerState = 0;

                // Marker 0 follows the active player, marker 1 a receiver and marker 2 the other
                // targets. pointerState is passed as the fifth argument of pointerSprite.draw.
                switch (marker) {
                case 0:
                    if (RangeMonitor.status == 1 || GameFlags.state == 67108864)
                        continue;
                    break;
                case 1:
                    if ((GameFlags.receiverA == null && GameFlags.receiverAlt == null) || (MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 0)
                        continue;
                    pointerState = 4;
                    break;
                case 2:
                    if ((GameFlags.receiverB == null && GameFlags.chaser == null && GameFlags.markedPlayer == null) ||
                            GameFlags.state == 8192 || (MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 0)
                        continue;
                    // When marker 2 sits left of the screen in these states, its point is replaced
                    // by markedPlayer's [0] and [1].
                    if (projected[0] < 0 && (GameFlags.state == 67108864 || GameFlags.state == 536870912) && GameFlags.markedPlayer != null) {
                        projected[0] = GameFlags.markedPlayer[0];
                        projected[1] = GameFlags.markedPlayer[1];
                    }
                    pointerState = 2;
                    break;
                }

                boolean highlight = false;
                if (GameFlags.gameMode != 3 && (GameFlags.gameMode != 1 || GameFlags.period != 4) &&
                    (GameFlags.state != 1 || (GameFlags.subState & 0x1ea00) == 0))
                {
                    if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2)
                    {
                        // Every marker is skipped while ball flag 0x20 is set and the human team's
                        // teamInfo[0] has bit 1.
                        if ((MapData.ball[10] & 0x20) != 0)
                            continue;

                        if (GameFlags.highlightPlayers && (marker == 1 || marker == 2))
                        {
                            if (GameFlags.receiverB != null && marker == 1 && GameFlags.state != 64)
                                continue;
                            highlight = true;
                        }

                        if (GameFlags.state != 67108864 && GameFlags.passTarget != null)
                        {
                            if (GameFlags.passTarget == GameFlags.receiverA && marker == 1)
                                highlight = true;

                            if (GameFlags.passTarget == GameFlags.receiverB && marker == 2)
                                highlight = true;
                        }
                    }

                    // blink highlighted pointers every other frame
                    if (highlight && (frameCounter & 1) != 0)
                        if (pointerBlinks[marker]) {
                            pointerState = 1;
                            pointerBlinks[marker] = false;
                        } else
                        {
                            pointerState = 5;
                            pointerBlinks[marker] = true;
                        }

                    if (marker == 1 || marker == 2) {
                        int receiver[];
                        if (marker == 1)
                            receiver = GameFlags.receiverA;
                        else
                            receiver = GameFlags.receiverB;
                        if (receiver == null)
                            continue;

                        // With the offside rule on, the receiver's pointer uses state 3 when it is
                        // past the other team's defence line, on the side given by bit 0 of the
                        // attacking team's teamInfo.
                        if (GameEngine.offsideRule == 1 &&
                            ((MapData.teamInfo[GameFlags.attackingTeam()][0] & 1) == 1 && receiver[1] < GameFlags.defenceLines[GameFlags.attackingTeam() ^ 1]
                            || (MapData.teamInfo[GameFlags.attackingTeam()][0] & 1) == 0 && receiver[1] > GameFlags.defenceLines[GameFlags.attackingTeam() ^ 1])
                        ) {
                            pointerState = 3;
                        }
                    }

                    // The pointer is drawn 10 pixels left of and 40 pixels above the point.
                    projected[0] -= 10;
                    projected[1] -= 40;

                    int pointerFrame = 0;
                    int pointerWidth = pointerSprite.frameWidth(0);
                    int pointerHeight = pointerSprite.frameHeight(0);
                    // Points with both coordinates negative are not drawn. Off the left edge gives
                    // frame 1, with y kept inside and the top test then skipped. Off the right
                    // edge gives frame 3, and off the top gives frame 2.
                    if (projected[0] >= 0 || projected[1] >= 0) {
                        // keep off-screen pointers on the screen edge
                        if (projected[0] < 0) {
                            pointerFrame++;
                            projected[0] = 0;
                            if (projected[1] < 0)
                                projected[1] = 0;
                            else if (projected[1] > viewHeight - pointerWidth)
                                projected[1] = viewHeight - pointerWidth;
                        } else if (projected[0] > screenWidth - pointerHeight) {
                            pointerFrame += 3;
                            projected[0] = screenWidth - pointerHeight - pointerHeight;
                            if (projected[1] < 0)
                                projected[1] = 0;
                            else if (projected[1] > viewHeight - pointerWidth)
                                projected[1] = viewHeight - pointerWidth;
                        }

                        if (projected[1] < 0) {
                            pointerFrame += 2;
                            projected[1] = 0;
                        } else if (projected[1] > viewHeight - pointerHeight) {
                            projected[1] = viewHeight - pointerHeight - pointerHeight;
                        }

                        int pointed[] = null;
                        switch (marker) {
                        case 0:
                            pointed = MapData.activePlayer;
                            break;

                        case 1:
                            pointed = GameFlags.receiverA;
                            break;

                        case 2:
                            pointed = GameFlags.receiverB;
                            break;
                        }

                        if (pointed != null) {
                            // A roster flag 8 on the pointed player replaces the frame with 4.
                            if ((GameEngine.rosters[0][pointed[54] * 3 + 2][0] & 8) != 0)
                                pointerFrame = 4;
                            pointerSprite.draw(g, projected[0], projected[1], pointerFrame, pointerState, 0, 0);
                        }
                    }
                }
            }
        }

        // Clears the strip below the viewport and sets hudVisible, so the text drawn later this
        // frame lands on a fresh background; hudRedraw is consumed here.
        if (hudRedraw && (panelPhase != 2 || (panelPhase != 3 && panelPhase != 4 && panelPhase != 5)) || forceRedraw) {
            g.setColor(16128);
            g.setClip(0, viewHeight, screenWidth, screenHeight - viewHeight);
            g.fillRect(0, viewHeight, screenWidth, screenHeight - viewHeight);
            hudVisible = true;
            hudRedraw = false;
        }

        if (GameFlags.gameMode != 5) {
            // While the panel opens, closes or shrinks, the strip is repainted every frame.
            if (panelPhase == 1 || panelPhase == 3 || panelPhase == 4) {
                hudRedraw = true;
            }

            if (panelPhase != 3 && panelPhase != 4 &&
                panelPhase != 5 && GameEngine.sceneId == 7)
            {
                // Scene 7 outside panel phases 3-5 hides the HUD for this frame.
                hudVisible = hudRedraw = false;
            }

            if (GameScreen.mode != 7 && (GameFlags.state & 0x40000088) == 0) {
                if (GameFlags.gameMode != 2 && (GameFlags.state != 1 || GameFlags.subState != 512 || GameFlags.attackingTeam() != (MapData.ball[14] & 1)))
                {
                    if (GameFlags.state != 1 || (GameFlags.subState & 0x1003) == 0 || hudVisible)
                    {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (hudVisible) {
                            GameEngine.drawText(g, 32, hudY, 0, GameEngine.teamNames[0], 3, 5, Graphics.TOP | Graphics.LEFT);
                            GameEngine.drawText(g, 114, hudY, 0, GameEngine.teamNames[1], 3, 5, Graphics.TOP | Graphics.LEFT);
                        }

                        // A changed score only requests a repaint, and the new digits are drawn on
                        // the next cleared frame.
                        short score = MapData.teamInfo[0][6];
                        if (homeScoreShown != score)
                            hudRedraw = true;
                        homeScoreShown = score;
                        if (hudVisible) {
                            if (score >= 10) {
                                // Digits are ASCII, by adding 48; 12 gives '1' and '2', and 7
                                // gives ' ' and '7'.
                                scoreText.setCharAt(0, (char) ((score / 10) + 48));
                                scoreText.setCharAt(1, (char) (score - 10 + 48));
                            } else {
                                scoreText.setCharAt(0, ' ');
                                scoreText.setCharAt(1, (char) (score + 48));
                            }
                            GameEngine.drawText(g, 53, hudY, 0, scoreText, 2, 5, Graphics.TOP | Graphics.LEFT);
                        }

                        score = MapData.teamInfo[1][6];
                        if (awayScoreShown != score)
                            hudRedraw = true;
                        awayScoreShown = score;
                        if (hudVisible) {
                            if (score >= 10) {
                                scoreText.setCharAt(0, (char) ((score / 10) + 48));
                                scoreText.setCharAt(1, (char) (score - 10 + 48));
                            } else {
                                scoreText.setCharAt(0, ' ');
                                scoreText.setCharAt(1, (char) (score + 48));
                            }
                            GameEngine.drawText(g, 135, hudY, 0, scoreText, 2, 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // The clock redraws every 12th frame in the listed states, or whenever the
                    // strip was just cleared; it first clears its own 42x12 box.
                    if ((GameFlags.state != 1 || (GameFlags.subState & 0x1003) == 0) && GameFlags.gameMode != 3 && GameFlags.period != 4 &&
                        (frameCounter % 12 == 0 && (GameFlags.state == 2 || GameFlags.state == 536870912
                        || GameFlags.subState == 32)
                        || hudVisible))
                    {
                        g.setColor(16128);
                        g.fillRect(71, viewHeight, 42, 12);

                        int minutes;
                        // Minutes add the period's start. 45 writes '4' and '5' into positions
                        // 1-2, and 105 writes '1', '0' and '5' into positions 0-2.
                        if ((minutes = (GameFlags.periodStart[GameFlags.period] + GameFlags.minutes)) >= 100) {
                            clockText.setCharAt(0, (char) ((minutes / 100) + 48));
                            clockText.setCharAt(1, (char) (((minutes - 100) / 10) + 48));
                        } else {
                            clockText.setCharAt(1, (char) ((minutes / 10) + 48));
                        }

                        clockText.setCharAt(2, (char) ((minutes % 10) + 48));
                        clockText.setCharAt(4, (char) ((GameFlags.seconds / 10) + 48));
                        clockText.setCharAt(5, (char) ((GameFlags.seconds % 10) + 48));
                        GameEngine.drawText(g, 71, hudY, 0, clockText, 6, 5, Graphics.TOP | Graphics.LEFT);

                        if (hudVisible && GameEngine.sceneId == 6 && panelPhase == 2)
                            forceRedraw = true;
                    }
                }

                // In phase 5 the strip shows a player's name, number, card icons and stamina.
                if (panelPhase == 5)
                {
                    int shownTeam = GameFlags.attackingTeam();
                    int shownPlayer[];

                    // The penalty taker and taker team are used in shootout mode or state 1024;
                    // otherwise the active player, then receiverB.
                    if (GameFlags.gameMode == 3 || GameFlags.state == 1024)
                    {
                        shownPlayer = GameFlags.penaltyTaker;
                        shownTeam = GameFlags.takerTeam;
                    }
                    else if (MapData.activePlayer != null)
                        shownPlayer = MapData.activePlayer;
                    else
                        shownPlayer = GameFlags.receiverB;

                    if ((GameFlags.state & 0x20) != 0 ||
                        ((GameFlags.state & 0x40) != 0 && (GameFlags.subState & 0x40000) != 0) ||
                        (GameFlags.state & 0x2000) != 0 && !GameFlags.isAiming() && GameFlags.receiverA != null
                    ) {
                        shownPlayer = GameFlags.receiverA;
                    }

                    boolean noPlayer = false;
                    // With no player found in the listed states, the attacking team's slot 0 is
                    // used when the human team's teamInfo[0] has bit 1; otherwise nothing is
                    // shown.
                    if (shownPlayer == null)
                        if ((GameFlags.state & 0x2400c300) != 0 ||
                            (GameFlags.state == 1 && (GameFlags.subState & 0x30) != 0))
                        {
                            if ((MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2)
                                shownPlayer = MapData.players[GameFlags.attackingTeam()][0];
                            else
                                noPlayer = true;
                        } else
                        {
                            noPlayer = true;
                        }
                    if (GameFlags.state != 8 && GameFlags.state != 1073741824 &&
                        (shownPlayer != null || (MapData.teamInfo[GameFlags.humanTeam][0] & 2) == 2 &&
                        GameFlags.subState == 262144 || GameFlags.gameMode == 3 || GameFlags.state == 1024) &&
                        (GameFlags.state != 1 || (GameFlags.subState & 0x1003) == 0) && !noPlayer)
                    {
                        int shirt = shownPlayer[13];

                        if (lastTeam != shownTeam || lastShirt != shirt)
                            hudRedraw = true;
                        lastTeam = shownTeam;
                        lastShirt = shirt;

                        if (hudVisible) {
                            // The attacking team's names come from roster 0 and the other team's
                            // from awayRoster; each player has three roster rows, starting at
                            // [54]*3.
                            int roster = shownTeam == GameFlags.attackingTeam() ? 0 : GameEngine.awayRoster;
                            char[] name = GameEngine.rosters[roster][shownPlayer[54] * 3];
                            TextBuffer textbuffer = GameEngine.toText(name, 0, -1);
                            GameEngine.drawText(g, 32, nameRowY, 0, textbuffer, textbuffer.length, 5, Graphics.TOP | Graphics.LEFT);
                            int numberLength = GameEngine.loadString(textbuffer,
                                GameEngine.numberTextIds[MapData.teamInfo[0][4]][shownPlayer[13]] + 46, 0);
                            GameEngine.drawText(g, 19, nameRowY, 0, textbuffer, numberLength, 5, Graphics.HCENTER);
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Icons are right-aligned and step leftward by each icon's width plus 2.
                        iconOffset = 3;
                        int iconX = screenWidth - cardSprite.frameWidth(0) * 3;
                        if (hudVisible && shownPlayer[43] == 1) {
                            cardSprite.draw(g, (iconX + 25) - iconOffset, nameRowY + 3, 1, 0, Graphics.RIGHT | Graphics.TOP, 0);
                            iconOffset += cardSprite.frameWidth(1) + 2;
                        }
                        if (hudVisible && (shownPlayer[10] & 0x1000000) != 0) {
                            cardSprite.draw(g, (iconX + 25) - iconOffset, nameRowY + 3, 3, 0, Graphics.RIGHT | Graphics.TOP, 0);
                            iconOffset += cardSprite.frameWidth(3) + 2;
                        }

                        if (hudVisible && GameFlags.subState != 4 && GameFlags.subState != 8 &&
                            (GameEngine.rosters[0][shownPlayer[54] * 3 + 2][0] & 8) != 0) {
                            cardSprite.draw(g, (iconX + 25) - iconOffset, nameRowY + 3, 6, 0, Graphics.RIGHT | Graphics.TOP, 0);
                        }
                    }
                    // Stamina becomes a bar width out of 64; a level of 2500 gives 160000/5000 + 1
                    // = 33.
                    int stamina = !noPlayer ? (GameEngine.staminaLevels[shownPlayer[45]] << 6) / 5000 + 1 : 0;
                    if (lastStamina != stamina)
                        hudRedraw = true;
                    lastStamina = stamina;
                    if (hudVisible) {
                        g.setColor(5496591);
                        // The whole bar is drawn in the bar colour, then the part past the stamina
                        // width is covered with the strip colour.
                        g.fillRect(10, staminaBarY, 64, 2);
                        g.setColor(16128);
                        g.fillRect(stamina + 10, staminaBarY, 64 - stamina, 2);
                    }
                    hudVisible = false;
                }

                // Team labels are shown centred at 2/16 and 4/16 of the screen height. Scores are
                // appended after the first period, and at period 0 a line from table 334 is shown
                // between them.
                if (GameFlags.state == 1 && (GameFlags.subState & 1) != 0) {
                    GameEngine.messageText.setLength(0);
                    GameEngine.messageText.append(GameEngine.teamLabels[0]);
                    if (GameFlags.period != 0)
                        GameEngine.messageText.append(new StringBuffer().append(" ").append(String.valueOf(MapData.teamInfo[0][6])).toString());
                    GameEngine.drawText(g, screenWidth >> 1, (screenHeight >> 4) << 1, 0, GameEngine.messageText, GameEngine.messageText.length, 3, Graphics.HCENTER | Graphics.TOP);
                    if (GameFlags.period == 0) {
                        GameEngine.loadString(GameEngine.statusText, 334, 7);
                        GameEngine.drawText(g, screenWidth >> 1, (screenHeight >> 4) * 3, 0, GameEngine.statusText, GameEngine.statusText.length, 3, Graphics.HCENTER | Graphics.TOP);
                    }
                    GameEngine.messageText.setLength(0);
                    GameEngine.messageText.append(GameEngine.teamLabels[1]);
                    if (GameFlags.period != 0)
                        GameEngine.messageText.append(new StringBuffer().append(" ").append(String.valueOf(MapData.teamInfo[1][6])).toString());
                    GameEngine.drawText(g, screenWidth >> 1, (screenHeight >> 4) << 2, 0, GameEngine.messageText, GameEngine.messageText.length, 3, Graphics.HCENTER | Graphics.TOP);
                }
            }

            if (GameScreen.mode != 7)
            {
                // Picks one entry of string table 334 from the state, event and period; -1 means
                // no message.
                int message = -1;
                if (GameFlags.state == 4) {
                    switch (GameFlags.event) {
                    case 268435456:
                        if (GameFlags.eventType == 4)
                            message = 19;
                        else
                            message = 3;
                        break;
                    case 67108864:
                        message = 2;
                        break;
                    case 64:
                        message = 1;
                        break;
                    case 16777216:
                        message = 0;
                        break;
                    }
                }
                else if (GameFlags.state == 1)
                {
                    if (GameFlags.subState == 8)
                    {
                        switch (GameFlags.period) {
                        case 0: if (GameFlags.minutes < 1) message = 4; break;
                        case 1: if (GameFlags.minutes < 1) message = 5; break;
                        case 2: if (GameFlags.minutes < 1) message = 6; break;
                        case 3: if (GameFlags.minutes < 1) message = 6; break;
                        }
                    }
                    else if (GameFlags.subState == 512) {
                        message = 16;
                    }
                    else if (GameFlags.subState == 1024) {
                        message = 15;
                    }
                }
                else if (GameFlags.state == 65536)
                {
                    if (GameFlags.eventType == 3)
                    {
                        if (GameFlags.foulPlayer[43] == 2)
                            message = 13;
                        else
                            message = 12;
                    }
                }
                else if (GameFlags.state == 8)
                {
                    if (GameFlags.period == 0)
                    {
                        message = 8;
                    }
                    else if (GameFlags.period == 1 ||
                             GameFlags.period == 3)
                    {
                        message = 20;
                    }
                    else if (GameFlags.period == 2)
                        message = 18;
                }
                else if (GameFlags.state == 1073741824)
                {
                    short ownScore = MapData.teamInfo[GameFlags.attackingTeam()][6];
                    short otherScore = MapData.teamInfo[GameFlags.attackingTeam() ^ 1][6];
                    if (ownScore > otherScore)
                        message = 9;
                    else if (ownScore == otherScore)
                        message = 10;
                    else
                        message = 11;
                }
                else if (GameFlags.subState == 8192 && GameFlags.period != 4) {
                    message = 17;
                }
                if (message >= 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameEngine.drawText(g, screenWidth >> 1, screenHeight >> 1, 0,
                        GameEngine.statusText, GameEngine.loadString(GameEngine.statusText, 334, message), 3, Graphics.HCENTER);
                }
            }
        }

        // The panel animation runs only in the listed scenes and outside phase 5; otherwise the
        // message is drawn directly.
        if (panelPhase != 5 && (GameEngine.sceneId == -37 || GameEngine.sceneId == -38 ||
            GameEngine.sceneId == -39 || GameEngine.sceneId == 6 ||
            GameEngine.sceneId == 5 || GameEngine.sceneId == 7))
        {
            // Phase 2 is static, so it repaints only on forceRedraw.
            if (panelPhase != 2 || forceRedraw) {
                forceRedraw = false;
                panelY = panelTop;
                panelHeight = panelFullHeight;
                switch (panelPhase) {
                case 0:
                case 4:
                    // Phases 0 and 4 show a one-pixel band at the panel's middle. Phase 1 grows it
                    // by a quarter of the full height per tick around the middle, so with height
                    // 80 at tick 2 the band starts at top+20 and is 40 tall. Phase 3 mirrors this.
                    panelY = panelTop + (panelFullHeight >> 1);
                    panelHeight = 1;
                    break;

                case 1:
                    panelY = panelTop + (panelFullHeight >> 1) - (panelFullHeight / 8) * panelTicks;
                    panelHeight = (panelFullHeight / 4) * panelTicks;
                    break;

                case 3:
                    panelY = panelTop + (panelFullHeight >> 1) - (panelFullHeight / 8) * (4 - panelTicks);
                    panelHeight = (panelFullHeight / 4) * (4 - panelTicks);
                    break;
                }

                g.setClip(0, panelY, panelWidth, panelHeight);

                if (panelPhase == 1 || panelPhase == 2 || panelPhase == 3) {
                    g.setColor(2263605);
                    g.fillRect(0, panelTop, panelWidth, panelFullHeight);
                }

                if (panelPhase != 0 && panelPhase != 4) {
                    GameEngine.sceneRedraws = 1;
                    GameEngine.drawMessage(g);
                } else {
                    // On the first tick of phase 0 the message is drawn once with a zero band so
                    // that messageRect reports its bounds, and the panel size is taken from it.
                    if (panelPhase == 0 && panelTicks == 0) {
                        // draw once unclipped to learn the menu's bounds
                        int savedY = panelY;
                        int savedHeight = panelHeight;
                        panelY = 0;
                        panelHeight = 0;
                        GameEngine.sceneRedraws = 1;
                        GameEngine.drawMessage(g);
                        panelY = savedY;
                        panelHeight = savedHeight;
                        panelTop = GameEngine.messageRect[1];
                        panelWidth = screenWidth;
                        panelFullHeight = GameEngine.messageRect[3];
                    }
                    GameEngine.setMessageFrame(0, 5, 255, 2);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                int lineColor = 0;
                int lineX = 0;
                if (panelPhase == 0 || panelPhase == 4) {
                    // In phases 0 and 4 the edge lines brighten in equal grey steps per tick. Each
                    // tick slides them a quarter of the screen width: at tick 2, phase 0 starts
                    // them at x 88 and phase 4 at -88.
                    lineColor = 0x555555 * panelTicks;
                    int slide = (screenWidth / 4) * panelTicks;
                    if (panelPhase == 0)
                        lineX = screenWidth - slide;
                    else
                        lineX = -slide;
                }
                g.setColor(lineColor);
                g.drawLine(lineX, panelY, (lineX + screenWidth) - 1, panelY);
                g.drawLine(lineX, (panelY + panelHeight) - 1, (lineX + screenWidth) - 1, (panelY + panelHeight) - 1);
            }
            GameEngine.tickMessage();
        } else
        {
            GameEngine.drawMessage(g);
        }
        forceRedraw = false;
        if (GameFlags.gameMode != 5 && GameScreen.mode != 7 &&
            GameFlags.state != 128)
        {
            drawScoreboard(g);
        }
        // Counts rendered frames for blinking, the clock cadence and the state 1024 timing.
        frameCounter++;
    }

    /**
     * Draws consecutive point pairs as segments; start is not read. A segment with both ends past
     * the same viewport edge is skipped, and axis-aligned segments are drawn with fillRect. A
     * count of 8 gives segments from indices 0, 2 and 4.
     */
    private static void drawPolyline(Graphics g,
                                 int points[], int start, int coordsCount) {
        for (int index = 0; index < coordsCount - 2; index += 2) {
            int x1 = points[index] - cameraX;
            int y1 = points[index + 1] - cameraY;
            int x2 = points[index + 2] - cameraX;
            int y2 = points[index + 2 + 1] - cameraY;
            if ((x1 < 0 && x2 < 0) || (x1 > screenWidth && x2 > screenWidth) ||
                (y1 < 0 && y2 < 0) || (y1 > viewHeight && y2 > viewHeight))
                continue;
            if (x1 == x2)
                g.fillRect(x1, y1, 1, y2 - y1);
            else
            if (y1 == y2) {
                if (x1 < x2)
                    g.fillRect(x1, y1, x2 - x1, 1);
                else
                    g.fillRect(x2, y1, x1 - x2, 1);
            } else {
                g.drawLine(x1, y1, x2, y2);
            }
        }
    }

    // maps pitch coordinates to screen coordinates, result in projected
    public static void projectPoint(int x, int y, int z)
    {
        // Pitch y runs along the screen's horizontal axis, reversed about 32015.
        int flippedY = 32015 - y;
        // Scales pitch x by 1509/256 into the perspective's fixed-point units.
        int scaledX = x * 1509 >> 8;
        // Bends pitch x into a screen row; x 0 gives row 0 and x 16942 gives about 99865.
        int row = (1024 - (99840 - scaledX << 10) / 294982) * scaledX >> 10;
        int column = ((16007 - flippedY) * (149760 - ((99840 - row) * 118 >> 8) >> 4) / 16007 << 4) + 149760;
        projected[0] = (column >> 8) + 158;
        projected[1] = (row >> 8) + 28;
        // After the >>8 and the fixed offsets, everything is scaled to 75%. Pitch point (0,0,0)
        // lands at (252,21), (0,32015,0) at (861,21), and x 16942 at row 313.
        projected[0] = projected[0] * 75 / 100;
        projected[1] = projected[1] * 75 / 100;
        // Height lifts the point up the screen; z 1000 raises it 37 rows.
        projected[1] += z * -2384 >> 16;
    }

    /**
     * In shootout mode or period 4 it draws five result boxes per team, and outside shootout mode
     * it also draws a score from teamInfo[..][15], reusing the clockText buffer.
     */
    private static void drawScoreboard(Graphics g)
    {
        if (GameFlags.gameMode == 3 || GameFlags.period == 4) {
            g.setClip(0, 0, screenWidth, viewHeight);
            for (int team = 0; team < 2; team++) {
                int x = team != 0 ? 91 : 9;
                for (int card = 0; card < 5; card++) {
                    int color;

                    // Kicks taken per team come from the round: at round 3, team 0 has (3+1)>>1 =
                    // 2 and team 1 has 3>>1 = 1, so team 0 kicks first.
                    if (card < (GameFlags.shootoutRound % 10 + (1 - team)) >> 1) {
                        if (GameFlags.shootoutResults[team][card]) {
                            color = 65280;
                        } else {
                            color = 16711680;
                        }
                    } else {
                        color = 0;
                    }
                    g.setColor(16777215);
                    g.drawRect(x + card * 8, 21, 8, 8);
                    g.setColor(color);
                    g.fillRect(x + card * 8 + 1, 22, 7, 7);
                }
            }

            if (GameFlags.gameMode != 3) {
                clockText.setLength(0);
                clockText.appendNumber(MapData.teamInfo[0][15]);
                clockText.append(" : ");
                clockText.appendNumber(MapData.teamInfo[1][15]);
                GameEngine.drawText(g, 61, hudY, 0, clockText, clockText.length, 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns the sprite frame for the player's animation, heading and tick counter.
     */
    private static int selectFrame(int[] player)
    {
        int animation = player[51];
        // Adding 16 centres 8 sectors of 32 on the heading; 250 gives sector 0 and 40 gives sector
        // 1.
        int direction = (player[17] + 16 & 0xff) >> 5;
        if (player[50] < 0)
            player[50] = 0;
        // The tick counter divided by ticks per frame gives the frame index.
        int frameIndex = player[50] / animInfo[player[51]][5];
        int frame = -1;
        int spread = 0;
        // search the nearest direction that has frames
        do
            try {
                // Tries direction+spread, then direction-spread, widening until one exists;
                // continue jumps to the loop test, which exits once frame is set.
                if (animFrames[animation][direction + spread & 7] != null) {
                    frame = animFrames[animation][direction + spread & 7][frameIndex];
                    continue;
                }
                // Both lookups mask with 7, so the search wraps around the eight directions.
                if (animFrames[animation][direction - spread & 7] != null)
                    frame = animFrames[animation][direction - spread & 7][frameIndex];
                else
                    spread++;
            }
            catch(Exception e) {
                // no frame at this index in that direction: the first
                frameIndex = 0;
            }
        while(frame == -1);
        return frame;
    }

    /**
     * Advances the tick counter. When it reaches frame count times ticks per frame, a looping
     * animation restarts at 0 and others hold on their last tick. With 3 ticks and 4 frames, tick
     * 12 becomes 0 or 11.
     */
    public static void advanceAnimation(int[] player)
    {
        if (++player[50] / animInfo[player[51]][5] >= animInfo[player[51]][6]) {
            if (animInfo[player[51]][2] == 1) {
                player[50] = 0;
                return;
            }

            player[50] = animInfo[player[51]][6] * animInfo[player[51]][5] - 1;
        }
    }

    /**
     * Expands ten colour groups into 31 RGB entries (93 bytes). Entry 0 stays zero, and groups 0-5
     * and 9 each give three shades while group 6 gives six. Group 7 leaves one entry zero and
     * group 8 writes two fixed colours, so outIdx ends at exactly 93.
     */
    private static byte[] buildPalette(int groups[])
    {
        int groupIdx = 0;
        int outIdx = 3;
        byte palette[] = new byte[93];

        for (int group = 0; group < 10; group++) {
            int subCount = 3;
            if (group == 6) {
                subCount = 6;
            }
            else if (group == 8) {
                subCount = 0;
                palette[outIdx++] = 57;
                palette[outIdx++] = 76;
                palette[outIdx++] = 67;
                palette[outIdx++] = 58;
                palette[outIdx++] = 104;
                palette[outIdx++] = 34;
            }
            else if (group == 7) {
                subCount = 0;
                outIdx += 3;
            }

            // each group colour is expanded into progressively darker shades
            for (int sub = 0; sub < subCount; sub++) {
                for (int ch = 0; ch < 3; ch++) {
                    // Shifts of 16, 8 and 0 take red, green and blue in that order.
                    int colour = groups[groupIdx] >> (2 - ch << 3) & 0xff;
                    int shade = 0;
                    if (subCount == 6) {
                        // Six-shade groups drop 25 per step for channels over 80 and 15 per step
                        // otherwise.
                        if (colour > 80) {
                            shade = colour - (sub * 25);
                        }
                        else {
                            shade = colour - (sub * 15);
                        }
                    }
                    else {
                        // Three-shade groups drop by 0, 40 and 60, so a channel of 200 gives 200,
                        // 160 and 140; every result is floored at 0.
                        shade = colour - ((50 - (sub * 10)) * sub);
                    }
                    if (shade < 0) {
                        shade = 0;
                    }
                    if (outIdx < 93) {
                        palette[outIdx + ch] = (byte) shade;
                    }
                }

                outIdx += 3;
            }

            groupIdx++;
        }

        return palette;
    }

    /**
     * Accepts a new phase only from 5 to 0, from 2 to 3, or while the hold is negative; otherwise
     * only the hold changes. Ticks are set to -1 so the next update counts the phase as 0.
     */
    public static void setPanelPhase(int phase, int hold) {
        if (panelPhase == 5 && phase == 0 || panelPhase == 2 && phase == 3 || panelHold < 0) {
            panelPhase = phase;
            panelTicks = -1;
        }
        panelHold = hold;
        forceRedraw = true;
    }

    /**
     * Switches to scene 7, passes type plus hold as the message argument, and starts opening the
     * panel with a hold of 84.
     */
    public static void showBanner(int type, int hold) {
        forceRedraw = true;
        GameEngine.goToScene(7);
        GameEngine.messageArgs[0] = type + hold;
        GameEngine.sceneRedraws = 1;
        setPanelPhase(0, 84);
    }
}
