/**
 * Runs the match rules as a state machine that update drives once per frame, switching on state
 * and subState with the timer counting frames since the last setState. During play it applies the
 * human's keys, lets the computer act, moves the world through MapData, records one-shot tutorial
 * triggers and turns the ball's position into goal, corner, goal-kick or throw-in events; restart,
 * kickOff, nextPeriod and the shoot-out code then set up the next state. All of it works on
 * MapData's shared arrays, where positions run from 0 to 16942 across and 0 to 32015 along, with
 * the centre spot at 8471, 16007. Player arrays keep x and y in [0] and [1], and bit 1 of [10]
 * marks a player in play. The tutorial mode skips the state machine and hands each frame to
 * TutorialScript.
 */
final class GameFlags {
    // state: 128 opening pan, 1 stoppage (subState 1 team names, 8 kick-off, 1024 foul, 512 free kick), 2 play,
    // 4 goal or out (event), 8 end of a period, 65536 a card, 8192 an aimed free kick (subState 8192, then 16384
    // aiming), 1024 shoot-out (subState 16384 aiming, 8192 the computer's kick), 1073741824 full time
    public static int state;
    public static int subState;
    public static int event;
    public static int eventType;
    /**
     * A copy of the last state actually set; a -1 in setState leaves it unchanged.
     */
    public static int lastState;
    /**
     * Frames since the last setState call; every timeout in update is counted from the moment its
     * state was entered.
     */
    private static int timer;
    public static boolean restartPending;
    /**
     * Key bits from the previous frame, so keys & ~previousKeys gives the new presses; GameEngine
     * sets bit 16 here to use up a press.
     */
    public static int previousKeys;

    // 1 match, 2 training, 3 penalties, 5 tutorial, 0 in the menus
    public static int gameMode;
    public static int humanTeam;
    public static int period;
    public static int minutes;
    public static int seconds;
    /**
     * The minute at which each period index begins.
     */
    public static int[] periodStart = { 0, 45, 90, 105, 120 };

    /**
     * The player whose kick shootAtAim takes, for an aimed free kick or a shoot-out kick.
     */
    public static int[] kicker;
    public static int[] penaltyTaker;
    public static int takerTeam;
    /**
     * A team-mate in front of the human carrier, recomputed by applyInput every frame and null
     * when there is none.
     */
    public static int[] receiverA;
    public static int[] receiverB;
    public static int[] receiverAlt;
    /**
     * The opponent nearest the ball at the moment of the last shot.
     */
    public static int[] chaser;
    public static int[] markedPlayer;
    public static int[] passTarget;
    /**
     * x along the goal mouth, y of the goal line, and the aimed height.
     */
    public static int[] aimPoint;
    public static int focusTeam;
    public static int focusPlayer;
    public static int[] foulPlayer;
    public static int[] defenceLines = new int[2];
    public static boolean highlightPlayers;
    public static int shootoutRound;
    /**
     * [team][kick]; kicks after the fifth wrap back to slot 0.
     */
    public static boolean[][] shootoutResults;
    /**
     * The x the shoot-out keeper is sent to; it starts at the centre of the goal.
     */
    private static int diveX;
    /**
     * The previous ball holder, compared each frame to spot a change of possession.
     */
    private static int[] lastCarrier;

    /**
     * Running speed is multiplied by speedMode + 1, so the set-up value 2 gives triple speed.
     */
    public static int speedMode;
    /**
     * Frames of slow motion left; play skips the frames that leave an odd count.
     */
    public static int slowMotion;
    /**
     * Consecutive frames the human team has held the ball.
     */
    public static int possessionTicks;
    /**
     * One-shot flags raised when their event happens; this class clears only stopBall and
     * controlCarrier, and it recomputes inShootingRange and passOpen every frame.
     */
    public static boolean pendingTrigger;
    public static boolean keeperWonBall;
    public static boolean passReceived;
    public static boolean shotTaken;
    public static boolean ballWon;
    public static boolean controlCarrier;
    public static boolean spareTrigger;
    public static boolean flagEnabled;
    public static boolean passSetUp;
    public static boolean passOpen;
    public static boolean ballKept;
    public static boolean goalScored;
    public static boolean ballOut;
    public static boolean inShootingRange;
    public static boolean sideTrigger;
    public static boolean extraTrigger;
    public static boolean stopBall;

    public static void init() {
        // Must run before any aiming or shoot-out, because aimPoint is only allocated here.
        shootoutResults = new boolean[2][5];
        aimPoint = new int[3];
    }

    public static void setGameMode(int type) {
        gameMode = type;
        if (type == 0) {
            // Returning to menu mode restarts track 0.
            AudioPlayer.playTrack(0);
        }
    }

    // -1 keeps a value
    public static void setState(int newState, int newSubState, int newEvent, int newEventType) {
        // The timer resets even when every argument is -1, so setState(-1, 16384, -1, -1) restarts
        // the count for the new subState only.
        if (newState != -1) {
            state = newState;
            lastState = newState;
        }
        if (newSubState != -1) {
            subState = newSubState;
        }
        if (newEvent != -1) {
            event = newEvent;
        }
        if (newEventType != -1) {
            eventType = newEventType;
        }
        timer = 0;
    }

    public static boolean isAiming() {
        return subState == 16384;
    }

    public static int attackingTeam() {
        // Always the human's team, whoever has the ball.
        return humanTeam;
    }

    // 0 the teams, 1 the players, 2 the first state
    public static void setUpStep(int step) {
        // The steps must run in order 0, 1, 2, as resetLevel does.
        switch (step) {
        case 0:
            humanTeam = 0;
            for (int t = 0; t < 2; t++) {
                short[] info = MapData.teamInfo[t];
                // Bit 1 of info[0] chooses the goal a team attacks: goalOf gives y 0 when it is
                // odd. Team 0 gets 2 and attacks y 32015, and team 1 gets 1 and attacks y 0.
                // info[6] counts goals and info[15] counts shoot-out goals.
                info[0] = (short) (t == 0 ? 2 : 1);
                info[4] = (short) t;
                info[6] = 0;
                info[15] = 0;
            }
            period = 0;
            minutes = 0;
            seconds = 0;
            speedMode = 2;
            slowMotion = 0;
            break;
        case 1:
            for (int t = 0; t < 2; t++) {
                for (int s = 0; s < 11; s++) {
                    int[] p = MapData.players[t][s];
                    p[10] = 0;
                    p[22] = 0;
                    p[43] = 0;
                    p[45] = p[46] = 0;
                    p[44] = s & 1;
                    p[25] = 0;
                    MapData.placeHome(p);
                    // Every player starts on his home spot.
                    p[0] = p[3];
                    p[1] = p[4];
                    // In training only the human's team and the other side's slot-0 player are
                    // brought into play.
                    if (gameMode != 2 || t == humanTeam || s == 0) {
                        MapData.bringIntoPlay(p, MapData.teamInfo[t], t);
                    }
                }
            }
            MapData.ballCarrier = null;
            MapData.activePlayer = null;
            centreBall();
            break;
        case 2:
            // Clears the pass and marking targets left from the last game.
            receiverA = receiverB = markedPlayer = passTarget = null;
            if (gameMode == 3) {
                startShootout();
            } else if (gameMode == 5) {
                TutorialScript.state = 0;
                setState(2, 0, 0, 0);
            } else if (gameMode == 2) {
                setState(2, 0, 0, 0);
                restartTraining();
            } else {
                // A match opens with the pan (128); the other modes go straight to play or the
                // shoot-out.
                setState(128, 0, 0, 0);
            }
            break;
        }
    }

    private static void centreBall() {
        int[] b = MapData.ball;
        for (int i = 0; i < 18; i++) {
            b[i] = 0;
        }
        // The centre spot is half the pitch, rounded down: 16942 / 2 = 8471 and 32015 / 2 = 16007.
        b[0] = 8471;
        b[1] = 16007;
        MapData.ballState = 0;
    }

    public static void handleKey(int keyCode) {
        if (GameScreen.mode != 6) {
            return;
        }
        // Key codes -5 and 53 close the timing window, so the range flags drop until
        // updateTriggers sets them again.
        if (keyCode == -5 || keyCode == 53) {
            // fire stops the timing bar, and the shot or pass it was timing is taken
            RangeMonitor.stop();
            inShootingRange = false;
            passOpen = false;
        }
        if (keyCode == -6) {
            restartPending = true;
        }
    }

    public static void update(boolean reset) {
        int pressed = AudioPlayer.keys & ~previousKeys;
        timer++;
        // an open panel is drawn over the pitch again each frame
        if (MatchScene.panelPhase == 2) {
            MatchScene.forceRedraw = true;
        }
        // Tutorial mode: a pending message 0 opens scene 5 with the stored text ids, and
        // TutorialScript runs everything else instead of the switch below.
        if (gameMode == 5) {
            if (GameEngine.pendingMessage == 0) {
                GameEngine.pendingMessage = -1;
                GameEngine.sceneValues[2] = GameEngine.messageArgs[0];
                GameEngine.sceneValues[3] = GameEngine.messageArgs[1];
                GameEngine.goToScene(5);
            }
            TutorialScript.update();
            return;
        }
        switch (state) {
        case 128:
            // The pan ends after 120 frames or on a press, moving to the team-name stoppage.
            if (timer > 120 || (pressed & 16) != 0) {
                setState(1, 1, -1, -1);
            }
            break;
        case 1:
            // Team 1 takes the first kick-off after 40 frames; then the kick-off stoppage waits 30
            // frames and starts play.
            if (subState == 1 && (timer > 40 || (pressed & 16) != 0)) {
                kickOff(1);
            } else if (subState == 8 && timer > 30) {
                AudioPlayer.playTrack(1);
                setState(2, 0, -1, -1);
            } else if (subState == 1024 && timer > 30) {
                // A foul waits 30 frames before the booking check.
                card();
            } else if (subState == 512 && timer > 30) {
                freeKick();
            }
            break;
        case 65536:
            // A card is shown for 40 frames before the free kick.
            if (timer > 40) {
                setState(1, 512, -1, -1);
            }
            break;
        case 8192:
            // After 30 frames the kick can be aimed; a fresh press shoots and play resumes.
            if (subState == 8192 && timer > 30) {
                setState(-1, 16384, -1, -1);
            } else if (subState == 16384) {
                aim(AudioPlayer.keys);
                if ((pressed & 16) != 0) {
                    shootAtAim();
                    setState(2, 0, -1, -1);
                }
            }
            break;
        case 2:
            play();
            break;
        case 4:
            // Goals and balls out of play pause for 40 frames before the restart.
            if (timer > 40) {
                restart();
            }
            break;
        case 8:
            if (timer > 50) {
                nextPeriod();
            }
            break;
        case 1024:
            shootout(pressed);
            break;
        case 1073741824:
            // Full time waits at least 20 frames and a fresh press before leaving for mode 3.
            if (timer > 20 && (pressed & 16) != 0) {
                GameScreen.setMode(3);
            }
            break;
        }
    }

    /**
     * The order matters: input and the computer kick first, updateMap moves everything, the
     * triggers see the new holder, and ballEvent judges where the ball ended up.
     */
    private static void play() {
        // With slowMotion 12, the frames that leave 11, 9, 7, 5, 3 and 1 are skipped, so 6 of the
        // 12 frames run.
        if (slowMotion > 0 && (--slowMotion & 1) != 0) {
            return;
        }
        applyInput();
        computerTurn();
        MapData.updateMap();
        updateTriggers();
        int ev = ballEvent();
        if (ev != 0) {
            // Bit 0 of ball[14] is the team that touched the ball last, and the bits above it are
            // that player's slot.
            int lastTeam = MapData.ball[14] & 1;
            if (ev == 268435456) {
                // The scorer is the team not defending that end; eventType is 0 when the scorer
                // touched the ball last and 4 when the defending team did.
                int scorer = defenderOf(MapData.ball[1]) ^ 1;
                MapData.teamInfo[scorer][6]++;
                AudioPlayer.playTrack(3);
                AudioPlayer.vibrate(500);
                MatchScene.showBanner(355, scorer);
                setState(4, 0, ev, lastTeam == scorer ? 0 : 4);
            } else {
                AudioPlayer.playTrack(1);
                setState(4, 0, ev, lastTeam);
            }
            return;
        }
        if (gameMode == 1) {
            // The clock adds 2 seconds a frame, so a 45-minute half lasts 1350 frames and a
            // 15-minute extra period lasts 450 frames.
            seconds += 2;
            if (seconds >= 60) {
                seconds -= 60;
                minutes++;
            }
            if (minutes >= (period < 2 ? 45 : 15)) {
                AudioPlayer.playTrack(1);
                setState(8, 0, -1, -1);
            }
        }
    }

    private static int defenderOf(int y) {
        // The team whose info[0] is even attacks y 32015 and so defends the half at y 0. Team 0
        // starts even, so at kick-off the result is 0 for any y up to 16007.
        int atZero = (MapData.teamInfo[0][0] & 1) == 0 ? 0 : 1;
        return y <= 16007 ? atZero : atZero ^ 1;
    }

    // 268435456 a goal, 64 a corner, 67108864 a goal kick, 16777216 a throw-in, or 0
    private static int ballEvent() {
        int[] b = MapData.ball;
        if (b[1] < 0 || b[1] > 32015) {
            b[4] = b[5] = b[6] = 0;
            // The mouth runs 1024 either side of x 8471, and the ball must be below height 2400.
            if (b[0] > 7447 && b[0] < 9495 && b[2] < 2400) {
                MapData.ballState = 1;
                return 268435456;
            }
            MapData.ballState = 2;
            // A ball last touched by the defending team gives a corner (64); otherwise it is a
            // goal kick.
            return (b[14] & 1) == defenderOf(b[1]) ? 64 : 67108864;
        }
        if (b[0] < 0 || b[0] > 16942) {
            b[4] = b[5] = b[6] = 0;
            MapData.ballState = 2;
            return 16777216;
        }
        return 0;
    }

    private static void restart() {
        int[] b = MapData.ball;
        MapData.ballCarrier = null;
        MapData.ballState = 0;
        if (gameMode == 2) {
            restartTraining();
            setState(2, 0, -1, -1);
            return;
        }
        // After a goal the team defending that end, the one that conceded, kicks off.
        if (event == 268435456) {
            kickOff(defenderOf(b[1]));
            return;
        }
        int lastTeam = b[14] & 1;
        int[] taker;
        if (event == 67108864) {
            // goal kick: the keeper has it in his area, or the nearest player when he was sent off
            b[0] = 8471;
            // The goal kick is placed 1600 in from whichever goal line was crossed.
            b[1] = b[1] < 0 ? 1600 : 30415;
            taker = MapData.players[lastTeam ^ 1][0];
            // Without bit 1 of [10] the keeper is out of play, so the nearest team-mate takes the
            // kick.
            if ((taker[10] & 1) == 0) {
                taker = MapData.nearestToBall(lastTeam ^ 1);
            }
        } else {
            if (event == 64) {
                // Corners go 100 in from the nearer corner; throw-ins put x on the touch line and
                // keep y on the pitch.
                b[0] = b[0] < 8471 ? 100 : 16842;
                b[1] = b[1] < 0 ? 100 : 31915;
            } else {
                b[0] = b[0] < 0 ? 0 : 16942;
                b[1] = MathUtil.max(0, MathUtil.min(32015, b[1]));
            }
            // The restart goes to the nearest player of the team that did not touch the ball last.
            taker = MapData.nearestToBall(lastTeam ^ 1);
        }
        taker[0] = b[0];
        taker[1] = b[1];
        MapData.giveBall(taker);
        setState(2, 0, -1, -1);
    }

    private static void kickOff(int t) {
        for (int team = 0; team < 2; team++) {
            for (int s = 0; s < 11; s++) {
                int[] p = MapData.players[team][s];
                MapData.placeHome(p);
                p[0] = p[3];
                p[1] = p[4];
                p[22] = 0;
            }
        }
        centreBall();
        int[] taker = MapData.players[t][10];
        // Slot 10 kicks off unless he is out of play.
        if ((taker[10] & 1) == 0) {
            taker = MapData.nearestToBall(t);
        }
        taker[0] = 8471;
        // The taker stands 300 behind the centre spot, on the side that info bit puts his own
        // goal.
        taker[1] = 16007 + ((MapData.teamInfo[t][0] & 1) != 0 ? 300 : -300);
        MapData.giveBall(taker);
        MapData.activePlayer = MapData.nearestToBall(humanTeam);
        setState(1, 8, -1, -1);
    }

    private static void nextPeriod() {
        boolean level = MapData.teamInfo[0][6] == MapData.teamInfo[1][6];
        // && binds tighter than ||: half time always follows period 0 and 2, but period 1 leads to
        // extra time only in a drawn match game. Each new period swaps ends by flipping the info
        // bit, and (period + 1) & 1 picks the kicking-off team: 0 in period 1, 1 in period 2, 0 in
        // period 3.
        if (period == 0 || period == 2 || period == 1 && gameMode == 1 && level) {
            period++;
            minutes = 0;
            seconds = 0;
            for (int t = 0; t < 2; t++) {
                MapData.teamInfo[t][0] ^= 1;
            }
            kickOff((period + 1) & 1);
        } else if (period == 3 && level) {
            // A draw after period 3 goes to penalties; anything else is full time.
            startShootout();
        } else {
            setState(1073741824, 0, -1, -1);
        }
    }

    public static void applyInput() {
        int[] p = MapData.activePlayer;
        if (p == null) {
            return;
        }
        int keys = AudioPlayer.keys;
        // Bits 1 and 2 give the y step and bits 4 and 8 the x step, so opposite keys cancel.
        int dy = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
        int dx = ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0);
        if (dx != 0 || dy != 0) {
            p[17] = MathUtil.atan2Angle(dy, dx);
            // Speed is 40 with the ball and 50 without it, times speedMode + 1, so 150 without the
            // ball at the default speedMode 2.
            p[18] = (p == MapData.ballCarrier ? 40 : 50) * (speedMode + 1);
        } else {
            p[18] = 0;
        }
        receiverA = p == MapData.ballCarrier ? mateAhead(p) : null;
        if ((keys & ~previousKeys & 16) != 0 && p == MapData.ballCarrier) {
            int goalY = goalOf(p[11]);
            // Within 9000 of the goal a press shoots: at range 6000 the target x shifts by dx *
            // 800 and by nextRandom() % 301.
            int range = MapData.distance(p, 8471, goalY);
            if (range < 9000) {
                // up or down aim at a corner; the farther out, the wider the shot may go
                shoot(p, 8471 + dx * 800 + MathUtil.nextRandom() % (range / 20 + 1), goalY);
                shotTaken = true;
            } else if (receiverA != null) {
                passTarget = receiverA;
                MapData.kick(p, receiverA[0], receiverA[1], 380, 0);
            } else {
                // The table has 256 steps per turn, so adding 64 gives the cosine; with the >> 16
                // scale this clears the ball 6000 ahead of the facing direction.
                MapData.kick(p, p[0] + (MathUtil.sinTable[p[17] & 255] * 6000 >> 16),
                        p[1] + (MathUtil.sinTable[(p[17] + 64) & 255] * 6000 >> 16), 420, 60);
            }
            AudioPlayer.playTrack(2);
        }
    }

    private static void shoot(int[] p, int x, int y) {
        MapData.kick(p, x, y, 650, 110);
        // Shots set bit 0x20 of ball[10], the same bit shootAtAim sets.
        MapData.ball[10] |= 0x20;
        chaser = MapData.nearestToBall(p[11] ^ 1);
        // the shot in slow motion
        slowMotion = 12;
    }

    private static int[] mateAhead(int[] p) {
        int[] best = null;
        int bestDiff = 40;
        // Only in-play slots 1 to 10 within 14000 count. The winner has the smallest angle from
        // the carrier's facing, below 40 of 256 steps, and the result is null when none qualifies.
        for (int s = 1; s < 11; s++) {
            int[] m = MapData.players[p[11]][s];
            if (m == p || (m[10] & 1) == 0 || MapData.distance(m, p[0], p[1]) > 14000) {
                continue;
            }
            int diff = MathUtil.angleDiff(MathUtil.atan2Angle(m[1] - p[1], m[0] - p[0]), p[17]);
            if (diff < bestDiff) {
                best = m;
                bestDiff = diff;
            }
        }
        return best;
    }

    // play stops with the ball at the fouled player's feet
    public static void foul(int[] tackler, int[] fouled) {
        // The tackler is kept for the booking, and the fouled player's team and slot for the
        // restart.
        foulPlayer = tackler;
        focusTeam = fouled[11];
        focusPlayer = fouled[13];
        AudioPlayer.playTrack(1);
        setState(1, 1024, -1, -1);
    }

    // a foul on a player within shooting range is booked; a second card sends the tackler off
    private static void card() {
        // A foul 9000 or more from the goal the fouled team attacks gives no card, only a free
        // kick.
        if (MapData.distance(MapData.players[focusTeam][focusPlayer], 8471, goalOf(focusTeam)) >= 9000) {
            setState(1, 512, -1, -1);
            return;
        }
        // [43] counts a player's cards; the second one clears his in-play bit, and setupKick
        // passes over such players.
        if (++foulPlayer[43] == 2) {
            foulPlayer[10] &= ~1;
        }
        // the card icon beside the name
        MatchScene.hudRedraw = true;
        setState(65536, 0, -1, 3);
    }

    // the fouled player restarts from the spot; the human aims one within shooting range
    private static void freeKick() {
        int[] p = MapData.players[focusTeam][focusPlayer];
        int goalY = goalOf(focusTeam);
        // the other team stands back 2800 from the ball, toward its own goal
        for (int s = 0; s < 11; s++) {
            int[] o = MapData.players[focusTeam ^ 1][s];
            if (MapData.distance(o, p[0], p[1]) < 2800) {
                // y is clamped so the moved players stay on the pitch.
                o[1] = MathUtil.max(0, MathUtil.min(32015, p[1] + (goalY == 0 ? -2800 : 2800)));
            }
        }
        if (focusTeam == humanTeam) {
            MapData.activePlayer = p;
            // Only the human's side gets the aimed kick, which starts at the goal centre with
            // height 600.
            if (MapData.distance(p, 8471, goalY) < 9000) {
                kicker = receiverA = p;
                aimPoint[0] = 8471;
                aimPoint[1] = goalY;
                aimPoint[2] = 600;
                setState(8192, 8192, -1, -1);
                return;
            }
        }
        setState(2, 0, -1, -1);
    }

    // the y of the goal that team t attacks
    private static int goalOf(int t) {
        // An odd info bit means the team attacks y 0.
        return (MapData.teamInfo[t][0] & 1) != 0 ? 0 : 32015;
    }

    // a keeper kicks it long, a player near goal shoots, one pressed by an opponent passes
    private static void computerTurn() {
        int[] c = MapData.ballCarrier;
        if (c == null || c[11] != humanTeam) {
            // The human controls the player nearest the ball unless his team holds it.
            MapData.activePlayer = MapData.nearestToBall(humanTeam);
        }
        if (c == null) {
            return;
        }
        // [24] counts the frames the carrier has held the ball.
        c[24]++;
        // A holder with a non-zero [12] kicks long after 24 frames, to the active player in
        // training and otherwise to slot 5 to 8, since & 3 always gives 0 to 3.
        if (c[12] != 0 && c[24] > 24) {
            int[] to = gameMode == 2 ? MapData.activePlayer : MapData.players[c[11]][5 + (MathUtil.nextRandom() & 3)];
            MapData.kick(c, to[0], to[1], 420, 80);
            return;
        }
        if (c[11] == humanTeam) {
            return;
        }
        int goalY = goalOf(c[11]);
        if (MapData.distance(c, 8471, goalY) < 7000) {
            // Within 7000 the computer shoots at an x from 7600 to 9499.
            shoot(c, 7600 + MathUtil.abs(MathUtil.nextRandom()) % 1900, goalY);
            AudioPlayer.playTrack(2);
        } else if (c[24] > 30 && MapData.distance(MapData.activePlayer, c[0], c[1]) < 900) {
            int[] m = mateAhead(c);
            if (m != null) {
                MapData.kick(c, m[0], m[1], 380, 0);
            }
        }
    }

    // the ball with the human's striker, 8000 from the goal at y 32015
    private static void restartTraining() {
        centreBall();
        // The ball is 8000 from the goal at y 32015, the striker 300 behind it, and the opposing
        // keeper 500 off his line.
        MapData.ball[1] = 24015;
        int[] p = MapData.players[humanTeam][10];
        p[0] = 8471;
        p[1] = 23715;
        p[17] = 0;
        MapData.giveBall(p);
        MapData.activePlayer = p;
        MapData.players[humanTeam ^ 1][0][0] = 8471;
        MapData.players[humanTeam ^ 1][0][1] = 31515;
    }

    private static void startShootout() {
        // Period 4 stands for the shoot-out, and both shoot-out tallies restart from zero.
        period = 4;
        shootoutRound = 0;
        shootoutResults = new boolean[2][5];
        MapData.teamInfo[0][15] = 0;
        MapData.teamInfo[1][15] = 0;
        setupKick();
    }

    // all at the goal at y 0, the taker at the spot, the keeper on his line
    private static void setupKick() {
        takerTeam = shootoutRound & 1;
        for (int t = 0; t < 2; t++) {
            for (int s = 0; s < 11; s++) {
                int[] p = MapData.players[t][s];
                // Everyone leaves play and lines up to the side; only the taker and the keeper are
                // brought back in.
                p[10] &= ~1;
                p[0] = 5000 + s * 600;
                p[1] = 9000 + t * 700;
                p[17] = 128;
                p[18] = 0;
                p[22] = 0;
            }
        }
        // slots 10 down to 1 in turn, passing over those sent off
        int slot = 10 - (shootoutRound >> 1) % 10;
        // Rounds 0 and 1 use slot 10, rounds 2 and 3 use slot 9, and round 20 comes back to slot
        // 10.
        while (MapData.players[takerTeam][slot][43] == 2) {
            slot = slot == 1 ? 10 : slot - 1;
        }
        int[] taker = MapData.players[takerTeam][slot];
        int[] keeper = MapData.players[takerTeam ^ 1][0];
        taker[0] = 8471;
        // The ball sits on the spot at y 3355, with the taker 500 behind it.
        taker[1] = 3355 + 500;
        taker[22] = 12;
        keeper[0] = 8471;
        keeper[1] = 300;
        keeper[17] = 0;
        MapData.bringIntoPlay(taker, MapData.teamInfo[takerTeam], takerTeam);
        MapData.bringIntoPlay(keeper, MapData.teamInfo[takerTeam ^ 1], takerTeam ^ 1);
        MapData.setAction(keeper, takerTeam ^ 1, 8471, 300, 0x62);
        centreBall();
        MapData.ball[1] = 3355;
        MapData.ball[14] = takerTeam | 10 << 1;
        MapData.activePlayer = null;
        MapData.ballCarrier = null;
        penaltyTaker = kicker = taker;
        aimPoint[0] = 8471;
        aimPoint[1] = 0;
        aimPoint[2] = 600;
        diveX = 8471;
        // When the human's team takes the kick he aims it (16384); otherwise the computer shoots
        // and the human's keeper guesses a side (8192).
        setState(1024, takerTeam == humanTeam ? 16384 : 8192, -1, -1);
    }

    private static void shootout(int pressed) {
        int keys = AudioPlayer.keys;
        if (subState == 16384) {
            aim(keys);
            if ((pressed & 16) != 0) {
                // The computer's keeper dives to a random x from 7447 to 9495, the width of the
                // mouth.
                diveX = 7447 + MathUtil.abs(MathUtil.nextRandom()) % 2049;
                takeKick();
            }
        } else if (subState == 8192) {
            // the human's keeper picks a side; the computer shoots
            if ((keys & 4) != 0) {
                // Holding a key picks a side; with none, the keeper stays at the centre x that
                // setupKick set.
                diveX = 7800;
            } else if ((keys & 8) != 0) {
                diveX = 9150;
            }
            if (timer > 36) {
                // The computer aims at x 7200 to 9699 and at a height from 0 to 2599.
                aimPoint[0] = 7200 + MathUtil.abs(MathUtil.nextRandom()) % 2500;
                aimPoint[2] = MathUtil.abs(MathUtil.nextRandom()) % 2600;
                takeKick();
            }
        } else if (subState == 0) {
            MapData.updateMap();
            int[] b = MapData.ball;
            boolean saved = MapData.ballCarrier != null && MapData.ballCarrier[12] != 0;
            // A kick ends when the ball crosses y 0, when someone holds it, or when its y speed
            // drops below 20.
            boolean over = b[1] < 0 || MapData.ballCarrier != null || MathUtil.abs(b[5]) < 20;
            if (over) {
                // A save by a player with a non-zero [12] never counts, even past the line.
                boolean scored = !saved && b[1] < 0 && b[0] > 7447 && b[0] < 9495 && b[2] < 2400;
                shootoutResults[takerTeam][(shootoutRound >> 1) % 5] = scored;
                if (scored) {
                    MapData.teamInfo[takerTeam][15]++;
                    MapData.teamInfo[takerTeam][6]++;
                    AudioPlayer.playTrack(3);
                }
                MatchScene.showBanner(334, scored ? 3 : 14);
                b[4] = b[5] = b[6] = 0;
                // subState 1 falls to the last branch, which waits 36 frames before the next
                // round.
                setState(-1, 1, -1, -1);
            }
        } else if (timer > 36) {
            shootoutRound++;
            if (shootoutDecided()) {
                setState(1073741824, 0, -1, -1);
            } else {
                setupKick();
            }
        }
    }

    // the human aims along the goal mouth (up, down) and in height (left, right)
    private static void aim(int keys) {
        // x stays between 7000 and 9950 in steps of 150, and the height between 0 and 2800 in
        // steps of 100.
        aimPoint[0] = MathUtil.max(7000, MathUtil.min(9950, aimPoint[0] + ((keys & 8) != 0 ? 150 : 0) - ((keys & 4) != 0 ? 150 : 0)));
        aimPoint[2] = MathUtil.max(0, MathUtil.min(2800, aimPoint[2] + ((keys & 2) != 0 ? 100 : 0) - ((keys & 1) != 0 ? 100 : 0)));
    }

    private static void takeKick() {
        // The keeper is sent to diveX before the shot leaves.
        MapData.setAction(MapData.players[takerTeam ^ 1][0], takerTeam ^ 1, diveX, 300, 0x62);
        shootAtAim();
        setState(-1, 0, -1, -1);
    }

    private static void shootAtAim() {
        // lifted to reach the aimed height at the goal line
        int ticks = MathUtil.max(1, MathUtil.abs(aimPoint[1] - MapData.ball[1]) / 700);
        // The target lies 400 past the goal line, so the ball crosses it.
        MapData.kick(kicker, aimPoint[0], aimPoint[1] == 0 ? -400 : 32415, 700, aimPoint[2] / ticks + 20 * ticks);
        MapData.ball[10] |= 0x20;
        AudioPlayer.playTrack(2);
    }

    private static boolean shootoutDecided() {
        int[] goals = { MapData.teamInfo[0][15], MapData.teamInfo[1][15] };
        // Called after the round count goes up, so shootoutRound is the number of kicks taken, and
        // team 0 takes the even rounds. After 3 kicks team 0 has 3 left and team 1 has 4, and it
        // is over once one side can no longer catch up.
        if (shootoutRound < 10) {
            int left0 = 5 - ((shootoutRound + 1) >> 1);
            int left1 = 5 - (shootoutRound >> 1);
            return goals[0] + left0 < goals[1] || goals[1] + left1 < goals[0];
        }
        // Past the first ten kicks, a difference only counts after each pair of kicks.
        return (shootoutRound & 1) == 0 && goals[0] != goals[1];
    }

    public static void markPlayer(int[] p, int dirs) {
        // Only dirs 0 marks the player; any other value clears the mark.
        markedPlayer = dirs == 0 ? p : null;
    }

    public static void updateTriggers() {
        int[] c = MapData.ballCarrier;
        if (c != null && c != lastCarrier) {
            // A change of holder to the human's side is sorted into a pass received, a keeper's
            // win or a tackle won, and the first possession after a null holder is not counted.
            if (c[11] == humanTeam && lastCarrier != null) {
                if (lastCarrier[11] == humanTeam) {
                    passReceived = true;
                    passTarget = null;
                } else if (c[12] != 0) {
                    keeperWonBall = true;
                } else {
                    ballWon = true;
                }
            }
            lastCarrier = c;
        }
        boolean humanHas = c != null && c[11] == humanTeam;
        possessionTicks = humanHas ? possessionTicks + 1 : 0;
        // Raised once, on exactly the 36th frame in a row.
        if (possessionTicks == 36) {
            ballKept = true;
        }
        inShootingRange = humanHas && MapData.distance(c, 8471, goalOf(humanTeam)) < 9000;
        passOpen = humanHas && receiverA != null;
        // The tutorial never runs play, so the goal and out checks happen here; ballEvent also
        // stops the ball and sets ballState.
        if (gameMode == 5) {
            int ev = ballEvent();
            if (ev == 268435456 && (MapData.ball[14] & 1) == humanTeam) {
                goalScored = true;
            } else if (ev != 0 && ev != 268435456) {
                ballOut = true;
            }
        }
        if (stopBall) {
            stopBall = false;
            MapData.ball[4] = MapData.ball[5] = MapData.ball[6] = 0;
        }
        if (controlCarrier && c != null && c[11] == humanTeam) {
            controlCarrier = false;
            MapData.activePlayer = c;
        }
    }

    public static void giveBallToToucher() {
        int t = MapData.ball[14];
        // Setting lastCarrier first means updateTriggers sees no change of possession.
        lastCarrier = MapData.players[t & 1][t >> 1];
        MapData.giveBall(lastCarrier);
    }

    // the ball's last toucher plays it now: 1 a pass to his target ([25]), 2 a lofted pass, 3 a shot
    public static void playBall(int kind) {
        int t = MapData.ball[14];
        int[] p = MapData.players[t & 1][t >> 1];
        // [25] holds its target the same way ball[14] does: team in bit 0 and slot above it.
        int[] to = MapData.players[p[25] & 1][p[25] >> 1];
        if (kind == 3) {
            shoot(p, 8471, goalOf(p[11]));
        } else {
            MapData.kick(p, to[0], to[1], kind == 1 ? 380 : 420, kind == 1 ? 0 : 160);
        }
    }

    // the marker sweeps across and back in sweepTime ms
    public static void sweepTimingBar() {
        long now = System.currentTimeMillis();
        if (RangeMonitor.lastUpdate != 0) {
            // The first call only records the time; later calls add the milliseconds since the
            // last one.
            RangeMonitor.accumulated += now - RangeMonitor.lastUpdate;
        }
        RangeMonitor.lastUpdate = now;
        // One sweep takes 200 steps. With sweepTime 2000, 2500 ms gives 250 % 200 = 50, so the
        // marker is at 50 on the way out, and 3500 ms gives 150, so it is at 50 on the way back.
        int sweep = (int) (RangeMonitor.accumulated * 200 / RangeMonitor.sweepTime % 200);
        RangeMonitor.currentValue = sweep < 100 ? sweep : 200 - sweep;
        int n = RangeMonitor.rangeCount;
        RangeMonitor.ranges = new int[n << 1];
        for (int i = 0; i < n; i++) {
            // The target ranges are spread evenly: with 2 ranges the centres are 33 and 66, each
            // reaching half on both sides.
            int centre = (i + 1) * 100 / (n + 1);
            int half = RangeMonitor.targetSize / 20 + RangeMonitor.margin;
            RangeMonitor.ranges[i << 1] = centre - half;
            RangeMonitor.ranges[(i << 1) + 1] = centre + half;
        }
    }
}
