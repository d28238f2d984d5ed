/*
 * Checks the front screens through a Phone shared by all tests: most tests call restart, navigate
 * with key presses, then compare MainCanvas's static state and sampled pixels against expected
 * values. Because that state is static and shared, a test that changes it, as the key mapping test
 * does with currentState, restores it. The record store test uses its own store name, apart from
 * the "Game" store the sound test writes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The front screens, from the MIDlet's start: boot, main menu, help, sound and about; and the key
 * mapping, record store and text paging they rest on.
 */
public class FrontScreensTest {
    /**
     * Colours as 0xRRGGBB, compared with the values phone.pixel returns: title background, logo,
     * menu bullet and volume bar.
     */
    static final int TITLE = 0x141e5a, LOGO = 0x283ca0, BULLET = 0xf0c828, BAR = 0xb08d56;
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @Test
    public void bootShowsLogoThenLoadingThenBlinkingTitleAndAnyKeyOpensTheMenu() {
        // A new canvas made by hand starts at the boot's first state, -2, which the test then
        // steps through one frame at a time.
        phone.canvas = phone.midlet.canvas = new MainCanvas(phone.midlet, javax.microedition.lcdui.Display.getDisplay(phone.midlet));
        phone.frames(1);
        assertEquals(-2, MainCanvas.currentState);
        assertEquals(LOGO, phone.pixel(88, 104));
        assertEquals(0xffffff, phone.pixel(2, 2));
        // Loops until the logo state ends, so the test does not fix its length in frames.
        while (MainCanvas.currentState == -2) {
            phone.frames(1);
        }
        assertEquals(-3, MainCanvas.currentState);
        // Row 112 shows the loading bar: grey outline at x 14, filled up to x 161, black from 162.
        assertEquals("the bar starts at its outline", 0xc0c0c0, phone.pixel(14, 112));
        assertNotEquals("and fills it", 0, phone.pixel(161, 112));
        assertEquals(0, phone.pixel(162, 112));
        phone.frames(1);
        assertEquals(2, MainCanvas.currentState);
        boolean shown = false, hidden = false;
        // Over five frames the background at (20, 20) never changes while the text pixel at (88,
        // 180) must be seen both white and in the background colour, which shows it blinks.
        for (int i = 0; i < 5; i++) {
            phone.frames(1);
            assertEquals(TITLE, phone.pixel(20, 20));
            shown |= phone.pixel(88, 180) == 0xffffff;
            hidden |= phone.pixel(88, 180) == TITLE;
        }
        assertTrue(shown && hidden);
        // Any key leaves the title; '5' is used here and lands on the main menu, state -4, with no
        // game started.
        phone.key('5');
        assertEquals(-4, MainCanvas.currentState);
        assertFalse(MainCanvas.gameStarted);
    }

    @Test
    public void mainMenuMovesBulletAndHighlightAndWrapsAtBothEnds() {
        phone.restart();
        assertEquals(1, MainCanvas.menuScene.selected);
        // UP from entry 1 wraps to 6, and DOWN from 6 wraps back to 1.
        phone.key(Phone.UP);
        assertEquals(6, MainCanvas.menuScene.selected);
        assertHighlighted(6);
        phone.key(Phone.DOWN);
        assertEquals(1, MainCanvas.menuScene.selected);
        phone.key(Phone.DOWN);
        assertEquals(2, MainCanvas.menuScene.selected);
        assertHighlighted(2);
    }

    private void assertHighlighted(int entry) {
        for (int row = 1; row <= 6; row++) {
            // Rows are 20 px apart from baseline 58, so row 6 sits at 158. The highlight check
            // covers 76 by 16 px above the baseline from x 50, and the bullet pixel is at x 40, 8
            // px above it.
            int baseline = 58 + 20 * (row - 1);
            assertEquals("row " + row, row == entry, phone.shows(0xff0000, 50, baseline - 16, 76, 16));
            assertEquals("bullet at row " + row, row == entry, phone.pixel(40, baseline - 8) == BULLET);
        }
    }

    @Test
    public void helpTurnsThreePagesBothWaysWithBlinkingArrowsAndSelectReturns() {
        phone.restart();
        phone.choose(3);
        assertEquals(0, MainCanvas.currentState);
        // The text area is 144 by 144 at (16, 16); a third RIGHT press comes back to the first
        // page, and LEFT from it wraps to the third.
        int[] first = phone.region(16, 16, 144, 144);
        phone.key(Phone.RIGHT);
        int[] second = phone.region(16, 16, 144, 144);
        phone.key(Phone.RIGHT);
        int[] third = phone.region(16, 16, 144, 144);
        assertFalse(Arrays.equals(first, second) || Arrays.equals(second, third) || Arrays.equals(first, third));
        phone.key(Phone.RIGHT);
        assertArrayEquals(first, phone.region(16, 16, 144, 144));
        phone.key(Phone.LEFT);
        assertArrayEquals(third, phone.region(16, 16, 144, 144));

        // The 71 px strip from x 50 spans both arrows: the left at 50 and the right at 110, whose
        // 11 px end at 121 = 50 + 71.
        int[] arrows = phone.region(50, 165, 71, 9);
        boolean blinked = false;
        for (int i = 0; i < 8; i++) {
            phone.frames(1);
            assertTrue("left arrow", arrowIn(50));
            assertTrue("right arrow", arrowIn(110));
            blinked |= !Arrays.equals(arrows, phone.region(50, 165, 71, 9));
        }
        assertTrue(blinked);
        phone.key(Phone.SELECT);
        assertEquals(-4, MainCanvas.currentState);
    }

    /** The arrows are drawn in a grey from 191 to 255. */
    private boolean arrowIn(int x) {
        // Steps of 16 from 191 reach 255 exactly; grey * 0x10101 repeats the byte into red, green
        // and blue, so 191 gives 0xbfbfbf.
        for (int grey = 191; grey <= 255; grey += 16) {
            if (phone.shows(grey * 0x10101, x, 165, 11, 9)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void soundStoresItsLevelInRecordOneAndTheNextStartUsesIt() {
        phone.restart();
        phone.choose(4);
        assertEquals(3, MainCanvas.currentState);
        // Fourteen presses past either end show the level clamps at 10 and at 0.
        for (int i = 0; i < 14; i++) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(10, phone.canvas.volumeLevel);
        for (int i = 0; i < 14; i++) {
            phone.key(Phone.LEFT);
        }
        assertEquals(0, phone.canvas.volumeLevel);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        // Bar segments are 8 px apart from x 49: at level 3 segment 2 (x 66) is filled and segment
        // 3 (x 74) is not.
        assertEquals(BAR, phone.pixel(49 + 8 * 2 + 1, 150));
        assertNotEquals(BAR, phone.pixel(49 + 8 * 3 + 1, 150));
        phone.key(Phone.SELECT);
        assertEquals(-4, MainCanvas.currentState);
        // The level is stored as the first byte of record 1 of the "Game" store.
        assertEquals(3, new RecordStore("Game").read(1)[0]);

        phone.restart();
        // A restart reads the stored level back into the canvas and SoundPlayer.
        assertEquals(3, phone.canvas.volumeLevel);
        assertTrue(phone.canvas.musicOn);
        assertEquals(3, SoundPlayer.level);
        phone.choose(4);
        assertEquals(BAR, phone.pixel(49 + 8 * 2 + 1, 150));
        assertNotEquals(BAR, phone.pixel(49 + 8 * 3 + 1, 150));

        for (int i = 0; i < 3; i++) {
            phone.key(Phone.LEFT);
        }
        phone.key(Phone.SELECT);
        // Stored level 0 means music off after the restart, and play does not start the music
        // until setVolume raises the level.
        phone.restart();
        assertFalse(phone.canvas.musicOn);
        MainCanvas.soundPlayer.play();
        assertNotEquals(javax.microedition.media.Player.STARTED, SoundPlayer.music.getState());
        MainCanvas.soundPlayer.setVolume(3);
        MainCanvas.soundPlayer.play();
        assertEquals(javax.microedition.media.Player.STARTED, SoundPlayer.music.getState());
        // Stopped so the music does not keep playing into later tests.
        MainCanvas.soundPlayer.stop();
    }

    @Test
    public void aboutShowsTheCreditsAndSelectReturns() {
        phone.restart();
        phone.choose(5);
        assertEquals(1, MainCanvas.currentState);
        assertTrue(phone.shows(0xffffff, 16, 16, 144, 144));
        phone.key(Phone.SELECT);
        assertEquals(-4, MainCanvas.currentState);
    }

    @Test
    public void keyCodesOfThePhoneMapToTheProgramsKeys() {
        // Pairs of phone key code and program key; a code with no mapping, 42 here, comes back
        // unchanged.
        int[][] pairs = { { -1, 2 }, { -6, 8 }, { -2, 4 }, { -5, 6 }, { -21, 3 }, { -22, 10 }, { '1', 1 }, { '2', 2 },
                { '3', 7 }, { '4', 4 }, { '5', 5 }, { '6', 6 }, { '7', 11 }, { '8', 8 }, { 42, 42 } };
        for (int i = 0; i < pairs.length; i++) {
            assertEquals("key " + pairs[i][0], pairs[i][1], Constants.mapKeyCode(pairs[i][0]));
        }
        int state = MainCanvas.currentState;
        // -20 maps by state: to 5 in state -5 and to 10 in state -4; the state is restored so
        // later tests see it unchanged.
        MainCanvas.currentState = -5;
        assertEquals("select jumps in play", 5, Constants.mapKeyCode(-20));
        MainCanvas.currentState = -4;
        assertEquals(10, Constants.mapKeyCode(-20));
        MainCanvas.currentState = state;
    }

    @Test
    public void recordStoreKeepsRecordsByIdAndAnswersNullForMissingOnes() throws Exception {
        RecordStore store = new RecordStore("Rules");
        // Expects the emulator's storage to start without this store's records.
        assertNull(store.read(1));
        store.write(3, new byte[] { 7, 8 });
        // Writing id 3 first made records 1 and 2 empty, and an empty record reads as null.
        assertNull("records before it stay empty", store.read(1));
        assertArrayEquals(new byte[] { 7, 8 }, store.read(3));
        store.write(1, new byte[] { 1 });
        store.write(3, new byte[] { 9 });
        assertArrayEquals(new byte[] { 1 }, store.read(1));
        // A new instance reads what the first one wrote, so the data lives in the store, not in
        // the object.
        assertArrayEquals(new byte[] { 9 }, new RecordStore("Rules").read(3));
        assertNull(store.read(4));
    }

    @Test
    public void textWrapperBreaksLinesAndPagesAtItsMarkersAndByWidth() {
        TextWrapper text = new TextWrapper();
        text.setSize(144, 144);
        // Face 64, style 0 and size 8 are MIDP's FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
        text.setFont(Font.getFont(64, 0, 8));
        // /n breaks a line and /p starts a page, so these three lines take two pages.
        text.setText("one/ntwo/pthree");
        assertEquals(2, text.getPageCount());
        // A trailing space adds no page.
        text.setText("word ");
        assertEquals(1, text.getPageCount());
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            longText.append("\u5728\u4eba\u7c7b\u51fa\u73b0");
        }
        text.setText(longText.toString());
        assertTrue("300 wide characters need more than one page", text.getPageCount() > 1);
        // setSize wraps the text again: the same 300 characters take more pages in 100 by 100 than
        // in 176 by 208.
        text.setSize(176, 208);
        int pages = text.getPageCount();
        text.setSize(100, 100);
        assertTrue("a smaller area wraps the same text again onto more pages", text.getPageCount() > pages);
    }
}
