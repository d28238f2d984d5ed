/*
 * Drives the real MIDlet through its menus on the emulator's own threads, then calls pauseApp and
 * startApp as the emulator would. Checks that pausing stops the music and the frame loop, and that
 * resuming lands in the pause menu with entry 1 selected. Every wait is a poll, so the 60 s
 * timeout bounds the whole run.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet on its own thread, painted by the emulator, and pauses it during play as
 * MicroEmulator does when its window is iconified.
 */
public class HideShowTest {

    @Test(timeout = 60000)
    public void hidingStopsTheMusicAndPausesAndShowingRunsOnIntoThePauseMenu() throws Exception {
        Main midlet = Phone.launch();
        MainCanvas canvas = midlet.canvas;
        ExitTest.waitFor(2);
        ExitTest.press(canvas, Phone.SELECT);
        ExitTest.waitFor(-4);
        ExitTest.press(canvas, Phone.SELECT);
        // Polls until play runs with the music started, so pausing has something to stop.
        while (MainCanvas.gameScene == null || MainCanvas.gameScene.currentState != 41 || SoundPlayer.music == null
                || SoundPlayer.music.getState() != Player.STARTED) {
            Thread.sleep(10);
        }

        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        assertTrue(canvas.paused);
        assertNotEquals(Player.STARTED, SoundPlayer.music.getState());
        Thread.sleep(500);
        // The state stays -5 because no frame runs to change it.
        assertEquals("no frames while hidden", -5, MainCanvas.currentState);
        // the emulator's window repaints the canvas before it tells the MIDlet to start again
        canvas.repaint();
        canvas.serviceRepaints();
        access.startApp();
        assertFalse(canvas.paused);
        ExitTest.waitFor(-4);
        assertTrue(MainCanvas.gameStarted);
        assertEquals(1, MainCanvas.menuScene.selected);
        ExitTest.press(canvas, Phone.SELECT);
        ExitTest.waitFor(-5);
    }
}
