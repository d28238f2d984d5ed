/*
 * Holds one animated game object: its position, its state and many gameplay fields, plus indexes
 * into a shared SpriteSet that supplies animations, frame timings, boxes and drawing. Most methods
 * read spriteSet, so setSpriteSet must come first. reset places the sprite at homeX, baseY and
 * picks its animation from idleState and dir. Each update advances tick, derives frame from
 * ticksPerFrame, and ends or loops the animation by state and type. draw paints the current frame
 * relative to a camera. Several branches read GameScreen.playerState and GameScreen.flagMask.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    /**
     * Shared animation data; spriteIndex, sequenceIndex and linkedSprite are indexes into it.
     */
    SpriteSet spriteSet;
    protected int spriteIndex;
    protected int sequenceIndex;
    /**
     * Reused x, y, width, height buffer that getBox and computeLinkedBounds overwrite and return,
     * so a caller must copy it before the next call.
     */
    protected int[] boundingBox;
    private int otherSequence;

    public int posX;
    public int posY;
    public int hp;
    public byte state;
    public byte lastState;
    public byte direction;
    public short tick;
    public short ticksPerFrame;
    public int frameCount;
    public short frame;
    public int animId;
    public short kind;
    public boolean locked;
    public byte type;
    public byte dir;
    public boolean visible;
    public byte group;
    public byte layer;
    public byte priority;
    public short delay;
    public int link;
    public int homeX;
    public int baseY;
    public int nextAnimId;
    public byte initialDir;
    public byte idleState;
    public int cell;
    public int baseCell;
    public byte ai;
    public short counter;
    public byte step;
    public byte alignment;
    public short itemCode;
    public int linkedSprite;
    public short power;
    public byte turns;
    public boolean frozen;
    public byte speedX;
    public byte speedY;
    public short cooldown;
    public int id;
    public int lockTimer;
    public ObjectTrigger trigger;
    public int angle;
    public boolean wasHit;
    public int hitWidth;
    public int score;
    public int pushBack;
    public int vy;
    public byte stunned;
    public int lastSequence;
    public int[] pathX;
    public int[] pathY;
    public byte[] holdTimes;
    public byte drawPriority;
    public byte targetIndex;
    public boolean invincible;
    public int prevX;
    public int prevY;
    public int prevVy;
    public int pathIndex;
    public int pathStart;
    public int pathLength;
    public byte baseStep;
    public boolean gravity;
    public boolean fixed;
    public byte armor;
    public byte parentKind;
    public byte dropType;
    public int hurt;
    public int solidFlags;
    public int mirror;
    public int maxHp;
    public int turnRange;

    /**
     * link, cell, baseCell, ai, itemCode, linkedSprite, initialDir, lastSequence, targetIndex and
     * drawPriority start at -1, and step starts at 10; kind is kept as given.
     */
    public Sprite(short kind) {
        this.kind = kind;
        invincible = false;
        targetIndex = -1;
        drawPriority = -1;
        tick = 0;
        frame = 0;
        locked = false;
        visible = true;
        group = 0;
        link = -1;
        lastState = 0;
        direction = 0;
        idleState = 0;
        initialDir = -1;
        baseCell = -1;
        cell = -1;
        delay = 0;
        speedX = 0;
        speedY = 0;
        cooldown = 0;
        ai = -1;
        counter = 0;
        step = 10;
        itemCode = -1;
        linkedSprite = -1;
        turns = 0;
        power = 0;
        frozen = false;
        wasHit = false;
        priority = 0;
        angle = 0;
        pushBack = 0;
        stunned = 0;
        trigger = new ObjectTrigger();
        lastSequence = -1;
        boundingBox = new int[4];
    }

    /**
     * Drops the SpriteSet and arrays, so getBox, draw and the other spriteSet users must not run
     * afterwards.
     */
    public void release() {
        spriteSet = null;
        boundingBox = null;
        pathX = null;
        pathY = null;
        holdTimes = null;
    }

    public void setSpriteSet(SpriteSet set) {
        spriteSet = set;
        // kind -1 keeps the set but skips the lookup and reset, leaving position and animation as
        // they were.
        if (kind == -1) return;

        spriteIndex = set.indexOf(kind);
        reset();
    }

    public void setAnim(int animId) {
        this.animId = animId;
        // Restarts at frame 0 and caches the sequence, its per-frame duration and its frame count,
        // which update uses to advance and end the animation.
        tick = 0;
        frame = 0;
        sequenceIndex = spriteSet.sequenceOf(spriteIndex, this.animId);
        ticksPerFrame = spriteSet.getFrameDuration(spriteIndex, sequenceIndex);
        frameCount = spriteSet.getFrameCount(spriteIndex, sequenceIndex);
    }

    public int[] getBox(int index) {
        boundingBox[0] = posX + spriteSet.getBoxX(spriteIndex, sequenceIndex, frame, index);
        boundingBox[1] = posY + spriteSet.getBoxY(spriteIndex, sequenceIndex, frame, index);
        boundingBox[2] = spriteSet.getBoxWidth(spriteIndex, sequenceIndex, frame, index);
        boundingBox[3] = spriteSet.getBoxHeight(spriteIndex, sequenceIndex, frame, index);

        // A box with zero width or height is treated as a point: x and y move by half of the other
        // dimension. For example, width 0 and height 10 at y 50 gives y 55.
        if (boundingBox[2] == 0 || boundingBox[3] == 0) {
            boundingBox[0] = boundingBox[0] + (boundingBox[2] >> 1);
            boundingBox[1] = boundingBox[1] + (boundingBox[3] >> 1);
        }
        return boundingBox;
    }

    public int width() {
        return spriteSet.getBoxWidth(spriteIndex, sequenceIndex, frame, 0);
    }

    public int height() {
        return spriteSet.getBoxHeight(spriteIndex, sequenceIndex, frame, 0);
    }

    public int[] computeLinkedBounds() {
        // With no linked sprite, this is box 1 of the sprite itself.
        if (linkedSprite == -1) return getBox(1);

        otherSequence = spriteSet.sequenceOf(linkedSprite, animId);
        // The linked sprite's box 0 is placed relative to this sprite's box 1 origin, using the
        // same frame number for both sequences.
        boundingBox[0] = posX + spriteSet.getBoxX(spriteIndex, sequenceIndex, frame, 1)
                + spriteSet.getBoxX(linkedSprite, otherSequence, frame, 0);
        boundingBox[1] = posY + spriteSet.getBoxY(spriteIndex, sequenceIndex, frame, 1)
                + spriteSet.getBoxY(linkedSprite, otherSequence, frame, 0);
        boundingBox[2] = spriteSet.getBoxWidth(linkedSprite, otherSequence, frame, 0);
        boundingBox[3] = spriteSet.getBoxHeight(linkedSprite, otherSequence, frame, 0);

        // Unlike getBox, an empty linked box gives null, so callers must check for it.
        if (boundingBox[2] == 0 || boundingBox[3] == 0) return null;

        return boundingBox;
    }

    public void draw(Graphics g, int camX, int camY) {
        // A negative state hides the sprite; update also freezes it.
        if (state < 0) return;

        // the player sprite blinks while its counter is positive and even
        if (type != 0 || GameScreen.playerState.invulnTimer <= 0 || GameScreen.playerState.invulnTimer % 2 != 0)
            spriteSet.drawFrame(g, posX - camX, posY - camY, spriteIndex, sequenceIndex, frame);

        // The linked sprite is drawn at box 1's offset only in state 4 with ai 0.
        if (state == 4 && ai == 0 && linkedSprite > -1) {
            spriteSet.drawFrame(g, posX - camX + spriteSet.getBoxX(spriteIndex, sequenceIndex, frame, 1),
                    posY - camY + spriteSet.getBoxY(spriteIndex, sequenceIndex, frame, 1), linkedSprite,
                    spriteSet.sequenceOf(linkedSprite, animId), frame);
        }
    }

    /**
     * Swaps the graphic kind while keeping animId and tick, and looks up the sequence and timings
     * again. With no set yet, only kind changes.
     */
    public void setItem(short kind) {
        this.kind = kind;
        if (spriteSet != null) {
            spriteIndex = spriteSet.indexOf(kind);
            sequenceIndex = spriteSet.sequenceOf(spriteIndex, animId);
            ticksPerFrame = spriteSet.getFrameDuration(spriteIndex, sequenceIndex);
            frameCount = spriteSet.getFrameCount(spriteIndex, sequenceIndex);
        }
    }

    public void reset() {
        // Position, pushBack and dir are reset before the state and animation are chosen, because
        // nextAnimation reads dir.
        posX = homeX;
        posY = baseY;

        // In type 0 a cell already set is kept; otherwise cell goes back to baseCell.
        if (type != 0 || cell == -1) {
            cell = baseCell;
        }
        pushBack = 0;
        dir = initialDir;

        // trigger.action -1 means no event. Otherwise bit trigger.action - 1 of GameScreen.flagMask
        // is tested, so action 1 tests bit 0.
        if (trigger.action != -1
                && ((GameScreen.flagMask >> trigger.action - 1) & 1) == 1) {
            // A set flag bit forces the sprite back to state 0 on reset.
            idleState = 0;
        }
        state = idleState;
        nextAnimId = nextAnimation(idleState);

        if (type == 0) {
            // Type 6 and kind 2 override the state-derived animation, but state still takes
            // idleState.
            setAnim(nextAnimId);
        } else if (type == 6) {
            setAnim(14);
        } else if (kind == 2) {
            setAnim(4);
        } else {
            setAnim(nextAnimId);
        }
        // Runs last and relinks the child sprite from itemCode; itemCode starts at -1, which
        // leaves linkedSprite at -1.
        setKind(itemCode);
    }

    private int nextAnimation(int state) {
        if (state == 0) return 0;
        if (state == 1) return 1;
        // States 0 and 1 map directly. Others give 2 * state + dir / 2, so state 3 with dir
        // 2 gives 7.
        return (state << 1) + (dir >> 1);
    }

    /**
     * Starts a particle of the given kind at x, y that lives for duration frames.
     */
    public void spawn(short kind, int duration, int x, int y) {
        setItem(kind);
        // type comes from the set for the new kind, so a spawned sprite follows that kind's type
        // rules in update.
        type = spriteSet.typeOf(spriteIndex);
        setAnim(0);
        posX = x;
        posY = y;
        counter = (short) duration;
        state = 1;
    }

    public void setKind(short childType) {
        itemCode = childType;
        if (itemCode > -1) {
            // linkedSprite holds a SpriteSet index, not the item code itself.
            linkedSprite = spriteSet.indexOf(itemCode);
        } else {
            linkedSprite = -1;
        }
    }

    public void update() {
        if (state < 0) return;

        // A particle's counter runs out after the duration spawn gave it, which frees its slot.
        if (counter > 0 && --counter == 0) state = 0;

        tick++;
        // frame is tick / ticksPerFrame, so with 3 ticks per frame, ticks 0 to 2 show frame 0 and
        // tick 7 shows frame 2. ticksPerFrame must be non-zero, and the byte cast keeps the result
        // within -128 to 127.
        frame = (byte) (tick / ticksPerFrame);

        // Past the last frame, state 4 ends and moves to a state chosen by type. State 5 returns
        // to 0, and every other state loops from frame 0.
        if (frame >= frameCount) {
            if (state == 4) {
                wasHit = false;
                if (type == 0) {
                    state = 2;
                    // When the player finishes state 4, playerState.chargeCount is also cleared
                    // and the sprite moves to state 2.
                    GameScreen.playerState.chargeCount = 0;
                    if (!GameScreen.playerState.locked) {
                        // Animation 8 + dir / 2 is chosen while the player is not locked, and
                        // 15 otherwise.
                        setAnim(8 + (dir >> 1));
                    } else {
                        setAnim(15);
                    }
                } else if (type == 6 || type == 7) {
                    // In types 6 and 7, kind 74 returns to state 0 and the rest replay the same
                    // animation.
                    if (kind == 74) {
                        state = 0;
                        setAnim(0);
                    } else {
                        // Replaying keeps state 4, so the animation repeats until something else
                        // changes the state.
                        tick = 0;
                        frame = 0;
                    }
                } else {
                    // Other types return to idleState, with the matching animation from
                    // nextAnimation.
                    state = idleState;
                    setAnim(nextAnimation(idleState));
                }
            } else if (state == 5) {
                state = 0;
                setAnim(0);
            } else {
                tick = 0;
                frame = 0;
            }
        }
    }
}
