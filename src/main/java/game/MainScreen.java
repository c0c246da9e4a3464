/*
 * Runs the menus, story scenes, shops, inventory, save slots and in-game HUD from one per-frame
 * paint call that switches on Game.state, draws the current screen and reads
 * GameCanvas.lastKeyFrame in the same pass. enterState prepares each state by loading image sets
 * and text tables and resetting cursors, and leaveState releases image sets again according to
 * Game.subState. Item data lives in parallel arrays that loadTable fills from pipe-separated text
 * lines; buildList turns them into the rowKinds/itemIndices pair that lists, the inventory grid
 * and the quick slots all read through itemName, itemDescription, iconIndex and itemCount. A
 * single modal dialog (timed toast, yes/no box or one-button notice) is drawn and timed at the end
 * of paint, and most screens test menuOpen, subMenuOpen or slotPickerOpen first so that one key
 * press is not acted on by two layers. Save slots are written and read field by field through
 * GameCanvas.writeBits and readBits.
 */
package game;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Billing;
import app.game.EnemyStats;
import app.game.GameConfig;
import app.game.GameCanvas;
import app.game.SoundClip;
import app.game.StageTable;
import app.game.TextPanel;
import engine.core.gfx.Draw;
import engine.core.res.ImageSet;
import engine.core.script.Setup;
import engine.core.script.Transition;
import engine.core.ui.panel.ImageSource;
import engine.core.ui.state.Config;
import st.data.Progress;

/**
 * Implements ImageSource so text panels can draw images through getImageSet; almost all other
 * state is instance fields shared between paint and its helpers, plus static fields that other
 * classes read directly.
 */
public final class MainScreen implements ImageSource {

	private Game game = null;

	private TextPanel helpText;

	/**
	 * Blink counter for the intro prompt; enterState sets it back to 0 for states 0 and 2.
	 */
	private int phase;

	private GameCanvas canvas;

	private ImageSet rawImages;

	public ImageSet uiImages;

	private ImageSet coverImages;

	public ImageSet storyImages;

	private ImageSet djImages;

	/**
	 * Parallel with itemIndices: row r shows entry itemIndices[r] of the table selected by
	 * rowKinds[r], where the kind equals the loadTable index (0 map table, 1 first item table, 2
	 * shop table, 3 second shop table, 4 fourth item table). buildList always replaces both arrays
	 * together, so their lengths match.
	 */
	private int[] rowKinds;

	private int[] itemIndices;

	/**
	 * First visible row of the four-row lists; the key handlers move it so the cursor stays
	 * between listScroll and listScroll + 3.
	 */
	public int listScroll = 0;

	/**
	 * Columns of table 4 (name, value, description, maximum count); itemCounts and itemOwned hold
	 * the per-save progress for the same indices and are created in the same pass.
	 */
	private String[] itemNames4;

	private String[] itemDesc4;

	private int[] itemValues4;

	private int[] itemMax4;

	public int[] itemCounts;

	public boolean[] itemOwned;

	/**
	 * Columns of table 1 (name, value, description, maximum level, for-sale flag); itemLevels and
	 * itemLearned hold per-save progress for the same indices.
	 */
	private String[] itemNames1;

	private String[] itemDesc1;

	private int[] itemValues1;

	private int[] itemMax1;

	public int[] itemLevels;

	public boolean[] itemLearned;

	public boolean[] itemForSale;

	/**
	 * For first-table entry i at level L, paintUpgradeList shows (L * rankBonus[i] + rankPrice[i])
	 * * rankStep[i]; for entry 4 at level 2 that is (2 * 10 + 40) * 2 = 120. Entries 1 to 3 are
	 * zero and their value text is left out.
	 */
	public static int[] rankBonus = {10, 0, 0, 0, 10, 10, 5, 15, 20};

	public static int[] rankPrice = {35, 0, 0, 0, 40, 45, 50, 55, 60};

	public static int[] rankStep = {2, 0, 0, 0, 2, 2, 2, 2, 2};

	/**
	 * For fourth-table entry i with count c, paintUpgradeList shows c * rankBase[i] +
	 * rankLimit[i]; entry 2 with count 3 gives 3 * 15 + 150 = 195. Only six entries exist, so that
	 * list may not hold indices above 5.
	 */
	public static int[] rankBase = {10, 10, 15, 15, 20, 20};

	public static int[] rankLimit = {130, 140, 150, 160, 170, 180};

	/**
	 * Columns of table 3 (name, cost, description, value); paintShop uses shopCost as an icon
	 * offset and shopValue2 as the unit price, and shopCounts holds how many of each the player
	 * carries.
	 */
	public String[] shopNames2;

	private String[] shopDesc2;

	private int[] shopCost;

	private int[] shopValue2;

	public int[] shopCounts;

	/**
	 * Columns of table 2 (name, price, description, flag); shopStock is the owned quantity.
	 * Entries 0 to 3 are also spent as currencies: 0 for learning, 2 for buying, 1 and 3 for
	 * upgrades, and entry 8 receives purchases in state 21.
	 */
	public String[] shopNames;

	private String[] shopDesc;

	private int[] shopPrice;

	public int[] shopStock;

	private boolean[] shopFlags;

	/**
	 * Columns of table 0 (name, value, description); mapLevels is the carried count shown in the
	 * inventory grid.
	 */
	public String[] mapNames;

	private String[] mapDesc;

	private int[] mapValue;

	public int[] mapLevels;

	/**
	 * Overlay alpha for transition phase 2: drawn at 20, 40, 60 and 80, and once it reaches 100
	 * the phase advances and it resets to 20, so that fade lasts four frames.
	 */
	private int idleTimer = 20;

	/**
	 * storyText holds the wrapped text being shown; storyScript holds the raw script lines that
	 * nextStoryLine walks through.
	 */
	private TextPanel storyText;

	private TextPanel storyScript;

	/**
	 * Story-page image offset, read from the first line of the story resource and forced to 7 when
	 * Save.step is 111.
	 */
	private int loadIndex = 0;

	/**
	 * Index of the next unread script line; it grows by three per dialogue entry, so 12 means four
	 * entries have been read.
	 */
	private int textIndex = 0;

	/**
	 * Portrait offset for the current dialogue entry (frame 13 + rowIndex); rowCount is its
	 * placement and rowFlag marks a mirrored, right-hand portrait.
	 */
	private int rowIndex;

	private int rowCount;

	private boolean rowFlag = false;

	private int pageSpeed = 1;

	/**
	 * Fade-out alpha for story pages and dialogues; 120 means no fade is running. A fade starts at
	 * 20 and gains 20 per frame, so after the frame drawn at 100 it passes 100 and returns to 120.
	 */
	public int scrollSpeed = 120;

	/**
	 * Cycles 0 to 3 to animate the continue prompt in paintDialogue.
	 */
	private int storyTick = 0;

	private boolean textDone = false;

	private String skipLabel = "0\u952e\u8df3\u8fc7";

	/**
	 * Story screen chosen by setScreen and drawn by state 18; paintScene switches it from 4 to 5
	 * itself once the rising overlay fills the screen.
	 */
	private int screenId = 0;

	/**
	 * Horizontal pan position of the two story images on screens 1 and 2.
	 */
	private int storyX = 88;

	private boolean storyDone = false;

	/**
	 * Fade-in alpha for screen 3: it starts at 100 in enterState and drops by 20 per frame, so the
	 * picture is clear after five frames.
	 */
	private int fadeLevel = 20;

	/**
	 * Height of the translucent band that rises from the bottom edge; 0 means no band is drawn.
	 */
	private int scrollBlock = 0;

	/**
	 * Scene effects that paintScene switches on as textIndex reaches set values; each has its own
	 * tick counter below.
	 */
	private boolean fx1 = false;

	private boolean fx2 = false;

	private boolean fx3 = false;

	private boolean fx4 = false;

	private int fxTick1 = 0;

	private int fxTick2 = 0;

	private int fxTick3 = 0;

	private boolean backdropReady = false;

	private int fxTick4 = 0;

	/**
	 * Positions of up to 20 live sparks; -100 in sparkX marks a free entry.
	 */
	private int[] sparkX;

	private int[] sparkY;

	/**
	 * Three spark emitters stored as (x, y) pairs, read as sparkSrc[2i] and sparkSrc[2i + 1].
	 */
	private final int[] sparkSrc = {109, 231, 130, 207, 183, 207};

	private int mapSelect = 0;

	private static final int MAX_MAP_COUNT = 20;

	/**
	 * mapUnlocked, areaNames and levelIds all hold 20 entries indexed by the same map position,
	 * and must stay the same length.
	 */
	public boolean[] mapUnlocked = new boolean[MAX_MAP_COUNT];

	private final String[] areaNames = {"\u9732\u8425\u5730", "\u8fd1\u6d77", "\u8fdc\u6d77",
			"\u4eba\u9c7c\u65cf\u57ce\u5e02", "\u6d77\u8475\u7267\u573a", "\u7535\u9cd7\u7267\u573a",
			"\u5927\u738b\u4e4c\u8d3c\u7267\u573a", "\u9ca8\u9c7c\u7267\u573a", "\u5357\u73cd\u73e0\u7901",
			"\u897f\u73cd\u73e0\u7901", "\u4e1c\u73cd\u73e0\u7901", "\u5317\u73cd\u73e0\u7901",
			"\u53f2\u524d\u9057\u8ff9", "\u6c89\u8239\u9057\u8ff9", "\u602a\u77f3\u9057\u8ff9",
			"\u4e9a\u7279\u5170\u8482\u65af", "\u6df1\u6d77\u96a7\u9053", "\u6df1\u6d77\u6d77\u6c9f",
			"\u6df1\u6d77\u706b\u5c71", "\u6df1\u6d77\u88c2\u7f1d"};

	/**
	 * Rows per page of the map list: with a 16-pixel font, 196 / 16 - 1 = 11. The list loop
	 * indexes areaNames up to mapPageStart + MAP_PAGE_SIZE, so the value may not exceed 20.
	 */
	private final static int MAP_PAGE_SIZE = 196 / GameCanvas.fontHeight - 1;

	/**
	 * First map shown on the current page.
	 */
	private int mapPageStart = 0;

	/**
	 * List variant for states 12 and 13: 1 uses the fourth table (itemOwned, itemCounts), 2 the
	 * first table (itemLearned, itemLevels); paintChoice sets it before changing state.
	 */
	private int subMode = 1;

	/**
	 * Highlighted save slot, 0 to 2; it is also the slot argument of every readBits and writeBits
	 * call on that screen.
	 */
	public int slotCursor = 0;

	/**
	 * Highlighted option inside the open popup menu.
	 */
	private int subSelect = 0;

	/**
	 * True while the popup option menu of a list, grid or save slot is open.
	 */
	private boolean subMenuOpen = false;

	// volume levels
	private int[] volumeLevels = {0, 50, 75, 100};

	/**
	 * Must equal volumeLevels.length; soundIndex wraps within it, and the slider knob sits at 83 +
	 * soundIndex * 90 / volumeSteps.
	 */
	private int volumeSteps = 4;

	private int soundIndex = 1;

	/**
	 * Shared blink counter for left softkey styles 2 and 3; both styles advance it, so two such
	 * keys on one screen blink faster.
	 */
	private int blinkTick = 0;

	/**
	 * Main-menu row under the cursor; -1 from enterState until menuTick reaches 10, so no row is
	 * highlighted while the labels slide in.
	 */
	private int menuCursor;

	private int menuScroll = 0;

	/**
	 * Frames since the main menu opened; it drives the slide-in of the labels and the key lock
	 * while it is 10 or less.
	 */
	private int menuTick = 0;

	private int spareCounter = 0;

	private int slotCount = 2;

	/**
	 * Maps a main-menu row to a menuLabels entry: row 0 shows label 6, row 1 label 7, rows 2 to 6
	 * labels 1 to 5. Label 0 is never shown. The chosen switch in paint acts on the row, not the
	 * label.
	 */
	private static final byte[] menuRowLabels = {6, 7, 1, 2, 3, 4, 5};

	private static final String[] menuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
			"\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f",
			"\u9000\u51fa\u6e38\u620f", "\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f"};

	/**
	 * hintOffset bobs the menu marker sideways, reversing direction once it leaves the range 0 to
	 * 10.
	 */
	private int hintTick = 0;

	private int hintDir = 1;

	private int hintOffset = 0;

	private boolean introDone = false;

	/**
	 * Intro counter; it starts at -5 and state 0 moves to the main menu once it reaches 0.
	 */
	private int introY = -5;

	private int introSpeed = 1;

	private int introTick = 0;

	/**
	 * Frames the current dialog has been open, starting at 1; 0 means no dialog is drawn unless
	 * its action is stickyAction.
	 */
	private int dialogTimer = 0;

	private TextPanel dialogText = null;

	/**
	 * Frames before a dialog closes by itself; -1 means never, and -5 means only key -6 closes it.
	 */
	private int dialogTimeout = 10;

	/**
	 * True while a dialog is showing; screens check it so their own list keys do not act under the
	 * dialog.
	 */
	public boolean menuOpen = false;

	/**
	 * 0 is a timed toast, 1 a yes/no box, 2 a one-button notice.
	 */
	private int dialogKind = 0;

	private boolean dialogYes = true;

	/**
	 * Tag telling which yes/no box is open; the screens check 10 for a purchase, 11 for halting
	 * and 12 for returning to the main menu.
	 */
	private int dialogAction = -1;

	/**
	 * A dialog whose action equals this value is not closed by the any-key rule and is drawn even
	 * when dialogTimer is 0.
	 */
	private static int stickyAction = 110;

	/**
	 * Tab of the pause screen (state 7), 0 to 5; drawHeader shows the selected tab untinted.
	 */
	private int tabIndex;

	public int subCursor;

	/**
	 * True once the inventory grid has focus; while false, subCursor is forced to -1 and no cell
	 * is highlighted.
	 */
	private boolean gridActive = false;

	/**
	 * Money shared with other classes; purchases subtract from it and saves store it.
	 */
	public static int coins = 1000;

	/**
	 * Cycles 0 to 5; iconFrame / 2 picks one of three 22-pixel highlight cells, so each cell shows
	 * for two frames.
	 */
	private int iconFrame = 0;

	/**
	 * Scroll offsets of the description marquee and the selected item name; -1000 asks the drawing
	 * code to restart at its starting offset.
	 */
	private int marqueeScroll = 0;

	private int nameScroll = 0;

	/**
	 * Shop variant for state 11: 0 builds list mode 0, anything else mode 1.
	 */
	public int shopKind = 0;

	/**
	 * True while the purchase panel is open over the shop list.
	 */
	private boolean infoOpen = false;

	/**
	 * Quantity in the purchase panel, kept between 1 and 99 by the arrow keys; paintShop sets it
	 * to 0 when the panel opens.
	 */
	private int buyCount = 1;

	/**
	 * Animation counter that makes the quantity arrows wobble.
	 */
	private static int dotAnim;

	private int choiceIdx = 0;

	private String[] choiceLabels = null;

	/**
	 * Screen position of the selected list row, recorded while the rows are drawn and used to
	 * place the popup menu.
	 */
	private int popupX;

	private int popupY;

	/**
	 * While true the quick-slot highlight cycles through four animation cells instead of showing
	 * its resting cell.
	 */
	private static boolean slotSpin = false;

	private int slotPhase = 0;

	/**
	 * True while the quick-slot picker is shown; list and grid handlers skip their keys during
	 * that time.
	 */
	private boolean slotPickerOpen = false;

	/**
	 * Two-press guard: popups open with -1 or 0 and act only when a later confirm finds the value
	 * they set on the first pass (0 in lists, 20 in the slot picker).
	 */
	private int pendingAction = -1;

	/**
	 * Quick slot under the picker cursor; 10 means none, which drawQuickSlots places at x 313,
	 * beyond the 176-pixel screen.
	 */
	public static int selectedSlot = 10;

	/**
	 * Quick-slot bindings as (kind, index) pairs in slotTypes and slotIndices; -1 marks an empty
	 * slot, for which iconIndex returns -1 and itemCount returns 0.
	 */
	public static int[] slotTypes = {-1, -1, -1, -1, -1};

	public static int[] slotIndices = {-1, -1, -1, -1, -1};

	private static long[] saveTimes = {0L, 0L, 0L, 0L, 0L};

	/**
	 * Created on the first playSound call with only two clips.
	 */
	public static SoundClip[] soundClips = null;

	/**
	 * playSound loads only entries 0 and 5 of these names.
	 */
	private static String[] soundNames = {"1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7", "1.8", "1.9", "2.1",
			"2.2", "2.3", "2.4", "2.5", "2.6", "2.7", "2.8", "2.9", "2.10", "1.62", "1.63"};

	public static int[] bgmIds = {5, 19, 20};

	private int lastSlot = -1;

	/**
	 * How the save-slot screen was opened: 0 from the main menu, 1 to save, 2 to load.
	 */
	private int slotMenuMode = 0;

	/**
	 * Only the no-argument constructor creates this, so the save code creates it on demand.
	 */
	private Calendar calendar;

	/**
	 * Set by useSlot when a first-table skill is fired.
	 */
	public static boolean skillUsed = false;

	/**
	 * Maps a map-list position to the GameConfig.currentStage value started from the map screen.
	 */
	public int[] levelIds = {3, 4, 7, 11, 12, 15, 19, 24, 29, 33, 38, 42, 48, 52, 56, 61, 66, 70, 74, 79};

	public static boolean endFlag2 = false;

	/**
	 * Set after a slot is loaded and the level started.
	 */
	public static boolean gameLoaded = false;

	/**
	 * Frames a bonus lasts; the HUD shows the timer divided by 10, so a fresh bonus reads 50.
	 */
	private static int bonusDuration = 500;

	/**
	 * One countdown per bonus item (second-table entries 4 to 6, icons 20 to 22); the HUD counts
	 * each down only in state 6.
	 */
	public static int[] bonusTimers = new int[3];

	/**
	 * Creates only the calendar; game, canvas and the image sets stay unset.
	 */
	public MainScreen() {
		calendar = Calendar.getInstance();
	}

	/**
	 * Loads the raw image set first because the Transition built next receives it, then starts
	 * that transition with argument 1.
	 */
	public MainScreen(Game game) {
		this.game = game;
		canvas = this.game.canvas;
		loadRawImages();
		Setup.init();
		this.game.transition = new Transition(this.game, rawImages);
		this.game.transition.start(1);
	}

	/**
	 * Rebuilds rowKinds and itemIndices for one list variant: modes 0 and 1 are shop lists, 2 to 4
	 * the first table (all, for sale, learned), 5 and 6 the whole fourth table, 7 its owned
	 * entries and 8 the inventory. An unknown mode leaves both arrays as they were.
	 */
	public final void buildList(int mode) {
		switch (mode) {
			case 0 : {
				rowKinds = new int[4];
				itemIndices = new int[4];
				for (int i = 0; i < 4; i++) {
					rowKinds[i] = 3;
					// Four rows with indices 0, 1, 3 and 4, so entry 2 of the second shop table is
					// not offered in this variant.
					itemIndices[i] = i < 2 ? i : i + 1;
				}
				return;
			}
			case 1 : {
				rowKinds = new int[6];
				itemIndices = new int[6];
				for (int i = 0; i < 6; i++) {
					rowKinds[i] = 3;
					itemIndices[i] = i;
				}
				return;
			}
			case 2 : {
				// Every row maps to the same index, so a list position equals a table index here.
				int count = itemNames1.length;
				rowKinds = new int[count];
				itemIndices = new int[count];
				for (int i = 0; i < count; i++) {
					rowKinds[i] = 1;
					itemIndices[i] = i;
				}
				return;
			}
			case 3 : {
				// Filtered modes count matches first, size both arrays exactly, then fill them in
				// a second pass with a separate write index j.
				int count = 0;
				for (int i = 0; i < itemForSale.length; i++) {
					count += itemForSale[i] ? 1 : 0;
				}
				rowKinds = new int[count];
				itemIndices = new int[count];
				int j = 0;
				for (int i = 0; i < itemForSale.length; i++) {
					if (itemForSale[i]) {
						rowKinds[j] = 1;
						itemIndices[j] = i;
						j++;
					}
				}
				return;
			}
			case 4 : {
				int count = 0;
				for (int i = 0; i < itemLearned.length; i++) {
					count += itemLearned[i] ? 1 : 0;
				}
				rowKinds = new int[count];
				itemIndices = new int[count];
				int j = 0;
				for (int i = 0; i < itemLearned.length; i++) {
					if (itemLearned[i]) {
						rowKinds[j] = 1;
						itemIndices[j] = i;
						j++;
					}
				}
				return;
			}
			case 5 :
			case 6 : {
				// Modes 5 and 6 both list every entry of the fourth table.
				int count = itemNames4.length;
				rowKinds = new int[count];
				itemIndices = new int[count];
				for (int i = 0; i < rowKinds.length; i++) {
					rowKinds[i] = 4;
					itemIndices[i] = i;
				}
				return;
			}
			case 7 : {
				int count = 0;
				for (int i = 0; i < itemOwned.length; i++) {
					count += itemOwned[i] ? 1 : 0;
				}
				rowKinds = new int[count];
				itemIndices = new int[count];
				int j = 0;
				for (int i = 0; i < itemOwned.length; i++) {
					if (itemOwned[i]) {
						rowKinds[j] = 4;
						itemIndices[j] = i;
						j++;
					}
				}
				return;
			}
			case 8 : {
				// The count must match the fill loops below exactly: shop entries 6 and 7 never
				// appear, the others appear only when in stock, and second-table and map entries
				// appear when their count is positive.
				int count = 0;
				for (int i = 0; i < shopNames.length; i++) {
					count += (i != 7 && i != 6) ? (shopStock[i] > 0 ? 1 : 0) : 0;
				}
				for (int i = 0; i < shopCounts.length; i++) {
					if (shopCounts[i] > 0) {
						count++;
					}
				}
				for (int i = 0; i < mapNames.length; i++) {
					if (mapLevels[i] > 0) {
						count++;
					}
				}
				rowKinds = new int[count];
				itemIndices = new int[count];
				int j = 0;
				// Fill order sets the grid layout: carried second-table items first, then stocked
				// shop entries, then map entries.
				for (int i = 0; i < shopNames2.length; i++) {
					if (shopCounts[i] > 0) {
						rowKinds[j] = 3;
						itemIndices[j] = i;
						j++;
					}
				}
				for (int i = 0; i < shopFlags.length; i++) {
					if (shopStock[i] > 0 && i != 7 && i != 6) {
						rowKinds[j] = 2;
						itemIndices[j] = i;
						j++;
					}
				}
				for (int i = 0; i < mapNames.length; i++) {
					if (mapLevels[i] > 0) {
						rowKinds[j] = 0;
						itemIndices[j] = i;
						j++;
					}
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Reads text resource index + 4 from the raw image set and parses it into the arrays of table
	 * index. Each line is split on '|' with the name in field 0, a number in field 1 and the
	 * description in field 2; fields 3 and 4 differ per table. A table is parsed only while its
	 * name array is null, so later calls keep the progress arrays of an existing game.
	 */
	public final void loadTable(int index) {
		TextPanel textPanel = new TextPanel();
		loadRawImages();
		try {
			textPanel.load(rawImages.openStream(index + 4));
			rawImages.closeFile();
			switch (index) {
				case 0 : {
					// The null check on the name array is the reload switch; a new game nulls the
					// name arrays so the next call rebuilds them.
					if (mapNames == null) {
						mapDesc = new String[textPanel.lineCount];
						mapNames = new String[textPanel.lineCount];
						mapValue = new int[textPanel.lineCount];
						mapLevels = new int[textPanel.lineCount];
						for (int i = 0; i < textPanel.lineCount; i++) {
							String[] fields = TextPanel.split(textPanel.getLine(i), "|");
							mapNames[i] = fields[0];
							mapDesc[i] = fields[2];
							mapValue[i] = Integer.parseInt(fields[1]);
						}
					}
					break;
				}
				case 1 : {
					if (itemNames1 == null) {
						itemDesc1 = new String[textPanel.lineCount];
						itemNames1 = new String[textPanel.lineCount];
						itemValues1 = new int[textPanel.lineCount];
						itemMax1 = new int[textPanel.lineCount];
						itemLevels = new int[textPanel.lineCount];
						itemLearned = new boolean[textPanel.lineCount];
						itemForSale = new boolean[textPanel.lineCount];
						for (int i = 0; i < textPanel.lineCount; i++) {
							String[] fields = TextPanel.split(textPanel.getLine(i), "|");
							itemNames1[i] = fields[0];
							itemDesc1[i] = fields[2];
							itemValues1[i] = Integer.parseInt(fields[1]);
							itemMax1[i] = Integer.parseInt(fields[3]);
							// The for-sale flag is true only when field 4 equals 1.
							itemForSale[i] = Integer.parseInt(fields[4]) == 1;
						}
					}
					break;
				}
				case 2 : {
					if (shopNames == null) {
						shopDesc = new String[textPanel.lineCount];
						shopNames = new String[textPanel.lineCount];
						shopPrice = new int[textPanel.lineCount];
						shopFlags = new boolean[textPanel.lineCount];
						shopStock = new int[textPanel.lineCount];
						for (int i = 0; i < textPanel.lineCount; i++) {
							String[] fields = TextPanel.split(textPanel.getLine(i), "|");
							shopNames[i] = fields[0];
							shopDesc[i] = fields[2];
							shopPrice[i] = Integer.parseInt(fields[1]);
							shopFlags[i] = Integer.parseInt(fields[3]) == 1;
						}
					}
					break;
				}
				case 3 : {
					if (shopNames2 == null) {
						shopDesc2 = new String[textPanel.lineCount];
						shopNames2 = new String[textPanel.lineCount];
						shopCost = new int[textPanel.lineCount];
						shopValue2 = new int[textPanel.lineCount];
						shopCounts = new int[textPanel.lineCount];
						for (int i = 0; i < textPanel.lineCount; i++) {
							String[] fields = TextPanel.split(textPanel.getLine(i), "|");
							shopNames2[i] = fields[0];
							shopDesc2[i] = fields[2];
							shopCost[i] = Integer.parseInt(fields[1]);
							shopValue2[i] = Integer.parseInt(fields[3]);
						}
					}
					break;
				}
				case 4 : {
					if (itemNames4 == null) {
						itemDesc4 = new String[textPanel.lineCount];
						itemNames4 = new String[textPanel.lineCount];
						itemValues4 = new int[textPanel.lineCount];
						itemMax4 = new int[textPanel.lineCount];
						itemCounts = new int[textPanel.lineCount];
						itemOwned = new boolean[textPanel.lineCount];
						for (int i = 0; i < textPanel.lineCount; i++) {
							String[] fields = TextPanel.split(textPanel.getLine(i), "|");
							itemNames4[i] = fields[0];
							itemDesc4[i] = fields[2];
							itemValues4[i] = Integer.parseInt(fields[1]);
							itemMax4[i] = Integer.parseInt(fields[3]);
						}
					}
					break;
				}
				default :
					break;
			}
		} catch (Exception e) {
		} finally {
			// Runs on success and on error, so the parsed lines are never kept in the panel.
			textPanel.clearLines();
		}
	}

	/**
	 * Creates the set once; later calls reuse it, and a failure is printed and leaves the field
	 * null.
	 */
	private void loadRawImages() {
		if (rawImages == null) {
			try {
				rawImages = new ImageSet("raw", 1, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadIconImages() {
		if (djImages == null) {
			try {
				djImages = new ImageSet("dj", 37, 37);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadUiImages() {
		if (uiImages == null) {
			try {
				uiImages = new ImageSet("ui", 60, 60);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Public entry point for the story set, which other classes can trigger before story screens.
	 */
	public final void ensureStoryImages() {
		loadStoryImages();
	}

	private void loadStoryImages() {
		if (storyImages == null) {
			try {
				storyImages = new ImageSet("story", 38, 38);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadCoverImages() {
		if (coverImages == null) {
			try {
				coverImages = new ImageSet("cover", 2, 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prepares the state that Game.state now names: loads image sets and text, resets cursors and
	 * animations, and opens start-up dialogs. States not listed do nothing.
	 */
	public final void enterState() {
		switch (Game.state) {
			case 0 : {
				loadCoverImages();
				loadRawImages();
				Draw.reset();
				introY = -5;
				introDone = false;
				phase = 0;
				return;
			}
			case 2 : {
				game.busy = false;
				game.lastLogo = null;
				// The logo image is created once; a failure is ignored and the field stays null.
				if (game.hotLogo == null) {
					try {
						game.hotLogo = Image.createImage("/logo/hotG.png");
					} catch (Exception e) {
					}
				}
				loadCoverImages();
				loadRawImages();
				introY = -5;
				introDone = false;
				phase = 0;
				loadUiImages();
				menuTick = 0;
				// Starting at -1 with menuTick 0 makes the labels slide in before any row can be
				// highlighted or chosen.
				menuCursor = -1;
				menuScroll = 0;
				return;
			}
			case 3 :
			case 9 : {
				if (helpText == null) {
					helpText = new TextPanel();
				}
				try {
					// State 9 reads text resource 2 and state 3 resource 168; a read failure is
					// printed and the panel keeps its previous text.
					helpText.load(rawImages.openStream(Game.state == 9 ? 2 : 168));
				} catch (Exception e) {
					System.out.println("error on load help txt");
				}
				helpText.setColorA(6086376);
				helpText.wrapLines(146, 128, '|');
				helpText.setLineHeight(10);
				return;
			}
			case 4 : {
				loadRawImages();
				loadUiImages();
				loadCoverImages();
				// State 4 opens a yes/no box with action 0; paint for state 4 then applies the
				// music setting and moves on to the main menu.
				showDialogText(Save.texts[41], true, 0);
				Draw.reset();
				return;
			}
			case 7 : {
				tabIndex = 0;
				subCursor = 0;
				// Returning from the volume, save-slot or help screens reopens the system tab (5)
				// instead of the status tab.
				if (Game.subState == 8 || Game.subState == 10 || Game.subState == 3) {
					tabIndex = 5;
				}
				return;
			}
			case 8 : {
				// Music starts on the volume screen only when the volume is not zero.
				if (GameCanvas.volume != 0) {
					playSound(0);
					return;
				}
				break;
			}
			case 10 :
				return;
			case 11 : {
				buyCount = 1;
				loadIconImages();
				buildList(shopKind == 0 ? 0 : 1);
				return;
			}
			case 12 :
			case 13 : {
				tabIndex = 0;
				subCursor = 0;
				loadIconImages();
				// subMode 1 lists the fourth table (all entries in state 12, owned ones in state
				// 13); otherwise the first table (for-sale entries in state 12, learned ones in
				// state 13).
				buildList(subMode == 1 ? (Game.state == 12 ? 6 : 7) : (Game.state == 12 ? 3 : 4));
				if (itemIndices.length <= 0) {
					// With an empty list a toast with timeout -1 is shown, so it stays until a key
					// closes it.
					showDialogEx(Save.texts[24] + (Game.state == 12 ? Save.texts[25] : Save.texts[26]), -1, false);
					return;
				}
				break;
			}
			case 14 :
				return;
			case 15 : {
				loadStoryImages();
				loadStory(161, 0);
				return;
			}
			case 16 : {
				loadStoryImages();
				loadStory(9, 1);
				return;
			}
			case 17 : {
				loadStoryImages();
				loadStory(9, 1);
				return;
			}
			case 18 : {
				loadStoryImages();
				// Story state 18 starts with the fade-in at full strength, no rising band and all
				// effects off, and sets Save.step to 1.
				fadeLevel = 100;
				scrollBlock = 0;
				fx1 = false;
				fx2 = false;
				fx3 = false;
				fx4 = false;
				fxTick1 = 0;
				fxTick2 = 0;
				Save.step = 1;
				break;
			}
			case 21 : {
				buyCount = 1;
				loadIconImages();
				return;
			}
			case 120 : {
				game.pageLines = Game.paginate(((Billing) null).read(), 166, 6);
				return;
			}
			case 121 : {
				((Billing) null).open();
				((Billing) null).set("sender", "202");
				((Billing) null).set("cpId", "YOUR_CP_ID");
				((Billing) null).set("cpServiceId", "YOUR_CP_SERVICE_ID");
				((Billing) null).set("channelId", "YOUR_CHANNEL_ID");
				Save.paid = ((Billing) null).send();
				game.sendStatus = 0;
				return;
			}
			case 122 : {
				game.pageLines = Game.paginate(game.noticeText, 166, 6);
				return;
			}
			case 123 : {
				// The closing logo is created once; both success and failure return.
				if (game.lastLogo == null) {
					try {
						game.lastLogo = Image.createImage("/logo/last.png");
						return;
					} catch (Exception e) {
						return;
					}
				}
				break;
			}
			case 124 :
				return;
			case 125 : {
				// State 125 drops canvas focus and asks the game to refresh.
				GameCanvas.setFocused(false);
				game.refresh();
				return;
			}
			default :
				break;
		}
	}

	/**
	 * Frees image sets according to Game.subState; only case 18 checks for a null set before
	 * releasing it.
	 */
	public final void leaveState() {
		switch (Game.subState) {
			case 0 : {
				coverImages.release();
				return;
			}
			case 2 : {
				coverImages.release();
				uiImages.release();
				rawImages.release();
				coverImages.release();
				return;
			}
			case 14 : {
				uiImages.release();
				break;
			}
			case 18 : {
				Backdrop.image = null;
				if (storyImages != null) {
					storyImages.release();
					return;
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Draws the screen for Game.state and handles its keys in the same pass, then runs the
	 * transition overlay while game.transitioning is set, and finally draws and times the open
	 * dialog on top. The labelled switch lets key handlers leave with break screen, which skips
	 * the rest of the screen but not the overlay and dialog code below.
	 */
	public final void paint(Graphics graphics) {
		screen : switch (Game.state) {
			case 0 : {
				drawBackground();
				// introY grows by one every second frame (introTick must exceed introSpeed 1), so
				// from -5 it reaches 0 after about ten frames.
				introTick++;
				if (introTick > introSpeed) {
					introY++;
					introTick = 0;
				}
				if (introY > 15 && !introDone) {
					introY = 12;
				}
				if (introY >= 12 && !introDone) {
					if (phase % 8 < 4) {
						coverImages.frame(-12);
						GameCanvas.graphics.drawImage(coverImages.image, 88, 181, 17);
					}
					phase++;
				}
				// 268435455 is the "no key" value
				if (GameCanvas.lastKeyFrame != 268435455) {
					introDone = true;
				}
				// Once introY reaches 0 the main menu (state 2) is entered and the first clip
				// plays.
				if (introY >= 0) {
					Game.setState(2);
					playSound(0);
				}
				// Frames 8 and 9 are drawn one pixel inside the bottom-left and bottom-right
				// corners of the 176 by 208 screen.
				uiImages.frame(8);
				GameCanvas.graphics.drawImage(uiImages.image, 1, 208 - uiImages.image.getHeight() - 1, 20);
				uiImages.frame(9);
				GameCanvas.graphics.drawImage(uiImages.image, 176 - uiImages.image.getWidth() - 1,
						208 - uiImages.image.getHeight() - 1, 20);
				break;
			}
			case 2 : {
				// Rows that fit in 88 pixels: with a 16-pixel font, 88 / 20 gives 4 visible rows.
				int visibleRows = 88 / (GameCanvas.fontHeight + 4);
				// A yes/no box on the main menu is handled first: confirm with yes halts through
				// GameCanvas.halt, and up or down presses are swallowed so the cursor does not
				// move under the box.
				if (menuOpen && dialogKind == 1) {
					// The number keys are handled together with the negative codes: -7 acts as back,
					// -6 and -5 as confirm, -1 and -2 as up and down, -3 and -4 as left and right.
					switch (GameCanvas.lastKeyFrame) {
						case -7 :
							closeDialog();
							break screen;
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							if (dialogYes) {
								GameCanvas.halt();
							}
							closeDialog();
							break screen;
						case -2 :
						case -1 :
						case Canvas.KEY_NUM2 :
						case Canvas.KEY_NUM8 :
							break screen;
						default :
							break;
					}
				}
				drawBackground();
				uiImages.frame(8);
				graphics.drawImage(uiImages.image, 1, 208 - uiImages.image.getHeight() - 1, 20);
				uiImages.frame(9);
				graphics.drawImage(uiImages.image, 176 - uiImages.image.getWidth() - 1,
						208 - uiImages.image.getHeight() - 1, 20);
				int chosen = -1;
				// ignore keys while the menu slides in
				if (menuTick <= 10) {
					GameCanvas.lastKeyFrame = 268435455;
				}
				switch (GameCanvas.lastKeyFrame) {
					case -6 :
					case -5 :
					case Canvas.KEY_NUM5 :
						chosen = menuCursor;
						break;
					case -2 :
					case Canvas.KEY_NUM8 :
						menuCursor = GameCanvas.nextIndex(menuCursor, 7, true);
						// Keeps the cursor inside the window of visible rows: with 4 rows, moving
						// to row 5 sets menuScroll to 2.
						if (menuCursor >= menuScroll + visibleRows) {
							menuScroll = menuCursor - visibleRows + 1;
						}
						if (menuCursor < menuScroll) {
							menuScroll = menuCursor;
						}
						break;
					case -1 :
					case Canvas.KEY_NUM2 :
						menuCursor = GameCanvas.prevIndex(menuCursor, 7, true);
						if (menuCursor >= menuScroll + visibleRows) {
							menuScroll = menuCursor - visibleRows + 1;
						}
						if (menuCursor < menuScroll) {
							menuScroll = menuCursor;
						}
						break;
					default :
						break;
				}
				int textY = 110;
				uiImages.frame(30);
				graphics.drawImage(uiImages.image, 88, 105, 33);
				uiImages.frame(30);
				GameCanvas.drawImageFlipY(uiImages.image, 88, 103 + (GameCanvas.fontHeight + 4) * visibleRows + 5, 17);
				for (int row = menuScroll; row < 7 && row < visibleRows + menuScroll; row++) {
					// Each label starts 60 pixels further right per row and moves 60 pixels left
					// per frame until clamped at the centre 88; row 0 reaches it at frame 3 (264 -
					// 180 = 84, clamped), row 3 at frame 6.
					int textX = 264 + (row - menuScroll - menuTick) * 60;
					if (textX < 88) {
						textX = 88;
					}
					byte label = menuRowLabels[row];
					boolean selected = menuCursor == row;
					GameCanvas.graphics.setFont(GameCanvas.font);
					GameCanvas.graphics.setColor(0);
					// Four dark copies offset by one pixel form an outline before the coloured
					// label is drawn on top.
					GameCanvas.graphics.drawString(menuLabels[label], textX + 1, textY, 17);
					GameCanvas.graphics.drawString(menuLabels[label], textX, textY + 1, 17);
					GameCanvas.graphics.drawString(menuLabels[label], textX - 1, textY, 17);
					GameCanvas.graphics.drawString(menuLabels[label], textX, textY - 1, 17);
					// Label 1 uses its own pair of colours, one for the selected and one for the
					// unselected state.
					if (label == 1) {
						GameCanvas.graphics.setColor(selected ? 16769832 : 16728838);
					} else {
						GameCanvas.graphics.setColor(selected ? 16707637 : 46829);
					}
					GameCanvas.graphics.drawString(menuLabels[label], textX, textY, 17);
					if (selected) {
						int arrowX = textX - (GameCanvas.font.stringWidth(menuLabels[label]) / 2 + 6)
								- (4 - Math.abs(0 / slotCount - 4)) * 20;
						uiImages.frame(30);
						// The marker sits left of the centred label, half its width plus 6 pixels
						// away, and moves by hintOffset each frame.
						Draw.drawMarker(uiImages.image, arrowX - hintOffset, textY + GameCanvas.fontHeight / 2, 10, 5);
						hintTick++;
						hintOffset += hintDir;
						if (hintOffset > 10 || hintOffset < 0) {
							hintDir = -hintDir;
						}
					}
					textY += GameCanvas.fontHeight + 4;
				}
				menuTick++;
				// Row 0 becomes the cursor once the slide-in finishes, matching the tick at which
				// keys start to count.
				if (menuTick == 10) {
					menuCursor = 0;
				}
				switch (chosen) {
					// Row 0 starts a fresh game: it resets stage, coins, player level and stats,
					// clears the quick slots and save timestamps, and enters story state 17.
					case 0 : {
						playSound(2);
						Save.step = 0;
						GameConfig.currentStage = 0;
						Game.setState(17);
						loadIndex = 0;
						subMenuOpen = false;
						coins = 0;
						EnemyStats.level = 20;
						EnemyStats.applyLevelStats(20, 1);
						for (int i = 0; i < slotTypes.length; i++) {
							slotTypes[i] = -1;
							slotIndices[i] = -1;
							saveTimes[i] = 0L;
						}
						// Nulling the name arrays makes loadTable parse all five tables again,
						// which recreates the progress arrays with zero values.
						itemCounts = null;
						itemOwned = null;
						shopCounts = null;
						shopStock = null;
						mapLevels = null;
						itemLearned = null;
						itemLevels = null;
						itemForSale = null;
						itemNames4 = null;
						itemNames1 = null;
						shopNames2 = null;
						mapNames = null;
						shopNames = null;
						// Every map starts locked again.
						for (int i = 0; i < mapUnlocked.length; i++) {
							mapUnlocked[i] = false;
						}
						break;
					}
					case 1 :
						// Row 1 opens the save-slot screen in main-menu mode (slotMenuMode 0).
						subSelect = 0;
						slotMenuMode = 0;
						slotCursor = 0;
						pendingAction = -1;
						Game.setState(10);
						break;
					case 2 :
						Game.setState(125);
						break;
					case 3 :
						Game.setState(8);
						// Sound is stopped before entering the volume screen, which restarts it
						// when the volume is not zero.
						GameCanvas.stopSound();
						break;
					case 4 :
						Game.setState(3);
						break;
					case 5 :
						Game.setState(9);
						break;
					case 6 :
						Game.setState(124);
						break;
					default :
						break;
				}
				break;
			}
			case 3 :
			case 9 : {
				GameCanvas.fillScreen(0);
				switch (GameCanvas.lastKeyFrame) {
					case -7 :
						// Back returns to the state stored in Game.subState.
						Game.setState(Game.subState);
						break;
					default :
						break;
				}
				// The title background is drawn only when Game.subState is 2.
				if (Game.subState == 2) {
					drawBackground();
				}
				drawHeader(GameCanvas.graphics, 88, 0, Game.state == 3 ? 1 : 2);
				drawPanel(6, 50, 164, 143);
				drawSoftkeys(6, 50, 164, 143, -1, 0);
				helpText.drawTextPanel(10, 50, this, 1611181, 20);
				break;
			}
			case 4 : {
				GameCanvas.fillScreen(0);
				// Music on sets the slider to index 1 (volume 50) and plays the first clip; music
				// off sets index 0 and volume 0.
				if (GameConfig.musicEnabled) {
					GameConfig.musicEnabled = true;
					soundIndex = 1;
					GameCanvas.volume = volumeLevels[soundIndex];
					playSound(0);
				} else {
					GameConfig.musicEnabled = false;
					soundIndex = 0;
					GameCanvas.volume = 0;
				}
				closeDialog();
				Game.setState(2);
				break;
			}
			case 7 : {
				GameCanvas.fillScreen(0);
				// Tab changes are blocked while the slot picker, the grid or a dialog has the
				// keys.
				if (!slotPickerOpen && !gridActive && !menuOpen) {
					switch (GameCanvas.lastKeyFrame) {
						case -7 :
							// Back resumes gameplay (state 6) and restarts the music for the
							// current stage.
							Game.setState(6);
							playStateMusic();
							subCursor = 0;
							slotSpin = false;
							break;
						case -4 :
						case Canvas.KEY_NUM6 :
							listScroll = 0;
							// Each tab change resets the list scroll and lets openTab rebuild the
							// list and reset its cursors.
							tabIndex = GameCanvas.nextIndex(tabIndex, 6, true);
							openTab(tabIndex);
							break;
						case -3 :
						case Canvas.KEY_NUM4 :
							listScroll = 0;
							tabIndex = GameCanvas.prevIndex(tabIndex, 6, true);
							openTab(tabIndex);
							break;
						default :
							break;
					}
				}
				drawHeader(graphics, 88, 0, -1);
				drawPanel(-2, 50, 180, 150);
				drawSoftkeys(-2, 50, 180, 150, -1, 0);
				switch (tabIndex) {
					case 0 : {
						uiImages.frame(45);
						graphics.drawImage(uiImages.image, 88, 115, 17);
						drawNumber(51, 136, EnemyStats.power, false, 1);
						drawNumber(51, 155, EnemyStats.guard, false, 1);
						drawNumber(143, 136, EnemyStats.swim, true, 1);
						drawNumber(143, 155, EnemyStats.dive, true, 1);
						drawNumber(143, 173, EnemyStats.luck, true, 1);
						uiImages.frame(44);
						graphics.drawImage(uiImages.image, 12, 64, 20);
						int energy = EnemyStats.energy;
						int health = EnemyStats.health;
						uiImages.frame(43);
						GameCanvas.drawImageClipped(uiImages.image, 79, 75, 0, 0, 29, 7);
						GameCanvas.drawImageClipped(uiImages.image, 79, 93, 0, 7, 29, 7);
						uiImages.frame(17);
						GameCanvas.drawImageClipped(uiImages.image, 104, 75, 0, 0, 62, 8);
						GameCanvas.drawImageClipped(uiImages.image, 104, 93, 0, 8, 62, 8);
						graphics.setColor(0);
						// The black strip covers the missing part of the 52-pixel health bar:
						// health 30 of 120 starts it at 107 + 13 = 120 with width 90 * 52 / 120 =
						// 39. The energy bar below uses 45 pixels the same way.
						graphics.fillRect(107 + health * 52 / EnemyStats.maxHealth, 77,
								(EnemyStats.maxHealth - health) * 52 / EnemyStats.maxHealth, 4);
						graphics.setColor(0);
						graphics.fillRect(107 + energy * 45 / EnemyStats.maxEnergy, 95,
								(EnemyStats.maxEnergy - energy) * 45 / EnemyStats.maxEnergy, 4);
						drawFraction(130, 68, health, EnemyStats.maxHealth);
						drawFraction(130, 86, energy, EnemyStats.maxEnergy);
						break;
					}
					case 1 :
						paintUpgradeList(graphics, tabIndex, 0);
						break;
					case 2 : {
						paintUpgradeList(graphics, tabIndex, 0);
						if (!slotPickerOpen) {
							switch (GameCanvas.lastKeyFrame) {
								case -7 :
									subMenuOpen = false;
									pendingAction = 1;
									break;
								case -6 :
								case -5 :
								case Canvas.KEY_NUM5 :
									// Row 0 of the skill tab cannot go into a quick slot and shows
									// a message instead; other rows need to be learned first.
									if (subCursor == 0) {
										showDialogEx(Save.texts[45], 15, false);
										subMenuOpen = false;
									} else if (itemLearned[subCursor]) {
										selectedSlot = 0;
										slotPickerOpen = true;
										slotSpin = true;
									} else {
										showDialogEx(Save.texts[30], 15, false);
										subMenuOpen = false;
									}
									// Setting 0 here lets paintSlotPicker, which runs next in the
									// same frame, turn it into 20 without binding, so the opening
									// press is not taken as a choice.
									pendingAction = 0;
									break;
								default :
									break;
							}
						}
						paintSlotPicker(graphics);
						break;
					}
					case 3 :
						paintInventoryGrid(graphics);
						paintSlotPicker(graphics);
						break;
					case 4 :
						helpText.drawPanel(8, 50, this, 20);
						break;
					case 5 :
						paintSystemMenu();
						// The system tab draws an extra left softkey.
						drawSoftkeys(-2, 50, 180, 150, 0, -1);
						break;
					default :
						break;
				}
				break;
			}
			case 8 : {
				GameCanvas.fillScreen(0);
				if (Game.subState == 2) {
					drawBackground();
				}
				drawHeader(GameCanvas.graphics, 88, 24, 0);
				drawPanel(6, 74, 164, 60);
				drawSoftkeys(6, 74, 164, 60, 0, 0);
				graphics.setColor(16707637);
				graphics.drawString("\u97f3\u91cf", 38, 104 - GameCanvas.fontHeight / 2, 17);
				graphics.drawImage(uiImages.frame(42), 116, 104, 3);
				// The knob moves along the slider at 83 + soundIndex * 90 / 4, giving x 83, 105,
				// 128 and 150 for the four levels.
				graphics.drawImage(uiImages.frame(41), 83 + soundIndex * 90 / volumeSteps, 104, 3);
				switch (GameCanvas.lastKeyFrame) {
					case -7 :
					case -6 :
						// Leaving applies the chosen level; music restarts only when the screen
						// was opened from the title (subState 2).
						GameCanvas.volume = volumeLevels[soundIndex];
						if (Game.subState == 2) {
							playStateMusic();
						}
						Game.setState(Game.subState);
						break;
					case -4 :
					case Canvas.KEY_NUM6 : {
						int oldVolume = GameCanvas.volume;
						// Music is enabled exactly when the new index is not 0, so the lowest step
						// also turns music off.
						soundIndex = GameCanvas.nextIndex(soundIndex, volumeSteps, true);
						GameCanvas.volume = volumeLevels[soundIndex];
						if (soundIndex != 0) {
							GameConfig.musicEnabled = true;
						} else {
							GameConfig.musicEnabled = false;
						}
						onVolumeChanged(oldVolume, GameCanvas.volume);
						break;
					}
					case -3 :
					case Canvas.KEY_NUM4 : {
						int oldVolume = GameCanvas.volume;
						soundIndex = GameCanvas.prevIndex(soundIndex, volumeSteps, true);
						GameCanvas.volume = volumeLevels[soundIndex];
						if (soundIndex != 0) {
							GameConfig.musicEnabled = true;
						} else {
							GameConfig.musicEnabled = false;
						}
						onVolumeChanged(oldVolume, GameCanvas.volume);
						break;
					}
					default :
						break;
				}
				break;
			}
			case 10 : {
				GameCanvas.fillScreen(0);
				// The yes/no box here confirms wiping the slot under the cursor; with yes every
				// field of that slot is reset, then the records are saved.
				if (menuOpen) {
					switch (GameCanvas.lastKeyFrame) {
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							if (dialogYes) {
								// wipe the selected save slot
								int slot = slotCursor;
								// Scalar fields take 0, or -1 where the saved value is a cursor or
								// an item id, matching what a fresh slot reads.
								GameCanvas.writeBits(0, 1761, slot);
								GameCanvas.writeBits(-1, 1810, slot);
								GameCanvas.writeBits(0, 420, slot);
								GameCanvas.writeBits(0, 273, slot);
								GameCanvas.writeBits(0, 369, slot);
								GameCanvas.writeBits(0, 321, slot);
								GameCanvas.writeBits(0, 1905, slot);
								GameCanvas.writeBits(0, 1953, slot);
								GameCanvas.writeBits(0, 2001, slot);
								GameCanvas.writeBits(0, 2049, slot);
								GameCanvas.writeBits(0, 2097, slot);
								GameCanvas.writeBits(0, 2340, slot);
								GameCanvas.writeBits(0, 2532, slot);
								GameCanvas.writeBits(0, 2724, slot);
								GameCanvas.writeBits(0, 2916, slot);
								GameCanvas.writeBits(0, 3108, slot);
								GameCanvas.writeBits(0, 3300, slot);
								GameCanvas.writeBits(0, 3492, slot);
								GameCanvas.writeBits(0, 273, slot);
								GameCanvas.writeBits(-1, 996, slot);
								GameCanvas.writeBits(-1, 1572, slot);
								GameCanvas.writeBits(-1, 804, slot);
								GameCanvas.writeBits(-1, 1380, slot);
								GameCanvas.writeBits(-1, 612, slot);
								GameCanvas.writeBits(-1, 1188, slot);
								// The slotMenuMode == 0 test is part of the loop condition, so the
								// hotbar is cleared only when this screen was opened from the main
								// menu.
								for (int i = 0; slotMenuMode == 0 && i < 5; i++) {
									game.hotbar.clearSlot(i);
								}
								for (int i = 0; i < itemLearned.length; i++) {
									// Array fields interleave the three slots: element i of slot s
									// lives at index i * 3 + s, so item 4 in slot 2 is index 14.
									// Each loop reads its length from the loaded tables, so those
									// arrays must exist.
									GameCanvas.writeBits(0, 3969, i * 3 + slot);
								}
								for (int i = 0; i < itemLevels.length; i++) {
									GameCanvas.writeBits(0, 4401, i * 3 + slot);
								}
								for (int i = 0; i < itemForSale.length; i++) {
									GameCanvas.writeBits(0, 4833, i * 3 + slot);
								}
								for (int i = 0; i < itemCounts.length; i++) {
									GameCanvas.writeBits(0, 5553, i * 3 + slot);
								}
								for (int i = 0; i < itemOwned.length; i++) {
									GameCanvas.writeBits(0, 5265, i * 3 + slot);
								}
								for (int i = 0; i < shopCounts.length; i++) {
									GameCanvas.writeBits(0, 5844, i * 3 + slot);
								}
								for (int i = 0; i < shopStock.length; i++) {
									GameCanvas.writeBits(0, 6996, i * 3 + slot);
								}
								for (int i = 0; i < mapLevels.length; i++) {
									GameCanvas.writeBits(0, 8724, i * 3 + slot);
								}
								for (int i = 0; i < slotIndices.length; i++) {
									GameCanvas.writeBits(-1, 11028, i * 3 + slot);
								}
								for (int i = 0; i < slotTypes.length; i++) {
									GameCanvas.writeBits(-1, 10068, i * 3 + slot);
								}
								for (int i = 0; i < Progress.questState.length; i++) {
									GameCanvas.writeBits(-1, 11988, i * 3 + slot);
								}
								for (int i = 0; i < Progress.questCount.length; i++) {
									GameCanvas.writeBits(-1, 12756, i * 3 + slot);
								}
								for (int i = 0; i < mapUnlocked.length; i++) {
									// Map entries are stored as 1 for unlocked and -1 for locked,
									// and loadSlot accepts only 1, so writing -1 locks them.
									GameCanvas.writeBits(-1, 13524, i * 3 + slot);
								}
								// Date and time fields return to 0, which drawSaveSlot shows as
								// zeros.
								GameCanvas.writeBits(0, 3682, slotCursor);
								GameCanvas.writeBits(0, 3778, slotCursor);
								GameCanvas.writeBits(0, 3874, slotCursor);
								GameCanvas.writeBits(0, 84, slotCursor);
								GameCanvas.saveRecords();
								playSound(16);
							}
							closeDialog();
							break screen;
						default :
							break;
					}
				}
				if (Game.subState == 2) {
					drawBackground();
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, 208);
				}
				drawHeader(graphics, 88, 0, 4);
				drawPanel(-2, 20, 180, 160);
				// All three slots are drawn, dimmed together, and then the selected slot is drawn
				// again undimmed so it stands out. The stored progress value is scaled to a
				// percentage: 15 gives 15 * 100 / 30 = 50.
				for (int i = 0; i < 3; i++) {
					drawSaveSlot(88, 30 + i * 48, i + 1, GameCanvas.readBits(84, i),
							GameCanvas.readBits(273, i) * 100 / 30, GameCanvas.readBits(2097, i),
							GameCanvas.readBits(369, i), false, GameCanvas.readBits(3682, i),
							GameCanvas.readBits(3778, i), GameCanvas.readBits(3874, i));
				}
				Draw.fillTranslucent(-2, 20, 180, 160, 0, 50);
				drawSoftkeys(-2, 20, 180, 160, 0, 0);
				drawSaveSlot(88, 30 + slotCursor * 48, slotCursor + 1, GameCanvas.readBits(84, slotCursor),
						GameCanvas.readBits(273, slotCursor) * 100 / 30, GameCanvas.readBits(2097, slotCursor),
						GameCanvas.readBits(369, slotCursor), true, GameCanvas.readBits(3682, slotCursor),
						GameCanvas.readBits(3778, slotCursor), GameCanvas.readBits(3874, slotCursor));
				if (!subMenuOpen) {
					switch (GameCanvas.lastKeyFrame) {
						case -7 :
							Game.setState(Game.subState);
							break;
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							// In main-menu mode a slot counts as filled when the value stored at
							// 321 is above 0; a filled slot opens the load/wipe popup, an empty
							// one shows a toast.
							if (slotMenuMode == 0) {
								if (GameCanvas.readBits(321, slotCursor) > 0) {
									subMenuOpen = true;
									pendingAction = -1;
									break screen;
								}
								showDialogEx(Save.texts[27], 15, false);
								break screen;
							}
							if (slotMenuMode == 1) {
								// Saving is allowed only while the current stage is 3 or 11;
								// elsewhere a toast refuses it.
								if (GameConfig.currentStage != 3 && GameConfig.currentStage != 11) {
									showDialogEx(Save.texts[51], 10, false);
								} else {
									int slot = slotCursor;
									GameCanvas.writeBits(soundIndex, 1761, slot);
									GameCanvas.writeBits(Progress.activeItem, 1810, slot);
									GameCanvas.writeBits(coins, 420, slot);
									GameCanvas.writeBits(Progress.signal, 369, slot);
									GameCanvas.writeBits(lastSlot, 321, slot);
									GameCanvas.writeBits(GameConfig.currentStage, 1905, slot);
									GameCanvas.writeBits(Save.step, 1953, slot);
									GameCanvas.writeBits(Save.stepState, 2001, slot);
									GameCanvas.writeBits(Save.stepExtra, 2049, slot);
									GameCanvas.writeBits(EnemyStats.level, 2097, slot);
									GameCanvas.writeBits(EnemyStats.health, 2148, slot);
									GameCanvas.writeBits(EnemyStats.energy, 2340, slot);
									GameCanvas.writeBits(EnemyStats.experience, 2532, slot);
									GameCanvas.writeBits(EnemyStats.power, 2724, slot);
									GameCanvas.writeBits(EnemyStats.guard, 2916, slot);
									GameCanvas.writeBits(EnemyStats.swim, 3108, slot);
									GameCanvas.writeBits(EnemyStats.dive, 3300, slot);
									GameCanvas.writeBits(EnemyStats.luck, 3492, slot);
									int progress;
									// Stored progress: steps below 9 count half (step 6 gives 3),
									// later steps count step - 5 (step 20 gives 15).
									if (Save.step < 9) {
										progress = Save.step >> 1;
									} else {
										progress = Save.step - 5;
									}
									GameCanvas.writeBits(progress, 273, slot);
									// A missing cursor is stored as -1 for both its index and its
									// count.
									GameCanvas.writeBits(game.input.focusCursor == null ? -1 : game.input.focusCursor.getIndex(),
											996, slot);
									GameCanvas.writeBits(game.input.focusCursor == null ? -1 : game.input.focusCursor.getCount(),
											1572, slot);
									GameCanvas.writeBits(game.input.eventCursor == null ? -1 : game.input.eventCursor.getIndex(),
											804, slot);
									GameCanvas.writeBits(game.input.eventCursor == null ? -1 : game.input.eventCursor.getCount(),
											1380, slot);
									GameCanvas.writeBits(Config.stage, 612, slot);
									GameCanvas.writeBits(Config.coinsStored, 1188, slot);
									for (int i = 0; i < itemLearned.length; i++) {
										GameCanvas.writeBits(itemLearned[i] ? 1 : 0, 3969, i * 3 + slot);
									}
									for (int i = 0; i < itemLevels.length; i++) {
										GameCanvas.writeBits(itemLevels[i], 4401, i * 3 + slot);
									}
									for (int i = 0; i < itemForSale.length; i++) {
										GameCanvas.writeBits(itemForSale[i] ? 1 : 0, 4833, i * 3 + slot);
									}
									for (int i = 0; i < itemCounts.length; i++) {
										GameCanvas.writeBits(itemCounts[i], 5553, i * 3 + slot);
									}
									for (int i = 0; i < itemOwned.length; i++) {
										GameCanvas.writeBits(itemOwned[i] ? 1 : 0, 5265, i * 3 + slot);
									}
									for (int i = 0; i < shopCounts.length; i++) {
										GameCanvas.writeBits(shopCounts[i], 5844, i * 3 + slot);
									}
									for (int i = 0; i < shopStock.length; i++) {
										GameCanvas.writeBits(shopStock[i], 6996, i * 3 + slot);
									}
									for (int i = 0; i < mapLevels.length; i++) {
										GameCanvas.writeBits(mapLevels[i], 8724, i * 3 + slot);
									}
									for (int i = 0; i < slotIndices.length; i++) {
										GameCanvas.writeBits(slotIndices[i], 11028, i * 3 + slot);
									}
									for (int i = 0; i < slotTypes.length; i++) {
										GameCanvas.writeBits(slotTypes[i], 10068, i * 3 + slot);
									}
									for (int i = 0; i < Progress.questState.length; i++) {
										GameCanvas.writeBits(Progress.questState[i], 11988, i * 3 + slot);
									}
									for (int i = 0; i < Progress.questCount.length; i++) {
										GameCanvas.writeBits(Progress.questCount[i], 12756, i * 3 + slot);
									}
									for (int i = 0; i < mapUnlocked.length; i++) {
										GameCanvas.writeBits(mapUnlocked[i] ? 1 : -1, 13524, i * 3 + slot);
									}
									GameCanvas.writeBits(0, 33, slotCursor);
									if (calendar == null) {
										// Only the no-argument constructor sets the calendar, so
										// it is created here on first use.
										calendar = Calendar.getInstance();
									}
									calendar.setTime(new Date());
									int year = calendar.get(Calendar.YEAR);
									// Calendar.MONTH counts from 0, hence the + 1.
									int month = calendar.get(Calendar.MONTH) + 1;
									int day = calendar.get(Calendar.DAY_OF_MONTH);
									// Time of day in seconds: 12:34:56 gives 12 * 3600 + 34 * 60 +
									// 56 = 45296, which drawSaveSlot splits back into hours,
									// minutes and seconds.
									int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600
											+ calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
									GameCanvas.writeBits(year, 3682, slotCursor);
									GameCanvas.writeBits(month, 3778, slotCursor);
									GameCanvas.writeBits(day, 3874, slotCursor);
									GameCanvas.writeBits(seconds, 84, slotCursor);
									GameCanvas.saveRecords();
									playSound(16);
									subMenuOpen = false;
									showDialogEx(Save.texts[52], 10, false);
								}
							} else if (slotMenuMode == 2) {
								// In load mode a filled slot is restored and the level started at
								// once; an empty slot shows a toast.
								if (GameCanvas.readBits(321, slotCursor) > 0) {
									subMenuOpen = false;
									loadSlot(slotCursor);
									gameLoaded = true;
									Game.setState(6);
									game.input.focus = -1;
									game.input.setMode(5);
									game.startLevel();
								} else {
									showDialogEx(Save.texts[27], 20, false);
									subMenuOpen = false;
								}
							}
							pendingAction = 1;
							break screen;
						case -2 :
						case Canvas.KEY_NUM8 :
							slotCursor = GameCanvas.nextIndex(slotCursor, 3, true);
							break;
						case -1 :
						case Canvas.KEY_NUM2 :
							slotCursor = GameCanvas.prevIndex(slotCursor, 3, true);
							break;
						default :
							break;
					}
				}
				// The popup of a filled slot in main-menu mode has two options: 0 loads and starts
				// the level, 1 opens a yes/no box with action 100 whose yes answer runs the wipe
				// above. Its label value 67 selects label rows 3 and 4.
				if (subMenuOpen) {
					drawFrame(88, 30 + slotCursor * 48, 50, 40);
					uiImages.frame(12);
					drawOptionMenu(88, 30 + slotCursor * 48, subSelect, 3, 67, 2);
					switch (GameCanvas.lastKeyFrame) {
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							if (subSelect == 0) {
								loadSlot(slotCursor);
								gameLoaded = true;
								Game.setState(6);
								game.input.focus = -1;
								game.input.setMode(5);
								game.startLevel();
								subMenuOpen = false;
							} else if (subSelect == 1) {
								showDialogText(Save.texts[59], true, 100);
								subMenuOpen = false;
							}
							pendingAction = 0;
							break;
						default :
							break;
					}
				}
				break;
			}
			case 11 :
				GameCanvas.fillScreen(0);
				paintShop(graphics);
				break;
			case 12 : {
				GameCanvas.fillScreen(0);
				drawPanel(-2, 50, 180, 150);
				drawSoftkeys(-2, 50, 180, 150, -1, 0);
				paintUpgradeList(graphics, subMode, 1);
				// The popup opens only on rows not yet owned (subMode 1) or learned (subMode 2).
				if (!subMenuOpen && !menuOpen) {
					switch (GameCanvas.lastKeyFrame) {
						case -7 :
							Game.setState(Game.subState);
							break;
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							if (itemIndices.length > 0 && (subMode == 1 && !itemOwned[itemIndices[subCursor]]
									|| subMode == 2 && !itemLearned[itemIndices[subCursor]])) {
								pendingAction = -1;
								subMenuOpen = true;
								subSelect = 1;
							}
							break;
						default :
							break;
					}
				}
				if (subMenuOpen) {
					drawFrame(popupX, popupY, 50, 40);
					uiImages.frame(12);
					drawOptionMenu(popupX, popupY, subSelect, 3, 128, 2);
					switch (GameCanvas.lastKeyFrame) {
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							// The press that opened the popup reaches this switch in the same
							// frame with pendingAction -1 and only sets it to 0, so the action
							// needs a second press.
							if (pendingAction == 0) {
								if (subSelect == 0) {
									subMenuOpen = false;
									break;
								}
								if (subSelect == 1) {
									if (subMode == 2) {
										// The cost depends on the list position, not the table
										// index: position 2 costs 6.
										int[] costs = {3, 5, 6, 9, 12, 15};
										// While Save.step is 7 only the first row may be learned,
										// and doing so sets Save.stepState to 1; other rows show
										// one of two hint texts depending on whether the first
										// entry is learned yet.
										if (Save.step == 7) {
											if (!itemLearned[itemIndices[subCursor]]) {
												if (subCursor == 0) {
													if (shopStock[0] >= costs[subCursor]) {
														showDialogEx(Save.texts[3] + costs[subCursor] + Save.texts[5], 20, false);
														shopStock[0] -= costs[subCursor];
														subMenuOpen = false;
														Save.stepState = 1;
														itemLearned[itemIndices[subCursor]] = true;
														itemLevels[itemIndices[subCursor]] = 1;
														break;
													}
													showDialogEx(Save.texts[1] + costs[subCursor] + Save.texts[5], 20, false);
													subMenuOpen = false;
													break;
												}
												if (!itemLearned[itemIndices[0]]) {
													showDialogEx(Save.texts[55], 20, false);
												} else {
													showDialogEx(Save.texts[56], 20, false);
												}
												subMenuOpen = false;
												break;
											}
											showDialogEx(Save.texts[0], 20, false);
											subMenuOpen = false;
											break;
										}
										// Learning spends shopStock[0]; with 10 in stock, row 3
										// costs 9 and leaves 1, then the entry is marked learned
										// at level 1.
										if (!itemLearned[itemIndices[subCursor]]) {
											if (shopStock[0] >= costs[subCursor]) {
												if (Save.step == 7) {
													Save.stepState = 1;
												}
												showDialogEx(Save.texts[3] + costs[subCursor] + Save.texts[5], 20, false);
												shopStock[0] -= costs[subCursor];
												subMenuOpen = false;
												itemLearned[itemIndices[subCursor]] = true;
												itemLevels[itemIndices[subCursor]] = 1;
												break;
											}
											showDialogEx(Save.texts[1] + costs[subCursor] + Save.texts[5], 20, false);
											subMenuOpen = false;
											break;
										}
										showDialogEx(Save.texts[0], 20, false);
										subMenuOpen = false;
										break;
									}
									// Buying fourth-table entries spends shopStock[2] from the
									// same cost table; during Save.step 8 only the first row is
									// allowed.
									if (subMode == 1) {
										int[] costs = {3, 5, 6, 9, 12, 15};
										if (!itemOwned[itemIndices[subCursor]]) {
											if (Save.step == 8) {
												if (subCursor == 0) {
													if (shopStock[2] >= costs[subCursor]) {
														Save.stepState = 1;
														showDialogEx(Save.texts[3] + costs[subCursor] + Save.texts[4], 20, false);
														shopStock[2] -= costs[subCursor];
														subMenuOpen = false;
														itemOwned[itemIndices[subCursor]] = true;
														itemCounts[itemIndices[subCursor]] = 1;
														break;
													}
													showDialogEx(Save.texts[2] + costs[subCursor] + Save.texts[4], 20, false);
													subMenuOpen = false;
													break;
												}
												if (!itemOwned[0]) {
													showDialogEx(Save.texts[57], 20, false);
												} else {
													showDialogEx(Save.texts[58], 20, false);
												}
												subMenuOpen = false;
												break;
											}
											if (shopStock[2] >= costs[subCursor]) {
												showDialogEx(Save.texts[3] + costs[subCursor] + Save.texts[4], 20, false);
												shopStock[2] -= costs[subCursor];
												subMenuOpen = false;
												itemOwned[itemIndices[subCursor]] = true;
												itemCounts[itemIndices[subCursor]] = 1;
												break;
											}
											showDialogEx(Save.texts[2] + costs[subCursor] + Save.texts[4], 20, false);
											subMenuOpen = false;
											break;
										}
										showDialogEx(Save.texts[0], 20, false);
										subMenuOpen = false;
									}
								}
								break;
							}
							pendingAction = 0;
							break;
						default :
							break;
					}
				}
				break;
			}
			case 13 : {
				GameCanvas.fillScreen(0);
				drawPanel(-2, 50, 180, 150);
				drawSoftkeys(-2, 50, 180, 150, -1, 0);
				paintUpgradeList(graphics, subMode, 2);
				if (!subMenuOpen && !menuOpen) {
					switch (GameCanvas.lastKeyFrame) {
						case -7 :
							Game.setState(Game.subState);
							break;
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							// Unlike state 12, any row opens the popup, because every row listed
							// here is already learned or owned.
							if (itemIndices.length > 0) {
								pendingAction = -1;
								subMenuOpen = true;
								subSelect = 1;
							}
							break;
						default :
							break;
					}
				}
				if (subMenuOpen) {
					drawFrame(popupX, popupY, 50, 40);
					uiImages.frame(12);
					drawOptionMenu(popupX, popupY, subSelect, 3, 144, 2);
					switch (GameCanvas.lastKeyFrame) {
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							if (pendingAction == 0) {
								if (subSelect == 0) {
									subMenuOpen = false;
									break;
								}
								if (subSelect == 1) {
									if (subMode == 2) {
										// During Save.step 12 only the first row may be upgraded;
										// it checks that stock covers the current level but
										// deducts one.
										if (Save.step == 12) {
											if (subCursor == 0) {
												if (shopStock[1] >= itemLevels[itemIndices[subCursor]]) {
													if (itemLevels[itemIndices[subCursor]] < itemMax1[itemIndices[subCursor]]) {
														shopStock[1]--;
														showDialogEx(Save.texts[7] + 1 + Save.texts[8], 20, false);
														subMenuOpen = false;
														Save.stepState = 1;
														itemLearned[0] = true;
														itemLevels[0]++;
														break;
													}
													showDialogEx(Save.texts[6], 20, false);
													subMenuOpen = false;
													break;
												}
												showDialogEx(Save.texts[10] + itemLevels[itemIndices[subCursor]] + Save.texts[8],
														20, false);
												subMenuOpen = false;
												break;
											}
											showDialogEx(Save.texts[11], 20, false);
											subMenuOpen = false;
											break;
										}
										// A normal upgrade costs the current level in
										// shopStock[1]: level 3 of maximum 5 with stock 4 pays 3,
										// leaving stock 1 and level 4.
										if (subCursor >= 0 && itemLevels[itemIndices[subCursor]] < itemMax1[itemIndices[subCursor]]) {
											if (shopStock[1] >= itemLevels[itemIndices[subCursor]]) {
												shopStock[1] -= itemLevels[itemIndices[subCursor]];
												showDialogEx(Save.texts[7] + itemLevels[itemIndices[subCursor]] + Save.texts[8],
														20, false);
												subMenuOpen = false;
												itemLevels[itemIndices[subCursor]]++;
												break;
											}
											showDialogEx(Save.texts[10] + itemLevels[itemIndices[subCursor]] + Save.texts[8], 20,
													false);
											subMenuOpen = false;
											break;
										}
										showDialogEx(Save.texts[6], 20, false);
										subMenuOpen = false;
										break;
									}
									if (subMode == 1) {
										// Fourth-table upgrades pay the current count from
										// shopStock[3]; during Save.step 13 only the first row is
										// allowed.
										if (Save.step == 13) {
											if (subCursor == 0) {
												if (shopStock[3] >= itemCounts[itemIndices[subCursor]]) {
													if (itemCounts[itemIndices[subCursor]] < itemMax4[itemIndices[subCursor]]) {
														shopStock[3] -= itemCounts[itemIndices[subCursor]];
														showDialogEx(Save.texts[7] + itemCounts[itemIndices[subCursor]]
																+ Save.texts[9], 20, false);
														subMenuOpen = false;
														Save.stepState = 1;
														itemCounts[0]++;
														break;
													}
													showDialogEx(Save.texts[6], 20, false);
													subMenuOpen = false;
													break;
												}
												showDialogEx(Save.texts[13] + itemCounts[itemIndices[subCursor]] + Save.texts[9],
														20, false);
												subMenuOpen = false;
												break;
											}
											showDialogEx(Save.texts[12], 20, false);
											subMenuOpen = false;
											break;
										}
										if (subCursor >= 0 && itemCounts[itemIndices[subCursor]] < itemMax4[itemIndices[subCursor]]) {
											if (shopStock[3] >= itemCounts[itemIndices[subCursor]]) {
												shopStock[3] -= itemCounts[itemIndices[subCursor]];
												showDialogEx(Save.texts[7] + itemCounts[itemIndices[subCursor]] + Save.texts[9],
														20, false);
												subMenuOpen = false;
												itemCounts[itemIndices[subCursor]]++;
												break;
											}
											showDialogEx(Save.texts[13] + itemCounts[itemIndices[subCursor]] + Save.texts[9], 20,
													false);
											subMenuOpen = false;
											break;
										}
										showDialogEx(Save.texts[6], 20, false);
										subMenuOpen = false;
									}
								}
								break;
							}
							pendingAction = 0;
							break;
						default :
							break;
					}
				}
				break;
			}
			case 14 :
				GameCanvas.fillScreen(0);
				paintMapSelect(graphics);
				break;
			case 15 :
				GameCanvas.fillScreen(0);
				paintStoryPage();
				break;
			case 16 :
				GameCanvas.fillScreen(0);
				paintDialogue(false);
				break;
			case 17 : {
				GameCanvas.fillScreen(0);
				storyImages.frame(0);
				// Story images are centred in the top half: an image 60 pixels high is drawn at y
				// (104 - 60) / 2 = 22.
				GameCanvas.graphics.drawImage(storyImages.image, 88, (104 - storyImages.image.getHeight()) / 2, 17);
				paintDialogue(true);
				break;
			}
			case 18 : {
				GameCanvas.fillScreen(0);
				switch (screenId) {
					case 0 : {
						storyImages.frame(10);
						graphics.drawImage(storyImages.image, 88, (104 - storyImages.image.getHeight()) / 2, 17);
						break;
					}
					case 1 : {
						storyImages.frame(10);
						graphics.drawImage(storyImages.image, storyX, (104 - storyImages.image.getHeight()) / 2, 17);
						storyImages.frame(11);
						graphics.drawImage(storyImages.image, storyX + 176, (104 - storyImages.image.getHeight()) / 2,
								17);
						if (!storyDone) {
							// Both images pan left 20 pixels per frame; from 88 the position
							// passes -88 after nine frames, is clamped there and advances the
							// scene once.
							storyX -= 20;
							if (storyX < -88) {
								storyX = -88;
								storyDone = true;
								game.advance();
							}
						}
						break;
					}
					case 2 :
						// The second image keeps panning at 10 pixels per frame until its x
						// (storyX + 176) reaches -88, then the scene advances.
						if (storyX + 176 > -88) {
							storyImages.frame(11);
							graphics.drawImage(storyImages.image, storyX + 176,
									(104 - storyImages.image.getHeight()) / 2, 17);
							storyX -= 10;
							break;
						}
						game.advance();
						break;
					case 3 :
						paintScene();
						// Fade-in over the scene; the scene advances on the frame the alpha
						// reaches 0.
						if (fadeLevel > 0) {
							Draw.fillTranslucent(0, 0, 176, 208, 0, fadeLevel);
							fadeLevel -= 20;
							if (fadeLevel <= 0) {
								fadeLevel = 0;
								game.advance();
							}
						}
						// After four dialogue entries (textIndex 12) the first effect turns on.
						if (textIndex == 12 && !fx1) {
							fx1 = true;
						}
						break;
					case 4 :
					case 5 :
						paintScene();
						break;
					default :
						break;
				}
				break;
			}
			case 20 : {
				// State 20 sets Save.step to 6 on every frame it is drawn.
				Save.step = 6;
				GameCanvas.fillScreen(0);
				storyImages.frame(9);
				graphics.drawImage(storyImages.image, 0, 0, 20);
				break;
			}
			case 21 : {
				GameCanvas.fillScreen(0);
				// The purchase panel of state 21 is drawn over the gameplay view and sells one
				// fixed item into shopStock[8].
				game.input.paint(graphics);
				drawFrame(38, 54, 100, 127);
				djImages.frame(24);
				graphics.drawImage(djImages.image, 77, 59, 20);
				uiImages.frame(57);
				GameCanvas.drawImageClipped(uiImages.image, 77, 59, iconFrame / 2 * 22, 0, 22, 22);
				iconFrame++;
				iconFrame %= 6;
				graphics.setColor(15320869);
				graphics.drawString("\u91d1\u94a5\u5319", 88, 99, 33);
				graphics.drawLine(38, 104, 138, 104);
				graphics.drawString(Save.texts[37], 88, 109, 17);
				drawCountArrows(88, 144, 50);
				drawNumber(81, 141, buyCount, false, 2);
				uiImages.frame(46);
				graphics.drawImage(uiImages.image, 102, 162, 24);
				drawNumber(94, 162, coins, true, 1);
				uiImages.frame(48);
				graphics.drawImage(uiImages.image, 94 - String.valueOf(coins).length() * 7, 158, 24);
				drawRightSoftkey();
				drawLeftSoftkey();
				if (menuOpen && dialogKind == 1 && dialogAction == 10) {
					switch (GameCanvas.lastKeyFrame) {
						case -6 :
						case -5 :
						case Canvas.KEY_NUM5 :
							if (dialogYes) {
								closeDialog();
								infoOpen = false;
								// Each unit costs 300 coins: buying 3 needs 900; during Save.step
								// 14 with stepState 2 a purchase sets stepState to 1.
								int price = buyCount * 300;
								if (buyCount == 0) {
									showDialogEx(Save.texts[49], 20, false);
									break;
								}
								if (coins >= price) {
									shopStock[8] += buyCount;
									coins -= price;
									showDialogEx(Save.texts[50] + coins, 20, false);
									if (Save.step == 14 && Save.stepState == 2) {
										Save.stepState = 1;
									}
									break;
								}
								showDialogEx(Save.texts[48], 20, false);
								break;
							}
							closeDialog();
							break;
						default :
							break;
					}
					break;
				}
				// The fresh key counts while GameCanvas.idleFrames is under 5; from then on the
				// held key is read every frame, so holding an arrow keeps changing the quantity.
				int key = GameCanvas.idleFrames < 5 ? GameCanvas.lastKeyFrame : GameCanvas.pressedKey;
				switch (key) {
					case -4 :
					case Canvas.KEY_NUM6 :
						if (!menuOpen) {
							if (buyCount < 99) {
								buyCount++;
							}
							break;
						}
						break screen;
					case -3 :
					case Canvas.KEY_NUM4 :
						if (!menuOpen) {
							if (buyCount > 1) {
								buyCount--;
							}
							break;
						}
						break screen;
					default :
						break;
				}
				switch (GameCanvas.lastKeyFrame) {
					case -7 :
						infoOpen = false;
						closeDialog();
						Game.setState(6);
						break;
					case -6 :
					case -5 :
					case Canvas.KEY_NUM5 :
						showDialogText(Save.texts[38], true, 10);
						break;
					default :
						break;
				}
				break;
			}
			case 120 :
				game.paintBillingInfo(graphics);
				break;
			case 121 :
				game.paintBillingSend(graphics);
				break;
			case 122 :
				game.paintNotice(graphics);
				break;
			case 123 :
				game.paintLastLogo(graphics);
				break;
			case 124 :
				game.paintExit(graphics);
				break;
			default :
				break;
		}
		// While a transition runs, its current phase draws on top of the screen: 1 a dialogue, 2 a
		// darkening fade, 3 a wait of fadeLimit frames, 4 the choice menu, 5 a story page.
		if (game.transitioning) {
			game.updateTransition();
			switch (game.phase) {
				case 1 :
					if (storyImages == null) {
						loadStoryImages();
					}
					paintDialogue(false);
					break;
				case 2 :
					Draw.fillTranslucent(0, 0, 176, 208, 0, idleTimer);
					idleTimer += 20;
					if (idleTimer >= 100) {
						game.advance();
						idleTimer = 20;
					}
					break;
				case 3 :
					if (game.fadeFrame >= game.fadeLimit) {
						game.advance();
					}
					game.fadeFrame++;
					break;
				case 4 :
					loadStoryImages();
					loadUiImages();
					paintChoice(graphics);
					// Phase 4 draws the left and right halves of frame 7 as softkeys in the bottom
					// corners.
					Draw.drawRegion(uiImages.frame(7), 2, 208, 0, 0, 28, 15, 36);
					Draw.drawRegion(uiImages.frame(7), 174, 208, 28, 0, 28, 15, 40);
					break;
				case 5 :
					if (storyImages == null) {
						loadStoryImages();
					}
					paintStoryPage();
					break;
				default :
					break;
			}
		}
		// The dialog is handled last so it draws over everything and sees the same key as the
		// screen below it.
		if (menuOpen) {
			// Any key closes a toast or notice after its first frame, except in state 22 or for
			// stickyAction; a toast must also have been open more than five frames. The key values
			// are then set to the no-key value before returning.
			if (dialogTimeout != -5 && GameCanvas.lastKeyFrame != 268435455 && dialogTimer > 1
					&& (dialogKind == 0 || dialogKind == 2) && Game.state != 22 && dialogAction != stickyAction
					&& (dialogKind != 0 || dialogKind == 0 && dialogTimer > 5)) {
				closeDialog();
				GameCanvas.lastKeyFrame = 268435455;
				GameCanvas.pressedKey = 268435455;
				if (game.transitioning && !game.transition.busy) {
					game.advance();
				}
				return;
			}
			// A dialog with timeout -5 closes only on key -6, only for an untagged toast open more
			// than five frames.
			if (dialogTimeout == -5 && GameCanvas.lastKeyFrame == -6 && dialogAction == -1 && dialogKind == 0
					&& dialogTimer > 5) {
				closeDialog();
				GameCanvas.lastKeyFrame = 268435455;
				GameCanvas.pressedKey = 268435455;
				if (game.transitioning && !game.transition.busy) {
					game.advance();
				}
				return;
			}
			if (dialogTimer > 0 || dialogAction == stickyAction) {
				// Each line takes 16 pixels: two lines give a height of 32, and a yes/no box adds
				// 28 for buttons, so the box is 60 high, the text starts at 104 - 16 - 14 = 74 and
				// the buttons at 104 + 30 - 23 = 111.
				int textHeight = dialogText.lineCount << 4;
				int textY = 104 - textHeight / 2 - (dialogKind >= 1 ? 14 : 0);
				int boxHeight = textHeight + (dialogKind >= 1 ? 28 : 0);
				if (boxHeight < 30) {
					boxHeight = 30;
				}
				// In gameplay (state 6) toasts are drawn 52 pixels higher.
				int offset = dialogKind == 0 && Game.state == 6 ? -52 : 0;
				drawFrame(8, 104 - boxHeight / 2 + offset, 160, boxHeight);
				dialogText.drawTextPanel(88, textY + offset, null, 16777215, 17);
				if (dialogKind >= 1 && dialogKind <= 2) {
					int buttonY = 104 + boxHeight / 2 - 5 - 18;
					if (dialogKind == 1) {
						// The highlighted button uses the other half of the 104-pixel button
						// strip; left or right swaps the highlight.
						Draw.drawRegion(uiImages.frame(50), 48, buttonY, dialogYes ? 0 : 52, 0, 52, 18, 17);
						Draw.drawRegion(uiImages.frame(50), 128, buttonY, !dialogYes ? 0 : 52, 0, 52, 18, 17);
						Draw.drawRegion(uiImages.frame(52), 48, buttonY + 3, dialogYes ? 0 : 13, 0, 13, 13, 17);
						Draw.drawRegion(uiImages.frame(52), 128, buttonY + 3, !dialogYes ? 26 : 39, 0, 13, 13, 17);
						switch (GameCanvas.lastKeyFrame) {
							case -4 :
							case -3 :
							case Canvas.KEY_NUM4 :
							case Canvas.KEY_NUM6 :
								dialogYes = !dialogYes;
								break;
							default :
								break;
						}
					}
					if (dialogKind == 2) {
						Draw.drawRegion(uiImages.frame(50), 88, buttonY, 0, 0, 52, 18, 17);
						Draw.drawRegion(uiImages.frame(52), 88, buttonY + 3, 0, 0, 13, 13, 17);
					}
				}
				dialogTimer++;
				// Dialogs with timeout -1 or -5 stay open until a key handler closes them.
				if (dialogTimeout == -1 || dialogTimeout == -5) {
					return;
				}
				// Timed dialogs close once the frame count reaches the timeout: a timeout of 20
				// shows for 19 more frames after opening at 1.
				if (dialogTimer >= dialogTimeout) {
					if (game.transitioning && !game.transition.busy) {
						game.advance();
					}
					closeDialog();
				}
			}
		}
	}

	public final void loadStory(int resource, int mode) {
		if (storyScript == null) {
			storyScript = new TextPanel();
		}
		if (storyText == null) {
			storyText = new TextPanel();
		}
		try {
			if (mode == 0) {
				storyScript.load(rawImages.openStream(resource));
				loadIndex = Integer.parseInt(storyScript.getLine(0));
				storyText.setText(storyScript.getLine(1));
				storyScript.clearLines();
				// Nulling the script after a page makes the next call create a new panel.
				storyScript = null;
				layoutText(0);
			}
			if (mode == 1) {
				textDone = false;
				storyScript.load(rawImages.openStream(resource));
				textIndex = 0;
				nextStoryLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void layoutText(int mode) {
		if (mode == 0) {
			storyText.setColors(16777215, 16711680);
			storyText.wrapLines(156, 20800, '|');
			storyText.reset(10, 104, 156, 64);
			return;
		}
		storyText.setColors(16777215, 16711680);
		storyText.wrapLines(136, 32, '|');
		storyText.setScrollStep(2);
		storyText.setScrollDelay(1);
	}

	// each story entry is three lines: portrait, placement, text
	private boolean nextStoryLine() {
		// Reads one three-line entry and returns false once the script is used up, which ends the
		// dialogue.
		if (textIndex < storyScript.lineCount) {
			rowIndex = Integer.parseInt(storyScript.getLine(textIndex));
			rowCount = Integer.parseInt(storyScript.getLine(textIndex + 1));
			rowFlag = false;
			// Placements of 10 or more mean a mirrored portrait: 12 gives placement 2 with rowFlag
			// set.
			if (rowCount >= 10) {
				rowCount -= 10;
				rowFlag = true;
			}
			storyText.setText(storyScript.getLine(textIndex + 2));
			layoutText(1);
			textIndex += 3;
			return true;
		}
		return false;
	}

	private void drawRightSoftkey() {
		drawSoftkeys(2, 0, 172, 198, -1, 0);
	}

	private void drawLeftSoftkey() {
		drawSoftkeys(2, 0, 172, 198, 0, -1);
	}

	/**
	 * Scrolls the story text over its image; once the text reports the end, confirm either ends
	 * the transition scene or starts the fade, and the fade finishes by returning scrollSpeed to
	 * 120.
	 */
	private void paintStoryPage() {
		GameCanvas.fillScreen(0);
		if (Save.step == 111) {
			loadIndex = 7;
		}
		storyImages.frame(0 + loadIndex);
		GameCanvas.graphics.drawImage(storyImages.image, 88, (104 - storyImages.image.getHeight()) / 2, 17);
		// Holding 5 or select scrolls five times faster.
		pageSpeed = GameCanvas.pressedKey != Canvas.KEY_NUM5 && GameCanvas.pressedKey != -5 ? 1 : 5;
		if (storyText.drawScrolling(16, pageSpeed, 17)) {
			drawLeftSoftkey();
			if (GameCanvas.lastKeyFrame == -6 || GameCanvas.lastKeyFrame == -5 || GameCanvas.lastKeyFrame == Canvas.KEY_NUM5) {
				if (game.transitioning) {
					game.endScene(0);
					game.advance();
					return;
				}
				scrollSpeed = 20;
			}
		}
		if (scrollSpeed != 120) {
			Draw.fillTranslucent(0, 0, 176, 208, 0, scrollSpeed);
			scrollSpeed += 20;
			if (scrollSpeed > 100) {
				scrollSpeed = 120;
				if (game.transitioning) {
					game.advance();
				}
			}
		}
	}

	/**
	 * Draws the current portrait only for offsets below 13 and placements below 4: mirrored ones
	 * anchored on the right at x 170, others anchored bottom-left at x 6, with offset 2 nudged 5
	 * pixels outward.
	 */
	private void drawPortrait(int x, int y) {
		storyImages.frame(13 + rowIndex);
		if (rowIndex < 13 && rowCount < 4) {
			int width = storyImages.image.getWidth();
			int height = storyImages.image.getHeight();
			if (rowFlag) {
				Draw.drawRegionMirror(storyImages.image, 170 - width + (rowIndex == 2 ? 5 : 0), 153 - height, 0, 0,
						width, height, 2);
				return;
			}
			Draw.drawRegion(storyImages.image, 6 - (rowIndex == 2 ? 5 : 0), 153, 0, 0, width, height, 36);
		}
	}

	/**
	 * Draws the speaker portrait and text box, advances the script on key presses, and ends with
	 * runEvent(0, true), or an advance while a transition runs, once the text is done or the skip
	 * key is pressed. Nothing is drawn while a dialog is open.
	 */
	private void paintDialogue(boolean fadeOut) {
		if (menuOpen) {
			return;
		}
		drawPortrait(6, 153);
		drawPanel(6, 164, 164, 32);
		uiImages.frame(1);
		// The prompt arrow switches between the two halves of frame 1 and frame 0 jumps 4 pixels
		// every other pair of frames.
		Draw.drawRegion(uiImages.image, 176, 208, storyTick > 2 ? uiImages.image.getWidth() >> 1 : 0, 0,
				uiImages.image.getWidth() >> 1, uiImages.image.getHeight(), 40);
		uiImages.frame(0);
		GameCanvas.graphics.drawImage(uiImages.image, 173, 205 - (storyTick <= 2 ? 4 : 0), 40);
		storyTick++;
		storyTick %= 4;
		storyText.drawLinesAt(20, 164, 19, 20);
		// Keys are ignored while a fade runs; when the last entry is finished, fadeOut starts a
		// fade instead of ending at once.
		if (scrollSpeed == 120 && storyText.handleKey(GameCanvas.lastKeyFrame) && !nextStoryLine()) {
			if (fadeOut) {
				scrollSpeed = 20;
			} else {
				textDone = true;
			}
		}
		if (fadeOut && scrollSpeed != 120) {
			Draw.fillTranslucent(0, 0, 176, 208, 0, scrollSpeed);
			scrollSpeed += 20;
			if (scrollSpeed > 100) {
				scrollSpeed = 120;
				textDone = true;
			}
		}
		// key 0 skips the dialogue
		if (GameCanvas.lastKeyFrame == Canvas.KEY_NUM0) {
			textDone = true;
		}
		if (textDone) {
			if (game.transitioning) {
				game.advance();
			} else {
				game.runEvent(0, true);
			}
		}
		// The skip hint gets a four-direction outline before its dark centre copy.
		GameCanvas.graphics.setColor(-1);
		GameCanvas.graphics.drawString(skipLabel, 175, 2, 24);
		GameCanvas.graphics.drawString(skipLabel, 176, 1, 24);
		GameCanvas.graphics.drawString(skipLabel, 177, 2, 24);
		GameCanvas.graphics.drawString(skipLabel, 176, 3, 24);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.drawString(skipLabel, 176, 2, 24);
	}

	/**
	 * Switches the story screen and rewinds the script position; screen 4 starts the rising band
	 * and clears all sparks, screen 6 resets input and screen 19 updates it.
	 */
	public final void setScreen(int screenId) {
		this.screenId = screenId;
		textIndex = 0;
		storyDone = false;
		Backdrop.screen = screenId;
		switch (screenId) {
			case 4 :
				scrollBlock = 10;
				sparkX = new int[20];
				sparkY = new int[20];
				for (int i = 0; i < 20; i++) {
					sparkX[i] = -100;
					sparkY[i] = -100;
				}
				return;
			case 6 :
				game.input.reset();
				return;
			case 19 :
				game.input.update();
				break;
			default :
				break;
		}
	}

	/**
	 * Draws the scene backdrop and any active effects, grows the rising band, and turns effects on
	 * as the dialogue reaches set entries.
	 */
	private void paintScene() {
		if (screenId == 5) {
			// Screen 5 copies story frame 9 into Backdrop once and marks it ready; later frames
			// reuse that image.
			if (!backdropReady) {
				try {
					Backdrop.image = storyImages.frame(9);
					Backdrop.width = Backdrop.image.getWidth();
					Backdrop.height = Backdrop.image.getHeight();
				} catch (Exception e) {
					e.printStackTrace();
				}
				backdropReady = true;
				Backdrop.draw(GameCanvas.graphics, Backdrop.image, false, 0, 0, Backdrop.width, Backdrop.height, 0, 0,
						20);
			}
			Backdrop.draw(GameCanvas.graphics, Backdrop.image, false, 0, 0, Backdrop.width, Backdrop.height, 0, 0, 20);
		} else {
			storyImages.frame(9);
			GameCanvas.graphics.drawImage(storyImages.image, 0, 0, 20);
		}
		if (fx1) {
			storyImages.frame(29);
			GameCanvas.graphics.drawImage(storyImages.image, 80, 134, 20);
			// The first effect alternates frames 30 and 31, each for two frames, with a slightly
			// different offset for frame 30.
			int frameIndex = fxTick1 / 2;
			storyImages.frame(frameIndex + 30);
			GameCanvas.graphics.drawImage(storyImages.image, (frameIndex == 0 ? 95 : 100) - 32,
					(frameIndex == 0 ? 183 : 178) - 56, 20);
			fxTick1++;
			if (fxTick1 >= 4) {
				fxTick1 = 0;
			}
		}
		if (fx2) {
			// These effects blink on even ticks for the first 10 frames and then stay on, the tick
			// being capped at 10.
			if (fxTick2 < 10 && fxTick2 % 2 == 0 || fxTick2 >= 10) {
				storyImages.frame(28);
				GameCanvas.graphics.drawImage(storyImages.image, 22, 136, 20);
			}
			fxTick2++;
			if (fxTick2 > 10) {
				fxTick2 = 10;
			}
		}
		if (fx4) {
			for (int i = 0; i < 3; i++) {
				// Each emitter cycles through frames 33 to 36, offset by its index so the three
				// are out of step.
				int x = sparkSrc[i << 1] - 32;
				int y = sparkSrc[(i << 1) + 1] - 56;
				storyImages.frame(33 + (fxTick4 / 2 + i) % 4);
				GameCanvas.graphics.drawImage(storyImages.image, x, y, 33);
				// On every other frame, an emitter whose current frame is even claims the first
				// free spark entry with a random offset of up to 20 pixels.
				if ((fxTick4 / 2 + i) % 4 % 2 == 0 && fxTick4 % 2 == 0) {
					for (int j = 0; j < 20; j++) {
						if (sparkX[j] == -100) {
							sparkX[j] = sparkSrc[i << 1] - GameCanvas.randomInRange(0, 20);
							sparkY[j] = sparkSrc[(i << 1) + 1] - GameCanvas.randomInRange(0, 20);
							break;
						}
					}
				}
			}
			for (int i = 0; i < 20; i++) {
				if (sparkX[i] != -100) {
					storyImages.frame(27);
					GameCanvas.graphics.drawImage(storyImages.image, sparkX[i] - 32, sparkY[i] - 56, 40);
					// Sparks move 20 pixels left and 10 up per frame and are freed once x reaches
					// 0 or less.
					sparkX[i] -= 20;
					sparkY[i] -= 10;
					if (sparkX[i] <= 0) {
						sparkX[i] = -100;
						sparkY[i] = -100;
					}
				}
			}
			fxTick4++;
			fxTick4 %= 8;
		}
		if (fx3) {
			if (fxTick3 < 10 && fxTick3 % 2 == 0 || fxTick3 >= 10) {
				storyImages.frame(32);
				GameCanvas.graphics.drawImage(storyImages.image, 130, 153, 20);
				storyImages.frame(37);
				GameCanvas.graphics.drawImage(storyImages.image, 44, 166, 20);
			}
			fxTick3++;
			if (fxTick3 > 10) {
				fxTick3 = 10;
			}
		}
		if (scrollBlock > 0) {
			Draw.fillTranslucent(0, 208 - scrollBlock, 176, scrollBlock, 6387455, 20);
			// The band grows 10 pixels per frame: from 10 it passes 208 after 20 frames; on screen
			// 4 the scene then advances to screen 5.
			scrollBlock += 10;
			if (scrollBlock > 208) {
				scrollBlock = 208;
				if (screenId == 4) {
					backdropReady = false;
					game.advance();
					screenId = 5;
				}
			}
		}
		if (screenId == 5) {
			// Dialogue milestones on screen 5: entry 5 (textIndex 15) swaps the first effect for
			// the second, entry 7 starts the third, entry 8 the sparks.
			if (textIndex == 15) {
				fx1 = false;
				fx2 = true;
			}
			if (textIndex == 21) {
				fx3 = true;
			}
			if (textIndex == 24) {
				fx4 = true;
			}
			game.input.focus = 0;
		}
	}

	/**
	 * Picks a map and a page that shows it. With 11 rows per page, indices 0 to 10 use page start
	 * 0 and higher ones start at 9; with 6 rows, 0 to 5 start at 0, 14 and up start at 14, and
	 * others start at the index itself.
	 */
	public final void selectMap(int index) {
		mapSelect = index;
		if (mapSelect < MAP_PAGE_SIZE) {
			mapPageStart = 0;
			return;
		}
		if (mapSelect >= MAX_MAP_COUNT - MAP_PAGE_SIZE) {
			mapPageStart = MAX_MAP_COUNT - MAP_PAGE_SIZE;
			return;
		}
		mapPageStart = mapSelect;
	}

	private void paintMapSelect(Graphics graphics) {
		drawPanel(6, 15, 164, 178);
		graphics.setFont(GameCanvas.font);
		graphics.setColor(16777215);
		graphics.drawString("\u9009\u62e9\u5730\u70b9", 88, 6, 17);
		// Locked maps are greyed; the selected map uses its own colour.
		for (int i = mapPageStart; i < mapPageStart + MAP_PAGE_SIZE; i++) {
			graphics.setColor(i == mapSelect ? 16711680 : 65280);
			if (!mapUnlocked[i]) {
				graphics.setColor(11184810);
			}
			graphics.drawString(areaNames[i], 88,
					8 + GameCanvas.fontHeight + (i - mapPageStart) * GameCanvas.fontHeight, 17);
		}
		int halfWidth = GameCanvas.font.stringWidth(areaNames[mapSelect]) >> 1;
		uiImages.frame(30);
		Draw.drawMarker(uiImages.image, 88 - halfWidth - 8, 8 + GameCanvas.fontHeight
				+ (mapSelect - mapPageStart) * GameCanvas.fontHeight + GameCanvas.fontHeight / 2, 10, 5);
		drawRightSoftkey();
		drawLeftSoftkey();
		// The yes/no box opened by back (action 111) returns to the main menu on yes.
		if (menuOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					if (dialogYes) {
						returnToMenu();
					}
					closeDialog();
					return;
				default :
					break;
			}
		}
		int previous = mapSelect;
		switch (GameCanvas.lastKeyFrame) {
			case -7 :
				showDialogText(Save.texts[32], true, 111);
				break;
			case -6 :
			case -5 :
			case Canvas.KEY_NUM5 : {
				game.input.focus = -1;
				// levelIds turns the list position into a stage; choosing stage 11 while Save.step
				// is 111 runs event 33 instead of starting it.
				GameConfig.currentStage = levelIds[mapSelect];
				if (Save.step == 111 && GameConfig.currentStage == 11) {
					game.runEvent(33, true);
					GameCanvas.lastKeyFrame = 268435455;
					break;
				}
				game.input.setMode(5);
				Game.setState(6);
				game.startLevel();
				break;
			}
			case -2 :
			case Canvas.KEY_NUM8 :
				// The loop skips locked maps and wraps at both ends, moving the page with the
				// cursor; it relies on at least one map being unlocked.
				do {
					mapSelect++;
					if (mapSelect >= MAX_MAP_COUNT) {
						mapSelect = 0;
						mapPageStart = 0;
					}
					if (mapSelect >= mapPageStart + MAP_PAGE_SIZE) {
						mapPageStart++;
					}
				} while (!mapUnlocked[mapSelect]);
				break;
			case -1 :
			case Canvas.KEY_NUM2 :
				do {
					mapSelect--;
					if (mapSelect < 0) {
						mapSelect = MAX_MAP_COUNT - 1;
						mapPageStart = MAX_MAP_COUNT - MAP_PAGE_SIZE;
					}
					if (mapSelect < mapPageStart) {
						mapPageStart--;
					}
				} while (!mapUnlocked[mapSelect]);
				break;
			default :
				break;
		}
		if (previous != mapSelect && !mapUnlocked[mapSelect]) {
			mapSelect = previous;
		}
	}

	/**
	 * Every index gets the cover set.
	 */
	public final ImageSet getImageSet(int index) {
		return coverImages;
	}

	// count options stacked vertically; labels packs a 4-bit label row per option
	private void drawOptionMenu(int x, int y, int selected, int enabledMask, int labels, int count) {
		if (subMenuOpen && !slotPickerOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					pendingAction = -1;
					subMenuOpen = false;
					break;
				case -2 :
				case Canvas.KEY_NUM8 :
					subSelect = GameCanvas.nextIndex(subSelect, count, true);
					break;
				case -1 :
				case Canvas.KEY_NUM2 :
					subSelect = GameCanvas.prevIndex(subSelect, count, true);
					break;
				default :
					break;
			}
		}
		x++;
		y += 5;
		uiImages.frame(58);
		GameCanvas.graphics.drawImage(uiImages.image, x, y + selected * 18, 20);
		GameCanvas.drawImageFlipX(uiImages.image, x + 40, y + selected * 18, 20);
		x += 12;
		uiImages.frame(12);
		for (int i = 0; i < count; i++) {
			// Label row i is bits 4i to 4i+3 of labels, 12 pixels per row: 29984 holds rows 0, 2,
			// 5 and 7, and 67 holds rows 3 and 4.
			GameCanvas.drawImageClipped(uiImages.image, x, y + i * 18, 0, 12 * (labels >> (i << 2) & 0xf), 24, 12);
			// A clear bit in enabledMask dims that option.
			if ((enabledMask >> i & 1) == 0) {
				Draw.fillTranslucent(x, y + i * 18, 24, 12, 0, 24);
			}
		}
	}

	/**
	 * Draws one save-slot card: date and time digits, signal bars, slot number and a progress bar
	 * with percentage; unselected cards use a tinted frame.
	 */
	private void drawSaveSlot(int x, int y, int slotNumber, int seconds, int progress, int level, int signal,
			boolean selected, int year, int month, int day) {
		if (!selected) {
			uiImages.frameTinted(35, (byte) 4);
		} else {
			uiImages.frame(35);
		}
		GameCanvas.graphics.drawImage(uiImages.image, 88, y, 17);
		int rowY = y + 16;
		int rowX = 13;
		uiImages.frame(36);
		GameCanvas.graphics.drawImage(uiImages.image, rowX, rowY, 20);
		rowX += 15;
		rowY += 2;
		// The year is shown as two two-digit groups, year / 100 and year % 100.
		drawTwoDigits(rowX, rowY, year / 100, 0);
		drawTwoDigits(rowX + 15, rowY, year % 100, 3);
		drawTwoDigits(rowX + 35, rowY, month, 3);
		drawTwoDigits(rowX + 55, rowY, day, 0);
		rowX += 75;
		// Seconds are split back into clock time: 45296 gives 12 hours, 754 % 60 = 34 minutes and
		// 56 seconds.
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		int secs = seconds % 60;
		uiImages.frame(34);
		drawTwoDigits(rowX, rowY, hours, 1);
		rowX += 21;
		drawTwoDigits(rowX, rowY, minutes, 1);
		rowX += 21;
		drawTwoDigits(rowX, rowY, secs, 0);
		int signalY = y + 28;
		int signalX = 12;
		uiImages.frame(25);
		GameCanvas.graphics.drawImage(uiImages.image, signalX, signalY, 20);
		GameCanvas.graphics.setColor(0);
		// Bars above the signal value are covered in black: signal 1 leaves only the shortest bar.
		if (signal < 3) {
			GameCanvas.graphics.fillRect(signalX + 7, signalY + 1, 2, 7);
		}
		if (signal < 2) {
			GameCanvas.graphics.fillRect(signalX + 4, signalY + 3, 2, 5);
		}
		if (signal < 1) {
			GameCanvas.graphics.fillRect(signalX + 1, signalY + 5, 2, 3);
		}
		int numberY = y + 3;
		int numberX = 15;
		uiImages.frame(37);
		GameCanvas.graphics.drawImage(uiImages.image, numberX, numberY, 20);
		uiImages.frame(32);
		GameCanvas.drawImageClipped(uiImages.image, numberX + 12, numberY + 1, slotNumber * 7, 0, 7, 7);
		int barY = y + 29;
		int barX = 26;
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.fillRect(barX, barY + 1, 110, 7);
		GameCanvas.graphics.setColor(16711680);
		// The bar is 108 pixels wide at 110 percent, so 50 percent fills 50 * 108 / 110 = 49
		// pixels.
		GameCanvas.graphics.fillRect(barX + 1, barY + 2, progress * 108 / 110, 5);
		drawTwoDigits(barX + 110 + 5, barY + 1, progress, 2);
	}

	/**
	 * Draws two 7-pixel digits from frame 34 followed by a suffix glyph: suffix 1, 2 and 3 pick
	 * cells 10, 11 and 12, anything else cell 13. Values over 99 read past the ten digit cells.
	 */
	private void drawTwoDigits(int x, int y, int value, int suffix) {
		uiImages.frame(34);
		GameCanvas.drawImageClipped(uiImages.image, x, y, value / 10 * 7, 0, 7, 7);
		x += 7;
		GameCanvas.drawImageClipped(uiImages.image, x, y, value % 10 * 7, 0, 7, 7);
		x += 7;
		GameCanvas.drawImageClipped(uiImages.image, x, y,
				(suffix == 1 ? 10 : suffix == 2 ? 11 : suffix == 3 ? 12 : 13) * 7, 0, 7, 7);
	}

	/**
	 * Draws digits right to left from frame 31, whose digit cells start at x 14, padded with zeros
	 * to minDigits: 305 left-aligned at x puts 5 at x + 14, 0 at x + 7 and 3 at x; buyCount 5 with
	 * two digits shows 05.
	 */
	private void drawNumber(int x, int y, int value, boolean alignRight, int minDigits) {
		uiImages.frame(31);
		int length = String.valueOf(value).length();
		if (minDigits > length) {
			length = minDigits;
		}
		if (!alignRight) {
			x += (length - 1) * 7;
		}
		for (int i = 0; i < length; i++) {
			Draw.drawRegion(uiImages.image, x, y, 14 + value % 10 * 7, 0, 7, 7, alignRight ? 24 : 20);
			value /= 10;
			x -= 7;
		}
	}

	/**
	 * Same right-to-left digits from frame 32, whose digit cells start at x 0, with no padding.
	 */
	private void drawSmallNumber(int x, int y, int value, boolean alignRight) {
		uiImages.frame(32);
		int length = String.valueOf(value).length();
		if (!alignRight) {
			x += (length - 1) * 7;
		}
		for (int i = 0; i < length; i++) {
			Draw.drawRegion(uiImages.image, x, y, value % 10 * 7, 0, 7, 7, alignRight ? 24 : 20);
			value /= 10;
			x -= 7;
		}
	}

	/**
	 * Draws value right-aligned before x, cell 10 of frame 32 centred at x, and max left-aligned
	 * after it.
	 */
	private void drawFraction(int x, int y, int value, int max) {
		drawSmallNumber(x - 4, y, value, true);
		uiImages.frame(32);
		Draw.drawRegion(uiImages.image, x, y, 70, 0, 7, 7, 17);
		drawSmallNumber(x + 4, y, max, false);
	}

	/**
	 * Mirrors the header half image around x 88; a title index picks a 13-pixel row from frame 13,
	 * and -1 draws the six tab icons 22 pixels apart instead.
	 */
	private void drawHeader(Graphics graphics, int x, int y, int title) {
		uiImages.frame(53);
		graphics.drawImage(uiImages.image, 88, y, 24);
		GameCanvas.drawImageFlipX(uiImages.image, 88, y, 20);
		if (title > -1) {
			Draw.drawRegion(uiImages.frame(13), 88, y + 13, 0, title * 13, 69, 13, 17);
			return;
		}
		for (int i = 0; i < 6; i++) {
			uiImages.frameTinted(i + 18, tabIndex == i ? (byte) -1 : (byte) 100);
			graphics.drawImage(uiImages.image, 24 + i * 22, y + 13, 20);
		}
	}

	/**
	 * Grows the box by 6 pixels left and right, 15 above and 13 below, draws three nested
	 * rectangles with 2-pixel borders, and resets the clip to the whole screen.
	 */
	private void drawPanel(int x, int y, int width, int height) {
		x -= 6;
		y -= 15;
		width += 12;
		height += 28;
		GameCanvas.graphics.setColor(15255065);
		GameCanvas.graphics.fillRect(x, y, width, height);
		GameCanvas.graphics.setColor(16777075);
		GameCanvas.graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		GameCanvas.graphics.setColor(9542);
		GameCanvas.graphics.fillRect(x + 4, y + 4, width - 8, height - 8);
		GameCanvas.graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * left picks the left softkey style (0 half of frame 7, 1 frame 26, 2 frame 26 with a blinking
	 * frame 27, 3 a bobbing frame 40, 4 frame 39, any other value none); right 0 draws the other
	 * half of frame 7 at the right edge.
	 */
	private void drawSoftkeys(int x, int y, int width, int height, int left, int right) {
		if (left == 0) {
			Draw.drawRegion(uiImages.frame(7), x, y + height + 15 - 8, 0, 0, 28, 15, 36);
		}
		if (left == 1) {
			GameCanvas.graphics.drawImage(uiImages.frame(26), x, y + height + 15 - 8, 36);
		}
		if (left == 2) {
			GameCanvas.graphics.drawImage(uiImages.frame(26), x, y + height + 15 - 8, 36);
			if (blinkTick < 2) {
				GameCanvas.graphics.drawImage(uiImages.frame(27), x + 1, y + height + 15 - 8 - 9, 36);
			}
			blinkTick++;
			blinkTick %= 4;
		}
		if (left == 3) {
			GameCanvas.graphics.drawImage(uiImages.frame(40), x, y + height + 15 - 8 - (blinkTick < 2 ? 0 : 2), 36);
			blinkTick++;
			blinkTick %= 4;
		}
		if (left == 4) {
			GameCanvas.graphics.drawImage(uiImages.frame(39), x, y + height + 15 - 8, 36);
		}
		if (right == 0) {
			Draw.drawRegion(uiImages.frame(7), x + width, y + height + 15 - 8, 28, 0, 28, 15, 40);
		}
	}

	/**
	 * Fills the box and draws flipped corner pieces and edge pieces tiled every 10 pixels around
	 * it.
	 */
	private void drawFrame(int x, int y, int width, int height) {
		GameCanvas.graphics.setColor(464183);
		GameCanvas.graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
		uiImages.frame(51);
		GameCanvas.graphics.drawImage(uiImages.image, x - 4, y - 4, 20);
		GameCanvas.drawImageFlipX(uiImages.image, x + width - 6, y - 4, 20);
		GameCanvas.drawImageFlipY(uiImages.image, x - 4, y + height + 4, 36);
		GameCanvas.drawImage(uiImages.image, x + width - 6, y + height - 6, 3);
		uiImages.frame(49);
		for (int i = x; i < x + width; i += 10) {
			GameCanvas.graphics.drawImage(uiImages.image, i, y - 4, 20);
			GameCanvas.drawImageFlipY(uiImages.image, i, y + height + 2, 20);
		}
		for (int i = y; i < y + height; i += 10) {
			GameCanvas.drawImage(uiImages.image, x - 4, i, 6);
			GameCanvas.drawImage(uiImages.image, x + width + 2, i, 5);
		}
	}

	/**
	 * Places the thumb along a track 12 pixels shorter than height: position 2 of 10 with 4
	 * visible over 100 pixels gives (2 + 8 / 6) * 88 / 10 = 26. total must exceed visible.
	 */
	public final void drawScrollBar(int x, int y, int position, int visible, int total, int height) {
		int track = height - 12;
		GameCanvas.graphics.setColor(1611181);
		GameCanvas.graphics.drawLine(x, y + 6, x, y + 6 + track);
		uiImages.frame(41);
		GameCanvas.graphics.drawImage(uiImages.image, x,
				y + 6 + (position + position * visible / (total - visible)) * track / total, 3);
	}

	/**
	 * Wraps the text twice: first at height 30 to learn the line count, then again with a height
	 * of 16 pixels per line so every line fits.
	 */
	private void openDialog(String text) {
		dialogTimer = 1;
		menuOpen = true;
		dialogText.setText(text);
		dialogText.setColors(13227513, 52224);
		dialogText.wrapText(160, 30);
		int height = dialogText.lineCount << 4;
		dialogText.setText(text);
		dialogText.wrapText(160, height);
	}

	public final void showToast(String text, int timeout) {
		showDialogEx(text, timeout, false);
	}

	/**
	 * Opens a toast (kind 0) with its own timeout; the boolean argument is not read.
	 */
	public final void showDialogEx(String text, int timeout, boolean flag) {
		if (dialogText == null) {
			dialogText = new TextPanel();
		}
		dialogTimeout = timeout;
		openDialog(text);
		dialogKind = 0;
		dialogAction = -1;
	}

	/**
	 * Opens a one-button notice with action 111 and no time limit; the timeout argument is not
	 * read.
	 */
	public final void showNotice(String text, int timeout) {
		if (dialogText == null) {
			dialogText = new TextPanel();
		}
		dialogKind = 2;
		openDialog(text);
		dialogTimeout = -1;
		dialogAction = 111;
	}

	/**
	 * Opens a yes/no box with yes preselected and no time limit; action tells the screen which
	 * question is open.
	 */
	private void showDialogText(String text, boolean flag, int action) {
		if (dialogText == null) {
			dialogText = new TextPanel();
		}
		dialogKind = 1;
		dialogYes = true;
		openDialog(text);
		dialogTimeout = -1;
		dialogAction = action;
	}

	/**
	 * Resets every dialog field; closing a toast also sets Save.toastDelay to 5.
	 */
	public final void closeDialog() {
		if (dialogKind == 0) {
			Save.toastDelay = 5;
		}
		dialogTimer = 0;
		dialogTimeout = 10;
		menuOpen = false;
		dialogKind = 0;
		dialogYes = false;
		dialogAction = -1;
	}

	/**
	 * The backdrop image is loaded once from a temporary image set that is released and dropped
	 * right after frame 0 is taken; then a tint and the two cover frames are drawn.
	 */
	private void drawBackground() {
		GameCanvas.graphics.setColor(14745599);
		GameCanvas.graphics.fillRect(0, 0, 176, 208);
		if (Backdrop.image == null) {
			try {
				game.input.bgImages = new ImageSet("bg", 1, 0);
				game.input.bgImages.closeFile();
				Backdrop.image = game.input.bgImages.frame(0);
				game.input.bgImages.release();
				game.input.bgImages.dispose();
				game.input.bgImages = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int width = Backdrop.image.getWidth();
		int height = Backdrop.image.getHeight();
		Backdrop.draw(GameCanvas.graphics, Backdrop.image, false, 0, 0, width, height, 0, 0, 20);
		Draw.fillTranslucent(0, 0, 176, 208, 13152, 36);
		coverImages.frame(0);
		GameCanvas.graphics.drawImage(coverImages.image, 88, 4, 17);
		coverImages.frame(1);
		GameCanvas.graphics.drawImage(coverImages.image, 88, 14, 17);
	}

	private void returnToMenu() {
		Game.setState(2);
		playSound(0);
	}

	/**
	 * Resets the cursor and scroll offsets, then builds the list for tabs 1 to 3 (modes 5, 2 and
	 * 8) or picks the hint text for tab 4.
	 */
	private void openTab(int tab) {
		subCursor = 0;
		marqueeScroll = -1000;
		nameScroll = -1000;
		switch (tab) {
			case 1 :
			case 2 :
			case 3 :
				loadIconImages();
				break;
			default :
				break;
		}
		if (tab >= 1 && tab <= 3) {
			buildList(tab == 1 ? 5 : tab == 2 ? 2 : tab == 3 ? 8 : 3);
		}
		if (tab == 4) {
			if (helpText == null) {
				helpText = new TextPanel();
			}
			// Steps 7 to 34 use hint step - 5, step 2 hint 0, steps 3 and 4 hint 1; other steps,
			// or stepState 3, fall back to a general text.
			int hint = Save.step >= 7 && Save.step <= 34 ? Save.step - 5
					: Save.step == 2 ? 0 : Save.step != 3 && Save.step != 4 ? -1 : 1;
			if (hint != -1 && Save.stepState != 3) {
				helpText.setText(Save.hints[hint]);
			} else {
				helpText.setText(Save.texts[29]);
			}
			helpText.wrapLines(160, 135, '|');
			helpText.setLineHeight(10);
			helpText.setColorA(16289805);
		}
	}

	/**
	 * Draws 35 cells in 5 rows of 7, fills them in rowKinds order, then handles focus, grid moves
	 * and the item popup with its use and quick-slot actions.
	 */
	private void paintInventoryGrid(Graphics graphics) {
		if (!gridActive) {
			subCursor = -1;
		}
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 7; col++) {
				int index = row * 7 + col;
				if (index >= 0 && index < rowKinds.length) {
					drawItemCell(2 + col * 25, 73 + row * 25, iconIndex(rowKinds[index], itemIndices[index]),
							subCursor == index, itemCount(rowKinds[index], itemIndices[index]));
				} else {
					drawItemCell(2 + col * 25, 73 + row * 25, -1, subCursor == index, 0);
				}
			}
		}
		uiImages.frame(47);
		graphics.drawImage(uiImages.image, 2, 56, 20);
		// The counter shows used cells against the 35-cell capacity.
		drawFraction(36, 58, rowKinds.length, 35);
		uiImages.frame(46);
		graphics.drawImage(uiImages.image, 166, 58, 24);
		drawNumber(158, 58, coins, true, 1);
		uiImages.frame(48);
		graphics.drawImage(uiImages.image, 158 - String.valueOf(coins).length() * 7, 54, 24);
		// While unfocused, confirm or down gives the grid focus at cell 0; every other key leaves.
		if (!gridActive && !subMenuOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -6 :
				case -5 :
				case -2 :
				case Canvas.KEY_NUM5 :
				case Canvas.KEY_NUM8 :
					subCursor = 0;
					gridActive = true;
					return;
				default :
					return;
			}
		}
		Draw.fillTranslucent(-3, 0, 182, 38, 0, 70);
		if (subCursor >= 0 && subCursor < itemIndices.length) {
			String name = itemName(rowKinds[subCursor], itemIndices[subCursor]);
			// Shift binds after subtraction, so this is (176 - width) / 2, which centres the name.
			int nameX = 176 - GameCanvas.font.stringWidth(name) >> 1;
			Draw.fillTranslucent(nameX, 6, GameCanvas.font.stringWidth(name) + 4, 16, 0, 50);
			GameCanvas.graphics.setColor(12600064);
			GameCanvas.graphics.drawRect(nameX, 6, GameCanvas.font.stringWidth(name) + 4, 16);
			GameCanvas.graphics.setColor(-1);
			GameCanvas.graphics.drawString(name, nameX + 2, 7, 20);
		}
		int kind = 0;
		if (gridActive && !subMenuOpen && !slotPickerOpen && !menuOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					subCursor = 0;
					gridActive = false;
					return;
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					if (subCursor < rowKinds.length) {
						subMenuOpen = true;
						// Usable items (second-table items, first-table rows, shop entries 4 to 6)
						// open four options with subSelect 3 preselected; other items open two
						// with subSelect 1.
						if (rowKinds[subCursor] != 3 && rowKinds[subCursor] != 1 && (rowKinds[subCursor] != 2
								|| itemIndices[subCursor] < 4 || itemIndices[subCursor] > 6)) {
							subSelect = 1;
							return;
						}
						subSelect = 3;
						return;
					}
					break;
				case -4 :
				case Canvas.KEY_NUM6 :
					subCursor = GameCanvas.nextIndex(subCursor, 35, true);
					break;
				case -3 :
				case Canvas.KEY_NUM4 :
					subCursor = GameCanvas.prevIndex(subCursor, 35, true);
					return;
				case -2 :
				case Canvas.KEY_NUM8 :
					// Down wraps within the 35 cells: 30 + 7 = 37 becomes 2.
					subCursor += 7;
					subCursor %= 35;
					return;
				case -1 :
				case Canvas.KEY_NUM2 :
					// Up from the top row hands focus back to the tabs; the cursor still moves,
					// but the next frame resets it to -1.
					if (subCursor >= 0 && subCursor <= 6) {
						subCursor = 0;
						gridActive = false;
					}
					subCursor -= 7;
					subCursor += 35;
					subCursor %= 35;
					return;
				default :
					break;
			}
			return;
		}
		if (subCursor >= 0 && subCursor < rowKinds.length) {
			kind = rowKinds[subCursor];
		}
		// usable items get the four-option menu
		boolean usable = kind == 3 || kind == 1
				|| kind == 2 && itemIndices[subCursor] >= 4 && itemIndices[subCursor] <= 6;
		if (subMenuOpen) {
			// Cells in the last column open the popup one column left so it stays on screen.
			int column = subCursor % 7 == 6 ? 5 : subCursor % 7;
			drawFrame(2 + column * 25, 73 + subCursor / 7 * 25 + 25, 50, usable ? 80 : 40);
			drawOptionMenu(2 + column * 25, 73 + subCursor / 7 * 25 + 25, subSelect, usable ? 15 : 3,
					usable ? 29984 : 32, usable ? 4 : 2);
		}
		if (subMenuOpen && !slotPickerOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					subMenuOpen = false;
					subSelect = 0;
					break;
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					switch (subSelect) {
						case 0 :
							subMenuOpen = false;
							break;
						case 1 :
							showDialogEx(itemDescription(rowKinds[subCursor], itemIndices[subCursor]), -1, false);
							subMenuOpen = false;
							break;
						case 2 :
							switch (rowKinds[subCursor]) {
								case 2 :
									switch (itemIndices[subCursor]) {
										case 4 :
											// Shop entries 4 to 6 start the matching bonus timer
											// at full length, then one unit is used; when none
											// remain the list is rebuilt and the popup closes.
											bonusTimers[0] = bonusDuration;
											break;
										case 5 :
											bonusTimers[1] = bonusDuration;
											break;
										case 6 :
											bonusTimers[2] = bonusDuration;
											break;
										default :
											break;
									}
									shopStock[itemIndices[subCursor]]--;
									if (shopStock[itemIndices[subCursor]] <= 0) {
										subSelect = 0;
										subMenuOpen = false;
										buildList(8);
									}
									break;
								case 3 : {
									if (itemIndices != null && subCursor >= 0 && subCursor < itemIndices.length) {
										switch (itemIndices[subCursor]) {
											case 0 :
												// Second-table entries 0 to 2 restore 20, 40 or 80
												// percent of maximum health and 3 to 5 restore 50,
												// 75 or 100 percent of energy, capped at the
												// maximum: max 150 at 140 plus 30 gives 150.
												EnemyStats.health = addClamped(EnemyStats.health, EnemyStats.maxHealth * 20 / 100,
														EnemyStats.maxHealth);
												break;
											case 1 :
												EnemyStats.health = addClamped(EnemyStats.health, EnemyStats.maxHealth * 40 / 100,
														EnemyStats.maxHealth);
												break;
											case 2 :
												EnemyStats.health = addClamped(EnemyStats.health, EnemyStats.maxHealth * 80 / 100,
														EnemyStats.maxHealth);
												break;
											case 3 :
												EnemyStats.energy = addClamped(EnemyStats.energy, EnemyStats.maxEnergy * 50 / 100,
														EnemyStats.maxEnergy);
												break;
											case 4 :
												EnemyStats.energy = addClamped(EnemyStats.energy, EnemyStats.maxEnergy * 75 / 100,
														EnemyStats.maxEnergy);
												break;
											case 5 :
												EnemyStats.energy = addClamped(EnemyStats.energy, EnemyStats.maxEnergy,
														EnemyStats.maxEnergy);
												break;
											default :
												break;
										}
									}
									shopCounts[itemIndices[subCursor]]--;
									if (shopCounts[itemIndices[subCursor]] <= 0) {
										subSelect = 0;
										subMenuOpen = false;
										buildList(8);
									}
									break;
								}
								default :
									break;
							}
							subMenuOpen = false;
							break;
						case 3 :
							// Assigning opens the slot picker at slot 0 with pendingAction -1, so
							// the same press does not bind at once.
							slotSpin = true;
							slotPickerOpen = true;
							selectedSlot = 0;
							pendingAction = -1;
							subMenuOpen = false;
							break;
						default :
							break;
					}
					return;
				default :
					break;
			}
		}
	}

	/**
	 * Handles the halt and return-to-menu boxes first, then draws five options and acts on
	 * confirm: save, load, volume, help or a return-to-menu question.
	 */
	private void paintSystemMenu() {
		if (menuOpen && dialogKind == 1 && dialogAction == 11) {
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					closeDialog();
					return;
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					if (dialogYes) {
						GameCanvas.halt();
					}
					closeDialog();
					return;
				default :
					break;
			}
		}
		if (menuOpen && dialogKind == 1 && dialogAction == 12) {
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					closeDialog();
					return;
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					if (dialogYes) {
						returnToMenu();
					}
					closeDialog();
					return;
				default :
					break;
			}
		}
		// The selected option uses the first row of frame 16 and the first column of frame 15,
		// others the second.
		for (int i = 0; i < 5; i++) {
			uiImages.frame(16);
			Draw.drawRegion(uiImages.image, 88, 67 + i * 25, 0, subCursor == i ? 0 : 18, 112, 18, 17);
			uiImages.frame(15);
			Draw.drawRegion(uiImages.image, 88, 67 + i * 25 + 2, subCursor == i ? 0 : 49, i * 13, 49, 13, 17);
		}
		if (menuOpen) {
			return;
		}
		int chosen = -1;
		switch (GameCanvas.lastKeyFrame) {
			case -6 :
			case -5 :
			case Canvas.KEY_NUM5 :
				chosen = subCursor;
				break;
			case -2 :
			case Canvas.KEY_NUM8 :
				subCursor = GameCanvas.nextIndex(subCursor, 5, true);
				break;
			case -1 :
			case Canvas.KEY_NUM2 :
				subCursor = GameCanvas.prevIndex(subCursor, 5, true);
				break;
			default :
				break;
		}
		switch (chosen) {
			// Options 0 and 1 open the save-slot screen in save mode and load mode.
			case 0 :
				slotMenuMode = 1;
				slotCursor = 0;
				pendingAction = -1;
				Game.setState(10);
				return;
			case 1 :
				slotMenuMode = 2;
				slotCursor = 0;
				pendingAction = -1;
				Game.setState(10);
				return;
			case 2 :
				Game.setState(8);
				return;
			case 3 :
				Game.setState(3);
				return;
			case 4 :
				showDialogText(Save.texts[32], true, 12);
				break;
			default :
				break;
		}
	}

	/**
	 * Carried count for a kind: map and shop tables use their counts, others 0.
	 */
	private int itemCount(int kind, int index) {
		switch (kind) {
			case 0 :
				return mapLevels[index];
			case 2 :
				return shopStock[index];
			case 3 :
				return shopCounts[index];
			default :
				return 0;
		}
	}

	/**
	 * Uses one unit; kinds other than 2 and 3 are ignored.
	 */
	public final void consumeItem(int kind, int index) {
		switch (kind) {
			case 2 :
				shopStock[index]--;
				break;
			case 3 :
				shopCounts[index]--;
				return;
			default :
				break;
		}
	}

	public final int getItemCount(int kind, int index) {
		return itemCount(kind, index);
	}

	public final int getIconIndex(int kind, int index) {
		return iconIndex(kind, index);
	}

	/**
	 * Icon numbers run in blocks per kind: 0 at 0, 1 at 7, 2 at 16, 3 at 25, 4 at 31, so kind 2
	 * entry 5 is icon 21; any other kind, including empty slots, gives -1.
	 */
	private static int iconIndex(int kind, int index) {
		switch (kind) {
			case 0 :
				return index + 0;
			case 1 :
				return index + 7;
			case 2 :
				return index + 16;
			case 3 :
				return index + 25;
			case 4 :
				return index + 31;
			default :
				return -1;
		}
	}

	private String itemName(int kind, int index) {
		switch (kind) {
			case 0 :
				return mapNames[index];
			case 1 :
				return itemNames1[index];
			case 2 :
				return shopNames[index];
			case 3 :
				return shopNames2[index];
			case 4 :
				return itemNames4[index];
			default :
				return "";
		}
	}

	private String itemDescription(int kind, int index) {
		switch (kind) {
			case 0 :
				return mapDesc[index];
			case 1 :
				return itemDesc1[index];
			case 2 :
				return shopDesc[index];
			case 3 :
				return shopDesc2[index];
			case 4 :
				return itemDesc4[index];
			default :
				return "";
		}
	}

	/**
	 * Draws the upgrade or purchase list: a scroll thumb, four rows with icons and scrolling
	 * names, an info marquee and the left softkey chosen by mode (0 quick slot, 1 purchase, 2
	 * upgrade). kind 1 reads the fourth table, any other value the first table.
	 */
	private void paintUpgradeList(Graphics graphics, int kind, int mode) {
		graphics.setColor(15320869);
		graphics.drawLine(-2, 160, 178, 160);
		graphics.drawLine(173, 50, 173, 155);
		uiImages.frame(10);
		// Thumb position: cursor 3 of 8 rows gives 50 + 3 * 105 / 7 = 95; a single row stays at
		// 50.
		GameCanvas.graphics.drawImage(uiImages.image, 173,
				50 + (rowKinds.length == 1 ? 0 : subCursor * 105 / (rowKinds.length - 1)), 3);
		int rowY = 50;
		int rowHeight = Math.max(16, 22);
		if (itemIndices.length <= 0) {
			return;
		}
		// Every step below indexes itemIndices[subCursor], so the list must not be empty and the
		// cursor must be in range.
		boolean locked = kind == 1 ? !itemOwned[itemIndices[subCursor]] : !itemLearned[itemIndices[subCursor]];
		String level = kind == 1
				? itemCounts[itemIndices[subCursor]] + "/" + itemMax4[itemIndices[subCursor]]
				: itemLevels[itemIndices[subCursor]] + "/" + itemMax1[itemIndices[subCursor]];
		int ownedValue = kind == 1
				? subCursor >= 0 && subCursor < itemIndices.length
						? itemCounts[itemIndices[subCursor]] * rankBase[itemIndices[subCursor]]
								+ rankLimit[itemIndices[subCursor]]
						: subCursor
				: 100;
		int upgradeValue = kind == 2
				? subCursor >= 0 && subCursor < itemIndices.length
						? (itemLevels[itemIndices[subCursor]] * rankBonus[itemIndices[subCursor]]
								+ rankPrice[itemIndices[subCursor]]) * rankStep[itemIndices[subCursor]]
						: subCursor
				: 100;
		int value = kind == 1 ? ownedValue : kind == 2 ? upgradeValue : 100;
		int leftKey = -1;
		switch (mode) {
			case 0 :
				// Modes 0 and 1 show their softkey only for locked rows; mode 2 only while the row
				// is below its maximum.
				leftKey = locked ? 1 : -1;
				break;
			case 1 :
				leftKey = locked ? 2 : -1;
				break;
			case 2 :
				leftKey = (kind == 1
						? itemCounts[itemIndices[subCursor]] < itemMax4[itemIndices[subCursor]]
						: itemLevels[itemIndices[subCursor]] < itemMax1[itemIndices[subCursor]]) ? 3 : -1;
				break;
			default :
				break;
		}
		String info;
		if (locked) {
			info = Save.texts[33];
		} else {
			// The info text shows the level pair, and the value except for first-table entries 1
			// to 3 in kind 2, where the rank values are zero.
			info = Save.texts[34] + level
					+ (itemIndices[subCursor] >= 1 && itemIndices[subCursor] <= 3 && kind == 2
							? "\uff0c"
							: "\uff0c" + Save.texts[35] + value + Save.texts[36]);
		}
		drawSoftkeys(-2, 50, 180, 150, leftKey, 0);
		for (int row = listScroll; row < rowKinds.length && row < listScroll + 4; row++) {
			drawItemCell(18, rowY + (rowHeight - 22) / 2 + 5, iconIndex(rowKinds[row], itemIndices[row]),
					subCursor == row, 0);
			graphics.setColor(9371635);
			String name = itemName(rowKinds[row], itemIndices[row]);
			int textY = rowY + (rowHeight - 14) / 2 + 5;
			boolean selected = row == subCursor;
			if (nameScroll == -1000) {
				nameScroll = 40;
			}
			int nameWidth = GameCanvas.font.stringWidth(name);
			if (!selected) {
				GameCanvas.graphics.setClip(48, textY, 80, rowHeight);
				GameCanvas.graphics.drawString(name, 48, textY, 20);
			} else {
				// Names wider than 80 pixels scroll 2 pixels per frame from x 88 and restart once
				// their right end passes the left edge at 48.
				if (nameWidth <= 80) {
					GameCanvas.graphics.drawString(name, 48, textY, 20);
				} else {
					// long names scroll inside the 80 px column
					GameCanvas.graphics.setClip(48, textY, 80, rowHeight);
					GameCanvas.graphics.drawString(name, 128 - nameScroll, textY, 20);
					nameScroll += 2;
					if (128 - nameScroll < 48 - nameWidth) {
						nameScroll = 0;
					}
				}
				GameCanvas.graphics.setClip(0, 0, 176, 208);
			}
			if (row == subCursor) {
				// The popup opens at the selected row's text position.
				popupX = 48;
				popupY = rowY + (rowHeight - 14) / 2;
			}
			rowY += rowHeight;
		}
		boolean lockedInfo = info.equals(Save.texts[33]);
		graphics.setColor(9371635);
		drawMarquee(info + (lockedInfo ? "" : itemDescription(rowKinds[subCursor], itemIndices[subCursor])), 18, 173,
				160, 14, true, 17);
		if (!subMenuOpen && !slotPickerOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -2 :
				case Canvas.KEY_NUM8 :
					subCursor = GameCanvas.nextIndex(subCursor, rowKinds.length, true);
					// Keeps the cursor inside the four-row window and restarts both scroll
					// offsets.
					if (subCursor >= listScroll + 4) {
						listScroll = subCursor - 4 + 1;
					}
					if (subCursor < listScroll) {
						listScroll = subCursor;
					}
					marqueeScroll = -1000;
					nameScroll = -1000;
					break;
				case -1 :
				case Canvas.KEY_NUM2 :
					subCursor = GameCanvas.prevIndex(subCursor, rowKinds.length, true);
					if (subCursor >= listScroll + 4) {
						listScroll = subCursor - 4 + 1;
					}
					if (subCursor < listScroll) {
						listScroll = subCursor;
					}
					marqueeScroll = -1000;
					nameScroll = -1000;
					break;
				default :
					break;
			}
		}
		if (4 >= rowKinds.length) {
			return;
		}
	}

	/**
	 * Draws the cell background, an animated highlight when selected, the icon when it lies in 0
	 * to 59, and the count when above 1.
	 */
	private void drawItemCell(int x, int y, int icon, boolean selected, int count) {
		GameCanvas.drawImageClipped(uiImages.frame(56), x, y, 0, 0, 22, 22);
		if (selected) {
			uiImages.frame(57);
			GameCanvas.drawImageClipped(uiImages.image, x, y, iconFrame / 2 * 22, 0, 22, 22);
			iconFrame++;
			iconFrame %= 6;
		}
		if (icon < 60 && icon >= 0) {
			GameCanvas.graphics.drawImage(djImages.frame(icon), x + 11, y + 11, 3);
		}
		if (count > 1) {
			drawNumber(x + 22, y + 21 - 7, count, true, 1);
		}
	}

	/**
	 * Text up to 160 pixels wide is centred; longer text scrolls left 5 pixels per frame from an
	 * offset of 80 and restarts once fully past the left edge. Drawing is clipped to a 160 by 14
	 * strip at y 173.
	 */
	private void drawMarquee(String text, int x, int y, int width, int height, boolean scroll, int anchor) {
		if (marqueeScroll == -1000) {
			marqueeScroll = 80;
		}
		int textWidth = GameCanvas.font.stringWidth(text);
		if (textWidth <= 160) {
			GameCanvas.graphics.setClip(x, 173, 160, 14);
			GameCanvas.graphics.drawString(text, x + 80, 173, 17);
		} else {
			GameCanvas.graphics.setClip(x, 173, 160, 14);
			GameCanvas.graphics.drawString(text, x + 160 - marqueeScroll, 173, 20);
			marqueeScroll += 5;
			if (x + 160 - marqueeScroll < x - textWidth) {
				marqueeScroll = 0;
			}
		}
		GameCanvas.graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Lists the shop's second-table items; confirm opens the purchase panel, where the arrows set
	 * the quantity and a yes/no box (action 10) completes the purchase if coins cover quantity
	 * times unit price.
	 */
	private void paintShop(Graphics graphics) {
		drawHeader(graphics, 88, 0, 11);
		drawPanel(-2, 50, 180, 150);
		drawSoftkeys(-2, 50, 180, 150, 0, 0);
		graphics.setColor(15320869);
		graphics.drawLine(-2, 160, 178, 160);
		int rowY = 50;
		int offset = rowKinds.length == 4 ? 10 : 2;
		for (int row = listScroll; row < rowKinds.length && row < listScroll + 4; row++) {
			// The icon number is 25 plus the item's cost column.
			drawItemCell(8, offset + rowY, 25 + shopCost[itemIndices[row]], subCursor == row, 0);
			graphics.setColor(9371635);
			graphics.drawString(shopNames2[itemIndices[row]], 38, offset + rowY + 4, 20);
			rowY += 22;
		}
		if (!infoOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -2 :
				case Canvas.KEY_NUM8 :
					marqueeScroll = -1000;
					subCursor = GameCanvas.nextIndex(subCursor, rowKinds.length, true);
					if (subCursor >= listScroll + 4) {
						listScroll = subCursor - 4 + 1;
					}
					if (subCursor < listScroll) {
						listScroll = subCursor;
					}
					break;
				case -1 :
				case Canvas.KEY_NUM2 :
					marqueeScroll = -1000;
					subCursor = GameCanvas.prevIndex(subCursor, rowKinds.length, true);
					if (subCursor >= listScroll + 4) {
						listScroll = subCursor - 4 + 1;
					}
					if (subCursor < listScroll) {
						listScroll = subCursor;
					}
					break;
				default :
					break;
			}
			if (4 < rowKinds.length) {
				GameCanvas.graphics.setColor(1611181);
				GameCanvas.graphics.drawLine(158, 56, 158, 132);
				uiImages.frame(41);
				// The scroll thumb appears only for more than four rows: cursor 5 of 9 rows gives
				// 56 + 5 * 76 / 8 = 103.
				GameCanvas.graphics.drawImage(uiImages.image, 158, 56 + subCursor * 76 / (rowKinds.length - 1), 3);
			}
		}
		drawMarquee(itemDescription(rowKinds[subCursor], itemIndices[subCursor]), 8, 173, 160, 14, true, 17);
		uiImages.frame(46);
		graphics.drawImage(uiImages.image, 102, 195, 24);
		drawNumber(94, 195, coins, true, 1);
		uiImages.frame(48);
		graphics.drawImage(uiImages.image, 94 - String.valueOf(coins).length() * 7, 191, 24);
		if (!infoOpen) {
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					Game.setState(6);
					break;
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					// The panel opens at quantity 0; confirming 0 shows a message instead of
					// buying.
					buyCount = 0;
					infoOpen = true;
					return;
				default :
					break;
			}
			return;
		}
		int selected = subCursor;
		drawFrame(38, 54, 100, 100);
		drawItemCell(77, 59, iconIndex(rowKinds[selected], itemIndices[selected]), false, 0);
		graphics.setColor(15320869);
		graphics.drawString(itemName(rowKinds[selected], itemIndices[selected]), 88, 99, 33);
		graphics.drawLine(38, 104, 138, 104);
		graphics.drawString(Save.texts[37], 88, 109, 17);
		drawCountArrows(88, 144, 50);
		drawNumber(81, 141, buyCount, false, 2);
		if (menuOpen && dialogKind == 1 && dialogAction == 10) {
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					closeDialog();
					return;
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					if (dialogYes) {
						closeDialog();
						infoOpen = false;
						// Total is quantity times unit price: 4 at 25 is 100, added to shopCounts
						// and taken from coins when affordable.
						int price = shopValue2[itemIndices[selected]];
						int total = buyCount * price;
						if (buyCount == 0) {
							showDialogEx(Save.texts[49], 20, false);
							break;
						}
						if (coins >= total) {
							shopCounts[itemIndices[selected]] += buyCount;
							coins -= total;
							showDialogEx(Save.texts[50] + coins, 20, false);
							break;
						}
						showDialogEx(Save.texts[48], 20, false);
						return;
					}
					closeDialog();
					break;
				default :
					break;
			}
			return;
		}
		// As in state 21, the held key repeats once GameCanvas.idleFrames reaches 5.
		int key = GameCanvas.idleFrames < 5 ? GameCanvas.lastKeyFrame : GameCanvas.pressedKey;
		switch (key) {
			case -7 :
				closeDialog();
				break;
			case -4 :
			case Canvas.KEY_NUM6 :
				if (!menuOpen) {
					if (buyCount < 99) {
						buyCount++;
					}
					break;
				}
				return;
			case -3 :
			case Canvas.KEY_NUM4 :
				if (!menuOpen) {
					if (buyCount > 1) {
						buyCount--;
					}
					break;
				}
				return;
			default :
				break;
		}
		switch (GameCanvas.lastKeyFrame) {
			case -7 :
				infoOpen = false;
				break;
			case -6 :
			case -5 :
			case Canvas.KEY_NUM5 :
				showDialogText(Save.texts[38], true, 10);
				return;
			default :
				break;
		}
	}

	/**
	 * Draws the two halves of frame 3 at x 63 and 113 around y 144, each moving up to 2 pixels as
	 * dotAnim counts.
	 */
	private void drawCountArrows(int x, int y, int width) {
		uiImages.frame(3);
		int halfWidth = uiImages.image.getWidth() / 2;
		int height = uiImages.image.getHeight();
		GameCanvas.drawImageClipped(uiImages.image, 63 - dotAnim / 2 % 3, 144 - height / 2, 0, 0, halfWidth, height);
		GameCanvas.drawImageClipped(uiImages.image, 113 - halfWidth + dotAnim / 2 % 3, 144 - height / 2, halfWidth, 0,
				halfWidth, height);
		dotAnim++;
	}

	/**
	 * Clamps the preselected index into the label range and clears the portrait offset and
	 * mirroring.
	 */
	public final void setChoices(String[] labels, int selected) {
		choiceLabels = labels;
		choiceIdx = selected;
		if (choiceIdx < 0) {
			choiceIdx = 0;
		}
		if (choiceIdx >= labels.length) {
			choiceIdx = labels.length - 1;
		}
		rowIndex = 0;
		rowFlag = false;
	}

	/**
	 * Shows two choices under the portrait; the first choice opens the screen for Save.choiceType
	 * (0 to 5) and the second runs events 18 to 22 or, for type 5, opens the save screen.
	 */
	private void paintChoice(Graphics graphics) {
		drawPortrait(6, 153);
		drawPanel(6, 164, 164, 32);
		for (int i = 0; i < 2; i++) {
			if (i == choiceIdx) {
				uiImages.frame(58);
				GameCanvas.graphics.drawImage(uiImages.image,
						88 - GameCanvas.font.stringWidth(choiceLabels[i]) / 2 - 10, 165 + i * 15 + 7, 10);
				GameCanvas.drawImageFlipX(uiImages.image, 88 + GameCanvas.font.stringWidth(choiceLabels[i]) / 2 + 10,
						165 + i * 15 + 7, 6);
			}
			graphics.setColor(choiceIdx == i ? 16745992 : 16777215);
			graphics.drawString(choiceLabels[i], 88, 165 + i * 15, 17);
		}
		switch (GameCanvas.lastKeyFrame) {
			case -7 :
				game.closeChoice();
				return;
			case -6 :
			case -5 :
			case Canvas.KEY_NUM5 :
				// Types 0 to 3 open states 12 or 13 with subMode 2 (first table) or 1 (fourth
				// table); type 4 opens the key shop, type 5 restores health and energy in full.
				if (choiceIdx == 0) {
					switch (Save.choiceType) {
						case 0 :
							listScroll = 0;
							subMode = 2;
							Game.setState(12);
							game.closeChoice();
							break;
						case 1 :
							listScroll = 0;
							subMode = 1;
							Game.setState(12);
							game.closeChoice();
							break;
						case 2 :
							listScroll = 0;
							subMode = 2;
							Game.setState(13);
							game.closeChoice();
							break;
						case 3 :
							listScroll = 0;
							subMode = 1;
							Game.setState(13);
							game.closeChoice();
							break;
						case 4 :
							game.closeChoice();
							Game.setState(21);
							break;
						case 5 :
							closeDialog();
							showDialogEx(Save.texts[39], 15, false);
							EnemyStats.energy = EnemyStats.maxEnergy;
							EnemyStats.health = EnemyStats.maxHealth;
							break;
						default :
							break;
					}
					return;
				}
				switch (Save.choiceType) {
					case 0 :
						game.closeChoice();
						game.runEvent(18, true);
						return;
					case 1 :
						game.closeChoice();
						game.runEvent(19, true);
						return;
					case 2 :
						game.closeChoice();
						game.runEvent(20, true);
						return;
					case 3 :
						game.closeChoice();
						game.runEvent(21, true);
						return;
					case 4 :
						game.closeChoice();
						game.runEvent(22, true);
						break;
					case 5 :
						closeDialog();
						game.closeChoice();
						slotMenuMode = 1;
						slotCursor = 0;
						pendingAction = -1;
						Game.setState(10);
						return;
					default :
						break;
				}
				break;
			case -2 :
			case Canvas.KEY_NUM8 :
				choiceIdx = GameCanvas.nextIndex(choiceIdx, 2, true);
				return;
			case -1 :
			case Canvas.KEY_NUM2 :
				choiceIdx = GameCanvas.prevIndex(choiceIdx, 2, true);
				return;
			default :
				break;
		}
	}

	public final ImageSet getIconSet(int kind, int index) {
		return null;
	}

	/**
	 * Draws the in-game HUD: stage title, corner pieces, health and energy bars, bonus countdowns
	 * and, outside stages 3 and 11, the quick slots.
	 */
	public final void paintHud(Graphics graphics, boolean full) {
		Draw.fillTranslucent(0, 0, 176, 20, 0, 40);
		uiImages.frame(14);
		// The stage title is a 13-pixel row of frame 14 chosen by StageTable.getStageLevel.
		Draw.drawRegion(uiImages.image, 88, 3, 0, 13 * StageTable.getStageLevel(), 90, 13, 17);
		GameCanvas.drawImage(uiImages.frame(11), 0, 208 - (uiImages.frame(11).getHeight() >> 1) - 5, 2);
		GameCanvas.drawImage(uiImages.frame(11), 176 - uiImages.frame(11).getWidth(),
				208 - (uiImages.frame(11).getHeight() >> 1) - 5, 0);
		GameCanvas.drawImage(uiImages.frame(55), 176 - uiImages.frame(55).getWidth(), 0, 2);
		GameCanvas.drawImage(uiImages.frame(55), 0, 0, 0);
		int top = uiImages.frame(55).getHeight();
		uiImages.frame(17);
		graphics.drawImage(uiImages.image, 0, top, 20);
		// Fade step 0 to 90, repeating every 10 idle frames, that pulses the bonus icons.
		int fadeStep = GameCanvas.idleFrames % 10 * 10;
		for (int i = 0; i < 3; i++) {
			int rowY = top + i * 20;
			if (bonusTimers[i] > 0) {
				// The shown number is frames left divided by 10, so 500 reads 50.
				int remaining = bonusTimers[i] / 10;
				if (djImages == null) {
					loadIconImages();
				}
				djImages.frameFaded(i + 20, (byte) -1, fadeStep);
				int width = djImages.image.getWidth();
				GameCanvas.drawImage(djImages.image, 136, rowY, 0);
				uiImages.frame(31);
				drawNumber(width + 136 + 2, rowY + 5, remaining, false, 1);
				if (Game.state == 6) {
					bonusTimers[i]--;
				}
			}
		}
		graphics.setColor(0);
		// The black strips cover the missing bar length as on the status tab, measured from x 4.
		graphics.fillRect(4 + EnemyStats.health * 52 / EnemyStats.maxHealth, top + 2,
				(EnemyStats.maxHealth - EnemyStats.health) * 52 / EnemyStats.maxHealth, 4);
		graphics.setColor(0);
		graphics.fillRect(4 + EnemyStats.energy * 45 / EnemyStats.maxEnergy, top + 10,
				(EnemyStats.maxEnergy - EnemyStats.energy) * 45 / EnemyStats.maxEnergy, 4);
		graphics.setColor(0);
		graphics.fillRect(0, 203, 176, 4);
		graphics.setColor(65280);
		graphics.drawRect(0, 203, 176, 4);
		uiImages.frame(29);
		graphics.drawImage(uiImages.image, 0, 208, 36);
		if (GameConfig.currentStage != 3 && GameConfig.currentStage != 11 && !Backdrop.busy) {
			drawQuickSlots(13, 208 - uiImages.frame(54).getHeight() - 5, selectedSlot, true);
			return;
		}
	}

	/**
	 * Draws five quick slots 30 pixels apart with icons and counts; with animate set, the
	 * highlight over the selected slot cycles four cells while slotSpin is true and rests on cell
	 * 10 otherwise.
	 */
	private void drawQuickSlots(int x, int y, int selected, boolean animate) {
		if (!animate) {
			GameCanvas.drawImageClipped(uiImages.frame(54), selected * 30 + 13, y,
					36 * (animate ? slotPhase++ % 4 : 0), 0, 36, 28);
		}
		for (int i = 0; i < 5; i++) {
			uiImages.frame(54);
			GameCanvas.drawImageClipped(uiImages.image, i * 30 + 13, y, 0, 0, 36, 28);
			GameCanvas.drawImageClipped(uiImages.frame(4), 13 + i * 30 + 28, y + 21, i * 5, 0, 5, 5);
			int icon = iconIndex(slotTypes[i], slotIndices[i]);
			int count = itemCount(slotTypes[i], slotIndices[i]);
			int iconY = y + 3;
			int iconX = i * 30 + 13 + 4;
			if (icon < 60 && icon >= 0) {
				// If the icon set is not loaded yet, it is loaded and that slot's icon and count
				// are skipped this frame.
				if (djImages == null) {
					loadIconImages();
					continue;
				}
				GameCanvas.graphics.drawImage(djImages.frame(icon), iconX + 11, iconY + 11, 3);
			}
			if (count > 1) {
				drawNumber(iconX + 22, iconY + 21 - 7, count, true, 1);
			}
		}
		if (animate) {
			// A spin ends after its eleventh frame, when slotPhase passes 10.
			if (slotPhase > 10) {
				slotPhase = 0;
				slotSpin = false;
			}
			GameCanvas.drawImageClipped(uiImages.frame(54), selected * 30 + 13, y,
					36 * (slotSpin ? animate ? slotPhase++ % 4 : 0 : 10), 0, 36, 28);
		}
	}

	/**
	 * While open, left and right move the picker cursor and confirm binds the highlighted grid or
	 * list item to the selected slot; back closes it and sets selectedSlot to 10.
	 */
	private void paintSlotPicker(Graphics graphics) {
		if (slotPickerOpen) {
			slotSpin = true;
			drawFrame(5, 99, 165, 38);
			drawQuickSlots(13, 104, selectedSlot, true);
			switch (GameCanvas.lastKeyFrame) {
				case -7 :
					slotPickerOpen = false;
					selectedSlot = 10;
					subMenuOpen = false;
					pendingAction = -1;
					break;
				case -6 :
				case -5 :
				case Canvas.KEY_NUM5 :
					// Only a press with pendingAction 20 binds; the press that opened the picker
					// sets it, so binding needs a second press.
					if (pendingAction == 20) {
						int slot = selectedSlot;
						int kind = rowKinds[subCursor];
						int index = itemIndices[subCursor];
						// selectedSlot 10 or any value beyond the five slots binds nothing.
						if (slot < slotTypes.length) {
							// an item sits in one quick slot at most
							for (int i = 0; i < slotTypes.length; i++) {
								if (slotTypes[i] == kind && slotIndices[i] == index) {
									slotTypes[i] = -1;
									slotIndices[i] = -1;
								}
							}
							slotTypes[slot] = kind;
							slotIndices[slot] = index;
						}
						subMenuOpen = false;
						slotPickerOpen = false;
					}
					pendingAction = 20;
					return;
				case -4 :
				case Canvas.KEY_NUM6 :
					selectedSlot = GameCanvas.nextIndex(selectedSlot, 5, true);
					return;
				case -3 :
				case Canvas.KEY_NUM4 :
					selectedSlot = GameCanvas.prevIndex(selectedSlot, 5, true);
					return;
				default :
					break;
			}
		}
	}

	/**
	 * Subtracts without going below 0: 5 - 8 gives 0.
	 */
	public static int subtractClamped(int value, int amount) {
		int result = value - amount;
		if (result < 0) {
			result = 0;
		}
		return result;
	}

	/**
	 * Adds without going above max: 90 + 20 with max 100 gives 100.
	 */
	public static int addClamped(int value, int amount, int max) {
		int result = value + amount;
		if (result > max) {
			result = max;
		}
		return result;
	}

	/**
	 * Applies a quick-slot item by icon number: icons 20 to 22 start bonus timers and 25 to 30
	 * restore health or energy, all returning false; icons 8 to 15 return true only when energy
	 * exceeds their threshold, and icon 7 always returns false.
	 */
	public static boolean useEffect(int icon) {
		switch (icon) {
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
				// Energy thresholds: icon 8 needs over 20, 9 over 8, 10 and 11 over 10, 12 over
				// 15, 13 over 20, 14 over 25, 15 over 30; icon 9 also needs no other active item
				// and Save.isLocked() false.
				if (icon == 8) {
					if (EnemyStats.energy > 20) {
						return true;
					}
					break;
				}
				if (icon == 9) {
					if (EnemyStats.energy > 8 && (Progress.activeItem == -1 || Progress.activeItem == 0)) {
						if (Save.isLocked()) {
							return false;
						}
						return true;
					}
					break;
				}
				if (icon == 10) {
					if (EnemyStats.energy > 10) {
						return true;
					}
					break;
				}
				if (icon == 11) {
					if (EnemyStats.energy > 10) {
						return true;
					}
					break;
				}
				if (icon == 12) {
					if (EnemyStats.energy > 15) {
						return true;
					}
					break;
				}
				if (icon == 13) {
					if (EnemyStats.energy > 20) {
						return true;
					}
					break;
				}
				if (icon == 14) {
					if (EnemyStats.energy > 25) {
						return true;
					}
					break;
				}
				if (icon == 15 && EnemyStats.energy > 30) {
					return true;
				}
				break;
			case 20 :
				bonusTimers[0] = bonusDuration;
				break;
			case 21 :
				bonusTimers[1] = bonusDuration;
				break;
			case 22 :
				bonusTimers[2] = bonusDuration;
				break;
			case 25 :
				EnemyStats.health = addClamped(EnemyStats.health, EnemyStats.maxHealth * 20 / 100, EnemyStats.maxHealth);
				break;
			case 26 :
				EnemyStats.health = addClamped(EnemyStats.health, EnemyStats.maxHealth * 40 / 100, EnemyStats.maxHealth);
				break;
			case 27 :
				EnemyStats.health = addClamped(EnemyStats.health, EnemyStats.maxHealth * 80 / 100, EnemyStats.maxHealth);
				break;
			case 28 :
				EnemyStats.energy = addClamped(EnemyStats.energy, EnemyStats.maxEnergy * 50 / 100, EnemyStats.maxEnergy);
				break;
			case 29 :
				EnemyStats.energy = addClamped(EnemyStats.energy, EnemyStats.maxEnergy * 75 / 100, EnemyStats.maxEnergy);
				break;
			case 30 :
				EnemyStats.energy = addClamped(EnemyStats.energy, EnemyStats.maxEnergy * 100 / 100, EnemyStats.maxEnergy);
				break;
			default :
				break;
		}
		return false;
	}

	/**
	 * Does nothing while music is off; loads two clips on first use. Index 0 plays the first clip
	 * and every other index plays the second.
	 */
	public static void playSound(int index) {
		if (!GameConfig.musicEnabled) {
			return;
		}
		if (soundClips == null) {
			soundClips = new SoundClip[2];
			soundClips[0] = Game.loadSound(soundNames[0]);
			soundClips[1] = Game.loadSound(soundNames[5]);
		}
		switch (index) {
			case 0 :
				GameCanvas.playSound(soundClips[0]);
				return;
			default :
				GameCanvas.playSound(soundClips[1]);
				return;
		}
	}

	/**
	 * Going from silence to sound restarts the first clip; going to 0 stops playback; a change
	 * between two audible levels stops and restarts at the new volume.
	 */
	private void onVolumeChanged(int oldVolume, int newVolume) {
		if (oldVolume == 0 && newVolume > 0) {
			GameCanvas.volume = volumeLevels[soundIndex];
			playSound(0);
			return;
		}
		if (newVolume == 0) {
			GameCanvas.stopSound();
			GameCanvas.volume = 0;
			return;
		}
		GameCanvas.stopSound();
		GameCanvas.volume = volumeLevels[soundIndex];
		playSound(0);
	}

	/**
	 * Outside the title screen (subState 0 or 2) the index depends on the stage: 3 and 11 use 3
	 * and 4, a fixed set of stages uses 6, others bgmIds[0]; through playSound all of these play
	 * the second clip.
	 */
	private void playStateMusic() {
		if (!GameConfig.musicEnabled) {
			return;
		}
		if (Game.subState != 2 && Game.subState != 0) {
			if (GameConfig.currentStage == 3) {
				playSound(3);
				return;
			}
			if (GameConfig.currentStage == 11) {
				playSound(4);
				return;
			}
			if (GameConfig.currentStage != 10 && GameConfig.currentStage != 2 && GameConfig.currentStage != 23 && GameConfig.currentStage != 28
					&& GameConfig.currentStage != 47 && GameConfig.currentStage != 83) {
				playSound(bgmIds[0]);
				return;
			}
			playSound(6);
			return;
		}
		playSound(0);
	}

	/**
	 * Restores one slot into the shared fields, using the same addresses and interleaving as the
	 * save code. The array loops take their lengths from the loaded tables, so loadTable must have
	 * recreated them since the last new game.
	 */
	private void loadSlot(int slot) {
		soundIndex = GameCanvas.readBits(1761, slot);
		// No item is active after loading.
		Progress.activeItem = -1;
		Progress.signal = GameCanvas.readBits(369, slot);
		coins = GameCanvas.readBits(420, slot);
		GameConfig.currentStage = GameCanvas.readBits(1905, slot);
		Save.step = GameCanvas.readBits(1953, slot);
		Save.stepState = GameCanvas.readBits(2001, slot);
		Save.stepExtra = GameCanvas.readBits(2049, slot);
		EnemyStats.level = GameCanvas.readBits(2097, slot);
		EnemyStats.health = GameCanvas.readBits(2148, slot);
		EnemyStats.energy = GameCanvas.readBits(2340, slot);
		EnemyStats.experience = GameCanvas.readBits(2532, slot);
		EnemyStats.power = GameCanvas.readBits(2724, slot);
		EnemyStats.guard = GameCanvas.readBits(2916, slot);
		EnemyStats.swim = GameCanvas.readBits(3108, slot);
		EnemyStats.dive = GameCanvas.readBits(3300, slot);
		EnemyStats.luck = GameCanvas.readBits(3492, slot);
		// As in the wipe code, the hotbar is cleared only when slotMenuMode is 0, which is the
		// main-menu entry.
		for (int i = 0; slotMenuMode == 0 && i < 5; i++) {
			game.hotbar.clearSlot(i);
		}
		for (int i = 0; i < itemLearned.length; i++) {
			itemLearned[i] = GameCanvas.readBits(3969, i * 3 + slot) != 0;
		}
		for (int i = 0; i < itemLevels.length; i++) {
			itemLevels[i] = GameCanvas.readBits(4401, i * 3 + slot);
		}
		for (int i = 0; i < itemForSale.length; i++) {
			itemForSale[i] = GameCanvas.readBits(4833, i * 3 + slot) != 0;
		}
		for (int i = 0; i < itemOwned.length; i++) {
			itemOwned[i] = GameCanvas.readBits(5265, i * 3 + slot) != 0;
		}
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = GameCanvas.readBits(5553, i * 3 + slot);
		}
		for (int i = 0; i < shopCounts.length; i++) {
			shopCounts[i] = GameCanvas.readBits(5844, i * 3 + slot);
		}
		for (int i = 0; i < shopStock.length; i++) {
			shopStock[i] = GameCanvas.readBits(6996, i * 3 + slot);
		}
		for (int i = 0; i < mapLevels.length; i++) {
			mapLevels[i] = GameCanvas.readBits(8724, i * 3 + slot);
		}
		for (int i = 0; i < slotIndices.length; i++) {
			slotIndices[i] = GameCanvas.readBits(11028, i * 3 + slot);
		}
		for (int i = 0; i < slotTypes.length; i++) {
			slotTypes[i] = GameCanvas.readBits(10068, i * 3 + slot);
		}
		for (int i = 0; i < Progress.questState.length; i++) {
			Progress.questState[i] = GameCanvas.readBits(11988, i * 3 + slot);
		}
		for (int i = 0; i < Progress.questCount.length; i++) {
			Progress.questCount[i] = GameCanvas.readBits(12756, i * 3 + slot);
		}
		for (int i = 0; i < mapUnlocked.length; i++) {
			// Only a stored 1 unlocks a map; the -1 written for locked maps and wiped slots leaves
			// it locked.
			mapUnlocked[i] = GameCanvas.readBits(13524, i * 3 + slot) == 1;
		}
		playSound(16);
	}

	/**
	 * An empty slot does nothing; any bound slot starts the highlight spin, and a confirmed
	 * first-table skill plays a clip and, outside stages 3 and 11, marks item 0 active and sets
	 * skillUsed.
	 */
	public static void useSlot(int slot, boolean confirmed) {
		if (slotTypes[slot] != -1) {
			slotSpin = true;
			if (slotTypes[slot] == 1 && confirmed) {
				playSound(15);
				if (GameConfig.currentStage == 3 || GameConfig.currentStage == 11) {
					return;
				}
				Progress.activeItem = 0;
				if (Progress.mode == 2) {
					Progress.triggered = true;
				}
				skillUsed = true;
			}
		}
	}

	/**
	 * Draws the closing card: black screen, frame 24 in the bottom-left corner and the end text.
	 */
	public final void paintEnd() {
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, 176, 208);
		GameCanvas.graphics.setColor(-1);
		String text = "~ \u5267\u7ec8 ~";
		uiImages.frame(24);
		GameCanvas.graphics.drawImage(uiImages.image, 0, 208, 36);
		// As in the grid name, (176 - width) >> 1 centres the text horizontally.
		GameCanvas.graphics.drawString(text, 176 - GameCanvas.font.stringWidth(text) >> 1, 104, 20);
	}
}
