/*
 * Shows ten bars of growing height and fills the first volumeLevel of them. Keys 4 and 6 change
 * game.volumeLevel. Key 10 sets musicOn from it, stores it in record 1 and sets nextState to -4.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class VolumeScreen implements Screen {
    MainCanvas game;
    private int barWidth;
    private int barUnit;
    private int barLeft;

    public VolumeScreen(MainCanvas game) {
        this.game = game;
        barWidth = 4;
        barUnit = 8;
        // Ten 4 px bars with 4 px gaps span 78 px, so the left edge is (176 - 78) >> 1 = 49, since
        // the subtraction binds before the shift.
        barLeft = 176 - ((barWidth + 4) * 10 - 2) >> 1;
    }

    public void unload(){}
    public void load(){}

    public int update() {
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(11570518);
        g.drawString("\u97f3\u91cf\u8bbe\u7f6e", 88, 52, 33);

        for (int i = 0; i < 10; i++) {
            if (i < game.volumeLevel)
                g.fillRect(barLeft + i * (barWidth + 4), 156 - (i + 2) * barUnit, barWidth, (i + 2) * barUnit);
            g.drawLine(barLeft + i * (barWidth + 4) + 1, 157, barLeft + i * (barWidth + 4) + barWidth + 1, 157);
            g.drawLine(barLeft + i * (barWidth + 4) + barWidth + 1, 156 - (i + 2) * barUnit + 2, barLeft + i * (barWidth + 4) + barWidth + 1, 157);
        }

        g.setClip(144, 180, 16, 16);
        g.drawImage(game.imgJiantou, 144, 180, 20);
    }

    public void handleKey(int key) {
        switch (key) {
        case 4:
            if (game.volumeLevel > 0) game.volumeLevel--;
            break;

        case 6:
            // volumeLevel is kept within 0 to 10, one step per bar.
            if (game.volumeLevel < 10) game.volumeLevel++;
            break;

        case 10:
            if (game.volumeLevel > 0) {
                game.musicOn = true;
            } else {
                // Leaving at volume 0 turns music off and also clears hideState.
                game.musicOn = false;
                game.hideState = 0;
            }
            byte[] data = new byte[1];
            data[0] = game.volumeLevel;
            MainCanvas.recordStore.write(1, data);
            MainCanvas.nextState = -4;
            break;
        }
    }

    public void keyReleased(int key){}
}
