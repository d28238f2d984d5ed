/*
 * Plays a new game frame by frame through Phone, which steps the canvas and paints each frame into
 * an off-screen image, then checks both game fields and painted pixels. Every test gets a fresh
 * canvas and a new game from newGame, so sprites, triggers or statics changed by one test do not
 * reach the next. Tests find the level's sprites with Phone.player and Phone.first and read
 * private GameScreen fields by reflection. They move sprites or rewrite triggers directly to reach
 * a situation quickly, then step frames and check the outcome.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new game from the main menu, as MainCanvas builds GameScreen: LV1_1 plays, the player's keys,
 * shots, pickups, enemy contact, deaths, doors and the level's sounds.
 */
public class GameTest {
    /**
     * Colours are compared as 24-bit RGB because Phone.pixel masks off alpha; LevelTest uses HERO
     * too.
     */
    static final int HERO = 0x286ef0, HEAD = 0xe6b482, HEART = 0xdc1e1e, ARROW = 0xc8c8c8, BLAST = 0xffffff;
    /**
     * Shared by every test: BeforeClass starts the emulator once, and newGame renews only the
     * canvas and the game on it.
     */
    static Phone phone;
    GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @Before
    public void newGame() {
        // restart leaves the canvas on the main menu, which newGame needs because it picks that
        // menu's first entry.
        phone.restart();
        game = phone.newGame();
    }

    /**
     * Steps one more frame after the release so the release is handled before state is read. Held
     * 6 moves the player 4 px a frame and the release frame adds nothing, so hold('6', 10) gives
     * 40 px and hold('4', 3) takes 12 back, leaving x + 28.
     */
    private void hold(char key, int frames) {
        phone.canvas.keyPressed(key);
        phone.frames(frames);
        phone.canvas.keyReleased(key);
        phone.frames(1);
    }

    /**
     * A new game starts with 3 lives: one death leaves 2 and the 1-up makes 4.
     */
    private int lives() {
        return Phone.field(game, "maxLives");
    }

    @Test
    public void newGameShowsTheLoadingMessageThenLevelOneWithHudAndSlidingLabel() {
        // Restarts again so SELECT is pressed here and the frame painted while the game loads can
        // be seen, which newGame would step past.
        phone.restart();
        phone.canvas.keyPressed(Phone.SELECT);
        phone.frames(1);
        // Red and white are looked for anywhere in the box, because font smoothing varies the
        // exact pixels.
        assertTrue("loading message", phone.shows(0xff0000, 30, 50, 70, 22) && phone.shows(0xffffff, 30, 50, 70, 22));
        phone.canvas.keyReleased(Phone.SELECT);
        phone.frames(2);
        game = MainCanvas.gameScene;
        assertEquals("LV1_1", game.levelName);
        assertEquals(41, game.currentState);
        assertEquals(HEAD, phone.pixel(10, 10));
        assertTrue("lives", phone.shows(0xff0000, 5, 22, 16, 12));
        assertTrue("hearts", phone.shows(0xff0000, 110, 3, 16, 12));
        // Hearts are 14 px apart and one fewer than hp: hp 5 fills 68 but not 82, hp 4 fills 54,
        // and hp 3 leaves 54 empty.
        assertEquals("hp 5 shows four hearts", HEART, phone.pixel(68, 12));
        assertNotEquals(HEART, phone.pixel(82, 12));
        assertEquals(ARROW, phone.pixel(10, 102));
        // The view is smaller than the 176 by 208 screen, so points right of it and below it stay
        // black.
        assertEquals("nothing beside the view", 0, phone.pixel(150, 60));
        assertEquals(0, phone.pixel(60, 180));

        // The label must move right over three frames and be gone 40 frames later.
        int first = labelX();
        phone.frames(3);
        int later = labelX();
        assertTrue("Level 1 slides from " + first + " to " + later, first >= 0 && later > first);
        phone.frames(40);
        assertEquals("and leaves", -1, labelX());
    }

    /** The leftmost red pixel of the "Level 1" label's row, or -1. */
    private int labelX() {
        // Scans only x 0 to 127, so a label that has slid past 127 also reads as -1.
        for (int x = 0; x < 128; x++) {
            if (phone.shows(0xff0000, x, 60, 1, 14)) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void keysWalkTurnJumpAimAndSwapToTheMissile() {
        // The player starts standing at y 96, the height every jump below lands back on.
        Sprite player = Phone.player();
        int x = player.posX;
        hold('6', 10);
        assertEquals(x + 40, player.posX);
        assertEquals(1, player.dir);
        assertTrue("the view follows", Phone.field(game, "viewX") > 0);
        hold('4', 3);
        assertEquals(3, player.dir);
        assertEquals(x + 28, player.posX);

        // key presses for one frame and releases for one, so the jump has already left the ground
        // when it returns; twelve frames then land it.
        phone.key('5');
        assertTrue(player.posY < 96 && game.playerState.jumping);
        phone.frames(12);
        assertEquals(96, player.posY);
        assertFalse(game.playerState.jumping);

        x = player.posX;
        // Each diagonal jump must carry the player more than 20 px in its direction within the
        // same twelve frames.
        phone.key('3');
        phone.frames(12);
        assertTrue("3 jumps toward larger x", player.posX > x + 20);
        x = player.posX;
        phone.key('1');
        phone.frames(12);
        assertTrue("1 jumps toward smaller x", player.posX < x - 20);
        assertEquals(96, player.posY);

        // Animation 15 and the lock last only while 2 is held; one frame after the release frees
        // the player.
        phone.canvas.keyPressed('2');
        phone.frames(2);
        assertTrue(game.playerState.locked);
        assertEquals(15, player.animId);
        phone.canvas.keyReleased('2');
        phone.frames(1);
        assertFalse(game.playerState.locked);

        int hearts = Phone.field(game, "hearts");
        // Tapping 7 swaps the held item to 62 and launches it, so the first check accepts either
        // the held 62 or a missile already in flight. Nine frames later the item is back to 60 and
        // one hearts point has been spent.
        phone.canvas.keyPressed('7');
        phone.frames(1);
        phone.canvas.keyReleased('7');
        assertTrue("7 takes the missile", player.itemCode == 62 || Phone.first(62) != null);
        phone.frames(9);
        assertEquals("one missile for one heart", hearts - 1, Phone.field(game, "hearts"));
        assertEquals(60, player.itemCode);
        assertNotNull("a missile flies", Phone.first(62));
        assertEquals(6, Phone.first(62).type);
    }

    @Test
    public void shotsFlyAndKillTheEnemyWhichLeavesItsParticle() {
        Sprite player = Phone.player();
        Sprite enemy = Phone.first(3);
        Sprite medkit = Phone.first(12);
        // The medkit gets id 7 and the enemy's trigger is rewritten to target it, so the enemy's
        // death shows as the medkit's state dropping to 0.
        medkit.id = 7;
        enemy.trigger.flags = 2;
        enemy.trigger.action = -4;
        enemy.trigger.actionValue = 0;
        enemy.trigger.targetId = 7;
        // Placed at 262, 38 px left of the soldier at 300. The loop only steps frames, up to 100,
        // until the enemy's state is 0, and counts the frames in which a live shot of kind 60
        // exists.
        player.posX = 262;
        int shots = 0;
        for (int i = 0; i < 100 && enemy.state > 0; i++) {
            phone.frames(1);
            Sprite shot = Phone.first(60);
            if (shot != null && shot.state > 0) {
                shots++;
                assertEquals(6, shot.type);
            }
        }
        assertTrue(shots > 0);
        assertEquals(0, enemy.state);
        assertEquals(0, enemy.hp);
        assertEquals("its death trigger takes the medkit away", 0, medkit.state);
        Sprite particle = null;
        // Of the 20 particle slots, the last busy one is taken as the death particle.
        for (int i = 0; i < 20; i++) {
            if (game.level.particles[i].state != 0) {
                particle = game.level.particles[i];
            }
        }
        assertEquals(80, particle.kind);
        // The particle is drawn as a 16 px square centred on its x and ending at its y, in view
        // coordinates.
        assertTrue(phone.shows(BLAST, particle.posX - Phone.field(game, "viewX") - 8, particle.posY - 16, 16, 16));
        phone.frames(16);
        assertEquals("the particle ends", 0, particle.state);

        // With every slot marked busy, spawnParticle must not overwrite one; slot 19 is the last a
        // search would reach.
        for (int i = 0; i < 20; i++) {
            game.level.particles[i].state = 1;
        }
        game.spawnParticle((short) 81, 11, 0, 0);
        assertNotEquals("with all 20 busy none is taken", 81, game.level.particles[19].kind);
    }

    @Test
    public void pickupsChangeTheHud() {
        Sprite player = Phone.player();
        // hp 3 leaves room for the medkit at x 100 to raise it by one. The 1-up at x 130 then
        // raises lives from 3 to 4 and repaints the lives box.
        player.hp = 3;
        phone.frames(1);
        assertNotEquals(HEART, phone.pixel(54, 12));
        player.posX = 100;
        phone.frames(2);
        assertEquals(4, player.hp);
        assertEquals("hp 4 shows three hearts", HEART, phone.pixel(54, 12));
        assertEquals(0, Phone.first(12).state);

        int[] before = phone.region(5, 22, 16, 12);
        player.posX = 130;
        phone.frames(2);
        assertEquals(4, lives());
        assertFalse(java.util.Arrays.equals(before, phone.region(5, 22, 16, 12)));
    }

    @Test
    public void touchingTheEnemyCostsHpAndThePlayerBlinks() {
        Sprite player = Phone.player();
        Sprite enemy = Phone.first(3);
        // The enemy placed 10 px onto the player costs one hp and starts a 10-frame
        // invulnerability. It is then moved to x 500 so it cannot touch again while the blink is
        // watched.
        enemy.posX = player.posX + 10;
        phone.frames(1);
        assertEquals(4, player.hp);
        assertEquals(10, game.playerState.invulnTimer);
        enemy.posX = 500;
        boolean shown = false, hidden = false;
        for (int i = 0; i < 9; i++) {
            phone.frames(1);
            int screenX = player.posX - Phone.field(game, "viewX");
            // The point 16 px above the feet is on the hero's body. It must be drawn exactly on
            // frames where invulnTimer is odd, so nine frames see both states.
            boolean drawn = phone.pixel(screenX, player.posY - 16) == HERO;
            assertEquals(game.playerState.invulnTimer % 2 != 0, drawn);
            shown |= drawn;
            hidden |= !drawn;
        }
        assertTrue(shown && hidden);
        assertEquals(4, player.hp);
    }

    @Test
    public void fallingIntoThePitRespawnsWithOneLifeLessAndTheLevelReloaded() {
        Sprite[] objects = game.level.objects;
        // x 232 is over the pit, where LevelTest sees a free 30 px fall. The medkit is hidden so
        // the reload can be seen bringing it back to state 2.
        Phone.player().posX = 232;
        Phone.first(12).state = 0;
        int frames = 0;
        // Bounded to 30 frames, so a player who never falls fails here instead of looping forever.
        while (game.currentState == 41 && frames++ < 30) {
            phone.frames(1);
        }
        assertEquals(42, game.currentState);
        assertEquals(2, lives());
        // After 18 frames in state 42, play resumes on a level loaded anew: a new objects array,
        // the player at x 40 and hp back to 5.
        phone.frames(18);
        assertEquals(41, game.currentState);
        assertNotSame(objects, game.level.objects);
        assertEquals(40, Phone.player().posX);
        assertEquals(5, Phone.player().hp);
        assertEquals("the pickup is back", 2, Phone.first(12).state);
    }

    @Test
    public void losingAllHpRespawnsToo() {
        // With hp 1 a single touch empties hp and leads to the same state 42 as the pit.
        Phone.player().hp = 1;
        Phone.first(3).posX = Phone.player().posX + 10;
        phone.frames(3);
        assertEquals(42, game.currentState);
        assertEquals(2, lives());
    }

    @Test
    public void withNoLifeLeftTheGameOverFadeReturnsToTheMainMenu() {
        // One fall per life: three respawns take lives from 3 to 0, and the fourth fall reaches
        // state 44 instead of 42.
        for (int life = 3; life >= 0; life--) {
            Phone.player().posX = 232;
            while (game.currentState == 41) {
                phone.frames(1);
            }
            if (life > 0) {
                assertEquals(42, game.currentState);
                phone.frames(18);
            }
        }
        assertEquals(44, game.currentState);
        // Ten frames after state 44 the canvas is on the main menu with no game started.
        phone.frames(10);
        assertEquals(-4, MainCanvas.currentState);
        assertFalse(MainCanvas.gameStarted);
    }

    @Test
    public void doorsLoadTheNextLevelWhereHpCarriesOverAndTheGunnerPatrolsAndShoots() {
        // x 610 lies inside the door's box, 600 to 632 per LevelTest, which leads to LV1_2. hp 3
        // shows it is carried over rather than refilled to 5.
        Phone.player().hp = 3;
        Phone.player().posX = 610;
        phone.frames(3);
        assertEquals("LV1_2", game.levelName);
        assertEquals(41, game.currentState);
        assertEquals(3, Phone.player().hp);

        Sprite gunner = Phone.first(4);
        // 1000 hp keeps the gunner alive for up to 90 watched frames.
        gunner.hp = 1000;
        int x = gunner.posX;
        phone.frames(10);
        assertTrue("follows its path", gunner.posX < x);
        Sprite shot = null;
        // Waits up to 80 frames for a shot of kind 71; the gunner is in state 4 once it has fired.
        for (int i = 0; i < 80 && shot == null; i++) {
            phone.frames(1);
            shot = Phone.first(71);
        }
        assertEquals(7, shot.type);
        assertEquals(4, gunner.state);
        x = shot.posX;
        phone.frames(1);
        assertTrue("the shot flies toward the player", shot.posX < x);
    }

    @Test
    public void aDoorToALevelOfTwoLayersDrawsBoth() throws Exception {
        // LV1_TWO is LV1_1 with an empty layer 0 added, so the ground colour sampled after the
        // door can only come from layer 1.
        Phone.writeMap("LV1_TWO", 2, "tiles1", "tiles2");
        game.level.triggers[2].levelName = "LV1_TWO";
        Phone.player().posX = 610;
        phone.frames(3);
        assertEquals(2, game.level.layerCount);
        assertEquals("layer 1's ground", 0x8c5a28, phone.pixel(60, 120));
    }

    @Test
    public void inATallLevelTheActiveRangeFollowsTheFocusDownAndUp() {
        // Objects are spread 300 px apart in y in a map 100 tiles tall, and the active range and
        // focus are set directly so that only scrollVisibleRange acts.
        Level level = game.level;
        level.heightTiles = 100;
        for (int i = 0; i < level.objectCount; i++) {
            level.objects[i].posY = i * 300;
        }
        Phone.set(game, "firstActive", 1);
        Phone.set(game, "lastActive", 2);
        Phone.set(game, "focusY", 800);
        // Focus 800 drops the objects at 300 and 600, so firstActive becomes 3 and lastActive
        // reaches 3 (y 900). Focus 500 then brings firstActive back to 2 (600) and lowers
        // lastActive from 4 to 2.
        game.scrollVisibleRange(4);
        assertEquals("300 and 600 are left above", 3, Phone.field(game, "firstActive"));
        assertEquals(3, Phone.field(game, "lastActive"));

        Phone.set(game, "lastActive", 4);
        Phone.set(game, "focusY", 500);
        game.scrollVisibleRange(1);
        assertEquals(2, Phone.field(game, "firstActive"));
        assertEquals("900 and 1200 are left below", 2, Phone.field(game, "lastActive"));
    }

    @Test
    public void theLevelsTriggersStartItsMusicAndSound() {
        assertEquals(Player.STARTED, SoundPlayer.music.getState());
        // Stopping everything first means the STARTED states after the door come from LV1_2's own
        // triggers.
        SoundPlayer.stopAll();
        Phone.player().hp = 3;
        Phone.player().posX = 610;
        phone.frames(3);
        assertEquals("LV1_2", game.levelName);
        assertEquals(Player.STARTED, SoundPlayer.music.getState());
        assertEquals(Player.STARTED, SoundPlayer.sound.getState());
    }
}
