import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator without a window, in this JVM, and drives it as a player would
final class Game {
    static GameScreen screen;
    static Image frame;
    static int[] held = {};

    static void start() {
        // The system class loader puts the MIDlet's statics in this JVM, so the test can read
        // GameScreen and GameEngine directly.
        new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "ProjectMain", "--propertiesjad", "football.jad" })).start();
        waitFor("the sound question", () -> GameScreen.mode == 1 && GameEngine.sceneId == 12);
        screen = (GameScreen) Display.getDisplay(GameScreen.midlet).getCurrent();
        // An offscreen 176×220 image to draw each tick's frame into.
        frame = Image.createImage(176, 220);
    }

    // the menu item at index item, reached with the down key
    static void choose(int item) {
        for (int i = 0; GameEngine.sceneValues[1] != item; i++) {
            // Eleven presses are allowed before the menu is taken as stuck.
            if (i > 10) {
                throw new AssertionError("menu item " + item + " never selected");
            }
            press(-2);
        }
        // Key -5 confirms the chosen item.
        press(-5);
    }

    // starts the game, chooses a game type from the main menu and waits for the match screen
    static void play(int item) {
        start();
        press(-5);
        waitFor("the main menu", () -> GameScreen.mode == 4 && GameEngine.sceneId == 1);
        choose(item);
        waitFor("the match screen", () -> GameScreen.mode == 6);
    }

    // stops the game's thread, so that the test drives each tick
    static void stopThread() {
        screen.stop();
        // Gives the game's thread time to finish the tick it is on.
        sleep(300);
    }

    // one tick of play as the game's thread runs it, with these keys held, and its frame drawn
    static void tick(int... keys) {
        // Keys held on the last tick are released first, so a key is held only while passed.
        for (int k : held) {
            screen.keyReleased(k);
        }
        for (int k : keys) {
            screen.keyPressed(k);
        }
        held = keys;
        // Same order as the game's thread runs a tick.
        AudioPlayer.updateKeys();
        GameFlags.update(false);
        MatchScene.updateCamera();
        AudioPlayer.exportKeys();
        MatchScene.render(frame.getGraphics());
    }

    static void ticksUntil(int max, Cond c) {
        for (int i = 0; i < max && !c.ok(); i++) {
            tick();
        }
        if (!c.ok()) {
            throw new AssertionError("not reached in " + max + " ticks");
        }
    }

    interface Cond {
        boolean ok();
    }

    static void waitFor(String what, Cond c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never reached: " + what);
            }
            sleep(20);
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        // Held 150 ms so the game's thread sees it on at least one tick.
        sleep(150);
        screen.keyReleased(keyCode);
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
