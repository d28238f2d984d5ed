import javax.microedition.lcdui.Graphics;

/**
 * Holds the animation and collision state of one object, drawn from a SpriteSet.
 */
public class Sprite {

    SpriteSet spriteSet;
    protected int spriteIndex;
    protected int sequenceIndex;
    protected int[] boundingBox;
    private int otherSequence;

    public int offsetX;
    public int offsetY;
    public short health;
    public byte animState;
    public byte lastState;
    public byte direction;
    public short tick;
    public short ticksPerFrame;
    public int frameCount;
    public short frame;
    public int animId;
    public short type;
    public boolean locked;
    public byte mode;
    public byte facing;
    public boolean active;
    public byte group;
    public byte layer;
    public byte priority;
    public short delay;
    public int targetId;
    public int baseX;
    public int baseY;
    public int nextAnimId;
    public byte initialState;
    public byte defaultState;
    public int cellIndex;
    public int baseCell;
    public byte idle;
    public short counter;
    public byte speed;
    public byte alignment;
    public short linkedType;
    public int linkedSprite;
    public short energy;
    public byte turns;
    public boolean paused;
    public byte dirX;
    public byte dirY;
    public short cooldown;
    public int collisionId;
    public int lockTimer;
    public Effect statusEffect;
    public int angle;
    public boolean wasHit;
    public int hitWidth;
    public int score;
    public int recoil;
    public int yVelocity;
    public byte stunned;
    public int lastSequence;
    public int[] pathX;
    public int[] pathY;
    public byte[] data;
    public byte drawPriority;
    public byte targetIndex;
    public boolean invincible;

    public Sprite(short type) {
        this.type = type;
        invincible = false;
        targetIndex = -1;
        drawPriority = -1;
        tick = 0;
        frame = 0;
        locked = false;
        active = true;
        group = 0;
        targetId = -1;
        lastState = 0;
        direction = 0;
        defaultState = 0;
        initialState = -1;
        baseCell = -1;
        cellIndex = -1;
        group = 0;
        delay = 0;
        dirX = 0;
        dirY = 0;
        cooldown = 0;
        idle = -1;
        counter = 0;
        speed = 10;
        linkedType = -1;
        linkedSprite = -1;
        turns = 0;
        energy = 0;
        paused = false;
        wasHit = false;
        priority = 0;
        angle = 0;
        recoil = 0;
        stunned = 0;
        statusEffect = new Effect();
        lastSequence = -1;
        boundingBox = new int[4];
    }

    public void release() {
        spriteSet = null;
        boundingBox = null;
        pathX = null;
        pathY = null;
        data = null;
    }

    public void setWorld(SpriteSet world) {
        spriteSet = world;
        if (type == -1) return;

        // Type -1 has no entry in the set, so the lookup and reset are skipped.
        spriteIndex = world.indexOf(type);
        reset();
    }

    public void setAnimation(int animId) {
        this.animId = animId;
        tick = 0;
        frame = 0;
        // Every animation change restarts at tick 0 and frame 0.
        sequenceIndex = spriteSet.sequenceOf(spriteIndex, this.animId);
        ticksPerFrame = spriteSet.getFrameDuration(spriteIndex, sequenceIndex);
        frameCount = spriteSet.getFrameCount(spriteIndex, sequenceIndex);
    }

    public int[] computeBounds(int index) {
        boundingBox[0] = offsetX + spriteSet.getBoxX(spriteIndex, sequenceIndex, frame, index);
        boundingBox[1] = offsetY + spriteSet.getBoxY(spriteIndex, sequenceIndex, frame, index);
        boundingBox[2] = spriteSet.getBoxWidth(spriteIndex, sequenceIndex, frame, index);
        boundingBox[3] = spriteSet.getBoxHeight(spriteIndex, sequenceIndex, frame, index);

        // A zero-size box is moved by half its other side. For width 0 and height 10, y moves down
        // by 5 and x stays.
        if (boundingBox[2] == 0 || boundingBox[3] == 0) {
            boundingBox[0] = boundingBox[0] + (boundingBox[2] >> 1);
            boundingBox[1] = boundingBox[1] + (boundingBox[3] >> 1);
        }
        // The same boundingBox array is returned on every call, so callers must read it before the
        // next bounds call.
        return boundingBox;
    }

    public int getBoundWidth() {
        return spriteSet.getBoxWidth(spriteIndex, sequenceIndex, frame, 0);
    }

    public int getBoundHeight() {
        return spriteSet.getBoxHeight(spriteIndex, sequenceIndex, frame, 0);
    }

    public int[] computeLinkedBounds() {
        // With no linked sprite this falls back to box 1 of this sprite's own frame.
        if (linkedSprite == -1) return computeBounds(1);

        otherSequence = spriteSet.sequenceOf(linkedSprite, animId);
        boundingBox[0] = offsetX + spriteSet.getBoxX(spriteIndex, sequenceIndex, frame, 1)
                + spriteSet.getBoxX(linkedSprite, otherSequence, frame, 0);
        boundingBox[1] = offsetY + spriteSet.getBoxY(spriteIndex, sequenceIndex, frame, 1)
                + spriteSet.getBoxY(linkedSprite, otherSequence, frame, 0);
        boundingBox[2] = spriteSet.getBoxWidth(linkedSprite, otherSequence, frame, 0);
        boundingBox[3] = spriteSet.getBoxHeight(linkedSprite, otherSequence, frame, 0);

        // May return null, which callers must handle.
        if (boundingBox[2] == 2 || boundingBox[3] == 0) return null;

        return boundingBox;
    }

    public void paint(Graphics g, int camX, int camY) {
        // A negative animState hides the sprite; tick also freezes it.
        if (animState < 0) return;

        // the player sprite blinks while its counter is positive and even
        if (mode != 0 || GameScene.player.level <= 0 || GameScene.player.level % 2 != 0)
            spriteSet.drawFrame(g, offsetX - camX, offsetY - camY, spriteIndex, sequenceIndex, frame);

        // The linked sprite is drawn at box 1's offset only in state 4 with idle 0.
        if (animState == 4 && idle == 0 && linkedSprite > -1) {
            spriteSet.drawFrame(g, offsetX - camX + spriteSet.getBoxX(spriteIndex, sequenceIndex, frame, 1),
                    offsetY - camY + spriteSet.getBoxY(spriteIndex, sequenceIndex, frame, 1), linkedSprite,
                    spriteSet.sequenceOf(linkedSprite, animId), frame);
        }
    }

    public void setType(short type) {
        this.type = type;
        if (spriteSet != null) {
            spriteIndex = spriteSet.indexOf(type);
            sequenceIndex = spriteSet.sequenceOf(spriteIndex, animId);
            ticksPerFrame = spriteSet.getFrameDuration(spriteIndex, sequenceIndex);
            frameCount = spriteSet.getFrameCount(spriteIndex, sequenceIndex);
        }
    }

    public void reset() {
        offsetX = baseX;
        offsetY = baseY;

        // In mode 0 a cell already set is kept; otherwise cellIndex goes back to baseCell.
        if (mode != 0 || cellIndex == -1) {
            cellIndex = baseCell;
        }
        recoil = 0;
        facing = initialState;

        // eventIndex -1 means no event. Otherwise bit eventIndex - 1 of eventFlags is tested, so
        // eventIndex 1 tests bit 0.
        if (statusEffect.eventIndex != -1
                && ((GameScene.eventFlags >> statusEffect.eventIndex - 1) & 1) == 1) {
            defaultState = 0;
        }
        animState = defaultState;
        nextAnimId = nextAnimation(defaultState);

        if (mode == 0) {
            // Mode 6 and type 2 override the state-derived animation, but animState still takes
            // defaultState.
            setAnimation(nextAnimId);
        } else if (mode == 6) {
            setAnimation(14);
        } else if (type == 2) {
            setAnimation(4);
        } else {
            setAnimation(nextAnimId);
        }
        // Resolves the link only after spriteSet is set, because the lookup needs it.
        setLink(linkedType);
    }

    private int nextAnimation(int state) {
        if (state == 0) return 0;
        if (state == 1) return 1;
        // States 0 and 1 map directly. Others give 2 * state + facing / 2, so state 3 with facing
        // 2 gives 7.
        return (state << 1) + (facing >> 1);
    }

    public void setLink(short childType) {
        linkedType = childType;
        if (linkedType > -1) {
            linkedSprite = spriteSet.indexOf(linkedType);
        } else {
            linkedSprite = -1;
        }
    }

    public void tick() {
        if (animState < 0) return;

        tick++;
        // ticksPerFrame must be non-zero. With 3 ticks per frame, tick 7 is frame 2.
        frame = (byte) (tick / ticksPerFrame);

        // Past the last frame, state 4 ends and moves to a state chosen by mode. State 5 returns
        // to 0, and every other state loops from frame 0.
        if (frame >= frameCount) {
            if (animState == 4) {
                wasHit = false;
                if (mode == 0) {
                    animState = 2;
                    GameScene.player.count = 0;
                    if (!GameScene.player.visible) {
                        // Animation 8 + facing / 2 is chosen while the player is not visible, and
                        // 15 otherwise.
                        setAnimation(8 + (facing >> 1));
                    } else {
                        setAnimation(15);
                    }
                } else if (mode == 6 || mode == 7) {
                    // In modes 6 and 7, type 74 returns to state 0 and the rest replay the same
                    // animation.
                    if (type == 74) {
                        animState = 0;
                        setAnimation(0);
                    } else {
                        tick = 0;
                        frame = 0;
                    }
                } else {
                    animState = defaultState;
                    setAnimation(nextAnimation(defaultState));
                }
            } else if (animState == 5) {
                animState = 0;
                setAnimation(0);
            } else {
                tick = 0;
                frame = 0;
            }
        }
    }
}
