/*
 * Holds per-kind animation data in parallel arrays indexed by a kind's position in ResourceTable,
 * filled lazily: indexOf reads a kind's .anj file the first time it is asked for, and a null
 * durations entry marks a kind not yet read. The getters then index by sprite, sequence and frame,
 * so callers must take the sprite index from indexOf and the sequence from sequenceOf before
 * asking for durations or boxes or drawing. drawFrame cuts the frame's cell out of one horizontal
 * strip image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animations of the object kinds, read from the .anj files that ResourceTable names. A sprite
 * index is the kind's index in ResourceTable; its file is read the first time the kind is asked
 * for.
 *
 * An .anj file is big-endian: the object type (byte, see Level.typeOf), the name of the frame
 * strip image (UTF), the cell width and height (two shorts), the number of sequences (byte), then
 * per sequence its ticks per frame and frame count (two bytes) and per frame the cell of the strip
 * (byte) and two boxes, body and hit box, as x, y (signed bytes) and width, height (unsigned
 * bytes), relative to the object's centre and foot line. A frame is drawn with its bottom edge on
 * the foot line and centred on x.
 */
public class SpriteSet {
    byte[] types;
    Image[] images;
    int[] cellWidths;
    int[] cellHeights;
    /**
     * Ticks per frame for each sequence; null until the kind is read, which doubles as the loaded
     * flag.
     */
    byte[][] durations;
    byte[][][] cells;
    /**
     * Per frame eight ints: body box x, y, width, height at 0 to 3 and hit box at 4 to 7.
     */
    int[][][][] boxes;

    public SpriteSet() {
        int count = ResourceTable.resourceKeys.length;
        types = new byte[count];
        images = new Image[count];
        cellWidths = new int[count];
        cellHeights = new int[count];
        durations = new byte[count][];
        cells = new byte[count][][];
        boxes = new int[count][][][];
    }

    /**
     * Returns the sprite index of kind, or -1 when ResourceTable does not list it.
     */
    public int indexOf(short kind) {
        for (int n = 0; n < ResourceTable.resourceKeys.length; n++) {
            if (ResourceTable.resourceKeys[n] == kind) {
                if (durations[n] == null) {
                    load(n);
                }
                return n;
            }
        }
        System.out.println("Type Key Error:" + kind + " doesn't exit!");
        return -1;
    }

    private void load(int n) {
        InputStream stream = getClass().getResourceAsStream("/" + ResourceTable.resourceNames[n] + ".anj");
        try {
            DataInputStream in = new DataInputStream(stream);
            types[n] = in.readByte();
            // The image name comes from the file; a missing image is kept as null and drawFrame
            // then draws nothing.
            images[n] = MainCanvas.resources.loadImage(in.readUTF());
            cellWidths[n] = in.readShort();
            cellHeights[n] = in.readShort();
            // readByte is signed, so the format holds at most 127 sequences, and 127 frames per
            // sequence.
            int sequences = in.readByte();
            durations[n] = new byte[sequences];
            cells[n] = new byte[sequences][];
            boxes[n] = new int[sequences][][];
            for (int s = 0; s < sequences; s++) {
                durations[n][s] = in.readByte();
                int frames = in.readByte();
                cells[n][s] = new byte[frames];
                boxes[n][s] = new int[frames][8];
                for (int f = 0; f < frames; f++) {
                    cells[n][s][f] = in.readByte();
                    for (int b = 0; b < 8; b++) {
                        // Positions whose low two bits are 0 or 1 (x and y: 0, 1, 4, 5) are
                        // signed; 2, 3, 6, 7 (width, height) are unsigned. For b = 5, 5 & 3 = 1,
                        // the hit box's signed y.
                        boxes[n][s][f][b] = (b & 3) < 2 ? in.readByte() : in.readUnsignedByte();
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public byte typeOf(int sprite) {
        return types[sprite];
    }

    /**
     * An animation id past the sprite's sequences plays its first sequence.
     */
    public int sequenceOf(int sprite, int animId) {
        // Both out-of-range sides fall back: with 3 sequences, animId 5 or -1 plays sequence 0.
        return animId >= 0 && animId < durations[sprite].length ? animId : 0;
    }

    public short getFrameDuration(int sprite, int sequence) {
        return durations[sprite][sequence];
    }

    public int getFrameCount(int sprite, int sequence) {
        return cells[sprite][sequence].length;
    }

    public int getBoxX(int sprite, int sequence, int frame, int box) {
        // box << 2 picks the box's group of four: box 0 starts at 0, box 1 at 4.
        return boxes[sprite][sequence][frame][box << 2];
    }

    public int getBoxY(int sprite, int sequence, int frame, int box) {
        return boxes[sprite][sequence][frame][(box << 2) + 1];
    }

    public int getBoxWidth(int sprite, int sequence, int frame, int box) {
        return boxes[sprite][sequence][frame][(box << 2) + 2];
    }

    public int getBoxHeight(int sprite, int sequence, int frame, int box) {
        return boxes[sprite][sequence][frame][(box << 2) + 3];
    }

    /**
     * The cell's column in the strip gives the source x: with 24 by 32 cells, cell 2 is read from
     * x 48, and for x 100, y 150 it is drawn at 88, 118 so its bottom sits on y and its centre on
     * x.
     */
    public void drawFrame(Graphics g, int x, int y, int sprite, int sequence, int frame) {
        if (images[sprite] == null) {
            return;
        }
        int w = cellWidths[sprite];
        int h = cellHeights[sprite];
        // Transform 0 draws the region unturned; anchor 20 is TOP|LEFT.
        g.drawRegion(images[sprite], cells[sprite][sequence][frame] * w, 0, w, h, 0, x - (w >> 1), y - h, 20);
    }
}
