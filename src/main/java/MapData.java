/**
 * Holds the match state in static int arrays, with one row of numbered slots for each player, for
 * the ball and for the officials, and advances that state one tick at a time. init allocates
 * everything and must run first. The setters prepare a player's slots, and giveBall and kick move
 * possession by writing the ball slots and ballCarrier. Each updateMap moves the in-play players,
 * sends each team's nearest one to the ball, moves the ball and lets players take it, walks the
 * referee and records each team's deepest outfield line. Positions span x 0..16942 and y 0..32015,
 * and headings are 0..255 steps used as indices into MathUtil.sinTable.
 */
final class MapData {
    /**
     * Indexed [team][slot], with 55 ints per player. The slots read here are 0 and 1 for position,
     * 3 and 4 for the target spot, bit 0 of 10 for in play, 11 for team, 12 for goalkeeper, 13 for
     * slot index, 17 for heading, 18 for speed, 22 for action, 23 for the action timer, 45 and 46
     * for stamina, and 50 and 51 for animation frame and number.
     */
    public static int[][][] players;
    /**
     * Slots 0 to 2 hold x, y and height, and 4 to 6 hold velocity. Bit 0x80 of slot 10 is set
     * while someone carries the ball. Slot 14 is the last toucher as team | slot << 1, and slot 15
     * counts the ticks in which that toucher can't retake the ball.
     */
    public static int[] ball;
    /**
     * Official rows use the same 55-slot layout as players.
     */
    public static int[][] officials;
    public static int referee;
    public static int cameraOfficial;
    /**
     * In slot 0, bit 0 mirrors the team's spots and attacking direction, and bit value 2 lets
     * activePlayer take speed from slot 18 instead of the AI.
     */
    public static short[][] teamInfo;
    public static int[] activePlayer;
    /**
     * Null while the ball is loose.
     */
    public static int[] ballCarrier;
    public static int[] lostBallTarget;
    // 0 ball in play, 1 in a net, 2 out
    public static int ballState;

    // places in the formation for a team attacking toward y 32015 (x across, y along)
    private static final int[] formation = {
        8471, 600, 2500, 7000, 6500, 6000, 10400, 6000, 14400, 7000,
        2500, 12500, 6500, 11500, 10400, 11500, 14400, 12500, 6500, 15300, 10400, 15300 };

    /**
     * Allocating new arrays discards all earlier state. Slot 0 of each team becomes the goalkeeper
     * with animation 3, and slots 13 and 54 keep the slot index that placeHome and the
     * last-toucher code read.
     */
    public static void init() {
        players = new int[2][11][55];
        ball = new int[18];
        officials = new int[1][55];
        teamInfo = new short[2][16];
        for (int t = 0; t < 2; t++) {
            for (int s = 0; s < 11; s++) {
                int[] p = players[t][s];
                p[11] = t;
                p[12] = s == 0 ? 1 : 0;
                p[13] = s;
                p[54] = s;
                p[51] = s == 0 ? 3 : 0;
            }
        }
        // updateMap switches the referee between animation 6 and animation 7, which it uses while
        // he walks.
        officials[0][22] = 1;
        officials[0][51] = 6;
    }

    /**
     * Slot s reads formation entries 2s and 2s+1, so slot 3 gets (10400, 6000). A mirrored team
     * reflects that spot through the pitch centre, giving (6542, 26015).
     */
    public static void placeHome(int[] p) {
        int s = p[13];
        p[3] = formation[s << 1];
        p[4] = formation[(s << 1) + 1];
        if ((teamInfo[p[11]][0] & 1) != 0) {
            p[3] = 16942 - p[3];
            p[4] = 32015 - p[4];
        }
    }

    // x, y: the spot he makes for, when given
    public static void setAction(int[] p, int team, int x, int y, int action) {
        p[11] = team;
        p[22] = action;
        // (0, 0) means no spot is given, so the target from placeHome stays.
        if (x != 0 || y != 0) {
            p[3] = x;
            p[4] = y;
        }
    }

    public static void bringIntoPlay(int[] p, short[] info, int team) {
        p[10] |= 1;
        p[11] = team;
        p[3] = p[0];
        p[4] = p[1];
        // 128 is half of the 256-step circle, so a mirrored team's player faces the opposite way
        // from heading 0.
        p[17] = (info[0] & 1) != 0 ? 128 : 0;
    }

    // p runs to the ball for that many seconds, whoever has it
    public static void chaseBall(int[] p, int seconds) {
        p[22] = 108;
        // Action 108 makes movePlayer steer the player to the ball, and the timer runs at 12 ticks
        // a second. For example, chaseBall(p, 2) gives 24 ticks, and movePlayer clears 108 when
        // the timer reaches 0.
        p[23] = seconds * 12;
    }

    public static void giveBall(int[] p) {
        ballCarrier = p;
        // Setting 0x80 makes moveBall hold the ball at the carrier's feet, and the ball's speed
        // and height are zeroed.
        ball[10] = (ball[10] | 0x80) & ~0x20;
        ball[4] = ball[5] = ball[6] = 0;
        ball[2] = 0;
        // For team 1, slot 4, this stores 1 | 8 = 9.
        ball[14] = p[11] | p[13] << 1;
        ball[15] = 0;
        p[24] = 0;
    }

    public static void kick(int[] p, int x, int y, int speed, int lift) {
        int dx = x - ball[0];
        int dy = y - ball[1];
        // The target must differ from the ball's position, since d is a divisor. Speed is split
        // along the line: dx 3000 and dy 4000 give d 5000, so speed 500 gives velocity (300, 400).
        int d = MathUtil.sqrt(dx * dx + dy * dy);
        ball[4] = dx * speed / d;
        ball[5] = dy * speed / d;
        ball[6] = lift;
        // Clearing 0x80 makes the ball loose, and moveBall relies on that flag.
        ball[10] &= ~0xA0;
        ball[14] = p[11] | p[13] << 1;
        // For 8 ticks the kicker can't collect his own kick.
        ball[15] = 8;
        ballCarrier = null;
        p[22] = 2;
        // movePlayer shows the kick animation for these 6 ticks and then resets the action to 0.
        p[23] = 6;
    }

    public static int distance(int[] p, int x, int y) {
        // Differences are divided by 16 before squaring and the root is multiplied back by 16, so
        // the result is a multiple of 16. For example, (3000, 4000) gives 187 and 250, whose root
        // is about 312, and 312 × 16 = 4992.
        int dx = (p[0] - x) >> 4;
        int dy = (p[1] - y) >> 4;
        return MathUtil.sqrt(dx * dx + dy * dy) << 4;
    }

    public static int[] nearestToBall(int team) {
        int[] best = null;
        int bestD = 0;
        for (int s = 0; s < 11; s++) {
            int[] p = players[team][s];
            int d = distance(p, ball[0], ball[1]);
            // Goalkeepers and players out of play are skipped, and the first player wins a tie.
            // The result is null when no one qualifies.
            if ((p[10] & 1) != 0 && p[12] == 0 && (best == null || d < bestD)) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    public static void updateMap() {
        for (int t = 0; t < 2; t++) {
            // The chaser is picked before anyone moves this tick.
            int[] chaser = nearestToBall(t);
            for (int s = 0; s < 11; s++) {
                int[] p = players[t][s];
                if ((p[10] & 1) != 0) {
                    movePlayer(p, p == chaser);
                }
            }
        }
        // The ball moves after the players, so a carried ball follows the carrier's new position.
        moveBall();
        int[] r = officials[referee];
        // The referee aims at the point 2500 across and 1500 along from the ball on its low side,
        // at up to 120 a tick. Within 200 units he stops and takes animation 6.
        r[18] = steer(r, ball[0] - 2500, ball[1] - 1500, 120);
        step(r);
        r[51] = r[18] > 0 ? 7 : 6;
        // each team's last outfield player toward its own goal
        for (int t = 0; t < 2; t++) {
            boolean up = (teamInfo[t][0] & 1) == 0;
            // The search starts at the halfway y, 16007, so if no outfield player stands nearer
            // his own end, the line stays there.
            int line = 16007;
            for (int s = 1; s < 11; s++) {
                int y = players[t][s][1];
                if ((players[t][s][10] & 1) != 0 && (up ? y < line : y > line)) {
                    line = y;
                }
            }
            GameFlags.defenceLines[t] = line;
        }
    }

    private static void movePlayer(int[] p, boolean chases) {
        int speed;
        boolean human = p == activePlayer && (teamInfo[p[11]][0] & 2) != 0;
        // Decrementing the timer here ends an action 108 chase when the count runs out.
        if (p[23] > 0 && --p[23] == 0 && p[22] == 108) {
            p[22] = 0;
        }
        if (human) {
            // The controlled player keeps the speed and heading already in slots 18 and 17.
            speed = p[18];
        } else if (p[22] == 0x62) {
            // a goalkeeper ready at his spot, or diving to it
            speed = steer(p, p[3], p[4], 250);
        } else if (p[12] != 0) {
            // a goalkeeper holds the ball, stands for a shot, or keeps between the ball and his goal
            int goalY = (teamInfo[p[11]][0] & 1) != 0 ? 32015 : 0;
            // The goalkeeper stands still while he holds the ball or while ball bit 0x20 is set.
            // Otherwise he guards at y 500 or 31515, a quarter of the way from centre x toward the
            // ball: a ball at x 12471 gives x 9471.
            speed = p == ballCarrier || (ball[10] & 0x20) != 0 ? 0 : steer(p, 8471 + (ball[0] - 8471) / 4, goalY == 0 ? 500 : 31515, 140);
        } else if (p == ballCarrier) {
            int ty = (teamInfo[p[11]][0] & 1) != 0 ? 0 : 32015;
            // The carrier runs at 130 toward x 8471 on the end he attacks, which is y 0 for a
            // mirrored team and y 32015 otherwise.
            p[17] = MathUtil.atan2Angle(ty - p[1], 8471 - p[0]);
            speed = 130;
        } else if (chases || p[22] == 108 || p[22] == 0x55) {
            speed = steer(p, ball[0], ball[1], 150);
        } else if (p[22] == 0x5B) {
            speed = 0;
        } else {
            // his place, moved with the ball
            speed = steer(p, p[3] + (ball[0] - 8471) / 3, p[4] + (ball[1] - 16007) / 2, 110);
        }
        // The kick action ends once its timer reaches 0.
        if (p[22] == 2 && p[23] == 0) {
            p[22] = 0;
        }
        p[18] = speed;
        step(p);
        // [46] ticks run: each 60 cost a stamina level, won back standing or walking
        p[46] = MathUtil.max(0, MathUtil.min(299, p[46] + (speed > 110 ? 1 : -1)));
        p[45] = p[46] / 60;
        int anim = p[22] == 2 ? 2 : speed > 0 ? 1 : 0;
        if (p[12] != 0) {
            // Outfield players use animations 0 stand, 1 move and 2 kick, and goalkeepers use 3, 4
            // and 5.
            anim = p[22] == 2 ? 5 : anim + 3;
        }
        // The frame counter restarts only when the animation changes.
        if (p[51] != anim) {
            p[51] = anim;
            p[50] = 0;
        }
    }

    private static void step(int[] p) {
        // x uses the table entry for the heading, and y uses the entry a quarter turn (64 steps)
        // later; each is multiplied by the speed and shifted down 16 bits.
        p[0] += MathUtil.sinTable[p[17] & 255] * p[18] >> 16;
        p[1] += MathUtil.sinTable[(p[17] + 64) & 255] * p[18] >> 16;
    }

    private static int steer(int[] p, int x, int y, int speed) {
        int d = distance(p, x, y);
        // Within 200 units the target counts as reached, so the speed is 0 and the heading is left
        // unchanged.
        if (d < 200) {
            return 0;
        }
        p[17] = MathUtil.atan2Angle(y - p[1], x - p[0]);
        // Capping the speed at the distance keeps the player from overshooting the target.
        return MathUtil.min(speed, d);
    }

    private static void moveBall() {
        if ((ball[10] & 0x80) == 0) {
            ballCarrier = null;
        }
        if (ballCarrier != null) {
            int[] p = ballCarrier;
            // A carried ball sits 180 units ahead of the carrier along his heading, on the ground.
            ball[0] = p[0] + (MathUtil.sinTable[p[17] & 255] * 180 >> 16);
            ball[1] = p[1] + (MathUtil.sinTable[(p[17] + 64) & 255] * 180 >> 16);
            ball[2] = 0;
        } else {
            ball[0] += ball[4];
            ball[1] += ball[5];
            ball[2] += ball[6];
            // Each tick takes 40 from the vertical speed. On landing, the ball bounces at a third
            // of that speed and its ground speed falls by 1/16, so vertical -300 becomes 100 and
            // horizontal 320 becomes 300.
            ball[6] -= 40;
            if (ball[2] <= 0) {
                ball[2] = 0;
                ball[6] = -ball[6] / 3;
                ball[4] = ball[4] * 15 / 16;
                ball[5] = ball[5] * 15 / 16;
            }
        }
        if (ball[15] > 0) {
            ball[15]--;
        }
        // a player who reaches the loose ball takes it; near a carrier, an opponent may win it
        for (int t = 0; t < 2; t++) {
            for (int s = 0; s < 11; s++) {
                int[] p = players[t][s];
                // A goalkeeper reaches 600 units and heights up to 1800, while others reach 300
                // units and heights up to 400.
                int reach = p[12] != 0 ? 600 : 300;
                if ((p[10] & 1) == 0 || p == ballCarrier || ball[2] > (p[12] != 0 ? 1800 : 400)
                        || distance(p, ball[0], ball[1]) > reach) {
                    continue;
                }
                boolean lastToucher = (p[11] | p[13] << 1) == ball[14];
                // A loose ball goes to anyone in reach, except the last toucher during his lock. A
                // carried ball is won by an opponent in reach with a 1-in-16 chance per tick.
                if (ballCarrier == null && (ball[15] == 0 || !lastToucher)
                        || ballCarrier != null && ballCarrier[11] != t && (MathUtil.nextRandom() & 15) == 0) {
                    // a tackle from behind the carrier is a foul
                    if (ballCarrier != null && GameFlags.gameMode == 1 && MathUtil.angleDiff(MathUtil.atan2Angle(
                            p[1] - ballCarrier[1], p[0] - ballCarrier[0]), ballCarrier[17]) > 96) {
                        // A tackle is from behind when the tackler's bearing from the carrier is
                        // more than 96 of 256 steps, about 135 degrees, off the carrier's heading.
                        // Such a foul is only called when gameMode is 1, and the ball then stays
                        // with the carrier.
                        GameFlags.foul(p, ballCarrier);
                        return;
                    }
                    giveBall(p);
                    // Control follows the new carrier only for the human team when its bit value 2
                    // is set.
                    if (p[11] == GameFlags.humanTeam && (teamInfo[t][0] & 2) != 0) {
                        activePlayer = p;
                    }
                    // Only one player takes the ball per tick, with team 0 checked before team 1
                    // and lower slots first.
                    return;
                }
            }
        }
    }
}
