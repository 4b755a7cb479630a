/*
 * MIDlet that lazily builds a single GameScreen, shows and starts it on startApp, and stops it on
 * destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ProjectMain extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // The null check keeps one screen across repeated startApp calls after a pause.
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
