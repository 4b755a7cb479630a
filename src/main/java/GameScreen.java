/*
 * Runs the game as a canvas driven by its own thread. The constructor builds the sine and atan
 * tables, initialises the helper classes and enters mode 0 and state 1. After that, run() ticks
 * forever, and paint() draws through the same mode switch. Two static ints steer both loops: state
 * (1 reloads sounds then becomes 2, 2 updates by mode, 3 is paused, 4 quits) and mode (loading,
 * logos, scenes, match, mini game). Loading modes walk a frame counter one step per tick before
 * switching to modeAfterLoading. Key events and show/hide events feed AudioPlayer, the mini game's
 * input bits, or pause/resume.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameScreen extends BaseCanvas implements Runnable {

    public static ProjectMain midlet;
    /**
     * Non-null while the loop should run; run() rechecks it each tick, so clearing it ends the
     * loop after the current iteration.
     */
    private static Thread gameThread;
    /**
     * Set by setState(1); paint() draws nothing until it is true.
     */
    private static boolean ready;
    /**
     * 1 = sounds to load, 2 = running, 3 = paused (run() does no mode work), 4 = quit on the next
     * tick.
     */
    private static int state;
    public static int mode;
    private static Image logoImage;
    private static int logoIndex;
    private static int logoTime;
    /**
     * Loading counter: setMode starts it at -2, and run() adds one per tick in modes 0, 3 and 5.
     */
    private static int frame;
    private static int maxFrames;
    /**
     * Mode entered once loadingDone() reports that frame has passed maxFrames + 1.
     */
    private static int modeAfterLoading;
    private static int loadingKind;
    public static int selected = -1;
    /**
     * Set non-zero by a loading step that must be retried; run() clears it before each tick's
     * step.
     */
    public static int stepFailed;
    private static long fpsTimer;
    private static int frameCount;
    private static int fps;
    private static long lastFrameTime;
    /**
     * Guards paint() against re-entry; the catch in paint() resets it so one failed draw doesn't
     * block all later ones.
     */
    private static volatile boolean painting;
    private static final int logoDelay = 3000;
    public static boolean introDone = false;
    public static Player[] players;
    private static String[] soundFiles;
    static String platformUrl = null;
    /**
     * Time of the last paint(); a gap of 3000 ms or more makes paint() cycle pause and resume.
     */
    private long lastPaintTime = System.currentTimeMillis();

    public static boolean showFps = false;
    public boolean showDebug = false;

    public GameScreen(ProjectMain midlet) {
        GameScreen.midlet = midlet;
        players = new Player[2];
        soundFiles = new String[2];

        soundFiles[0] = "snd0.mid";
        soundFiles[1] = "snd3.mid";
        // Runs before AudioPlayer.init; run() calls loadSounds again when it sees state 1.
        loadSounds();

        AudioPlayer.init(midlet);
        // Both inits must come before the readBytes calls and the other subsystems that use them.
        ResourceLoader.init(midlet);

        // Build the sine table from a quarter wave of 16-bit little-endian values in sintab.bin
        byte[] sinTabBytes = ResourceLoader.readBytes("/sintab.bin");
        // Each entry holds one step of a 256-step wave; if the resource is missing, every entry
        // stays 0.
        int[] sine = new int[256];
        if (sinTabBytes != null) {
            int q = 0;
            // Half 0 fills entries 0..127 and half 1 fills 128..255 with the same values negated.
            for (int half = 0; half < 2; half++) {
                int j = 2;
                int k = 0; // byte index in sinTabBytes
                // k walks forward in 2-byte steps for i 0..63 (bytes 0..127), so the 128 bytes
                // give 64 pairs.
                for (int i = 0; i < 128; i++) {
                    int v;
                    // Entry 64 is fixed at 65536 rather than read. j flips to -2 so that k (128,
                    // then 126) walks back: i = 65 rereads the pair of i = 63, and i = 127 rereads
                    // the pair of i = 1, mirroring the first quarter.
                    if (i == 64) {
                        v = 0x10000;
                        j = -j;
                    } else {
                        v = (sinTabBytes[k] & 0xff) | ((sinTabBytes[k + 1] & 0xff) << 8);
                    }
                    k += j;
                    if (half == 1) {
                        v = -v;
                    }
                    sine[q++] = v;
                }
            }
            System.gc();
        }
        MathUtil.sinTable = sine;

        // Read atan2 table from binary resource (atan.bin: 32 condensed bytes -> 520 expanded)
        byte[] atanBytes = ResourceLoader.readBytes("/atan.bin");
        // Eight rows of 64 expanded values (bytes 0..511), plus 8 bytes copied unchanged from
        // atanBytes[24..31] into 512..519.
        byte[] expanded = new byte[520];
        System.arraycopy(atanBytes, 24, expanded, 512, 8);
        short bitsStart = 16;
        byte headerLength = 16;
        int rowOffset = 0;

        // atanBytes[0..15] hold 8 (start, increment) pairs, one per row.
        for (int pair = 0; pair < headerLength; pair += 2) {
            byte startValue = atanBytes[pair];
            byte increment = atanBytes[pair + 1];
            int offset = rowOffset;
            int value = startValue;
            // Every row restarts at byte 16, so all 8 rows share the same 64 flag bits in bytes
            // 16..23, read from the high bit down.
            int bitByte = bitsStart;
            int bit = 7;

            for (int i = 0; i < 64; i++) {
                // Each value is stored before the increment. Entry i is start plus increment times
                // the set bits among the first i flags: with start 10, increment 3 and flags
                // 1,0,1, the entries are 10, 13, 13, 16.
                expanded[offset + i] = (byte) value;
                if ((atanBytes[bitByte] & 1 << bit) != 0) {
                    value += increment;
                }
                if (--bit < 0) {
                    bit = 7;
                    ++bitByte;
                }
            }
            rowOffset += 64;
        }
        System.gc();

        MathUtil.atanTable = expanded;
        MathUtil.points = new int[4][2];
        MathUtil.intersection = new int[2];

        GameFlags.init();

        StartupLoader.init();
        MapData.init();

        Renderer.init(midlet);

        GameEngine.init(this);
        MatchScene.loadTables();

        // Mode 0 sets up the first loading sequence (kind 2, then mode 1). State 1 lets paint()
        // draw and makes run() load sounds and switch to state 2.
        setMode(0);
        setState(1);
    }

    @Override
    public final synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    @Override
    public final synchronized void stop() {
        gameThread = null;
    }

    @Override
    public final void keyRepeated(int keyCode) {
    }

    @Override
    public final void keyReleased(int keyCode) {
        // Releases always go to AudioPlayer, even while the mini game takes the presses.
        AudioPlayer.setKey(keyCode, false);
    }

    @Override
    public final void keyPressed(int keyCode) {
        // While the mini game is active, presses become its bits instead of AudioPlayer keys.
        // Codes -1..-7 and the number keys 2/8/4/6/5 share bits, e.g. -3 or KEY_NUM4 gives 32.
        if (mode == 8 && GameEngine.miniGame.active) {
            MiniGame mg = GameEngine.miniGame;
            // Map the key code to the mini game's input bits
            int keyBits = 0;
            if (keyCode == -1 || keyCode == KEY_NUM2) {
                keyBits = 8;
            } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                keyBits = 16;
            } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                keyBits = 32;
            } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                keyBits = 64;
            } else if (keyCode == -5 || keyCode == KEY_NUM5) {
                keyBits = 4;
            } else if (keyCode == -6) {
                keyBits = 1;
            } else if (keyCode == -7) {
                keyBits = 2;
            }

            // ORed in, so several presses between updates accumulate.
            mg.keyInput |= keyBits;
        } else {
            AudioPlayer.setKey(keyCode, true);
        }

        // Runs for every press, whichever branch took it.
        GameFlags.handleKey(keyCode);
    }

    @Override
    public final void hideNotify() {
        pause(0);
    }

    @Override
    public final void showNotify() {
        resume(0);
    }

    public static void pause(int reason) {
        // Only a running game (state 2) can pause, and only when AudioPlayer.resetPlayback accepts
        // the reason.
        if (state == 2 && AudioPlayer.resetPlayback(reason)) {
            setState(3);
        }
    }

    public static void resume(int reason) {
        if (state == 3 && AudioPlayer.resetPlaybackQuiet(reason)) {
            // Clears keys held before the pause so they don't act once play resumes.
            AudioPlayer.keys = 0;
            AudioPlayer.heldKeys = 0;
            setState(2);
        }
    }

    @Override
    public final void run() {
        try {
            while (gameThread != null) {
                AudioPlayer.updateKeys();
                // State 1 is handled inside the loop, so setState(1) reloads the sounds on the
                // next tick.
                if (state == 1) {
                    loadSounds();
                    setState(2);
                }

                if (state == 2) {
                    // Taken once per tick, so each pending reset reaches exactly one updateScene
                    // or GameFlags.update call.
                    boolean resetPending = AudioPlayer.consumePendingReset();
                    AudioPlayer.updateKeys();
                    switch (mode) {
                        case 8:
                            // The active mini game gets an extra 100 ms sleep per tick on top of
                            // the loop's own sleep.
                            if (GameEngine.miniGame.active) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception ignored) {
                                }

                                GameEngine.miniGame.update();
                                break;
                            }

                            // Once the mini game is inactive, the loop restores the styles and
                            // returns to mode 4.
                            Renderer.setStyles(3);
                            setMode(4);
                            break;
                        case 7:
                            // Mode 7 asks for one scene redraw, then falls through to the same
                            // update as modes 1 and 4.
                            GameEngine.sceneRedraws = 1;
                        case 1:
                        case 4:
                            GameEngine.updateScene(AudioPlayer.keys, resetPending);
                            // Keys are cleared after use so one press acts on one update.
                            AudioPlayer.keys = 0;
                            break;
                        case 0:
                        case 3:
                        case 5:
                            // setMode left frame at -2, so frame 0 arrives on the second tick.
                            ++frame;
                            stepFailed = 0;
                            // Frame 0 runs the one-time preparation. On failure or exception frame
                            // goes to -1, so the next tick's increment retries frame 0.
                            if (frame == 0) {
                                try {
                                    GameEngine.prepareScene();
                                    MatchScene.releaseResources();
                                    if (stepFailed != 0) {
                                        frame = -1;
                                    }
                                } catch (Exception ex) {
                                    frame = -1;
                                }
                            }

                            // Done at frame 18 when maxFrames is 16: frames 16 and 17 run no step,
                            // and frame 18 switches mode.
                            if (loadingDone()) {
                                selected = -1;
                                setMode(modeAfterLoading);
                            } else if (frame >= 0 && frame < maxFrames) {
                                switch (mode) {
                                    case 0:
                                    case 3:
                                        GameEngine.loadingStep(loadingKind, frame, selected, 0);
                                        break;
                                    case 5:
                                        // Mode 5 spreads its work over the 16 frames. Frames 0..5
                                        // run loading steps, with frame 5 also entering scene 4.
                                        // Frames 6..12 run initStage(0..6), e.g. frame 9 runs
                                        // initStage(3). Frames 13..15 run setUpStep(0..2).
                                        if (frame < 6) {
                                            GameEngine.loadingStep(loadingKind, frame, selected, 0);
                                            if (frame == 5) {
                                                GameEngine.goToScene(4);
                                                introDone = true;
                                            }
                                        } else if (frame < 13) {
                                            MatchScene.initStage(frame - 6);
                                        } else if (frame < 16) {
                                            GameFlags.setUpStep(frame - 13);
                                        }

                                        // Yields to the paint thread between the heavier mode 5
                                        // steps.
                                        Thread.yield();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // A failed step is retried on the next tick
                            if (stepFailed != 0 && frame > 0) {
                                // Stepping back one means the next tick's ++frame repeats the same
                                // step. Frame 0 failures already reset frame to -1 above.
                                --frame;
                            }
                            break;
                        case 6:
                            // Set by setState(3) when the match pauses outside GameFlags state
                            // 128; the match gives way to mode 7.
                            if (GameFlags.restartPending) {
                                GameFlags.restartPending = false;
                                setMode(7);
                            } else {
                                // Reads as (gameMode 5 and tutorial state 2 or 4) or (tutorial
                                // state 3 and opcode 7). Only then does the scene update run
                                // alongside the match.
                                if (GameFlags.gameMode == 5 && (TutorialScript.state == 2 || TutorialScript.state == 4)
                                        || TutorialScript.state == 3 && TutorialScript.opcode == 7) {
                                    GameEngine.updateScene(AudioPlayer.keys, resetPending);
                                }

                                GameFlags.update(resetPending);
                            }

                            // Runs every mode 6 tick, including the one that switches to mode 7.
                            MatchScene.updateCamera();
                            break;
                        case 2:
                            int nextMode = -1;
                            // logoTime holds the clock cast to int, so elapsed is the wrapped int
                            // difference.
                            int elapsed = (int) System.currentTimeMillis() - logoTime;
                            // setMode(2) sets logoIndex to -1. The first tick prepares the scene
                            // and, through the check below, loads logo 0 at once.
                            if (logoIndex < 0) {
                                GameEngine.prepareScene();
                            }

                            // Each logo shows for over 3000 ms. The old image is dropped before
                            // the next loads, and after logo 2 the loop moves to mode 3.
                            if (elapsed > logoDelay || logoIndex < 0) {
                                ++logoIndex;
                                logoImage = null;
                                System.gc();
                                if (logoIndex >= 3) {
                                    nextMode = 3;
                                } else {
                                    logoImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
                                }

                                logoTime = (int) System.currentTimeMillis();
                            }

                            if (nextMode >= 0) {
                                setMode(3);
                            }
                    }

                    AudioPlayer.exportKeys();
                }

                // Quits from inside the loop; stop() clears gameThread, so the while check ends
                // the thread.
                if (state == 4) {
                    midlet.quit();
                    stop();
                }

                AudioPlayer.exportKeys();
                repaint();
                serviceRepaints();
                // lastFrameTime is set after the sleep, so this measures only this tick's update
                // and repaint.
                long frameDuration = System.currentTimeMillis() - lastFrameTime;
                // A tick of more than 2500 ms pauses with reason 2.
                if (frameDuration > 2500L) {
                    pause(2);
                }

                // Once per second, fps takes the number of ticks counted since the last sample.
                if (System.currentTimeMillis() - fpsTimer >= 1000L) {
                    fps = frameCount;
                    frameCount = 0;
                    fpsTimer = System.currentTimeMillis();
                }

                ++frameCount;
                long sleepTime;
                // Mode 6 aims at an 84 ms tick, e.g. 30 ms of work gives a 54 ms sleep. Every
                // sleep is clamped to at least 20 ms, so other modes and slow mode 6 ticks sleep
                // 20.
                if (mode == 6) {
                    sleepTime = 84L - frameDuration;
                } else {
                    sleepTime = 1L;
                }

                if (sleepTime < 20L) {
                    sleepTime = 20L;
                }

                try {
                    if (sleepTime > 0L) {
                        Thread.sleep(sleepTime);
                    }
                } catch (Exception ignored) {
                }

                lastFrameTime = System.currentTimeMillis();
                // A pending platform request is sent, given 500 ms, and then the loop ends and the
                // midlet quits, whether or not the request threw.
                if (platformUrl != null) {
                    try {
                        midlet.platformRequest(platformUrl);
                        Thread.sleep(500L);
                        Thread.yield();
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }

                    gameThread = null;
                    midlet.quit();
                }
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public final void paint(Graphics g) {
        // A paint gap of 3000 ms or more cycles pause(0) and resume(0). When AudioPlayer accepts
        // both, keys are cleared and setState(2) asks for 5 scene redraws.
        if (System.currentTimeMillis() - lastPaintTime >= 3000L) {
            pause(0);
            resume(0);
        }

        lastPaintTime = System.currentTimeMillis();
        // The top 2 rows are blanked, and everything after the translate is drawn 2 pixels lower
        // on a fixed 176x220 area.
        g.setColor(0);
        g.fillRect(0, 0, 176, 2);
        g.translate(0, 2);

        try {
            if (ready) {
                // A hidden canvas pauses with reason 3, and a shown one resumes from state 3 with
                // the same reason.
                if (!isShown()) {
                    pause(3);
                } else if (state == 3) {
                    resume(3);
                }

                if (!painting) {
                    painting = true;
                    switch (state) {
                        case 2:
                            switch (mode) {
                                case 0:
                                case 3:
                                    GameEngine.drawLoadingBar(g, frame, maxFrames);
                                    break;
                                case 1:
                                case 4:
                                    GameEngine.drawScene(g);
                                    break;
                                case 5:
                                    GameEngine.drawLoadingBar(g, frame, maxFrames);
                                    // Once mode 5 has entered scene 4 at frame 5, the scene is
                                    // drawn over the loading bar.
                                    if (introDone) {
                                        GameEngine.sceneRedraws = 1;
                                        GameEngine.drawScene(g);
                                    }
                                    break;
                                case 6:
                                    try {
                                        MatchScene.render(g);
                                    } catch (Exception ignored) {
                                    }
                                    break;
                                case 7:
                                    // The match is drawn under the scene only while the scene asks
                                    // for redraws; run() sets one each tick in mode 7.
                                    if (GameEngine.sceneRedraws > 0) {
                                        try {
                                            MatchScene.render(g);
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    GameEngine.drawScene(g);
                                    break;
                                case 8:
                                    if (GameEngine.miniGame.active) {
                                        MiniGame mg = GameEngine.miniGame;
                                        // Clears only the mini game's own area before the page is
                                        // drawn.
                                        g.setClip(0, 0, mg.width, mg.height);
                                        g.setColor(0xFFFFFF);
                                        g.fillRect(0, 0, mg.width, mg.height);
                                        Renderer.setGraphics(g);

                                        switch (mg.page) {
                                            case 0:
                                                // timer cycles 6, 5, ..., 0, 6, so timer >> 1 moves
                                                // the arrows through offsets 3..0.
                                                mg.timer--;
                                                if (mg.timer < 0) {
                                                    mg.timer = 6;
                                                }

                                                if (mg.hasTitleBand) {
                                                    g.setColor(0x4D8F);
                                                    Renderer.selectStyle(mg.styles[4]);
                                                    g.fillRect(0, 0, mg.width, mg.bandHeight);
                                                    Renderer.drawAt(mg.texts[9], mg.width >> 1, 1, Graphics.HCENTER | Graphics.TOP);
                                                }

                                                Renderer.selectStyle(mg.styles[0]);
                                                Renderer.drawAt(mg.entryName, mg.width >> 1, mg.entryNameY, Graphics.HCENTER | Graphics.TOP);
                                                Renderer.drawLines(mg.entryText, mg.entryRows, 1, mg.entryRows[0], mg.width >> 1,
                                                        mg.entryTextY, Graphics.HCENTER | Graphics.TOP);
                                                if (mg.entries.length > 1) {
                                                    // Animated arrows on both sides
                                                    int arrowY = mg.arrowY;
                                                    // The left arrow's tip sits at x = 1..4. The loop
                                                    // fills vertical lines of half-height i at x = tip +
                                                    // i, forming a 17-pixel-tall triangle pointing left,
                                                    // then outlines it.
                                                    int leftAnimBase = 1 + (mg.timer >> 1);
                                                    g.setColor(0x4D8F);
                                                    for (int i = 0; i <= 8; i++) {
                                                        g.drawLine(leftAnimBase + i, arrowY - i, leftAnimBase + i, arrowY + i);
                                                    }
                                                    g.setColor(7314887);
                                                    g.drawLine(leftAnimBase, arrowY, leftAnimBase + 8, arrowY - 8);
                                                    g.drawLine(leftAnimBase, arrowY, leftAnimBase + 8, arrowY + 8);
                                                    g.drawLine(leftAnimBase + 8, arrowY - 8, leftAnimBase + 8, arrowY + 8);
                                                    int rightEdge = mg.width - 1;
                                                    // Mirror of the left arrow, with its tip 0..3 pixels
                                                    // in from the right edge.
                                                    int rightAnimBase = rightEdge - (mg.timer >> 1);
                                                    g.setColor(0x4D8F);
                                                    for (int i = 0; i <= 8; i++) {
                                                        g.drawLine(rightAnimBase - i, arrowY - i, rightAnimBase - i, arrowY + i);
                                                    }
                                                    g.setColor(7314887);
                                                    g.drawLine(rightAnimBase, arrowY, rightAnimBase - 8, arrowY - 8);
                                                    g.drawLine(rightAnimBase, arrowY, rightAnimBase - 8, arrowY + 8);
                                                    g.drawLine(rightAnimBase - 8, arrowY - 8, rightAnimBase - 8, arrowY + 8);
                                                }

                                                if (mg.leftPanelVisible) {
                                                    // panelSide picks which of the two panels is drawn
                                                    // as the selected one.
                                                    mg.drawPanel(g, mg.leftPanelX, mg.panelY, mg.texts[10], mg.panelSide == 0);
                                                }
                                                if (mg.rightPanelVisible) {
                                                    mg.drawPanel(g, mg.rightPanelX, mg.panelY, mg.rightPanelText, mg.panelSide == 1);
                                                }
                                                break;
                                            case 1:
                                                Renderer.selectStyle(mg.styles[0]);
                                                // Minus binds before the shift, so the text is
                                                // centred vertically at (height - pageHeight) >> 1.
                                                // helpRows and aboutRows come from setMode(8).
                                                Renderer.drawLines(mg.texts[4], mg.helpRows, 1, mg.helpRows[0], mg.width >> 1,
                                                        mg.height - mg.pageHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                                break;
                                            case 2:
                                                Renderer.selectStyle(mg.styles[0]);
                                                Renderer.drawLines(mg.texts[0], mg.aboutRows, 1, mg.aboutRows[0], mg.width >> 1,
                                                        mg.height - mg.pageHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                        }

                                        if (mg.hasLabels) {
                                            Renderer.selectStyle(mg.styles[3]);
                                            if (mg.leftLabel != null) {
                                                Renderer.drawAt(mg.leftLabel, 2, mg.height + Renderer.textHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
                                            }
                                            if (mg.rightLabel != null) {
                                                Renderer.drawAt(mg.rightLabel, mg.width - 2, mg.height + Renderer.textHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    g.setGrayScale(255);
                                    g.fillRect(0, 0, 176, 220);
                                    if (logoImage != null) {
                                        g.setClip(0, 0, 176, 220);
                                        int logoY = 110;
                                        // For logo 1 outside gameMode 1, the bottom 20.5% is
                                        // clipped and the rest recentred. With a 100-pixel-tall
                                        // image, logoY becomes 120 and the clip runs from 70 for
                                        // 79 rows, so rows 70..148 are shown around 110.
                                        if (logoIndex == 1 && GameFlags.gameMode != 1) {
                                            logoY += logoImage.getHeight() * 205 / 1000 / 2;
                                            g.setClip(0, logoY - logoImage.getHeight() / 2, 176, logoImage.getHeight() * 795 / 1000);
                                        }

                                        g.drawImage(logoImage, 88, logoY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                            }

                            // Drawn after the mode's content, in a black 48x16 box at top left.
                            if (showFps) {
                                g.setClip(0, 0, 176, 220);
                                g.setColor(0, 0, 0);
                                g.fillRect(0, 0, 48, 16);
                                g.setColor(255, 255, 255);
                                g.drawString("" + fps + " fps", 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        // States other than 2 paint the whole area black.
                        default:
                            g.setColor(0);
                            g.setClip(0, 0, 176, 220);
                            g.fillRect(0, 0, 176, 220);
                    }

                    if (showDebug) {
                        GameEngine.drawLoadingBar(g, 10, 20);
                    }

                    painting = false;
                }
            }

        } catch (Exception ignored) {
            painting = false;
        }
    }

    public static void setState(int newState) {
        // Clears keys so input from before the change isn't applied in the new state.
        AudioPlayer.keys = 0;
        state = newState;
        switch (newState) {
            case 1:
                ready = true;
                break;
            case 2:
                // Entering state 2 asks the scene for 5 redraws.
                GameEngine.sceneRedraws = 5;
                break;
            case 3:
                MatchScene.hudRedraw = true;
                // Pausing in mode 6 outside GameFlags state 128 zeroes sceneValues[1] and marks a
                // restart, which run() turns into mode 7. In state 128 it moves to state 128
                // unless sceneId is 10, 2 or 9.
                if (mode == 6) {
                    if (GameFlags.lastState != 128) {
                        GameEngine.sceneValues[1] = 0;
                        GameFlags.restartPending = true;
                    } else if (GameEngine.sceneId != 10 && GameEngine.sceneId != 2 && GameEngine.sceneId != 9) {
                        GameFlags.setState(128, -1, -1, -1);
                    }
                }
                break;
        }
    }

    public static void setMode(int newMode) {
        AudioPlayer.keys = 0;
        AudioPlayer.heldKeys = 0;
        mode = newMode;
        switch (newMode) {
            case 2:
                logoIndex = -1;
                logoImage = null;
                break;
            case 3:
                GameEngine.clearScene();
                // Each loading mode starts frame at -2 and sets which kind of step to run, how
                // many frames, and the mode to enter afterwards.
                frame = -2;
                loadingKind = 1;
                maxFrames = 16;
                modeAfterLoading = 4;
                AudioPlayer.stopTrack();
                break;
            case 0:
                frame = -2;
                loadingKind = 2;
                maxFrames = 16;
                modeAfterLoading = 1;
                break;
            case 4:
                GameEngine.nextLevel = -1;
                // With no track playing, the game mode is reset to 0 before the menu opens.
                if (!AudioPlayer.isPlaying()) {
                    GameFlags.setGameMode(0);
                }

                GameEngine.openMenu();
                break;
            case 5:
                GameEngine.clearScene();
                frame = -2;
                loadingKind = 3;
                stepFailed = 0;
                maxFrames = 16;
                modeAfterLoading = 6;
                introDone = false;
                AudioPlayer.stopTrack();
                break;
            case 6:
                if (GameEngine.needsReset) {
                    GameEngine.resetLevel();
                }

                // Reads as (gameMode 5 and tutorial state 2) or (tutorial state 3 and opcode 7).
                // Then scene 5 opens with value 375 and the tutorial level.
                if (GameFlags.gameMode == 5 && TutorialScript.state == 2 || TutorialScript.state == 3 && TutorialScript.opcode == 7) {
                    GameEngine.sceneValues[2] = 375;
                    GameEngine.sceneValues[3] = TutorialScript.level;
                    GameEngine.goToScene(5);
                }
                break;
            case 7:
                // When gameMode is none of 3, 2 and 5 and sceneId isn't 11, the next scene is 0.
                // Otherwise tutorial states 6 and 7 pick scene 11, and any other state picks scene
                // 3.
                if (GameFlags.gameMode != 3 && GameFlags.gameMode != 2 && GameFlags.gameMode != 5 && GameEngine.sceneId != 11) {
                    if (GameFlags.gameMode == 3) {
                        GameEngine.goToScene(3);
                    } else {
                        GameEngine.goToScene(0);
                    }
                } else {
                    if (TutorialScript.state != 6 && TutorialScript.state != 7) {
                        GameEngine.goToScene(3);
                    } else {
                        GameEngine.goToScene(11);
                    }
                }
                break;
            case 8: {
                Renderer.setStyles(1);
                MiniGame mg = GameEngine.miniGame;
                // The mini game's arrays are allocated on first use only; texts are reloaded on
                // every entry.
                if (mg.entries == null) {
                    mg.allocate();
                }
                for (int i = 0; i < mg.texts.length; i++) {
                    mg.texts[i] = Renderer.loadText(mg.textIds[i], null);
                }
                mg.entryIndex = 0;
                mg.active = true;
                mg.page = 0;
                mg.showEntry(0);
                Renderer.selectStyle(mg.styles[0]);
                // Row breaks for the about (texts[0]) and help (texts[4]) pages, wrapped 10 pixels
                // narrower than the width; paint() uses them on pages 2 and 1.
                mg.aboutRows = Renderer.buildRowOffsets(mg.texts[0], mg.width - 10);
                mg.helpRows = Renderer.buildRowOffsets(mg.texts[4], mg.width - 10);
                break;
            }
        }
    }

    private static void loadSounds() {
        // Names "snd0" to "snd8" without extension; soundFiles is not used here.
        String[] names = new String[9];

        for (int i = 0; i < 9; ++i) {
            names[i] = new StringBuffer().append("snd").append(i).toString();
        }

        AudioPlayer.loadTracks(names, 9);
    }

    public static boolean loadingDone() {
        // True from frame maxFrames + 2 on, which gives two idle ticks after the last step.
        if (frame >= maxFrames + 2) {
            return true;
        }
        return false;
    }

}
