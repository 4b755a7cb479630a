/**
 * Steps a byte-coded tutorial script for the current level, called once per frame through update.
 * State 0 loads the script, finds the level's start from 32-bit lengths stored at its front, and
 * writes the next level number to the HUD. State 1 counts down; state 3 runs opcodes through
 * runScript and then advances the match; state 2 holds while a help scene is shown; state 4 counts
 * down before leaving. Wait opcodes move scriptPos back onto themselves until their key or
 * GameFlags condition is met, and opcode 21 ends the level.
 */
public final class TutorialScript {

    private static byte[] script;
    /**
     * Frames to skip before more opcodes are read; set by opcode 20 and pre-decremented each call,
     * so it is zero or below while the script is running.
     */
    private static int delay;
    public static int scriptPos;
    private static int operandA;
    private static int operandB;
    private static int operandC;
    private static int operandD;
    /**
     * Team whose players most opcodes address; set by opcode 3.
     */
    private static int team;

    public static int state;
    /**
     * Last opcode read; state 2 uses it to decide whether to re-run the pending wait.
     */
    public static int opcode;
    public static int stateTimer;
    /**
     * Player slot marked each frame on level 0; -1 from opcode 0 turns marking off.
     */
    private static int markedSlot;

    /**
     * While false, state 3 still runs the script but skips the map, input and trigger updates.
     */
    public static boolean playRunning = true;

    // set once the help screen has been opened for the current wait
    private static boolean hintShown;

    // set when the condition of a wait op has been met
    private static boolean inputMatched;

    /**
     * Selects the script block; the HUD shows level + 1.
     */
    public static int level = 1;
    /**
     * Set to 8, 9 or 10 by the pass, timing-bar and ball-state waits; opcode 21 checks for 10 on
     * level 14.
     */
    public static int promptKind = 0;
    /**
     * Shared by waits 7 and 15, and reset only in INIT or at the 150-call message.
     */
    private static int waitTicks = 0;

    public static void update() {
        switch (state) {
        case 0: // INIT
            MatchScene.panelPhase = 5;
            // Nulling first lets System.gc() reclaim the old array, and it makes the null check
            // below always reload.
            script = null;
            System.gc();
            hintShown = false;
            inputMatched = false;
            promptKind = 0;
            waitTicks = 0;

            int idx = level;
            GameFlags.slowMotion = 0;
            if (script == null) {
                script = ResourceLoader.readBytes("/tutorial");
            }
            scriptPos = 0;
            // Adds the little-endian lengths of all earlier levels. For level 2, scriptPos = len0
            // + len1, and then 60 is added.
            while (--idx >= 0) {
                int d = (script[(idx << 2)] & 0xFF)
                        | (script[(idx << 2) + 1] & 0xFF) << 8
                        | (script[(idx << 2) + 2] & 0xFF) << 16
                        | (script[(idx << 2) + 3] & 0xFF) << 24;
                scriptPos += d;
            }
            scriptPos += 60;
            state = 1;
            // The intro takes 31 calls: the timer runs from 29 down to -1 before state 3.
            stateTimer = 30;

            // Writes level + 1 as one or two ASCII digits; level 9 gives '1' then '0'.
            if (level + 1 < 10) {
                GameEngine.hudText.setLength(1);
                GameEngine.hudText.setCharAt(0, (char) ((level + 1) + 48));
            } else {
                GameEngine.hudText.setLength(2);
                GameEngine.hudText.setCharAt(0, (char) ((level + 1) / 10 + 48));
                GameEngine.hudText.setCharAt(1, (char) ((level + 1) % 10 + 48));
            }
            GameEngine.markerTexts[0][0] = GameEngine.hudText.toString();
            return;

        case 1: // INTRO
            if (--stateTimer < 0) {
                state = 3;
                stateTimer = 0;
                return;
            }
            return;
        case 3: // RUNNING - execute script opcodes
            GameFlags.speedMode = 2;
            runScript();
            if (playRunning) {
                // On level 0, the marked player receives the low four key bits each frame.
                if (markedSlot >= 0 && level == 0) {
                    GameFlags.markPlayer(MapData.players[team][markedSlot], AudioPlayer.keys & 0xF);
                }
                MapData.updateMap();
                GameFlags.applyInput();
                GameFlags.updateTriggers();
                return;
            }
            return;

        case 2: // PAUSED - wait for input
            // inputMatched stays true after a matched wait until wait 7 or 15 clears it, so this
            // can return to running at once.
            if (inputMatched) {
                state = 3;
                stateTimer = 0;
                return;
            }
            // Only waits re-run here, so they keep testing while the help scene is up; after
            // opcode 9 this state leaves only through inputMatched.
            if (opcode != 4 && opcode != 7 && opcode != 15) {
                return;
            }
            runScript();
            return;

        case 4: // CLEANUP
            if (--stateTimer < 0) {
                // From level 14 on, finishing goes to GameScreen mode 3 with selection 11 instead
                // of mode 7.
                if (level >= 14) {
                    GameScreen.selected = 11;
                    GameScreen.setMode(3);
                    return;
                }
                state = 7;
                GameScreen.setMode(7);
            }
            return;

        case 6: // DONE
        case 5:
            break; // no-op
        }
    }

    /**
     * Reads opcodes until one sets a positive delay, waits or ends the level. Operands are signed
     * script bytes, except that opcode 14 reads its two as unsigned.
     */
    private static void runScript() {
        // After opcode 20 sets delay D, the next D-1 calls do nothing, and the D-th call reads on.
        if (--delay <= 0) {
            do {
                switch (opcode = script[scriptPos++]) {

                // Resets both teams' eleven players and the ball except the skipped fields, puts
                // each slot number back in field 13, clears triggers and detaches the active
                // player and receivers; setting RangeMonitor status to 2 makes outcome() return 1.
                case 0:
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 11; j++) {
                            for (int k = 0; k < 55; k++) {
                                if (k != 12 && k != 11 && k != 6 && k != 13) {
                                    MapData.players[i][j][k] = 0;
                                }
                            }
                            MapData.players[i][j][13] = j;
                        }
                    }
                    for (int k = 0; k < 18; k++) {
                        if (k != 12 && k != 11) {
                            MapData.ball[k] = 0;
                        }
                    }
                    clearTriggers();
                    MapData.activePlayer = null;
                    GameFlags.receiverA = null;
                    GameFlags.receiverB = null;
                    RangeMonitor.status = 2;
                    markedSlot = -1;
                    GameFlags.possessionTicks = 0;
                    break;

                }

                // This switch has no case for opcode 0, so opcode 0 finishes above.
                switch (opcode) {
                case 1:
                    operandA = script[scriptPos++];
                    operandB = script[scriptPos++];
                    operandC = script[scriptPos++];
                    operandD = script[scriptPos++];
                    // Stores C shifted left by D, so C=5, D=8 stores 1280.
                    MapData.players[team][operandA][operandB] = operandC << operandD;
                    break;

                case 2:
                    operandA = script[scriptPos++];
                    operandB = script[scriptPos++];
                    operandC = script[scriptPos++];
                    MapData.ball[operandA] = operandB << operandC;
                    break;

                case 3:
                    team = script[scriptPos++];
                    break;

                // Opens the help scene once, then compares keys with the operand exactly; 120 also
                // accepts any of the low four key bits, and 119 accepts bit 0x80.
                case 4: {
                    if (!hintShown) {
                        hintShown = true;
                        state = 2;
                        stateTimer = 50;
                        GameEngine.sceneValues[2] = 375;
                        GameEngine.sceneValues[3] = level;
                        GameEngine.goToScene(5);
                    }
                    operandA = script[scriptPos++];
                    if (AudioPlayer.keys != operandA) {
                        if ((operandA != 120 || (AudioPlayer.keys & 0xF) == 0)
                                && (operandA != 119 || (AudioPlayer.keys & 0x80) == 0)) {
                            // Steps back over the operand and the opcode so the next call runs
                            // this wait again.
                            scriptPos -= 2;
                            return;
                        }
                    }
                    inputMatched = true;
                    state = 3;
                    stateTimer = 0;
                    break;
                }

                case 5: {
                    operandA = script[scriptPos++];
                    // The first player brought in for team 0 also becomes the active player.
                    if (team == 0 && MapData.activePlayer == null) {
                        MapData.teamInfo[team][0] = 2;
                        MapData.activePlayer = MapData.players[team][operandA];
                    }
                    MapData.bringIntoPlay(MapData.players[team][operandA], MapData.teamInfo[team], team);
                    break;
                }

                case 6: {
                    operandA = script[scriptPos++];
                    operandB = script[scriptPos++];
                    if (operandB == 9) {
                        GameFlags.giveBallToToucher();
                        break;
                    }
                    // ball[14] packs slot * 2 + team, so 7 means team 1, slot 3. That player gets
                    // field 25 = operand * 2 + team and moves to the ball's position.
                    int idx = MapData.ball[14];
                    MapData.players[idx & 1][idx >> 1][25] = (operandA << 1) | team;
                    MapData.players[idx & 1][idx >> 1][0] = MapData.ball[0];
                    MapData.players[idx & 1][idx >> 1][1] = MapData.ball[1];
                    // Operands 0, 1 and 14 call playBall with 1, 2 and 3; 14 also sends the active
                    // player after the ball.
                    if (operandB == 0) {
                        GameFlags.playBall(1);
                    } else if (operandB == 1) {
                        GameFlags.playBall(2);
                    } else if (operandB == 14) {
                        GameFlags.playBall(3);
                        MapData.chaseBall(MapData.activePlayer, 3);
                    }
                    break;
                }

                case 7: {
                    operandA = script[scriptPos++];
                    inputMatched = false;

                    // Messages are posted at 100 calls (argument 429) and 150 (argument 375, count
                    // restarts), so they recur at 250, 300 and so on.
                    ++waitTicks;
                    if (waitTicks == 100) {
                        GameEngine.pendingMessage = 0;
                        GameEngine.messageTicks = 0;
                        GameEngine.messageArgs[0] = 429;
                        GameEngine.messageArgs[1] = level;
                    } else if (waitTicks >= 150) {
                        GameEngine.pendingMessage = 0;
                        GameEngine.messageTicks = 0;
                        waitTicks = 0;
                        GameEngine.messageArgs[0] = 375;
                        GameEngine.messageArgs[1] = level;
                    }

                    // Each operand value tests one GameFlags condition. A match clears all
                    // triggers and sets inputMatched; several branches then set their own flag
                    // again so it outlives the clearing.
                    if (operandA == 5 && (AudioPlayer.keys & 0xF) != 0) {
                        clearTriggers();
                        inputMatched = true;
                    }
                    if (operandA == 14 && GameFlags.ballWon) {
                        clearTriggers();
                        GameFlags.controlCarrier = true;
                        inputMatched = true;
                    }
                    if (operandA == 6 && GameFlags.keeperWonBall) {
                        clearTriggers();
                        GameFlags.keeperWonBall = true;
                        inputMatched = true;
                    }
                    if (operandA == 11 && GameFlags.goalScored) {
                        clearTriggers();
                        inputMatched = true;
                    }
                    if (operandA == 12 && GameFlags.ballOut) {
                        clearTriggers();
                        inputMatched = true;
                    }
                    if (operandA == 0) {
                        if (GameFlags.passReceived) {
                            clearTriggers();
                            inputMatched = true;
                            GameFlags.passReceived = true;
                        }
                    } else if (operandA == 1) {
                        if (GameFlags.shotTaken) {
                            clearTriggers();
                            inputMatched = true;
                            GameFlags.shotTaken = true;
                        }
                    } else if (operandA == 10) {
                        if (GameFlags.passReceived || GameFlags.ballKept) {
                            clearTriggers();
                            inputMatched = true;
                            GameFlags.ballKept = true;
                        }
                    } else if (operandA == 9) {
                        if (GameFlags.passReceived) {
                            clearTriggers();
                            inputMatched = true;
                        }
                    }
                    // Both operands record prompt 8; operand 3 also sets stopBall.
                    if ((operandA == 2 || operandA == 3) && GameFlags.passSetUp) {
                        clearTriggers();
                        promptKind = 8;
                        if (operandA == 3) {
                            GameFlags.stopBall = true;
                        }
                        inputMatched = true;
                    }
                    if (operandA == 13 && GameFlags.passSetUp && MapData.ballState == 1) {
                        promptKind = 10;
                        clearTriggers();
                        inputMatched = true;
                    }
                    if (operandA == 4 && GameFlags.ballWon) {
                        clearTriggers();
                        inputMatched = true;
                    }
                    // If nothing matched, rewind, show the help scene once, and stop for this
                    // frame.
                    if (inputMatched) {
                        break;
                    } else {
                        scriptPos -= 2;
                        if (!hintShown) {
                            hintShown = true;
                            state = 2;
                            stateTimer = 50;
                            GameEngine.sceneValues[2] = 375;
                            GameEngine.sceneValues[3] = level;
                            GameEngine.goToScene(5);
                        }
                        return;
                    }
                }

                case 8: {
                    operandA = script[scriptPos++];
                    operandB = script[scriptPos++];
                    // Same packed holder as opcode 6; operand 3 leaves the player where it is.
                    int idx = MapData.ball[14];
                    MapData.players[idx & 1][idx >> 1][25] = (operandA << 1) | team;
                    if (operandB != 3) {
                        MapData.players[idx & 1][idx >> 1][0] = MapData.ball[0];
                        MapData.players[idx & 1][idx >> 1][1] = MapData.ball[1];
                    }
                    GameFlags.passSetUp = true;
                    break;
                }

                case 9:
                    operandA = script[scriptPos++];
                    // Any operand but 1 pauses play and shows the help scene; 1 resumes play.
                    if (operandA != 1) {
                        playRunning = false;
                        state = 2;
                        stateTimer = 50;
                        GameEngine.sceneValues[2] = 375;
                        GameEngine.sceneValues[3] = level;
                        GameEngine.goToScene(5);
                        break;
                    }
                    playRunning = true;
                    break;

                case 10:
                    operandA = script[scriptPos++];
                    // Opcodes 10, 12, 16 and 17 give the chosen player a fixed action code; opcode
                    // 14 takes the code from its operand.
                    MapData.setAction(MapData.players[team][operandA], team, 0, 0, 0x5B);
                    break;

                case 11: {
                    operandA = script[scriptPos++];
                    operandB = script[scriptPos++];
                    // Operand 0 sets receiverA, 1 sets receiverB, and any other value does
                    // nothing.
                    if (operandB == 0) {
                        GameFlags.receiverA = MapData.players[team][operandA];
                    } else if (operandB == 1) {
                        GameFlags.receiverB = MapData.players[team][operandA];
                    }
                    break;
                }

                case 12:
                    operandA = script[scriptPos++];
                    MapData.setAction(MapData.players[team][operandA], team, 0, 0, 0x55);
                    break;

                case 13:
                    operandA = script[scriptPos++];
                    markedSlot = operandA;
                    break;

                case 14: {
                    // Masking lets operands 128 to 255 through; unmasked, 0x90 would read as -112.
                    operandA = script[scriptPos++] & 0xFF;
                    operandB = script[scriptPos++] & 0xFF;
                    if (team == 0 && MapData.activePlayer == null) {
                        MapData.teamInfo[team][0] = 2;
                        MapData.activePlayer = MapData.players[team][operandA];
                    }
                    MapData.setAction(MapData.players[team][operandA], team, 0, 0, operandB);
                    break;
                }

                case 15: {
                    ++waitTicks;
                    if (waitTicks == 100) {
                        GameEngine.pendingMessage = 0;
                        GameEngine.messageTicks = 0;
                        GameEngine.messageArgs[0] = 429;
                        GameEngine.messageArgs[1] = level;
                    } else if (waitTicks >= 150) {
                        GameEngine.pendingMessage = 0;
                        GameEngine.messageTicks = 0;
                        waitTicks = 0;
                        GameEngine.messageArgs[0] = 375;
                        GameEngine.messageArgs[1] = level;
                    }

                    operandA = script[scriptPos++];
                    inputMatched = false;
                    // Starts the timing bar once the shooting or pass condition holds; the status
                    // check keeps a running bar from restarting.
                    if (operandA == 7
                            && GameFlags.inShootingRange
                            && RangeMonitor.status != 1) {
                        RangeMonitor.start(1, 5000, 0, 100);
                    }
                    if (operandA == 8 && GameFlags.passOpen
                            && RangeMonitor.status != 1) {
                        RangeMonitor.start(2, 5000, 1, 50);
                    }

                    // While the bar runs it keeps sweeping; once stopped, only a stop inside a
                    // range (outcome 2) passes, with prompt 9.
                    if (RangeMonitor.status == 1) {
                        GameFlags.sweepTimingBar();
                    } else if (RangeMonitor.status == 0
                            && RangeMonitor.outcome() == 2) {
                        promptKind = 9;
                        clearTriggers();
                        inputMatched = true;
                    }
                    if (inputMatched) {
                        break;
                    } else {
                        scriptPos -= 2;
                        if (!hintShown) {
                            hintShown = true;
                            state = 2;
                            stateTimer = 50;
                            GameEngine.sceneValues[2] = 375;
                            GameEngine.sceneValues[3] = level;
                            GameEngine.goToScene(5);
                        }
                        return;
                    }
                }

                case 16:
                    operandA = script[scriptPos++];
                    MapData.setAction(MapData.players[team][operandA], team, 0, 0, 0x62);
                    break;

                case 17:
                    operandA = script[scriptPos++];
                    MapData.setAction(MapData.players[team][operandA], team, 0, 0, 0x6C);
                    break;

                case 20: {
                    operandA = script[scriptPos++];
                    operandB = script[scriptPos++];
                    // For example, A=3, B=2 gives delay 12, which also ends the do-while loop.
                    delay = operandA << operandB;
                    break;
                }

                case 21:
                    // On level 14 with prompt 10, state 4 counts down 50 frames; otherwise state 6
                    // with GameScreen mode 7.
                    if (level == 14 && promptKind == 10) {
                        state = 4;
                        stateTimer = 50;
                        return;
                    } else {
                        state = 6;
                        GameScreen.setMode(7);
                        return;
                    }
                }
            } while (delay <= 0);
        }
    }

    /**
     * Clears every trigger flag the waits test, so a condition met once does not also satisfy the
     * next wait.
     */
    private static void clearTriggers() {
        GameFlags.pendingTrigger = false;
        GameFlags.keeperWonBall = false;
        GameFlags.passReceived = false;
        GameFlags.shotTaken = false;
        GameFlags.ballWon = false;
        GameFlags.controlCarrier = false;
        GameFlags.spareTrigger = false;
        GameFlags.flagEnabled = false;
        GameFlags.passSetUp = false;
        GameFlags.passOpen = false;
        GameFlags.ballKept = false;
        GameFlags.goalScored = false;
        GameFlags.ballOut = false;
        GameFlags.inShootingRange = false;
        GameFlags.sideTrigger = false;
        GameFlags.controlCarrier = false;
        GameFlags.extraTrigger = false;
    }
}
