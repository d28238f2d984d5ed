/*
 * Loads levels straight into Level objects, without a running game, to check collision, map
 * parsing and sprite data; only the trigger-flag test starts a game on the shared Phone.
 * GameScreen.flagMask is static, so it is cleared after every test to keep set flags from reaching
 * the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on: tile collision, the map's typed records, the animation data and the
 * trigger flags.
 */
public class LevelTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void clearFlags() {
        GameScreen.flagMask = 0;
    }

    private static Level load(String name) {
        Level level = new Level();
        level.load(name, false);
        return level;
    }

    @Test
    public void tryMoveStopsBoxesAtSolidTilesAndPushesThemOut() {
        Level level = load("LV1_1");
        // Boxes are {x, top y, width, height}. The result is how far the box may move in direction
        // 0 up, 1 right, 2 down or 3 left, up to the step asked. This box's bottom is at 96, on
        // the ground.
        assertEquals("standing on the ground", 0, level.tryMove(new int[] { 32, 64, 16, 32 }, 2, 5));
        // A box at y 54 ends 10 px above the ground, so 5 is granted whole and a 30 px fall is cut
        // to 10.
        assertEquals(5, level.tryMove(new int[] { 32, 54, 16, 32 }, 2, 5));
        assertEquals("falls to the ground only", 10, level.tryMove(new int[] { 32, 54, 16, 32 }, 2, 30));
        // A box at 67 ends at 99, 3 px into the ground, so the result is negative to push it back
        // up.
        assertEquals("sunk 3 px in", -3, level.tryMove(new int[] { 32, 67, 16, 32 }, 2, 1));
        assertEquals("over the pit", 30, level.tryMove(new int[] { 224, 64, 16, 32 }, 2, 30));
        // The block spans x 400 to 416: a box ending at 396 may go right 4, and one at 420 may go
        // left 4.
        assertEquals("block to the right", 4, level.tryMove(new int[] { 380, 60, 16, 32 }, 1, 10));
        assertEquals("block to the left", 4, level.tryMove(new int[] { 420, 60, 16, 32 }, 3, 10));
        assertEquals("past the block's top", 10, level.tryMove(new int[] { 380, 40, 16, 32 }, 1, 10));
        assertEquals("outside the map is free", 10, level.tryMove(new int[] { -20, 64, 16, 32 }, 3, 10));
        assertEquals(20, level.tryMove(new int[] { 32, 64, 16, 32 }, 0, 20));
        // Tiles are 16 px, so setting tile (2, 2) fills y 32 to 48 above the box; rising from 64
        // stops at 48 after 16 px.
        level.tileMap.setTile(2, 2, 1);
        assertEquals("ceiling", 16, level.tryMove(new int[] { 32, 64, 16, 32 }, 0, 20));
    }

    @Test
    public void typedRecordsBecomeObjectsSortedByXAndTriggers() {
        // LV1_1 is 40 by 8 tiles of 16 px (shift 4).
        Level level = load("LV1_1");
        assertEquals(40, level.widthTiles);
        assertEquals(8, level.heightTiles);
        assertEquals(4, level.tileShiftX);
        assertEquals(0, level.worldNumber);
        assertEquals(5, level.objectCount);
        // The objects come out sorted by x, so the player is first and the soldier at x 300 is
        // fourth.
        short[] kinds = { 0, 12, 13, 3, 90 };
        for (int i = 0; i < 5; i++) {
            assertEquals(kinds[i], level.objects[i].kind);
        }
        assertEquals(0, level.playerIndex);
        Sprite player = level.objects[0];
        assertEquals(0, player.type);
        assertEquals(60, player.itemCode);
        assertEquals(1, player.armor);
        assertEquals(10, player.baseStep);
        assertTrue(player.gravity);
        assertEquals(96, player.posY);
        Sprite soldier = level.objects[3];
        assertEquals(1, soldier.type);
        assertEquals(2, soldier.ai);
        assertEquals(20, soldier.hp);
        assertEquals(-1, soldier.hurt);
        assertEquals(40, soldier.turnRange);
        assertEquals(3, soldier.dir);
        assertEquals(2, soldier.state);
        assertEquals(300, soldier.posX);
        assertEquals(3, level.objects[1].type);
        assertEquals(-6, level.objects[1].trigger.action);
        assertEquals(1, level.objects[1].trigger.flags);

        // objects always has 45 slots; those past objectCount are empty, with kind -1 and state 0.
        assertEquals(45, level.objects.length);
        assertEquals(-1, level.objects[44].kind);
        assertEquals(0, level.objects[44].state);
        assertEquals(20, level.particles.length);
        assertEquals(1, level.columnCounts[0]);

        assertEquals(3, level.triggerCount);
        assertEquals(-12, level.triggers[0].action);
        assertEquals(1, level.triggers[0].actionValue);
        ObjectTrigger door = level.triggers[2];
        assertArrayEquals(new int[] { 600, 64, 32, 32 }, door.hitBox);
        assertEquals(-3, door.action);
        assertEquals("LV1_2", door.levelName);
        assertEquals(1, door.code);

        // LV1_2 gives the gunner a two-point path in x with a hold time at each point, and its
        // door leads back to LV1_1.
        level = load("LV1_2");
        Sprite gunner = level.objects[1];
        assertArrayEquals(new int[] { 110, 200 }, gunner.pathX);
        assertArrayEquals(new int[] { 96, 96 }, gunner.pathY);
        assertArrayEquals(new byte[] { 30, 30 }, gunner.holdTimes);
        assertEquals(2, gunner.pathLength);
        assertEquals("LV1_1", level.triggers[2].levelName);
    }

    @Test
    public void mapsWithOneOrThreeImageNamesLoadAfterOthers() throws Exception {
        // The same Level loads maps whose headers hold one and three image names after LV1_1. The
        // checks show that a different name count does not shift the rest of the map: the last map
        // still reads 40 wide, with five objects and the same ground.
        Phone.writeMap("LV1_ONE", 1, "tiles2");
        Phone.writeMap("LV1_THREE", 1, "tiles1", "tiles2", "tiles1");
        Level level = load("LV1_ONE");
        level.load("LV1_1", false);
        level.load("LV1_THREE", false);
        assertEquals(40, level.tileMap.layerWidths[0]);
        assertEquals(5, level.objectCount);
        assertEquals(0, level.tryMove(new int[] { 32, 64, 16, 32 }, 2, 5));
    }

    @Test
    public void aWrappingLayerTakesColumnsLeftOfTheMapFromItsOtherEnd() {
        Level level = load("LV1_1");
        // 640 px is 40 tiles of 16 px, the whole map width, so with wrapping on column -40 draws
        // column 0.
        level.setLayerFlags(0, true, false);
        level.scrollLayer(0, -640, 0);
        assertEquals("column -40 is column 0", 0, level.tileMap.layerCells[0][0][6]);
        assertEquals(-1, level.tileMap.layerCells[0][0][5]);
    }

    @Test
    public void animationDataGivesTypesBoxesSequencesAndFrames() {
        SpriteSet set = new SpriteSet();
        int hero = set.indexOf((short) 0);
        assertEquals(0, set.typeOf(hero));
        assertEquals(-1, set.indexOf((short) 99));
        // The hero's first box is 16 by 32 with its origin at (-8, -32), so the sprite's point is
        // the middle of its feet.
        assertEquals(-8, set.getBoxX(hero, 0, 0, 0));
        assertEquals(-32, set.getBoxY(hero, 0, 0, 0));
        assertEquals(16, set.getBoxWidth(hero, 0, 0, 0));
        assertEquals(32, set.getBoxHeight(hero, 0, 0, 0));
        assertEquals(-6, set.getBoxX(hero, 0, 0, 1));
        assertEquals(24, set.getBoxHeight(hero, 0, 0, 1));
        assertEquals("an animation the file lacks plays its first", 0, set.sequenceOf(hero, 15));
        assertEquals(2, set.getFrameDuration(hero, 0));
        assertEquals(1, set.getFrameCount(hero, 0));
        Level level = new Level();
        assertEquals(6, level.typeOf((short) 60));
        assertEquals(7, level.typeOf((short) 71));
        assertEquals(8, level.typeOf((short) 80));

        // Drawn at (20, 40), the hero fills y up to 39 and x 12 to 27, so y 40 and x 11 stay
        // clear.
        Image image = Image.createImage(40, 50);
        set.drawFrame(image.getGraphics(), 20, 40, hero, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 20, 39, 1, 1);
        assertEquals("bottom edge on the foot line", GameTest.HERO, rgb[0] & 0xffffff);
        image.getRGB(rgb, 0, 1, 20, 40, 1, 1);
        assertNotEquals(GameTest.HERO, rgb[0] & 0xffffff);
        image.getRGB(rgb, 0, 1, 11, 20, 1, 1);
        assertNotEquals("centred on x", GameTest.HERO, rgb[0] & 0xffffff);

        // getBox adds the box to homeX and baseY: 50 - 8 = 42 and 60 - 32 = 28.
        Sprite sprite = new Sprite((short) 3);
        sprite.homeX = 50;
        sprite.baseY = 60;
        sprite.idleState = 2;
        sprite.type = 1;
        sprite.setSpriteSet(set);
        assertArrayEquals(new int[] { 42, 28, 16, 32 }, sprite.getBox(0));
        // Attack animation 8 in state 4 finishes within three updates and hands the sprite back to
        // idleState 2.
        sprite.state = 4;
        sprite.setAnim(8);
        for (int i = 0; i < 3; i++) {
            sprite.update();
        }
        assertEquals("an attack ends in the idle state", 2, sprite.state);

        // Kind 80 maps to type 8; the particle survives two updates and is freed on the third.
        Sprite particle = new Sprite((short) -1);
        particle.setSpriteSet(set);
        particle.spawn((short) 80, 3, 50, 60);
        assertEquals(1, particle.state);
        assertEquals(8, particle.type);
        particle.update();
        particle.update();
        assertEquals(1, particle.state);
        particle.update();
        assertEquals("freed after its duration", 0, particle.state);
    }

    @Test
    public void triggerFlagsNeedTheirModeAndEveryFlagOfTheirMask() {
        phone.restart();
        GameScreen game = phone.newGame();
        // The low two bits of a flag word are its mode and the rest is the mask, flag n being bit
        // n - 1. For example 21 is 5 << 2 | 1, mode 1 needing flags 1 and 3, and 25 is 6 << 2 | 1,
        // needing flags 2 and 3.
        assertTrue(game.checkLevelFlag(1, 1));
        assertFalse(game.checkLevelFlag(1, 0));
        assertFalse("flags 1 and 3 not yet set", game.checkLevelFlag(21, 1));
        // Mask 5 sets flags 1 and 3, so 21 holds in mode 1 but not mode 2, while 25 still lacks
        // flag 2.
        GameScreen.flagMask = 5;
        assertTrue(game.checkLevelFlag(21, 1));
        assertFalse(game.checkLevelFlag(21, 2));
        assertFalse("flag 2 missing", game.checkLevelFlag(25, 1));

        GameScreen.flagMask = 0;
        Sprite soldier = Phone.first(3);
        soldier.id = 7;
        ObjectTrigger trigger = new ObjectTrigger();
        trigger.targetId = 7;
        // Returns the index of the object whose id matches targetId, 3 for the soldier, or -1 when
        // none does.
        assertEquals(3, game.findTargetObject(trigger, -1, 0));
        trigger.targetId = -2;
        assertEquals(-1, game.findTargetObject(trigger, -1, 0));

        // The trigger waits on flag 3 in mode 0, and its action -4 with value 0 on target 7 takes
        // the soldier to state 0.
        soldier.trigger.flags = 4 << 2;
        soldier.trigger.action = -4;
        soldier.trigger.actionValue = 0;
        soldier.trigger.targetId = 7;
        // a wanderer may have started walking (state 3) in the frames so far
        soldier.state = 2;
        // enableFlagBit(n) sets bit n - 1: 2 adds 2 and 3 adds 4. Only the second completes the
        // trigger's mask.
        game.enableFlagBit((byte) 2);
        assertEquals(2, soldier.state);
        game.enableFlagBit((byte) 3);
        assertEquals(2 | 4, GameScreen.flagMask);
        assertEquals("flag 3 runs the mode-0 trigger waiting on it", 0, soldier.state);

        GameScreen.flagMask = 2;
        soldier.trigger.action = 2;
        soldier.reset();
        assertEquals("an object whose flag is already set stays gone", 0, soldier.state);
    }
}
