/*
 * Full-screen canvas base whose subclasses supply start and stop hooks.
 */
import javax.microedition.lcdui.Canvas;

abstract class BaseCanvas extends Canvas {

    BaseCanvas() {
        setFullScreenMode(true);
    }

    public abstract void start();

    public abstract void stop();
}
