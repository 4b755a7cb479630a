import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator without a window, in this JVM, and drives it as a player would
final class Game {
    static GameScreen screen;

    static void start() {
        new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "ProjectMain", "--propertiesjad", "football.jad" })).start();
        waitFor("the sound question", () -> GameScreen.mode == 1 && GameEngine.sceneId == 12);
        screen = (GameScreen) Display.getDisplay(GameScreen.midlet).getCurrent();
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
