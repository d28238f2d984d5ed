/*
 * Creates MainCanvas on the first start, shows it and runs it on a new thread; later starts and
 * pauses reach the canvas as showNotify and hideNotify, and destroyApp only reports the MIDlet
 * destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows MainCanvas and runs it in its own thread.
 */
public class Main extends MIDlet {
    /**
     * The tests read and replace this field directly.
     */
    MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only once.
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new MainCanvas(this, display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.showNotify();
        }
    }

    /**
     * A paused MIDlet is not shown, as during a phone call; MicroEmulator pauses it (its window
     * iconified) without telling the canvas, so the canvas is told here.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
