/*
 * Runs one play session of a tile-based side-scroller on a 128 by 128 view, as a small state
 * machine. A caller sets nextState, enterPendingState runs that state's entry step and adopts it,
 * and update, paint and the key handlers then dispatch on currentState. In the playing state
 * runFrame does a fixed sequence each frame: it moves objects, applies gravity, turns held-input
 * bits into player movement, scrolls the camera, rebuilds per-layer lists of nearby objects, runs
 * AI, shooting and pairwise collisions, and redraws the level into an off-screen buffer that
 * paintHud copies out. Triggers on the level and on objects fire on touch, on death or when bits
 * are set in the shared flagMask, and they change levels, lives, items or the camera. A negative
 * nextState is handed back once from update as a result for the caller, and saveGame and loadGame
 * keep the player and level name in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the loaded Level, the off-screen buffer, the camera, player bookkeeping and score tallies.
 * Implementing CommandListener lets commandAction see the canvas's menu command. Several fields
 * are static, so their values are shared by every instance and outlive any one of them.
 */
public final class GameScreen implements CommandListener {

    /**
     * State codes run from 0x28 to 0x2E. Values below STATE_LOAD are never entered:
     * enterPendingState ignores them, and update returns them to the caller as a one-off result,
     * as with -4 from the game-over fade or the menu key.
     */
    private static final byte STATE_LOAD      = 0x28;
    private static final byte STATE_PLAYING   = 0x29;
    private static final byte STATE_RESPAWN   = 0x2A;
    private static final byte STATE_WAIT      = 0x2B;
    private static final byte STATE_GAME_OVER = 0x2C;
    private static final byte STATE_BLANK     = 0x2D;
    private static final byte STATE_RESULTS   = 0x2E;

    /**
     * Supplies passed2 for the stage gate, the menu command, pendingAction, the command list and
     * the arrow image drawn by paintHud.
     */
    MainCanvas canvas;

    /**
     * Record 1 holds the save that saveGame writes and loadGame reads.
     */
    public RecordStore store;

    /**
     * Countdown shared by the transition states. Entering load sets 9, respawn 17, game over 9 and
     * wait 0. Each state's update ticks it down and does its main work at a fixed value, such as 8
     * for loading and respawn.
     */
    public int transitionTimer;

    /**
     * Counts the lives left rather than a cap. It starts at 3, updatePlayer spends one per death
     * before respawning, and a kind-13 pickup adds one. The HUD prints it after a leading 0, so 3
     * shows as 03. It is saved and restored with the game.
     */
    private int maxLives;

    /**
     * The value update returns each call: -1 for nothing, otherwise a negative nextState taken
     * over from the state request.
     */
    private int pendingResult;

    /**
     * The requested state. Setting it never switches states directly; enterPendingState runs the
     * target's entry step and then copies it into currentState.
     */
    protected int nextState;

    /**
     * Starts at -1, so it differs from the constructor's request for STATE_LOAD and the first
     * enterPendingState runs beginStageIntro.
     */
    protected int currentState;

    /**
     * renderScene draws the tile layers and objects here. paintHud copies it to the screen before
     * drawing the HUD items over it.
     */
    private Image levelBuffer;

    private Graphics bufferGraphics;

    private Image cameraImage;

    private Graphics screenGraphics;

    /**
     * Held-input bits set by key presses and cleared by releases. Bit 1 asks for a jump, 2 moves
     * toward larger x, 8 moves toward smaller x, and 4 blocks the jump test in
     * updatePlayerMovement. Keys 1 and 7 each set two bits at once (9 and 3).
     */
    public byte inputFlags;

    /**
     * Its objects array holds objectCount level objects followed by 40 slots for spawned effects.
     * It also keeps 20 particles, and playerIndex picks the player out of the level objects.
     */
    Level level;

    SoundPlayer sound;

    /**
     * World-space view origin, set only by resetCamera and -1 until the first reset. The view that
     * moves each frame is kept in viewX and viewY.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Top-left corner of the view in world pixels. updateCamera moves it each frame, and it is
     * passed to every draw and layer scroll.
     */
    private int viewX;

    private int viewY;

    /**
     * Slots 0 and 1 copy viewX and viewY after each camera update, and slots 2 and 3 stay 128.
     * GameUtil.collides tests boxes against it to decide whether an object is on screen.
     */
    private int[] cameraPos;

    /**
     * The speed a camera scroll starts with, fixed at 10 by the constructor. scrollVelX and
     * scrollVelY then drop by 2 per frame, down to 2.
     */
    private int scrollStep;

    private int scrollVelX;

    private int scrollVelY;

    /**
     * Bits of the scroll in progress: 1 up, 2 toward larger x, 4 down and 8 toward smaller x.
     * scrollVisibleRange reads the same bits, masking with 10 for the x axis and 5 for the y axis.
     */
    private int cameraMode;

    /**
     * View bounds in world pixels. resetCamera and trigger -10 set them to 0 and to the level size
     * minus 128, while trigger -9 pins them around the current view.
     */
    private int maxX;

    private int maxY;

    private int minX;

    private int minY;

    /**
     * Distances from the view's left or top edge at which updateCamera keeps the player. The x
     * anchor depends on the player's facing; anchorYUpper and anchorYLower bound a band of rows.
     */
    private int anchorXFacingLeft;

    private int anchorYLower;

    private int anchorXFacingRight;

    private int anchorYUpper;

    /**
     * Set by trigger -9 and cleared by trigger -10 and resetCamera. While it is set, focusX and
     * focusY stop following the player, scrollVisibleRange is not called, and checkLevelClear
     * watches for the window to run out of live type-1 objects.
     */
    private boolean cameraLocked;

    /**
     * The point the active window is measured from: the player's posX, and the middle of its
     * height above posY.
     */
    private int focusX;

    private int focusY;

    private int lastCameraX;

    private int lastCameraY;

    /**
     * Player position at the end of the previous updateCamera. The difference from the current
     * position drives the view and the direction the window scrolls.
     */
    private int lastX;

    private int lastY;

    /**
     * Layer ids handed to drawLayer in drawing order; loadLevel fills it with 0, 1, 2 and so on.
     */
    private int[] levelIds;

    private boolean redrawRequested;

    /**
     * Code of the level to load. loadLevel falls back to LV1_1 only while this is -1, so
     * beginRespawn and the kind-8 defeat set 0 to keep the current levelName. It is also saved as
     * a short.
     */
    public static short levelCode;

    /**
     * The name passed to Level.load. saveGame and loadGame write and read it as raw bytes in the
     * platform's default charset.
     */
    public String levelName;

    /**
     * Set when a door fires through trigger action -3 without the touch-mode bit. While it is set,
     * loading runs to the end of its countdown behind a black screen. setupCommands clears it on
     * entering play.
     */
    public boolean continuing;

    /**
     * For each layer and each column (an object's cell), the indices of the objects to update,
     * collide and draw this frame. rebuildActiveList fills it, and activeCount holds each list's
     * length. Each column has room for every level object plus the 40 effect slots.
     */
    private int[][][] activeIndex;

    private int[][] activeCount;

    /**
     * Inclusive index range of level objects near focusX or focusY, kept off playerIndex at both
     * ends. It is found by walking the indices and stopping at the first object inside the
     * distance, so it depends on the level's object order along the long axis.
     */
    private int firstActive;

    private int lastActive;

    /**
     * Player-only state: jumping, jumpDir, locked, invulnTimer, comboIndex, comboTimer and
     * chargeCount. It is built around the player sprite the first time a level loads and kept
     * across levels. updateLoading drops it when MainCanvas.initialized is set, so a new one is
     * built.
     */
    public static GameConfig playerState;

    /**
     * Scratch values for moveObjectTowards: the box passed to tryMove, each axis's share of the
     * step, and the coordinate before moving, which is used to carry a linked object along.
     */
    private int[] moveBox;

    private int stepX;

    private int stepY;

    private int previousPos;

    /**
     * Flag n (1 to 30) is bit n-1. enableFlagBit sets bits, checkLevelFlag tests trigger masks
     * against them, and checkLevelClear clears bit 0 each frame.
     */
    public static int flagMask;

    /**
     * Set when a side-stage door (trigger action -3) is touched, and cleared at the start of every
     * checkTouchTriggers. Key 2 therefore sees it only while the player stands in the door.
     * sideDoorIndex names that trigger.
     */
    private boolean sideDoorPending;

    private int sideDoorIndex;

    private ObjectTrigger pendingAction;

    private int[] scoreSnapshot;

    /**
     * levelIntroActive, flashOffset and introTimer drive the sliding level banner. introTimer is
     * also the results screen's reveal clock.
     */
    private boolean levelIntroActive;

    /**
     * The last world shown in the intro banner. It starts at -1, so the first load differs from
     * any world number of 0 or above. Levels named LV2_5 record 3 here instead.
     */
    private byte worldIndex;

    private int flashOffset;

    private int introTimer;

    /**
     * Four results-screen icons, loaded by loadIcons when the results state is entered.
     */
    private Image[] icons;

    /**
     * Kills per drop type, carried across levels. When results are entered they are added into
     * score at 10, 20, 25 and 30 points each, and they are cleared when the next level starts from
     * results.
     */
    private int bonusSmall;

    private int bonusMedium;

    private int bonusLarge;

    private int bonusHuge;

    /**
     * Kills in the current level by dropType 1 to 4, counted by applyDamage. applyBonusCounts
     * moves them into the bonus totals when the next level loads: type 2 to small, 3 to medium, 4
     * to large and 1 to huge. beginRespawn discards them.
     */
    private int typeTwoCount;

    private int typeThreeCount;

    private int typeFourCount;

    private int typeOneCount;

    private int score;

    /**
     * Ammunition for the itemCode-62 shot. It starts at 10, each such shot spends one, an item
     * with actionValue 20 adds 10, and a respawn refills it to 10. Key 11 needs at least one.
     */
    private int hearts;

    /**
     * The item code the player held before key 11 switched to 62. It is restored after one shot.
     */
    private short savedItemCode;

    private Image headIcon;

    private Image heartIcon;

    private Image propIcon;

    /**
     * Set by an item with actionValue 61. It adds patterns 1 and 2 to each player shot and changes
     * the shots' AI. A respawn clears it, and it is saved with the game.
     */
    private boolean usingItem;

    /**
     * False until paintLoading first shows the loading text, and updateLoading does not count down
     * until then. The kind-8 defeat clears it so the text is shown again.
     */
    private boolean loadingShown;

    /**
     * One flag per side-stage slot 1 to 4, set when key 2 enters that stage so it cannot be
     * entered twice. loadGame sets a flag when the saved level is that side stage itself.
     */
    private byte[] sideStagesEntered;

    /**
     * Player hp carried into the next level. updateLoading applies it only when it is above 0.
     */
    public int savedHp;

    /**
     * Incremented on every entry to the load state, starting from -1, so the first load sees 0.
     * enterPendingState compares it with canvas.passed2 and with 18 before leaving the load state.
     */
    public byte stageIndex;

    /**
     * Sets up an empty session. No level is loaded until the load state's first counted update,
     * and the HUD images are checked for null wherever they are drawn.
     */
    public GameScreen(MainCanvas canvas) {
        this.canvas = canvas;

        this.store = new RecordStore("Game0030");

        maxLives = 3;
        loadingShown = false;
        hearts = 10;
        usingItem = false;
        sound = new SoundPlayer(this);
        worldIndex = -1;
        inputFlags = 0;
        levelIntroActive = false;

        // With currentState -1 and nextState STATE_LOAD, the first enterPendingState enters
        // loading.
        currentState = -1;
        nextState = STATE_LOAD;

        // Matches the 128 by 128 view that renderScene clears and draws.
        levelBuffer = Image.createImage(128, 128);
        bufferGraphics = levelBuffer.getGraphics();
        sideStagesEntered = new byte[4];
        cameraX = -1;
        cameraY = -1;
        // cameraPos becomes {viewX, viewY, 128, 128}; resetCamera fills slots 0 and 1.
        cameraPos = new int[4];

        cameraPos[2] = 128;

        cameraPos[3] = 128;
        lastCameraX = -1;
        lastCameraY = -1;
        stageIndex = -1;

        // Initial camera scroll speed: the largest step whose accelerating run stays under 42 pixels
        int steps;

        // With steps = s the test is 2s + s*s < 42. s = 5 gives 35 and passes, s = 6 gives 48 and
        // ends the loop, and steps-- then leaves 5.
        for (steps = 1; (steps << 1) + ((steps * steps << 1) >> 1) < 42; ++steps) {
            ;
        }

        steps--;
        // 5 << 1 gives a starting scroll speed of 10.
        scrollStep = Math.max(steps << 1, 2);
        scoreSnapshot = new int[4];
        sideDoorPending = false;
        levelCode = -1;
        continuing = false;
        icons = new Image[4];
        heartIcon = MainCanvas.resources.loadImage("heart");
        headIcon = MainCanvas.resources.loadImage("head");
        propIcon = MainCanvas.resources.loadImage("prop3");

        for (int slot = 0; slot < 4; ++slot) {
            sideStagesEntered[slot] = 0;
        }
    }

    /**
     * Drops the level data and the buffer; level.release runs before the reference is cleared.
     */
    public void release() {
        cameraPos = null;
        activeIndex = null;
        activeCount = null;
        levelIds = null;
        moveBox = null;

        if (level != null) {
            level.release();
            level = null;
        }

        levelBuffer = null;
    }

    /**
     * Writes the session to record 1 in a fixed order. The order is: stage and world bytes,
     * levelCode as a short, and the level name as an int length plus its bytes. Then come the four
     * bonus totals, the player's x and y, score, hearts, the player's hp and lives. Last are
     * usingItem, the armor byte and the itemCode short. loadGame reads the same order, so the two
     * must change together. A level must be loaded, because the player sprite is read.
     */
    public void saveGame() {
        byte[] nameBytes = this.levelName.getBytes();

        int nameLength = nameBytes.length;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            out.writeByte(this.stageIndex);
            out.writeByte(this.worldIndex);
            out.writeShort(levelCode);
            out.writeInt(nameLength);

            for (int i = 0; i < nameLength; ++i) {
                out.writeByte(nameBytes[i]);
            }

            out.writeInt(this.bonusSmall);
            out.writeInt(this.bonusMedium);
            out.writeInt(this.bonusLarge);
            out.writeInt(this.bonusHuge);
            out.writeInt(this.level.objects[this.level.playerIndex].posX);
            out.writeInt(this.level.objects[this.level.playerIndex].posY);
            out.writeInt(this.score);
            out.writeInt(this.hearts);
            out.writeInt(this.level.objects[this.level.playerIndex].hp);
            out.writeInt(this.maxLives);
            out.writeBoolean(this.usingItem);
            out.writeByte(this.level.objects[this.level.playerIndex].armor);
            out.writeShort(this.level.objects[this.level.playerIndex].itemCode);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] data = byteStream.toByteArray();

        this.store.write(1, data);
    }

    /**
     * Reads record 1. Mode 1 reads only the header (stage, world, levelCode and name), so
     * loadLevel can pick the level. Mode 2 reads on into the player sprite, so the level must
     * already be loaded; updateLoading calls mode 1 before loadLevel and mode 2 after it. When
     * there is no record nothing changes.
     */
    public void loadGame(int mode) {
        byte[] data = this.store.read(1);

        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        try {
            this.stageIndex = in.readByte();

            this.worldIndex = in.readByte();
            levelCode = in.readShort();

            int nameLength = in.readInt();
            byte[] nameBytes = new byte[nameLength];

            for (int i = 0; i < nameLength; ++i) {
                nameBytes[i] = in.readByte();
            }

            this.levelName = new String(nameBytes);

            // A saved name that is a side stage marks that slot as entered, so its door cannot be
            // used again. LV2_5 forces world 3, as updateLoading does.
            if (this.levelName.equals("LV2_5")) {
                this.worldIndex = 3;
            } else if (this.levelName.equals("LV1_2_1")) {
                sideStagesEntered[0] = 1;
            } else if (this.levelName.equals("LV2_3_1")) {
                sideStagesEntered[1] = 1;
            } else if (this.levelName.equals("LV3_3_1")) {
                sideStagesEntered[2] = 1;
            } else if (this.levelName.equals("LV4_3_1")) {
                sideStagesEntered[3] = 1;
            }

            // Any mode other than 2 stops after the name and leaves the remaining fields unread.
            if (mode == 2) {
                this.bonusSmall = in.readInt();
                this.bonusMedium = in.readInt();
                this.bonusLarge = in.readInt();
                this.bonusHuge = in.readInt();
                this.level.objects[this.level.playerIndex].posX = in.readInt();
                this.level.objects[this.level.playerIndex].posY = in.readInt();
                this.score = in.readInt();
                this.hearts = in.readInt();
                this.level.objects[this.level.playerIndex].hp = in.readInt();
                this.maxLives = in.readInt();
                this.usingItem = in.readBoolean();
                this.level.objects[this.level.playerIndex].armor = in.readByte();
                this.level.objects[this.level.playerIndex].itemCode = in.readShort();
            }

            System.out.println("Load over--" + mode);

            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the entry step of nextState and adopts it, but only when it differs from currentState
     * and is a real state code (at least STATE_LOAD). frameTick restarts at 0 on each switch, so
     * the modulo timers in the AI and the shooters restart with it.
     */
    public void enterPendingState() {
        if (this.nextState != this.currentState && this.nextState >= STATE_LOAD) {
            MainCanvas.frameTick = 0;

            // When leaving the load state with stageIndex at least the canvas's passed2 and
            // below 18, MainCanvas.nextState is set to 4 instead. currentState stays STATE_LOAD
            // with the request still pending. update, paint and key presses do nothing while
            // MainCanvas.nextState is 4.
            if (this.currentState == STATE_LOAD) {
                byte stage = this.stageIndex;

                if (stage >= this.canvas.passed2 && this.stageIndex < 18) {
                    MainCanvas.nextState = 4;
                    return;
                }
            }

            switch (this.nextState) {
            case STATE_LOAD:
                this.beginStageIntro();
                break;

            case STATE_PLAYING:
                this.setupCommands();
                break;

            case STATE_RESPAWN:
                this.beginRespawn();
                break;

            case STATE_WAIT:
                this.resetCountdown();
                break;

            case STATE_GAME_OVER:
                this.beginExitFade();
                break;

            case STATE_BLANK:
                this.enterBlank();
                break;

            case STATE_RESULTS:
                this.loadIcons();
                break;

            default:
                break;
            }

            // Set after the entry step, so entry code still sees the old state in currentState.
            this.currentState = this.nextState;
        }

    }

    /**
     * Runs one tick of the current state. When a state stores a code below STATE_LOAD in
     * nextState, update returns that code once and sets nextState back to currentState, so no
     * switch happens. Example: updateExit sets -4 when its timer hits 0, and update returns -4.
     */
    public int update() {
        this.pendingResult = -1;

        if (MainCanvas.nextState == 4) {
            return this.pendingResult;
        } else {
            switch (this.currentState) {
            case STATE_LOAD:
                this.updateLoading();
                break;

            case STATE_PLAYING:
                this.runFrame();
                break;

            case STATE_RESPAWN:
                this.tickFadeIn();
                break;

            case STATE_WAIT:
                this.updateWait();
                break;

            case STATE_GAME_OVER:
                this.updateExit();
                break;

            case STATE_BLANK:
                this.updateBlank();
                break;

            case STATE_RESULTS:
                this.advanceResults();
                break;

            default:
                break;
            }

            if (this.nextState < STATE_LOAD) {
                this.pendingResult = this.nextState;
                this.nextState = this.currentState;
            }

            return this.pendingResult;
        }
    }

    /**
     * Draws the current state. Painting can change state here: paintLoading sets loadingShown and
     * re-renders the buffer.
     */
    public void paint(Graphics graphics) {
        if (MainCanvas.nextState == 4) {
            return;
        }

        switch (this.currentState) {
        case STATE_LOAD:
            this.paintLoading(graphics);
            break;

        case STATE_PLAYING:
            this.paintHud(graphics);
            break;

        case STATE_RESPAWN:
            this.paintFade(graphics);
            break;

        case STATE_WAIT:
            this.paintWait(graphics);
            break;

        case STATE_GAME_OVER:
            this.paintExitFade(graphics);
            break;

        case STATE_BLANK:
            this.paintBlack(graphics);
            break;

        case STATE_RESULTS:
            this.paintResults(graphics);
            break;

        default:
            break;
        }

    }

    /**
     * Routes a press to the current state's handler; in the results state the key goes to
     * startNextLevel.
     */
    public void onKeyPressed(int key) {
        if (MainCanvas.nextState == 4) {
            return;
        } else {
            switch (this.currentState) {
            case STATE_LOAD:
                this.ignoreKeyDown(key);
                break;

            case STATE_PLAYING:
                this.handleActionKey(key);
                break;

            case STATE_RESPAWN:
                this.respawnKeyDown(key);
                break;

            case STATE_WAIT:
                this.waitKeyDown(key);
                break;

            case STATE_GAME_OVER:
                this.gameOverKeyDown(key);
                break;

            case STATE_BLANK:
                this.blankKeyDown(key);
                break;

            case STATE_RESULTS:
                this.startNextLevel(key);
                break;

            default:
                break;
            }

        }
    }

    /**
     * Unlike presses, releases are handled even while MainCanvas.nextState is 4, so held bits still
     * clear.
     */
    public void onKeyReleased(int key) {
        // There is no release handler for the results state.
        switch (this.currentState) {
        case STATE_LOAD:
            this.ignoreKeyUp(key);
            break;

        case STATE_PLAYING:
            this.handleActionKeyReleased(key);
            break;

        case STATE_RESPAWN:
            this.respawnKeyUp(key);
            break;

        case STATE_WAIT:
            this.waitKeyUp(key);
            break;

        case STATE_GAME_OVER:
            this.gameOverKeyUp(key);
            break;

        case STATE_BLANK:
            this.blankKeyUp(key);
            break;

        default:
            break;
        }

    }

    /**
     * Entry step of the results state: loads the four icons and adds the bonus totals into score.
     * Example: 3 small, 2 medium, 1 large and no huge add 30 + 40 + 25 = 95.
     */
    public void loadIcons() {
        this.icons[0] = MainCanvas.resources.loadImage("icon_2");
        this.icons[1] = MainCanvas.resources.loadImage("icon_3");
        this.icons[2] = MainCanvas.resources.loadImage("icon_4");
        this.icons[3] = MainCanvas.resources.loadImage("icon_7");
        this.score = this.score + this.bonusSmall * 10 + this.bonusMedium * 20
                     + this.bonusLarge * 25 + this.bonusHuge * 30;
    }

    /**
     * Counts introTimer up to 35 and holds it there. paintResults reveals a row each time the
     * timer passes 5, 10, 15 and 20, and the total once it passes 25. startNextLevel accepts a key
     * only after 30.
     */
    public void advanceResults() {
        if (this.introTimer < 35) {
            ++this.introTimer;
        }

    }

    /**
     * Uses introTimer to reveal rows. Each bonus row shows its icon, its count and its multiplier
     * label, and the score total appears last. Text is drawn in red and white through
     * GameUtil.drawOutlinedString.
     */
    public void paintResults(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        GameUtil.drawOutlinedString(graphics, "Level  " + this.worldIndex, 60, 10,
                                    16711680, 16777215, 20);

        if (this.introTimer > 5) {

            if (this.icons[3] != null) {
                this.drawImageAt(this.icons[3], graphics, 20, 35);
            }

            GameUtil.drawOutlinedString(graphics, "" + this.bonusSmall, 90, 35,
                                        16711680, 16777215, 20);
            GameUtil.drawOutlinedString(graphics, "\u00d710", 130, 35, 16711680,
                                        16777215, 20);
        }

        if (this.introTimer > 10) {

            if (this.icons[0] != null) {
                this.drawImageAt(this.icons[0], graphics, 20, 60);
            }

            GameUtil.drawOutlinedString(graphics, "" + this.bonusMedium, 90, 60,
                                        16711680, 16777215, 20);
            GameUtil.drawOutlinedString(graphics, "\u00d720", 130, 60, 16711680,
                                        16777215, 20);
        }

        if (this.introTimer > 15) {

            if (this.icons[1] != null) {
                this.drawImageAt(this.icons[1], graphics, 20, 85);
            }

            GameUtil.drawOutlinedString(graphics, "" + this.bonusLarge, 90, 85,
                                        16711680, 16777215, 20);
            GameUtil.drawOutlinedString(graphics, "\u00d725", 130, 85, 16711680,
                                        16777215, 20);
        }

        if (this.introTimer > 20) {

            if (this.icons[2] != null) {
                this.drawImageAt(this.icons[2], graphics, 20, 110);
            }

            GameUtil.drawOutlinedString(graphics, "" + this.bonusHuge, 90, 110,
                                        16711680, 16777215, 20);
            GameUtil.drawOutlinedString(graphics, "\u00d730", 130, 110, 16711680,
                                        16777215, 20);
        }

        GameUtil.drawOutlinedString(graphics, "------------------------------", 0,
                                    130, 16711680, 16777215, 20);
        // Label for the score total under the divider; the number itself appears once introTimer
        // passes 25.
        GameUtil.drawOutlinedString(graphics, "\u603b\u8ba1\u5f97\u5206", 10, 150, 16711680,
                                    16777215, 20);

        if (this.introTimer > 25) {
            GameUtil.drawOutlinedString(graphics, "" + this.score, 130, 150,
                                        16711680, 16777215, 20);
        }

    }

    /**
     * Leaves the results once introTimer is over 30 and the key code is positive. It requests
     * play, renders the buffer from the current view, and clears introTimer and the bonus totals,
     * whose points are already in score.
     */
    public void startNextLevel(int key) {
        if (this.introTimer > 30 && key > 0) {
            this.nextState = STATE_PLAYING;
            this.redrawRequested = true;
            this.renderScene();
            this.introTimer = 0;
            this.resetBonusCounts();
        }

    }

    /**
     * Only the menu command while playing is acted on; it stores 10 in the canvas's pendingAction.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (this.currentState == STATE_PLAYING && command == this.canvas.cmdMenu) {
            this.canvas.pendingAction = 10;
        }

    }

    /**
     * Entry step of the play state. The menu command is the only command shown, and continuing is
     * cleared so the next door can set it again.
     */
    public void setupCommands() {
        this.canvas.clearCommands();
        this.canvas.addCommand(this.canvas.cmdMenu);
        this.continuing = false;
    }

    /**
     * Runs one play frame in a fixed order. updatePhysics stores prevX, prevY and the player's
     * prevVy, which handleStandOn compares later in the frame. updateCamera may move the active
     * window, so rebuildActiveList runs after it and before AI, shooting and collisions read the
     * lists. The scene is drawn last, so it shows this frame's positions.
     */
    private void runFrame() {

        SoundPlayer.tick();

        this.updateObjects();
        this.updatePhysics();
        this.updatePlayer();
        this.updateCamera();
        this.rebuildActiveList();
        this.updateAllObjects();
        this.checkLevelClear();

        if (this.levelIntroActive) {
            this.updateIntro();
        }

        this.redrawRequested = false;
        this.renderScene();
    }

    /**
     * Animates the level banner in three phases, starting from updateLoading's flashOffset of -20
     * and introTimer of 0. Over the first four frames flashOffset goes -5, 10, 25 and 40. After
     * that introTimer counts up 1 per frame, and from introTimer 10 the text moves 15 px a frame
     * again. At introTimer 30 the banner ends, 34 frames after it began.
     */
    public void updateIntro() {
        if (this.flashOffset < 30) {
            this.flashOffset += 15;
        } else {
            ++this.introTimer;
        }

        if (this.introTimer >= 10) {
            this.flashOffset += 15;
        }

        if (this.introTimer >= 30) {
            this.levelIntroActive = false;
        }

    }

    /**
     * Clears the buffer to black, then for each layer in levelIds order draws the tiles and then
     * that layer's active objects, column by column. Later layers therefore cover earlier ones,
     * and only objects marked visible are drawn. The banner is drawn after each layer's tiles, so
     * objects of the last layer can cover it.
     */
    public void renderScene() {
        this.bufferGraphics.setClip(0, 0, 128, 128);
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, 128, 128);

        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            this.level.drawLayer(this.bufferGraphics, this.levelIds[layer], this.viewX,
                                 this.viewY);

            if (this.levelIntroActive) {
                GameUtil.drawOutlinedString(this.bufferGraphics, "Level  " + (this.worldIndex + 1),
                                            this.flashOffset, 60, 16711680,
                                            16777215, 20);
            }

            for (int column = 0; column < this.level.columnCounts[layer]; ++column) {
                for (int slot = 0; slot < this.activeCount[layer][column]; ++slot) {
                    if (this.level.objects[this.activeIndex[layer][column][slot]].visible) {
                        this.level.objects[this.activeIndex[layer][column][slot]].draw(this.bufferGraphics,
                                                                                       this.viewX, this.viewY);
                    }
                }
            }
        }

    }

    public void renderMap(int layer) {
        this.bufferGraphics.setClip(0, 0, 128, 128);

        if (this.viewX == this.lastCameraX && this.viewY == this.lastCameraY) {
            this.bufferGraphics.drawImage(this.cameraImage, 0, 0, 20);
        } else {
            if (this.viewX != this.lastCameraX && this.viewY != this.lastCameraY) {
                int drawX = -(this.viewX & this.level.tileWidth - 1) + 128;

                for (int col = 128 >> this.level.tileShiftX; col >= 0; --col) {

                    if (this.level.tileMap.wrapX[layer] || col >= 0 && col < this.level.tileMap.layerWidths[layer]) {
                        int drawY = -(this.viewY & this.level.tileHeight - 1)
                                    + 128;

                        for (int row = 128 >> this.level.tileShiftY; row >= 0; --row) {

                            if (this.level.tileMap.wrapY[layer] || row >= 0 && row < this.level.tileMap.layerHeights[layer]) {

                                // A negative tile index is an empty cell. An index past images
                                // is reported and skipped.
                                if (this.level.tileMap.layerCells[layer][col][row] > -1) {
                                    if (this.level.tileMap.layerCells[layer][col][row]
                                            < this.level.tileMap.images.length) {
                                        if (this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]]
                                                != null) {
                                            this.bufferGraphics.drawImage(this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]],
                                                                          drawX, drawY, 20);
                                        }
                                    } else {
                                        System.out.println(
                                            "Please output the map data with index id.");
                                    }
                                }
                            }

                            drawY -= this.level.tileHeight;
                        }
                    }

                    drawX -= this.level.tileWidth;
                }
            } else if (this.viewX == this.lastCameraX) {

                if (this.viewY > this.lastCameraY) {
                    this.bufferGraphics.drawImage(this.cameraImage, 0,
                                                  this.lastCameraY - this.viewY, 20);
                    int drawY = -(this.viewY & this.level.tileHeight - 1)
                                + 128;

                    int lastRow = 128 >> this.level.tileShiftY;

                    for (int row = lastRow; row >= lastRow - 2; --row) {
                        int drawX = -(this.viewX & this.level.tileWidth
                                      - 1) + 128;

                        for (int col = 128
                                       >> this.level.tileShiftX; col >= 0; --col) {

                            if (this.level.tileMap.wrapX[layer]
                                    && this.level.tileMap.wrapY[layer]
                                    || col >= 0 && col < this.level.tileMap.layerWidths[layer] && row >= 0
                                    && row < this.level.tileMap.layerHeights[layer]) {

                                if (this.level.tileMap.layerCells[layer][col][row]
                                        > -1) {
                                    if (this.level.tileMap.layerCells[layer][col][row]
                                            < this.level.tileMap.images.length) {
                                        if (this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]]
                                                != null) {
                                            this.bufferGraphics.drawImage(this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]],
                                                                          drawX, drawY, 20);
                                        }
                                    } else {
                                        System.out.println(
                                            "Please output the map data with index id.");
                                    }
                                }
                            }

                            drawX -= this.level.tileWidth;
                        }

                        drawY -= this.level.tileHeight;
                    }
                } else {
                    this.bufferGraphics.drawImage(this.cameraImage, 0,
                                                  this.lastCameraY - this.viewY, 20);
                    int drawY = -(this.viewY & this.level.tileHeight - 1)
                                + (this.level.tileHeight << 1);

                    int lastRow = 2;

                    for (int row = lastRow; row >= lastRow - 2; --row) {
                        int drawX = -(this.viewX & this.level.tileWidth
                                      - 1) + 128;

                        for (int col = 128
                                       >> this.level.tileShiftX; col >= 0; --col) {

                            if (this.level.tileMap.wrapX[layer]
                                    && this.level.tileMap.wrapY[layer]
                                    || col >= 0 && col < this.level.tileMap.layerWidths[layer] && row >= 0
                                    && row < this.level.tileMap.layerHeights[layer]) {

                                if (this.level.tileMap.layerCells[layer][col][row]
                                        > -1) {
                                    if (this.level.tileMap.layerCells[layer][col][row]
                                            < this.level.tileMap.images.length) {
                                        if (this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]]
                                                != null) {
                                            this.bufferGraphics.drawImage(this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]],
                                                                          drawX, drawY, 20);
                                        }
                                    } else {
                                        System.out.println(
                                            "Please output the map data with index id.");
                                    }
                                }
                            }

                            drawX -= this.level.tileWidth;
                        }

                        drawY -= this.level.tileHeight;
                    }
                }
            } else if (this.viewX > this.lastCameraX) {
                this.bufferGraphics.drawImage(this.cameraImage,
                                              this.lastCameraX - this.viewX, 0, 20);
                int drawX = -(this.viewX & this.level.tileWidth - 1) + 128;

                int lastCol = 128 >> this.level.tileShiftX;

                for (int col = lastCol; col >= lastCol - 2; --col) {
                    int drawY = -(this.viewY & this.level.tileHeight
                                  - 1) + 128;

                    for (int row = 128
                                   >> this.level.tileShiftY; row >= 0; --row) {

                        if (this.level.tileMap.wrapX[layer]
                                && this.level.tileMap.wrapY[layer]
                                || col >= 0 && col < this.level.tileMap.layerWidths[layer] && row >= 0
                                && row < this.level.tileMap.layerHeights[layer]) {

                            if (this.level.tileMap.layerCells[layer][col][row] > -1) {
                                if (this.level.tileMap.layerCells[layer][col][row]
                                        < this.level.tileMap.images.length) {
                                    if (this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]]
                                            != null) {
                                        this.bufferGraphics.drawImage(this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]],
                                                                      drawX, drawY, 20);
                                    }
                                } else {
                                    System.out.println(
                                        "Please output the map data with index id.");
                                }
                            }
                        }

                        drawY -= this.level.tileHeight;
                    }

                    drawX -= this.level.tileWidth;
                }
            } else {
                this.bufferGraphics.drawImage(this.cameraImage,
                                              this.lastCameraX - this.viewX, 0, 20);
                int drawX = -(this.viewX & this.level.tileWidth - 1)
                            + (this.level.tileWidth << 1);

                int lastCol = 2;

                for (int col = lastCol; col >= lastCol - 2; --col) {
                    int drawY = -(this.viewY & this.level.tileHeight
                                  - 1) + 128;

                    for (int row = 128
                                   >> this.level.tileShiftY; row >= 0; --row) {

                        if (col >= 0 && col < this.level.tileMap.layerWidths[layer] && row >= 0
                                && row < this.level.tileMap.layerHeights[layer] && (this.level.tileMap.wrapX[layer]
                                                                            && this.level.tileMap.wrapY[layer]
                                                                            || col >= 0 && col < this.level.tileMap.layerWidths[layer] && row >= 0
                                                                            && row < this.level.tileMap.layerHeights[layer])) {

                            if (this.level.tileMap.layerCells[layer][col][row]
                                    > -1) {
                                if (this.level.tileMap.layerCells[layer][col][row]
                                        < this.level.tileMap.images.length) {
                                    if (this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]]
                                            != null) {
                                        this.bufferGraphics.drawImage(this.level.tileMap.images[this.level.tileMap.layerCells[layer][col][row]],
                                                                      drawX, drawY, 20);
                                    }
                                } else {
                                    System.out.println(
                                        "Please output the map data with index id.");
                                }
                            }
                        }

                        drawY -= this.level.tileHeight;
                    }

                    drawX -= this.level.tileWidth;
                }
            }

            this.screenGraphics.drawImage(this.levelBuffer, 0, 0, 20);
            this.lastCameraX = this.viewX;
            this.lastCameraY = this.viewY;
        }

    }

    /**
     * Copies the buffer, then draws the HUD on top: the head icon with lives, the prop icon with
     * hearts, and one heart per hp above 1. For example, hp 5 shows four hearts at x 25, 39, 53
     * and 67. Particles are drawn straight to the screen with the view offset, over the buffer.
     */
    public void paintHud(Graphics graphics) {
        if (this.levelBuffer != null) {
            graphics.drawImage(this.levelBuffer, 0, 0, 20);
        }

        if (this.headIcon != null) {
            this.drawImageAt(this.headIcon, graphics, 5, 5);
        }

        graphics.setColor(16711680);
        graphics.drawString("0" + this.maxLives, 5, 22, 20);

        if (this.propIcon != null) {
            this.drawImageAt(this.propIcon, graphics, 88, 5);
        }

        graphics.drawString("" + this.hearts, 110, 3, 20);

        if (this.level.objects[this.level.playerIndex].hp - 1 >= 0) {

            for (int i = 0; i < this.level.objects[this.level.playerIndex].hp - 1;
                    ++i) {

                if (this.heartIcon != null) {
                    this.drawImageAt(this.heartIcon, graphics, 25 + i * 14, 8);
                }
            }
        }

        for (int i = 0; i < 20; ++i) {
            if (this.level.particles[i].state != 0) {
                this.level.particles[i].draw(graphics, this.viewX, this.viewY);
            }
        }

        // The arrow image is drawn through a 16 by 16 clip at (8,100), and that clip stays set for
        // whatever is drawn next.
        graphics.setClip(8, 100, 16, 16);
        graphics.drawImage(this.canvas.imgJiantou, 8, 100, 20);
    }

    /**
     * Turns a key code into input bits or actions while playing. Key 2 either enters a pending
     * side stage or locks a player in state 2 that is not mid-jump, playing anim 15. While locked,
     * keys 4 and 6 add no movement bits and player shots spawn at the player's box. Key 5 unlocks
     * and jumps.
     */
    private void handleActionKey(int key) {
        switch (key) {
        case 1:
            this.inputFlags |= 9;
            return;

        case 2:
            // Inside a side-stage door (flagged by a -3 trigger this frame), key 2 enters it once.
            // The trigger's slot 1..4 marks sideStagesEntered 0..3, and the player's hp goes along
            // through savedHp. A used slot falls through to the lock below.
            if (this.sideDoorPending && this.sideDoorIndex > -1 && this.level.triggers[this.sideDoorIndex].slot > 0) {
                // enter the pending side stage, once per slot
                if (this.sideStagesEntered[this.level.triggers[this.sideDoorIndex].slot - 1]
                        == 0) {
                    this.savedHp = this.level.objects[this.level.playerIndex].hp;
                    this.sideStagesEntered[this.level.triggers[this.sideDoorIndex].slot - 1] =
                        1;

                    this.sideDoorPending = false;
                    this.levelName = this.level.triggers[this.sideDoorIndex].levelName;

                    levelCode = this.level.triggers[this.sideDoorIndex].code;

                    this.nextState = STATE_LOAD;
                    break;
                }
            }

            if (this.level.objects[this.level.playerIndex].state
                    == 2 && this.playerState.jumpDir == 0) {
                this.playerState.locked = true;
                this.level.objects[this.level.playerIndex].setAnim(15);
            }
            break;

        case 4:
            if (!this.playerState.locked) {
                this.inputFlags |= 8;
            }
            break;

        case 5:
            this.playerState.locked = false;
            this.inputFlags |= 1;
            break;

        case 6:
            if (!this.playerState.locked) {
                this.inputFlags |= 2;
            }
            break;

        case 7:
            this.inputFlags |= 3;
            break;

        case 8:
            this.inputFlags |= 4;
            break;

        case 10:
            // Selects entry 1 of the menu scene; update then hands -4 back to the caller as this
            // frame's result.
            MainCanvas.menuScene.selected = 1;
            this.nextState = -4;
            break;

        case 11:
            // Switches the player's itemCode (its weapon) to 62 when it is not 62 already, the
            // player is on the ground and has a heart. The previous itemCode goes into
            // savedItemCode for updateShooters to restore.
            if (this.level.objects[this.level.playerIndex].itemCode != 62 && this.playerState.jumpDir == 0 && this.hearts > 0) {
                this.savedItemCode = this.level.objects[this.level.playerIndex].itemCode;
                this.level.objects[this.level.playerIndex].setKind((short)62);
                return;
            }
        }

    }

    /**
     * Each release clears the bits its press set: -10 is ~9, -9 is ~8, -2 is ~1, -3 is ~2, -4 is
     * ~3 and -5 is ~4. Releasing key 2 ends the lock. While locked, releasing keys 4 and 6 leaves
     * bits 8 and 2 unchanged.
     */
    private void handleActionKeyReleased(int key) {
        switch (key) {
        case 1:
            this.inputFlags &= -10;
            break;

        case 2:
            this.playerState.locked = false;
            break;

        case 4:
            if (!this.playerState.locked) {
                this.inputFlags &= -9;
            }
            break;

        case 5:
            this.inputFlags &= -2;
            break;

        case 6:
            if (!this.playerState.locked) {
                this.inputFlags &= -3;
            }
            break;

        case 7:
            this.inputFlags &= -4;
            break;

        case 8:
            this.inputFlags &= -5;
        }

    }

    /**
     * Entry step of the respawn state. Kills made since the last load are discarded, and levelCode
     * 0 makes loadLevel reload levelName instead of falling back to LV1_1.
     */
    private void beginRespawn() {
        this.inputFlags = 0;
        this.resetBonusDeltas();
        levelCode = 0;

        this.transitionTimer = 17;
    }

    /**
     * Counts down from 17. At 8, the screen is black and the player is restored: hp 5, hearts 10,
     * idle state and starting direction, with lives left as updatePlayer set them. The level is
     * then reloaded and the camera reset. At 0 the player is set to state 2 and play resumes.
     */
    private void tickFadeIn() {
        if (this.transitionTimer > 0) {
            --this.transitionTimer;

            if (this.transitionTimer == 8) {
                SoundPlayer.stopAll();
                this.usingItem = false;
                this.hearts = 10;
                this.inputFlags = 0;
                this.playerState.locked = false;
                this.playerState.invulnTimer = 0;
                this.playerState.jumpDir = 0;
                this.playerState.jumping = false;
                this.level.objects[this.level.playerIndex].state = 2;
                this.level.objects[this.level.playerIndex].hp = 5;

                this.setObjectState(this.level.playerIndex, this.level.objects[this.level.playerIndex].idleState);

                this.level.objects[this.level.playerIndex].dir = this.level.objects[this.level.playerIndex].initialDir;
                this.playerState.comboIndex = 0;
                this.loadLevel();
                // prev positions and lastX/lastY are synced so the first updateCamera sees no
                // movement.
                this.lastX = this.level.objects[this.level.playerIndex].prevX = this.level.objects[this.level.playerIndex].posX;

                this.lastY = this.level.objects[this.level.playerIndex].prevY = this.level.objects[this.level.playerIndex].posY;
                this.resetCamera();

                // Every layer is brought to the reset view before the first draw.
                for (int layer = 0; layer < this.level.layerCount; ++layer) {
                    this.level.scrollLayer(layer, this.viewX, this.viewY);
                    this.level.setLayerFlags(layer, true, false);
                }

                this.redrawRequested = true;
                this.renderScene();
            }

        } else {
            this.level.objects[this.level.playerIndex].state = 2;
            this.nextState = STATE_PLAYING;
        }

    }

    /**
     * Bars close from the top and bottom as the timer falls, cover the whole view at 8, and open
     * again below it. Timer 16 gives 16 px bars, and at 13 the two 64 px bars meet. On the way
     * back the view stays covered down to timer 4, and timer 3 leaves a 32 px gap between 48 px
     * bars. The HUD is skipped at 8 because the frame is fully black.
     */
    private void paintFade(Graphics graphics) {
        if (this.transitionTimer != 8) {
            this.paintHud(graphics);
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);

        // 渐入：8*16=128
        if (this.transitionTimer > 8) {
            graphics.fillRect(0, 0, 128, 16 * (17 - this.transitionTimer));
            graphics.fillRect(0, 128 - 16 * (17 - this.transitionTimer), 128,
                              16 * (17 - this.transitionTimer));

        } else if (this.transitionTimer < 8) {
            graphics.fillRect(0, 0, 128, 16 * this.transitionTimer);
            graphics.fillRect(0, 128 - 16 * this.transitionTimer, 128,
                              16 * this.transitionTimer);

        } else {
            graphics.fillRect(0, 0, 128, 128);
        }

    }

    private void respawnKeyDown(int key) {
    }

    private void respawnKeyUp(int key) {
    }

    /**
     * Entry step of the load state. It counts the stage, clears input and any pending side door,
     * and sets the timer to 9 so the first counted update reaches 8 and loads.
     */
    private void beginStageIntro() {
        ++this.stageIndex;
        this.inputFlags = 0;
        this.sideDoorPending = false;

        this.transitionTimer = 9;
    }

    /**
     * Does nothing until paintLoading has shown the loading text. Then the timer falls from 9: at
     * 8 the level is loaded and set up, and at 0 play is requested. Unless continuing is set, play
     * is requested right after the load, so the countdown to 0 only runs while continuing.
     */
    private void updateLoading() {
        if (this.loadingShown) {

            if (this.transitionTimer > 0) {
                --this.transitionTimer;
            }

            if (this.transitionTimer == 0) {
                this.nextState = STATE_PLAYING;
                return;
            }

            if (this.transitionTimer != 8) {
                return;
            }

            SoundPlayer.stopAll();

            // When MainCanvas.initialized is set, the old playerState is dropped and record 1's
            // header chooses the level. After loading, loadGame(2) restores the player, and the
            // flag is cleared so this happens only once.
            if (MainCanvas.initialized) {
                this.playerState = null;
                this.loadGame(1);
            }

            this.loadLevel();
            // The lists are reallocated on each load because layerCount, the column counts and
            // objectCount come from the loaded level.
            this.activeIndex = new int[this.level.layerCount][][];

            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.activeIndex[layer] = new int[this.level.columnCounts[layer]][this.level.objectCount
                                                                                  + 40];
            }

            this.activeCount = new int[this.level.layerCount][];

            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.activeCount[layer] = new int[this.level.columnCounts[layer]];
            }

            if (this.playerState == null) {
                this.playerState = new GameConfig(this.level.objects[this.level.playerIndex]);
            }

            if (MainCanvas.initialized) {
                // The player is set to state 2 before its saved position and stats are read over
                // it.
                this.level.objects[this.level.playerIndex].state = 2;
                this.loadGame(2);
                MainCanvas.initialized = false;
            }

            // Kills from the level just left are added to the results tally here. beginRespawn
            // clears them on a respawn, so only levels left by a load count.
            this.applyBonusCounts();
            this.resetBonusDeltas();
            this.lastX = this.level.objects[this.level.playerIndex].prevX = this.level.objects[this.level.playerIndex].posX;

            this.lastY = this.level.objects[this.level.playerIndex].prevY = this.level.objects[this.level.playerIndex].posY;
            this.resetCamera();

            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.level.scrollLayer(layer, this.viewX, this.viewY);
                this.level.setLayerFlags(layer, true, false);
            }

            // A new world number starts the banner from flashOffset -20 (see updateIntro). LV2_5
            // then records world 3, so the next level whose world number is not 3 shows the banner
            // again.
            if (this.worldIndex != this.level.worldNumber) {
                this.levelIntroActive = true;
                this.worldIndex = this.level.worldNumber;
                this.flashOffset = -20;
                this.introTimer = 0;

                if (this.levelName.equals("LV2_5")) {
                    this.worldIndex = 3;
                }
            }

            // savedHp carries the player's hp across a level change. A value of 0 or below
            // keeps the hp the level loaded with.
            if (this.savedHp > 0) {
                this.level.objects[this.level.playerIndex].hp = this.savedHp;
            }

            // Without continuing, play starts at once. With it, the player's jump, invulnerability
            // and charge are cleared, and the load state runs its remaining 8 ticks before play.
            if (!this.continuing) {
                this.nextState = STATE_PLAYING;
            } else {
                this.inputFlags = 0;
                this.playerState.invulnTimer = 0;
                this.playerState.jumpDir = 0;
                this.playerState.jumping = false;
                this.playerState.chargeCount = 0;
                this.setObjectState(this.level.playerIndex, (byte)2);
            }

        }
    }

    /**
     * While loadingShown is false (on the first load and after a kind-8 defeat), draws the loading
     * text centred at (64,70) on black and marks it shown. Later paints show the live scene with
     * the HUD, except in LV2_1, LV3_1 and LV4_1. While continuing the scene is skipped at timer 8
     * and during the banner, and the view is blanked afterwards in any case.
     */
    private void paintLoading(Graphics graphics) {

        if (!this.loadingShown) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            GameUtil.drawOutlinedString(graphics, "\u6b63\u5728\u8f7d\u5165", 64, 70,
                                        16711680, 16777215, 33);
            this.loadingShown = true;
        } else {

            if ((!this.continuing || this.transitionTimer != 8
                    && !this.levelIntroActive) && !this.levelName.equals("LV2_1")
                    && !this.levelName.equals("LV3_1")
                    && !this.levelName.equals("LV4_1")) {
                this.redrawRequested = true;
                this.renderScene();
                this.paintHud(graphics);
            }

            if (this.continuing) {
                // paintHud leaves its 16 by 16 clip and red behind.
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            }

        }
    }

    private void ignoreKeyDown(int key) {
    }

    private void ignoreKeyUp(int key) {
    }

    /**
     * WAIT entry sets the timer to 0, and updateWait only counts down from above 0. WAIT
     * therefore holds until transitionTimer is set from outside.
     */
    private void resetCountdown() {
        this.transitionTimer = 0;
    }

    private void updateWait() {

        if (this.transitionTimer > 0) {
            --this.transitionTimer;
            if (this.transitionTimer == 0) {
                this.nextState = STATE_BLANK;
            }
        }
    }

    private void paintWait(Graphics graphics) {
    }

    private void waitKeyDown(int key) {
    }

    private void waitKeyUp(int key) {
    }

    /**
     * Called when leaving results, after loadIcons has already added these totals into score.
     */
    private void resetBonusCounts() {
        this.bonusHuge = 0;
        this.bonusLarge = 0;
        this.bonusMedium = 0;
        this.bonusSmall = 0;
    }

    /**
     * Runs once per load, just before resetBonusDeltas, so each level's kills are added exactly
     * once.
     */
    private void applyBonusCounts() {
        this.bonusSmall += this.typeTwoCount;
        this.bonusMedium += this.typeThreeCount;
        this.bonusLarge += this.typeFourCount;
        this.bonusHuge += this.typeOneCount;
    }

    private void resetBonusDeltas() {
        this.typeOneCount = 0;
        this.typeFourCount = 0;
        this.typeThreeCount = 0;
        this.typeTwoCount = 0;
    }

    /**
     * Game-over fade over 9 ticks. paintExitFade draws bars 16*(9 - timer) px high, which meet at 64
     * each (timer 5). At 0, gameStarted is cleared and -4 goes to the caller.
     */
    private void beginExitFade() {
        this.transitionTimer = 9;
    }

    private void updateExit() {
        if (this.transitionTimer > 0) {
            --this.transitionTimer;
            if (this.transitionTimer == 0) {
                MainCanvas.gameStarted = false;
                this.nextState = -4;
            }
        }
    }

    private void paintExitFade(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 16 * (9 - this.transitionTimer));
        graphics.fillRect(0, 128 - 16 * (9 - this.transitionTimer), 128,
                          16 * (9 - this.transitionTimer));

    }

    private void gameOverKeyDown(int key) {
    }

    private void gameOverKeyUp(int key) {
    }

    private void enterBlank() {
    }

    private void updateBlank() {
    }

    private void paintBlack(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    private void blankKeyDown(int key) {
    }

    private void blankKeyUp(int key) {
    }

    /**
     * The Level object is created once and reused by every load. levelIds is rebuilt because
     * layerCount comes from the loaded level.
     */
    public void loadLevel() {
        if (this.level == null) {
            this.level = new Level();
        }

        if (levelCode == -1) {
            this.levelName = "LV1_1";
        }

        this.level.load(this.levelName, MainCanvas.initialized);

        this.levelIds = new int[this.level.layerCount];

        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            this.levelIds[layer] = layer;
        }

    }

    /**
     * Runs update on every active object with state above 0, then adjusts the player. A 1 px probe
     * down (direction 2) adds whatever tryMove allows to posY. A 1 px probe toward the facing that
     * returns 0 or less moves the player by that amount, so a negative result shifts it back
     * against dir 1 or 3. Particles in states 1 and 2 are then advanced.
     */
    public void updateObjects() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int column = 0; column < this.level.columnCounts[layer]; ++column) {
                for (int slot = 0; slot < this.activeCount[layer][column]; ++slot) {
                    int index = this.activeIndex[layer][column][slot];

                    if (this.level.objects[index].state > 0) {
                        this.level.objects[index].update();

                        if (index == this.level.playerIndex) {
                            int fall = this.level.tryMove(this.level.objects[this.level.playerIndex].getBox(0),
                                                          2, 1);

                            this.level.objects[this.level.playerIndex].posY += fall;
                            int push = this.level.tryMove(this.level.objects[this.level.playerIndex].getBox(0),
                                                          this.level.objects[this.level.playerIndex].dir, 1);

                            if (push <= 0) {
                                if (this.level.objects[this.level.playerIndex].dir == 1) {
                                    this.level.objects[this.level.playerIndex].posX += push;
                                } else if (this.level.objects[this.level.playerIndex].dir == 3) {
                                    this.level.objects[this.level.playerIndex].posX -= push;
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 20; ++i) {
            if (this.level.particles[i].state == 1
                    || this.level.particles[i].state == 2) {
                this.level.particles[i].update();
            }
        }

    }

    /**
     * Applies gravity to every active object that has it. vy grows by 6 a frame up to 30, and
     * tryMove limits the move down (direction 2) or up (direction 0). A shorter move than asked
     * counts as a hit: landing zeroes vy and ends a player jump in state 2 or 3, while a ceiling
     * flips vy and mirrors the frame. Worked jump: the jump frame rises 24 px, physics then rises
     * 18, 12 and 6, moves 0, then falls 6, 12 and so on, peaking 60 px above the start.
     */
    public void updatePhysics() {
        // Stored before this frame's gravity so that handleStandOn can tell where the player came
        // from.
        this.level.objects[this.level.playerIndex].prevVy =
            this.level.objects[this.level.playerIndex].vy;

        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int column = 0; column < this.level.columnCounts[layer]; ++column) {
                for (int slot = 0; slot < this.activeCount[layer][column]; ++slot) {
                    int index = this.activeIndex[layer][column][slot];
                    int hitBlock = 0;

                    if (this.level.objects[index].gravity) {
                        this.level.objects[index].vy += 6;

                        if (this.level.objects[index].vy > 30) {

                            this.level.objects[index].vy = 30;
                        }

                        int moved;

                        if (this.level.objects[index].vy > 0) {
                            moved = this.level.tryMove(this.level.objects[index].getBox(0),
                                                       2,
                                                       this.level.objects[index].vy);
                            this.level.objects[index].posY += moved;

                            if (moved < this.level.objects[index].vy) {

                                hitBlock = 1;
                            }

                        } else if (this.level.objects[index].vy < 0) {
                            moved = this.level.tryMove(this.level.objects[index].getBox(0),
                                                       0, -this.level.objects[index].vy);
                            this.level.objects[index].posY -= moved;

                            if (moved < -this.level.objects[index].vy) {

                                hitBlock = 1;
                            }
                        }

                        if (hitBlock != 0) {
                            if (this.level.objects[index].vy > 0) {
                                this.level.objects[index].vy = 0;

                                if (index == this.level.playerIndex
                                        && this.playerState.jumping
                                        && (this.level.objects[this.level.playerIndex].state == 2
                                            || this.level.objects[this.level.playerIndex].state == 3)) {
                                    this.playerState.jumpDir = 0;
                                    this.playerState.jumping = false;
                                    this.setObjectState(index, (byte)2);
                                }
                            } else {
                                this.level.objects[index].vy = (byte) -this.level.objects[index].vy;
                                this.level.objects[index].frame = (short)((byte)(this.level.objects[index].mirror
                                                                          - this.level.objects[index].frame));

                            }
                        }
                    }

                    // Every active object, with or without gravity, records its position here;
                    // handleStandOn compares these values later in the frame.
                    this.level.objects[index].prevX = this.level.objects[index].posX;
                    this.level.objects[index].prevY = this.level.objects[index].posY;
                }
            }
        }

    }

    /**
     * Places the view around the player. Facing 1 (toward larger x), the player sits 42 px from the
     * left view edge (anchorXFacingRight); otherwise 85 px (anchorXFacingLeft). The foot line sits
     * 96 px below the top (anchorYLower). For example, 40 tiles of 16 px give maxX = 640-128 = 512.
     */
    public void resetCamera() {
        this.anchorXFacingLeft = 85;
        this.anchorYLower = 96;
        this.anchorXFacingRight = 42;
        // anchorYUpper is the top of the band that updateCamera's vertical scrolls use.
        this.anchorYUpper = 32;
        this.maxX = (this.level.widthTiles << this.level.tileShiftX) - 128;

        this.maxY = (this.level.heightTiles << this.level.tileShiftY) - 128;

        this.minX = 0;
        this.minY = 0;

        if (this.level.objects[this.level.playerIndex].dir == 1) {
            cameraX = Math.max(this.minX,
                               Math.min(this.level.objects[this.level.playerIndex].posX - this.anchorXFacingRight,
                                        this.maxX));
        } else {
            cameraX = Math.max(this.minX,
                               Math.min(this.level.objects[this.level.playerIndex].posX - this.anchorXFacingLeft,
                                        this.maxX));
        }

        cameraY = Math.max(this.minY,
                           Math.min(this.level.objects[this.level.playerIndex].posY - this.anchorYLower,
                                    this.maxY));

        this.viewX = cameraX;
        this.viewY = cameraY;
        this.cameraPos[0] = this.viewX;
        this.cameraPos[1] = this.viewY;
        // The window is rebuilt from scratch around the new position, and any lock from trigger -9
        // is dropped.
        this.cameraMode = 0;
        this.updateVisibleRange();
        this.cameraLocked = false;
    }

    /**
     * Keeps the player near its anchor in three steps. First the view shifts by the player's own
     * movement. Then a scroll mode is chosen from where the player stands against the anchor and
     * the band. Last, that mode moves the view at a speed that starts at scrollStep (10) and falls
     * by 2 a frame to 2. The layers and the active window follow whenever anything moved.
     */
    public void updateCamera() {
        boolean moved = false;

        // Example: viewX 100 and a player that moved 3 px toward larger x give 103, clamped to
        // minX..maxX.
        this.viewX = Math.min(Math.max(this.minX,
                                       this.viewX
                                       + this.level.objects[this.level.playerIndex].posX
                                       - this.lastX), this.maxX);

        // The y follow applies only while the player's posY is 42 or less. Otherwise viewY is kept
        // here and only the scroll modes below move it.
        this.viewY = Math.min(Math.max(this.minY,
                                       this.level.objects[this.level.playerIndex].posY
                                       > 42 ? this.viewY
                                       : this.viewY
                                       + this.level.objects[this.level.playerIndex].posY
                                       - this.lastY), this.maxY);

        int anchorX;

        if (this.level.objects[this.level.playerIndex].dir == 1) {
            anchorX = this.viewX + this.anchorXFacingRight;
        } else {
            anchorX = this.viewX + this.anchorXFacingLeft;
        }

        // Bit 2 replaces bit 8 when the player is past the anchor toward larger x and the view can
        // still move. The speed restarts at scrollStep only when bit 2 was not already on, so a
        // scroll in progress keeps its reduced speed.
        if (this.level.objects[this.level.playerIndex].posX > anchorX) {
            if (this.viewX < this.maxX) {
                if ((this.cameraMode & 2) == 0) {
                    this.scrollVelX = this.scrollStep;
                }

                this.cameraMode = this.cameraMode & -9 | 2;
            }
        } else if (this.level.objects[this.level.playerIndex].posX < anchorX
                   && this.viewX > this.minX) {
            if ((this.cameraMode & 8) == 0) {
                this.scrollVelX = this.scrollStep;
            }

            this.cameraMode = this.cameraMode & -3 | 8;
        }

        // Falling (posY grew) sets bit 4 while the view can still move down. Above the top band
        // (posY < viewY + 32) bit 1 is set, with speed scrollStep >> 1 (5) if the view was
        // scrolling down and 2 otherwise. In any other case both vertical bits clear.
        if (this.lastY < this.level.objects[this.level.playerIndex].posY) {
            if (this.viewY < this.maxY) {
                if ((this.cameraMode & 4) != 4) {
                    this.scrollVelY = this.scrollStep;
                }

                this.cameraMode = this.cameraMode & -2 | 4;
            } else {
                this.cameraMode &= -5;
            }
        } else if (this.level.objects[this.level.playerIndex].posY
                   < this.viewY + this.anchorYUpper && this.viewY > this.minY) {

            if ((this.cameraMode & 4) == 4) {
                this.scrollVelY = this.scrollStep >> 1;
            } else {
                this.scrollVelY = 2;
            }

            this.cameraMode = this.cameraMode & -5 | 1;
        } else {
            this.cameraMode &= -6;
        }

        if (this.cameraMode != 0
                || this.level.objects[this.level.playerIndex].posX != this.lastX
                || this.level.objects[this.level.playerIndex].posY != this.lastY) {

            moved = true;
        }

        // Stops overshoot. With scrollStep 10, viewX 100, right anchor 42 and the player at 150,
        // viewX becomes 110 and target 152. Since 150 <= 152 viewX drops by 2 to 108, which puts
        // the player exactly at the anchor (108 + 42), and bit 2 ends.
        if ((this.cameraMode & 2) == 2) {
            this.viewX += this.scrollVelX;
            int target = anchorX + this.scrollVelX;

            if (this.level.objects[this.level.playerIndex].posX <= target) {
                this.viewX -= target
                              - this.level.objects[this.level.playerIndex].posX;

                this.cameraMode &= -3;
            }

            if (this.viewX >= this.maxX) {
                this.viewX = this.maxX;
                this.cameraMode &= -3;
            }

            // The speed runs 10, 8, 6, 4, 2, 2 and so on across frames.
            if (this.scrollVelX > 2) {
                this.scrollVelX = Math.max(this.scrollVelX - 2, 2);
            }
        } else if ((this.cameraMode & 8) == 8) {
            this.viewX -= this.scrollVelX;

            int target = anchorX - this.scrollVelX;

            if (this.level.objects[this.level.playerIndex].posX >= target) {
                this.viewX += this.level.objects[this.level.playerIndex].posX
                              - target;

                this.cameraMode &= -9;
            }

            if (this.viewX <= this.minX) {
                this.viewX = this.minX;
                this.cameraMode &= -9;
            }

            if (this.scrollVelX > 2) {
                this.scrollVelX = Math.max(this.scrollVelX - 2, 2);
            }
        }

        // An upward scroll moves by the speed, but no higher than posY - anchorYLower and never
        // past minY. It ends once the player is back inside the band.
        if ((this.cameraMode & 1) == 1) {
            if (this.level.objects[this.level.playerIndex].posY
                    < this.viewY + this.anchorYUpper && this.viewY > this.minY) {
                this.viewY = Math.max(Math.max(this.viewY
                                               - this.scrollVelY,
                                               this.level.objects[this.level.playerIndex].posY
                                               - this.anchorYLower), this.minY);

                if (this.scrollVelY > 2) {
                    this.scrollVelY = Math.max(this.scrollVelY - 2, 2);

                }
            } else {
                this.cameraMode &= -2;
            }
        } else if ((this.cameraMode & 4) == 4) {
            // A downward scroll runs while the player is lower than viewY + 96. It moves by the
            // speed, but at most to posY - anchorYUpper and maxY.
            if (this.level.objects[this.level.playerIndex].posY
                    > this.viewY + this.anchorYLower && this.viewY < this.maxY) {
                this.viewY = Math.min(Math.min(this.viewY
                                               + this.scrollVelY,
                                               this.level.objects[this.level.playerIndex].posY
                                               - this.anchorYUpper), this.maxY);

                if (this.scrollVelY > 2) {
                    this.scrollVelY = Math.max(this.scrollVelY - 2, 2);

                }
            } else {
                this.cameraMode &= -5;
            }
        }

        // With the camera unlocked, the active window shifts in the scroll direction or, with no
        // scroll, in the direction the player moved along x.
        if (moved) {
            for (int layer = 0; layer < this.level.layerCount; ++layer) {
                this.level.scrollLayer(layer, this.viewX, this.viewY);
            }

            if (!this.cameraLocked) {
                if (this.cameraMode != 0) {
                    this.scrollVisibleRange(this.cameraMode);

                } else if (this.lastX < this.level.objects[this.level.playerIndex].posX) {
                    this.scrollVisibleRange(2);
                } else if (this.lastX > this.level.objects[this.level.playerIndex].posX) {
                    this.scrollVisibleRange(8);
                }
            }
        }

        // Stored last, after every use of lastX and lastY above.
        this.cameraPos[0] = this.viewX;
        this.cameraPos[1] = this.viewY;
        this.lastX = this.level.objects[this.level.playerIndex].posX;
        this.lastY = this.level.objects[this.level.playerIndex].posY;
    }

    /**
     * Rebuilds the active window from the whole object list. Wide levels (widthTiles at least
     * heightTiles) keep objects with posX from focusX - 192 to focusX + 384, and tall levels keep
     * posY within focusY ± 128. For example, focusX 300 keeps x from 108 to 684. Each walk stops
     * at the first object inside the bound and skips the player's index.
     */
    public void updateVisibleRange() {
        this.firstActive = 0;

        if (this.firstActive == this.level.playerIndex
                && this.firstActive < this.level.objectCount - 1) {
            ++this.firstActive;
        }

        this.lastActive = this.level.objectCount - 1;

        if (this.lastActive == this.level.playerIndex && this.lastActive > 0) {
            --this.lastActive;
        }

        this.focusX = this.level.objects[this.level.playerIndex].posX;
        this.focusY = this.level.objects[this.level.playerIndex].posY
                      - (this.level.objects[this.level.playerIndex].height() >> 1);

        if (this.level.widthTiles >= this.level.heightTiles) {

            while (this.level.objects[this.firstActive].posX < this.focusX - 0xC0) {

                ++this.firstActive;

                if (this.firstActive == this.level.playerIndex) {
                    ++this.firstActive;
                }

                if (this.firstActive >= this.level.objectCount) {
                    this.firstActive = this.level.objectCount - 1;
                    break;
                }
            }

            while (this.level.objects[this.lastActive].posX > this.focusX + 0x180) {

                --this.lastActive;

                if (this.lastActive == this.level.playerIndex) {
                    --this.lastActive;
                }

                if (this.lastActive <= 0) {
                    this.lastActive = 0;
                    break;
                }
            }

        } else {

            while (this.level.objects[this.firstActive].posY < this.focusY - 0x80) {

                ++this.firstActive;

                if (this.firstActive == this.level.playerIndex) {
                    ++this.firstActive;
                }

                if (this.firstActive >= this.level.objectCount) {
                    this.firstActive = this.level.objectCount - 1;
                    break;
                }
            }

            while (this.level.objects[this.lastActive].posY > this.focusY + 0x80) {

                --this.lastActive;

                if (this.lastActive == this.level.playerIndex) {
                    --this.lastActive;
                }

                if (this.lastActive <= 0) {
                    this.lastActive = 0;
                    break;
                }
            }
        }

        this.rebuildActiveList();
    }

    /**
     * Moves the window edges a little after a scroll instead of rebuilding the window. In wide
     * levels bit 2 alone drops objects whose right edge fell behind focusX - 192 and admits those
     * whose left edge came within focusX + 384. Bit 8 alone does the reverse, and with both or
     * neither bit nothing changes. Tall levels use bits 1 and 4 with a ±128 band on posY and
     * ignore the x bits.
     */
    public void scrollVisibleRange(int direction) {
        if (this.level.widthTiles >= this.level.heightTiles) {

            if ((direction & 10) == 2) {

                while (this.level.objects[this.firstActive].posX
                        + (this.level.objects[this.firstActive].width() >> 1) < this.focusX - 0xC0) {

                    ++this.firstActive;

                    if (this.firstActive == this.level.playerIndex) {
                        ++this.firstActive;
                    }

                    if (this.firstActive >= this.level.objectCount) {
                        this.firstActive = this.level.objectCount - 1;
                        break;
                    }
                }

                while (this.lastActive < this.level.objectCount - 1
                        && this.level.objects[this.lastActive + 1].posX
                        - (this.level.objects[this.lastActive + 1].width() >> 1) < this.focusX + 0x180) {

                    ++this.lastActive;

                    if (this.lastActive == this.level.playerIndex) {
                        ++this.lastActive;
                    }

                    if (this.lastActive >= this.level.objectCount - 1) {
                        this.lastActive = this.level.objectCount - 1;
                        break;
                    }
                }

            } else if ((direction & 10) == 8) {

                while (this.firstActive > 0
                        && this.level.objects[this.firstActive - 1].posX
                        + (this.level.objects[this.firstActive - 1].width() >> 1) > this.focusX - 0xC0) {

                    --this.firstActive;

                    if (this.firstActive == this.level.playerIndex) {
                        --this.firstActive;
                    }

                    if (this.firstActive <= 0) {
                        this.firstActive = 0;
                        break;
                    }
                }

                while (this.level.objects[this.lastActive].posX
                        - (this.level.objects[this.lastActive].width() >> 1) > this.focusX + 0x180) {

                    --this.lastActive;

                    if (this.lastActive == this.level.playerIndex) {
                        --this.lastActive;
                    }

                    if (this.lastActive <= 0) {
                        this.lastActive = 0;
                        break;
                    }
                }
            }

        } else if ((direction & 5) == 1) {

            while (this.firstActive > 0
                    && this.level.objects[this.firstActive - 1].posY > this.focusY - 0x80) {

                --this.firstActive;

                if (this.firstActive == this.level.playerIndex) {
                    --this.firstActive;
                }

                if (this.firstActive <= 0) {
                    this.firstActive = 0;
                    break;
                }
            }

            // Shrinks lastActive until that object's top (posY - height) is less than focusY +
            // 128, or until the index reaches 0.
            do {
                if (this.level.objects[this.lastActive].posY
                        - this.level.objects[this.lastActive].height() < this.focusY + 0x80) {
                    return;
                }

                --this.lastActive;

                if (this.lastActive == this.level.playerIndex) {
                    --this.lastActive;
                }
            } while (this.lastActive != 0);

        } else if ((direction & 5) == 4) {

            while (this.level.objects[this.firstActive].posY < this.focusY - 128) {

                ++this.firstActive;

                if (this.firstActive == this.level.playerIndex) {
                    ++this.firstActive;
                }

                if (this.firstActive >= this.level.objectCount) {
                    this.firstActive = this.level.objectCount - 1;
                    break;
                }
            }

            while (this.lastActive < this.level.objectCount - 1
                    && this.level.objects[this.lastActive + 1].posY
                    - this.level.objects[this.lastActive + 1].height() < this.focusY + 0x80) {

                ++this.lastActive;

                if (this.lastActive == this.level.playerIndex) {
                    ++this.lastActive;
                }

                if (this.lastActive >= this.level.objectCount - 1) {
                    this.lastActive = this.level.objectCount - 1;
                    break;
                }
            }
        }

    }

    /**
     * Clears every list and refills it. The player goes first in its layer and cell. Next come
     * window objects with state above 0 that also lie in the band on the other axis: posY within
     * focusY ± 128 in wide levels, or x from focusX - 192 to + 384 by half width in tall ones.
     * Last come all live effect slots, wherever they are. List order is the order in which objects
     * are updated, collided and drawn.
     */
    public void rebuildActiveList() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {

            for (int column = 0; column < this.level.columnCounts[layer]; ++column) {
                this.activeCount[layer][column] = 0;
            }
        }

        if (this.level.playerIndex != -1) {
            this.activeIndex[this.level.objects[this.level.playerIndex].layer][this.level.objects[this.level.playerIndex].cell][0] =
                this.level.playerIndex;

            ++this.activeCount[this.level.objects[this.level.playerIndex].layer][this.level.objects[this.level.playerIndex].cell];
        }

        if (this.level.widthTiles >= this.level.heightTiles) {

            for (int index = this.firstActive; index <= this.lastActive; ++index) {
                if (index != this.level.playerIndex
                        && this.level.objects[index].state > 0
                        && this.level.objects[index].posY > this.focusY - 0x80
                        && this.level.objects[index].posY
                        - this.level.objects[index].height() < this.focusY + 0x80) {

                    this.activeIndex[this.level.objects[index].layer][this.level.objects[index].cell][this.activeCount[this.level.objects[index].layer][this.level.objects[index].cell]] =
                        index;

                    ++this.activeCount[this.level.objects[index].layer][this.level.objects[index].cell];
                }
            }

        } else {

            for (int index = this.firstActive; index <= this.lastActive; ++index) {
                if (index != this.level.playerIndex
                        && this.level.objects[index].state > 0
                        && this.level.objects[index].posX
                        + (this.level.objects[index].width() >> 1) > this.focusX - 0xC0
                        && this.level.objects[index].posX
                        - (this.level.objects[index].width() >> 1) < this.focusX + 0x180) {

                    this.activeIndex[this.level.objects[index].layer][this.level.objects[index].cell][this.activeCount[this.level.objects[index].layer][this.level.objects[index].cell]] =
                        index;

                    ++this.activeCount[this.level.objects[index].layer][this.level.objects[index].cell];
                }
            }
        }

        // spawned effects live in the 40 slots after the level objects
        for (int index = this.level.objectCount;
                index < this.level.objectCount + 40; ++index) {

            if (this.level.objects[index].state > 0) {

                this.activeIndex[this.level.objects[index].layer][this.level.objects[index].cell][this.activeCount[this.level.objects[index].layer][this.level.objects[index].cell]] =
                    index;

                ++this.activeCount[this.level.objects[index].layer][this.level.objects[index].cell];
            }
        }

    }

    /**
     * Sets the state and picks the animation; adding dir >> 1 gives 0 for dir 0 or 1 and 1 for dir
     * 2 or 3. State 0 hides the object and leaves particle 80 for 16 ticks if it was a live type-1
     * object. States 2 and 3 use 2 and 4 for other objects; the player uses 8 and 4, or 6 while
     * jumping. State 4 uses 8, but for the player only when not locked. Objects of the player's
     * item kind or of type 7 use 19, or 21 while the player is locked. State 5 uses 16. Example:
     * an enemy facing dir 3 entering state 3 gets anim 5.
     */
    public void setObjectState(int index, byte newState) {
        if (newState == 0) {
            if (this.level.objects[index].type == 1 && this.level.objects[index].state != 0) {
                this.spawnParticle((short)80, 16, this.level.objects[index].posX, this.level.objects[index].posY);

            }

            this.level.objects[index].state = newState;
            this.level.objects[index].setAnim(0);
            this.level.objects[index].visible = false;
        } else {
            this.level.objects[index].state = newState;
        }

        if (newState == 1) {
            this.level.objects[index].setAnim(1);
        } else if (newState == 2) {
            if (index == this.level.playerIndex) {
                if (this.playerState.jumping) {
                    this.level.objects[index].setAnim(6 + (this.level.objects[index].dir
                                                      >> 1));
                } else {
                    this.level.objects[index].setAnim(8 + (this.level.objects[index].dir
                                                      >> 1));
                }
            } else {
                this.level.objects[index].setAnim(2 + (this.level.objects[index].dir
                                                  >> 1));
            }
        } else if (newState == 3) {
            if (index == this.level.playerIndex) {
                if (this.playerState.jumping) {
                    this.level.objects[index].setAnim(6 + (this.level.objects[index].dir
                                                      >> 1));
                } else {
                    this.level.objects[index].setAnim(4 + (this.level.objects[index].dir
                                                      >> 1));
                }
            } else {
                this.level.objects[index].setAnim(4 + (this.level.objects[index].dir
                                                  >> 1));
            }
        } else if (newState == 4) {
            if (index == this.level.playerIndex) {
                if (!this.playerState.locked) {
                    this.level.objects[index].setAnim(8 + (this.level.objects[index].dir
                                                      >> 1));
                }
            } else if (this.level.objects[index].kind == this.level.objects[this.level.playerIndex].itemCode
                       || this.level.objects[index].type == 7) {
                if (this.level.objects[index].kind == this.level.objects[this.level.playerIndex].itemCode
                        && this.playerState.locked) {
                    this.level.objects[index].setAnim(21);

                } else {
                    this.level.objects[index].setAnim(19 + (this.level.objects[index].dir
                                                       >> 1));
                }
            } else {
                this.level.objects[index].setAnim(8 + (this.level.objects[index].dir
                                                  >> 1));
            }
        } else if (newState == 5) {
            this.level.objects[index].setAnim(16);
        }
    }

    /**
     * Per-frame player bookkeeping. The player dies when it is below y 220 and off the view, or
     * when its state is 0: a life is spent and respawn requested, or game over is requested when
     * none are left. Movement and touch triggers follow, and the combo index resets once
     * comboTimer runs out. link is cleared last, so a platform link made in resolveCollisions
     * lasts through the next frame's movement.
     */
    public void updatePlayer() {
        if (this.playerState.invulnTimer > 0) {
            --this.playerState.invulnTimer;
        }

        if (this.level.objects[this.level.playerIndex].posY > 220
                && GameUtil.collides(this.level.objects[this.level.playerIndex].getBox(0),
                                     this.cameraPos) == 0 || this.level.objects[this.level.playerIndex].state == 0) {
            if (this.maxLives > 0) {
                --this.maxLives;
                this.nextState = STATE_RESPAWN;
            } else {
                this.nextState = STATE_GAME_OVER;
            }
        }

        this.updatePlayerMovement();
        this.checkTouchTriggers();

        if (this.playerState.comboTimer > 0) {
            --this.playerState.comboTimer;

            if (this.playerState.comboTimer == 0) {
                this.playerState.comboIndex = 0;
            }
        }

        this.level.objects[this.level.playerIndex].link = -1;
    }

    /**
     * Turns inputFlags into movement. With no movement bits and no lock, a player in state 2 or 3,
     * or one standing on a link, goes back to state 2. A jump starts only from rest: the jump bit
     * without bit 4, not already jumping, posY unchanged since the last frame or standing on a
     * link, and state 2 or 3.
     */
    public void updatePlayerMovement() {
        if ((this.inputFlags & 15) == 0 && !this.playerState.locked
                && (this.level.objects[this.level.playerIndex].state == 3
                    || this.level.objects[this.level.playerIndex].state == 2
                    || this.level.objects[this.level.playerIndex].link > 0)) {
            this.setObjectState(this.level.playerIndex, (byte)2);
        }

        if ((this.inputFlags & 5) == 1 && !this.playerState.jumping
                && (this.lastY == this.level.objects[this.level.playerIndex].posY
                    || this.level.objects[this.level.playerIndex].link != -1)
                && (this.level.objects[this.level.playerIndex].link == -1
                    && this.level.objects[this.level.playerIndex].prevY == this.level.objects[this.level.playerIndex].posY
                    || this.level.objects[this.level.playerIndex].link > -1)
                && (this.level.objects[this.level.playerIndex].state == 3
                    || this.level.objects[this.level.playerIndex].state == 2)) {
            Sprite player = this.level.objects[this.level.playerIndex];
            // jump velocity
            player.vy = -30;

            // jumpDir records the jump's direction: 3 toward larger x, 9 toward smaller x, 1
            // straight up. Its bits steer air control below.
            if ((this.inputFlags & 10) == 2) {
                this.playerState.jumpDir = 3;
            } else if ((this.inputFlags & 10) == 8) {
                this.playerState.jumpDir = 9;
            } else {
                this.playerState.jumpDir = 1;
            }

            this.playerState.jumping = true;
            this.setObjectState(this.level.playerIndex, this.level.objects[this.level.playerIndex].state);

            // The first gravity step is applied at once, so the jump frame rises 24 px if tryMove
            // allows it. A blocked rise turns vy downward, and the top is clamped so the head
            // stays at or below minY.
            player.vy += 6;

            int moved = this.level.tryMove(player.getBox(0), 0,
                                           -player.vy);

            player.posY -= moved;

            if (moved < Math.abs(player.vy)) {
                player.vy = (byte) -player.vy;

                player.frame = (short)((byte)(player.mirror
                                        - player.frame));

            }

            if (player.posY - player.height() < this.minY) {
                player.posY = player.height() + this.minY;
                player.vy = (byte) -player.vy;
                player.frame = (short)((byte)(player.mirror
                                        - player.frame));

            }

        }

        // Horizontal control. The smaller-x branch runs when bit 8 alone is held or a jump carries
        // bit 8, and the larger-x branch when bit 2 alone is held or a jump carries bit 2. A jump
        // in one direction blocks moving the other way until landing: jumpDir 3 blocks smaller x
        // and 9 blocks larger x. Moving during a straight jump adds that direction's bit.
        if ((this.inputFlags & 10) != 2
                && (!this.playerState.jumping
                    || (this.playerState.jumpDir & 2) != 2)) {

            if ((this.inputFlags & 10) != 8 && (!this.playerState.jumping
                                                || (this.playerState.jumpDir & 8) != 8)) {
                // Holding both directions ends a walk.
                if ((this.inputFlags & 10) == 10) {
                    if (this.level.objects[this.level.playerIndex].state == 3) {
                        this.setObjectState(this.level.playerIndex, (byte)2);
                    }
                }
            } else if (this.level.objects[this.level.playerIndex].state
                       == 2 || this.level.objects[this.level.playerIndex].state == 3
                       || this.level.objects[this.level.playerIndex].state == 4
                       && this.playerState.jumping) {
                if (this.level.objects[this.level.playerIndex].state == 2) {
                    this.setObjectState(this.level.playerIndex, (byte)3);
                }

                if ((this.playerState.jumpDir & 3) != 3) {
                    if (this.playerState.jumping) {
                        this.playerState.jumpDir |= 8;

                    }

                    this.moveObjectTowards(this.level.playerIndex,
                                           this.level.objects[this.level.playerIndex].posX
                                           - this.level.objects[this.level.playerIndex].step,
                                           this.level.objects[this.level.playerIndex].posY);
                }
            }

        } else if (this.level.objects[this.level.playerIndex].state
                   == 2 || this.level.objects[this.level.playerIndex].state == 3
                   || this.level.objects[this.level.playerIndex].state == 4
                   && this.playerState.jumping) {
            if (this.level.objects[this.level.playerIndex].state == 2) {
                this.setObjectState(this.level.playerIndex, (byte)3);
            }

            if ((this.playerState.jumpDir & 9) != 9) {
                if (this.playerState.jumping) {
                    this.playerState.jumpDir |= 2;

                }

                this.moveObjectTowards(this.level.playerIndex,
                                       this.level.objects[this.level.playerIndex].posX
                                       + this.level.objects[this.level.playerIndex].posX
                                       + this.level.objects[this.level.playerIndex].step,
                                       this.level.objects[this.level.playerIndex].posY);
            }
        }

        // Starting to fall without a jump (vy not 0 and no link) marks the player as jumping, so
        // landing in updatePhysics resets it.
        if (this.level.objects[this.level.playerIndex].vy != 0
                && !this.playerState.jumping
                && this.level.objects[this.level.playerIndex].link == -1) {
            this.playerState.jumping = true;
            this.setObjectState(this.level.playerIndex, this.level.objects[this.level.playerIndex].state);

        }

        if (!this.cameraLocked) {
            this.focusX = this.level.objects[this.level.playerIndex].posX;
            this.focusY = this.level.objects[this.level.playerIndex].posY
                          - (this.level.objects[this.level.playerIndex].height() >> 1);
        }

    }

    /**
     * sideDoorPending is cleared every frame and set again only while a -3 side-stage trigger is
     * touched, so key 2 works only while standing in it. Touch triggers fire in mode 1 and are
     * then spent, except -3 and -8, which keep firing while touched.
     */
    public void checkTouchTriggers() {
        this.sideDoorPending = false;

        if (this.level.objects[this.level.playerIndex].state > 0) {
            for (int trigger = 0; trigger < this.level.triggerCount; ++trigger) {
                if (this.level.triggers[trigger].active == 1
                        && GameUtil.collides(this.level.objects[this.level.playerIndex].getBox(0),
                                             this.level.triggers[trigger].hitBox) > 0
                        && this.checkLevelFlag(this.level.triggers[trigger].flags, 1)) {
                    // The touching player is the target when the trigger names no object by id.
                    int target = this.findTargetObject(this.level.triggers[trigger],
                                                       this.level.playerIndex, trigger);

                    this.runTriggerAction(this.level.triggers[trigger], target,
                                          trigger);

                    // A trigger's code doubles as a sound id here. For -3 doors it is also the
                    // next levelCode, and for -8 it is the id of the spawn trigger.
                    if (this.level.triggers[trigger].code > -1) {
                        SoundPlayer.playSound(this.level.triggers[trigger].code);
                    }

                    if (this.level.triggers[trigger].action != -3
                            && this.level.triggers[trigger].action != -8) {
                        this.level.triggers[trigger].active = 0;
                    }
                }
            }
        }

    }

    /**
     * Moves one object by its step toward a target and returns true while the target is not yet
     * reached. The step is split by each axis's share of the distance: step 4 with 6 px left in x
     * and 2 in y gives stepY = 2*4/8 = 1 and stepX = 3. tryMove limits each axis, and Math.max or
     * Math.min keeps it from passing the target. Gravity objects move only in x and count as
     * arrived once x matches.
     */
    public boolean moveObjectTowards(int index, int targetX, int targetY) {
        if (this.level.objects[index].posX == targetX && this.level.objects[index].posY == targetY) {
            return false;
        }
        this.moveBox = this.level.objects[index].getBox(0);

        if (this.level.objects[index].posX == targetX) {
            this.stepY = this.level.objects[index].step;
            this.stepX = 0;
        } else if (this.level.objects[index].posY == targetY) {
            this.stepX = this.level.objects[index].step;
            this.stepY = 0;
        } else {
            // split the step between the axes in proportion to the remaining distance
            this.stepY = Math.abs(targetY - this.level.objects[index].posY)
                           * this.level.objects[index].step
                           / (Math.abs(targetX - this.level.objects[index].posX)
                              + Math.abs(targetY - this.level.objects[index].posY));

            this.stepX = this.level.objects[index].step - this.stepY;
        }

        this.previousPos = this.level.objects[index].posX;

        if (this.level.objects[index].posX > targetX) {
            // Turning re-runs setObjectState so the animation matches the new dir.
            if (this.level.objects[index].dir != 3) {
                this.level.objects[index].dir = 3;
                this.setObjectState(index, this.level.objects[index].state);

            }

            this.level.objects[index].posX = Math.max(targetX,
                                                      this.level.objects[index].posX - this.level.tryMove(this.moveBox,
                                                              3, this.stepX));

            // The player is kept at least half its width inside minX. On the larger-x side the
            // limit is maxX + 128, which under the normal bounds is the level's pixel width.
            if (index == this.level.playerIndex) {
                this.level.objects[index].posX = Math.max(this.level.objects[index].posX,
                                                          this.minX
                                                          + (this.level.objects[index].width() >> 1));
            }

        } else if (this.level.objects[index].posX < targetX) {
            if (this.level.objects[index].dir != 1) {
                this.level.objects[index].dir = 1;
                this.setObjectState(index, this.level.objects[index].state);

            }

            this.level.objects[index].posX = Math.min(targetX,
                                                      this.level.objects[index].posX + this.level.tryMove(this.moveBox,
                                                              1, this.stepX));

            if (index == this.level.playerIndex) {
                this.level.objects[index].posX = Math.min(this.level.objects[index].posX,
                                                          this.maxX + 128
                                                          - (this.level.objects[index].width() >> 1));

            }
        }

        // Whatever handleStandOn linked with this object, unless it is of type 5, moves by the
        // same x delta.
        if (this.level.objects[index].link > -1
                && this.level.objects[this.level.objects[index].link].type != 5) {
            this.level.objects[this.level.objects[index].link].posX += this.level.objects[index].posX
                    - this.previousPos;
        }

        // Only objects without gravity move in y here; gravity objects get their y from
        // updatePhysics. The player's y is kept between minY + height and maxY.
        if (!this.level.objects[index].gravity) {
            this.previousPos = this.level.objects[index].posY;

            if (this.level.objects[index].posY > targetY) {
                this.level.objects[index].posY = Math.max(targetY,
                                                          this.level.objects[index].posY - this.level.tryMove(this.moveBox,
                                                                  0, this.stepY));

                if (index == this.level.playerIndex) {
                    this.level.objects[index].posY = Math.max(this.level.objects[index].posY,
                                                              this.minY
                                                              + this.level.objects[index].height());

                }

            } else if (this.level.objects[index].posY < targetY) {

                this.level.objects[index].posY = Math.min(targetY,
                                                          this.level.objects[index].posY + this.level.tryMove(this.moveBox,
                                                                  2, this.stepY));

                if (index == this.level.playerIndex) {
                    this.level.objects[index].posY = Math.min(this.level.objects[index].posY,
                                                              this.maxY);

                }
            }

            if (this.level.objects[index].link > -1
                    && this.level.objects[this.level.objects[index].link].type != 5) {
                this.level.objects[this.level.objects[index].link].posY += this.level.objects[index].posY
                        - this.previousPos;
            }
        }

        if (this.level.objects[index].posX == targetX
                && (this.level.objects[index].gravity
                    || this.level.objects[index].posY == targetY)) {
            return false;
        }

        return true;
    }

    /**
     * Flips a direction: 0 and 2 swap, and 1 and 3 swap.
     */
    public int reverseDirection(int direction) {
        if (direction < 2) {
            direction += 2;

        } else {
            direction -= 2;
        }

        return direction;
    }

    /**
     * AI movement runs first, then shots spawn from the moved positions, then collisions are
     * checked between the lists.
     */
    public void updateAllObjects() {
        this.updateAiBehaviours();
        this.updateShooters();
        this.resolveCollisions();
    }

    /**
     * Moves each active non-player object by its ai code, then sets its visibility from whether
     * its box meets the view. ai 1 follows a waypoint path with hold times, 2 wanders near homeX,
     * 4 jumps straight between waypoints, and 35 drops 25 px a frame. Codes 3, 5 to 11, 15, 16 and
     * 25 to 32 fly in straight lines. Those fliers are removed once off the view, with state 0 set
     * directly and no death effect.
     */
    public void updateAiBehaviours() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int column = 0; column < this.level.columnCounts[layer]; ++column) {
                for (int slot = 0; slot < this.activeCount[layer][column]; ++slot) {
                    int index = this.activeIndex[layer][column][slot];

                    if (this.level.objects[index].state > 0) {

                        if (index != this.level.playerIndex) {
                            if (this.level.objects[index].ai == 1) {
                                // Kind 2 moves only while its frame is 3 to 5; other kinds move
                                // every frame.
                                if (this.level.objects[index].kind != 2
                                        || this.level.objects[index].kind == 2
                                        && this.level.objects[index].frame > 2
                                        && this.level.objects[index].frame < 6) {
                                    // Kind 7 fires pattern 3 every 15th tick unless frozen. For a
                                    // non-player source spawnEffect gives that shot ai 8, which
                                    // moves down by step.
                                    if (this.level.objects[index].kind == 7
                                            && MainCanvas.frameTick % 15 == 0) {
                                        int[] box = this.level.objects[index].getBox(0);

                                        if (box != null
                                                && !this.level.objects[index].frozen) {
                                            this.spawnEffect(index, box[0], box[1], 3);
                                        }
                                    }

                                    // While holding at a waypoint, delay counts down. When it
                                    // reaches 0 the next waypoint is chosen, wrapping from
                                    // pathLength back to pathStart, and the object walks again in
                                    // state 3.
                                    if (this.level.objects[index].delay > 0) {
                                        this.level.objects[index].delay--;

                                        if (this.level.objects[index].delay == 0) {
                                            ++this.level.objects[index].pathIndex;

                                            if (this.level.objects[index].pathIndex == this.level.objects[index].pathLength) {
                                                this.level.objects[index].pathIndex = this.level.objects[index].pathStart;
                                            }

                                            this.setObjectState(index, (byte)3);
                                        }
                                    } else {
                                        if (this.level.objects[index].state != 3) {
                                            this.setObjectState(index, (byte)3);
                                        }

                                        // On arrival delay takes that waypoint's hold time. A hold
                                        // of 0 moves on at once; otherwise the object idles.
                                        if (!this.moveObjectTowards(index,
                                                                    this.level.objects[index].pathX[this.level.objects[index].pathIndex],
                                                                    this.level.objects[index].pathY[this.level.objects[index].pathIndex])) {
                                            this.level.objects[index].delay = this.level.objects[index].holdTimes[this.level.objects[index].pathIndex];

                                            if (this.level.objects[index].delay == 0) {
                                                ++this.level.objects[index].pathIndex;

                                                if (this.level.objects[index].pathIndex == this.level.objects[index].pathLength) {
                                                    this.level.objects[index].pathIndex = this.level.objects[index].pathStart;
                                                }
                                            } else {
                                                this.setObjectState(index,
                                                                    this.level.objects[index].idleState);
                                            }
                                        }
                                    }
                                }
                            } else if (this.level.objects[index].ai == 2) {
                                // Wanders only when already walking (state 3) or, when idle, on a
                                // 1-in-10 roll each frame. Beyond turnRange from homeX it turns
                                // back toward home. Inside the range, every 18 to 21 ticks (18 +
                                // index & 3) a 1-in-3 roll reverses it, and a 1-in-100 roll per
                                // frame stops it.
                                if (this.level.objects[index].state == 3
                                        || this.level.objects[index].state == 2
                                        && GameUtil.randomInt(10) == 0) {
                                    this.setObjectState(index, (byte)3);

                                    if (Math.abs(this.level.objects[index].posX
                                                 - this.level.objects[index].homeX) > this.level.objects[index].turnRange) {

                                        if (this.level.objects[index].posX
                                                - this.level.objects[index].homeX > this.level.objects[index].turnRange) {
                                            this.level.objects[index].dir = 3;
                                        } else {
                                            this.level.objects[index].dir = 1;
                                        }
                                    } else if (MainCanvas.frameTick % (18 + (index & 3))
                                               == 0 && GameUtil.randomInt(3) == 0) {

                                        this.level.objects[index].dir = (byte)this.reverseDirection(this.level.objects[index].dir);
                                    }

                                    switch (this.level.objects[index].dir) {
                                    case 0:
                                        this.moveObjectTowards(index,
                                                               this.level.objects[index].posX,
                                                               this.level.objects[index].posY
                                                               - this.level.objects[index].step);
                                        break;

                                    case 1:
                                        this.moveObjectTowards(index,
                                                               this.level.objects[index].posX
                                                               + this.level.objects[index].step,
                                                               this.level.objects[index].posY);
                                        break;

                                    case 2:
                                        this.moveObjectTowards(index,
                                                               this.level.objects[index].posX,
                                                               this.level.objects[index].posY
                                                               + this.level.objects[index].step);
                                        break;

                                    case 3:
                                        this.moveObjectTowards(index,
                                                               this.level.objects[index].posX
                                                               - this.level.objects[index].step,
                                                               this.level.objects[index].posY);
                                    }

                                    if (GameUtil.randomInt(100) == 0) {
                                        this.setObjectState(index, (byte)2);
                                    }
                                }
                            } else if (this.level.objects[index].ai == 3) {
                                // step * (2 - dir) gives +step for dir 1 and -step for dir 3.
                                this.level.objects[index].posX += this.level.objects[index].step * (2 - this.level.objects[index].dir);

                                if (this.level.objects[index].state == 1) {
                                    this.setObjectState(index, (byte)3);
                                }

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 4) {
                                // ai 4 jumps straight onto each waypoint, faces the way it jumped
                                // and idles for the hold time. It then counts down the same way ai
                                // 1 does.
                                if (this.level.objects[index].delay > 0) {
                                    this.level.objects[index].delay--;

                                    if (this.level.objects[index].delay == 0) {
                                        ++this.level.objects[index].pathIndex;

                                        if (this.level.objects[index].pathIndex == this.level.objects[index].pathLength) {
                                            this.level.objects[index].pathIndex = this.level.objects[index].pathStart;
                                        }
                                    }
                                } else {
                                    if (this.level.objects[index].posX
                                            < this.level.objects[index].pathX[this.level.objects[index].pathIndex]) {
                                        this.level.objects[index].dir = 1;
                                    } else if (this.level.objects[index].posX
                                               > this.level.objects[index].pathX[this.level.objects[index].pathIndex]) {
                                        this.level.objects[index].dir = 3;
                                    }

                                    this.level.objects[index].posX = this.level.objects[index].pathX[this.level.objects[index].pathIndex];

                                    this.level.objects[index].posY = this.level.objects[index].pathY[this.level.objects[index].pathIndex];

                                    this.setObjectState(index,
                                                        this.level.objects[index].idleState);

                                    this.level.objects[index].delay = this.level.objects[index].holdTimes[this.level.objects[index].pathIndex];

                                    if (this.level.objects[index].delay == 0) {
                                        ++this.level.objects[index].pathIndex;

                                        if (this.level.objects[index].pathIndex == this.level.objects[index].pathLength) {
                                            this.level.objects[index].pathIndex = this.level.objects[index].pathStart;
                                        }
                                    }
                                }
                            } else if (this.level.objects[index].ai == 5) {
                                this.level.objects[index].posX -= this.level.objects[index].step;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 6) {
                                this.level.objects[index].posX += this.level.objects[index].step * (2 - this.level.objects[index].dir);
                                this.level.objects[index].posY -= 2;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 7) {
                                this.level.objects[index].posX += this.level.objects[index].step * (2 - this.level.objects[index].dir);
                                this.level.objects[index].posY += 2;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 8) {
                                this.level.objects[index].posY += this.level.objects[index].step;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 9) {
                                this.level.objects[index].posY -= this.level.objects[index].step;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 10) {
                                this.level.objects[index].posY -= this.level.objects[index].step;
                                this.level.objects[index].posX -= 2;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 11) {
                                this.level.objects[index].posY -= this.level.objects[index].step;
                                this.level.objects[index].posX += 2;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 15) {
                                this.level.objects[index].posY += this.level.objects[index].speedY;
                                this.level.objects[index].posX -= this.level.objects[index].speedX;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 16) {
                                this.level.objects[index].posY -= this.level.objects[index].speedY;
                                this.level.objects[index].posX -= this.level.objects[index].speedX;

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai >= 25
                                       && this.level.objects[index].ai <= 32) {

                                // eight fixed flight directions
                                switch (this.level.objects[index].ai) {
                                case 25:
                                    this.level.objects[index].posY -= 2;
                                    this.level.objects[index].posX += 2;
                                    break;

                                case 26:
                                    this.level.objects[index].posY -= 3;
                                    break;

                                case 27:
                                    this.level.objects[index].posY -= 2;
                                    this.level.objects[index].posX -= 2;
                                    break;

                                case 28:
                                    this.level.objects[index].posX -= 3;
                                    break;

                                case 29:
                                    this.level.objects[index].posY += 2;
                                    this.level.objects[index].posX -= 2;
                                    break;

                                case 30:
                                    this.level.objects[index].posY += 3;
                                    break;

                                case 31:
                                    this.level.objects[index].posY += 2;
                                    this.level.objects[index].posX += 2;
                                    break;

                                case 32:
                                    this.level.objects[index].posX += 3;
                                }

                                if (GameUtil.collides(this.level.objects[index].getBox(0),
                                                      this.cameraPos) == 0) {
                                    this.level.objects[index].state = 0;
                                }
                            } else if (this.level.objects[index].ai == 35) {
                                // ai 35 is the falling pattern-30 shot: it drops 25 px a frame and
                                // is removed once posY reaches 250.
                                this.level.objects[index].posY += 25;

                                if (this.level.objects[index].posY >= 250) {
                                    this.level.objects[index].state = 0;
                                }
                            }
                        }

                        // On-screen objects are shown. Off-screen ones are hidden, except kind 8
                        // and kinds 69 and above, which keep their current visibility.
                        if (GameUtil.collides(this.level.objects[index].getBox(0),
                                              this.cameraPos) > 0) {
                            this.level.objects[index].visible = true;
                        } else if (this.level.objects[index].kind < 69
                                   && this.level.objects[index].kind != 8) {
                            this.level.objects[index].visible = false;
                        }
                    }
                }
            }
        }

    }

    /**
     * Spawns shots for visible objects in state 4, and for the player while chargeCount is above
     * 0. Armor-1 shooters other than kind 1 fire only on ticks divisible by 3. Kind 8 fires
     * pattern 5 during animation frames 33 to 35, the player every 9th tick, and others every 12th
     * tick. Kind 1 instead fires patterns 20 to 27 at animation frame 37, and pattern 30 every 6th
     * tick outside frames 30 to 45.
     */
    public void updateShooters() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int column = 0; column < this.level.columnCounts[layer]; ++column) {
                for (int slot = 0; slot < this.activeCount[layer][column]; ++slot) {
                    int index = this.activeIndex[layer][column][slot];

                    if (this.level.objects[index].visible && (this.level.objects[index].state
                            == 4 || index == this.level.playerIndex && this.playerState.chargeCount > 0)) {
                        int[] box;

                        if (this.level.objects[index].armor == 1
                                && MainCanvas.frameTick % 3 == 0 && this.level.objects[index].kind != 1) {
                            box = this.level.objects[index].getBox(0);

                            if (box != null
                                    && !this.level.objects[index].frozen) {

                                if (this.level.objects[index].kind == 8) {
                                    if (this.level.objects[index].frame > 32
                                            && this.level.objects[index].frame < 36) {
                                        this.spawnEffect(index, box[0], box[1], 5);
                                    }
                                } else if (index == this.level.playerIndex) {
                                    if (MainCanvas.frameTick % 9 == 0) {
                                        if (this.usingItem && this.playerState.locked) {
                                            // The player's shot pattern is 0 (at the box) when
                                            // holding the item and locked, and -2 otherwise.
                                            // spawnEffect gives an unlocked player's -2 shot ai 3,
                                            // a horizontal shot, and a locked player's shots ai 9
                                            // (upward) without the item and 9 plus pattern with
                                            // it.
                                            this.spawnEffect(index, box[0], box[1], 0);
                                        } else {
                                            this.spawnEffect(index, box[0], box[1], -2);
                                        }

                                        // A shot with itemCode 62 costs one heart and restores the
                                        // itemCode kept in savedItemCode, so each use of key 11
                                        // yields one such shot.
                                        if (this.level.objects[this.level.playerIndex].itemCode == 62) {
                                            --this.hearts;

                                            this.level.objects[this.level.playerIndex].setKind(this.savedItemCode);
                                        } else if (this.usingItem) {
                                            // The item adds patterns 1 and 2. For an unlocked
                                            // player they become ai 6 and 7, rising and falling
                                            // diagonals; while locked they become ai 10 and 11,
                                            // which rise while drifting sideways.
                                            this.spawnEffect(index, box[0], box[1], 1);
                                            this.spawnEffect(index, box[0], box[1], 2);
                                        }
                                    }
                                } else if (MainCanvas.frameTick % 12 == 0) {
                                    this.spawnEffect(index, box[0], box[1], -2);
                                }
                            }
                        }

                        if (this.level.objects[index].armor == 1
                                && this.level.objects[index].kind == 1) {
                            if (this.level.objects[index].frame == 37) {
                                box = this.level.objects[index].getBox(0);

                                // Patterns 20 to 27 become ai 25 to 32, the eight fixed flight
                                // directions.
                                for (int shot = 0; shot < 8; ++shot) {
                                    this.spawnEffect(index, box[0], box[1], shot + 20);
                                }
                            } else if (this.level.objects[index].frame < 30
                                       || this.level.objects[index].frame > 45) {
                                if (MainCanvas.frameTick % 6 == 0) {
                                    box = this.level.objects[index].getBox(0);
                                    // Pattern 30 starts at y -40 with x at 280 plus
                                    // GameUtil.randomInt(180), and falls as ai 35.
                                    this.spawnEffect(index, box[0], box[1], 30);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Tests each unordered pair of active objects within one layer once: the inner loops start at
     * the same column and take only later slots in it. Both objects must be in states 1 to 4.
     * getCollisionResult then decides which one acts on the other, and pairs that give 0 are
     * skipped. Objects on different layers are never tested.
     */
    public void resolveCollisions() {
        for (int layer = 0; layer < this.level.layerCount; ++layer) {
            for (int column = 0; column < this.level.columnCounts[layer]; ++column) {
                for (int slot = 0; slot < this.activeCount[layer][column]; ++slot) {
                    int index = this.activeIndex[layer][column][slot];

                    if (this.level.objects[index].state > 0 && this.level.objects[index].state < 5) {

                        for (int otherColumn = column; otherColumn < this.level.columnCounts[layer];
                                ++otherColumn) {
                            for (int otherSlot = 0; otherSlot < this.activeCount[layer][otherColumn];
                                    ++otherSlot) {
                                if (otherColumn != column || otherSlot > slot) {

                                    int other = this.activeIndex[layer][otherColumn][otherSlot];

                                    if (this.level.objects[other].state > 0
                                            && this.level.objects[other].state < 5) {

                                        byte result = this.getCollisionResult(this.level.objects[index].type,
                                                                              this.level.objects[other].type);

                                        if (result > 0) {
                                            this.handleOverlap(index, other);
                                        } else if (result < 0) {
                                            this.handleOverlap(other, index);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * When the full boxes (getBox(0)) overlap, the actor stands on or touches the other; once they
     * separate, a link the other held to this actor is cleared. Damage uses the second boxes
     * (getBox(1)). A type-6 object with parentKind 0 hurts a type-1 actor, and a type-7 object
     * hurts a type-0 actor, each by minus its pushBack minus its power.
     */
    public void handleOverlap(int actor, int other) {
        if (GameUtil.collides(this.level.objects[actor].getBox(0),
                              this.level.objects[other].getBox(0)) > 0) {
            this.handleStandOn(actor, other);

        } else if (this.level.objects[other].link == actor) {

            this.level.objects[other].link = -1;
        }

        if (this.level.objects[other].parentKind == 0
                && this.level.objects[other].type == 6
                && this.level.objects[actor].type == 1) {
            if (GameUtil.collides(this.level.objects[other].getBox(1),
                                  this.level.objects[actor].getBox(1)) > 0) {

                this.applyDamage(actor, other, -this.level.objects[other].pushBack
                                 - this.level.objects[other].power);
            }
        } else if (this.level.objects[actor].type == 0
                   && this.level.objects[other].type == 7
                   && GameUtil.collides(this.level.objects[other].getBox(1),
                                        this.level.objects[actor].getBox(1)) > 0) {
            this.applyDamage(actor, other, -this.level.objects[other].pushBack
                             - this.level.objects[other].power);
        }

    }

    /**
     * For a solid other (solidFlags bit 1, type below 6) the actor lands on top when actor.prevY -
     * prevVy is not greater than the other's prevY. Example: prevY 190 falling with prevVy 12
     * gives 178, which lands on an other at prevY 184. Landing puts the actor's feet at the
     * other's top (posY 200 with height 16 gives 184), stops vy, links the two and ends a player
     * jump. Then the other's hurt is applied, its touch trigger runs, and a type-3 other is
     * removed.
     */
    public void handleStandOn(int actor, int other) {
        if ((this.level.objects[other].solidFlags & 1) == 1 && this.level.objects[other].type < 6) {
            if (this.level.objects[actor].prevY - this.level.objects[actor].prevVy <= this.level.objects[other].prevY) {
                this.level.objects[actor].prevY = this.level.objects[actor].posY = this.level.objects[other].posY
                                                  - this.level.objects[other].height();

                this.level.objects[actor].vy = 0;
                this.level.objects[other].link = actor;
                this.level.objects[actor].link = other;

                if (actor == this.level.playerIndex && this.playerState.jumpDir > 0) {

                    this.playerState.jumpDir = 0;
                    this.playerState.jumping = false;
                    this.setObjectState(actor, (byte)2);
                }
            } else if (this.level.objects[other].link == actor) {

                this.level.objects[other].link = -1;
            }
        }

        if (this.level.objects[other].hurt != 0) {
            this.applyDamage(actor, other, this.level.objects[other].hurt);

        }

        this.applyObjectTrigger(actor, other);

        if (this.level.objects[other].type == 3) {
            this.setObjectState(other, (byte)0);
        }

    }

    /**
     * Runs the owner's trigger in touch mode (1), aimed at the object it names by id, or at the
     * actor otherwise.
     */
    public void applyObjectTrigger(int actor, int owner) {
        if (!this.checkLevelFlag(this.level.objects[owner].trigger.flags,
                                 1)) {
            return;
        }
        int target = this.findTargetObject(this.level.objects[owner].trigger,
                                           actor, owner);

        this.runTriggerAction(this.level.objects[owner].trigger, target, owner);
    }

    /**
     * Fills an effect slot after the level objects with a shot from source and returns the slot.
     * The search stops at objectCount + 39, and that last slot is used whether or not it is free.
     * pattern picks the item: 30 and up gives kind 75, 10 to 29 kind 73, and below 10 the source's
     * itemCode, where 61 is first changed to 60 on the source. pattern also sets the start point
     * for each source and the ai.
     */
    public int spawnEffect(int source, int x, int y, int pattern) {
        int slot = this.level.objectCount;

        while (this.level.objects[slot].state > 0) {

            ++slot;

            if (slot >= this.level.objectCount + 40 - 1) {
                break;
            }
        }

        if (pattern >= 30) {
            this.level.objects[slot].setItem((short)75);

        } else if (pattern > 19) {
            this.level.objects[slot].setItem((short)73);

        } else if (pattern > 9) {
            this.level.objects[slot].setItem((short)73);

        } else {
            if (this.level.objects[source].itemCode == 61) {
                this.level.objects[source].itemCode = 60;
            }

            this.level.objects[slot].setItem(this.level.objects[source].itemCode);

        }

        this.level.objects[slot].type = this.level.typeOf(this.level.objects[slot].kind);

        this.level.objects[slot].step = this.level.objects[source].baseStep;

        // Player shots spawn ahead of the box, width + 5 to the right or 20 to the left and 15
        // down. While locked they spawn at the box origin.
        if (this.level.objects[source].type == 0) {

            if (!this.playerState.locked) {
                if (this.level.objects[source].dir == 1) {
                    this.level.objects[slot].posX = x
                                                    + this.level.objects[source].width() + 5;
                } else {
                    this.level.objects[slot].posX = x - 20;
                }

                this.level.objects[slot].posY = y + 15;

            } else {
                this.level.objects[slot].posX = x;
                this.level.objects[slot].posY = y;
            }

        } else if (this.level.objects[source].kind == 8) {

            switch (pattern) {
            case 5:
                this.level.objects[slot].posX = x - 19;
                this.level.objects[slot].posY = y - 63;
                break;

            default:
                break;
            }
        } else if (this.level.objects[source].kind == 1) {
            if (pattern == 30) {
                this.level.objects[slot].posX = 280 + GameUtil.randomInt(180);
                this.level.objects[slot].posY = -40;
            } else {
                this.level.objects[slot].posX = x;
                this.level.objects[slot].posY = y + 28;
            }
        } else {
            if (this.level.objects[source].dir == 1) {
                this.level.objects[slot].posX = x
                                                + this.level.objects[source].width() + 5;
            } else {
                this.level.objects[slot].posX = x - 10;
            }

            this.level.objects[slot].posY = y + 18;
        }

        // Power follows the source's itemCode: 60 and 61 give 10, 62 gives 40, and 71 to 75 give
        // 1. Any other code keeps whatever setItem left.
        this.level.objects[slot].parentKind = (byte)this.level.objects[source].kind;
        switch (this.level.objects[source].itemCode) {
        case 60:
            this.level.objects[slot].power = 10;
            break;

        case 61:
            this.level.objects[slot].power = 10;
            break;

        case 62:
            this.level.objects[slot].power = 40;
            break;

        case 71:
            this.level.objects[slot].power = 1;
            break;

        case 72:
            this.level.objects[slot].power = 1;
            break;

        case 73:
            this.level.objects[slot].power = 1;
            break;

        case 74:
            this.level.objects[slot].power = 1;
            break;

        case 75:
            this.level.objects[slot].power = 1;
        }

        this.level.objects[slot].layer = this.level.objects[source].layer;
        this.level.objects[slot].cell = this.level.objects[source].cell;
        this.level.objects[slot].dir = this.level.objects[source].dir;
        this.level.objects[slot].visible = true;
        this.level.objects[slot].gravity = false;
        this.level.objects[slot].state = 4;

        // The ai comes from the pattern. An unlocked player gets 3 without the item and 5 +
        // pattern with it. A locked player gets 9 + pattern with the item and 9 without. Any other
        // source gets 5 + pattern, so pattern 3 gives ai 8, which moves down by step.
        if (!this.playerState.locked && this.level.objects[source].type == 0) {
            if (!this.usingItem) {
                this.level.objects[slot].ai = 3;

            } else {
                this.level.objects[slot].ai = (byte)(5 + pattern);

            }
        } else if (this.playerState.locked && this.level.objects[source].type == 0) {
            if (this.usingItem) {
                this.level.objects[slot].ai = (byte)(9 + pattern);
            } else {
                this.level.objects[slot].ai = 9;

            }
        } else {
            this.level.objects[slot].ai = (byte)(5 + pattern);

        }

        // The shot's trigger carries action -6, targetId -2 and an actionValue of minus the
        // source's pushBack and power.
        this.level.objects[slot].trigger.action = -6;
        this.level.objects[slot].trigger.targetId = -2;
        this.level.objects[slot].trigger.actionValue = -this.level.objects[source].pushBack
                - this.level.objects[source].power;

        this.level.objects[slot].fixed = this.level.objects[source].fixed;

        this.setObjectState(slot, (byte)4);
        return slot;
    }

    /**
     * Trigger flags hold a mode in the low two bits and a required-flag mask above them. The mode
     * must match the caller's: 0 runs on a flag change (enableFlagBit), 1 on touch
     * (checkTouchTriggers, applyObjectTrigger) and 2 on death (applyDamage). Every bit of the mask
     * must also be set in flagMask. For flags 21 the mode is 1 and the mask is 5, so flags 1 and 3
     * must both have been enabled. A mask of 0 passes whenever the mode matches.
     */
    public boolean checkLevelFlag(int flags, int mode) {
        if ((flags & 3) != mode) {
            return false;
        }
        if ((flags >>> 2 & flagMask) == flags >>> 2) {
            return true;

        }
        return false;
    }

    /**
     * Ids -1, -2 and -3, and an id that no level object has, all return fallback. Otherwise it
     * returns the first level object with that id; effect slots are not searched.
     */
    public int findTargetObject(ObjectTrigger trigger, int fallback, int owner) {
        if (trigger.targetId == -1) {
            return fallback;

        }
        if (trigger.targetId == -2) {
            return fallback;

        }
        if (trigger.targetId == -3) {
            return fallback;

        }
        for (int index = 0; index < this.level.objectCount; ++index) {
            if (this.level.objects[index].id == trigger.targetId) {

                return index;

            }
        }

        return fallback;
    }

    /**
        Trigger actions:
        -15 = stop the looping sound and play a sound   -13 = set AI   -12 = play music
        -11 = play sound   -10 = normal camera   -9 = lock camera
        -8 = damage and move back to the linked spawn trigger   -7 = give item
        -6 = pick up a life or health   -5 = toggle gravity   -4 = set object state
        -3 = change level   -2 = game over   -1 = nothing   1..30 = set a flag bit
     */
    public void runTriggerAction(ObjectTrigger trigger, int target, int owner) {
        switch (trigger.action) {
        case -15:
            SoundPlayer.stopLoop();
            SoundPlayer.playSound(trigger.code);
            break;

        case -13:
            this.level.objects[target].ai = (byte)trigger.actionValue;
            break;

        case -12:
            SoundPlayer.playMusic(trigger.actionValue);
            break;

        case -11:
            SoundPlayer.playSound(trigger.actionValue);
            break;

        // -10 restores the bounds that resetCamera uses and the normal x anchors, leaving
        // anchorYUpper and anchorYLower as they are.
        case -10:
            this.cameraLocked = false;
            this.anchorXFacingLeft = 85;
            this.anchorXFacingRight = 42;
            this.maxX = (this.level.widthTiles << this.level.tileShiftX) - 128;

            this.maxY = (this.level.heightTiles << this.level.tileShiftY) - 128;

            this.minX = 0;
            this.minY = 0;
            break;

        // -9 pins the view. maxX, maxY and minY become the current view, both x anchors become 64
        // (the middle of the view), and minX = 128 - 2*(player x - viewX). With viewX 400 and the
        // player at 450, minX is 28.
        case -9:
            this.cameraLocked = true;
            this.anchorXFacingLeft = 64;
            this.anchorXFacingRight = 64;
            this.maxX = this.viewX;
            this.maxY = this.viewY;
            this.minX = 128
                        - (this.level.objects[this.level.playerIndex].posX - this.viewX
                           << 1);

            this.minY = this.viewY;
            break;

        // -8 hurts the target. Then, if the player is still alive, it moves the target to the
        // spawnX and spawnY of the trigger whose id equals this trigger's code. Here owner must
        // index level.triggers.
        case -8:
            if (this.level.objects[this.level.playerIndex].hp > 0) {

                this.applyDamage(target, owner, trigger.actionValue);
            }

            if (this.level.objects[this.level.playerIndex].hp > 0) {

                for (int spawn = 0; spawn < this.level.triggerCount; ++spawn) {
                    if (this.level.triggers[spawn].id == this.level.triggers[owner].code) {

                        this.level.objects[target].posX = this.level.triggers[spawn].spawnX;

                        this.level.objects[target].posY = this.level.triggers[spawn].spawnY;

                        break;

                    }
                }
            }
            break;

        // -7 affects only the player as target. actionValue 61 turns on usingItem and 20 adds 10
        // hearts. Any other value gives the player the owner's itemCode, or its kind when itemCode
        // is -1, along with pushBack from the owner's power, its armor and its baseStep.
        case -7:
            if (target == this.level.playerIndex) {
                if (trigger.actionValue == 61) {
                    this.usingItem = true;

                } else if (trigger.actionValue == 20) {
                    this.hearts += 10;

                } else {
                    if (this.level.objects[owner].itemCode == -1) {
                        this.level.objects[target].setKind(this.level.objects[owner].kind);

                    } else {
                        this.level.objects[target].setKind(this.level.objects[owner].itemCode);

                    }

                    this.level.objects[target].pushBack = this.level.objects[owner].power;

                    this.level.objects[target].armor = this.level.objects[owner].armor;

                    this.level.objects[target].baseStep = this.level.objects[owner].baseStep;
                }
            }
            break;

        // -6: kind 13 gives a life, and anything else gives 1 hp up to 5. The owner is removed in
        // both cases.
        case -6:
            if (this.level.objects[owner].kind == 13) {

                ++this.maxLives;
            } else if (this.level.objects[this.level.playerIndex].hp < 5) {

                this.level.objects[this.level.playerIndex].hp++;
            }

            this.setObjectState(owner, (byte)0);
            break;

        case -5:
            this.level.objects[target].gravity = !this.level.objects[target].gravity;
            break;

        case -4:
            this.setObjectState(target, (byte)trigger.actionValue);
            break;

        case -3:
            // Side-stage doors wait for key 2 (handleActionKey). Any other door loads at once,
            // carrying hp through savedHp.
            if (!this.level.triggers[owner].levelName.equals("LV1_2_1")
                    && !this.level.triggers[owner].levelName.equals("LV2_3_1")
                    && !this.level.triggers[owner].levelName.equals("LV3_3_1")
                    && !this.level.triggers[owner].levelName.equals("LV4_3_1")) {

                this.savedHp = this.level.objects[this.level.playerIndex].hp;

                this.levelName = this.level.triggers[owner].levelName;

                levelCode = this.level.triggers[owner].code;

                this.nextState = STATE_LOAD;
                // Bit 0 of flags is the touch-mode bit. It is set for doors run by
                // checkTouchTriggers (mode 1) and clear for doors run by a flag change (mode 0) or
                // a death (mode 2). Only the latter set continuing and give the player itemCode +
                // 1 and power + 16, once until play starts again.
                if (!this.continuing && (trigger.flags & 1) == 0) {
                    this.continuing = true;
                    this.level.objects[this.level.playerIndex].itemCode++;
                    this.level.objects[this.level.playerIndex].power += 16;
                }
            } else {
                this.pendingAction = trigger;
                this.sideDoorPending = true;
                this.sideDoorIndex = owner;
            }
            break;

        case -2:
            this.nextState = STATE_GAME_OVER;
            break;

        case -1:
            return;

        // Any other action value enables a flag bit; enableFlagBit ignores values outside 1 to 30.
        default:
            this.enableFlagBit((byte)trigger.action);
        }

    }

    /**
     * Sets bit flag-1, then runs every level object trigger and level trigger in mode 0 whose mask
     * is now met. These triggers are not marked spent, so each later call runs them again, and one
     * whose action is another flag bit repeats this scan. Their target falls back to -1 when no id
     * matches.
     */
    public void enableFlagBit(byte flag) {
        if (flag > 0 && flag < 31) {
            flagMask |= 1 << flag - 1;

            for (int index = 0; index < this.level.objectCount; ++index) {
                if (this.checkLevelFlag(this.level.objects[index].trigger.flags,
                                        0)) {
                    int target = this.findTargetObject(this.level.objects[index].trigger,
                                                       -1, index);

                    this.runTriggerAction(this.level.objects[index].trigger,
                                          target, index);
                }
            }

            for (int trigger = 0; trigger < this.level.triggerCount; ++trigger) {
                if (this.checkLevelFlag(this.level.triggers[trigger].flags, 0)) {
                    int target = this.findTargetObject(this.level.triggers[trigger],
                                                       -1, trigger);

                    this.runTriggerAction(this.level.triggers[trigger], target, trigger);
                }
            }

        }
    }

    /**
     * Flag 1 lasts one frame, because bit 0 is cleared at the start of each call. While the camera
     * is locked and the window holds no live type-1 object, flag 1 is raised through
     * runTriggerAction, firing every mode-0 trigger that needs it. This repeats every frame until
     * the camera is unlocked, for example by trigger -10.
     */
    public void checkLevelClear() {
        if ((flagMask & 1) != 0) {
            flagMask &= -2;
        }

        if (this.cameraLocked) {
            boolean cleared = true;

            for (int index = this.firstActive; index <= this.lastActive; ++index) {
                if (this.level.objects[index].type == 1
                        && this.level.objects[index].state > 0) {

                    cleared = false;
                    break;
                }
            }

            if (cleared) {
                ObjectTrigger trigger = new ObjectTrigger();
                trigger.action = 1;
                this.runTriggerAction(trigger, -1, -1);

            }
        }
    }

    /**
     * Adds amount to the victim's hp, clamped to 0..maxHp, so a negative amount is damage. An hp
     * of -1 marks an object that takes no damage. The player ignores damage while invulnTimer runs
     * but still accepts healing. Example: player hp 5 and amount -12 give 0 and death, leaving
     * particle 81 for 11 ticks at the player's middle; a hit that leaves hp gives 10 frames of
     * invulnerability.
     */
    public void applyDamage(int victim, int source, int amount) {
        if (this.level.objects[victim].hp != -1) {
            if (victim != this.level.playerIndex || this.playerState.invulnTimer == 0
                    || amount > 0) {
                this.level.objects[victim].hp = Math.max(0, Math.min(this.level.objects[victim].maxHp,
                                                         this.level.objects[victim].hp + amount));

                if (amount < 0) {
                    if (victim == this.level.playerIndex) {
                        if (this.level.objects[victim].hp > 0) {
                            this.playerState.invulnTimer = 10;

                        } else {

                            this.setObjectState(victim, (byte)0);

                            this.spawnParticle((short)81, 11,
                                               this.level.objects[victim].posX,
                                               this.level.objects[victim].posY
                                               - (this.level.objects[victim].height() >> 1));

                        }
                    } else {
                        // Any damage to a non-player restarts the 50-frame combo window.
                        this.playerState.comboTimer = 50;

                        if (this.level.objects[victim].hp == 0) {
                            // A kill counts toward its dropType tally for the results.
                            switch (this.level.objects[victim].dropType) {
                            case 1:
                                ++this.typeOneCount;
                                break;

                            case 2:
                                ++this.typeTwoCount;
                                break;

                            case 3:
                                ++this.typeThreeCount;
                                break;

                            case 4:
                                ++this.typeFourCount;
                            }

                            // Defeating kind 8 loads LV3_2 with the loading message shown again
                            // and carries the player's hp through savedHp. Defeating kind 1
                            // goes to the game-over fade.
                            if (this.level.objects[victim].kind == 8) {
                                this.levelName = "LV3_2";
                                levelCode = 0;
                                this.loadingShown = false;
                                this.savedHp = this.level.objects[this.level.playerIndex].hp;

                                this.nextState = STATE_LOAD;
                            } else if (this.level.objects[victim].kind == 1) {

                                this.nextState = STATE_GAME_OVER;
                            }

                            // The death trigger runs in mode 2, after the victim is removed.
                            this.setObjectState(victim, (byte)0);

                            if (this.level.objects[victim].trigger.action != -1
                                    && this.checkLevelFlag(this.level.objects[victim].trigger.flags,
                                                           2)) {
                                int target = this.findTargetObject(this.level.objects[victim].trigger,
                                                                   -1, victim);

                                this.runTriggerAction(this.level.objects[victim].trigger,
                                                      target, victim);
                            }
                        }
                    }

                    // Damage to a non-player leaves hit particle 80 at its body's middle. For kind
                    // 1 it is shifted 40 left and 10 down, and for kind 8 10 left and 40 up.
                    if (victim != this.level.playerIndex) {
                        if (this.level.objects[victim].kind != 8) {
                            this.spawnParticle((short)80, 16,
                                               this.level.objects[victim].kind == 1 ? this.level.objects[victim].posX
                                               - 40 : this.level.objects[victim].posX,
                                               this.level.objects[victim].kind == 1 ? this.level.objects[victim].posY
                                               - (this.level.objects[victim].height()
                                                  >> 1)
                                               + 10
                                               : this.level.objects[victim].posY
                                               - (this.level.objects[victim].height()
                                                  >> 1));
                        } else {

                            this.spawnParticle((short)80, 16,
                                               this.level.objects[victim].posX - 10,
                                               this.level.objects[victim].posY
                                               - (this.level.objects[victim].height() >> 1)
                                               - 40);
                        }
                    }
                }

                // A moving shot (type 6 or 7, not fixed, not kind 74) is removed after it hits,
                // even when the amount heals.
                if ((this.level.objects[source].type == 6
                        || this.level.objects[source].type == 7)
                        && !this.level.objects[source].fixed
                        && this.level.objects[source].kind != 74) {
                    this.setObjectState(source, (byte)0);

                }
            }
        }

    }

    /**
     * Takes the first free slot of the 20; with none free no particle is spawned.
     */
    public void spawnParticle(short kind, int duration, int x,
                              int y) {
        int slot = 0;

        // The loop stops at the first slot with state 0, or at 20, which means no slot was free.
        while (this.level.particles[slot].state != 0 && ++slot != 20) {
            ;
        }

        if (slot < 20) {
            this.level.particles[slot].spawn(kind, duration, x, y);
        }
    }

    /**
     * Decides which of two types acts on the other: 1 means typeA acts, -1 means typeB acts, and 0
     * skips the pair. Pairs listed under both types get opposite signs, so (0,1) gives 1 and (1,0)
     * gives -1, and the type-0 object acts either way. Type 5 is never the actor when paired with
     * another type.
     */
    public byte getCollisionResult(short typeA, short typeB) {

        if (typeA == 0) {
            if (typeB == 1 || typeB == 2 || typeB == 3 || typeB == 4
                    || typeB == 5 || typeB == 7 || typeB == 9) {
                return 1;
            }
        } else if (typeA == 1) {

            if (typeB == 0) {
                return -1;

            }
            if (typeB == 5 || typeB == 6) {
                return 1;

            }
        } else if (typeA == 2) {

            if (typeB == 5) {
                return 1;

            }
            if (typeB == 0) {
                return -1;

            }
        } else if (typeA == 3 || typeA == 4) {

            if (typeB == 5) {
                return 1;

            }
            if (typeB == 0) {
                return -1;

            }
        } else if (typeA == 5) {

            if (typeB == 0 || typeB == 1 || typeB == 2 || typeB == 3
                    || typeB == 4 || typeB == 5 || typeB == 7 || typeB == 6) {
                return -1;

            }
        } else if (typeA == 6) {

            if (typeB == 5) {
                return 1;

            }
            if (typeB == 1) {
                return -1;

            }
        } else if (typeA == 7) {

            if (typeB == 5) {
                return 1;

            }
            if (typeB == 6) {
                return -1;

            }
        } else if (typeA == 9
                   && typeB == 6) {
            return -1;
        }

        return 0;
    }

    /**
     * Draws at (x, y) with the TOP|LEFT anchor (20). A null image is skipped, so nothing is drawn
     * for it.
     */
    public void drawImageAt(Image image, Graphics graphics, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, 20);

        }
    }
}
