/*
 * Shows paged text. load() resets to page 0 and fills a 144x144 TextWrapper. paint() draws the
 * tiled frame, the current page and two arrows. Keys 4 and 6 turn pages with wrap-around, and key
 * 10 requests the menu state -4.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StoryScreen implements Screen {

    MainCanvas mainCanvas;
    private int pageIndex;
    private TextWrapper textPanel;
 
    public StoryScreen(MainCanvas master) {
        mainCanvas = master;
        textPanel = new TextWrapper();
    }

    public void unload() {
    }

    public void load() {
        pageIndex = 0;
        textPanel.setSize(144, 144);
        textPanel.setText("\u5728\u4eba\u7c7b\u51fa\u73b0\u4e4b\u524d\u5730\u7403\u4e0a\u662f\u5426\u5b58\u5728\u5176\u5b83\u7684\u9ad8\u7b49\u751f\u7269\uff1f\u6700\u8fd1\u4e00\u6bb5\u65f6\u95f4\u79d1\u5b66\u5bb6\u53d1\u73b0\u5728\u5317\u5927\u897f\u6d0b\u51b0\u76d6\u4e0b\u9762\u51fa\u73b0\u5f3a\u70c8\u7684\u751f\u547d\u7535\u6ce2\u573a\uff0c\u6839\u636e\u536b\u661f\u62cd\u7167\u663e\u793a\u5728\u8be5\u5730\u533a\u51b0\u76d6\u4e0b\u4f3c\u4e4e\u5b58\u5728\u5927\u91cf\u7684\u5efa\u7b51\uff0c\u8fd9\u5230\u5e95\u662f\u53f2\u524d\u6587\u660e\u7684\u590d\u82cf\u6216\u8005\u4ec5\u4ec5\u662f\u67d0\u5f3a\u56fd\u7684\u519b/p\u4e8b\u57fa\u5730\uff1f\u7279\u5de5\u57c3\u8fbe\u5949\u547d\u5bf9\u8be5\u5730\u533a\u5c55\u5f00\u4e86\u79d8\u5bc6\u8c03\u67e5\u3002/p5/\u4e2d\u592e\u786e\u5b9a\u952e/\u8df3\u8dc3/n4/\u64cd\u7eb5\u6746\u5de6/\u5de6 /n6/\u64cd\u7eb5\u6746\u53f3/\u53f3/n2/\u64cd\u7eb5\u6746\u4e0a/\u5411\u4e0a\u653b\u51fb/n7/\u6253\u5f00/\u5173\u95ed\u5bfc\u5f39/n1/\u5de6\u8df3/n3/\u53f3\u8df3/n\u53f3\u8f6f\u952e/\u786e\u5b9a\uff0c\u83dc\u5355/n\u5de6\u8f6f\u952e/\u8fd4\u56de/p");
        textPanel.setFont(Font.getFont(64, 0, 8));
    }

    public int update() {
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // The frame covers the full screen size, offset by 3 and 2 pixels.
        mainCanvas.drawTiledBackground(g, 3, 2, 176, 208);
        textPanel.drawPage(g, 16, 16, 16777215, pageIndex);
        GameUtil.drawArrow(g, 50, 165, 0);
        GameUtil.drawArrow(g, 110, 165, 1);
        g.setClip(144, 180, 16, 16);
        // Only the top-left 16x16 of the image shows in the bottom-right corner.
        g.drawImage(mainCanvas.imgJiantou, 144, 180, 20);
    }

    public void handleKey(int c) {
        switch (c) {
        case 4:
            // Adding pageCount - 1 steps back without going negative: with 3 pages, page 0 becomes
            // (0 + 2) % 3 = 2.
            pageIndex = (pageIndex + (textPanel.getPageCount() - 1)) % textPanel.getPageCount();
            break;

        case 6:
            // Moving past the last page wraps to page 0.
            pageIndex = (pageIndex + 1) % textPanel.getPageCount();
            break;

        case 10:
            MainCanvas.nextState = -4;
            break;
        }
    }

    public void keyReleased(int keycode) {
    }
}
