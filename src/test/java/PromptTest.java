/*
 * Drives the emulated phone through two level doors so the third level load stops at a
 * paid-message prompt, then checks that prompt. The Phone is built once and shared by all tests.
 * Each test first deletes the "Game" store and restarts, so passed2 starts at 2. The tests cover
 * the choice highlight, an unpaid yes, a no, and an accepted send that writes 4 into record 2 and
 * is read back after a restart.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The paid-message prompt that stops the third level load: MicroEmulator's text messages cannot
 * be sent, so it answers unpaid.
 */
public class PromptTest {
    /**
     * Pixel value of the highlighted choice, sampled at (44,183) for yes and (103,183) for no.
     */
    static final int CHOICE = 0xb08d56;
    static Phone phone;
    GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @Before
    public void freshStore() throws Exception {
        // Deleting the store before the restart is what makes passed2 read 2, the unpaid value
        // later tests compare against.
        Phone.deleteStore("Game");
        phone.restart();
        assertEquals(2, phone.canvas.passed2);
        throughTwoDoors();
    }

    /** A new game from the main menu, through LV1_1's door and LV1_2's. */
    void throughTwoDoors() {
        game = phone.newGame();
        // 610 puts the player at LV1_1's door, and three frames let the level change happen.
        Phone.player().posX = 610;
        phone.frames(3);
        assertEquals("LV1_2", game.levelName);
        // 450 is LV1_2's door, and passing it triggers the third load, which stops in state 40.
        Phone.player().posX = 450;
        phone.frames(3);
    }

    @Test
    public void theThirdLoadStopsAtThePromptWithItsMessageAndChoices() {
        assertEquals(4, MainCanvas.currentState);
        assertEquals(2, game.stageIndex);
        assertEquals(40, game.currentState);
        assertTrue("the message", phone.shows(0xdbdbdb, 0, 0, 176, 128));
        assertEquals("yes is chosen", CHOICE, phone.pixel(44, 183));
        assertNotEquals(CHOICE, phone.pixel(103, 183));
        phone.key(Phone.RIGHT);
        assertEquals(CHOICE, phone.pixel(103, 183));
        assertNotEquals(CHOICE, phone.pixel(44, 183));
        // Twenty idle frames show the prompt never times out on its own.
        phone.frames(20);
        assertEquals("the game waits", 40, game.currentState);
    }

    @Test
    public void yesUnpaidShowsTheBarThenThePromptAgainAndPassesNothing() {
        phone.key(Phone.SELECT);
        assertFalse(MainCanvas.adAccepted);
        assertTrue(phone.canvas.adWaiting);
        assertTrue("the bar", phone.shows(0xff0000, 48, 69, 10, 10));
        // With adAccepted still false, eighty frames end the bar and return to the same prompt.
        phone.frames(80);
        assertFalse(phone.canvas.adWaiting);
        assertEquals(4, MainCanvas.currentState);
        assertEquals(40, game.currentState);
        assertEquals(CHOICE, phone.pixel(44, 183));
        assertEquals("unpaid", 2, phone.canvas.passed2);
        assertNull(new RecordStore("Game").read(2));

        phone.key(Phone.LEFT);
        phone.key(Phone.SELECT);
        assertEquals(-4, MainCanvas.currentState);
        throughTwoDoors();
        assertEquals("the next game stops again", 4, MainCanvas.currentState);
        assertEquals(40, game.currentState);
    }

    @Test
    public void noReturnsToTheMainMenuAndDropsTheGame() {
        phone.key(Phone.LEFT);
        phone.key(Phone.SELECT);
        assertEquals(-4, MainCanvas.currentState);
        assertFalse(MainCanvas.gameStarted);
        assertNull(MainCanvas.gameScene);
    }

    @Test
    public void anAcceptedSendLetsTheGameLoadTheLevelAndPlayOn() {
        phone.key(Phone.SELECT);
        // Setting the flag while the bar waits lets the same eighty frames end in the loaded level
        // instead.
        MainCanvas.adAccepted = true;
        phone.frames(80);
        assertEquals(-5, MainCanvas.currentState);
        assertEquals(41, game.currentState);
        assertEquals("LV1_1", game.levelName);
        int x = Phone.player().posX;
        phone.canvas.keyPressed('6');
        phone.frames(3);
        // A 12-pixel move after '6' shows play goes on.
        assertEquals(x + 12, Phone.player().posX);
        assertEquals(4, phone.canvas.passed2);
        assertEquals(4, new RecordStore("Game").read(2)[0]);

        // Restarting rereads the store, so the saved 4 must survive.
        phone.restart();
        assertEquals("read again at the next start", 4, phone.canvas.passed2);
    }
}
