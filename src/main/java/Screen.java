/*
 * Lets screens be loaded, unloaded, updated, painted and sent key presses and releases through one
 * type.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
    void load();
    void unload();

    int update();

    void paint(Graphics g);

    void handleKey(int key);
    void keyReleased(int key);
}
