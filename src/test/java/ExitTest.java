/*
 * Drives the MIDlet through the real menu to its exit: it polls the static MainCanvas.currentState
 * between key presses, then times how long the thanks state -7 lasts before the emulator's current
 * MIDlet changes. The 60 s timeout bounds the polling loops, which have none of their own.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet on its own thread, painted by the emulator, as a phone does.
 */
public class ExitTest {

    @Test(timeout = 60000)
    public void exitShowsTheThanksAndEndsTheMidletAboutTwoSecondsLater() throws Exception {
        Main midlet = Phone.launch();
        MainCanvas canvas = midlet.canvas;
        waitFor(2);
        press(canvas, Phone.SELECT);
        // State -4 is the main menu; UP from its first entry wraps to the last, the exit entry.
        waitFor(-4);
        press(canvas, Phone.UP);
        press(canvas, Phone.SELECT);
        waitFor(-7);
        long thanks = System.currentTimeMillis();
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            Thread.sleep(10);
        }
        long shown = System.currentTimeMillis() - thanks;
        // The window from 1.5 to 4 s leaves room for thread and polling delays around the two
        // seconds.
        assertTrue("thanks shown for " + shown + " ms", shown > 1500 && shown < 4000);
        assertFalse(canvas.running);
    }

    /**
     * The sleeps give the canvas thread time to see the press and the release separately.
     */
    static void press(MainCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static void waitFor(int state) throws InterruptedException {
        while (MainCanvas.currentState != state) {
            Thread.sleep(10);
        }
    }
}
