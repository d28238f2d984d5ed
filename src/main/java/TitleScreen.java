/*
 * Shows the title image centred on the 176 by 208 screen and a text image 80 px below centre. Both
 * are loaded in load and dropped in unload, and any positive key sets nextState to -4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen implements Screen {
    MainCanvas game;
    private Image titleImage;
    private Image textImage;

    public TitleScreen(MainCanvas game) {
        this.game = game;
    }

    public void unload() {
        titleImage = null;
        textImage = null;
    }

    public void load() {
        titleImage = MainCanvas.resources.loadImage("title");
        textImage = MainCanvas.resources.loadImage("text");
    }

    public int update() {
        return -1;
    }

    public void paint(Graphics g) {
        if (titleImage != null)
            g.drawImage(titleImage, (176 - titleImage.getWidth()) >> 1, (208 - titleImage.getHeight()) >> 1, 20);

        // The text image is skipped whenever frameTick is a multiple of 5, so it flickers.
        if (MainCanvas.frameTick % 5 != 0 && textImage != null)
            g.drawImage(textImage, (176 - textImage.getWidth()) >> 1, ((208 - textImage.getHeight()) >> 1) + 80, 20);
    }

    public void handleKey(int key) {
        if (key > 0) {
            MainCanvas.nextState = -4;
        }
    }

    public void keyReleased(int key) {}
}
