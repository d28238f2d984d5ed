/*
 * Turns a map loaded by TileMap into a playable level and answers tile collision queries. load
 * reads the map, sizes the object and trigger arrays in a first pass over the typed records, then
 * builds each trigger and sprite in a second pass, feeding every record entry to setProperty and
 * inserting sprites in sorted order, before the record tables are cleared. Every sprite, including
 * 40 spare shot slots and 20 particles, shares the one SpriteSet made in the constructor, so .anj
 * data read for a kind stays loaded across levels. tryMove scans the tile cells ahead of a box
 * through solid, while drawing, scrolling and layer flags are forwarded to TileMap.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One level: its map, read by TileMap from "<name>.sce", and the objects, triggers and particles
 * built from the map's typed records.
 *
 * A typed record is an object when its flags are 0 and a trigger area when they are 1. Its first
 * and count fields hold the x and y where it stands: an object's centre and foot line, a trigger
 * area's top-left corner. Each entry's value names the property its payload sets (see
 * setProperty). Tile ids that are not 0 are solid.
 */
public final class Level {
    /**
     * widthTiles and heightTiles choose the axis load sorts objects by; load reads them after
     * tileMap.load returns, so they must hold the new map's size by then.
     */
    public int widthTiles;
    public int heightTiles;
    public int tileWidth;
    public int tileHeight;
    /**
     * tryMove turns pixels into cells by shifting, so it treats a tile as 1 << tileShiftX pixels
     * wide and 1 << tileShiftY high; with 16 px tiles the shift is 4.
     */
    public int tileShiftX;
    public int tileShiftY;
    /**
     * load makes one columnCounts entry per layer, and every object's layer must be below this
     * count or load indexes past that array.
     */
    public int layerCount;
    public TileMap tileMap;

    /**
     * The level's objects sorted by x, then 40 free slots for shots.
     */
    public Sprite[] objects;
    /**
     * Number of objects built from the map; slots objectCount and up in objects hold the spare
     * shot sprites of kind -1.
     */
    public int objectCount;
    /**
     * Index in objects of the object of type 0, the last one if there are several, or -1 when the
     * map has none.
     */
    public int playerIndex;
    /**
     * A pool of 20 sprites of kind -1, built fresh by every load.
     */
    public Sprite[] particles;
    public ObjectTrigger[] triggers;
    public int triggerCount;

    /**
     * Per layer, one more than the highest cell an object of that layer draws in.
     */
    public int[] columnCounts;

    /**
     * 0 for "LV1_...", 1 for "LV2_..." and so on.
     */
    public byte worldNumber;

    /**
     * Made once in the constructor and never replaced, so every load and every sprite shares it.
     */
    private SpriteSet sprites;

    public Level() {
        tileMap = new TileMap(this);
        sprites = new SpriteSet();
    }

    /**
     * Reads the map and builds new objects, triggers and particles. continuing (a game resumed
     * from a save) changes nothing here: GameScreen.loadGame places the player afterwards.
     */
    public void load(String name, boolean continuing) {
        tileMap.load(name);
        // The third character of the name is the world digit: "LV3_..." gives '3' - '1' = 2. The
        // name must have at least three characters.
        worldNumber = (byte) (name.charAt(2) - '1');

        // First pass: counts records so both arrays are made at their exact size. It must apply
        // the same tests as the second pass, checkResource in particular, or the second pass would
        // write past the arrays; a record that is neither a trigger nor a listed kind is dropped
        // by both.
        objectCount = 0;
        triggerCount = 0;
        for (int i = 0; i < tileMap.typeCount; i++) {
            if (tileMap.typeFlags[i] == 1) {
                triggerCount++;
            } else if (tileMap.checkResource(kindOf(i))) {
                objectCount++;
            }
        }
        // The 40 extra slots after the map's objects are filled with kind -1 sprites further down,
        // for shots.
        objects = new Sprite[objectCount + 40];
        triggers = new ObjectTrigger[triggerCount];
        int object = 0;
        int trigger = 0;
        for (int i = 0; i < tileMap.typeCount; i++) {
            if (tileMap.typeFlags[i] == 1) {
                triggers[trigger] = new ObjectTrigger();
                // A trigger area's position comes from the record's first and count fields; its
                // width and height, hitBox[2] and [3], come from the record's properties 0 and 1.
                triggers[trigger].hitBox[0] = tileMap.typeFirst[i];
                triggers[trigger].hitBox[1] = tileMap.typeCounts[i];
                for (int j = 0; j < tileMap.typeSizes[i]; j++) {
                    // A null sprite tells setProperty that the entries belong to a trigger area.
                    setProperty(null, triggers[trigger], i, j);
                }
                trigger++;
            } else if (tileMap.checkResource(kindOf(i))) {
                Sprite sprite = new Sprite(kindOf(i));
                sprite.type = typeOf(sprite.kind);
                sprite.homeX = tileMap.typeFirst[i];
                sprite.baseY = tileMap.typeCounts[i];
                // Reset before the properties run, so an entry with property 18 overrides it and a
                // record without one stands in cell 0.
                sprite.baseCell = 0;
                for (int j = 0; j < tileMap.typeSizes[i]; j++) {
                    // The object's own trigger receives the record's properties 30 to 35.
                    setProperty(sprite, sprite.trigger, i, j);
                }
                // insertion by x (by y in levels taller than wide), as GameScreen's walks expect
                int at = object++;
                while (at > 0 && (widthTiles >= heightTiles ? objects[at - 1].homeX > sprite.homeX
                        : objects[at - 1].baseY > sprite.baseY)) {
                    objects[at] = objects[at - 1];
                    at--;
                }
                objects[at] = sprite;
            }
        }
        // Called only after both passes, which are the last readers of the typed records.
        tileMap.clearTypes();

        playerIndex = -1;
        // Every layer starts at 1, so a layer with no objects still counts one cell.
        columnCounts = new int[layerCount];
        for (int layer = 0; layer < layerCount; layer++) {
            columnCounts[layer] = 1;
        }
        for (int i = 0; i < objectCount; i++) {
            objects[i].setSpriteSet(sprites);
            if (objects[i].type == 0) {
                playerIndex = i;
            }
            // An object in cell 3 raises its layer's count to at least 4.
            columnCounts[objects[i].layer] = Math.max(columnCounts[objects[i].layer], objects[i].baseCell + 1);
        }
        // Spare slots become kind -1 sprites sharing the same SpriteSet as the level's objects.
        for (int i = objectCount; i < objects.length; i++) {
            objects[i] = new Sprite((short) -1);
            objects[i].setSpriteSet(sprites);
        }
        particles = new Sprite[20];
        for (int i = 0; i < 20; i++) {
            particles[i] = new Sprite((short) -1);
            particles[i].setSpriteSet(sprites);
        }
    }

    /**
     * Returns the value of the record's first entry with property id 0, the kind, cut to a short,
     * or -1 when the record has none. load calls it for each non-trigger record in both passes.
     */
    private short kindOf(int record) {
        for (int j = 0; j < tileMap.typeSizes[record]; j++) {
            if (tileMap.typeValues[record][j] == 0) {
                return (short) valueOf(record, j);
            }
        }
        return -1;
    }

    /**
     * The entry's key says which parallel array holds its payload: 0 the byte array, 1 the short
     * array, any other key the int array.
     */
    private int valueOf(int record, int entry) {
        switch (tileMap.typeKeys[record][entry]) {
        case 0:
            return tileMap.typeBytes[record][entry];
        case 1:
            return tileMap.typeShorts[record][entry];
        default:
            return tileMap.typeInts[record][entry];
        }
    }

    /**
     * Property ids. Objects: 0 kind, 1 ai, 2 hp, 3 maxHp, 4 step, 5 baseStep, 6 itemCode (the
     * weapon), 7 armor, 8 power, 9 hurt (hp lost on touch, negative), 10 solidFlags, 11 gravity
     * (1 on), 12 turnRange, 13 id, 14 dropType, 15 initialDir, 16 idleState, 17 layer, 18 cell,
     * 19 mirror; 20, 21 and 22 add a waypoint's x, y and hold time, 23 pathStart. Trigger areas:
     * 0 width, 1 height, 13 id, 24 slot, 25 spawnX, 26 spawnY. Both: 30 action, 31 actionValue,
     * 32 flags, 33 targetId, 34 code, 35 levelName (a string).
     */
    private void setProperty(Sprite sprite, ObjectTrigger trigger, int record, int entry) {
        // A key above 2 marks a string payload, which always becomes the trigger's levelName
        // whatever the property id; for an object that is the object's own trigger.
        if (tileMap.typeKeys[record][entry] > 2) {
            trigger.levelName = tileMap.typeStrings[record][entry];
            return;
        }
        int value = valueOf(record, entry);
        // Properties 30 to 34 go to the trigger first, for objects and trigger areas alike, and
        // return before the per-owner switches.
        switch (tileMap.typeValues[record][entry]) {
        case 30:
            trigger.action = value;
            return;
        case 31:
            trigger.actionValue = value;
            return;
        case 32:
            trigger.flags = value;
            return;
        case 33:
            trigger.targetId = value;
            return;
        case 34:
            trigger.code = (short) value;
            return;
        }
        // For a trigger area only ids 0, 1, 13 and 24 to 26 are used; other ids are ignored.
        if (sprite == null) {
            switch (tileMap.typeValues[record][entry]) {
            case 0:
                trigger.hitBox[2] = value;
                break;
            case 1:
                trigger.hitBox[3] = value;
                break;
            case 13:
                trigger.id = value;
                break;
            case 24:
                trigger.slot = value;
                break;
            case 25:
                trigger.spawnX = value;
                break;
            case 26:
                trigger.spawnY = value;
                break;
            }
            return;
        }
        // Object properties. Id 0 has no case because kindOf already read it. The casts keep only
        // the low bits: a step of 200 stored as a byte reads back as -56.
        switch (tileMap.typeValues[record][entry]) {
        case 1:
            sprite.ai = (byte) value;
            break;
        case 2:
            sprite.hp = value;
            break;
        case 3:
            sprite.maxHp = value;
            break;
        case 4:
            sprite.step = (byte) value;
            break;
        case 5:
            sprite.baseStep = (byte) value;
            break;
        case 6:
            sprite.itemCode = (short) value;
            break;
        case 7:
            sprite.armor = (byte) value;
            break;
        case 8:
            sprite.power = (short) value;
            break;
        case 9:
            sprite.hurt = value;
            break;
        case 10:
            sprite.solidFlags = value;
            break;
        case 11:
            // Only exactly 1 turns gravity on; 2 leaves it off.
            sprite.gravity = value == 1;
            break;
        case 12:
            sprite.turnRange = value;
            break;
        case 13:
            sprite.id = value;
            break;
        case 14:
            sprite.dropType = (byte) value;
            break;
        case 15:
            sprite.initialDir = (byte) value;
            break;
        case 16:
            sprite.idleState = (byte) value;
            break;
        case 17:
            sprite.layer = (byte) value;
            break;
        case 18:
            sprite.baseCell = value;
            break;
        case 19:
            sprite.mirror = value;
            break;
        case 20:
            // Waypoints grow one entry at a time. pathLength follows the count of x entries only,
            // while pathY and holdTimes grow separately, each by its own entries.
            sprite.pathX = append(sprite.pathX, value);
            sprite.pathLength = sprite.pathX.length;
            break;
        case 21:
            sprite.pathY = append(sprite.pathY, value);
            break;
        case 22:
            sprite.holdTimes = append(sprite.holdTimes, (byte) value);
            break;
        case 23:
            // pathIndex is set to the same value, so the walk starts at pathStart.
            sprite.pathStart = value;
            sprite.pathIndex = value;
            break;
        }
    }

    /**
     * Returns a new array one longer with value at the end; null counts as empty, so the first
     * waypoint makes a one-element array. The whole array is copied on each call.
     */
    private static int[] append(int[] values, int value) {
        int[] longer = new int[values == null ? 1 : values.length + 1];
        if (values != null) {
            System.arraycopy(values, 0, longer, 0, values.length);
        }
        longer[longer.length - 1] = value;
        return longer;
    }

    /**
     * Byte version for hold times, built the same way.
     */
    private static byte[] append(byte[] values, byte value) {
        byte[] longer = new byte[values == null ? 1 : values.length + 1];
        if (values != null) {
            System.arraycopy(values, 0, longer, 0, values.length);
        }
        longer[longer.length - 1] = value;
        return longer;
    }

    /**
     * The object type of a kind, from its .anj file: 0 player, 1 enemy, 3 pickup, 6 player shot,
     * 7 enemy shot, 8 particle.
     */
    public byte typeOf(short kind) {
        // indexOf reads the kind's .anj file on its first request, so the first typeOf for a kind
        // costs a file read. load calls it only for kinds that passed checkResource.
        return sprites.typeOf(sprites.indexOf(kind));
    }

    /**
     * How far box {x, y, width, height} can move up to amount px in dir (0 up, 1 toward larger x,
     * 2 down, 3 toward smaller x) before it meets a solid tile. The result is negative when the
     * box's leading edge is already inside a solid tile: it is then how far the box must go back.
     * Tiles outside the map are free.
     */
    public int tryMove(int[] box, int dir, int amount) {
        // Additive operators bind tighter than >> in Java, so this is (x + width - 1) >> shift:
        // the -1 keeps a box ending on a tile boundary out of the next cell. With 16 px tiles a
        // box at x 10, 6 wide, covers pixels 10 to 15, all in cell 0.
        int left = box[0] >> tileShiftX;
        int right = box[0] + box[2] - 1 >> tileShiftX;
        int top = box[1] >> tileShiftY;
        int bottom = box[1] + box[3] - 1 >> tileShiftY;
        switch (dir) {
        case 0:
            // Scans rows from the box's top row up to the row that holds its top edge after the
            // move, stopping at the first solid one. Box y 40 with 16 px tiles and row 1 solid:
            // the gap is 40 - 32 = 8.
            for (int row = top; row >= box[1] - amount >> tileShiftY; row--) {
                if (solid(left, right, row, row)) {
                    return Math.min(amount, box[1] - (row + 1 << tileShiftY));
                }
            }
            break;
        case 1:
            for (int col = right; col <= box[0] + box[2] - 1 + amount >> tileShiftX; col++) {
                if (solid(col, col, top, bottom)) {
                    // Gap between the box's right edge and the solid column's left edge. Box x 4,
                    // 6 wide, moving 10, column 1 solid: 16 - 4 - 6 = 6. If the box's own right
                    // column is solid the gap is negative, telling how far to back out.
                    return Math.min(amount, (col << tileShiftX) - box[0] - box[2]);
                }
            }
            break;
        case 2:
            // Same scan downward from the bottom row, measuring from the box's bottom edge to the
            // solid row's top edge.
            for (int row = bottom; row <= box[1] + box[3] - 1 + amount >> tileShiftY; row++) {
                if (solid(left, right, row, row)) {
                    return Math.min(amount, (row << tileShiftY) - box[1] - box[3]);
                }
            }
            break;
        case 3:
            // Leftward scan; the gap runs from the solid column's right edge, (col + 1) << shift,
            // to the box's left edge.
            for (int col = left; col >= box[0] - amount >> tileShiftX; col--) {
                if (solid(col, col, top, bottom)) {
                    return Math.min(amount, box[0] - (col + 1 << tileShiftX));
                }
            }
            break;
        }
        // No solid cell in range, so the full amount is free.
        return amount;
    }

    /**
     * True when any cell of the inclusive rectangle of columns left to right and rows top to
     * bottom holds a tile id other than 0.
     */
    private boolean solid(int left, int right, int top, int bottom) {
        for (int col = left; col <= right; col++) {
            for (int row = top; row <= bottom; row++) {
                if (tileMap.getTile(col, row) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void drawLayer(Graphics g, int layer, int x, int y) {
        tileMap.drawLayer(g, layer, x, y);
    }

    public void scrollLayer(int layer, int x, int y) {
        tileMap.buildLayerCache(layer, x, y);
    }

    public void setLayerFlags(int layer, boolean wrapX, boolean wrapY) {
        tileMap.setLayerFlags(layer, wrapX, wrapY);
    }

    public void release() {
        // objects != null in the condition makes a call before any load, or a second call, skip
        // the sprites. Dropping the arrays leaves load to rebuild them.
        for (int i = 0; objects != null && i < objects.length; i++) {
            objects[i].release();
        }
        objects = null;
        particles = null;
        triggers = null;
        tileMap.clear();
    }
}
