/*
 * Hands the game's frames to the tests. The constructor launches the MIDlet, takes the display
 * away from the canvas and waits for the canvas's thread to end; from then on only frames()
 * advances the game. Tests read the off-screen image with pixel, shows and region, send input with
 * key and choose, and reach game state through player, first, field and set. restart must come
 * before newGame, because newGame starts from the main menu that restart leaves.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator's Headless with the phone profile of stubs/, then takes over the
 * canvas: the emulator is shown another screen, so it stops painting the canvas, and the canvas's
 * own loop is stopped, so that a test steps the frames itself in run()'s order and paints each one
 * into screen.
 */
final class Phone {
    /**
     * Raw codes the canvas receives for navigation and soft keys; digit keys are sent as their
     * characters instead.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    final Main midlet;
    MainCanvas canvas;
    final Image screen;
    final Graphics g;

    /** Starts Main in Headless, on its own thread as on a phone. */
    static Main launch() {
        // Headless.main returns while the MIDlet runs on its own thread, so the running MIDlet is
        // fetched from the bridge afterwards.
        Headless.main(new String[] { "--device", "phone/device.xml", "--appclassloader", "system", "Main" });
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    static void deleteStore(String name) throws RecordStoreException {
        // A store that was never created counts as deleted; any other failure still propagates.
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // none yet
        }
    }

    Phone() throws InterruptedException {
        midlet = launch();
        canvas = midlet.canvas;
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
        // The emulator's event thread runs hideNotify before it would paint the new screen.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        // Waits until hideNotify has set paused before stopping the loop, so the canvas has
        // stopped painting itself.
        while (!canvas.paused) {
            Thread.sleep(5);
        }
        canvas.stopRunning();
        Thread loop = null;
        // Spare slots cover threads started between activeCount and enumerate. The loop counts
        // down, so of several threads named MIDletThread the first enumerated is kept.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getName().startsWith("MIDletThread")) {
                loop = threads[i];
            }
        }
        // While that thread winds down, any frame it leaves with touchState 1 is painted here,
        // polling every 5 ms, and once more after it ends.
        while (loop != null && loop.isAlive()) {
            if (canvas.touchState == 1) {
                canvas.paint(g);
            }
            loop.join(5);
        }
        if (canvas.touchState == 1) {
            canvas.paint(g);
        }
    }

    /**
     * A new canvas, as the MIDlet makes it at its start, stepped to the main menu. The statics a
     * new start would find cleared are cleared.
     */
    void restart() {
        // Clears the statics a fresh start would find unset, builds a new MainCanvas, steps it to
        // state 2 and presses SELECT there to reach the main menu.
        MainCanvas.gameScene = null;
        MainCanvas.initialized = false;
        MainCanvas.adAccepted = false;
        GameScreen.flagMask = 0;
        canvas = midlet.canvas = new MainCanvas(midlet, Display.getDisplay(midlet));
        while (MainCanvas.currentState != 2) {
            frames(1);
        }
        key(SELECT);
    }

    /** From the main menu's first entry: a new game, stepped until LV1_1 plays. */
    GameScreen newGame() {
        choose(1);
        while (MainCanvas.gameScene.currentState != 41) {
            frames(1);
        }
        return MainCanvas.gameScene;
    }

    static Sprite player() {
        Level level = MainCanvas.gameScene.level;
        return level.objects[level.playerIndex];
    }

    static Sprite first(int kind) {
        Level level = MainCanvas.gameScene.level;
        // Searches every slot, empty ones included, and returns the lowest-indexed sprite of that
        // kind, or null if there is none.
        for (int i = 0; i < level.objects.length; i++) {
            if (level.objects[i].kind == kind) {
                return level.objects[i];
            }
        }
        return null;
    }

    /** A private field of the game, read as a test cannot otherwise. */
    static int field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Any numeric field type reads back as an int. getDeclaredField sees only fields of
            // the owner's own class, and any failure becomes a RuntimeException, so callers need
            // not declare it.
            return ((Number) field.get(owner)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, int value) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // setInt accepts int fields and those it can widen to, such as long; a narrower field
            // makes it throw.
            field.setInt(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes LV1_1 as the map name, where TileMap finds it, with other image names and, for two
     * layers, an empty layer 0 before its own.
     */
    static void writeMap(String name, int layers, String... images) throws java.io.IOException {
        // Keeps LV1_1's first 12 bytes, setting the value-2 bit of byte 10 for two layers. It then
        // writes the name count as a 4-byte field and each name padded or cut to 32 bytes, and
        // resumes copying at byte 80.
        java.io.InputStream in = Phone.class.getResourceAsStream("/LV1_1.sce");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        byte[] map = out.toByteArray();
        out.reset();
        map[10] |= layers == 2 ? 2 : 0;
        out.write(map, 0, 12);
        out.write(new byte[] { (byte) images.length, 0, 0, 0 });
        for (int i = 0; i < images.length; i++) {
            out.write(java.util.Arrays.copyOf(images[i].getBytes(), 32));
        }
        out.write(map, 80, 2);
        // For two layers, the 8 bytes from 82 are written twice with 640 bytes of -1 between them,
        // so the empty layer comes first.
        if (layers == 2) {
            byte[] empty = new byte[640];
            java.util.Arrays.fill(empty, (byte) -1);
            out.write(map, 82, 8);
            out.write(empty);
        }
        out.write(map, 82, map.length - 82);
        // Written into target/test-classes, where getResourceAsStream found LV1_1, so loading by
        // name finds the copy.
        java.io.FileOutputStream file = new java.io.FileOutputStream("target/test-classes/" + name + ".sce");
        out.writeTo(file);
        file.close();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Paint comes last in each frame, so the pixels read after frames(n) are those of the
            // final frame's state.
            canvas.update();
            canvas.handleInput();
            canvas.updateState();
            canvas.tick();
            canvas.paint(g);
        }
    }

    /** Presses and releases a raw key code, as the phone sends it, one frame each. */
    void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Moves the menu's cursor down to entry 1 to 6 and picks it. */
    void choose(int entry) {
        // Moves only downward, pressing DOWN until the cursor lands on the entry; each press costs
        // two frames.
        while (MainCanvas.menuScene.selected != entry) {
            key(DOWN);
        }
        key(SELECT);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Whether colour shows anywhere in the rectangle, give or take the fonts' smoothing. */
    boolean shows(int color, int x, int y, int w, int h) {
        // A pixel matches when each 8-bit channel is within 0x30 of the colour's. For example
        // 0xe01010 matches 0xff0000, since its differences are 0x1f, 0x10 and 0x10.
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int near = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                near += Math.abs((rgb[i] >> shift & 0xff) - (color >> shift & 0xff)) <= 0x30 ? 1 : 0;
            }
            if (near == 3) {
                return true;
            }
        }
        return false;
    }

    int[] region(int x, int y, int w, int h) {
        // Returns rows of w pixels with alpha kept, so a box can be compared before and after with
        // Arrays.equals.
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }
}
