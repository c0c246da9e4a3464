package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Billing;
import app.game.GameCanvas;
import app.game.GameConfig;
import app.game.LoadScreen;
import app.game.SoundClip;
import app.game.TextPanel;
import engine.core.script.Transition;
import engine.core.ui.state.Config;

/**
 * The scene GameCanvas runs: the state machine over MainScreen and LoadScreen, the level, the
 * events, and the billing, exit and logo pages.
 */
public final class Game {

	/** The state that shows the ending. */
	public static final int ENDING = 22;

	public static int state = -1;

	/** The state before the current one. */
	public static int subState = -1;

	static Game scene;

	private static int pausedState = -1;

	public GameCanvas canvas;

	public MainScreen screen;

	private LoadScreen loadScreen;

	public Transition transition;

	/** Set while the more-games page refreshes; entering the menu clears it. */
	public boolean busy;

	public Image hotLogo;

	public Image lastLogo;

	/** The billing and notice text in pages of lines. */
	public String[][] pageLines;

	private int page;

	/** Frames since the purchase message was sent. */
	public int sendStatus;

	public String noticeText;

	/** What the running event waits for: 1 dialogue, 2 fade, 3 wait, 4 choice, 5 story page. */
	public int phase;

	public boolean transitioning;

	public int fadeFrame;

	public int fadeLimit;

	public LevelView input = new LevelView(this);

	public Hotbar hotbar = new Hotbar(this);

	private boolean stepPending;

	private int logoFrames;

	public Game(GameCanvas canvas) {
		this.canvas = canvas;
		scene = this;
	}

	void createScreens() {
		screen = new MainScreen(this);
		loadScreen = new LoadScreen(canvas);
	}

	/** Moves to state n; the state left becomes subState. */
	public static void setState(int n) {
		subState = state;
		state = n;
		scene.page = 0;
		scene.screen.leaveState();
		LoadScreen.collectGarbage();
		if (n == 10) {
			scene.loadTables();
		}
		scene.screen.enterState();
		scene.loadScreen.resetLoadState();
	}

	void loadTables() {
		for (int i = 0; i < 5; i++) {
			screen.loadTable(i);
		}
	}

	/** Digits 0 to 9 are bits 0 to 9, codes -1 to -7 bits 10 to 16; other keys have none. */
	public static int keyIndex(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode - Canvas.KEY_NUM0;
		}
		if (keyCode <= -1 && keyCode >= -7) {
			return 9 - keyCode;
		}
		return -1;
	}

	/** A release starts the count of frames without a key. */
	public static void releaseKey(int keyCode) {
		GameCanvas.idleFrames = 0;
	}

	public static void pauseAll() {
		pausedState = state;
	}

	/** Music lost while hidden comes back in the menu and in a level. */
	public void onResume() {
		if (state == pausedState && (state == 2 || state == 6)) {
			MainScreen.playSound(state == 2 ? 0 : 1);
		}
	}

	public void update() {
		if (Save.toastDelay > 0) {
			Save.toastDelay--;
		}
		if (state == 6) {
			input.update();
		}
	}

	public void render(Graphics g) {
		switch (state) {
			case 1 :
			case 5 :
				loadScreen.drawLoading();
				return;
			case 6 :
				input.paint(g);
				screen.paintHud(g, true);
				levelKeys();
				screen.paint(g);
				return;
			case ENDING :
				screen.paintEnd();
				if (GameCanvas.lastKeyFrame != 268435455) {
					setState(1);
				}
				return;
			default :
				screen.paint(g);
				if (state == 2 && hotLogo != null && !busy) {
					g.drawImage(hotLogo, 174, 2, Graphics.TOP | Graphics.RIGHT);
				}
				return;
		}
	}

	private void levelKeys() {
		if (screen.menuOpen || transitioning || Save.toastDelay > 0) {
			return;
		}
		int key = GameCanvas.lastKeyFrame;
		if (key == -7) {
			setState(7);
		} else if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM5) {
			// the quick slots work where the HUD shows them
			if (GameConfig.currentStage != 3 && GameConfig.currentStage != 11) {
				hotbar.use(key - Canvas.KEY_NUM1);
			}
		} else {
			input.handleKey(key);
		}
		// the key is used up, so the screen it opened does not see it too
		GameCanvas.lastKeyFrame = 268435455;
	}

	public static SoundClip loadSound(String name) {
		try {
			return new SoundClip(name);
		} catch (Throwable e) {
			// no audio: the game goes on silent
			return null;
		}
	}

	/** Breaks text into lines width px wide, as TextPanel wraps, in pages of `lines` lines. */
	public static String[][] paginate(String text, int width, int lines) {
		TextPanel panel = new TextPanel();
		panel.setText(text);
		panel.wrapLines(width, 0, '|');
		String[][] pages = new String[(panel.lineCount + lines - 1) / lines][];
		for (int p = 0; p < pages.length; p++) {
			pages[p] = new String[Math.min(lines, panel.lineCount - p * lines)];
			for (int i = 0; i < pages[p].length; i++) {
				pages[p][i] = panel.getLine(p * lines + i);
			}
		}
		return pages;
	}

	// ---------------------------------------------------------------- events

	public void runEvent(int event, boolean hideSlots) {
		transition.run(event);
		transitioning = true;
		stepPending = true;
		Backdrop.busy = hideSlots;
	}

	/** The waiting command is done; the next one runs at the next updateTransition. */
	public void advance() {
		stepPending = true;
	}

	public void updateTransition() {
		if (!stepPending) {
			return;
		}
		stepPending = false;
		// the key that ended one command does not also act on the next
		GameCanvas.lastKeyFrame = 268435455;
		if (!transition.step()) {
			transitioning = false;
			phase = 0;
			Backdrop.busy = false;
		}
	}

	/** Ends the story page's fade; fade 0 ends it at once. */
	public void endScene(int fade) {
		screen.scrollSpeed = fade == 0 ? 120 : fade;
	}

	public void closeChoice() {
		phase = 0;
		advance();
	}

	public void startLevel() {
		loadTables();
		Config.stage = GameConfig.currentStage;
		Config.coinsStored = MainScreen.coins;
		input.load(GameConfig.currentStage);
		for (int i = 0; i < screen.levelIds.length; i++) {
			if (screen.levelIds[i] == GameConfig.currentStage) {
				screen.selectMap(i);
			}
		}
		MainScreen.playSound(1);
	}

	/** More games: the hot-games logo is loaded again and the menu comes back. */
	public void refresh() {
		busy = true;
		hotLogo = null;
		setState(subState);
		GameCanvas.setFocused(true);
	}

	// ---------------------------------------------------------------- pages

	private void paintPage(Graphics g, String title, String[] lines, String left, String right) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(GameCanvas.font);
		g.setColor(0xfff035);
		g.drawString(title, 88, 8, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xffffff);
		for (int i = 0; lines != null && i < lines.length; i++) {
			g.drawString(lines[i], 5, 32 + i * (GameCanvas.fontHeight + 4), Graphics.TOP | Graphics.LEFT);
		}
		if (left != null) {
			g.drawString(left, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			g.drawString(right, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** The fee page: up and down turn its pages, confirm sends, the right softkey goes back. */
	public void paintBillingInfo(Graphics g) {
		paintPage(g, Save.texts[17], pageLines.length > 0 ? pageLines[page] : null, Save.texts[20], Save.texts[21]);
		switch (GameCanvas.lastKeyFrame) {
			case -2 :
			case Canvas.KEY_NUM8 :
				if (page < pageLines.length - 1) {
					page++;
				}
				break;
			case -1 :
			case Canvas.KEY_NUM2 :
				if (page > 0) {
					page--;
				}
				break;
			case -6 :
			case -5 :
			case Canvas.KEY_NUM5 :
				setState(121);
				break;
			case -7 :
				setState(6);
				break;
			default :
				break;
		}
	}

	/** Shows the message being sent, then the service's answer. */
	public void paintBillingSend(Graphics g) {
		String dots = "...".substring(0, sendStatus / 3 % 4);
		paintPage(g, Save.texts[17], new String[]{Save.texts[18] + dots}, null, null);
		sendStatus++;
		if (sendStatus > 15) {
			noticeText = Billing.read();
			setState(122);
		}
	}

	public void paintNotice(Graphics g) {
		paintPage(g, Save.texts[17], pageLines.length > 0 ? pageLines[0] : null, Save.texts[20], null);
		if (GameCanvas.lastKeyFrame != 268435455) {
			setState(6);
		}
	}

	/** The last logo, then the MIDlet ends. */
	public void paintLastLogo(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 208);
		if (lastLogo != null) {
			g.drawImage(lastLogo, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (++logoFrames > 20) {
			GameCanvas.halt();
		}
	}

	/** The exit page: confirm leaves through the last logo, the right softkey goes back. */
	public void paintExit(Graphics g) {
		paintPage(g, Save.texts[22], new String[]{Save.texts[19]}, Save.texts[20], Save.texts[21]);
		switch (GameCanvas.lastKeyFrame) {
			case -6 :
			case -5 :
			case Canvas.KEY_NUM5 :
				setState(123);
				break;
			case -7 :
				setState(2);
				break;
			default :
				break;
		}
	}
}
