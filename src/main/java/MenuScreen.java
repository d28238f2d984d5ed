/*
 * Draws and drives the menu: MenuText.mainMenu before a game has started and MenuText.pauseMenu
 * after, with a bullet image beside the selected row. selected is 1-based, and handleKey wraps it
 * within whichever list is shown. The select key (10) acts on it by setting MainCanvas.nextState.
 * For rows 1 and 2 it also replaces the shared MainCanvas.soundPlayer with a new one at
 * game.volumeLevel. loadBullet starts that shared player and update stops it. paint draws the
 * bullet only once loadBullet has set it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    MainCanvas game;

    private int barWidth;
    private int barCount;
    public Image bulletImage;
    /**
     * 1-based index of the highlighted row, starting at the first row.
     */
    public byte selected;

    public MenuScreen(MainCanvas game) {
        this.game = game;
        selected = 1;
    }

    public void unloadBullet() {
        bulletImage = null;
    }

    public void loadBullet() {
        if (MainCanvas.soundPlayer != null) {
            MainCanvas.soundPlayer.play();
        }
        // Playback starts before the image is loaded, and only if a player already exists.
        bulletImage = MainCanvas.resources.loadImage("bullet");
    }

    /**
     * Stops `soundPlayer` on every update. It restarts it only when music is on, hideState is 1 and
     * the next state is -4. Setting hideState to 2 makes that restart happen once. Always returns
     * -1.
     */
    public int update() {
        if (MainCanvas.soundPlayer != null) {
            MainCanvas.soundPlayer.stop();
        }
        if (game.musicOn && game.hideState == 1 && MainCanvas.nextState == -4) {
            MainCanvas.soundPlayer.play();
            game.hideState = 2;
        }
        return -1;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        game.drawTiledBackground(g, 3, 2, 176, 208);

        if (bulletImage != null) {
            // Rows are 20 px apart, since (n << 4) + (n << 2) is 20 * n. With selected 2 the
            // bullet's top is 20 + 48 = 68, drawn at x 38 with a top-left anchor.
            g.drawImage(bulletImage, 38, ((selected - 1 << 4) + (selected - 1 << 2)) + 78 - 30, 20);
        }
        if (!MainCanvas.gameStarted) {
            for (int i = 0; i < MenuText.mainMenu.length; i++) {
                if (i == selected - 1) {
                    // Each row is bottom-anchored and centred at x 88, so row i ends at y 58 + 20
                    // * i. The selected row (i equal to selected - 1) uses colors 0xff0000 and
                    // 0xffffff; the others use 0xffffff and 0x0.
                    GameUtil.drawOutlinedString(g, MenuText.mainMenu[i], 88, ((i << 4) + (i << 2)) + 78 - 20, 0xff0000, 0xffffff, 33);
                } else {
                    GameUtil.drawOutlinedString(g, MenuText.mainMenu[i], 88, ((i << 4) + (i << 2)) + 78 - 20, 0xffffff, 0x0, 33);
                }
            }
        } else {
            for (int i = 0; i < MenuText.pauseMenu.length; i++) {
                if (i == selected - 1) {
                    GameUtil.drawOutlinedString(g, MenuText.pauseMenu[i], 88, ((i << 4) + (i << 2)) + 78 - 20, 0xff0000, 0xffffff, 33);
                } else {
                    GameUtil.drawOutlinedString(g, MenuText.pauseMenu[i], 88, ((i << 4) + (i << 2)) + 78 - 20, 0xffffff, 0x0, 33);
                }
            }
        }
        // The 16x16 clip shows only the first 16 px cell of imgJiantou in the corner.
        g.setClip(144, 180, 16, 16);
        g.drawImage(game.imgJiantou, 144, 180, 20);

        if (MainCanvas.gameStarted) {
            // After a game has started a second corner cell is shown at 16, 180. The image is
            // drawn at x 0, so the 16 px clip shows the part starting 16 px into it.
            g.setClip(16, 180, 16, 16);
            g.drawImage(game.imgJiantou, 0, 180, 20);
        }
    }

    public void handleKey(int key) {
        switch (key) {
        case 2:
            // Moving up from row 1 wraps to the last row of the list currently shown.
            if (selected > 1) {
                selected--;
            } else if (!MainCanvas.gameStarted) {
                selected = (byte) MenuText.mainMenu.length;
            } else {
                selected = (byte) MenuText.pauseMenu.length;
            }
            break;

        case 3:
            // Ignored until a game has started. It then rebuilds `soundPlayer` at the saved volume and
            // returns to state -5.
            if (MainCanvas.gameStarted) {
                if (MainCanvas.soundPlayer != null) {
                    MainCanvas.soundPlayer.stop();
                }
                MainCanvas.soundPlayer = new SoundPlayer();
                MainCanvas.soundPlayer.prepare(0);
                MainCanvas.soundPlayer.setVolume(game.volumeLevel);
                MainCanvas.gameScene.inputFlags = 0;
                MainCanvas.nextState = -5;
            }
            break;

        case 8:
            // Moving down past the last row of the shown list wraps to row 1.
            if (selected < (MainCanvas.gameStarted ? MenuText.pauseMenu.length : MenuText.mainMenu.length)) {
                selected++;
            } else {
                selected = 1;
            }
            break;

        case 10:
            // Rows 1 and 2 both set musicOn and rebuild the sound player, whether or not a game
            // has started. With a game running, row 1 also sets gameScene.nextState to 41. Row 2
            // either saves the game or sets MainCanvas.initialized. Rows 3 to 6 only choose the
            // next state.
            switch (selected) {
            case 1:
                game.musicOn = true;
                MainCanvas.nextState = -5;
                if (MainCanvas.gameStarted) {
                    if (MainCanvas.soundPlayer != null) {
                        MainCanvas.soundPlayer.stop();
                    }
                    // The previous SoundPlayer is stopped before it is replaced, so only the new one
                    // keeps the saved volume.
                    MainCanvas.soundPlayer = new SoundPlayer();
                    MainCanvas.soundPlayer.prepare(0);
                    MainCanvas.soundPlayer.setVolume(game.volumeLevel);
                    MainCanvas.gameScene.inputFlags = 0;
                    MainCanvas.gameScene.nextState = 41;
                } else {
                    if (MainCanvas.soundPlayer != null) {
                        MainCanvas.soundPlayer.stop();
                    }
                    MainCanvas.soundPlayer = new SoundPlayer();
                    MainCanvas.soundPlayer.prepare(0);
                    MainCanvas.soundPlayer.setVolume(game.volumeLevel);
                }
                break;

            case 2:
                game.musicOn = true;
                if (MainCanvas.gameStarted) {
                    if (MainCanvas.soundPlayer != null) {
                        MainCanvas.soundPlayer.stop();
                    }
                    MainCanvas.soundPlayer = new SoundPlayer();
                    MainCanvas.soundPlayer.prepare(0);
                    MainCanvas.soundPlayer.setVolume(game.volumeLevel);
                    // saveGame runs after the new player is set up, and both branches then go to
                    // state -5.
                    MainCanvas.gameScene.saveGame();
                } else {
                    if (MainCanvas.soundPlayer != null) {
                        MainCanvas.soundPlayer.stop();
                    }
                    MainCanvas.soundPlayer = new SoundPlayer();
                    MainCanvas.soundPlayer.prepare(0);
                    MainCanvas.soundPlayer.setVolume(game.volumeLevel);
                    MainCanvas.initialized = true;
                }
                MainCanvas.nextState = -5;
                break;

            case 3:
                MainCanvas.nextState = 0;
                break;

            case 4:
                MainCanvas.nextState = 3;
                break;

            case 5:
                MainCanvas.nextState = 1;
                break;

            case 6:
                // returnState is set to the current state only on the pause-menu path; before a
                // game, -7 is chosen and returnState is left as it was.
                if (!MainCanvas.gameStarted) {
                    MainCanvas.nextState = -7;
                } else {
                    game.returnState = MainCanvas.currentState;
                    MainCanvas.nextState = -6;
                }
                break;
            }
        }
    }

    public void keyReleased(int key) {

    }
}
