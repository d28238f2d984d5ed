/*
 * Pauses a running game with the right soft key or the menu command, works the pause menu's
 * entries, and checks the save record and the main menu's continue. Each test first deletes the
 * store Game0030, so continue finds a save only when the test has saved. assertPaused checks state
 * -4 with a game still started, entry 1 selected and the back arrow drawn.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pause menu during play, saving and the main menu's continue.
 */
public class PauseTest {
    static Phone phone;
    GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @Before
    public void newGame() throws Exception {
        Phone.deleteStore("Game0030");
        phone.restart();
        game = phone.newGame();
    }

    private void assertPaused() {
        assertEquals(-4, MainCanvas.currentState);
        assertTrue(MainCanvas.gameStarted);
        assertEquals(1, MainCanvas.menuScene.selected);
        assertEquals("the pause menu's back arrow", GameTest.ARROW, phone.pixel(20, 184));
    }

    @Test
    public void theRightSoftKeyPausesOnTheFirstEntryAndEntryOneResumesWhereItStopped() {
        // The cursor starts on entry 4 to show that pausing moves it back to entry 1.
        MainCanvas.menuScene.selected = 4;
        phone.frames(5);
        int x = Phone.player().posX;
        phone.key(Phone.SOFT_RIGHT);
        assertPaused();
        // Five frames in the pause menu must not move the player, and SELECT on entry 1 resumes
        // the same GameScreen in play.
        phone.frames(5);
        assertEquals(x, Phone.player().posX);
        phone.key(Phone.SELECT);
        assertEquals(-5, MainCanvas.currentState);
        assertSame(game, MainCanvas.gameScene);
        assertEquals(41, game.currentState);
        assertEquals(x, Phone.player().posX);
        // Held 6 moves 4 px a frame, so three frames give x + 12.
        phone.canvas.keyPressed('6');
        phone.frames(3);
        assertEquals("play goes on", x + 12, Phone.player().posX);
    }

    @Test
    public void theMenuCommandPausesToo() {
        // The command goes through the emulator's display access, as a real press would. The
        // canvas only records pendingAction 10 and pauses during the next frames.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction(phone.canvas.cmdMenu, phone.canvas);
        assertEquals(10, phone.canvas.pendingAction);
        phone.frames(2);
        assertPaused();
    }

    @Test
    public void helpSoundAndAboutReturnToThePauseMenu() {
        // Entries 3, 4 and 5 open screens in states 0, 3 and 1. SELECT leaves each back to the
        // pause menu with the cursor still on the entry it came from.
        int[] entries = { 3, 4, 5 };
        int[] states = { 0, 3, 1 };
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.SOFT_RIGHT);
            phone.choose(entries[i]);
            assertEquals(states[i], MainCanvas.currentState);
            phone.key(Phone.SELECT);
            assertEquals(-4, MainCanvas.currentState);
            assertTrue(MainCanvas.gameStarted);
            assertEquals(entries[i], MainCanvas.menuScene.selected);
            phone.choose(1);
            assertEquals("entry 1 resumes", -5, MainCanvas.currentState);
        }
    }

    @Test
    public void exitDialogEndsTheGameOnYesAndReturnsOnNoOrTheLeftSoftKey() {
        // In the exit dialog, SELECT on its first answer returns, as does the left soft key. LEFT
        // moves to the other answer, which ends the game and clears gameScene.
        phone.key(Phone.SOFT_RIGHT);
        phone.choose(6);
        assertEquals(-6, MainCanvas.currentState);
        phone.key(Phone.SELECT);
        assertEquals("no", -4, MainCanvas.currentState);
        assertTrue(MainCanvas.gameStarted);
        phone.choose(6);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(-4, MainCanvas.currentState);
        assertTrue(MainCanvas.gameStarted);
        phone.choose(6);
        phone.key(Phone.LEFT);
        phone.key(Phone.SELECT);
        assertEquals("yes", -4, MainCanvas.currentState);
        assertFalse(MainCanvas.gameStarted);
        assertNull(MainCanvas.gameScene);
        assertNotEquals("the main menu has no back arrow", GameTest.ARROW, phone.pixel(20, 184));
    }

    @Test
    public void entryTwoSavesAndContinueResumesThatLevelAndPlace() throws Exception {
        // After going through the door to LV1_2, the player moves to x 90 and fires item 72. This
        // leaves hearts at 9, so the save differs from a fresh game.
        Phone.player().hp = 3;
        Phone.player().posX = 610;
        phone.frames(3);
        assertEquals("LV1_2", game.levelName);
        Phone.player().posX = 90;
        Phone.player().itemCode = 72;
        phone.key('7');
        phone.frames(9);
        phone.key(Phone.SOFT_RIGHT);
        int hearts = Phone.field(game, "hearts");
        int lives = Phone.field(game, "maxLives");
        int x = Phone.player().posX;
        int hp = Phone.player().hp;
        assertEquals(9, hearts);
        phone.choose(2);
        assertEquals(-5, MainCanvas.currentState);

        // Record 1 is read in the order saving writes it: two bytes, a short, the name's length as
        // an int and its bytes, 16 skipped bytes, player x and y, 4 skipped, then hearts, hp,
        // lives, a boolean, a byte and the held item as a short.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new RecordStore("Game0030").read(1)));
        assertEquals(1, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(1, in.readShort());
        assertEquals(5, in.readInt());
        byte[] name = new byte[5];
        in.readFully(name);
        assertEquals("LV1_2", new String(name));
        in.skipBytes(16);
        assertEquals(x, in.readInt());
        assertEquals(96, in.readInt());
        in.skipBytes(4);
        assertEquals(hearts, in.readInt());
        assertEquals(hp, in.readInt());
        assertEquals(lives, in.readInt());
        assertFalse(in.readBoolean());
        assertEquals(1, in.readByte());
        assertEquals(72, in.readShort());

        // Quits to the main menu through the exit dialog. Continue, entry 2, then loads the save,
        // with up to five frames stepped until play begins.
        phone.key(Phone.SOFT_RIGHT);
        phone.choose(6);
        phone.key(Phone.LEFT);
        phone.key(Phone.SELECT);
        assertFalse(MainCanvas.gameStarted);
        phone.choose(2);
        for (int i = 0; i < 5 && (MainCanvas.gameScene == null || MainCanvas.gameScene.currentState != 41); i++) {
            phone.frames(1);
        }
        game = MainCanvas.gameScene;
        assertEquals(41, game.currentState);
        assertEquals("LV1_2", game.levelName);
        assertEquals(x, Phone.player().posX);
        assertEquals(hp, Phone.player().hp);
        assertEquals(hearts, Phone.field(game, "hearts"));
        assertEquals(lives, Phone.field(game, "maxLives"));
        assertEquals(72, Phone.player().itemCode);
        assertFalse(MainCanvas.initialized);
    }

    @Test
    public void continueWithoutASaveStartsANewGame() {
        // The store was deleted and nothing saved, so continue behaves like a new game at x 40.
        phone.restart();
        phone.choose(2);
        phone.frames(3);
        assertEquals(41, MainCanvas.gameScene.currentState);
        assertEquals("LV1_1", MainCanvas.gameScene.levelName);
        assertEquals(40, Phone.player().posX);
    }
}
