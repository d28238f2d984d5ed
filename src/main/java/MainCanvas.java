/*
 * Runs the game's state machine on its own thread. Each pass of run() unloads the outgoing state
 * (update), hands queued key events to the current state (handleInput), loads the requested state
 * (updateState), then advances and repaints it (tick). Each frame is padded to at least TICK_MS.
 * States -2 to -7 and 4 are handled here, and other non-negative states index
 * sceneManager.screens. Any handler may set the shared nextState, and the switch happens on the
 * following frame. touchState passes each frame between tick(), which sets 1 after updating, and
 * paint(), which draws and sets 0.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {
	Main app;
	Display display;
	public static Random random;
	private static final int TICK_MS = 100;
	/**
	 * Volatile because run() reads these flags while hideNotify and showNotify write them from the
	 * event thread.
	 */
	public volatile boolean running, paused;
	/**
	 * logoIdx is reused: loadLogo counts frames up with it, and the closing countdown counts down
	 * with it.
	 */
	public static int frameTick, logoIdx;
	public Image imgUi, imgLogo, imgJiantou;
	/**
	 * Static so screens can request a switch directly, as StoryScreen does with
	 * MainCanvas.nextState = -4.
	 */
	public static int nextState, currentState;
	/**
	 * State the exit dialog goes back to on key 3 or on answering no.
	 */
	public int returnState;
	public static ResourceCache resources;
	public static GameScreen gameScene;
	public static MenuScreen menuScene;
	public static SceneManager sceneManager;
	public static SoundPlayer soundPlayer;
	public static RecordStore recordStore;
	/**
	 * loadBarWidth is the filled part of the 148-pixel loading bar, derived from loadProgress out
	 * of loadTotal.
	 */
	public int loadTotal, loadProgress, loadBarWidth;
	/**
	 * Holds up to five events per frame as {kind, mapped key}, with kind 1 for press and 2 for
	 * release; events past five are dropped until handleInput empties it.
	 */
	private int[][] keyQueue;
	private int keyIdx, keyCount;
	public boolean exitChoice, musicOn;
	public byte hideState;
	/**
	 * 0 means tick() may build a frame, and 1 means a frame is ready for paint().
	 */
	public volatile byte touchState;
	public byte volumeLevel;
	public static boolean gameStarted;
	private static long frameStart;
	TextWrapper storyText;
	public static boolean initialized = false;
	public long hiddenTime, shownTime;
	public Command cmdMenu = new Command("\u83dc\u5355", Command.SCREEN, 1);
	/**
	 * A key code set by a command on the event thread; handleInput hands it on as a key press.
	 */
	public volatile int pendingAction;

	/**
	 * currentState -1 with nextState -2 makes the first frame load the logo state. The
	 * ResourceCache is built here because loadLogo needs it before loadResources runs.
	 */
	public MainCanvas(Main m, Display d) {
		display = d;
		app = m;
		currentState = -1;
		nextState = -2;
		keyCount = 0;
		keyQueue = new int[5][2];
		resources = new ResourceCache();
		gameStarted = false;
		touchState = 0;
		setFullScreenMode(true);
		hideState = 0;
		storyText = new TextWrapper();
		resetFlags();
	}

	/**
	 * Frees the game scene only when no game is in progress.
	 */
	public void releaseGame() {
		if (!gameStarted)
			if (gameScene != null) {
				gameScene.release();
				gameScene = null;
			}
	}

	public void resetFlags() {
		running = true;
		paused = false;
	}

	public void clearCommands() {
		removeCommand(cmdMenu);
	}

	public void stopRunning() {
		running = false;
	}

	/**
	 * Pauses the loop and stops sound. During a game it clears gameScene.inputFlags and sets the
	 * menu selection to 1, then requests state -5 if the game is in its state 46, otherwise the
	 * menu (-4).
	 */
	protected void hideNotify() {
		paused = true;
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
		hideState = 2;
		if (gameStarted) {
			menuScene.selected = 1;
			gameScene.inputFlags = 0;
			if (gameScene.currentState == 46) {
				nextState = -5;
			} else
				nextState = -4;
		}
	}

	protected void showNotify() {
		paused = false;
	}

	/**
	 * While paused the loop keeps spinning without doing frame work. Otherwise a frame that took
	 * 30 ms yields for about 70 ms more.
	 */
	public void run() {
		while (running) {
			if (!paused) {
				frameStart = System.currentTimeMillis();
				update();
				handleInput();
				updateState();
				tick();
				while (System.currentTimeMillis() - frameStart < TICK_MS) {
					Thread.yield();
				}
			}
		}
	}

	/**
	 * A request for -5 calls enterPendingState every frame it stays requested, because this check
	 * comes before the no-change return. Entering a new state resets frameTick to 0.
	 */
	public void updateState() {
		if (nextState == -5)
			if (gameScene != null)
				gameScene.enterPendingState();
		if (nextState == currentState) {
			return;
		}
		frameTick = 0;
		switch (nextState) {
		case -2:
			resetLogoCounter();
			break;
		case -3:
			initLoading();
			break;
		case -4:
			menuScene.loadBullet();
			break;
		case -5:
			startGame();
			break;
		case -6:
			resetDialogChoice();
			break;
		case -7:
			setCountdown();
			break;
		case 4:
			initAd();
			break;
		default:
			sceneManager.screens[nextState].load();
			break;
		}
		currentState = nextState;
	}

	/**
	 * Spins until paint() has consumed the previous frame. A state's update returning -1 means
	 * stay, and any other value becomes the next request.
	 */
	public void tick() {
		// wait until the previous frame has been painted
		while (touchState != 0) {
		}
		int nextStateNew = -1;
		// frameTick runs 0..2520 and then starts again at 0.
		if (frameTick < 2520) {
			frameTick++;
		} else
			frameTick = 0;
		switch (currentState) {
		case -1:
		default:
			nextStateNew = sceneManager.screens[currentState].update();
			break;
		case -2:
			nextStateNew = loadLogo();
			break;
		case -3:
			nextStateNew = finishLoading();
			break;
		case -4:
			nextStateNew = menuScene.update();
			break;
		case -5:
			nextStateNew = runGame();
			break;
		case -6:
			nextStateNew = noTransition();
			break;
		case -7:
			nextStateNew = countdownExit();
			break;
		case 4:
			nextStateNew = updateAdWait();
			break;
		}
		if (nextStateNew != -1) {
			nextState = nextStateNew;
		}
		touchState = 1;
		repaint();
	}

	/**
	 * Every branch draws within the full 176x208 screen clip, and clearing touchState afterwards
	 * lets tick() build the next frame.
	 */
	protected void paint(Graphics g) {
		// wait until tick() has prepared the frame; while paused none comes, so the last is drawn
		while (touchState != 1 && !paused) {
		}
		g.setClip(0, 0, 176, 208);
		switch (currentState) {
		case -1:
		default:
			sceneManager.screens[currentState].paint(g);
			break;
		case -2:
			drawLogo(g);
			break;
		case -3:
			drawLoading(g);
			break;
		case -4:
			menuScene.paint(g);
			break;
		case -5:
			drawGame(g);
			break;
		case -6:
			drawExitDialog(g);
			break;
		case -7:
			drawThanks(g);
			break;
		case 4:
			drawAd(g);
			break;
		}
		touchState = 0;
	}

	/**
	 * Runs before updateState, so the old state is unloaded before the new one loads. State -1 has
	 * nothing to unload.
	 */
	public void update() {
		while (touchState != 0) {
		}
		if (nextState == currentState)
			return;
		switch (currentState) {
		case -2:
			idleUpdate();
			break;
		case -3:
			updateLoading();
			break;
		case -4:
			menuScene.unloadBullet();
			break;
		case -5:
			stopGame();
			break;
		case -6:
			idleAction();
			break;
		case -7:
			idleTick();
			break;
		case -1:
		case 4:
			break;
		default:
			sceneManager.screens[currentState].unload();
			break;
		}
	}

	/**
	 * Synchronized with handleInput so the event thread cannot append while the queue is being
	 * drained.
	 */
	public synchronized void keyPressed(int c) {
		if (keyCount < 5) {
			keyQueue[keyCount][0] = 1;
			keyQueue[keyCount++][1] = Constants.mapKeyCode(c);
		}
	}

	public synchronized void keyReleased(int c) {
		if (keyCount < 5) {
			keyQueue[keyCount][0] = 2;
			keyQueue[keyCount++][1] = Constants.mapKeyCode(c);
		}
	}

	/**
	 * A pending command action is queued through keyPressed; the reentrant lock allows this.
	 * Presses and releases then go to the current state's handlers in arrival order. States -3 and
	 * -7 discard their keys.
	 */
	public synchronized void handleInput() {
		if (pendingAction != 0) {
			keyPressed(pendingAction);
			pendingAction = 0;
		}
		keyIdx = 0;
		switch (currentState) {
		case -1:
		default:
			while (keyIdx < keyCount) {
				if (keyQueue[keyIdx][0] == 1) {
					sceneManager.screens[currentState]
							.handleKey(keyQueue[keyIdx++][1]);
				} else
					sceneManager.screens[currentState].keyReleased(keyQueue[keyIdx++][1]);
			}
			break;
		case -2:
			while (keyIdx < keyCount) {
				if (keyQueue[keyIdx][0] == 1) {
					handleConfirmKey(keyQueue[keyIdx++][1]);
				} else
					handleOtherKey(keyQueue[keyIdx++][1]);
			}
			break;
		case -3:
			break;
		case -4:
			while (keyIdx < keyCount) {
				if (keyQueue[keyIdx][0] == 1) {
					menuScene.handleKey(keyQueue[keyIdx++][1]);
				} else
					menuScene.keyReleased(keyQueue[keyIdx++][1]);
			}
			break;
		case -5:
			while (keyIdx < keyCount) {
				if (keyQueue[keyIdx][0] == 1) {
					gameKey(keyQueue[keyIdx++][1]);
				} else
					gameKeyRelease(keyQueue[keyIdx++][1]);
			}
			break;
		case -6:
			while (keyIdx < keyCount) {
				if (keyQueue[keyIdx][0] == 1) {
					handleDialogKey(keyQueue[keyIdx++][1]);
				} else
					handleDialogKeyRelease(keyQueue[keyIdx++][1]);
			}
			break;
		case -7:
			break;
		case 4:
			while (keyIdx < keyCount) {
				if (keyQueue[keyIdx][0] == 1) {
					handleAdKey(keyQueue[keyIdx++][1]);
				} else
					handleNoneKey(keyQueue[keyIdx++][1]);
			}
			break;
		}
		keyCount = 0;
	}

	private void resetLogoCounter() {
		logoIdx = 0;
	}

	/**
	 * Loads a new image every 16 frames, so logoIdx 0 gives "Logo1" and logoIdx 16 gives "Logo2".
	 * When the next image is missing it returns -3 to move on to loading.
	 */
	private int loadLogo() {
		if ((logoIdx & 15) == 0) {
			imgLogo = resources
					.loadImage("Logo" + ((logoIdx >> 4) + 1));
			if (imgLogo == null) {
				return -3;
			}
		}
		logoIdx++;
		return -1;
	}

	private void drawLogo(Graphics g) {
		if (imgLogo == null)
			return;
		g.setColor(16777215);
		g.fillRect(0, 0, 176, 208);
		// Subtraction binds tighter than >>, so a 100-pixel-wide logo is drawn at x = (176 - 100)
		// >> 1 = 38. Anchor 20 is TOP|LEFT.
		g.drawImage(imgLogo, 176 - imgLogo.getWidth() >> 1,
				208 - imgLogo.getHeight() >> 1, 20);
	}

	private void idleUpdate() {
	}

	/**
	 * Any key whose mapped code is not -1 skips the remaining logos.
	 */
	private void handleConfirmKey(int c) {
		if (c != -1) {
			nextState = -3;
		}
	}

	private void handleOtherKey(int c) {
	}

	private void initLoading() {
		// Five matches the five advanceLoading calls in loadResources.
		loadTotal = 5;
		loadProgress = 0;
		loadBarWidth = 0;
	}

	/**
	 * All resources load inside this single tick. The next state is 0 when screen 0's class name
	 * is "Prepare", and 2 otherwise.
	 */
	private int finishLoading() {
		loadResources();
		if (sceneManager.screens[0]
				.getClass().getName().equals("Prepare"))
			return 0;
		return 2;
	}

	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(Font.getFont(64, 2, 8));
		g.setColor(12303291);
		g.drawString("\u6b63\u5728\u8f7d\u5165", 88, 102,
				33);
		g.setColor(16777215);
		g.drawRect(12, 106, 152, 12);
		for (int i = 0; i < loadBarWidth; i++) {
			// Brightness repeats every 64 pixels: i = 0 gives 192, i = 32 gives 64 and i = 63
			// gives 188.
			int c = 64 + (Math.abs(32 - (i & 63)) << 2);
			g.setColor(c, c, c);
			g.fillRect(14 + i, 108, 1, 9);
		}
	}

	private void updateLoading() {
	}

	public void advanceLoading() {
		loadProgress++;
		// With loadTotal 5, progress 2 gives 2 * 148 / 5 = 59 pixels.
		loadBarWidth = loadProgress * 148 / loadTotal;
		repaint();
	}

	public void loadResources() {
		advanceLoading();
		imgUi = resources
				.loadImage("ui");
		advanceLoading();
		menuScene = new MenuScreen(
				this);
		imgJiantou = resources
				.loadImage("jiantou");
		advanceLoading();
		sceneManager = new SceneManager(this);
		advanceLoading();
		recordStore = new RecordStore("Game");
		advanceLoading();
		// Record 1 holds one byte, volumeLevel. When it is absent, 5 is stored and music is on;
		// otherwise music is on only while volumeLevel is above 0.
		byte[] data = recordStore.read(1);
		if (data == null) {
			data = new byte[1];
			musicOn = true;
			volumeLevel = 5;
			data[0] = volumeLevel;
			recordStore.write(1, data);
		} else {
			volumeLevel = data[0];
			if (volumeLevel > 0) {
				musicOn = true;
			} else
				musicOn = false;
		}
		soundPlayer = new SoundPlayer();
		soundPlayer.prepare(0);
		soundPlayer.setVolume(volumeLevel);
		// When record 2 is absent, passed2 keeps its initial value of 2.
		data = recordStore.read(2);
		if (data != null) {
			passed2 = data[0];
		}
	}

	/**
	 * Does nothing while a game is running. Otherwise it builds a fresh Random and GameScreen, and
	 * the GameScreen becomes the command listener.
	 */
	private void startGame() {
		if (gameStarted)
			return;
		random = new Random();
		if (gameScene != null) {
			gameScene.release();
			gameScene = null;
		}
		gameScene = new GameScreen(this);
		setCommandListener(gameScene);
		gameScene.enterPendingState();
		gameStarted = true;
	}

	private int runGame() {
		return gameScene.update();
	}

	private void drawGame(Graphics g) {
		// The game paints only its 128x128 view, so the rest of the screen is cleared.
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		gameScene.paint(g);
	}

	/**
	 * While gameStarted is true the scene is kept on leaving -5; it is freed only once the game
	 * has ended.
	 */
	private void stopGame() {
		if (gameStarted)
			return;
		gameScene.release();
		gameScene = null;
	}

	private void gameKey(int c) {
		gameScene.onKeyPressed(c);
	}

	private void gameKeyRelease(int c) {
		gameScene.onKeyReleased(c);
	}

	public void resetDialogChoice() {
		exitChoice = false;
	}

	public int noTransition() {
		return -1;
	}

	public void idleAction() {
	}

	public void drawExitDialog(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(Font.getFont(64, 0, 8));
		GameUtil.drawOutlinedString(g, "\u7ed3\u675f\u5f53\u524d\u6e38\u620f\uff1f",
				88, 61, 16777215, 0,
				33);
		int color;
		if (exitChoice)
			color = 16711680;
		else
			color = 16777215;
		// The XOR with red and white swaps the two colours, so exactly one of the two answers is
		// red.
		GameUtil.drawOutlinedString(g, "\u662f", 58, 130, color, 0, 33);
		GameUtil.drawOutlinedString(g, "\u5426", 117, 130,
				color ^ 16711680 ^ 16777215, 0, 33);
		g.setClip(144, 180, 16, 16);
		g.drawImage(imgJiantou, 144, 180,
				20);
		g.setClip(16, 180, 16, 16);
		// The image is drawn at x 0 under a clip starting at 16, so columns 16 to 31 of the image
		// show.
		g.drawImage(imgJiantou, 0, 180, 20);
	}

	/**
	 * Key 3 goes back. Keys 4 and 6 toggle the choice. Key 10 on yes ends the game and stops
	 * sound, then picks state 0 or the menu by the same "Prepare" test as finishLoading.
	 */
	public void handleDialogKey(int c) {
		switch (c) {
		case 3:
			nextState = returnState;
			break;
		case 4:
		case 6:
			if (exitChoice)
				exitChoice = false;
			else
				exitChoice = true;
			break;
		case 10:
			if (exitChoice) {
				gameScene.release();
				gameScene = null;
				if (soundPlayer != null) {
					soundPlayer.stop();
				}
				gameStarted = false;
				if (sceneManager.screens[0]
						.getClass().getName().equals("Prepare")) {
					nextState = 0;
				} else
					nextState = -4;
			} else
				nextState = returnState;
			break;
		}
	}

	public void handleDialogKeyRelease(int c) {
	}

	private void setCountdown() {
		// At one frame per tick, the thanks screen stays about 20 frames before the app is
		// destroyed.
		logoIdx = 20;
	}

	private int countdownExit() {
		if (logoIdx > 0) {
			logoIdx--;
			if (logoIdx == 0) {
				releaseGame();
				stopRunning();
				app.destroyApp(true);
			}
		}
		return -1;
	}

	private void drawThanks(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(Font.getFont(64, 0, 8));
		g.setColor(15920323);
		g.drawString("\u611f\u8c22\u60a8\u4f7f\u7528\u4e86",
				88, 96, 33);
		g.drawString("\u793a\u4f8b\u8f6f\u4ef6\u4ea7\u54c1",
				88, 112, 17);
	}

	private void idleTick() {
	}

	/**
	 * Paints a frame from the 3x3 grid of 24-pixel tiles in imgUi's top-left corner. Corners,
	 * edges and centre come from the row and column picked by the cell's position. The last row
	 * and column are pinned to the far edge, so sizes that are not multiples of 24 overlap the
	 * previous cell. Both sides must be at least 48.
	 */
	public void drawTiledBackground(Graphics g, int x, int y, int w, int h) {
		int iw = 24, ih = 24;
		if ((w < (iw << 1)) || (h < (ih << 1))) {
			System.out.println("UI error: size error!");
			return;
		}
		if (imgUi == null) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			return;
		}
		for (int j = 0; j < w; j = j + iw) {
			for (int i = 0; i < h; i = i + ih) {
				if (j == 0) {
					if (i == 0) {
						g.setClip(x + j, y + i, iw, ih);
						g.drawImage(imgUi, x + j, y + i, 20);
					} else if ((h - i) <= ih) {
						g.setClip(x + j, y + h - ih, iw, ih);
						g.drawImage(imgUi, x + j, y + h - ih - ih - ih,
								20);
					} else {
						g.setClip(x + j, y + i, iw, ih);
						g.drawImage(imgUi, x + j, y + i - ih, 20);
					}
				} else if ((w - j) <= iw) {
					if (i == 0) {
						g.setClip(x + w - iw, y + i, iw, ih);
						g.drawImage(imgUi, x + w - iw - iw - iw, y
								+ i, 20);
					} else if ((h - i) <= ih) {
						g.setClip(x + w - iw, y + h - ih, iw, ih);
						g.drawImage(imgUi, x + w - iw - iw - iw, y
								+ h - ih - ih - ih, 20);
					} else {
						g.setClip(x + w - iw, y + i, iw, ih);
						g.drawImage(imgUi, x + w - iw - iw - iw, y
								+ i - ih, 20);
					}
				} else if (i == 0) {
					g.setClip(x + j, y + i, iw, ih);
					g.drawImage(imgUi, x + j - iw, y + i, 20);
				} else if ((h - i) <= ih) {
					g.setClip(x + j, y + h - ih, iw, ih);
					g.drawImage(imgUi, x + j - iw, y + h - ih - ih
							- ih, 20);
				} else {
					g.setClip(x + j, y + i, iw, ih);
					g.drawImage(imgUi, x + j - iw, y + i - ih, 20);
				}
			}
		}
		g.setClip(0, 0, 176, 208);
	}

    public static final String adText = "\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u7ee7\u7eed\u66f4\u7cbe\u5f69\u4e0b\u5173\u6e38\u620f!\u5e76\u6709\u673a\u4f1a\u8d62\u53d6\u624b\u673a\u5927\u5956!\u8d44\u8d39:\u672c\u67611\u5143.";
	public boolean adYes;
	int adCountdown;
	boolean adWaiting = false;
	public byte passed2 = 2;
	public static boolean adAccepted = false;

	public void initAd() {
		adYes = true;
		adAccepted = false;
		storyText.setSize(176, 128);
		storyText.setText("\u53d1\u9001\u672c\u6761\u77ed\u4fe1\u60a8\u53ef\u4ee5\u7ee7\u7eed\u66f4\u7cbe\u5f69\u4e0b\u5173\u6e38\u620f!\u5e76\u6709\u673a\u4f1a\u8d62\u53d6\u624b\u673a\u5927\u5956!\u8d44\u8d39:\u672c\u67611\u5143.");
		adCountdown = 80;
		adWaiting = false;
	}

	/**
	 * After confirmation it counts down 80 frames. Without acceptance it returns to the choice
	 * with the counter reset.
	 */
	public int updateAdWait() {
		if (adWaiting) {
			if (adCountdown > 0) {
				adCountdown--;
			} else if (adCountdown <= 0) {
				if (adAccepted) {
					// Only an accepted send adds 2 to passed2 and stores it in record 2.
					passed2 += 2;
					byte[] data = new byte[1];
					data[0] = passed2;
					recordStore.write(2, data);
					nextState = -5;
				} else {
					adWaiting = false;
					adCountdown = 80;
				}
			}
		}
		return -1;
	}

	public void idleAdvance() {
	}

	public void drawAd(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		if (!adWaiting) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setFont(Font.getFont(64, 0, 8));
			g.setColor(11570518);
			if (adYes)
				g.fillRect(42, 181, 32, 20);
			else
				g.fillRect(101, 181, 32, 20);
			g.setColor(15920323);
			storyText.drawPage(g, 0, 0, 14408667, 0);
			g.drawString("\u662f", 58, 182, 17);
			g.drawString("\u5426", 117, 182, 17);
		} else {
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16711680);
			g.drawString("\u5904\u7406\u4e2d,\u8bf7\u7a0d\u7b49.", 88,
					178, 17);

			// The bar grows from 0 to 80 pixels as adCountdown falls from 80 to 0.
			g.fillRect(48, 69, 80 - adCountdown, 10);
			g.setColor(16777215);
			g.drawRect(47, 68, 82, 12);
		}
	}

	/**
	 * Keys are ignored while waiting. Key 10 on yes calls SmsSender.sendSms and starts the wait;
	 * on no it ends the game and returns to the menu.
	 */
	public void handleAdKey(int c) {
		switch (c) {
		case 4:
		case 6:
			if (!adWaiting) {
				if (adYes)
					adYes = false;
				else
					adYes = true;
			}
			break;
		case 10:
			if (!adWaiting)
				if (adYes) {
					adWaiting = true;
					SmsSender.sendSms("SERVICE_CODE", "00000000");
				} else {
					nextState = -4;
					gameStarted = false;
					gameScene.release();
					gameScene = null;
				}
			break;
		}
	}

	public void handleNoneKey(int c) {
	}
}
