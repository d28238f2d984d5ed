/*
 * Shows the credits text over the tiled background, with a TextWrapper splitting it into pages.
 * Keys 4 and 6 turn pages, and key 10 sets nextState to -4. load must run before paint, since load
 * gives the wrapper its text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen implements Screen {
    MainCanvas game;
    private int pageIndex;
    private TextWrapper textWrapper;

    public CreditsScreen(MainCanvas game) {
        this.game = game;
        textWrapper = new TextWrapper();
    }

    public void unload(){}

    public void load() {
        pageIndex = 0;
        textWrapper.setSize(144, 144);
        textWrapper.setText("\u7248\u6743\u6240\u6709/n\u793a\u4f8b\u5de5\u4f5c\u5ba4/nDEMO STUDIO 2006");
        textWrapper.setFont(Font.getFont(64, 0, 8));
    }

    public int update() {
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        game.drawTiledBackground(g, 3, 2, 176, 208);

        textWrapper.drawPage(g, 16, 16, 0xffffff, pageIndex);

        g.setClip(144, 180, 16, 16);
        g.drawImage(game.imgJiantou, 144, 180, 20);
    }

    public void handleKey(int key) {
        switch (key) {
        case 4:
            // Adding pageCount - 1 steps back one page modulo the count, so from page 0 of 3 it
            // wraps to 2 without a negative remainder.
            pageIndex = (pageIndex + (textWrapper.getPageCount() - 1)) % textWrapper.getPageCount();
            break;

        case 6:
            pageIndex = (pageIndex + 1) % textWrapper.getPageCount();
            break;

        case 10:
            MainCanvas.nextState = -4;
            break;
        }
    }

    public void keyReleased(int key){}
}
