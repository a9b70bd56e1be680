/*
 * Sets up and draws the game screen. The constructor reads a device code that picks the
 * text-wrapping style and fills fixed ordering and colour tables. initGame reads the canvas size
 * to compute layout, builds an 8x8 grid of tiles and cells, and loads or seeds persistent values
 * in a key-value store. A box transition grows and shrinks over successive paint calls:
 * startTransition sets shared static fields and flags, and drawTransition advances them on each
 * call. wrapText breaks text into lines by measured pixel width, word by word or character by
 * character.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Most state here is filled by the constructor and initGame. The trans* fields are static, so they
 * are shared by every instance.
 *
 * Canvas that holds the whole game's display state as fields; `paintScreen` reads nearly all of
 * them and writes back the animation counters.
 */
public final class GameCanvas extends BaseCanvas implements CommandListener {
    private String version = "R_1_0_2";
    
    private String buildStamp = "b200705241800";
    
    // record store name and keys
    /**
     * gameId names the record store that updateCascade hands to BaseCanvas.saveStore.
     */
    private String gameId = "MOLLYWNDRLND";
    /**
     * Store key of the high-score string: a leading flag field, then five ';'-separated entries of
     * three name characters, a colon and a score.
     *
     * scoresKey is the key uploadScore reads the player record from; bonusesKey is the key
     * layoutData is saved under.
     */
    private String scoresKey = "1";
    /**
     * Store key under which bestStage is saved as a decimal string.
     */
    private String bestKey = "2";
    private String bonusesKey = "3";
    /**
     * Store key of the value that prefills the phone-number code field on both forms.
     */
    private String phoneKey = "4";
    
    private MIDlet midlet;
    
    /**
     * Filled in initGame from BaseCanvas.loadStore(gameId). initGame treats an empty string from
     * get as a missing entry and writes a default for it.
     */
    private AppCore store;
    /**
     * Built only when Config2.source is set. A failed load leaves it null, so any use must allow
     * for null.
     */
    private AppCore dedication;
    
    /**
     * Parsed from the bestKey entry. It keeps its default 0 on the run that first creates that
     * entry.
     *
     * Compared with stageCount in loadImages: below 40, the bonus image is loaded; otherwise
     * bonusImage stays null.
     *
     * Compared as `bestStage / groupSize` against carousel page numbers on menu page 11. Any neighbour
     * page above that quotient gets a striped overlay. For example, with `bestStage` 13 and `groupSize`
     * 8 the quotient is 1, so pages 2 to 4 are overlaid.
     *
     * Highest stage index reached so far; updateBestStage only raises it, and stops once it reaches
     * stageCount.
     */
    private int bestStage;
    
    private String deviceCode;
    
    //GAME DATA
    /**
     * groupSize is both the number of bigButtons walked in layoutBoard and the modulus applied to
     * slot numbers and bestStage; ballDropStep is the per-frame drop of cursorPixelY, and shuffleFrames
     * reloads animCounter in state 21.
     *
     * `groupSize` divides `stageIndex` into the "row-column" label and sets how many `bigButtons`
     * screen 5 draws. `stageCount` chooses the end-screen message. `boardColumns` is the board width
     * in cells.
     *
     * Number of level buttons per page; handleNavigation splits them into two rows of groupSize >> 1
     * each.
     *
     * Stages per group: selectedStage runs 0..7 inside a group, and stageIndex / groupSize gives the group
     * index.
     */
    private int groupSize = 8;
    /**
     * Total stage count: 40 stages in groups of 8 give group indexes 0..4, which is why several
     * checks compare groupIndex with stageCount / groupSize - 1 = 4.
     */
    private int stageCount = 40;
    /**
     * Cells per board row; fillBoard turns a flat index into a row and column with it, so sprites
     * must hold rows times boardColumns entries.
     *
     * Board width in cells, and the row count that subState2 2 gives to boardRows.
     *
     * boardColumns and boardRows bound every board loop, so cells must be at least boardRows by
     * boardColumns.
     */
    private int boardColumns = 8;
    
    private int gridRows = 8;
    /**
     * Board row count given to boardRows when a level is started from the level select.
     */
    private int defaultRows = 6;
    /**
     * cellSize and defaultRows give barY = 20 + 20 * 6 = 140 in initGame, and boardColumns * cellSize
     * = 160 is the board width used for horizontal centering.
     *
     * Pixel pitch of one board cell; fillBoard places each sprite at column times cellSize and row times cellSize.
     *
     * Pixel sizes and timings. `cellSize` is the board cell edge. `tickDelay` (60) and `idleStepDelay`
     * (100) are the millisecond gaps between animation ticks and idle-scene steps. `bannerWidth` and
     * `bannerHeight` are the width and height of carousel banners. `flagWidth` and `flagHeight` are a
     * flag cell's width and height in `flagImage`. `smallEnemyCount` is the enemy count used on levels 1
     * and 2.
     *
     * Pixel size of one board cell; a sprite rests at (column * cellSize, row * cellSize).
     */
    private int cellSize = 20;
    
    private int iconSize = 16;
    private int cellHeight = 20;
    private int tickDelay = 60;
    private int idleStepDelay = 100;
    private int shuffleFrames = 7;
    /**
     * Side length of a big button, which is also the step between the source frames picked in
     * loadImages.
     */
    private int buttonSize = 38;
    private int arrowSize = 15;
    
    /**
     * Used as a band width in initGame. On a 176-pixel-wide screen, leftColumnX = ((176 - 131) >>
     * 1) + 48 = 70 and columnWidth = ((176 + 131) >> 1) - 70 = 83.
     *
     * Together with bannerHeight this sizes bannerPixels to 131 * 32 = 4192 ints.
     */
    private int bannerWidth = 131;
    
    private int bannerHeight = 32;
    
    private int flagHeight = 40;
    private int flagWidth = 45;
    private int flagTrim = 14;
    private int ballDropStep = 4;
    /**
     * Levels 1 and 2 reset only this many of the 40 enemy slots; the remaining slots keep their
     * earlier settings.
     */
    private int smallEnemyCount = 8;
    private int buttonWidth = 95;

    
    /**
     * The constructor starts this at 20, a value outside the HINT_NONE..HINT_SHUFFLE constants declared
     * below.
     *
     * `screenState` selects the branch of `paintScreen`. `subState2` selects the page when
     * `screenState` is 19, and `subState` picks the label on screen 15.
     *
     * Current screen or phase; handleKeyInput, handleNavigation, animateMove and
     * updateFallingTiles hand control to each other by setting it.
     */
    public byte screenState;
    /**
     * Screen saved by checkState for restorePreviousState, which resets it to -1 after use.
     */
    public byte previousState;
    
    public byte subState;
    public byte subState2;
        
    /**
     * These values are stored in hintKind, not screenState, and select which message and ball
     * frame the hint sequence in update shows.
     *
     * When `hintKind` equals this value, the idle scene animates and the ball bobs by `comboTicks`.
     */
    public static byte HINT_NONE = 0, HINT_BONUS=1, HINT_COMBO=2, HINT_SHUFFLE=3;

    public byte hintKind;
    public static byte ACTION_NONE = 0, ACTION_ONE=1, ACTION_TWO=2, ACTION_THREE=3, ACTION_FOUR=4, ACTION_SIX=6;
    
    public byte hintMessage;
    
    /**
     * Time of the last idle-scene step; a new step runs only once `now` is more than `idleStepDelay` ms
     * past it.
     */
    private long lastMoveTime=0;
    
    /**
     * Sequence of frame numbers; `frameCounter` walks it cyclically to animate `leftPanel` and the
     * bonus sprites.
     */
    private int[] frameIndexMap;
    private int frameCounter;
    
    //GAME LOGIC
    /**
     * The two values an enemy's `state` takes: 0 waits for a random spawn, 1 moves each frame.
     */
    private byte ACTIVE=1, INACTIVE=0;
    
    /**
     * mode equals modeNone for the timed game with no goal; the other values choose which counters
     * state 11 compares to decide that the goal is met.
     *
     * `modeNone` (-1) switches the board into a mode with no timer: the bar shows `bonusTotal`
     * progress and the overlay lists `labels`. Modes 0 to 3 each choose a different bottom HUD
     * counter.
     */
    private static int modeNone = -1;
    private static int MODE_ZERO = 0;
    /**
     * In this mode fillBoard counts every non-empty cell toward flashCount, not only solid ones.
     */
    private static int MODE_ONE = 1;
    private static int MODE_TWO = 2;
    private static int MODE_THREE = 3;
    /**
     * Level type parsed from the first digit of a level entry, or modeNone for the tutorial
     * layout.
     */
    private int mode;
    
    // swap directions
    private int dirNone = -1;
    private int SWAP_UP =0;
    private int SWAP_DOWN = 1;
    private int SWAP_LEFT = 2;
    private int SWAP_RIGHT = 3;
    // pending key actions
    /**
     * Written to pendingKey after each handler so a held or repeated frame does not act on the same
     * key twice.
     */
    private int NO_KEY = -1;
    
    /**
     * Key codes compared with pendingKey; they also serve as small index constants elsewhere.
     */
    private int keyLeft = 0;
    private int keyRight = 1;
    private int keyUp = 2;
    private int keyDown = 3;
    /**
     * When `pendingKey` equals this value, `cursorFrame` stops cycling, so `Tile.EFFECT_BLAST` faces hold their
     * frame.
     */
    private int keyFire = 4;
    private int keyBack = 5;
    
    /**
     * Passed to addPoints once for each direction that forms a run of three or more; effectPoints
     * is passed once for each row or column effect that fires.
     */
    private int runPoints = 15;
    private int effectPoints = 30;
    /**
     * Amount passed to addPoints after a successful clear in modes modeNone and MODE_ZERO.
     */
    private int clearPoints = 75;
    // level button states: locked, open, selected
    private int BUTTON_LOCKED = 0;
    private int BUTTON_OPEN = 1;
    private int BUTTON_SELECTED = 2;
    
    /**
     * Marks a slot or bonus panel that holds no bonus; layoutBoard resets every slot and panel to
     * it before applying the level data.
     *
     * Sprite `state` value for which the scene sprites are drawn; on `bigButtons`, any other value
     * adds a coin marker.
     *
     * Compared with bigButtons[selectedStage].state in updateCascade.
     */
    private static int EMPTY = -1;
    
    /**
     * These equal the slot index r used in layoutBoard, so each panel's state matches the
     * bigButtons state that later clears it.
     */
    private static int FIRST_BONUS = 0;
    private static int SECOND_BONUS = 1;
    private static int THIRD_BONUS = 2;
        
    /**
     * Number of tile colours fillBoard chooses from, and the length of faceImages; at most two
     * values are ever excluded in the colour retry loop, so it needs at least three to finish.
     *
     * `colorCount` is how many frames `cursorFrame` cycles through (0 to `colorCount`-1);
     * `colorDark` fills the timer bar.
     */
    private int colorCount = 5;
    
    /**
     * Direction of the swap in progress, holding one of SWAP_UP, SWAP_DOWN, SWAP_LEFT or
     * SWAP_RIGHT, or dirNone when there is none.
     *
     * Direction code of a pending neighbour swap, or -1 (dirNone) when none is pending: 0 up, 1
     * down, 2 left, 3 right.
     */
    private int swapDirection = -1;

    private int colorDark = 0xFE3464;
    private int colorLight = 0xFFB4E2;
    
    /**
     * Both grids are created in initGame. sprites holds one Tile per cell at index row * 8 + col,
     * so indexes run from 0 to 63.
     *
     * cells is indexed [row][col], while sprites is flat with index row * boardColumns + col.
     *
     * Board indexed `[row][col]`, `boardRows` by `boardColumns`. Cells in state `Cell.EMPTY` are skipped in
     * every pass, and `tile` points into `sprites`.
     *
     * Board indexed [row][column]; each cell holds a tile index (Cell.tile) into sprites instead of a tile of
     * its own, so a swap only exchanges two indices.
     */
    public Cell[][] cells;
    /**
     * Per-piece drawing data. `x` and `y` are pixel offsets from the board origin,
     * independent of the cell's grid position, and `effect` picks the special renderings.
     */
    public Tile[] sprites;
    /**
     * Empty while an upload is in progress; any other text replaces the animated "Uploading" line
     * and adds the help label.
     */
    public String errorText = "";
    /**
     * Holds the most recent request; each submit replaces it with a new started NetworkRequest.
     */
    private NetworkRequest request;
    
    /**
     * Pending action from handleKeyInput, holding one of the key constants or NO_KEY;
     * handleNavigation resets it to NO_KEY after acting, so each press is handled once.
     */
    private int pendingKey;
    /**
     * `cursorVisible` paints the cursor cell red when that cell is in `Cell.NORMAL`. `soundOn` swaps the
     * source rows of the two toggle buttons. `busy` halts enemies and draws the transition overlay.
     *
     * False while the cursor moves freely; true once a tile has been picked with fire, so
     * direction keys then choose a neighbour to swap with.
     */
    private boolean cursorVisible = false;


    private boolean soundOn = false;
    
    /**
     * Set when an end-of-level transition starts; blocks board input and cleared again by
     * processMoveKey.
     */
    private boolean busy;
    
    /**
     * `originX` and `boardTop` are the board's left x and top y. `pageTop` and `pageBottom` bound the
     * middle band used by menu and scene screens.
     */
    private int originX;
    private int boardTop;
    
    /** The y-coord where the drawing area of the pages starts. */
    private int pageTop ;
    /** The y-coord where the drawing area of the pages ends. */
    private int pageBottom;
    /**
     * `leftColumnX` and `columnWidth` place the carousel title column. `gridY` is the gap added to
     * `bannerHeight` to get the pitch between carousel rows.
     */
    private int leftColumnX;
    private int gridY;
    private int columnWidth;
    /**
     * `barY` is the lower bound of spawn heights on levels 1 and 2 and the y of the blinking
     * name-screen choice. `lineSpacing` is the row pitch of the high-score list.
     */
    private int barY;
    private int lineSpacing;
    private int labelWidth;
    
    /**
     * `stageIndex` is the current level number: `/groupSize` and `%groupSize` form the "row-column"
     * label, and ranges of it select bonus animations and intro texts. `cursorX` and `cursorY` are
     * the cursor cell; `selectedStage` picks the `bigButtons` entry whose coin is shown.
     */
    private int stageIndex;
    private int selectedStage;
    
    /**
     * Number of playable rows: resetBoard fills rows below it and voids the rest, and the falling
     * and randomizing loops stop at it.
     */
    private int boardRows;
    
    /** The width of the game canvas. */
    private int screenWidth;
    private int screenHeight;
    /**
     * Column and row of the selected cell, used as cells[cursorY][cursorX].
     */
    private int cursorX, cursorY;
    
    /**
     * Row (targetY) and column (targetX) of the cell being swapped with, used as
     * cells[targetY][targetX].
     */
    private int targetX, targetY;
    /**
     * Sprite indices of the two tiles being swapped: pickedTile moves to the target cell, targetTile moves to
     * the cursor cell.
     */
    private int pickedTile, targetTile;
    
	private boolean swappingBack = false;
    /**
     * Pixels moved per frame by swap and fall animations; startLevel raises it to at least 20.
     */
    private int animSpeed = 5;
    
    /**
     * `nextInt() % n` can be negative, so the `== 0` tests give about a 1-in-n chance, and positions
     * wrap it in `Math.abs`.
     */
    private Random rnd;
    
    private Board refills;
    
    /**
     * Stack of spare sprite indices for refilling spawn points; freeTop is the index of its
     * top entry, and -1 means it is empty.
     */
    private int[] refilledTiles;
    private int freeTop;
        
    /**
     * Indexed string tables read with `readString`: `galleryTexts` for gallery pages, `introTexts` for level
     * intros in triples, `endTexts` for the end and name-entry texts.
     */
    private DataStream galleryTexts;
    private DataStream levelTexts;
    private DataStream hintTexts;
    private DataStream introTexts;
    private DataStream endTexts;
    
    private String messageTop;
    private String messageMiddle;
    private String messageBottom;
    private String hintLine;
    private String footerText;
    
    private Image logoImage;
    private Image backgroundImage;
    private Image boardImage;
    private Image iconImage;
    private Image backgroundImage2;
    private Image arrowIcon;
    private Image frameImage;
    /**
     * Must hold at least five images, because page 4 indexes it from 0 to 4.
     */
    private Image[] faceImages;
    private Image badgeImage;
    private Image enemyImage;
    /**
     * Positioned sprites with source rectangle, `state`, `index` and `speed`. For an enemy, `index`
     * is its frame count and `srcX` a frame number.
     */
    private Gauge iconSprite;
    private Gauge[] enemies;
    
    private Image[] buttonImages;
    private Image arrowImage;
    private Image bonusImage;
    private Image characterSheet;
    private Image flagImage;
    
    private Image gemImage;
    private Image buttonImage;
    private Image leftPanelImage;
    
    private Image ballImage;
    
    private Image bonusAImage;
    private Image bonusBImage;
    private Image bonusCImage;
    
    private Image coinImage;
    private Image bubbleImage;
    
    /**
     * Five-slot caches, one slot per groupIndex from 0 to 4, filled on first use by setupLevel.
     */
    private Image[] levelImagesA = new Image[5];
    private Image[] bonusAImages = new Image[5];
    private Image[] leftPanelImages = new Image[5];
    private Image[] bonusBImages = new Image[5];
    private Image[] bonusCImages = new Image[5];
    private Image[] enemyImages = new Image[5];
    
    private Gauge leftPanel;
    private Gauge ball;
    private Gauge bonusA;
    private Gauge bonusB;
    private Gauge bonusC;
    private Gauge hintBubble;
    
    /**
     * One image per `groupIndex`, shown on help page 3.
     */
    private Image[] galleryImages;
    
    private MusicPlayer music;
    
    private int[] musicIds;
    private boolean musicPlaying;
    private boolean prepared;
    
    /**
     * `frameStart` is when the loading dots last advanced, and `now` is the frame time set before
     * painting. The timer bar width is `(durationTime + elapsed - now) * barMax / durationTime`, so
     * `durationTime` must be nonzero.
     */
    private long frameStart;
    private long now;

    private long elapsed;
    private long pauseStart;
    private long durationTime;
    
    /**
     * In `modeNone` the bar width is `bonusTotal * barMax / bonusCap`; `bonusCap` must be nonzero.
     * Example: 30 of 60 with `barMax` 100 gives 50 px.
     *
     * bonusTotal only grows while mode is modeNone and is clamped to bonusCap; bonusMultiplier is
     * the step, tripled when a row or column effect fires.
     */
    private int bonusTotal;
    private int bonusMultiplier = 10;
    
    private int bonusCap = 1000;
    
    /**
     * Suffixes appended to "Loading" or "Uploading"; `dotIndex` cycles through them on the loading
     * screen, and the upload screen only reads it.
     */
    private String dotFrames[] = {".",  "..",  "...", "....","....", "....."};
    public int dotIndex = 0;
    
    private int bonusCount;
    private int colCount;
    private int comboCount;
    /**
     * `comboCount2` is the rise of the combo popup, stopping at 20. `barMax` is the full timer bar
     * width in pixels. `cursorPixelX` and `cursorPixelY` place the coin relative to the board while
     * `cascading`.
     */
    private int comboCount2;
    /**
     * Increased by fillBoard; that method never resets it.
     */
    private int flashCount;
    
    private int barMax;
    private int animCounter;
    
    private int cursorColumn;
    private int cursorRow;
    private int cursorPixelX = 0, cursorPixelY = 0;
    
    /**
     * While true the coin follows `cursorPixelX`/`cursorPixelY`; otherwise it sits at the
     * bottom-right corner.
     *
     * Keeps the layoutData update in updateCascade to one run: it is set before the save.
     */
    private boolean cascading;
    
    /**
     * Anchor point around which `bonusA` jitters on levels 16 to 23.
     */
    private int basePos;
    private int baseDir;
    
    private boolean isRunning = false;
    
    /**
     * Palette, pixel and per-banner data passed to `drawPaletteImage`; `bannerPalettes` entries are
     * selected per carousel page.
     */
    private int[] bannerPixels;
    private byte[] bannerIndices;
    private byte[][] bannerPalettes;
    /**
     * `backgroundColors[0]` is the outer colour and `[1]` the inner band. `bannerOrder` and `titleOrder`
     * map a page of menu 0 to its banner in `bannerPalettes` and its title in `buttonRects`.
     */
    private int[] backgroundColors;
    private int[] bannerOrder;
    private int[] titleOrder;
    private long hintStart;
    /**
     * Only their lengths are read in paintScreen: each sets the page count used to wrap menus 0 and 13.
     */
	private byte[] menuScreens;
    private byte[] pauseScreens;
    
    /**
     * Flag-cell numbers per page in `flagImage`. For `menuFlags` and `groupFlags`, cell n sits at column n
     * % 5 and row n / 5; e.g. 7 gives source (90, 40).
     */
    private int[] menuFlags;
    private int[] pauseFlags;
    
    private int[] groupFlags;
    
    /**
     * Current carousel or help page; the previous and next pages shown beside it wrap around the
     * page count.
     */
    private int pageIndex = 0;
    
    /**
     * `bigButtons` are the level tiles on screen 5. `buttonRects` are source rectangles whose
     * `index` selects the `buttonImages` atlas.
     */
    private Gauge[] bigButtons;
    private Gauge[] buttonRects;
    private Font font;
    private Font boldFont;
    
    /**
     * `baseY` is the vertical anchor for centred message lines, offset in steps of `lineHeight`.
     */
    private int lineHeight;
    private int baseY;
    private String backLabel, centerTitle, labelExit, labelHelp, helpLabel, bestText, okLabel, labelPlay, dialogText, errorText2, labelAbout, infoText, labelQuit;
    
    /**
     * Lines listed in the overlay when `mode` is `modeNone`; their count also sets where the help
     * label goes.
     */
    private String[] labels;
    /**
     * Which of the three `nameChars` is selected; arrows are drawn above and below
     * `optionX[nameIndex]`.
     */
    private int nameIndex;
    /**
     * ';'-separated score entries. Each entry holds a 3-character name at 0 to 2 and the score from
     * index 4. Every one of the five parse steps must find a ';', so five entries each preceded by
     * ';' are needed.
     *
     * Cached high-score string for the view screen; an empty string makes subState2 4 reload it
     * from the store.
     */
    private String highScoreData;
    /**
     * Holds two-character entries; updateCascade overwrites the entry that matches stageIndex with
     * ";0".
     */
    private String layoutData;
    private String[] creditLines;
    private String copyright;
    private String helpFooter;
    private int boxHeight;
    /**
     * Set elsewhere to make the next processKeyInput call only decide whether name editing
     * applies.
     */
    private boolean justLoaded;
    
    /**
     * On screen 17, `editing` shows the three-character picker, otherwise `offerUpload` gates the
     * choice prompt. `cursorBlink` picks which label the prompt shows. `allowPenalty` must be true
     * for the board to draw.
     */
    private boolean editing;
    private boolean offerUpload;
    private boolean cursorBlink;
    
    private boolean finished;

    /**
     * True when the menus were entered from the pause menu (13), so sub-screens return there
     * instead of to the main menu.
     */
    private boolean paused;
    private boolean animate;
    /**
     * Set by checkBoard the first time the board settles with a move available.
     */
    private boolean allowPenalty = true;
    private boolean changeSlot;
    
    /**
     * Three editable characters of the high-score name, each ' ' or 'A'..'Z'; nameIndex selects
     * one of them (0..2).
     */
    private char[] nameChars;
    private int[] optionX;
    private TextField nameField;
    private TextField emailField;
    
    private TextField codeField;
    private TextField nameField2;
    private TextField commentField;

    /**
     * Reused text builders, each cleared with `setLength(0)` before use; `numBuf` holds the target
     * count so the shown count can be zero-padded to its width.
     *
     * Shared scratch buffer; each user resets its length before appending.
     */
    private StringBuffer buffer;
    private StringBuffer numBuf;
    
    /**
     * Written by startTransition and read and advanced by drawTransition. transProgress is a
     * percentage from 0 to 100.
     */
    private static int transX;
    private static int transY;
    private static int transW;
    private static int transH;
    private static int transColor;
    private static int transProgress;

    /**
     * boxShown stays true while the transition box exists, boxOpen turns true once the box
     * is fully open, and boxClosing asks drawTransition to shrink the box and clear all three flags.
     *
     * The overlay text on the board appears only when `boxShown` and `boxOpen` are set and
     * `boxClosing` is not.
     */
    private boolean boxShown;
    
    private boolean boxOpen;
    private boolean boxClosing;
    
    /**
     * True when the first character of deviceCode is '2'. It switches wrapText from word breaking
     * to character breaking.
     */
    private boolean isWideDevice;
    
    private long frameDelay = 20;
    private long decayStep;
    
    /**
     * Value given to every refilled tile in updateCascade.
     */
    private int fillTile = -100;
    private boolean restartMusic = false;
    
    private int currentSprite;

    /**
     * `animFrame` cycles 0 to 5 on the board and 0 to 20 on the title. `colorFrame` cycles 0 to 2.
     * `idleTicks` runs -1 to 5 on screen 10, where -1 hides the badge.
     */
    private int idleTicks = 0;
    
    private int animFrame = 0;
    
    private int colorFrame = 0;

    private int cursorFrame = 0;
    private int bgColor;
    private int bgColor2;
    private int groupIndex;
    /**
     * Time of the last 60 ms animation tick on the board.
     */
    private long lastRepaint;
    
    private boolean ballMoving;
    private int blinkTicks;
    private boolean hintStarted;
    /**
     * `endTextsChosen` latches once the end-screen texts are chosen, so screen 16 picks them on its first
     * frame only.
     */
    private boolean endTextsChosen;
    /**
     * `prevRow`, `currentRow` and `nextRow` are scratch indices for the previous, current and next
     * carousel rows, reassigned several times per page. `colorIdx` is the first gradient colour on
     * screen 3 and, on the board, must exceed 1 for hint text. `comboTicks` is shared by the
     * gradient stripe count and the bob offset.
     */
    private int prevRow;
    private int currentRow;
    
    private int nextRow;
    private int prevIdx;
    private int nextIdx;
    private int colorIdx = 0;

    
    private int comboTicks;
    
    private int barWidth;
    
    private int barX;
    private int barY2;
    private long fadeStart;
    private long fadeElapsed = 0;
    
    /**
     * Indexed by colorIdx, which state 3 advances every 100 ms and wraps back to 0 after the
     * seventh entry.
     *
     * Ordered colours for the 2 px stripes on screen 3; the drawing loop wraps past the last entry
     * back to index 0.
     */
    private static final int[] GRADIENT_COLORS = {
    0xFFF2F2, 0xFFE1E1, 0xFFCCCC,
    0xFFB7B7, 0xFF9F9F,
    0xFF4F4F, 0xFF0000
    };
    
    /**
     * Cleared on the first board frame.
     */
    private boolean firstRun = true;
    
    private DataStream walkthroughTexts = new DataStream();
    
    private String[] lines;
    
    private String pageHeading;
    private String pageFooter;
    
    // Current page, 1 to 10.
    private int helpPage = 1;
    
    // The X coordinate of the center of the screen.
    private int centerX;
    /**
     * Pixel offsets cycled one step per paint to animate the page 3 coins.
     */
    private int[] bobSteps = {1, 2, 3, 4, 3, 2};
    /**
     * Animation counter shared by pages 3 and 4; page 3 wraps it by bobSteps.length and page 4
     * wraps it by 20.
     */
    private int bobIndex;
    
    /**
     * Set by loadPageData; paintHelpPage reloads the first page only while this is false.
     */
    private boolean helpLoaded;
    /**
     * Current tab number from 1 to 3, used minus one to index creditPages and creditNames.
     */
    private int creditsTab;

    private DataStream creditsTexts = new DataStream();

    /**
     * Needs at least three slots before loadCreditsData runs: two wrapped paragraphs and the split
     * credit lines.
     */
    private String[][] creditPages = new String[3][];
    
    private boolean creditsLoaded;
    
    private static final String[] creditNames = {
        "Acmesoft","Molly", "Credits"
    };
    
    /**
     * scrollOffset is the first line shown in the tab; lineIndex is the last line the previous
     * paint reached.
     */
    private int scrollOffset;
    
    
    private int lineIndex;
    
    
    public GameCanvas(MIDlet midlet) {
        super(midlet);
        
        Image.createImage(160,160);

        this.midlet = midlet;
        // Sets the starting screen state before any layout exists; layout waits for initGame.
        screenState = 20;
        
        subState2 = 0;
        allowPenalty = true;
        
        // Loads the optional dedication source. An exception is printed and leaves dedication null
        // instead of failing construction.
        if(Config2.source != "") {
            dedication = new AppCore();
            try {
                dedication.load(Config2.source);
            }catch(Exception ex){
                ex.printStackTrace();
                dedication = null;
            }
        }  
        
        try {
            DataStream reader = new DataStream();
            // Reads the first string from the stream opened with this id. If the read throws
            // IOException, the exception is printed and deviceCode keeps its previous value.
            reader.open(16777220);
            deviceCode = reader.readString(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        isWideDevice = deviceCode.charAt(0) == '2';
        
        // Fixed lookup tables. menuScreens and menuFlags both have nine entries, while
        // pauseScreens, pauseFlags and groupFlags have five, so entries correspond by position.
        menuScreens = new byte[]{1,2,4,3,5,6,7, 12, 8};
        menuFlags = new int[]{0,1,2, 4,3,5, 6,8,7};
        pauseScreens = new byte[]{9,0,5,6,8};
        pauseFlags = new int[]{8,9,3,5,7};
        groupFlags = new int[]{4,8,9,2,1};
            
        // Twelve background colours, indexed by position.
        backgroundColors = new int[]{0x58B6B5, 0x93E2DF, 0xE45992, 0xFFA1A7, 
        0x0B9BD0, 0xAAEAF6, 0xBE9665, 0xF2E2BE, 0xCD66BF, 
        0xCFA4F3, 0x989D5D, 0xCCC08E };
        
        pageIndex = 0;
    }
    
    /**
     * Resets per-game flags, then builds layout, grids, store values, fonts and images. Everything
     * that depends on screen size must come after the width and height reads below.
     */
    private void initGame(){
        prepared = false;
        
        animate = false;
        changeSlot = false;
        
        hintStarted = false;
        
        flashCount = 0;
        
        pendingKey = NO_KEY;
        
        mode = MODE_ZERO;
        
        // The size comes from super.canvas, so it reflects the canvas as it is when initGame runs.
        screenWidth = super.canvas.getWidth();
        screenHeight = super.canvas.getHeight();
        
        // Centers the 160-pixel board: a 176-pixel screen gives (176 - 160) >> 1 = 8.
        originX = (screenWidth - (this.boardColumns * cellSize)) >> 1;
        
        boardTop = 20;
        
        barY = boardTop + (cellSize * defaultRows);
        
        pageTop = 34;
        pageBottom = screenHeight - 22;
        
        // Centers the middle block vertically. With a 208-pixel-high screen, pageBottom = 186 and
        // gridY = (186 - 34 - 42 - 96) >> 1 = 7.
        gridY = (pageBottom - pageTop - 42 - (bannerHeight * 3)) >> 1;
        
        leftColumnX = ((screenWidth - bannerWidth) >> 1) + 48;
        columnWidth = ((screenWidth + bannerWidth) >> 1) - leftColumnX;
        
        // Splits the band between pageTop and pageBottom into five rows after 10 pixels of gaps: (152
        // - 6 - 4) / 5 = 28 with integer division.
        lineSpacing = ( ((pageBottom - pageTop) - (3 * 2)) - 4 ) / 5;
        
        sprites = new Tile[this.boardColumns * this.gridRows];
        cells = new Cell[this.boardColumns][this.gridRows];
        rnd = new Random();
            
        // Fills every row and column from 7 down to 0, so every index from 0 to 63 gets exactly
        // one Tile and every grid slot gets a Cell.
        for(int row= this.gridRows-1;row>=0;row--){
            for(int col= this.boardColumns-1;col>=0;col--){
                
                int gridIndex = (row * this.gridRows) + col;

                sprites[gridIndex] = new Tile(gridIndex);

                cells[row][col] = new Cell();
            }
        }
        
        
        buffer = new StringBuffer();
        numBuf = new StringBuffer();
        
        cursorX = -10;
        cursorY = -10;
        
        refills = new Board();
        store = BaseCanvas.loadStore(gameId );
        
        // When no best value is stored, "0" is written through buffer. Otherwise the entry is
        // parsed, and a non-numeric entry makes Integer.parseInt throw NumberFormatException.
        if(store.get(bestKey).equals("")){
            store.put(bestKey, buffer.append(0).toString());
        }else{
            bestStage = Integer.parseInt( store.get(bestKey) );
        }
        
        stageIndex = bestStage;
        
        bgColor=0;
        bgColor2 = 0;
        
        // buffer still holds "0" from the step above, so it is cleared before the default layout
        // string is built. A stored value replaces that default on later runs.
        if(store.get(bonusesKey).equals("")){
            buffer.setLength(0);
            layoutData = buffer.append("010306").append("081315").append("181920").append("242631").append("323638").toString();
            
            store.put(bonusesKey, layoutData);
        }else{
            layoutData = store.get(bonusesKey);
        }
        
        // Only this default writes the store back with saveStore here. The bestKey and bonusesKey
        // defaults are put but not saved in this method.
        if(store.get(scoresKey).equals("")){
            store.put(scoresKey, "0;---:0;---:0;---:0;---:0;---:0");
            BaseCanvas.saveStore(gameId, store);
        }
        
        musicPlaying = false;
        highScoreData = store.get(scoresKey);
        
        nameChars = new char[3];
        
        nameChars[0] = 'A';
        nameChars[1] = 'A';
        nameChars[2] = 'A';
        
        optionX = new int[3];
        
        // Three option positions around the screen center, 10 pixels apart: a width of 176 gives
        // 78, 88 and 98.
        optionX[1] = screenWidth >> 1;
        optionX[0] = optionX[1] - 10;
        optionX[2] = optionX[1] + 10;
        
        font = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        boldFont  = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        lineHeight = font.getHeight();
        // Leaves room for two text lines below pageTop plus 2 pixels.
        baseY = pageTop + (lineHeight<<1) + 2;
        
        musicIds = new int[]{
            0x03000000, 0x03000001, 0x03000002, 0x03000001, 0x03000002};
        
        clearSelection();
        loadImages();

        // Reads frameImage, so it must follow loadImages. It leaves a 28-pixel margin inside the
        // frame width.
        barMax = frameImage.getWidth() - 28;
    }
    
    /**
     * Opens a new box from zero size and marks the canvas busy until drawTransition finishes
     * closing it. Calling it while a box is showing restarts from zero and clears any pending
     * close.
     */
    private void startTransition(int x, int y, int w, int h, int color) {
        transX = x;
        transY = y;
        transW = w;
        transH = h;
        transProgress = 0;
        transColor = color;
        boxShown = true;
        boxOpen = false;
        boxClosing = false;
        busy = true;
    }
    
    private void drawTransition(Graphics g) {
        
        int currentWidth, currentHeight, drawX, drawY;
        
        // While closing, each call takes 20 off. Starting from 100 this draws at 80, 60, 40 and
        // 20, and the next call reaches 0, clears the flags and draws nothing.
        if(boxClosing) {
            // closing: shrink until gone
            transProgress -= 20;
            if(transProgress <= 0) {
                boxShown = false;
                boxOpen = false;
                boxClosing = false;
                busy = false;
                return;
            }
        } else {
            // While opening, progress climbs 20, 40, 60, 80, 100. The call after it reaches 100
            // sets boxOpen while leaving progress at 100.
            if(transProgress < 100) {
                transProgress += 20;
            }else{
                boxOpen = true;
            }
        }
        
        // Partial sizes are centered horizontally on the whole screen and vertically within the
        // target box, so transX is used only at full size. Example: transW = 120 at 40% gives
        // width 48 and drawX = (176 - 48) >> 1 = 64.
        if (transProgress < 100) {
            currentWidth = (transW * transProgress) / 100;
            currentHeight = (transH * transProgress) / 100;
            drawX = (screenWidth - currentWidth) >> 1;
            drawY = transY + ((transH - currentHeight) >> 1);
        } else {
            currentWidth = transW;
            currentHeight = transH;
            drawX = transX;
            drawY = transY;
        }
        
        g.setColor(transColor);
        g.fillRect(drawX, drawY, currentWidth, currentHeight);
        
        g.setColor(0xFFFFFF);
        // Subtracting 1 keeps the white outline inside the filled area.
        g.drawRect(drawX, drawY, currentWidth - 1, currentHeight - 1);
    }
    
    // Splits text into lines no wider than maxWidth; wide devices wrap per character.
    private String[] wrapText(String text, int maxWidth) {
        
        // Lines are collected here, then copied into an array and trimmed at the end.
        Vector result = new Vector();
        
        // Word mode: each chunk runs up to and includes the next space, and measuring the line
        // plus that chunk decides whether to start a new line.
        if (!isWideDevice) {
            String line="";
            int start = 0, spaceIndex = 0;
            while(start < text.length()){
                spaceIndex = text.indexOf(' ', start);
                // A space found at index 0 is treated like no space, so the rest of the text goes
                // through the final-chunk branch.
                if(0 < spaceIndex){
                    // Example: with line "the " and chunk "cat ", the line is emitted if "the cat
                    // " measures wider than maxWidth, and "cat " starts the next line.
                    if(maxWidth < font.stringWidth(line + text.substring(start, spaceIndex + 1))){
                        result.addElement(line);
                        line = text.substring(start, spaceIndex + 1);
                    }else{
                        line += text.substring(start, spaceIndex + 1);
                    }
                    // Moves start just past the space so the next search begins after it.
                    start = spaceIndex;
                    start++;
                }else{
                    
                    // Last chunk, after the final space: it joins the current line or goes on its
                    // own line. In the second case the current line is emitted first, even if it
                    // is empty.
                    if(maxWidth < font.stringWidth(line + text.substring(start))){
                                        
                        result.addElement(line);
                        result.addElement(text.substring(start));
                    }else{
                        result.addElement(line + text.substring(start));
                    }
                    break;
                }
            }
        } else {
            
            // Character mode: characters are added to buffer one at a time and the whole line is
            // measured after each addition.
            int currentWidth2;
            
            buffer.setLength(0);
            
            char chr;
            
            String line="";
            
            for(int i = 0; i < text.length(); i++){
                chr = text.charAt(i);

                buffer.append(chr);

                line = buffer.toString();

                currentWidth2 = font.stringWidth(line);
                
                if(currentWidth2 > maxWidth){
                    
                    // retry the overflowing character on the next line
                    i--;
                    
                    // Emits the line without the character that overflowed. The loop counter was
                    // moved back, so that character is read again as the first one on the new
                    // line.
                    result.addElement(line.substring(0, line.length() - 1));
                    
                    buffer.setLength(0);
                    
                }
            }
            
            // Emits whatever is left after the loop. line still equals the buffer contents at this
            // point.
            if(buffer.length() > 0){
                
                result.addElement(line);
                
            }
        }
        // Trimming removes the trailing spaces that word mode keeps inside each chunk.
        String[] lines = new String[result.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((String) result.elementAt(i)).trim();
        }
        return lines;
    }

/*
 * Loads and lays out the canvas's images, sprite regions and text tables, fills a board of
 * coloured tiles at random, and switches per-level artwork and enemy setup. loadImages reads a
 * single resource bundle and derives positions from screenWidth, screenHeight and pageTop, so those
 * must be set before it runs. setupLevel places level pieces relative to the ball that loadImages
 * positions, so it must run afterwards. fillBoard writes cell types and sprite colours row by row.
 * It reads earlier entries of cells and sprites to avoid lines of three. Per-level images are
 * created once and kept in five-slot caches indexed by groupIndex.
 */
  private void loadImages() {
    try {
      // Every image below comes from a fixed position in this one bundle; an IOException stops
      // loading, and every field not yet assigned stays null.
      final Resource[] resources = Resource.loadAll(0);

      backgroundImage2 = Image.createImage(resources[0].data, 0, resources[0].data.length);

      arrowIcon = Image.createImage(resources[1].data, 0, resources[1].data.length);

      frameImage = Image.createImage(resources[38].data, 0, resources[38].data.length);


      faceImages = new Image[colorCount];
      faceImages[0] = Image.createImage(resources[32].data, 0, resources[32].data.length);
      faceImages[1] = Image.createImage(resources[33].data, 0, resources[33].data.length);
      faceImages[2] = Image.createImage(resources[34].data, 0, resources[34].data.length);
      faceImages[3] = Image.createImage(resources[35].data, 0, resources[35].data.length);
      faceImages[4] = Image.createImage(resources[36].data, 0, resources[36].data.length);


      flagImage = Image.createImage(resources[20].data, 0, resources[20].data.length);

      gemImage = Image.createImage(resources[21].data, 0, resources[21].data.length);

      buttonImage = Image.createImage(resources[23].data, 0, resources[23].data.length);

      byte[] ballData = new Resource(33554447).data;

      ballImage = Image.createImage(ballData, 0, ballData.length);
      ball = new Gauge();
      ball.set(0, 0, 41, 30, 5);
      leftPanel = new Gauge();
      // leftPanel has to be set up before ball.y is computed, because that formula reads
      // leftPanel.height.
      leftPanel.set(0, 0, 26, 23, 5);
      bonusB = new Gauge();
      bonusA = new Gauge();
      bonusC = new Gauge();

      //ball position

      ball.x = (screenWidth - ball.width) >> 1;
      // Stacks the ball above the base with a 2-pixel margin at the bottom; the x above centres
      // it, so a 176-pixel screen and a 41-pixel-wide ball give x = (176 - 41) >> 1 = 67.
      ball.y = screenHeight - ball.height - leftPanel.height - 2;

      leftPanel.x = (screenWidth - leftPanel.width) >> 1;

      // The base sits flush under the ball, sharing the bottom margin computed above.
      leftPanel.y = ball.y + ball.height;

      frameIndexMap = new int[]{0, 1, 2, 0, 3, 4};


      bubbleImage = Image.createImage(resources[25].data, 0, resources[25].data.length);
      hintBubble = new Gauge();
      // The slot is half the overlay's width, so it covers one half of that image; its position
      // follows the ball, so this must come after the ball is placed.
      hintBubble.set(0, 0, bubbleImage.getWidth() >> 1, bubbleImage.getHeight(), 2);
      hintBubble.x = ball.x + 45;
      hintBubble.y = ball.y - 3;

      // These arrays keep raw resource bytes and are not turned into images here.
      bannerIndices = resources[40].data;

      bannerPalettes = new byte[8][];
      bannerPalettes[0] = resources[41].data;
      bannerPalettes[1] = resources[42].data;
      bannerPalettes[2] = resources[43].data;
      bannerPalettes[3] = resources[44].data;
      bannerPalettes[4] = resources[45].data;
      bannerPalettes[5] = resources[46].data;
      bannerPalettes[6] = resources[47].data;
      bannerPalettes[7] = resources[48].data;

      bannerPixels = new int[bannerWidth * bannerHeight];

      bannerOrder = new int[]{3, 6, 4, 0, 2, 5, 1, 4, 7};

      titleOrder = new int[]{0, 1, 5, 2, 12, 11, 3, 20, 8};

      // bonusImage is created only on this branch, so code that draws it must allow for null.
      if (bestStage < stageCount) {
        byte[] bonusData = resources[39].data;


        bonusImage = Image.createImage(bonusData, 0, bonusData.length);
      }


      arrowImage = Image.createImage(resources[19].data, 0, resources[19].data.length);

      buttonImages = new Image[4];

      buttonImages[0] = Image.createImage(resources[28].data, 0, resources[28].data.length);
      buttonImages[1] = Image.createImage(resources[29].data, 0, resources[29].data.length);
      buttonImages[2] = Image.createImage(resources[30].data, 0, resources[30].data.length);
      buttonImages[3] = Image.createImage(resources[31].data, 0, resources[31].data.length);

      buttonRects = new Gauge[21];

      // Counts down from length - 1 to 0, giving every slot an object before set is called on it
      // below.
      for (int i = buttonRects.length; --i >= 0; ) {
        buttonRects[i] = new Gauge();
      }

      // Each region takes an x, y, width and height within a sheet, and its last argument picks
      // group 0, 1, 2 or 3.
      buttonRects[0].set(0, 0, 70, 23, 0);
      buttonRects[1].set(70, 0, 73, 23, 0);
      buttonRects[2].set(0, 23, 76, 19, 0);
      buttonRects[3].set(76, 23, 67, 19, 0);
      buttonRects[4].set(0, 42, 48, 19, 0);
      buttonRects[5].set(48, 42, 67, 19, 0);
      buttonRects[6].set(0, 0, 51, 19, 1);
      buttonRects[7].set(51, 0, 55, 19, 1);
      buttonRects[8].set(106, 0, 45, 19, 1);
      buttonRects[9].set(0, 19, 75, 19, 1);
      buttonRects[10].set(75, 19, 62, 19, 1);
      buttonRects[11].set(0, 38, 48, 19, 1);
      buttonRects[12].set(48, 38, 69, 19, 1);
      buttonRects[13].set(0, 0, 49, 19, 2);
      buttonRects[14].set(0, 19, 66, 19, 2);
      buttonRects[15].set(77, 19, 7, 19, 2);
      buttonRects[16].set(49, 0, 12, 19, 2);
      buttonRects[17].set(66, 19, 11, 19, 2);
      buttonRects[18].set(61, 0, 13, 19, 2);
      buttonRects[19].set(74, 0, 10, 19, 2);
      buttonRects[20].set(0, 0, 69, 23, 3);

        galleryImages = new Image[6];
      galleryImages[0] = Image.createImage(resources[8].data, 0, resources[8].data.length);
      galleryImages[1] = Image.createImage(resources[9].data, 0, resources[9].data.length);
      galleryImages[2] = Image.createImage(resources[10].data, 0, resources[10].data.length);
      galleryImages[3] = Image.createImage(resources[11].data, 0, resources[11].data.length);
      galleryImages[4] = Image.createImage(resources[12].data, 0, resources[12].data.length);
      galleryImages[5] = Image.createImage(resources[13].data, 0, resources[13].data.length);
      characterSheet = Image.createImage(resources[27].data, 0, resources[27].data.length);
      // buttons are laid out in two rows
      int halfCount = groupSize >> 1;
      // The screen positions below are written out for indices 0 to 7, so groupSize must stay 8 or the
      // assignments no longer match the array.
      bigButtons = new Gauge[groupSize];

      for (int i = groupSize; --i >= 0; ) {
        bigButtons[i] = new Gauge();
        bigButtons[i].set((i % halfCount) * buttonSize, 0, buttonSize, buttonSize, BUTTON_LOCKED);
      }

      // With screenWidth 176 the centre is 88, so the row's x values are 6, 48, 90 and 132: each
      // 38-pixel button is 4 pixels from the next.
      bigButtons[0].x = (screenWidth >> 1) - (buttonSize << 1) - 6;
      bigButtons[0].y = pageTop + 10;

      bigButtons[1].x = (screenWidth >> 1) - buttonSize - 2;
      bigButtons[1].y = pageTop + 10;

      bigButtons[2].x = (screenWidth >> 1) + 2;
      bigButtons[2].y = pageTop + 10;

      bigButtons[3].x = (screenWidth >> 1) + buttonSize + 6;
      bigButtons[3].y = pageTop + 10;

      bigButtons[4].x = (screenWidth >> 1) - (buttonSize << 1) - 6;
      // The second row starts at pageTop + 53, which leaves 5 pixels below the first row ending at
      // pageTop + 48.
      bigButtons[4].y = pageTop + buttonSize + 15;

      bigButtons[5].x = (screenWidth >> 1) - buttonSize - 2;
      bigButtons[5].y = pageTop + buttonSize + 15;

      bigButtons[6].x = (screenWidth >> 1) + 2;
      bigButtons[6].y = pageTop + buttonSize + 15;

        bigButtons[7].x = (screenWidth >> 1) + buttonSize + 6;
      bigButtons[7].y = pageTop + buttonSize + 15;

      badgeImage = Image.createImage(resources[24].data, 0, resources[24].data.length);

      iconSprite = new Gauge();
      iconSprite.set(0, 0, 26, 26, 6);

      logoImage = Image.createImage(resources[26].data, 0, resources[26].data.length);

      coinImage = Image.createImage(resources[15].data, 0, resources[15].data.length);
      iconImage = Image.createImage(resources[16].data, 0, resources[16].data.length);
      backgroundImage = Image.createImage(resources[17].data, 0, resources[17].data.length);
      // A 120 x 60 image on a 176 x 208 screen gives comboTicks 30, barX 28 and barY2 74; barY2
      // centres the whole image, while comboTicks is only half of it.
      barWidth = backgroundImage.getWidth();
      comboTicks = backgroundImage.getHeight() >> 1;
      barX = (screenWidth - barWidth) >> 1;
      barY2 = (screenHeight - backgroundImage.getHeight()) >> 1;

      // Forty slots are created here; setupLevel sets all of them for levels 0, 3 and above, but
      // only smallEnemyCount of them for levels 1 and 2.
      enemies = new Gauge[40];

      for (int i = enemies.length; --i >= 0; ) {
        enemies[i] = new Gauge();
      }


      galleryTexts = new DataStream();
      galleryTexts.open(16777218);

      hintTexts = new DataStream();
      hintTexts.open(16777225);

      introTexts = new DataStream();
      introTexts.open(16777221);

      endTexts = new DataStream();
      endTexts.open(16777217);

      DataStream strings = new DataStream();
      strings.open(16777224);

      backLabel = strings.readString(2);
      centerTitle = strings.readString(3);
      labelPlay = strings.readString(1);
      labelExit = strings.readString(0);
      labelHelp = strings.readString(4);
      helpLabel = strings.readString(15);
      bestText = strings.readString(5);
      okLabel = strings.readString(8);
      dialogText = strings.readString(6);
      errorText2 = strings.readString(7);
      infoText = strings.readString(11);
      labelQuit = strings.readString(12);
      copyright = strings.readString(13);
      helpFooter = strings.readString(14);
      labelAbout = strings.readString(16);
      // Wrapped to 15 pixels less than the screen width, leaving a margin for the text.
      labels = wrapText(strings.readString(17), screenWidth - 15);
    } catch (IOException e) {

      // The failure is only printed, so the canvas carries on with whatever loaded before the
      // error.
      e.printStackTrace();
    }
  }
  
  /**
   * Fills flat indices from up to, but not including, to with one cell type, and gives each
   * non-empty cell a random colour that does not complete a line of three. cells, sprites and
   * rnd must already exist, and earlier indices must be filled first because the checks read
   * them. spawnPoint is only ever set to true here and never cleared.
   */
  private void fillBoard(int from, int to, int color) {

    int right, bottom;
    int colr, colb;
    byte rands[] = new byte[2];
    for (int i = from; i < to; i++) {

      // This local col is the board column, not the groupSize field (the button count), for the
      // rest of the loop.
      int col = i % boardColumns;
      int row = i / boardColumns;

      // With boardColumns = 8, index 19 gives row 2 and column 3.
      cells[row][col].state = color;

      if (color != Cell.EMPTY) {
        if (mode == MODE_ONE || color == Cell.SPECIAL) {
          flashCount++;
        }
        right = -1;
        bottom = -1;
        // test position for previous sprites
        if (col > 1 && cells[row][col - 1].state != Cell.EMPTY && cells[row][col - 2].state != Cell.EMPTY) {
          right = sprites[i - 1].type;
          colr = sprites[i - 2].type;
        } else {
          colr = -1;
        }
        if (row > 1 && cells[row - 1][col].state != Cell.EMPTY && cells[row - 2][col].state != Cell.EMPTY) {
          bottom = sprites[i - boardColumns].type;
          colb = sprites[i - (boardColumns + boardColumns)].type;
        } else {
          colb = -1;
        }
        // prevent generation of three or more sprites of same color in line

        do {
          // Draws again only if the value equals both left neighbours or both upper neighbours;
          // for example, if the two left colours are both 2, a 2 is rejected while any other
          // colour passes.
          rands[0] = (byte) (Math.abs(rnd.nextInt()) % (this.colorCount));
        } while ((rands[0] == right && rands[0] == colr) || (rands[0] == bottom && rands[0] == colb));
        
        // Pixel position comes from the cell pitch: column 3, row 2 with cellSize = 20 lands at (60, 40).
        sprites[i].place(col * cellSize, row * cellSize, rands[0]);
        
        // mark cells in the top row or below an empty cell with empty or solid neighbours above
        if(row > 0) {
            
            // A cell under an empty cell is marked when both upper diagonals are empty or both are
            // solid; at the edges, only the single diagonal that exists is checked.
            if(cells[row - 1][col].state == Cell.EMPTY) {
                
                                        
                    if(col > 0) {
                        if(col < boardColumns - 1) {
                            if(cells[row - 1][col + 1].state == Cell.EMPTY && cells[row - 1][col - 1].state == Cell.EMPTY) {  
                                cells[row][col].spawnPoint = true;
                            } else if(cells[row - 1][col + 1].state == Cell.SPECIAL && cells[row - 1][col - 1].state == Cell.SPECIAL) {
                                cells[row][col].spawnPoint = true;
                            }
                        } else {
                            if(cells[row - 1][col - 1].state == Cell.EMPTY) {  
                                cells[row][col].spawnPoint = true;
                            } else if(cells[row - 1][col - 1].state == Cell.SPECIAL) {
                                cells[row][col].spawnPoint = true;
                            }
                        }
                    } else {
                        // At column 0 this reads column 1 of the row above, so the board needs
                        // more than one column.
                        if(cells[row - 1][col + 1].state == Cell.EMPTY) {  
                            cells[row][col].spawnPoint = true;
                        } else if(cells[row - 1][col + 1].state == Cell.SPECIAL) {
                            cells[row][col].spawnPoint = true;
                        }
                    }        
            }
        } else {
            
            // Inside this branch the state was just set to a non-empty colour, so every cell in the
            // top row gets marked.
            if(cells[row][col].state != Cell.EMPTY) {
                cells[row][col].spawnPoint = true;
            }
        }
      } else {
        /*
         * fill with empty tile
         */
        sprites[i].clear();
      }
    }
  }


  /**
   * Sets up artwork, item and decoration positions, and enemies for groupIndex. It must run after
   * loadImages, because it reads ball and enemies from there. groupIndex must be 0 to 4, because
   * the image caches have five slots.
   */
  private void setupLevel() {
    {
      try {
          
        int flagResourceId = 0;
        int gemResourceId = 0;
        int coinResourceId = 0;
        int bombResourceId = 0;
        int activeResourceId = 0;
        int keyResourceId = 0;

        // Each case picks six resource ids and lays out bonusA, bonusB and
        // bonusC as offsets from the ball, so they move with it.
        switch (groupIndex) {
          case 0: {

            activeResourceId = 33554437;
            flagResourceId = 33554432;
            gemResourceId = 33554442;
            coinResourceId = 33554448;
            bombResourceId = 33554453;
            keyResourceId = 2;

            this.bonusA.set(0, 0, 13, 11, 5);
            this.bonusA.x = this.ball.x + 24;
            this.bonusA.y = this.ball.y + 33;

            this.bonusB.set(0, 0, 32, 18, 0);
            this.bonusB.x = this.ball.x + 6;
            this.bonusB.y = this.ball.y - 4;

            this.bonusC.set(0, 0, 32, 76, 0);
            this.bonusC.x = this.ball.x + 43;
            this.bonusC.y = this.ball.y - 25;

            for (int i = this.enemies.length; --i >= 0;) {
              // The remainder has a magnitude below 4 before abs is applied, so the frame value is
              // always 0 to 3.
              this.enemies[i].set(Math.abs(rnd.nextInt() % 4), 0, 12, 12, 4);
              // Every enemy starts at x = screenWidth, just past the right edge, in the inactive
              // state.
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = INACTIVE;
            }
               
            break;
          }
          case 1: {

            activeResourceId = 33554438;
            flagResourceId = 33554433;
            gemResourceId = 33554443;
            coinResourceId = 33554449;
            bombResourceId = 33554454;
            keyResourceId = 3;

            this.bonusA.set(0, 0, 16, 15, 5);
            this.bonusA.x = this.ball.x + 25;
            this.bonusA.y = this.ball.y + 34;

            this.bonusB.set(0, 0, 24, 17, 0);
            this.bonusB.x = this.ball.x + 10;
            this.bonusB.y = this.ball.y - 8;

            this.bonusC.set(0, 0, 19, 28, 0);
            this.bonusC.x = this.ball.x + 44;
            this.bonusC.y = this.ball.y + 23;

            this.barY = this.boardTop + this.cellSize * this.boardRows - 6;

            // Only the first smallEnemyCount slots are set here, so slots 8 to 39 keep whatever an
            // earlier level gave them.
            for (int i = this.smallEnemyCount; --i >= 0;) {
              this.enemies[i].set(Math.abs(rnd.nextInt() % 2), 0, 35, 21, 2);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = INACTIVE;
            }
            break;
          }
          case 2: {
            
            activeResourceId = 33554439;
            flagResourceId = 33554434;
            gemResourceId = 33554444;
            coinResourceId = 33554450;
            bombResourceId = 33554455;
            keyResourceId = 4;

            // basePos and baseDir hold the level item's position for this level.
            basePos = this.ball.x + 29;
            baseDir = this.ball.y + 39;

            this.bonusA.set(0, 0, 18, 14, 0);
            this.bonusA.x = basePos;
            this.bonusA.y = baseDir;

            this.bonusB.set(0, 0, 25, 22, 0);
            this.bonusB.x = this.ball.x + 8;
            this.bonusB.y = this.ball.y - 14;

            this.bonusC.set(0, 0, 39, 44, 0);
            this.bonusC.x = this.ball.x + 50;
            this.bonusC.y = this.ball.y + 5;

            this.barY = this.boardTop + this.cellSize * this.boardRows - 6;

            for (int i = this.smallEnemyCount; --i >= 0;) {
              this.enemies[i].set(0, 0, 22, 12, 1);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = INACTIVE;
            }
            break;
          }
          case 3: {
            
            activeResourceId = 33554440;
            flagResourceId = 33554435;
            gemResourceId = 33554445;
            coinResourceId = 33554451;
            bombResourceId = 33554456;
            keyResourceId = 5;

            this.bonusA.set(0, 0, 16, 16, 3);
            this.bonusA.x = this.ball.x + 29;
            this.bonusA.y = this.ball.y + 37;

            this.bonusB.set(0, 0, 31, 7, 0);
            this.bonusB.x = this.ball.x + 5;
            this.bonusB.y = this.ball.y + 6;

            this.bonusC.set(0, 0, 30, 21, 5);
            this.bonusC.x = this.ball.x + 6;
            this.bonusC.y = this.ball.y + 28;

            for (int i = this.enemies.length; --i >= 0;) {
              this.enemies[i].set(Math.abs(rnd.nextInt() % 2), 0, 16, 15, 2);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = INACTIVE;
            }
            break;
          }
          default: {
            activeResourceId = 33554441;
            flagResourceId = 33554436;
            gemResourceId = 33554446;
            coinResourceId = 33554452;
            bombResourceId = 33554457;
            keyResourceId = 6;

            this.bonusA.set(0, 0, 18, 16, 5);
            this.bonusA.x = this.ball.x + 24;
            this.bonusA.y = this.ball.y + 30;

            this.bonusB.set(0, 0, 63, 42, 0);
            this.bonusB.x = this.ball.x - 11;
            this.bonusB.y = this.ball.y - 33;

            this.bonusC.set(0, 0, 26, 40, 0);
            this.bonusC.x = this.ball.x + 47;
            this.bonusC.y = this.ball.y;

            for (int i = this.enemies.length; --i >= 0;) {
              this.enemies[i].set(0, 0, 16, 14, 1);
              this.enemies[i].x = screenWidth;
              this.enemies[i].state = INACTIVE;
            }
          }
        }

        // level images are loaded once and cached per level
        if (levelImagesA[groupIndex] == null) {
          byte[] data = new Resource(activeResourceId).data;
          levelImagesA[groupIndex] = Image.createImage(data, 0, data.length);
        }

        if (bonusAImages[groupIndex] == null) {
          byte[] data = new Resource(flagResourceId).data;
          bonusAImages[groupIndex] = Image.createImage(data, 0, data.length);
        }

        // The activeImage fields only point at the cached images, so switching levels just changes
        // the references.
        bonusAImage = bonusAImages[groupIndex];

        if (leftPanelImages[groupIndex] == null) {
          byte[] data = new Resource(gemResourceId).data;
          leftPanelImages[groupIndex] = Image.createImage(data, 0, data.length);
        }

        leftPanelImage = leftPanelImages[groupIndex];

        if (bonusBImages[groupIndex] == null) {
          byte[] data = new Resource(coinResourceId).data;
          bonusBImages[groupIndex] = Image.createImage(data, 0, data.length);
        }

        bonusBImage = bonusBImages[groupIndex];

        if (bonusCImages[groupIndex] == null) {
          byte[] data = new Resource(bombResourceId).data;
          bonusCImages[groupIndex] = Image.createImage(data, 0, data.length);
        }

        bonusCImage = bonusCImages[groupIndex];

        if (enemyImages[groupIndex] == null) {
          byte[] data = new Resource(keyResourceId).data;
          enemyImages[groupIndex] = Image.createImage(data, 0, data.length);
        }

        enemyImage = enemyImages[groupIndex];
      } catch (IOException e) {
        // A failure here leaves this level's missing images null, while the slot layout and enemy
        // reset done above stay applied.
        e.printStackTrace();
      }
    }
  }

/*
 * Runs a tile-matching game screen as a per-frame state machine. update() is called repeatedly,
 * reads the clock once, then branches on screenState; most states either wait out frameDelay or
 * hand off to a helper that moves the machine on. Before that switch, on play screens, the timed
 * mode drains bonusTotal until it forces state 17, while goal modes watch a deadline, lower a
 * slot's ball and run a hint-message sequence keyed by hintKind and hintMessage. layoutBoard marks
 * bonus slots from six characters of layoutData per level and picks background colours, and
 * updateSound starts or stops a MusicPlayer, with musicPlaying guarding against a repeated start or
 * stop.
 */

    /**
     * Each call handles one frame; now is read once so every timing check in the call shares one
     * timestamp, and the early returns in waiting states skip the rest of the frame.
     */
    public final void update() {
        now = System.currentTimeMillis();

        // The penalty, ball-drop and hint logic runs only on play screens, not on the splash, menu
        // or result states listed here.
        if (screenState != 6 && screenState != 5 && screenState != 1 && screenState != 2 && screenState != 3
                && screenState != 18 && screenState != 23 && screenState != 4 && screenState != 20
                && screenState != 15 && screenState != 19) {
            if (mode == modeNone) {
                // count the bonus down while playing without a goal
                if (!busy && screenState != 24 && allowPenalty) {
                    // dotIndex counts frames, so bonusTotal drops by decayStep once every
                    // frameDelay + 1 calls; for example, with frameDelay 10 and decayStep 1 it
                    // loses 1 every 11 calls, and after 12 s decayStep becomes 2.
                    dotIndex++;
                    if (dotIndex > frameDelay) {
                        dotIndex = 0;
                        bonusTotal -= decayStep;
                        if (now - elapsed > 12000) {
                            elapsed = now;
                            decayStep++;
                        }
                        // Zero or below ends the timed game by moving to state 17, which
                        // processKeyInput then handles; the drain stops there, so it cannot
                        // send the upload choice back to 17.
                        if (bonusTotal <= 0) {
                            dotIndex = 0;
                            allowPenalty = false;
                            screenState = 17;
                        }
                    }
                }
            } else {
                if (allowPenalty) {
                    // subState 1 marks the deadline as passed, but it is not set while paused or
                    // once state 11 has set subState 2, so meeting the goal first takes priority.
                    if (!paused && subState != 2 && now - elapsed > durationTime) {
                        subState = 1;
                    }

                    // The ball drops ballDropStep pixels per frame until it is within one cellSize of
                    // ball.y, then snaps there; with cellSize 20, ballDropStep 4 and ball.y 100, it
                    // goes 60, 64, and so on to 80, then jumps to 100.
                    if (bigButtons[selectedStage].state != EMPTY && cascading) {
                        if (cursorPixelY < ball.y - cellSize) {
                            cursorPixelY += ballDropStep;
                        } else {
                            cursorPixelY = ball.y;
                            // The slot's state is the bonus index layoutBoard wrote, so it clears
                            // the matching panel. The slot is then emptied so the drop never fires
                            // twice, and hintKind and hintMessage start the HINT_BONUS message sequence
                            // below.
                            switch (bigButtons[selectedStage].state) {
                            case 0:
                                bonusB.state = EMPTY;
                                break;
                            case 1:
                                bonusA.state = EMPTY;
                                break;
                            case 2:
                                bonusC.state = EMPTY;
                                break;
                            default:
                                break;
                            }
                            bigButtons[selectedStage].state = EMPTY;
                            cascading = false;
                            hintKind = HINT_BONUS;
                            hintMessage = ACTION_SIX;
                        }
                    }
                }

                // hintStarted here flags that the message sequence has started: the first frame
                // resets frame offsets and stores the start time in hintStart. The sequence ends only
                // after more than 10 frames and at least 2000 ms, when it clears hintKind, hintMessage
                // and both text lines.
                if (!busy && hintKind != HINT_NONE) {
                    if (!hintStarted) {
                        frameCounter = 0;
                        leftPanel.srcX = 0;
                        bonusA.srcX = 0;
                        colorIdx = 0;
                        hintBubble.srcX = 0;
                        hintStarted = true;
                        hintStart = now;
                    }
                    if (colorIdx < 2)
                        hintBubble.srcX = colorIdx * hintBubble.width;
                    colorIdx++;
                    if (colorIdx > 10 && now - hintStart > 2000) {
                        colorIdx = 0;
                        hintKind = HINT_NONE;
                        hintMessage = ACTION_NONE;
                        hintLine = "";
                        footerText = "";
                        hintStarted = false;
                        ball.srcX = 0;
                        hintBubble.srcX = 0;
                        hintStart = now;
                    }
                    // Text is picked only while hintLine is empty, so a chosen message stays for
                    // the rest of the sequence; the ball frame (2, 3 or 4) follows hintKind, and
                    // the hintTexts.readString index follows hintMessage.
                    if (hintLine.equals("")) {
                        if (hintKind == HINT_COMBO) {
                            ball.srcX = ball.width << 1;
                            // Clearing hintStarted makes the next call rerun the reset block,
                            // restarting colorIdx and the 2000 ms timer.
                            hintStarted = false;
                            if (hintMessage == ACTION_TWO)
                                hintLine = hintTexts.readString(4);
                            else if (hintMessage == ACTION_ONE)
                                hintLine = hintTexts.readString(3);
                            else if (hintMessage == ACTION_THREE)
                                hintLine = hintTexts.readString(5);
                        } else if (hintKind == HINT_BONUS) {
                            ball.srcX = ball.width * 3;
                            if (hintMessage == ACTION_SIX)
                                hintLine = hintTexts.readString(0);
                        } else if (hintKind == HINT_SHUFFLE) {
                            ball.srcX = ball.width << 2;
                            if (hintMessage == ACTION_FOUR) {
                                if (isWideDevice) {
                                    hintLine = hintTexts.readString(1);
                                    footerText = "";
                                } else {
                                    // narrow screens show the last word on a second line
                                    String messageID = hintTexts.readString(1);
                                    // The split keeps the leading space in footerText; for
                                    // example, "Well done now" becomes "Well done" and " now".
                                    int lastSpace = messageID.lastIndexOf(' ');
                                    hintLine = messageID.substring(0, lastSpace);
                                    footerText = messageID.substring(lastSpace, messageID.length());
                                }
                            }
                        }
                    }
                }
            }
        }

        switch (screenState) {
            case 1:
            case 2:
            case 3:
                // fadeElapsed is an offset from fadeStart that grows by 100 per call at most, so
                // each screen ends on the call that pushes it past 2500. The order is 1 to 2 to 3,
                // then 23 when dedication exists and 18 when it does not.
                if (System.currentTimeMillis() - fadeStart >= fadeElapsed) {
                    fadeElapsed += 100;
                    if (screenState == 3) {
                        // This works out to (colorIdx + 1) % 7, so index 6 wraps to 0.
                        colorIdx = (colorIdx + 1) % GRADIENT_COLORS.length == 0 ? 0 : colorIdx + 1;
                    }
                    if (fadeElapsed > 2500) {
                        if (screenState == 1) {
                            screenState = 2;
                            fadeElapsed = 0;
                        } else if (screenState == 2) {
                            screenState = 3;
                            fadeElapsed = 0;
                        } else if (screenState == 3) {
                            if (dedication == null) {
                                screenState = 18;
                            } else {
                                screenState = 23;
                            }
                            fadeElapsed = 0;
                        }
                    }
                }
                break;
            case 4:
                break;
            case 5:
                handleNavigation();
                break;
            case 6:
                startLevel();
                break;
            case 7:
                processCellAction();
                break;
            case 8:
                // Animation states step at most once per frameDelay ms; restamping frameStart
                // before the step spaces the next one from now.
                if (now - frameStart < frameDelay) {
                    return;
                }
                frameStart = now;
                animateMove();
                break;
            case 9:
                // Both cells of the swap are tested. If neither matches, pickedTile and targetTile trade
                // values and state 8 animates the move back; otherwise the cascade in state 10
                // begins.
                boolean firstMatch = matchAt(cursorX, cursorY, true);
                boolean secondMatch = matchAt(targetX, targetY, true);
                if (!secondMatch && !firstMatch) {
                    swappingBack = true;
                    int tmp = targetTile;
                    targetTile = pickedTile;
                    pickedTile = tmp;
                    screenState = 8;
                } else {
                    screenState = 10;
                    idleTicks = 0;
                    clearSelection();
                }
                break;
            case 10:
                if (now - frameStart < frameDelay) {
                    return;
                }
                frameStart = now;
                updateCascade();
                break;
            case 11:
                // State 11 always continues to the refill in state 12, and first sets subState 2
                // if the goal is met: MODE_ZERO compares bonusCount with flashCount, MODE_ONE and
                // MODE_THREE compare colCount with flashCount, and MODE_TWO compares colCount with
                // bonusCount.
                screenState = 12;
                if (mode != modeNone) {
                    if (mode == MODE_ZERO) {
                        if (bonusCount >= flashCount) {
                            subState = 2;
                        }
                    } else if (mode == MODE_ONE || mode == MODE_THREE) {
                        if (colCount >= flashCount) {
                            subState = 2;
                        }
                    } else if (mode == MODE_TWO) {
                        if (colCount >= bonusCount) {
                            subState = 2;
                        }
                    }
                }
                break;
            case 12:
                rnd.setSeed(System.currentTimeMillis());
                // refills.next gives the indices of cells to refill, and each gets a random value
                // in 0..colorCount-1. With colorCount 5, nextInt() % 5 lies in -4..4, and Math.abs
                // folds it to 0..4. clear() makes each an ordinary tile again, with no stale phase
                // or effect from the match that emptied its cell.
                refilledTiles = refills.next();
                refills.reset();
                int r = refilledTiles.length;
                freeTop = r - 1;
                while (--r >= 0) {
                    sprites[refilledTiles[r]].type = Math.abs(rnd.nextInt() % colorCount);
                    sprites[refilledTiles[r]].clear();
                    sprites[refilledTiles[r]].y = fillTile;
                }
                screenState = 13;
                // Backdating frameStart by frameDelay lets state 13 take its first step on the
                // next call instead of waiting.
                frameStart = now - frameDelay;
                break;
            case 13:
                if (now - frameStart < frameDelay) {
                    return;
                }
                frameStart = now;
                updateFallingTiles();
                break;
            case 14:
                if (now - frameStart < frameDelay) {
                    return;
                }
                checkBoard();
                break;
            case 15:
            case 16:
                processMoveKey();
                break;
            case 17:
                processKeyInput();
                break;
            case 18:
                if (!changeSlot) {
                    changeSlot = true;
                    screenState = 19;
                    subState2 = 5;
                    soundOn = false;
                }
                break;
            case 19:
                updateScreen();
                break;
            case 20:
                initGame();
                screenState = 1;
                break;
            case 21:
                // On entry the board is shuffled and animCounter set to shuffleFrames. The first timed
                // call decrements it and sets isRunning, and the next call zeroes it. While no
                // swap is found, the state stays 21, and each call shuffles and scans again.
                if (animCounter == 0) {
                    randomizeTiles();
                    animCounter = shuffleFrames;
                }

                if (!isRunning) {
                    if (now - frameStart < frameDelay) {
                        return;
                    }
                    frameStart = now;
                    animCounter--;
                    isRunning = true;
                } else {
                    animCounter = 0;
                }

                if (animCounter == 0) {
                    int row = boardRows;
                    while (--row >= 0) {
                        int col = boardColumns;
                        while (--col >= 0) {
                            if (canSwapAt(col, row)) {
                                screenState = 7;
                                isRunning = false;
                                // Setting row to 0 before the break also ends the outer loop,
                                // because --row then fails the >= 0 test.
                                row = 0;
                                break;
                            }
                        }
                    }
                    // Adds the time since pauseStart to elapsed, pushing the goal-mode deadline
                    // back by that span.
                    elapsed += now - pauseStart;
                }
                break;
            case 22:
                showScoreForm();
                break;
            case 23:
                if (!boxShown) {
                    // The message is wrapped to the screen width minus 10 and sized to its lines
                    // plus three line heights, leaving an 8 px margin at the bottom.
                    creditLines = wrapText(dedication.get("msg"), screenWidth - 10);
                    boxHeight = (creditLines.length + 3) * lineHeight;
                    startTransition(0, screenHeight - boxHeight - 8, screenWidth,
                            boxHeight - (lineHeight) + 8, 0x463C79);
                    // buffer is shared scratch space, so it is emptied before each string is
                    // built.
                    buffer.setLength(0);
                    copyright = buffer.append(copyright).append(" ")
                            .append(dedication.get("sname")).toString();
                    buffer.setLength(0);
                    helpFooter = buffer.append(helpFooter).append(" ")
                            .append(dedication.get("rname")).toString();
                }
                break;
            case 24:
                // State 24 waits for errorText. On "Upload Successful", the first character of the
                // scoresKey record becomes '0' and the store is saved under gameId; any non-empty
                // text sets animate. Until then, the dot frame advances every 500 ms and wraps at
                // the end of dotFrames.
                if (errorText.length() > 0) {
                    if (errorText.equals("Upload Successful")) {
                        buffer.setLength(0);
                        buffer.append(store.get(scoresKey));
                        buffer.setCharAt(0, '0');
                        store.put(scoresKey, buffer.toString());
                        BaseCanvas.saveStore(gameId, store);
                    }
                    animate = true;
                } else if (now - frameStart >= 500) {
                    dotIndex++;
                    if (dotIndex > dotFrames.length - 1) {
                        dotIndex = 0;
                    }
                    frameStart = now;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Slots of a level below bestStage / groupSize are all BUTTON_OPEN except slot 0, which is BUTTON_SELECTED.
     * Otherwise selectedStage = bestStage % groupSize splits them: with groupSize 8 and bestStage 19 at level
     * 2, slots 0–2 are BUTTON_OPEN, slot 3 is BUTTON_SELECTED and slots 4–7 are BUTTON_LOCKED.
     */
    private void layoutBoard() {
        int r;

        if (groupIndex < bestStage / this.groupSize) {
            selectedStage = 0;
            r = this.groupSize;
            while (--r >= 0) {
                bigButtons[r].index = r == 0 ? BUTTON_SELECTED : BUTTON_OPEN;
                bigButtons[r].state = EMPTY;
            }
        } else {
            selectedStage = bestStage % this.groupSize;
            r = this.groupSize;
            while (--r >= 0) {
                bigButtons[r].index = r < selectedStage ? BUTTON_OPEN : (r == selectedStage ? BUTTON_SELECTED : BUTTON_LOCKED);
                bigButtons[r].state = EMPTY;
            }
        }

        bonusB.state = EMPTY;
        bonusA.state = EMPTY;
        bonusC.state = EMPTY;
        // each level has six characters: up to three two-digit slot numbers, ';' marks an unused one
        r = groupIndex * 6;
        String layoutInfo;
        // Pairs are read at offsets 0, 2 and 4 for bonus 0, 1 and 2, and ";0;0;0" means no bonus.
        // For "03;012", slot 3 gets bonus 0, the middle pair is skipped, and 12 % 8 puts bonus 2
        // in slot 4.
        if (!(layoutInfo = layoutData.substring(r, r + 6)).equals(";0;0;0")) {
            r = 3;
            while (--r >= 0) {
                String val;
                if ((val = layoutInfo.substring(r * 2, r * 2 + 2)).charAt(0) != ';') {
                    bigButtons[Integer.parseInt(val) % this.groupSize].state = r;
                    switch (r) {
                        case 0:
                            bonusB.state = FIRST_BONUS;
                            break;
                        case 1:
                            bonusA.state = SECOND_BONUS;
                            break;
                        case 2:
                            bonusC.state = THIRD_BONUS;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        setupLevel();

        // Levels 0–4 take the backgroundColors pair at 2n+3 and 2n+2; any other level keeps the
        // colours already set.
        switch (groupIndex) {
            case 0:
                this.bgColor = this.backgroundColors[3];
                this.bgColor2 = this.backgroundColors[2];
                break;
            case 1:
                this.bgColor = this.backgroundColors[5];
                this.bgColor2 = this.backgroundColors[4];
                break;
            case 2:
                this.bgColor = this.backgroundColors[7];
                this.bgColor2 = this.backgroundColors[6];
                break;
            case 3:
                this.bgColor = this.backgroundColors[9];
                this.bgColor2 = this.backgroundColors[8];
                break;
            case 4:
                this.bgColor = this.backgroundColors[11];
                this.bgColor2 = this.backgroundColors[10];
            default:
                break;
        }
    }

    /**
     * When soundOn is set, an effect is started once and musicPlaying records that it is playing.
     * When soundOn is cleared, a playing effect is stopped and released.
     */
    private void updateSound() {
        if (soundOn) {
            if (musicPlaying) {
                return;
            }

            // The previous effect is stopped before the field is replaced, so two never play at
            // once.
            if (music != null) {
                music.stop();
            }

            if (screenState == 19) {
                music = new MusicPlayer(50331651);
            } else {
                if (mode == modeNone && screenState != 5) {
                    music = new MusicPlayer(50331650);
                } else if (restartMusic) {
                    // Clearing restartMusic means this level effect is chosen only once per request.
                    music = new MusicPlayer(musicIds[groupIndex]);
                    restartMusic = false;
                }
            }

            music.play(0);
            musicPlaying = true;

        } else {
            if (!musicPlaying) {
                return;
            }

            music.stop();
            music = null;
            musicPlaying = false;
        }
    }

/*
 * Paints every screen of a grid-based board game onto a MIDP canvas from one large method,
 * `paintScreen`, which branches on `screenState` and, for menu pages, on `subState2`. Each frame
 * it clears the screen, paints a shared backdrop, then runs exactly one branch: splash, title,
 * menu carousel, name entry, level scene, upload, game board or loading, each ending in `return`.
 * Painting also advances state: animation counters, the idle scene, enemy positions and the timer
 * anchor `elapsed` all change inside paint, so the repaint rate drives much of the animation.
 * Layout fields, images, `now` and the text sources must be set before the first paint.
 */
  /**
   * Draws one frame. Beyond drawing, it ticks animation counters, moves enemies, re-anchors the
   * timer while the overlay is shown, and latches end-screen text. Calling it twice per frame
   * therefore advances those twice, except where a millisecond check gates the step.
   */
  public final void paintScreen(Graphics g)
  {
    // Scratch values reused across branches; `x` also serves as a vertical offset on menu page 11.
    int x, y, w, idx;


    // Earlier frames leave a narrowed clip, so it is reset before the white clear. States that
    // return without drawing, such as 20 and 18, show plain white.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(font);

    // --- Background ---
    if (screenState > 0 && screenState != 20 && screenState != 4
        && screenState != 1 && screenState != 2 && screenState != 3
        && screenState != 18 && screenState != 23) {
      // Reached for positive states except splash, title and blank ones, which paint their own
      // backdrop.
      g.setClip(0, 0, screenWidth, screenHeight);
      // Menu, level scene and end screens use three bands: outer colour, 2 px white lines at
      // `pageTop`-2 and `pageBottom`-2, and the inner colour between them.
      if (screenState == 19 || screenState == 16 || screenState == 5) {
        // On the menu the pair is forced back to `backgroundColors`, [0] outside and [1] inside.
        // Screens 5 and 16 keep whatever `bgColor` and `bgColor2` hold.
        if (screenState != 5 && screenState != 16 && bgColor != backgroundColors[0]) {
          bgColor2 = backgroundColors[0];
          bgColor = backgroundColors[1];
        }
        g.setColor(bgColor2);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, pageTop - 2, screenWidth, pageBottom + 2 - pageTop);
        g.setColor(bgColor);
        g.fillRect(0, pageTop, screenWidth, pageBottom - 2 - pageTop);
      } else {
        // Every other state gets a single flat `bgColor` fill.
        g.setColor(bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
      }
    }

    // --- Splash / Transition ---
    if (screenState == 20) return;
    // Anchor 3 is `HCENTER` | `VCENTER`, so each splash image is centred on screen; 17 elsewhere
    // is `HCENTER` | `TOP`, and 20 is `TOP` | `LEFT`.
    if (screenState == 1) { g.drawImage(coinImage, screenWidth >> 1, screenHeight >> 1, 3); return; }
    if (screenState == 2) { g.drawImage(iconImage, screenWidth >> 1, screenHeight >> 1, 3); return; }
    // Second splash: black backdrop and a stack of `comboTicks` 2 px stripes starting from colour
    // `colorIdx`, with the image and caption on top.
    if (screenState == 3) {
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      int colorPos = colorIdx;
      for (int i = 0; i < comboTicks; i++) {
        g.setColor(GRADIENT_COLORS[colorPos]);
        g.fillRect(barX, barY2 + i * 2, barWidth, 2);
        // Wraps the colour index. With 7 colours, position 6 gives (6+1) % 7 == 0, so the next
        // stripe uses index 0. `colorIdx` must start within 0 to 6.
        colorPos = (colorPos + 1) % GRADIENT_COLORS.length == 0 ? 0 : colorPos + 1;
      }
      g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
      g.setColor(0xFFFFFF);
      g.drawString("Presents", screenWidth >> 1, (screenHeight >> 1) + 10, 17); return;
    }
    if (screenState == 18) return;
    // Title screens show the logo at the top; `animFrame` counts 0 to 20, and the exit label
    // appears only above 10, so it blinks.
    if (screenState == 4 || screenState == 23) {
      g.drawImage(logoImage, screenWidth >> 1, 0, 17);
      animFrame = animFrame < 20 ? animFrame + 1 : 0;

      // Screen 23 adds the transition overlay and, when `boxShown`, a credits box
      // `boxHeight` tall at the bottom.
      if (screenState == 23) {
        drawTransition(g);
        if (boxShown) {
          g.setFont(font);
          y = screenHeight - boxHeight;
          g.drawString(helpFooter, 5, y - 2, 20);
          // Walks the lines from last to first; line i sits (i+1) line heights below the box top,
          // so the order of drawing doesn't affect placement.
          for (int i = creditLines.length; --i >= 0;)
            g.drawString(creditLines[i], screenWidth >> 1, y + lineHeight * (i + 1), 17);
          // Right-aligned 5 px from the edge, two line heights above the bottom.
          g.drawString(copyright, screenWidth - font.stringWidth(copyright) - 5, screenHeight - (lineHeight << 1) - 2, 20);
        }
      }

      if (animFrame > 10) { g.setColor(0x000000); drawOutlinedText(g, labelExit, screenWidth >> 1, screenHeight - lineHeight - 2, 0x494949, 0xFFFFFF, true); }
      return;
    }

    // --- Menu pages ---
    if (screenState == 19) {
      // Menu page 0 is a three-row carousel: previous page on top, current in the middle, next
      // below. Each row has a palette banner, a flag and a title.
      if (subState2 == 0) {
        g.setColor(0xFFFFFF);
        g.drawString(labelPlay, screenWidth >> 1, pageBottom + 5, 17);

        // The two header buttons are laid out as one group 6 px apart and centred; `w` is the
        // group width.
        w = buttonRects[6].width + 6 + buttonRects[7].width;
        drawRegionSprite(g, buttonImages[buttonRects[6].index], (screenWidth - w) >> 1, 5, buttonRects[6].srcX, buttonRects[6].srcY, buttonRects[6].width, buttonRects[6].height);
        drawRegionSprite(g, buttonImages[buttonRects[7].index], (screenWidth + buttonRects[6].width + 6 - buttonRects[7].width) >> 1, 5, buttonRects[7].srcX, buttonRects[7].srcY, buttonRects[7].width, buttonRects[7].height);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, pageTop + 5, 0, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, pageBottom - 5 - arrowSize, arrowSize, 0, arrowSize, arrowSize);

        // Neighbours wrap over `menuScreens.length`. With 5 pages, page 0 has previous 4 and next 1,
        // and page 4 has next 0.
        prevIdx = (pageIndex != 0 ? pageIndex : menuScreens.length) - 1;
        nextIdx = pageIndex != menuScreens.length - 1 ? pageIndex + 1 : 0;

        prevRow = bannerOrder[prevIdx]; currentRow = bannerOrder[pageIndex]; nextRow = bannerOrder[nextIdx];
        // Centres the `bannerWidth`-wide banners; rows are spaced `bannerHeight + gridY` apart
        // starting 21 px below `pageTop`.
        x = (screenWidth - bannerWidth) >> 1;
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[prevRow], 6, x, pageTop + 21,                                 bannerWidth, bannerHeight);
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[nextRow],  6, x, pageTop + 21 + (bannerHeight + gridY << 1), bannerWidth, bannerHeight);
        // The gem sits 3 px above and a few px left of the middle banner and is drawn before it,
        // so that banner paints over it.
        g.drawImage(gemImage, ((screenWidth - 136) >> 1) - 1, pageTop + 18 + bannerHeight + gridY, 20);
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[currentRow], 6, x, pageTop + 21 + bannerHeight + gridY, bannerWidth, bannerHeight);

        // Side flags are cropped to `flagHeight - flagTrim` rows and placed so their bottom lines
        // up with the banner top. The current flag's height `flagHeight - animCounter` grows as
        // `animCounter` falls.
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + bannerHeight - (flagHeight - flagTrim), menuFlags[prevIdx] % 5 * flagWidth, (menuFlags[prevIdx] / 5) * flagHeight, flagWidth, flagHeight - flagTrim);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + (gridY << 1) + (bannerHeight * 3) - (flagHeight - flagTrim), menuFlags[nextIdx] % 5 * flagWidth, (menuFlags[nextIdx] / 5) * flagHeight, flagWidth, flagHeight - flagTrim);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + (bannerHeight << 1) + gridY - (flagHeight - animCounter), menuFlags[pageIndex] % 5 * flagWidth, (menuFlags[pageIndex] / 5) * flagHeight, flagWidth, flagHeight - animCounter);

        // Titles come from `titleOrder`; each is centred horizontally in the title column and
        // vertically within its `bannerHeight` row.
        prevRow = titleOrder[prevIdx]; currentRow = titleOrder[pageIndex]; nextRow = titleOrder[nextIdx];
        drawRegionSprite(g, buttonImages[buttonRects[prevRow].index], leftColumnX + (columnWidth - buttonRects[prevRow].width >> 1), 21 + pageTop + (bannerHeight - buttonRects[prevRow].height >> 1), buttonRects[prevRow].srcX, buttonRects[prevRow].srcY, buttonRects[prevRow].width, buttonRects[prevRow].height);
        drawRegionSprite(g, buttonImages[buttonRects[nextRow].index], leftColumnX + (columnWidth - buttonRects[nextRow].width >> 1), 21 + pageTop + (bannerHeight - buttonRects[nextRow].height >> 1) + (bannerHeight + gridY << 1), buttonRects[nextRow].srcX, buttonRects[nextRow].srcY, buttonRects[nextRow].width, buttonRects[nextRow].height);
        drawRegionSprite(g, buttonImages[buttonRects[currentRow].index], leftColumnX + (columnWidth - buttonRects[currentRow].width >> 1), 21 + pageTop + (bannerHeight - buttonRects[currentRow].height >> 1) + bannerHeight + gridY, buttonRects[currentRow].srcX, buttonRects[currentRow].srcY, buttonRects[currentRow].width, buttonRects[currentRow].height);
        return;
      } else if (subState2 == 13) {
        g.setColor(0xFFFFFF);
        g.drawString(labelPlay, screenWidth >> 1, pageBottom + 5, 17);
        // Shift binds looser than minus, so `screenWidth - w >> 1` is (`screenWidth` - w) / 2, the
        // centred x.
        drawRegionSprite(g, buttonImages[buttonRects[10].index], screenWidth - buttonRects[10].width >> 1, 5, buttonRects[10].srcX, buttonRects[10].srcY, buttonRects[10].width, buttonRects[10].height);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, pageTop + 5, 0, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, pageBottom - 5 - arrowSize, arrowSize, 0, arrowSize, arrowSize);
        switch (pageIndex) {
          case 0: prevRow = 7; currentRow = 1; nextRow = 3; break;
          case 1: prevRow = 1; currentRow = 3; nextRow = 2; break;
          case 2: prevRow = 3; currentRow = 2; nextRow = 5; break;
          case 3: prevRow = 2; currentRow = 5; nextRow = 7; break;
          case 4: prevRow = 5; currentRow = 7; nextRow = 1; break;
        }
        x = (screenWidth - bannerWidth) >> 1;
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[prevRow], 6, x, pageTop + 21,                                 bannerWidth, bannerHeight);
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[nextRow],  6, x, pageTop + 21 + (bannerHeight + gridY << 1), bannerWidth, bannerHeight);
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[currentRow],  6, x, pageTop + 21 + bannerHeight + gridY,       bannerWidth, bannerHeight);
        g.drawImage(gemImage, ((screenWidth - 136) >> 1) - 1, pageTop + 18 + bannerHeight + gridY, 20);

        // Neighbour pages wrap over `pauseScreens.length`, while the switches above assume
        // five pages.
        prevRow = (pageIndex != 0 ? pageIndex : pauseScreens.length) - 1;
        nextRow = pageIndex != pauseScreens.length - 1 ? pageIndex + 1 : 0;

        // Here the flag column is taken modulo `pauseFlags.length` rather than 5, so the atlas
        // row width follows that array's length.
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + bannerHeight - (flagHeight - flagTrim), pauseFlags[prevRow] % pauseFlags.length * flagWidth, pauseFlags[prevRow] / pauseFlags.length * flagHeight, flagWidth, flagHeight - flagTrim);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + (gridY << 1) + (bannerHeight * 3) - (flagHeight - flagTrim), pauseFlags[nextRow] % pauseFlags.length * flagWidth, pauseFlags[nextRow] / pauseFlags.length * flagHeight, flagWidth, flagHeight - flagTrim);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + (bannerHeight << 1) + gridY - (flagHeight - animCounter), pauseFlags[pageIndex] % pauseFlags.length * flagWidth, pauseFlags[pageIndex] / pauseFlags.length * flagHeight, flagWidth, flagHeight - animCounter);

        switch (pageIndex) {
          case 0: prevRow = 8;  currentRow = 9;  nextRow = 7;  break;
          case 1: prevRow = 9;  currentRow = 7;  nextRow = 12; break;
          case 2: prevRow = 7;  currentRow = 12; nextRow = 11; break;
          case 3: prevRow = 12; currentRow = 11; nextRow = 8;  break;
          case 4: prevRow = 11; currentRow = 8;  nextRow = 9;  break;
        }
        drawRegionSprite(g, buttonImages[buttonRects[prevRow].index], leftColumnX + (columnWidth - buttonRects[prevRow].width >> 1), 21 + pageTop + (bannerHeight - buttonRects[prevRow].height >> 1), buttonRects[prevRow].srcX, buttonRects[prevRow].srcY, buttonRects[prevRow].width, buttonRects[prevRow].height);
        drawRegionSprite(g, buttonImages[buttonRects[currentRow].index], leftColumnX + (columnWidth - buttonRects[currentRow].width >> 1), 21 + pageTop + (bannerHeight - buttonRects[currentRow].height >> 1) + bannerHeight + gridY, buttonRects[currentRow].srcX, buttonRects[currentRow].srcY, buttonRects[currentRow].width, buttonRects[currentRow].height);
        drawRegionSprite(g, buttonImages[buttonRects[nextRow].index], leftColumnX + (columnWidth - buttonRects[nextRow].width >> 1), 21 + pageTop + (bannerHeight - buttonRects[nextRow].height >> 1) + (bannerHeight + gridY << 1), buttonRects[nextRow].srcX, buttonRects[nextRow].srcY, buttonRects[nextRow].width, buttonRects[nextRow].height);
        return;
      } else if (subState2 == 1) {
        return;
      } else if (subState2 == 11) {
        // Menu page 11 lists pages as rows, each with a shared button (rect 13), a page title 10
        // px to its right and a banner. Neighbours wrap with a fixed count of 5.
        g.setColor(0xFFFFFF);
        g.drawString(labelPlay, screenWidth >> 1, pageBottom + 5, 17);
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel), pageBottom + 5, 20);
        // The two header buttons form one group 6 px apart: the first at (`screenWidth` - total) /
        // 2, the second its width plus 6 px further right.
        drawRegionSprite(g, buttonImages[buttonRects[13].index], screenWidth - (buttonRects[13].width + 6 + buttonRects[14].width) >> 1, 5, buttonRects[13].srcX, buttonRects[13].srcY, buttonRects[13].width, buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[14].index], (screenWidth + buttonRects[13].width + 6) - buttonRects[14].width >> 1, 5, buttonRects[14].srcX, buttonRects[14].srcY, buttonRects[14].width, buttonRects[14].height);
        drawRegionSprite(g, arrowImage, screenWidth - arrowSize >> 1, pageTop + 5, 0, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, pageBottom - 5 - arrowSize, arrowSize, 0, arrowSize, arrowSize);
        switch (pageIndex) {
          case 0: prevRow = 6; currentRow = 0; nextRow = 1; break;
          case 1: prevRow = 0; currentRow = 1; nextRow = 5; break;
          case 2: prevRow = 1; currentRow = 5; nextRow = 4; break;
          case 3: prevRow = 5; currentRow = 4; nextRow = 6; break;
          case 4: prevRow = 4; currentRow = 6; nextRow = 0; break;
        }
        // Clips to the middle band so banners sliding near its edges don't paint over the header
        // or footer.
        g.setClip(0, pageTop, screenWidth, pageBottom - pageTop);
        x = (screenWidth - bannerWidth) >> 1;
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[prevRow], 6, x, pageTop + 21,                  bannerWidth, bannerHeight);
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[currentRow],  6, x, pageTop + 21 + bannerHeight + gridY, bannerWidth, bannerHeight);
        g.drawImage(gemImage, ((screenWidth - 136) >> 1) - 1, pageTop + 18 + bannerHeight + gridY, 20);
        drawPaletteImage(g, bannerPixels, bannerIndices, bannerPalettes[nextRow],  6, x, pageTop + 21 + (bannerHeight + gridY << 1), bannerWidth, bannerHeight);

        prevRow = (pageIndex != 0 ? pageIndex : 5) - 1;
        nextRow = pageIndex != 4 ? pageIndex + 1 : 0;
        // kept for the lock overlay below, after the fields are reused
        int prevPage = prevRow,
            nextPage = nextRow;

        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + bannerHeight - (flagHeight - flagTrim), groupFlags[prevRow] % 5 * flagWidth, (groupFlags[prevRow] / 5) * flagHeight, flagWidth, flagHeight - flagTrim);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + (bannerHeight << 1) + gridY - (flagHeight - animCounter), groupFlags[pageIndex] % 5 * flagWidth, (groupFlags[pageIndex] / 5) * flagHeight, flagWidth, flagHeight - animCounter);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, pageTop + 19 + (gridY << 1) + (bannerHeight * 3) - (flagHeight - flagTrim), groupFlags[nextRow] % 5 * flagWidth, (groupFlags[nextRow] / 5) * flagHeight, flagWidth, flagHeight - flagTrim);

        switch (pageIndex) {
          case 0: prevRow = 19; currentRow = 15; nextRow = 16; break;
          case 1: prevRow = 15; currentRow = 16; nextRow = 17; break;
          case 2: prevRow = 16; currentRow = 17; nextRow = 18; break;
          case 3: prevRow = 17; currentRow = 18; nextRow = 19; break;
          case 4: prevRow = 18; currentRow = 19; nextRow = 15; break;
        }
        y = 21 + pageTop;
        // `x` is reused as the vertical offset that centres rect 13 in a `bannerHeight` row.
        x = bannerHeight - buttonRects[13].height >> 1;
        drawRegionSprite(g, buttonImages[buttonRects[13].index],     leftColumnX,             y + x,                                                                                                   buttonRects[13].srcX,     buttonRects[13].srcY,     buttonRects[13].width,     buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[prevRow].index], leftColumnX + buttonRects[13].width + 10, y + (bannerHeight - buttonRects[prevRow].height >> 1),                              buttonRects[prevRow].srcX, buttonRects[prevRow].srcY, buttonRects[prevRow].width, buttonRects[prevRow].height);
        drawRegionSprite(g, buttonImages[buttonRects[13].index],     leftColumnX,             y + x + bannerHeight + gridY,                                                                            buttonRects[13].srcX,     buttonRects[13].srcY,     buttonRects[13].width,     buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[currentRow].index], leftColumnX + buttonRects[13].width + 10, y + (bannerHeight - buttonRects[currentRow].height >> 1) + bannerHeight + gridY,           buttonRects[currentRow].srcX, buttonRects[currentRow].srcY, buttonRects[currentRow].width, buttonRects[currentRow].height);
        drawRegionSprite(g, buttonImages[buttonRects[13].index],     leftColumnX,             y + x + (bannerHeight + gridY << 1),                                                                    buttonRects[13].srcX,     buttonRects[13].srcY,     buttonRects[13].width,     buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[nextRow].index], leftColumnX + buttonRects[13].width + 10, y + (bannerHeight - buttonRects[nextRow].height >> 1) + (bannerHeight + gridY << 1), buttonRects[nextRow].srcX, buttonRects[nextRow].srcY, buttonRects[nextRow].width, buttonRects[nextRow].height);

        g.setClip(0, pageTop, screenWidth, pageBottom - pageTop);

        // Only the two neighbour rows are tested, never the current page. A locked row gets
        // `bannerWidth >> 1` copies of `bonusImage` at 2 px steps: with 131 that is 65 copies, from 2
        // to 130 px left of the banner's right edge.
        if (prevPage > bestStage / groupSize) {
          int n = bannerWidth >> 1;
          while (--n >= 0) g.drawImage(bonusImage, ((screenWidth + bannerWidth) >> 1) - (n + 1 << 1), 21 + pageTop, 20);
        }
        if (nextPage > bestStage / groupSize) {
          int n = bannerWidth >> 1;
          while (--n >= 0) g.drawImage(bonusImage, ((screenWidth + bannerWidth) >> 1) - (n + 1 << 1), 21 + pageTop + (bannerHeight + gridY << 1), 20);
        }
        return;
      } else if (subState2 == 2) {
        return;
      } else if (subState2 == 3) {
        // Gallery pages: a header button, flanking arrows `buttonWidth` apart around the centre, and
        // the gallery image for `groupIndex`. Arrow atlas frames are `arrowSize` wide; frame 3 is
        // used on the left and frame 2 on the right.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, screenWidth >> 1, pageBottom + 5, 17);
        drawRegionSprite(g, buttonImages[buttonRects[2].index], screenWidth - buttonRects[2].width >> 1, 5, buttonRects[2].srcX, buttonRects[2].srcY, buttonRects[2].width, buttonRects[2].height);
        drawRegionSprite(g, arrowImage, (screenWidth - buttonWidth >> 1) - arrowSize - 2, screenHeight >> 1, arrowSize * 3, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth + buttonWidth >> 1) + 2, screenHeight >> 1, arrowSize << 1, 0, arrowSize, arrowSize);
        g.drawImage(galleryImages[groupIndex], screenWidth >> 1, pageTop + lineHeight * 3, 17);

        // The locked picture (5) shows a three-line text with the page number. Other pictures show one string
        // chosen by page, e.g. page 2 reads string 4, and pages past 3 all read string 6.
        if (groupIndex == 5) {
          drawOutlinedText(g, galleryTexts.readString(0), screenWidth >> 1, baseY - (lineHeight << 1) - 3, 0x494949, 0xFFFFFF, true);
          buffer.setLength(0);
          drawOutlinedText(g, buffer.append(galleryTexts.readString(1)).append(" ").append(pageIndex + 1).toString(), screenWidth >> 1, baseY - lineHeight - 2, 0x494949, 0xFFFFFF, true);
          drawOutlinedText(g, galleryTexts.readString(7), screenWidth >> 1, baseY - 1, 0x494949, 0xFFFFFF, true);
        } else {
          switch (pageIndex) {
            case 0: x = 2; break;
            case 1: x = 3; break;
            case 2: x = 4; break;
            case 3: x = 5; break;
            default: x = 6; break;
          }
          drawOutlinedText(g, galleryTexts.readString(x), screenWidth >> 1, pageTop + lineHeight, 0x494949, 0xFFFFFF, true);
        }
        buffer.setLength(0);
        // Page counter with a fixed total, e.g. "3/5" on page 2.
        drawOutlinedText(g, buffer.append(pageIndex + 1).append("/").append(5).toString(), screenWidth >> 1, pageBottom - lineHeight - 2, 0x494949, 0xFFFFFF, true);
        return;
      } else if (subState2 == 4) {
        // When `offerUpload`, the title moves to x = half the width of `okLabel`, and `okLabel`
        // is centred 5 px from the right edge.
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, (offerUpload ? font.stringWidth(okLabel) : screenWidth) >> 1, pageBottom + 5, 17);
        if (offerUpload) {
          g.drawString(okLabel, screenWidth - (font.stringWidth(okLabel) >> 1) - 5, pageBottom + 5, 17);
        }
        // Buttons 4 and 5 touch and are centred as a pair; screen 17 repeats this header.
        x = (screenWidth - buttonRects[4].width - buttonRects[5].width) >> 1;
        drawRegionSprite(g, buttonImages[buttonRects[4].index], x, 5, buttonRects[4].srcX, buttonRects[4].srcY, buttonRects[4].width, buttonRects[4].height);
        drawRegionSprite(g, buttonImages[buttonRects[5].index], x + buttonRects[4].width, 5, buttonRects[5].srcX, buttonRects[5].srcY, buttonRects[5].width, buttonRects[5].height);
        g.setClip(0, pageTop, screenWidth, pageBottom - pageTop);
        if (highScoreData.length() > 0) {
          String rest = highScoreData;
          int i;
          // Parses from the end: each step takes the text after the last ';' and cuts it off. The
          // last entry lands on row 4 and the first on row 0, each name at x 20 and score at x
          // 110.
          for (i = 5; --i >= 0;) {
            int sep;
            sep = rest.lastIndexOf(';');
            String entry = rest.substring(sep + 1);
            drawOutlinedText(g, entry.substring(0, 3), 20, pageTop + lineSpacing * i + 5, 0x494949, 0xFFFFFF, true);
            drawOutlinedText(g, entry.substring(4), 110, pageTop + lineSpacing * i + 5, 0x494949, 0xFFFFFF, true);
            rest = rest.substring(0, sep);
          }
        }
        return;
      } else if (subState2 == 5) {
        // Two toggle buttons side by side around the centre with labels beneath. The left uses
        // source row `soundOn ? 1 : 0` and the right the other row, so the two always show
        // opposite states.
        g.setColor(0xFFFFFF);
        g.setColor(0xFFFFFF);
        g.drawString(labelPlay, 5, pageBottom + 5, 20);
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel), pageBottom + 5, 20);
        drawRegionSprite(g, buttonImages[buttonRects[12].index], screenWidth - buttonRects[12].width >> 1, 5, buttonRects[12].srcX, buttonRects[12].srcY, buttonRects[12].width, buttonRects[12].height);
        drawRegionSprite(g, buttonImage, (screenWidth >> 1) - buttonSize - 5, screenHeight - buttonSize >> 1, 0, soundOn ? buttonSize : 0, buttonSize, buttonSize);
        drawRegionSprite(g, buttonImage, (screenWidth >> 1) + 5, screenHeight - buttonSize >> 1, buttonSize, soundOn ? 0 : buttonSize, buttonSize, buttonSize);
        drawOutlinedText(g, infoText, screenWidth >> 1, (screenHeight >> 1) - buttonSize, 0x494949, 0xFFFFFF, true);
        drawOutlinedText(g, dialogText, (screenWidth - buttonSize - 5) >> 1, (screenHeight + buttonSize >> 1) + 5, 0x494949, 0xFFFFFF, true);
        drawOutlinedText(g, errorText2, (screenWidth + buttonSize + 5) >> 1, (screenHeight + buttonSize >> 1) + 5, 0x494949, 0xFFFFFF, true);
        return;
      } else if (subState2 == 6) {
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, screenWidth >> 1, pageBottom + 5, 17);
        drawRegionSprite(g, buttonImages[buttonRects[11].index], screenWidth - buttonRects[11].width >> 1, 5, buttonRects[11].srcX, buttonRects[11].srcY, buttonRects[11].width, buttonRects[11].height);
        // Pages 6 and 7 draw only a header and title here and hand the body to their own painters.
        paintHelpPage(g);
        return;
      } else if (subState2 == 7) {
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, screenWidth >> 1, pageBottom + 5, 17);
        drawRegionSprite(g, buttonImages[buttonRects[3].index], screenWidth - buttonRects[3].width >> 1, 5, buttonRects[3].srcX, buttonRects[3].srcY, buttonRects[3].width, buttonRects[3].height);
        paintCreditsPage(g);
        return;
      }
      return;
    }

    // --- Screen 17: Name input ---
    if (screenState == 17) {
      // Name entry always takes its band colours straight from `backgroundColors`, ignoring
      // `bgColor` and `bgColor2`.
      g.setColor(backgroundColors[0]);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, pageTop - 2, screenWidth, pageBottom + 2 - pageTop);
      g.setColor(backgroundColors[1]);
      g.fillRect(0, pageTop, screenWidth, pageBottom - 2 - pageTop);

      x = (screenWidth - buttonRects[4].width - buttonRects[5].width) >> 1;
      drawRegionSprite(g, buttonImages[buttonRects[4].index], x, 5, buttonRects[4].srcX, buttonRects[4].srcY, buttonRects[4].width, buttonRects[4].height);
      drawRegionSprite(g, buttonImages[buttonRects[5].index], x + buttonRects[4].width, 5, buttonRects[5].srcX, buttonRects[5].srcY, buttonRects[5].width, buttonRects[5].height);

      g.setColor(0xFFFFFF);
      g.drawString(labelHelp, screenWidth >> 1, pageBottom + 5, 17);
      buffer.setLength(0);
      drawOutlinedText(g, buffer.append(endTexts.readString(6)).toString(), screenWidth >> 1, baseY - lineHeight, 0x494949, 0xFFFFFF, true);
      buffer.setLength(0);
      // The score shown is `bonusCount`, built through `buffer` to turn the int into text.
      drawOutlinedText(g, buffer.append(bonusCount).toString(), screenWidth >> 1, baseY, 0x494949, 0xFFFFFF, true);
      if (editing) {
        drawOutlinedText(g, endTexts.readString(7), screenWidth >> 1, baseY + lineHeight + 10, 0x494949, 0xFFFFFF, true);
        // Characters sit 3.5 line heights below `baseY`; 7x7 arrow frames 0 and 1 go just above
        // and below the selected slot.
        y = baseY + (lineHeight << 2) - (lineHeight >> 1);
        buffer.setLength(0);
        drawOutlinedText(g, buffer.append(nameChars[0]).toString(), optionX[0], y, 0x494949, 0xFFFFFF, true);
        buffer.setLength(0);
        drawOutlinedText(g, buffer.append(nameChars[1]).toString(), optionX[1], y, 0x494949, 0xFFFFFF, true);
        buffer.setLength(0);
        drawOutlinedText(g, buffer.append(nameChars[2]).toString(), optionX[2], y, 0x494949, 0xFFFFFF, true);
        drawRegionSprite(g, arrowIcon, optionX[nameIndex] - 4, y - arrowIcon.getHeight() - 2, 0, 0, 7, 7);
        drawRegionSprite(g, arrowIcon, optionX[nameIndex] - 4, y + lineHeight + 2, 7, 0, 7, 7);
        return;
      }
      // Once editing ends, the choice prompt appears only if `offerUpload` is set; otherwise the
      // screen stops at the score.
      if (!offerUpload) return;

      drawOutlinedText(g, endTexts.readString(8), screenWidth >> 1, baseY + lineHeight + 10, 0x494949, 0xFFFFFF, true);
      drawOutlinedText(g, endTexts.readString(9), screenWidth >> 1, baseY + (lineHeight << 1) + 10, 0x494949, 0xFFFFFF, true);
      // `cursorBlink` switches the shown option between `dialogText` and `errorText2`, with arrows
      // above and below it.
      drawOutlinedText(g, cursorBlink ? dialogText : errorText2, screenWidth >> 1, barY, 0x494949, 0xFFFFFF, true);
      drawRegionSprite(g, arrowIcon, screenWidth >> 1, barY - arrowIcon.getHeight(), 0, 0, 7, 7);
      drawRegionSprite(g, arrowIcon, screenWidth >> 1, barY + (arrowIcon.getHeight() << 1), 7, 0, 7, 7);
      return;
    }

    // --- Screens 5 and 16 ---
    if (screenState == 5 || screenState == 16) {
      // Scene screens: the header is clipped to the strip above `pageTop` and shows rect 13 beside
      // the level's title rect.
      g.setClip(0, 0, screenWidth, pageTop);
      drawRegionSprite(g, buttonImages[buttonRects[13].index],
                       screenWidth - (buttonRects[13].width + buttonRects[15].width + 5) >> 1,
                       pageTop - 5 - buttonRects[13].height,
                       buttonRects[13].srcX, buttonRects[13].srcY,
                       buttonRects[13].width, buttonRects[13].height);
      // Title rects for levels start at 15, so `groupIndex` must stay within the entries that
      // follow.
      idx = 15 + groupIndex;
      // Evaluates to (`screenWidth` + w13 - w15 + 5) / 2, which is the first button's x plus its
      // width plus 5.
      drawRegionSprite(g, buttonImages[buttonRects[idx].index],
                       screenWidth - (buttonRects[15].width - buttonRects[13].width - 5) >> 1,
                       pageTop - 5 - buttonRects[idx].height,
                       buttonRects[idx].srcX, buttonRects[idx].srcY,
                       buttonRects[idx].width, buttonRects[idx].height);

      g.setClip(0, pageTop, screenWidth, pageBottom - pageTop);
      // Scene sprites are shifted up by the height below the band plus 2 px and drawn from source
      // (0,0), their first frame, so the scene stays still here.
      y = screenHeight - pageBottom + 2;

      if (bonusC.state == EMPTY)
        drawRegionSprite(g, bonusCImage, bonusC.x, bonusC.y - y,
                         0, 0, bonusC.width, bonusC.height);
      drawRegionSprite(g, leftPanelImage, leftPanel.x, leftPanel.y - y,
                       0, 0, leftPanel.width, leftPanel.height);
      drawRegionSprite(g, ballImage, ball.x, ball.y - y,
                       0, 0, ball.width, ball.height);
      if (bonusA.state == EMPTY)
        drawRegionSprite(g, bonusAImage, bonusA.x, bonusA.y - y,
                         0, 0, bonusA.width, bonusA.height);
      if (bonusB.state == EMPTY)
        drawRegionSprite(g, bonusBImage, bonusB.x, bonusB.y - y,
                         0, 0, bonusB.width, bonusB.height);

      // Level select: one tile per column, with the sheet row chosen by `index` * `buttonSize` and
      // a centred coin when `state` is not `EMPTY`. The footer is clipped to 40 px below
      // `pageBottom`.
      if (screenState == 5) {
        for (idx = groupSize; --idx >= 0;) {
          drawRegionSprite(g, characterSheet, bigButtons[idx].x, bigButtons[idx].y,
                           bigButtons[idx].srcX, bigButtons[idx].srcY + bigButtons[idx].index * buttonSize,
                           bigButtons[idx].width, bigButtons[idx].height);
          if (bigButtons[idx].state != EMPTY)
            g.drawImage(coinImage, bigButtons[idx].x + (bigButtons[idx].width >> 1),
                        bigButtons[idx].y + (bigButtons[idx].height >> 1), 20);
        }
        g.setClip(0, pageBottom, screenWidth, 40);
        g.setColor(0xFFFFFF);
        g.drawString(labelPlay, 5, pageBottom + 5, 20);
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel), pageBottom + 5, 20);
      } else {
        // End screen: the messages are chosen once and latched by `endTextsChosen`. `stageIndex` at or
        // above `stageCount` (40) selects string 5, lower values string 3.
        drawTransition(g);
        if (!endTextsChosen) {
          endTextsChosen = true;
          messageTop = endTexts.readString(2);
          messageMiddle = stageIndex >= stageCount ? endTexts.readString(5) : endTexts.readString(3);
        }
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(messageTop, screenWidth >> 1, baseY - lineHeight, 17);
        g.drawString(messageMiddle, screenWidth >> 1, baseY, 17);
        g.setClip(0, pageBottom, screenWidth, 40);
        g.setColor(0xFFFFFF);
        g.drawString(labelHelp, screenWidth >> 1, pageBottom + 5, 17);
      }
      return;
    }

    // --- Screen 24: Uploading ---
    if (screenState == 24) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(logoImage, screenWidth >> 1, 0, 17);
      // The width is measured on a fixed five-dot string and the text is left-aligned from there,
      // so the word doesn't shift as the dots change.
      if (errorText.equals("")) {
        buffer.setLength(0);
        buffer.append("Uploading").append(dotFrames[dotIndex]);
        w = font.stringWidth("Uploading.....");
        drawOutlinedText(g, buffer.toString(), (screenWidth - w) >> 1, (screenHeight >> 1) + 50, 0x494949, 0xFFFFFF, false);
      } else {
        drawOutlinedText(g, errorText, (screenWidth - font.stringWidth(errorText)) >> 1, (screenHeight >> 1) + 50, 0x494949, 0xFFFFFF, false);
        drawOutlinedText(g, labelHelp, screenWidth >> 1, screenHeight - lineHeight, 0x494949, 0xFFFFFF, true);
      }
      return;
    }

    // --- Game running screen ---
    if (!(screenState == 6 || (!allowPenalty && screenState > 0))) {
      // The branch is entered when the state is not 6 and either `allowPenalty` is set or the
      // state is not positive. Non-positive states stop here, leaving the white clear. State 6, or
      // `allowPenalty` false with a positive state, falls through to the loading screen.
      if (screenState <= 0) return;
      // Every 60 ms, except on screen 15: `animFrame` cycles 0 to 5 and `colorFrame` 0 to 2.
      // `idleTicks` advances on screen 10. `cursorFrame` steps once per `animFrame` wrap, so every
      // sixth tick.
      if (screenState != 15 && System.currentTimeMillis() - lastRepaint > tickDelay) {
        animFrame = animFrame < 5 ? animFrame + 1 : 0;
        colorFrame = colorFrame < 2 ? colorFrame + 1 : 0;
        if (screenState == 10) idleTicks = idleTicks < 5 ? idleTicks + 1 : -1;
        if (pendingKey != keyFire && animFrame == 0) {
          cursorFrame = cursorFrame < colorCount - 1 ? cursorFrame + 1 : 0;
        }
        lastRepaint = now;
      }

      // The idle scene and enemies exist only in timed modes; in `modeNone` just the board and
      // overlay are drawn.
      if (mode != modeNone) {
        if (!busy && screenState != 15) {
          if (now - lastMoveTime > idleStepDelay) {
            if (hintKind == HINT_NONE) {
              // About one step in eleven starts a ball blink, counted down in `blinkTicks`.
              if (ballMoving) {
                blinkTicks--;
                if (blinkTicks > 0 && ball.srcX == 0) ball.srcX = ball.width;
                else { ball.srcX = 0; ballMoving = false; }
              } else if (rnd.nextInt() % 11 == 0) {
                ballMoving = true; blinkTicks = 5;
              }

              // Advances the shared frame counter and maps it through `frameIndexMap` to the
              // panel's source x.
              frameCounter = frameCounter < frameIndexMap.length - 1 ? frameCounter + 1 : 0;
              leftPanel.srcX = frameIndexMap[frameCounter] * leftPanel.width;

              // Levels 24 to 31 give `bonusA` three frames: map 0 gives frame 0, 1 to 2 frame 1,
              // and 3 or more frame 2. Levels 16 to 23 keep its frame and jitter its position
              // around `basePos`/`baseDir`, e.g. map value 3 moves it 1 right and 1 up.
              if (stageIndex >= 16 && stageIndex <= 31) {
                if (stageIndex > 23 && stageIndex < 32) {
                  if (bonusA.state == EMPTY) bonusA.srcX = frameIndexMap[frameCounter] == 0 ? 0 : frameIndexMap[frameCounter] < 3 ? bonusA.width : bonusA.width << 1;
                  if (bonusC.state == EMPTY) bonusC.srcX = frameIndexMap[frameCounter] * bonusC.width;
                } else if (bonusA.state == EMPTY) {
                  switch (frameIndexMap[frameCounter]) {
                    case 1: bonusA.x = basePos - 1; bonusA.y = baseDir; break;
                    case 2: bonusA.x = basePos - 2; bonusA.y = baseDir; break;
                    case 3: bonusA.x = basePos + 1; bonusA.y = baseDir - 1; break;
                    case 4: bonusA.x = basePos + 2; bonusA.y = baseDir - 2; break;
                    default: bonusA.x = basePos; bonusA.y = baseDir; break;
                  }
                }
              } else if (bonusA.state == EMPTY) {
                bonusA.srcX = frameIndexMap[frameCounter] * bonusA.width;
              }
              // A 1 px bob while the panel is on frame 0, applied to the ball when idle and always
              // to `bonusB`.
              comboTicks = leftPanel.srcX == 0 ? 1 : 0;
            }
            lastMoveTime = now;
          }
        }

        if (!busy) {
          // Levels 1 and 2 use the first `smallEnemyCount` enemies and the rest use all, so `enemies`
          // needs at least `smallEnemyCount` entries.
          for (idx = groupIndex == 1 || groupIndex == 2 ? smallEnemyCount : enemies.length; --idx >= 0;) {
            if (screenState != 15 && screenState != 16) {
              switch (groupIndex) {
              // Level 0 spawns about once per 170 frames at a point along the top or right edge: x
              // runs 20 up to twice the width plus 19, and any excess over the width becomes y.
              // With width 176, 250 spawns at (176, 74). Enemies move 3 px left and down per
              // frame.
              case 0:
                if (enemies[idx].state == INACTIVE) {
                  if (rnd.nextInt() % 170 == 0) {
                    enemies[idx].state = ACTIVE;
                    // A random frame below `index`, the enemy's frame count, so `index` must be
                    // positive.
                    enemies[idx].srcX = Math.abs(rnd.nextInt() % enemies[idx].index);
                    x = 20 + Math.abs(rnd.nextInt() % (screenWidth << 1));
                    if (x > screenWidth) {
                      enemies[idx].x = screenWidth;
                      enemies[idx].y = x - screenWidth;
                    } else {
                      enemies[idx].x = x;
                      enemies[idx].y = -enemies[idx].height;
                    }
                    // Only the next enemy in the array is checked. Overlapping x is pushed one
                    // width right; overlapping y is pushed one height up here and in the default
                    // case, but down on levels 1 to 3.
                    if (idx < enemies.length - 1) {
                      if (enemies[idx].x > enemies[idx + 1].x && enemies[idx].x < enemies[idx + 1].x + enemies[idx + 1].width)
                        enemies[idx].x += enemies[idx].width;
                      if (enemies[idx].y > enemies[idx + 1].y && enemies[idx].y < enemies[idx + 1].y + enemies[idx + 1].height)
                        enemies[idx].y -= enemies[idx].height;
                    }
                  }
                } else if (enemies[idx].x > -enemies[idx].width && enemies[idx].y < screenHeight + enemies[idx].height) {
                  enemies[idx].x -= 3; enemies[idx].y += 3;
                } else enemies[idx].state = INACTIVE;
                break;
              // Level 1 spawns about once per 50 frames at the right edge, at a height between
              // `barY` and `pageBottom`. Each enemy gets a speed of 1 to 5 px per frame leftward and
              // goes inactive once fully off the left edge.
              case 1:
                if (enemies[idx].state == INACTIVE) {
                  if (rnd.nextInt() % 50 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].x = screenWidth;
                    enemies[idx].y = barY + Math.abs(rnd.nextInt() % (pageBottom - barY));
                    enemies[idx].speed = Math.abs(rnd.nextInt() % 5) + 1;
                    if (idx < enemies.length - 1) {
                      if (enemies[idx].x > enemies[idx + 1].x && enemies[idx].x < enemies[idx + 1].x + enemies[idx + 1].width)
                        enemies[idx].x += enemies[idx].width;
                      if (enemies[idx].y > enemies[idx + 1].y && enemies[idx].y < enemies[idx + 1].y + enemies[idx + 1].height)
                        enemies[idx].y += enemies[idx].height;
                    }
                  }
                } else if (enemies[idx].x > -enemies[idx].width) {
                  enemies[idx].x -= enemies[idx].speed;
                } else enemies[idx].state = INACTIVE;
                break;
              // Level 2 is level 1 with a fixed 3 px speed and no new random frame, so the
              // previous `srcX` is kept.
              case 2:
                if (enemies[idx].state == INACTIVE) {
                  if (rnd.nextInt() % 50 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].x = screenWidth;
                    enemies[idx].y = barY + Math.abs(rnd.nextInt() % (pageBottom - barY));
                    if (idx < enemies.length - 1) {
                      if (enemies[idx].x > enemies[idx + 1].x && enemies[idx].x < enemies[idx + 1].x + enemies[idx + 1].width)
                        enemies[idx].x += enemies[idx].width;
                      if (enemies[idx].y > enemies[idx + 1].y && enemies[idx].y < enemies[idx + 1].y + enemies[idx + 1].height)
                        enemies[idx].y += enemies[idx].height;
                    }
                  }
                } else if (enemies[idx].x > -enemies[idx].width) {
                  enemies[idx].x -= 3;
                } else enemies[idx].state = INACTIVE;
                break;
              // Level 3 spawns at a random x that keeps the sprite on screen, starting at the
              // bottom edge since `groupIndex` is 3 here. It rises 3 px per frame until fully
              // above the top.
              case 3:
                if (enemies[idx].state == INACTIVE) {
                  if (rnd.nextInt() % 170 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].srcX = Math.abs(rnd.nextInt() % enemies[idx].index);
                    enemies[idx].x = Math.abs(rnd.nextInt() % (screenWidth - enemies[idx].width));
                    enemies[idx].y = groupIndex == 3 ? screenHeight : -enemies[idx].height;
                    if (idx < enemies.length - 1) {
                      if (enemies[idx].x > enemies[idx + 1].x && enemies[idx].x < enemies[idx + 1].x + enemies[idx + 1].width)
                        enemies[idx].x += enemies[idx].width;
                      if (enemies[idx].y > enemies[idx + 1].y && enemies[idx].y < enemies[idx + 1].y + enemies[idx + 1].height)
                        enemies[idx].y += enemies[idx].height;
                    }
                  }
                } else if (enemies[idx].y > -enemies[idx].height) {
                  enemies[idx].y -= 3;
                } else enemies[idx].state = INACTIVE;
                break;
              // Remaining levels spawn above the top edge and fall 3 px per frame until past
              // `screenHeight`.
              default:
                if (enemies[idx].state == INACTIVE) {
                  if (rnd.nextInt() % 170 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].srcX = Math.abs(rnd.nextInt() % enemies[idx].index);
                    enemies[idx].x = Math.abs(rnd.nextInt() % (screenWidth - enemies[idx].width));
                    enemies[idx].y = groupIndex == 3 ? screenHeight : -enemies[idx].height;
                    if (idx < enemies.length - 1) {
                      if (enemies[idx].x > enemies[idx + 1].x && enemies[idx].x < enemies[idx + 1].x + enemies[idx + 1].width)
                        enemies[idx].x += enemies[idx].width;
                      if (enemies[idx].y > enemies[idx + 1].y && enemies[idx].y < enemies[idx + 1].y + enemies[idx + 1].height)
                        enemies[idx].y -= enemies[idx].height;
                    }
                  }
                } else if (enemies[idx].y < screenHeight) {
                  enemies[idx].y += 3;
                } else enemies[idx].state = INACTIVE;
                break;
              }
            }
            // `srcX` holds a frame number, converted to pixels by multiplying by the width.
            drawRegionSprite(g, enemyImage, enemies[idx].x, enemies[idx].y,
                             enemies[idx].srcX * enemies[idx].width, enemies[idx].srcY,
                             enemies[idx].width, enemies[idx].height);
          }
        }

        if (bonusC.state == EMPTY)
          drawRegionSprite(g, bonusCImage, bonusC.x, bonusC.y,
                           bonusC.srcX, bonusC.srcY, bonusC.width, bonusC.height);
        drawRegionSprite(g, leftPanelImage, leftPanel.x, leftPanel.y,
                         leftPanel.srcX, leftPanel.srcY, leftPanel.width, leftPanel.height);
        // The ball bobs only while `hintKind` is `HINT_NONE`; `bonusB` bobs by `comboTicks`
        // regardless.
        drawRegionSprite(g, ballImage, ball.x, ball.y + (hintKind == HINT_NONE ? comboTicks : 0),
                         ball.srcX, ball.srcY, ball.width, ball.height);
        if (bonusA.state == EMPTY)
          drawRegionSprite(g, bonusAImage, bonusA.x, bonusA.y,
                           bonusA.srcX, bonusA.srcY, bonusA.width, bonusA.height);
        if (bonusB.state == EMPTY)
          drawRegionSprite(g, bonusBImage, bonusB.x, bonusB.y + comboTicks,
                           bonusB.srcX, bonusB.srcY, bonusB.width, bonusB.height);
      }

      if (screenState != 15) {
        if (firstRun) firstRun = false;

        // A black frame 3 px wider than the board on each side.
        g.setColor(0x000000);
        g.fillRect(originX - 3, boardTop - 3, cellSize * boardColumns + 6, cellSize * boardRows + 6);

        // First pass, cell backgrounds. `offset` is used directly as a pixel source x. Screen
        // 21 draws every cell with frame `animCounter`. A `Cell.NORMAL` cell under a visible cursor is
        // filled red instead.
        for (int row = boardRows; --row >= 0;) {
          for (int col = boardColumns; --col >= 0;) {
            if (cells[row][col].state != Cell.EMPTY) {
              if (cursorVisible && row == cursorY && col == cursorX && cells[row][col].state == Cell.NORMAL) {
                g.setColor(0xFF3131);
                g.fillRect(originX + col * cellSize, boardTop + row * cellSize, cellSize, cellSize);
              } else if (screenState == 21) {
                drawRegionSprite(g, iconImage, originX + col * cellSize, boardTop + row * cellSize,
                                 animCounter * cellSize, 0, cellSize, cellSize);
              } else {
                drawRegionSprite(g, iconImage, originX + col * cellSize, boardTop + row * cellSize,
                                 cells[row][col].offset, 0, cellSize, cellSize);
              }
            }
          }
        }

        // The hint panel needs a timed mode, a non-idle `hintKind` and non-empty `hintLine`, and
        // its text also needs `colorIdx` above 1. One line is centred vertically; with a footer
        // the two lines sit 12 px apart.
        if (mode != modeNone && hintKind != HINT_NONE && !hintLine.equals("")) {
          drawRegionSprite(g, bubbleImage, hintBubble.x, hintBubble.y, hintBubble.srcX, hintBubble.srcY, hintBubble.width, hintBubble.height);
          if (colorIdx > 1) {
            if (footerText.equals("")) {
              y = hintBubble.y + (hintBubble.height >> 1) - (lineHeight >> 1);
            } else {
              y = hintBubble.y + (hintBubble.height >> 1) - lineHeight;
            }
            drawOutlinedText(g, hintLine, hintBubble.x + (hintBubble.width >> 1), y, 0x494949, 0xFFFFFF, true);
            if (!footerText.equals("")) {
              drawOutlinedText(g, footerText, hintBubble.x + (hintBubble.width >> 1), y + 12, 0x494949, 0xFFFFFF, true);
            }
          }
        }

        // The bar sits below the board, starts 22 px in and is 5 px tall. Timed example:
        // `durationTime` 60000, `elapsed` 10000, `now` 40000, `barMax` 100 gives 30000 * 100 /
        // 60000 = 50 px.
        g.drawImage(frameImage, originX - 2, boardTop + boardRows * cellSize + 1, 20);
        g.setColor(colorDark);
        g.fillRect(originX + 22, boardTop + boardRows * cellSize + 3,
                   mode == modeNone ? bonusTotal * barMax / bonusCap
                                    : (int)((durationTime + elapsed - now) * barMax / durationTime), 5);
        g.setColor(0xEF9750);

        // Second pass, pieces at their own pixel offsets. The cursor's piece animates by
        // `animFrame` except on screen 13 or when the cell is `Cell.SPECIAL`. `Tile.EFFECT_BLAST` pieces show
        // `faceImages[cursorFrame]`. Overlays follow: `Cell.SPECIAL` cells get `boardImage`, and on
        // screen 10 `Cell.CLEARED` cells get the badge while `idleTicks` is not -1.
        for (int row = boardRows; --row >= 0;) {
          for (int col = boardColumns; --col >= 0;) {
            if (cells[row][col].state != Cell.EMPTY) {
              currentSprite = cells[row][col].tile;
              if (screenState != 21) {
                if (sprites[currentSprite].effect != Tile.EFFECT_BLAST) {
                  drawRegionSprite(g, faceImages[sprites[currentSprite].type],
                                   originX + sprites[currentSprite].x,
                                   boardTop + sprites[currentSprite].y,
                                   (screenState != 13 && col == cursorX && row == cursorY &&
                                    cells[row][col].state != Cell.SPECIAL) ? animFrame * cellSize : 0,
                                   0, cellSize, cellSize);
                } else {
                  drawRegionSprite(g, faceImages[cursorFrame],
                                   originX + sprites[currentSprite].x,
                                   boardTop + sprites[currentSprite].y,
                                   0, 0, cellSize, cellSize);
                }
              }
              if (cells[row][col].state == Cell.SPECIAL)
                drawRegionSprite(g, boardImage, originX + col * cellSize, boardTop + row * cellSize,
                                 colorFrame * cellSize, 0, cellSize, cellSize);
              if (screenState == 10 && cells[row][col].state == Cell.CLEARED && idleTicks > -1)
                drawRegionSprite(g, badgeImage,
                                 originX + col * cellSize - 3, boardTop + row * cellSize - 3,
                                 idleTicks * iconSprite.width, 0,
                                 iconSprite.width, iconSprite.height);
            }
          }
        }

        // Third pass, pulsing arrows from `backgroundImage2` frames. `Tile.EFFECT_COLUMN` pieces get frames 2
        // and 3 below and above; `Tile.EFFECT_ROW` pieces get frames 0 and 1 left and right. Each moves
        // outward by `animFrame` pixels.
        for (int row = boardRows; --row >= 0;) {
          for (int col = boardColumns; --col >= 0;) {
            if (cells[row][col].state != Cell.EMPTY) {
              currentSprite = cells[row][col].tile;
              if (sprites[currentSprite].effect == Tile.EFFECT_COLUMN) {
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].x + (cellSize - iconSize >> 1),
                                 boardTop + sprites[currentSprite].y + 3 + cellSize - iconSize + animFrame,
                                 iconSize << 1, 0, iconSize, iconSize);
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].x + (cellSize - iconSize >> 1),
                                 boardTop + sprites[currentSprite].y - 3 - animFrame,
                                 iconSize * 3, 0, iconSize, iconSize);
              } else if (sprites[currentSprite].effect == Tile.EFFECT_ROW) {
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].x - 3 - animFrame,
                                 boardTop + sprites[currentSprite].y + (cellSize - iconSize >> 1),
                                 0, 0, iconSize, iconSize);
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].x + 3 + cellSize - iconSize + animFrame,
                                 boardTop + sprites[currentSprite].y + (cellSize - iconSize >> 1),
                                 iconSize, 0, iconSize, iconSize);
              }
            }
          }
        }

        // The cursor frame is drawn last so it sits over the pieces.
        drawRegionSprite(g, backgroundImage,
                         originX + cursorX * cellSize, boardTop + cursorY * cellSize,
                         colorFrame * cellHeight, 0, cellHeight, cellHeight);

        // While `cascading` the coin sits at `cursorPixelX`/`cursorPixelY` inside the board;
        // otherwise it is 19 px from the right and 22 px from the bottom.
        if (mode != modeNone && bigButtons[selectedStage].state != EMPTY)
          g.drawImage(coinImage,
                      cascading ? originX + cursorPixelX : screenWidth - 19,
                      cascading ? boardTop + cursorPixelY : screenHeight - 22, 20);

        if (mode == MODE_ZERO || mode == modeNone) {
          // The score popup rises one pixel per frame from the board's centre for 20 frames,
          // reading e.g. "120 x 3" when `comboCount` exceeds 1.
          if (colCount > 0 && comboCount2 < 20) {
            buffer.setLength(0);
            buffer.append(colCount);
            if (comboCount > 1) buffer.append(" x ").append(comboCount);
            drawOutlinedText(g, buffer.toString(), screenWidth >> 1,
                             boardTop + (boardRows * cellSize >> 1) - comboCount2, 0, 0xFFFFFF, true);
            comboCount2++;
          }
          // In `modeNone`, `labelQuit` and `bonusCount` are shown above the board's top-left
          // corner.
          if (mode == modeNone) {
            buffer.setLength(0);
            drawOutlinedText(g, buffer.append(labelQuit).append(" ").append(bonusCount).toString(),
                             originX, boardTop - lineHeight - 5, 0, 0xFFFFFF, false);
          }
        }

        if (mode != modeNone) {
          if (mode == MODE_ZERO) {
            buffer.setLength(0);
            drawOutlinedText(g, buffer.append(labelAbout).toString(),
                             originX, screenHeight - (lineHeight << 1) - 5, 0, 0xFFFFFF, false);
            buffer.setLength(0);
            numBuf.setLength(0);
            buffer.append(bonusCount);
            numBuf.append(flashCount);
            // Zero-pads the left count to the target's digit count, e.g. 7 of 120 shows "007/120".
            if (buffer.length() < numBuf.length()) {
              for (int k = numBuf.length() - buffer.length(); --k >= 0;) buffer.insert(0, "0");
            }
            drawOutlinedText(g, buffer.append("/").append(flashCount).toString(),
                             originX, screenHeight - lineHeight - 5, 0, 0xFFFFFF, false);
          } else if (mode == MODE_ONE) {
            drawRegionSprite(g, iconImage, originX, screenHeight - cellSize - 5,
                             0, 0, cellSize, cellSize);
            buffer.setLength(0);
            numBuf.setLength(0);
            buffer.append(colCount);
            numBuf.append(flashCount);
            if (buffer.length() < numBuf.length()) {
              for (int k = numBuf.length() - buffer.length(); --k >= 0;) buffer.insert(0, "0");
            }
            drawOutlinedText(g, buffer.append("/").append(flashCount).toString(),
                             originX + cellSize + 5, screenHeight - lineHeight - 5, 0, 0xFFFFFF, false);
          } else if (mode == MODE_TWO) {
            // Mode 2 uses `flashCount` as a face index for its icon and `bonusCount` as the
            // target.
            drawRegionSprite(g, faceImages[flashCount],
                             originX, screenHeight - cellSize - 5, 0, 0, cellSize, cellSize);
            buffer.setLength(0);
            numBuf.setLength(0);
            buffer.append(colCount);
            numBuf.append(bonusCount);
            if (buffer.length() < numBuf.length()) {
              for (int k = numBuf.length() - buffer.length(); --k >= 0;) buffer.insert(0, "0");
            }
            drawOutlinedText(g, buffer.append("/").append(bonusCount).toString(),
                             originX + cellSize + 5, screenHeight - lineHeight - 5, 0, 0xFFFFFF, false);
          } else if (mode == MODE_THREE) {
            drawRegionSprite(g, boardImage, originX, screenHeight - cellSize - 5,
                             0, 0, cellSize, cellSize);
            buffer.setLength(0);
            numBuf.setLength(0);
            buffer.append(colCount);
            numBuf.append(flashCount);
            if (buffer.length() < numBuf.length()) {
              for (int k = numBuf.length() - buffer.length(); --k >= 0;) buffer.insert(0, "0");
            }
            drawOutlinedText(g, buffer.append("/").append(flashCount).toString(),
                             originX + cellSize + 5, screenHeight - lineHeight - 5, 0, 0xFFFFFF, false);
          }
          // Level label from `stageIndex`: with `groupSize` 8, 13 reads "2-6".
          buffer.setLength(0);
          drawOutlinedText(g,
                           buffer.append(stageIndex / groupSize + 1).append("-").append(stageIndex % groupSize + 1).toString(),
                           screenWidth >> 1, 0, 0, 0xFFFFFF, true);
        }
      }

      // Overlay and its text only while `busy`, and the text only when `boxShown` and
      // `boxOpen` are set and `boxClosing` is not.
      if (!busy) return;
      
      drawTransition(g);
      if (!(boxShown && !boxClosing && boxOpen)) return;
      
      g.setColor(0xFFFFFF);
      boolean showProgress = false;

      // Screen 15 shows `bestText` when `subState` is 1, otherwise `helpLabel` plus a bold
      // progress hint when unfinished and all three bonus sprites are `EMPTY`. The back label is
      // right-aligned.
      if (screenState == 15) {
        g.setFont(font);
        if (subState == 1) {
          g.drawString(bestText, 2, pageTop + lineHeight * 5 - 3, 20);
        } else {
          if (!finished && bonusA.state == EMPTY && bonusB.state == EMPTY && bonusC.state == EMPTY) {
            messageBottom = endTexts.readString(4);
            showProgress = true;
          } else messageBottom = "";
          g.drawString(helpLabel, 2, pageTop + lineHeight * 5 - 3, 20);
        }
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel) - 2, pageTop + lineHeight * 5 - 3, 20);
      } else {
        // Re-anchors the timer every frame the overlay shows, so the bar reads full and starts
        // counting down from full when play resumes.
        elapsed = now;
        g.setFont(font);
        if (mode != modeNone) {
          // Levels 0 to 3 get intro text triples from `introTexts`; other levels keep whatever the
          // three fields last held.
          switch (stageIndex) {
            case 0:
              messageTop = introTexts.readString(0); messageMiddle = introTexts.readString(1); messageBottom = introTexts.readString(2); break;
            case 1:
              messageTop = introTexts.readString(3); messageMiddle = introTexts.readString(4); messageBottom = introTexts.readString(5); break;
            case 2:
              messageTop = introTexts.readString(6); messageMiddle = introTexts.readString(7); messageBottom = introTexts.readString(8); break;
            case 3:
              messageTop = introTexts.readString(9); messageMiddle = introTexts.readString(10); messageBottom = introTexts.readString(11); break;
          }
        }
        // The help label goes below the `labels` list in `modeNone`, otherwise five lines down.
        g.drawString(labelHelp, screenWidth >> 1,
                     pageTop + (mode == modeNone ? labels.length + 2 : 5) * lineHeight - 3, 17);
      }

      if (mode == modeNone) {
        for (idx = labels.length; --idx >= 0;)
          g.drawString(labels[idx], screenWidth >> 1, pageTop + lineHeight * (idx + 1), 17);
        return;
      }
      g.drawString(messageTop, screenWidth >> 1, baseY - lineHeight, 17);
      g.drawString(messageMiddle, screenWidth >> 1, baseY, 17);
      if (showProgress) g.setFont(boldFont);
      g.drawString(messageBottom, screenWidth >> 1, baseY + lineHeight, 17);
      return;
    }

    // --- Simple loading screen ---
    if (now - frameStart >= 80L) {
      // The loading dots advance every 80 ms and wrap to the first suffix; the text width is fixed
      // on five dots like the upload screen.
      dotIndex++;
      if (dotIndex > dotFrames.length - 1) dotIndex = 0;
      frameStart = now;
    }
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(logoImage, screenWidth >> 1, 0, 17);
    buffer.setLength(0);
    buffer.append("Loading").append(dotFrames[dotIndex]);
    w = font.stringWidth("Loading.....");
    drawOutlinedText(g, buffer.toString(),
                     (screenWidth - w) >> 1, (screenHeight >> 1) + 50,
                     0x494949, 0xFFFFFF, false);
  }

/*
 * Runs a tile-swapping puzzle on a MIDP canvas, where screenState picks the active screen or phase
 * and each step ends by setting the next one. handleKeyInput turns key codes into a pending action
 * in pendingKey, which handleNavigation consumes on the level-select screen. startLevel then builds
 * the board from level data and randomizes tile kinds. animateMove swaps two tiles and
 * updateFallingTiles drops and refills them. All of these share the cells grid, whose cells hold
 * indices into the sprites array, with sprite pixel positions kept at cell index times
 * cellSize. checkState and restorePreviousState save screenState and bring it back around a
 * switch to state 19.
 */
    /**
     * Copies a w-by-h region from (srcX, srcY) of the image, untransformed, with its top-left
     * corner at (x, y).
     */
    private static void drawRegionSprite(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.drawRegion(image,
                srcX, srcY, w, h,
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Converts palette indices (unsigned bytes) to ARGB; every pixel of palette colour transparentIndex
    // becomes fully transparent.
    private static void expandPalette(int[] buffer, byte[] indices, byte[] palette, int transparentIndex) {
        // Walks the pixels from last to first; each palette entry is an R, G, B triple, so a
        // pixel's colour starts at three times its index.
        int index = indices.length;
        while (--index >= 0) {
            int offset = (indices[index] & 0xFF) * 3;
            if ((indices[index] & 0xFF) == transparentIndex) {
                buffer[index] = 0;
                continue;
            }
            // -16777216 is 0xFF000000, so every pixel that is not transparent is fully opaque;
            // palette bytes 10, 20, 30 give 0xFF0A141E.
            buffer[index] = -16777216 + ((palette[offset] & 0xFF) << 16) + ((palette[offset + 1] & 0xFF) << 8) + (palette[offset + 2] & 0xFF);
        }
    }

    /**
     * The buffer must hold width * height entries. Alpha is processed only when transparentIndex
     * is zero or more, so a negative index draws a fully opaque block.
     */
    private void drawPaletteImage(Graphics graphics, int[] buffer, byte[] indices, byte[] palette, int transparentIndex, int x, int y, int width, int height) {
        expandPalette(buffer, indices, palette, transparentIndex);
        graphics.drawRGB(buffer, 0, width, x, y,
                width, height, transparentIndex >= 0);
    }

    /**
     * Draws the text eight times, offset by one pixel in every direction, in the outline colour,
     * then once on top in the fill colour. Anchor 1 is HCENTER and 4 is LEFT in MIDP Graphics, so
     * centered treats x as the middle of the text.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor, boolean centered) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.drawString(text, 1 + x, y,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.drawString(text, x, y - 1,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.drawString(text, x, 1 + y,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.drawString(text, x - 1, y - 1,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.drawString(text, x - 1, y + 1,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.drawString(text, x + 1, y - 1,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.drawString(text, x + 1, y + 1,
                (centered ? 1 : 4) | Graphics.TOP);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y,
                (centered ? 1 : 4) | Graphics.TOP);
    }

    /**
     * Returns early when screen 19 with subState2 13 is already showing, so repeated calls keep
     * the first saved previousState.
     */
    public final void checkState() {
        if (screenState == 19 && subState2 == 13) {
            return;
        }
        // Screen 6 is only recorded. When soundOn is set, music is also stopped and dropped, and
        // restartMusic asks startLevel to start the stage's music again.
        if (screenState == 6) {
            previousState = 6;
            if (soundOn) {
                musicPlaying = false;
                music.stop();
                music = null;
                restartMusic = true;
            }
            return;
        }
        if (previousState != screenState) {
            previousState = screenState;
        }
        // Any active screen outside the listed ones is swapped for screen 19 with subState2 13.
        // previousState was stored first, so restorePreviousState can return to it; pauseStart
        // records the time of the switch.
        if (screenState > 0 && screenState != 19 &&
                screenState != 15 && screenState != 4 &&
                screenState != 1 && screenState != 2 &&
                screenState != 3 && screenState != 18 &&
                screenState != 24 && screenState != 5) {
            screenState = 19;
            subState2 = 13;
            pageIndex = 0;
            animCounter = 0;
            pauseStart = now;
            hintStarted = false;
            paused = true;
            musicPlaying = false;
            updateSound();
        }
    }

    /**
     * Undoes checkState's switch. previousState becomes -1 to show nothing is saved, and restartMusic
     * is set before the sound is updated.
     */
    private void restorePreviousState() {
        screenState = previousState;
        previousState = -1;
        paused = false;
        musicPlaying = false;
        restartMusic = true;
        updateSound();
    }

    /**
     * The first branch serves list-like screens (and screen 7 when no action is pending) by
     * queuing an action in pendingKey. The other branch moves through the intro and info screens on
     * fire.
     */
    public final void handleKeyInput(int i) {
        int j = super.keyInput.state;
        if (screenState == 7 && pendingKey == NO_KEY ||
                screenState == 19 ||
                screenState == 15 ||
                screenState == 16 ||
                screenState == 5 ||
                screenState == 17) {
            // Key code 35 (the MIDP pound key) queues back and first closes any open results
            // popup.
            if (i == 35) {
                if (boxShown) {
                    boxShown = false;
                    boxOpen = false;
                    boxClosing = false;
                    busy = false;
                }
                pendingKey = keyBack;
                return;
            }
            // Each direction is taken from a bit of the key state or from the matching digit key
            // code (50, 52, 54, 56); the first match wins, so up beats left, right and down.
            if ((j & 2) != 0 || i == 50) {
                pendingKey = keyUp;
            } else if ((j & 4) != 0 || i == 52) {
                pendingKey = keyLeft;
            } else if ((j & 0x20) != 0 || i == 54) {
                pendingKey = keyRight;
            } else if ((j & 0x40) != 0 || i == 56) {
                pendingKey = keyDown;
            } else if ((j & 0x100) != 0 || i == 53) {
                // While results are showing, fire only dismisses them and marks the name as done.
                // Only screen 15 also queues fire in that case.
                if (!boxShown) {
                    pendingKey = keyFire;
                    return;
                }
                boxShown = false;
                boxClosing = true;
                boxOpen = false;
                if (screenState == 15) {
                    pendingKey = keyFire;
                    return;
                }
            } else if (subState2 == 4 && i == 48) {
                screenState = 22;
                return;
            }
        } else if ((j & 0x100) != 0 || i == 53) {
            // Fire moves through screens 1, 2 and 3 in turn, then on to 18.
            if (screenState == 1) {
                screenState = 2;
                return;
            }
            if (screenState == 2) {
                screenState = 3;
                return;
            }
            if (screenState == 3) {
                screenState = 18;
                return;
            }
            // Leaving screens 23 or 4 drops the credit and help strings so they can be collected.
            if (screenState == 23 || screenState == 4) {
                creditLines = null;
                copyright = null;
                helpFooter = null;
                screenState = 19;
                return;
            }
            // Screen 24 returns to screen 19 only once animate is set, and clears errorText on the
            // way.
            if (screenState == 24 && animate) {
                screenState = 19;
                subState2 = 0;
                pageIndex = 0;
                animate = false;
                errorText = "";
            }
        }
    }

    public final Renderer createRenderer() {
        return new Renderer(this);
    }

    /**
     * Both loops count down from their limit, so cells are visited from the bottom-right to the
     * top-left. Each cell in a playable row gets its own sprite index: with 8 columns, row 2
     * column 3 gets 19.
     */
    private void resetBoard() {
        int i = gridRows;
        do {
            if (--i < 0) {
                return;
            }
            int j = boardColumns;
            do {
                if (--j < 0) {
                    break;
                }
                if (i < boardRows) {
                    cells[i][j].tile = i * boardColumns + j;
                    cells[i][j].state = Cell.NORMAL;
                    cells[i][j].offset = 0;
                    cells[i][j].active = true;
                } else {
                    cells[i][j].state = Cell.EMPTY;
                }
                cells[i][j].spawnPoint = false;
            } while (true);
        } while (true);
    }

    /**
     * -1 in every swap coordinate and dirNone as direction mean that no swap is in progress.
     */
    private void clearSelection() {
        pickedTile = -1;
        targetTile = -1;
        targetX = -1;
        targetY = -1;
        swapDirection = dirNone;
    }

    // Gives every NORMAL cell a random tile kind that does not complete a row or column of three.
    private void randomizeTiles() {
        // The hintKind and hintMessage flags are set only outside screen 6 and only for levels loaded
        // from data.
        if (screenState != 6 && mode != modeNone) {
            hintKind = HINT_SHUFFLE;
            hintMessage = ACTION_FOUR;
        }
        int i = boardRows;
        do {
            if (--i < 0) {
                return;
            }
            int j = boardColumns;
            do {
                if (--j < 0) {
                    break;
                }
                // Rows are scanned bottom-up and columns right to left, so the two cells to the
                // right and the two below already hold their new kinds when compared.
                int l = Cell.NORMAL;
                int flag = cells[i][j].state;
                if (flag == l) {
                    int rightKind = -1;
                    int rightKind2 = -1;
                    // A neighbour pair counts only when both cells exist and are not EMPTY.
                    // SPECIAL cells still have their sprite's type read.
                    if (j < boardColumns - 2 && cells[i][j + 1].state != Cell.EMPTY &&
                            cells[i][j + 2].state != Cell.EMPTY) {
                        rightKind = sprites[cells[i][j + 1].tile].type;
                        rightKind2 = sprites[cells[i][j + 2].tile].type;
                    }
                    int belowKind = -1;
                    int belowKind2 = -1;
                    if (i < boardRows - 2 && cells[i + 1][j].state != Cell.EMPTY &&
                            cells[i + 2][j].state != Cell.EMPTY) {
                        belowKind = sprites[cells[i + 1][j].tile].type;
                        belowKind2 = sprites[cells[i + 2][j].tile].type;
                    }
                    // Kinds are drawn until neither the right pair nor the lower pair matches all
                    // three. If both right neighbours are kind 2, a draw of 2 is rejected and
                    // drawn again. At most two of the five kinds are excluded.
                    do {
                        flag = Math.abs(rnd.nextInt()) % colorCount;
                    } while (flag == rightKind && flag == rightKind2 ||
                            flag == belowKind && flag == belowKind2);
                    sprites[cells[i][j].tile].type = flag;
                }
            } while (true);
        } while (true);
    }

    /**
     * Sets up the selected level once (loading its layout from the level data unless in
     * {@code modeNone}), then switches to screen state 14.
     */
    private void startLevel() {
        // Raised to 20 here and never lowered, so later animations keep at least this speed.
        if (animSpeed < 20) {
            animSpeed = 20;
        }
        // The whole setup runs once per selection. handleNavigation clears prepared, and later calls
        // only redo the steps after this block.
        if (!prepared) {
            lastRepaint = now;
            frameCounter = 0;
            ballMoving = false;
            hintStarted = false;
            endTextsChosen = false;
            cascading = false;
            refilledTiles = null;
            freeTop = 0;
            refills.reset();
            bonusCount = 0;
            colCount = 0;
            comboCount = 1;
            comboCount2 = 0;
            comboTicks = 0;

            // Loaded levels reset the panel gauges and texts. The tutorial layout instead opens
            // initials entry starting at AAA.
            if (mode != modeNone) {
                leftPanel.srcX = 0;
                ball.srcX = 0;
                bonusB.srcX = 0;
                bonusC.srcX = 0;
                bonusA.srcX = 0;
                messageTop = "";
                messageMiddle = "";
                messageBottom = "";
                hintKind = HINT_NONE;
                hintMessage = ACTION_NONE;
                hintLine = "";
                footerText = "";
            } else {
                justLoaded = true;
                cursorBlink = false;
                offerUpload = false;
                nameChars[0] = 'A';
                nameChars[1] = 'A';
                nameChars[2] = 'A';
            }
            cursorVisible = false;
            swapDirection = dirNone;
            pendingKey = NO_KEY;
            animCounter = shuffleFrames;

            subState = 0;
            // The cursor starts at the middle cell; with 8 columns that is column 4.
            cursorX = boardColumns >> 1;
            cursorY = boardRows >> 1;

            prepared = true;
            boardImage = null;

            flashCount = 0;

            resetBoard();
            clearSelection();
            // The tutorial fills every cell of the board and always shows its text panel, sized to
            // its labels plus three lines.
            if (mode == modeNone) {
                decayStep = 1L;
                bonusTotal = bonusCap;
                fillBoard(0, boardColumns * gridRows, Cell.NORMAL);
                busy = true;
                if (!boxShown && busy) {
                    startTransition(
                            0, pageTop, screenWidth, lineHeight *
                            (labels.length + 3), 0x463C79);
                }
            } else {
                durationTime = 180000L;
                // The help panel is shown only for level indices 0 to 3.
                busy = stageIndex < 4;

                if (!boxShown && busy) {
                    startTransition(0, pageTop, screenWidth, lineHeight * 6, 0x463C79);
                }
                try {
                    int orientation;
                    String delimiter = ";";

                    int end = 0;
                    int start = 0;
                    // The level data is opened once and reused for later levels.
                    if (levelTexts == null) {
                        levelTexts = new DataStream();
                        levelTexts.open(0x1000006);
                    }

                    // An entry starts with a one-digit mode, then a header up to the first ';'.
                    // Mode 0 reads a target kind from the header and mode 1 uses no header.
                    String boardCode = levelTexts.readString(stageIndex);
                    mode = Integer.parseInt(boardCode.substring(0, 1));
                    String header = boardCode.substring(1, boardCode.indexOf(delimiter));
                    if (mode == MODE_ZERO) {
                        flashCount = Integer.parseInt(header);
                    } else if (mode != MODE_ONE) {
                        // Mode 2 takes its target kind from the header's first character when that
                        // is a digit, or else draws one at random; the rest of the header is
                        // bonusCount.
                        if (mode == MODE_TWO) {
                            rnd.setSeed(System.currentTimeMillis());
                            char c1 = header.charAt(0);
                            flashCount = Character.isDigit(c1) ? Integer.parseInt(
                                    header.substring(0, 1)) : (Math.abs(rnd.nextInt()) % colorCount);
                            bonusCount = Integer.parseInt(
                                    header.substring(1, header.length()));
                        } else if (mode == MODE_THREE) {
                            byte data[] = Resource.loadAll(0)[37].data;
                            boardImage = Image.createImage(data, 0, data.length);
                        }
                    }

                    // each entry is an optional run length followed by a cell type character
                    int pos = boardCode.indexOf(delimiter) + 1;
                    do {
                        String pickup = boardCode.substring(
                                pos, boardCode.indexOf(delimiter, pos));
                        int count = pickup.length() > 1 ? Integer.parseInt(
                                pickup.substring(0, pickup.length() - 1)) : 1;
                        int code = pickup.charAt(pickup.length() - 1);
                        switch (code) {

                            case 33: {
                                orientation = Cell.EMPTY;
                                break;
                            }

                            case 36:
                                orientation = Cell.SPECIAL;
                                break;

                            default:
                                orientation = Cell.NORMAL;
                                break;
                        }
                        // end and start move forward together, so each entry covers cells start up
                        // to end, in board order, right after the previous entry.
                        end += count;
                        fillBoard(start, end, orientation);
                        start += count;
                        pos += pickup.length() + 1;
                    } while (pos < boardCode.length() - 1);

                    // Kinds are drawn again until hasMove reports a playable board.
                    do {
                        randomizeTiles();
                    } while (!hasMove());
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
                setupLevel();
            }

            // Progress is kept in six-character slots, one per page of groupSize levels. Level 10
            // with groupSize 8 reads characters 6 to 11, and ";0;0;0" there marks the page as
            // unplayed. Once every stage is passed (stageIndex 40), the last slot is read.
            int offset = (stageIndex < stageCount ? stageIndex : stageCount - 1) / groupSize * 6;
            finished = layoutData.substring(offset, offset + 6).equals(";0;0;0");
            // Picks random cells until it finds a NORMAL one, so the playable rows must hold at
            // least one.
            if (bigButtons[selectedStage].state != EMPTY) {
                do {
                    cursorColumn = Math.abs(rnd.nextInt() % boardColumns);
                    cursorRow = Math.abs(rnd.nextInt() % boardRows);
                } while (cells[cursorRow][cursorColumn].state != Cell.NORMAL);
                cursorPixelX = cursorColumn * cellSize + 2;
                cursorPixelY = cursorRow * cellSize;
            }
        }
        // Runs on every call in tutorial mode, so sprites 18 to 20 always show kind 0 there.
        if (mode == modeNone) {
            sprites[18].type = 0;
            sprites[19].type = 0;
            sprites[20].type = 0;
        }
        // Selects the button for this level on its page; level 11 with groupSize 8 selects button 3.
        selectedStage = stageIndex % groupSize;
        allowPenalty = false;
        updateSound();
        screenState = 14;
    }

    private void animateMove() {
        boolean finished = false;
        // Sprite pickedTile moves toward the target column or row and targetTile moves the opposite way, both
        // at animSpeed per frame. Once pickedTile reaches or passes the target, both snap to exact cell
        // positions.
        if (swapDirection == SWAP_LEFT) {
            // Example: with cellSize 20, targetX 2 and speed 20, a sprite at x 60 moves to 40,
            // and on the next frame it is no longer past 40, so it snaps and the swap finishes.
            if (sprites[pickedTile].x > targetX * cellSize) {
                sprites[pickedTile].x -= animSpeed;
                sprites[targetTile].x += animSpeed;
            } else {
                sprites[pickedTile].x = targetX * cellSize;
                sprites[targetTile].x = (targetX + 1) * cellSize;
                finished = true;
            }
        } else if (swapDirection == SWAP_RIGHT) {
            if (sprites[pickedTile].x < targetX * cellSize) {
                sprites[pickedTile].x += animSpeed;
                sprites[targetTile].x -= animSpeed;
            } else {
                sprites[pickedTile].x = targetX * cellSize;
                sprites[targetTile].x = (targetX - 1) * cellSize;
                finished = true;
            }
        } else if (swapDirection == SWAP_UP) {
            if (sprites[pickedTile].y > targetY * cellSize) {
                sprites[pickedTile].y -= animSpeed;
                sprites[targetTile].y += animSpeed;
            } else {
                sprites[pickedTile].y = targetY * cellSize;
                sprites[targetTile].y = (targetY + 1) * cellSize;
                finished = true;
            }
        } else if (swapDirection == SWAP_DOWN) {
            if (sprites[pickedTile].y < targetY * cellSize) {
                sprites[pickedTile].y += animSpeed;
                sprites[targetTile].y -= animSpeed;
            } else {
                sprites[pickedTile].y = targetY * cellSize;
                sprites[targetTile].y = (targetY - 1) * cellSize;
                finished = true;
            }
        }
        // Only the two cells' sprite indices are exchanged; the sprites already sit at their new
        // positions.
        if (finished) {
            cells[cursorY][cursorX].tile = targetTile;
            cells[targetY][targetX].tile = pickedTile;
            // swappingBack is used up here: the selection is cleared and control returns to screen
            // 7. Otherwise control goes on to screen 9.
            if (swappingBack) {
                clearSelection();
                swappingBack = false;
                screenState = 7;
            } else {
                screenState = 9;
            }
            cursorVisible = false;
        }
    }

    private void handleNavigation() {
        updateSound();
        // Up and down both switch between the two button rows, and only onto a button that is not
        // locked. With groupSize 8, button 1 goes to 5 and 5 goes back to 1.
        if (pendingKey == keyUp || pendingKey == keyDown) {
            if (selectedStage < groupSize >> 1) {
                if (bigButtons[selectedStage + (groupSize >> 1)].index != BUTTON_LOCKED) {
                    bigButtons[selectedStage].index = BUTTON_OPEN;
                    selectedStage += groupSize >> 1;
                    bigButtons[selectedStage].index = BUTTON_SELECTED;
                }
            } else if (bigButtons[selectedStage - (groupSize >> 1)].index != BUTTON_LOCKED) {
                bigButtons[selectedStage].index = BUTTON_OPEN;
                selectedStage -= groupSize >> 1;
                bigButtons[selectedStage].index = BUTTON_SELECTED;
            }
        } else if (pendingKey == keyLeft) {
            // At button 0 the scan runs from groupSize-1 down to 1 and selects the highest open
            // button; nothing moves if none is open.
            if (selectedStage == 0) {
                // wrap to the last open button
                int j = groupSize;
                do {
                    if (--j < 1) {
                        break;
                    }
                    if (bigButtons[j].index == BUTTON_OPEN) {
                        selectedStage = j;
                        bigButtons[0].index = BUTTON_OPEN;
                        bigButtons[selectedStage].index = BUTTON_SELECTED;
                        break;
                    }
                } while (true);
            } else {
                bigButtons[selectedStage].index = BUTTON_OPEN;
                selectedStage--;
                bigButtons[selectedStage].index = BUTTON_SELECTED;
            }
        } else if (pendingKey == keyRight) {
            // Right wraps to button 0 from the last button, or when the next button is locked.
            if (selectedStage == groupSize - 1) {
                bigButtons[selectedStage].index = BUTTON_OPEN;
                selectedStage = 0;
                bigButtons[selectedStage].index = BUTTON_SELECTED;
            } else if (bigButtons[selectedStage + 1].index == BUTTON_LOCKED) {
                if (selectedStage > 0) {
                    bigButtons[selectedStage].index = BUTTON_OPEN;
                    selectedStage = 0;
                    bigButtons[selectedStage].index = BUTTON_SELECTED;
                }
            } else {
                bigButtons[selectedStage].index = BUTTON_OPEN;
                selectedStage++;
                bigButtons[selectedStage].index = BUTTON_SELECTED;
            }
        } else if (pendingKey == keyFire) {
            // Turns page and button into a level number (page 1, button 3 with groupSize 8 gives
            // 11). Clearing prepared makes startLevel rebuild, and screen 6 comes next.
            stageIndex = pageIndex * groupSize + selectedStage;
            elapsed = now;
            prepared = false;
            mode = MODE_ZERO;
            screenState = 6;
        } else if (pendingKey == keyBack) {
            subState2 = 11;
            screenState = 19;
            musicPlaying = false;
        }
        // Cleared on every call so a queued action is handled only once.
        pendingKey = NO_KEY;
    }

    private void updateFallingTiles() {
        // Runs while the free stack is not empty (count above -1). Once it is empty, tiles stop
        // moving, colCount is reset for tutorial and mode-0 levels, and control returns to
        // screen 14.
        if (freeTop > -1) {
            int row = boardRows;
            while (--row >= 0) {
                int col = boardColumns;
                while (--col >= 0) {
                    // A settled tile drops straight down into a CLEARED cell. If it cannot, it
                    // slides diagonally only when the cell beside it in its own row is EMPTY or
                    // SPECIAL, which lets tiles move around obstacles; left is tried before right.
                    if (cells[row][col].state == Cell.NORMAL && row < boardRows - 1) {
                        int tile = cells[row][col].tile;
                        if (cells[row + 1][col].state == Cell.CLEARED) {
                            cells[row][col].state = Cell.CLEARED;
                            sprites[tile].motion = Tile.FALL_DOWN;
                            // Rows are scanned bottom-up, so a tile moved into row + 1 is not
                            // animated until the next call.
                            cells[row + 1][col].state = Cell.FALLING;
                            cells[row + 1][col].tile = tile;
                        } else if (col > 0 &&
                                cells[row + 1][col - 1].state == Cell.CLEARED &&
                                (cells[row][col - 1].state == Cell.EMPTY || cells[row][col - 1].state == Cell.SPECIAL)) {
                            cells[row][col].state = Cell.CLEARED;
                            sprites[tile].motion = Tile.FALL_LEFT;
                            cells[row + 1][col - 1].state = Cell.FALLING;
                            cells[row + 1][col - 1].tile = tile;
                        } else if (col < boardColumns - 1 &&
                                cells[row + 1][col + 1].state == Cell.CLEARED && (cells[row][col + 1].state == Cell.EMPTY || cells[row][col + 1].state == Cell.SPECIAL)) {
                            cells[row][col].state = Cell.CLEARED;
                            sprites[tile].motion = Tile.FALL_RIGHT;
                            cells[row + 1][col + 1].state = Cell.FALLING;
                            cells[row + 1][col + 1].tile = tile;
                        }
                    }
                    if (cells[row][col].state == Cell.FALLING) {
                        int tile = cells[row][col].tile;
                        // The sprite moves by animSpeed until it reaches its row's pixel height,
                        // then snaps to the cell's exact spot and becomes NORMAL again.
                        if (sprites[tile].y < row * cellSize) {
                            if (sprites[tile].motion == Tile.FALL_DOWN) {
                                sprites[tile].y += animSpeed;
                            } else if (sprites[tile].motion == Tile.FALL_RIGHT) {
                                sprites[tile].x += animSpeed;
                                sprites[tile].y += animSpeed;
                            } else if (sprites[tile].motion == Tile.FALL_LEFT) {
                                sprites[tile].x -= animSpeed;
                                sprites[tile].y += animSpeed;
                            }
                        } else {
                            sprites[tile].x = col * cellSize;
                            sprites[tile].y = row * cellSize;
                            sprites[tile].motion = Tile.RESTING;
                            cells[row][col].state = Cell.NORMAL;
                        }
                    }
                    // a CLEARED spawn point above a settled cell takes the next free tile
                    if (cells[row][col].spawnPoint && cells[row][col].state == Cell.CLEARED) {
                        boolean canSpawn = false;
                        if (row < boardRows - 1 && (cells[row + 1][col].state == Cell.CLEARED || (cells[row + 1][col].state == Cell.NORMAL
                                || cells[row + 1][col].state == Cell.SPECIAL || cells[row + 1][col].state == Cell.EMPTY) && (col == 0
                                && cells[row + 1][col + 1].state != Cell.FALLING
                                || col == boardColumns - 1 && cells[row + 1][col - 1].state != Cell.FALLING || col != boardColumns - 1
                                && col != 0 && cells[row + 1][col + 1].state != Cell.FALLING && cells[row + 1][col - 1].state != Cell.FALLING))) {
                            canSpawn = true;
                        }
                        if (canSpawn) {
                            // The tile is taken from the top of the free stack and placed directly
                            // in the cell with no fall animation.
                            int tile = refilledTiles[freeTop];
                            freeTop--;
                            cells[row][col].tile = tile;
                            cells[row][col].state = Cell.NORMAL;
                            sprites[tile].x = col * cellSize;
                            sprites[tile].y = row * cellSize;
                            sprites[tile].motion = Tile.RESTING;
                        }
                    }
                }
            }
            return;
        }
        if (mode == modeNone || mode == MODE_ZERO) {
            colCount = 0;
        }
        screenState = 14;
    }

/*
 * Runs the game's key-driven logic on a canvas: the menus, the level select, board input, the
 * end-of-level steps and high-score name entry. A key code is placed in pendingKey, and whichever
 * handler runs reads it, acts, then resets it to NO_KEY, so each press is handled once.
 * screenState picks the game screen and subState2 the menu screen. updateScreen drives the menu
 * screens. processCellAction handles the board and, when an outcome is pending in subState, starts
 * a transition and enters screenState 15, where processMoveKey advances, replays or returns.
 * Progress and high scores are strings in an AppCore store under short keys, saved with BaseCanvas.saveStore
 * after every change.
 */

/**
 * Drives high-score name entry. The first call after loading decides whether the score qualifies.
 * Up and down cycle the selected character, left and right move between the three characters, and
 * fire inserts the entry into the five-entry list, saves it and leaves for screen 19 or 22.
 */
private void processKeyInput()
{
	if (justLoaded)
	{
	   justLoaded = false;

       final String topScore = this.store.get(scoresKey);

       // The last ':' belongs to the fifth, lowest entry: with "...;EEE:10" a bonusCount of 12
       // qualifies, and 0 never does.
       if (this.bonusCount > 0 && this.bonusCount >= Integer.parseInt(topScore.substring(topScore.lastIndexOf(':') + 1)))
       {
           editing = true;
       }
       else
       {
           editing = false;
       }
	}
	else if (this.pendingKey == keyUp)
    {
    	  if (editing)
          {
              // Up cycles ' ' -> 'A' -> ... -> 'Z' -> ' '; down runs the same ring backwards.
              if (this.nameChars[this.nameIndex] == ' ')
              {
                 this.nameChars[this.nameIndex] = 'A';
              }
              else if (this.nameChars[this.nameIndex] < 'Z')
              {
                 this.nameChars[this.nameIndex]++;
              }
              else
              {
                 this.nameChars[this.nameIndex] = ' ';
              }
          }
          else if (offerUpload)
          {
             // With no name to edit, and when a new top score is flagged, up and down only toggle
             // cursorBlink, which fire later reads to choose screen 22.
             cursorBlink = !cursorBlink;
          }
    }
    else if (this.pendingKey == keyDown)
    {
        if (editing)
    	{
           if (this.nameChars[this.nameIndex] == ' ')
           {
              this.nameChars[this.nameIndex] = 'Z';
           }
           else if (this.nameChars[this.nameIndex] > 'A')
           {
              this.nameChars[this.nameIndex]--;
           }
           else
           {
              this.nameChars[this.nameIndex] = ' ';
           }
    	}
    	else if (offerUpload)
        {
           cursorBlink = !cursorBlink;
        }
    }
    else if (this.pendingKey == keyLeft)
    {
        if (editing)
        {
           // The selection wraps over the three name positions: left from 0 goes to 2, and right
           // from 2 goes to 0.
           if (this.nameIndex == 0)
           {
              this.nameIndex = 2;
           }
           else
           {
              this.nameIndex--;
           }
        }
    }
    else if (this.pendingKey == keyRight)
    {
        if (editing)
        {
           if (this.nameIndex == 2)
           {
              this.nameIndex = 0;
           }
           else
           {
              this.nameIndex++;
           }
        }
    }
    else if (this.pendingKey == keyFire)
    {
       if (editing)
       {
           editing = false;

           String stats = this.store.get(scoresKey);
           String[] parts = new String[5];

           //split off the last five score entries
           for (int i = 5; --i >= 0;)
           {
               // Peels entries off the end, so parts[0] is the top entry and stats keeps only the
               // leading flag field.
               final int separator = stats.lastIndexOf(';');
               parts[i] = stats.substring(separator + 1);
               stats = stats.substring(0, separator);
           }

           this.buffer.setLength(0);

           // substring(4) skips the three name characters and the colon, leaving the score digits.
           if (this.bonusCount >= Integer.parseInt(parts[0].substring(4)))
           {
              offerUpload = true;
              cursorBlink = true;

              // A new top score rewrites the flag as "1" and pushes every entry down one place,
              // dropping parts[4]. screenState is left unchanged here, so the next fire press goes
              // on to screen 22.
              buffer.append(1)
                    .append(";")
                    .append(this.nameChars[0])
                    .append(this.nameChars[1])
                    .append(this.nameChars[2])
                    .append(":")
                    .append(this.bonusCount)
                    .append(";")
                    .append(parts[0])
                    .append(";")
                    .append(parts[1])
                    .append(";")
                    .append(parts[2])
                    .append(";")
                    .append(parts[3]);
           }
           else
           {
              // Keeps the flag and the top entry, then fills places 1..4. j only advances when an
              // old entry is copied, so after the new name is inserted the later entries shift
              // down. Example: scores 50,40,30,20,10 and bonusCount 35 give 50,40,NEW:35,30,20.
              this.buffer.append(stats)
                      .append(";")
                      .append(parts[0]);
              boolean pending = true;
              for (int i = 1, j = 1; i < 5; i++)
              {
                  this.buffer.append(";");

                  // pending makes the new entry go in only once, above the first lower-or-equal
                  // score; if none qualifies, the list is copied unchanged.
                  if (pending && this.bonusCount >= Integer.parseInt(parts[j].substring(4)))
                  {
                      this.buffer.append(this.nameChars[0])
                              .append(this.nameChars[1])
                              .append(this.nameChars[2])
                              .append(":")
                              .append(this.bonusCount);

                      pending = false;
                  }
                  else
                  {
                      this.buffer.append(parts[j++]);
                  }
              }

              screenState = 19;
              subState2 = 4;
           }

           // Caching the result lets the high-score view (subState2 4) show it without reloading
           // from the store.
           this.highScoreData = buffer.toString();

           this.store.put(scoresKey, this.buffer.toString());
           BaseCanvas.saveStore(gameId, store);
       }
       else
       {
           // cursorBlink is set by a new top score and toggled with up and down, so it selects
           // between screen 22 and the high-score list.
           if (offerUpload && cursorBlink)
           {
              screenState = 22;
           }
           else
           {
              screenState = 19;
              subState2 = 4;
           }
       }
    }

    pendingKey = NO_KEY;
}

/**
 * Shows a form with the stored top name and score and an editable code field, with OK and back
 * commands handled by this object's commandAction.
 */
private void showScoreForm()
{
	try
	{
		final DataStream ds = new DataStream();

		// The stream must be opened before readString so the form labels are read from the right place
		// in the stream.
		ds.open(16777226);

		final Form form = new Form(ds.readString(0));
		final String topScore = this.store.get(scoresKey);

		codeField = new TextField(ds.readString(2), this.store.get(phoneKey), 15, TextField.PHONENUMBER);

		// Cuts at the first ';' from index 2 on, giving flag plus top entry: "1;ABC:50" yields
		// name "ABC" (chars 2..4) and score "50" (from char 6).
		final String stats = topScore.substring(0, topScore.indexOf(";", 2));

		form.append(new StringItem(ds.readString(6), stats.substring(2, 5)));
		form.append(new StringItem(this.labelQuit, stats.substring(6)));
		form.append(codeField);
		// Both labels drop their first two characters. Both commands use type OK with priority 1,
		// which differs from the details form's priority 2.
		form.addCommand(new Command(okLabel.substring(2), Command.OK, 1));
		form.addCommand(new Command(backLabel.substring(2), Command.OK, 1));
		form.setCommandListener(this);
		this.show(form);
		dotIndex = 0;
	}
	catch (IOException e)
	{
		e.printStackTrace();
	}
}

/**
 * Handles fire or back after a stage ends. On screen 15 it acts on the outcome in subState: 1
 * replays the stage, and 2 advances selectedStage or, at the last column, goes to screen 16. On other
 * screens it moves to the next group, or to screen 19 once the final stage is reached. Back always
 * ends on the board screen (5) for the current group.
 */
private void processMoveKey()
{
    if (this.pendingKey == keyFire)
    {
        if (this.screenState == 15)
        {
           // Clears the lock that processCellAction set when the transition began, so board input
           // works again.
           busy = false;

           if (this.subState == 1)
           {
              // Restarting the timer base at now gives the replayed stage a fresh elapsed time;
              // prepared false makes updateScreen reload the images.
              this.elapsed = now;
              this.prepared = false;
              this.mode = MODE_ZERO;
              this.screenState = 6;

              if (soundOn)
              {
                 musicPlaying = false;
              }
           }
           else if (this.subState == 2)
           {
              // selectedStage 7 is the last stage of a group (groupSize - 1), so no further stage follows
              // inside it.
              if (this.selectedStage == this.groupSize - 1)
              {
                 this.screenState = 16;

                 // The last stage of the game counts as passed here, since no next stage follows.
                 if (this.stageIndex == this.stageCount - 1)
                 {
                    this.stageIndex++;
                    updateBestStage();
                 }

                 if (soundOn)
                 {
                   this.music.stop();
                   musicPlaying = false;
                 }

                 this.subState = 0;
              }
              else
              {
                 this.selectedStage++;
                 this.stageIndex++;

                 updateBestStage();

                 this.startTransition(0, this.pageTop, screenWidth, this.lineHeight * 6, 0x463C79);

                 if (soundOn)
                 {
                     musicPlaying = false;
                 }

                 screenState = 6;
              }
           }
        }
        else if (this.stageIndex >= this.stageCount - 1)
        {
           // stageIndex 39 is the final stage index (stageCount - 1), so the game moves on to
           // screen 19.
           this.pageIndex = 0;
           this.screenState = 19;
        }
        else if (this.groupIndex < this.stageCount / this.groupSize - 1)
        {
           // Moves to the next group; this only happens while groupIndex is below 4, the last
           // group index.
           this.groupIndex++;

           if (soundOn)
           {
              musicPlaying = false;
              restartMusic = true;
              this.updateSound();
           }

           this.stageIndex++;
           this.selectedStage = 0;

           updateBestStage();
           layoutBoard();

           screenState = 6;
        }
    }
    else if (this.pendingKey == keyBack)
    {
        busy = false;

        if (this.screenState == 15)
        {
           if (this.subState == 2)
           {
              // At the last column, back rolls over into the next group at column 0 (the last group
              // stays); otherwise it steps one column.
              if (this.selectedStage == this.groupSize - 1)
              {
                 if (this.groupIndex < this.stageCount / this.groupSize - 1)
                 {
                    this.groupIndex++;
                 }
                 this.selectedStage = 0;
              }
              else
              {
                 this.selectedStage = this.selectedStage + 1;
              }

              this.stageIndex++;

              updateBestStage();
           }
        }
        else if (this.stageIndex < this.stageCount - 1 && this.groupIndex < this.stageCount / this.groupSize - 1)
        {
           // Outside screen 15, back skips to the start of the next group, unless the final stage
           // or the last group has been reached.
           this.groupIndex++;
           this.selectedStage = 0;
           this.stageIndex++;

           updateBestStage();
        }

        // pageIndex follows groupIndex so the board screen shows the current group.
        this.screenState = 5;
        this.pageIndex = this.groupIndex;

        layoutBoard();
    }

    pendingKey = NO_KEY;
}

/**
 * Persists progress: for example, bestStage 12 and stageIndex 13 store "13" under bestKey. Nothing is
 * written once bestStage has reached stageCount.
 */
private void updateBestStage()
{
    if (bestStage < stageCount && this.stageIndex > bestStage)
    {
       bestStage = this.stageIndex;
       this.buffer.setLength(0);
       this.store.put(bestKey, this.buffer.append(bestStage).toString());
       BaseCanvas.saveStore(gameId, store);
    }
}

/**
 * Runs one frame of the menu screens, switching on subState2: 0 main menu, 13 pause menu, 1/11
 * level select, 2 start another mode, 3 selection grid, 4 high scores, 5 sound options, 12 details
 * form, 6 and 7 paged text, 8 exit. It finishes by easing the menu highlight animation.
 */
private void updateScreen()
{
	this.updateSound();

    if (this.dotIndex > 0)
    {
        this.dotIndex = 0;
    }

    //re-create constant images if returning
    if (!prepared)
    {
        // prepared false marks the shared images as stale. They are rebuilt from resources, and prepared
        // is set true even if loading fails, so the load is not retried every frame.
        try
        {
            Resource res1 = new Resource(22);
            backgroundImage = Image.createImage(res1.data, 0, res1.data.length);

            Resource res2 = new Resource(14);
            coinImage = Image.createImage(res2.data, 0, res2.data.length);

            Resource res3 = new Resource(18);
            iconImage = Image.createImage(res3.data, 0, res3.data.length);

        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }

        prepared = true;
    }

    //main menu
    if (this.subState2 == 0 || this.subState2 == 13)
    {	//execute key operations for menu screen
    	if (this.pendingKey == keyUp)
    	{
        	if (this.pageIndex == 0)
      		{
              // Up from the first item wraps to the last item of whichever list is showing:
              // menuScreens for the main menu, pauseScreens for the pause menu.
              this.pageIndex = (this.subState2 == 0 ? menuScreens.length : pauseScreens.length) - 1;
            }
            else
            {
               this.pageIndex--;
            }

    		// Restarting animCounter at flagTrim (14) replays the highlight easing, which counts
    		// down by 2 per throttled frame.
    		this.animCounter = this.flagTrim;
    	}
    	else if (this.pendingKey == keyDown)
    	{
    		if ((this.subState2 == 0 && this.pageIndex == menuScreens.length - 1) || (this.subState2 == 13 && this.pageIndex == pauseScreens.length - 1))
      		{
              this.pageIndex = 0;
            }
            else
            {
               this.pageIndex++;
            }

            this.animCounter = this.flagTrim;
    	}
    	else if (this.pendingKey == keyFire)
    	{	//load selected menu
    		if (this.subState2 == 0)
            {
               paused = false;
               // Main-menu items map to sub-screen codes through menuScreens; choosing one clears
               // paused, so sub-screens return to the main menu.
               this.subState2 = menuScreens[this.pageIndex];

               // Screen 3 starts with groupIndex 5, which is outside the 0..4 group range.
               if (this.subState2 == 3)
               {
                  this.groupIndex = 5;
               }

               this.pageIndex = 0;
            }
            else
            {
               this.subState2 = pauseScreens[this.pageIndex];

               if (this.subState2 == 9)
               {
                  this.restorePreviousState();
                  // Adding the time spent paused to elapsed keeps the running timer from counting
                  // the pause.
                  this.elapsed += this.now - this.pauseStart;

                  // Each group uses its own pair of background colours; a groupIndex outside 0..4
                  // leaves the colours unchanged.
                  switch (groupIndex)
                  {
                     case 0 :
                        bgColor2 = backgroundColors[2];
                        bgColor = backgroundColors[3];
                        break;

                     case 1 :
                        bgColor2 = backgroundColors[4];
                        bgColor = backgroundColors[5];
                        break;

                     case 2 :
                        bgColor2 = backgroundColors[6];
                        bgColor = backgroundColors[7];
                        break;

                     case 3 :
                        bgColor2 = backgroundColors[8];
                        bgColor = backgroundColors[9];
                        break;

                     case 4 :
                        this.bgColor2 = backgroundColors[10];
                        this.bgColor = backgroundColors[11];
                        break;
                  }
               }
               else if (this.subState2 == 0)
               {
                  this.pageIndex = 0;
               }
            }
    	}

    	this.pendingKey = NO_KEY;

    	if (this.subState2 == 13)
        {
           // Marks the pause menu as the return point for sub-screens; the early return skips
           // further animation until frameDelay has passed.
           paused = true;

           if (this.now - this.frameStart < frameDelay)
           {
              return;
           }

           this.frameStart = this.now;

           //animate menu highlight
           if (this.animCounter > 1)
           {
              this.animCounter -= 2;
           }
        }
    }
    else if (this.subState2 == 1)
    {	//initialize level select
	   // The level select opens on the group of the furthest stage: bestStage 19 gives page 2. A
	   // completed game (bestStage 40 or more) opens on page 0.
	   this.pageIndex = bestStage >= stageCount ? 0 : bestStage / groupSize;
	   this.subState2 = 11;
    }
    else if (this.subState2 == 11)
    {	//execute key operations for level select screen
    	if (pendingKey == keyUp)
        {
            if (pageIndex == 0)
            {
                // Up from page 0 wraps to the furthest unlocked group. bestStage 40 would give 5,
                // beyond the last group, hence the decrement to 4.
                pageIndex = bestStage / groupSize;

                if (bestStage == stageCount)
                {
                    pageIndex--;
                }
            }
            else
            {
                pageIndex--;
            }

            this.animCounter = flagTrim;
        }
        else if (pendingKey == keyDown)
        {
            // Down uses the same upper limit and wraps back to page 0 after it.
            int max = bestStage / groupSize;

            if (bestStage == stageCount)
            {
                max--;
            }

            pageIndex = pageIndex == max ? 0 : pageIndex + 1;
            this.animCounter = this.flagTrim;
        }
        else if (pendingKey == keyFire)
        {
           // Starting a level: prepared false reloads the images, the board gets 6 rows, and the game
           // goes to the board screen (5) with the menu state reset.
           this.prepared = false;  //reload graphics on resume

           this.groupIndex = pageIndex;
           this.boardRows = defaultRows;

           layoutBoard();

           //go to game screen
           this.subState2 = 0;
           this.screenState = 5;

           if (soundOn)
           {
        	   musicPlaying = false;
        	   this.restartMusic = true;
        	   this.updateSound();
           }
        }
        else if (pendingKey == keyBack)
        {
            this.pageIndex = 0;
            this.subState2 = 0;
        }

        this.pendingKey = NO_KEY;
    }
    else if (this.subState2 == 2)
    {
       // Sets up a board that is 8 rows high and uses mode modeNone. Only that mode adds to
       // bonusTotal when tiles are cleared.
       this.bgColor = colorLight;
       this.screenState = 6;

       if (soundOn)
       {
          musicPlaying = false;
       }

       this.mode = modeNone;
       this.boardRows = boardColumns;
       this.prepared = false;
       this.subState2 = 0;
       this.pageIndex = 0;
    }
    else if (this.subState2 == 3)
    {
    	// Left and right cycle pageIndex over 0..4 with wraparound.
    	if (this.pendingKey == keyLeft)
    	{
    		if (pageIndex == 0)
            {
               pageIndex = 4;
            }
            else
            {
               pageIndex--;
            }
    	}
    	else if (pendingKey == keyRight)
        {
            if (pageIndex == 4)
            {
               pageIndex = 0;
            }
            else
            {
               pageIndex++;
            }
        }
        else if (pendingKey == keyFire)
        {
            this.subState2 = 0;
            this.pageIndex = 0;
            this.groupIndex = 0;
        }

    	//update state variables
        final int offset = pageIndex * 6;
        // Each page owns a six-character slice of layoutData (page 2 reads chars 12..17). Only a
        // slice equal to ";0;0;0" makes groupIndex equal the page; any other slice sets 5.
        final String section = layoutData.substring(offset, offset + 6);
    	groupIndex = section.equals(";0;0;0") ? pageIndex : 5;

        this.pendingKey = NO_KEY;
    }
    else if (this.subState2 == 4)
    {
        // The high-score string is loaded once per visit, and the label width is measured with
        // the font and kept at 50 or more. A leading flag other than '0' sets offerUpload, also on
        // the first visit, when initGame has already loaded the string.
        if (highScoreData.length() == 0)
        {
           highScoreData = this.store.get(scoresKey);

           labelWidth = font.substringWidth(highScoreData, 5, highScoreData.indexOf(";"));

           if (labelWidth < 50)
           {
              labelWidth = 50;
           }
        }
        offerUpload = highScoreData.charAt(0) != '0';

        if (this.pendingKey == keyFire)
        {
           this.subState2 = 0;
           // Clearing the cache makes the next visit read the store again.
           highScoreData = "";
        }

        this.pendingKey = NO_KEY;
    }
    else if (this.subState2 == 5)
    {	//perform checks for sound options
    	if (this.pendingKey == keyLeft || this.pendingKey == keyRight)
    	{
    		// Left and right both toggle the sound flag; updateSound below applies the change on
    		// the same frame.
    		soundOn = !soundOn;
    	}
    	else if (this.pendingKey == keyFire)
    	{
    		// changeSlot marks options opened from another screen. Fire then leaves for screen 4
    		// or 23, depending on whether dedication exists, instead of returning to a menu.
    		if (!changeSlot)
    		{
    			if (paused)
    			{
    				this.subState2 = 13;
    				musicPlaying = false;
    			}
    			else
    			{
    				this.subState2 = 0;
    			}
    		}
    		else
    		{
    			screenState = (dedication == null ? (byte)4 : (byte)23);
    			changeSlot = false;
    			this.subState2 = 0;
    		}
    	}
    	else if (this.pendingKey == keyBack)
        {
            this.pageIndex = 0;

            // Back returns to the pause menu when that is where the options were opened from,
            // setting restartMusic before updateSound runs.
            if (paused)
            {
            	this.subState2 = 13;
            	musicPlaying = false;
            	restartMusic = true;
            }
            else
            {
            	this.subState2 = 0;
            }
        }

    	this.updateSound();
    	this.pendingKey = NO_KEY;
    }
    else if (this.subState2 == 12)
    {	//show the details form
    	// Any playing effect is stopped before the details form replaces the canvas.
    	if (musicPlaying)
    	{
    		this.music.stop();
    		musicPlaying = false;
    	}

    	try
        {
           final DataStream ds = new DataStream();

           ds.open(16777226);

           final Form form = new Form(ds.readString(1));
           // Five entry fields; the code field is prefilled from the store. The commands use
           // priority 2, unlike the score form's priority 1.
           nameField2 = new TextField(ds.readString(3), "", 20, 0);
           form.append(nameField2);
           codeField = new TextField(ds.readString(2), store.get(phoneKey), 15, TextField.PHONENUMBER);
           form.append(codeField);
           emailField = new TextField(ds.readString(7), "", 20, 0);
           form.append(emailField);
           nameField = new TextField(ds.readString(4), "", 15, TextField.PHONENUMBER);
           form.append(nameField);
           commentField = new TextField(ds.readString(5), "", 100, 0);
           form.append(commentField);
           form.addCommand(new Command(okLabel.substring(2), Command.OK, 2));
           form.addCommand(new Command(backLabel.substring(2), Command.OK, 2));
           form.setCommandListener(this);
           this.show(form);
           dotIndex = 0;
        }
        catch (final IOException e)
        {
           e.printStackTrace();
        }
    }
    else if (this.subState2 == 6)
    {
	   if (this.pendingKey == keyLeft)
       {
           // helpPage cycles over 1..10 with wraparound, and the page data is reloaded after
           // each change.
           if (--this.helpPage < 1)
           {
               this.helpPage = 10;
           }

           this.loadPageData();
       }
       else if (this.pendingKey == keyRight)
       {
           if (++this.helpPage > 10)
           {
               this.helpPage = 1;
           }

           this.loadPageData();
       }
       else if (this.pendingKey == keyFire)
       {
           // Fire returns to the pause menu when entered from it, otherwise to the main menu with
           // paging reset.
           if (paused)
           {
        	   this.subState2 = 13;
           }
           else
           {
        	   this.subState2 = 0;
               this.pageIndex = 0;
               this.groupIndex = 0;
           }
       }

       this.pendingKey = NO_KEY;
    }
    else if (this.subState2 == 7)
    {
    	if (this.pendingKey == keyLeft)
    	{
    		this.previousCreditsTab();
    	}
    	else if (this.pendingKey == keyRight)
    	{
    		this.nextCreditsTab();
    	}
    	else if (this.pendingKey == keyUp)
    	{
    		this.scrollUp();
    	}
    	else if (this.pendingKey == keyDown)
    	{
    		this.scrollDown();
    	}
    	else if (this.pendingKey == keyFire)
    	{
    		if (paused)
    		{
    			this.subState2 = 13;
    		}
    		else
    		{
    			this.subState2 = 0;
    			this.pageIndex = 0;
    			this.groupIndex = 0;
    		}
    	}

        this.pendingKey = NO_KEY;
    }
    else if (this.subState2 == 8)
    {
       if (soundOn && musicPlaying && this.music != null)
       {
    	   this.music.stop();
    	   this.music = null;
       }

       // Stops a playing effect before asking the MIDlet to end.
       midlet.notifyDestroyed();
    }

    // Throttle: the highlight animation moves on only once frameDelay has passed since frameStart.
    if (this.now - this.frameStart < frameDelay)
    {
       return;
    }

    this.frameStart = this.now;

    //animate menu highlight
    if (this.animCounter > 0)
    {
       this.animCounter -= 2;
    }
}

/**
 * Handles board input while no transition is running. Direction keys move the cursor, or, with a
 * tile picked, queue a swap with a neighbour. Fire picks a tile or triggers a clear from a blast
 * tile, and back calls checkState. A queued swap then sends the game to screen 8. Finally, a
 * pending outcome in subState starts the end-of-stage transition and moves to screen 15.
 */
private void processCellAction()
{
    if (!busy)
    {
       if (pendingKey == keyLeft)
       {
           if (cursorX > 0)
           {
               // Free cursor movement stays within column 0..boardColumns-1 and row 0..boardRows-1.
               if (!cursorVisible)
               {
                   cursorX--;
               }
               else if (cells[cursorY][cursorX - 1].state != Cell.EMPTY && cells[cursorY][cursorX - 1].state != Cell.SPECIAL)
               {
                   // Only neighbours that are neither EMPTY nor SPECIAL can be chosen; swapDirection
                   // records the direction (2 for left).
                   targetX = cursorX - 1;
                   targetY = cursorY;
                   swapDirection = SWAP_LEFT;
               }
           }
       }
       else if (pendingKey == keyRight)
       {
           if (cursorX < boardColumns - 1)
           {
               if (!cursorVisible)
               {
                   cursorX++;
               }
               else if (cells[cursorY][cursorX + 1].state != Cell.EMPTY && cells[cursorY][cursorX + 1].state != Cell.SPECIAL)
               {
                   targetX = cursorX + 1;
                   targetY = cursorY;
                   swapDirection = SWAP_RIGHT;
               }
           }
       }
       else if (pendingKey == keyUp)
       {
           if (cursorY > 0)
           {
               if (!cursorVisible)
               {
                   cursorY--;
               }
               else if (cells[cursorY - 1][cursorX].state != Cell.EMPTY && cells[cursorY - 1][cursorX].state != Cell.SPECIAL)
               {
                   targetX = cursorX;
                   targetY = cursorY - 1;
                   swapDirection = SWAP_UP;
               }
           }
       }
       else if (pendingKey == keyDown)
       {
    	   if (cursorY < boardRows - 1)
           {
               if (!cursorVisible)
               {
                   cursorY++;
               }
               else if (cells[cursorY + 1][cursorX].state != Cell.EMPTY && cells[cursorY + 1][cursorX].state != Cell.SPECIAL)
               {
                   targetX = cursorX;
                   targetY = cursorY + 1;
                   swapDirection = SWAP_DOWN;
               }
           }
    	}
    	else if (pendingKey == keyFire)
		{	//find matching tiles
    		// Fire has no effect on an EMPTY or SPECIAL cell.
    		if (cells[cursorY][cursorX].state != Cell.EMPTY && cells[cursorY][cursorX].state != Cell.SPECIAL)
    		{
    			// Firing on a blast tile clears it, then scans the whole board for tiles whose
    			// type equals cursorFrame. A tile that is not a blast tile toggles the picked state
    			// instead.
    			if (sprites[cells[cursorY][cursorX].tile].effect == Tile.EFFECT_BLAST)
                {
                  cells[cursorY][cursorX].state = Cell.CLEARED;
                  sprites[(cells[cursorY][cursorX]).tile].phase = Tile.PHASE_CLEARING;
                  sprites[(cells[cursorY][cursorX]).tile].type = 0;

                  for (int y = boardRows; --y >= 0;)
                  {
                     for (int x = boardColumns; --x >= 0;)
                     {
                        if (cells[y][x].state != Cell.EMPTY && sprites[(cells[y][x]).tile].type == cursorFrame)
                        {
                        	// In MODE_THREE, a matching locked cell is not cleared: it costs
                        	// addPoints(1), and it becomes NORMAL only when allowPenalty is set.
                        	if (mode == MODE_THREE && cells[y][x].state == Cell.SPECIAL)
                        	{
                        		if (allowPenalty)
                        		{
                        			cells[y][x].state = Cell.NORMAL;
                        		}

                        		addPoints(1);
                        	}
                        	else
                        	{
                        		cells[y][x].state = Cell.CLEARED;
                        		sprites[(cells[y][x]).tile].phase = Tile.PHASE_CLEARING;
                        	}
                        }
                     }
                  }

                  // In modes modeNone and MODE_ZERO a clear adds clearPoints (75) through addPoints
                  // and sets hintKind and hintMessage.
                  if (mode == modeNone || mode == MODE_ZERO)
                  {
                	addPoints(clearPoints);
                	hintKind = HINT_COMBO;
                	hintMessage = ACTION_THREE;

                	if (mode == modeNone && bonusTotal < bonusCap)
                	{
                	   // Adds eight times the multiplier, capped at bonusCap: bonusTotal 90,
                	   // multiplier 3 and cap 100 give 90 + 24 = 114, which becomes 100.
                	   bonusTotal = bonusTotal + (bonusMultiplier << 3) > bonusCap ? bonusCap : bonusTotal + (bonusMultiplier << 3);
                    }
                  }

                  // Screen 10 follows a clear, and the idle count restarts from zero.
                  screenState = 10;
                  idleTicks = 0;
                }
                else
                {
                    cursorVisible = !cursorVisible;
                }
    		}
    	}
    	else if (pendingKey == keyBack)
    	{
    		checkState();
    	}
    }

    this.pendingKey = NO_KEY;

    // A queued swap stores the sprite indexes of the cursor cell and its target in pickedTile and targetTile,
    // and then goes to screen 8.
    if (swapDirection != dirNone)
    {
        pickedTile = cells[cursorY][cursorX].tile;
        targetTile = cells[targetY][targetX].tile;
        screenState = 8;
    }

    //apply pending state transition
    if (!busy && subState != 0)
    {
        // Setting busy first makes this block run once per outcome and locks board input until
        // processMoveKey clears it.
        busy = true;

        if (subState == 2)
        {
            ball.srcX = 0;
            leftPanel.srcX = 0;
            this.bonusB.srcX = 0;
            bonusC.srcX = 0;
            bonusA.srcX = 0;
            messageTop = "";
            messageMiddle = endTexts.readString(2);
            messageBottom = "";
            // For outcome 2, prepared becomes true only when stageIndex has reached stageCount;
            // otherwise the images are reloaded later.
            prepared = (stageIndex >= stageCount);
        }
        else if (subState == 1)
        {
           // Outcome 1 puts the ball gauge at four times its width (width 5 gives srcX 20) and
           // zeroes the others.
           ball.srcX = ball.width << 2;
           leftPanel.srcX = 0;
           this.bonusB.srcX = 0;
           bonusC.srcX = 0;
           bonusA.srcX = 0;
           messageTop = "";
           messageMiddle = endTexts.readString(1);
           messageBottom = "";
           prepared = true;
        }

        // The transition covers a band six text lines tall starting at pageTop across the full
        // screen width.
        startTransition(0, this.pageTop, screenWidth, this.lineHeight * 6, 0x463C79);

        if (cascading)
        {
           cursorPixelY = ball.y;

           // When cascading, the big button at selectedStage names which of three gauges to empty (0, 1
           // or 2), and then it is emptied itself so it cannot trigger again.
           switch (bigButtons[selectedStage].state)
           {
              case 0 :
                 this.bonusB.state = EMPTY;
                 break;

              case 1 :
            	 bonusA.state = EMPTY;
                 break;

              case 2 :
            	  bonusC.state = EMPTY;
                  break;
           }

           bigButtons[selectedStage].state = EMPTY;
           cascading = false;
        }

        // Screen 15 waits for fire or back, which processMoveKey handles.
        screenState = 15;

        // The stage's music stops here; restartMusic asks for it again for a replay or the next stage.
        if (soundOn)
        {
        	musicPlaying = false;
        	music.stop();
        	restartMusic = true;
        }
    }
}

/*
 * Runs the match-three board: checkBoard scans every cell with matchAt to clear runs of three or
 * more, and updateCascade then refills cleared tiles, animates falling ones and books the combo
 * before handing control on through screenState. hasMove and canSwapAt look for any swap that
 * would make a match by swapping tile indices in place and restoring them. cells is indexed
 * [row][column] and holds indices into sprites, so tile data is always reached as
 * sprites[cells[y][x].tile]. allowPenalty stays false until the first stable board with a legal
 * move; until then no combo is counted, no special tile is made and no fall is animated.
 * uploadScore builds a score request from the stored record and the text field and starts it on a
 * NetworkRequest.
 */
	// Refills cleared tiles and moves falling tiles down; once every tile has settled,
	// the combo is booked and the screen state moves on.
	private void updateCascade() {
		// Cleared by any tile still falling, so the combo is booked only on the call after the
		// last tile lands.
		boolean allSettled = true;
		for (int rowIndex = boardRows; --rowIndex >= 0;) {
			for (int colIndexBoard = boardColumns; --colIndexBoard >= 0;) {
				// Only tiles that matchAt put into PHASE_CLEARING are refilled; they move straight
				// to PHASE_MARKED, which the falling step below animates.
				if (cells[rowIndex][colIndexBoard].state != Cell.EMPTY && sprites[cells[rowIndex][colIndexBoard].tile].phase == Tile.PHASE_CLEARING) {
					sprites[cells[rowIndex][colIndexBoard].tile].phase = Tile.PHASE_MARKED;
					sprites[cells[rowIndex][colIndexBoard].tile].y = fillTile;
					// In MODE_TWO, each cleared tile whose type equals flashCount passes 1 to
					// addPoints.
					if (mode == MODE_TWO && sprites[cells[rowIndex][colIndexBoard].tile].type == flashCount) {
						addPoints(1);
					}

					// Fires at most once, when the refilled cell is the one at cursorRow and
					// cursorColumn and the selected big button holds a value.
					if (allowPenalty && mode != modeNone && bigButtons[selectedStage].state != EMPTY && !cascading && rowIndex == cursorRow && colIndexBoard == cursorColumn) {
						cascading = true;
						buffer.setLength(0);
						// Pads stageIndex to two digits so the search key matches the entry width:
						// 7 becomes "07", while 12 stays "12". The search starts at the stage's own
						// six-character group slice, so it cannot match across two earlier entries.
						if (stageIndex < 10) {
							buffer.append(0);
						}

						buffer.append(stageIndex);
						int index = layoutData.indexOf(buffer.toString(), stageIndex / groupSize * 6);
						buffer.setLength(0);
						buffer.append(layoutData);
						// Overwrites both characters of the found entry, so "07" becomes ";0",
						// before the string is saved and the store persisted.
						buffer.setCharAt(index, ';');
						buffer.setCharAt(index + 1, '0');
						layoutData = buffer.toString();
						store.put(bonusesKey, layoutData);
						BaseCanvas.saveStore(gameId, store);
					}

					// Every refilled tile is recorded in refills, whether or not the layout
					// step above ran.
					refills.add(cells[rowIndex][colIndexBoard].tile);
				}

				// Only marked tiles whose cell is flagged as active move; with allowPenalty false
				// nothing here runs, so the board counts as settled at once.
				if (allowPenalty && cells[rowIndex][colIndexBoard].active && sprites[cells[rowIndex][colIndexBoard].tile].phase == Tile.PHASE_MARKED) {
					// The offset grows by cellSize each call until it reaches (Cell.FRAMES - 1) *
					// cellSize; with cellSize 20 that takes FRAMES - 1 calls starting from 0.
					if (cells[rowIndex][colIndexBoard].offset < (Cell.FRAMES - 1) * cellSize) {
						cells[rowIndex][colIndexBoard].offset += cellSize;
					} else {
						// A landed tile goes back to PHASE_IDLE so that later matchAt calls treat
						// it as an ordinary tile again.
						cells[rowIndex][colIndexBoard].active = false;
						sprites[cells[rowIndex][colIndexBoard].tile].phase = Tile.PHASE_IDLE;
						if (mode == MODE_ONE) {
							addPoints(1);
						}
					}

					if (allSettled) {
						allSettled = false;
					}
				}
			}
		}

		if (allSettled) {
			if (allowPenalty) {
				if (mode == modeNone) {
					// Combo score is colCount times the number of matching passes: with colCount
					// 10 and a third pass (comboCount 3), bonusCount grows by 30.
					bonusCount += colCount * comboCount;
				} else if (mode == MODE_ZERO) {
					bonusCount += colCount * comboCount;
					// A chain of two passes chooses ACTION_ONE, three chooses ACTION_TWO, and four
					// or more chooses ACTION_THREE; a single pass sets none.
					if (comboCount > 1) {
						hintKind = HINT_COMBO;
						switch (comboCount) {
							case 2:
								hintMessage = ACTION_ONE;
								break;
							case 3:
								hintMessage = ACTION_TWO;
								break;
							default:
								hintMessage = ACTION_THREE;
						}

						comboTicks = 0;
					}
				}
			}

			// Reached only once everything has settled; while any tile is still falling the state
			// is left as it was.
			screenState = 11;
		}

	}

	// Resolves all matches on the board; without matches it either waits for the next
	// move or ends the game when no swap can make a match.
	private void checkBoard() {
		boolean anyMatch = false;
		for (int rowIndex = boardRows; --rowIndex >= 0;) {
			for (int colIdx = boardColumns; --colIdx >= 0;) {
				// matchAt is called before anyMatch is tested, so every cell is cleared in the
				// same pass, not just the first match found.
				if (matchAt(colIdx, rowIndex, true) && !anyMatch) {
					anyMatch = true;
				}
			}
		}

		if (anyMatch) {
			if (allowPenalty) {
				// Each pass that finds a match raises the chain count that updateCascade
				// multiplies into bonusCount.
				++comboCount;
			}

			screenState = 10;
			idleTicks = 0;
		} else if (hasMove()) {
			// The first stable board with a legal move enables scoring and special tiles and
			// starts the elapsed clock from now.
			if (!allowPenalty) {
				allowPenalty = true;
				animSpeed = 5;
				elapsed = now;
			}

			// Waiting for a move; comboCount goes back to 1 so the next chain starts counting from
			// a single pass.
			screenState = 7;
			comboCount = 1;
		} else {
			// No match and no possible swap: state 21 is set and the time is kept in pauseStart.
			screenState = 21;
			pauseStart = now;
		}

		comboCount2 = 0;
	}

	private boolean hasMove() {
		boolean hasMove = false;
		for (int rowIndex = boardRows; --rowIndex >= 0;) {
			for (int colIdx = boardColumns; --colIdx >= 0;) {
				if (canSwapAt(colIdx, rowIndex)) {
					hasMove = true;
					// Setting rowIndex to 0 and breaking makes the outer loop's --rowIndex reach
					// -1, which ends both loops on the first move found.
					rowIndex = 0;
					break;
				}
			}
		}

		return hasMove;
	}

	// Tries swapping the tile at (x, y) with its upper and its left neighbour and reports
	// whether either swap would make a match; the board is restored afterwards.
	private boolean canSwapAt(int x, int y) {
		boolean neighbourMatches = false;
		boolean selfMatches = false;
		int ownTile = cells[y][x].tile;
		// Only NORMAL cells can take part in a swap; SPECIAL, CLEARED and EMPTY cells report no
		// move.
		if (cells[y][x].state != Cell.NORMAL) {
			return false;
		} else {
			int neighbourTile;
			// Testing only the upper and left neighbours still covers every adjacent pair once,
			// because each pair is tried from its lower or right cell.
			if (y > 0 && cells[y - 1][x].state == Cell.NORMAL) {
				neighbourTile = cells[y - 1][x].tile;
				cells[y][x].tile = neighbourTile;
				cells[y - 1][x].tile = ownTile;
				neighbourMatches = matchAt(x, y - 1, false);
				selfMatches = matchAt(x, y, false);
				// The tile indices are swapped back before returning, so the board is unchanged
				// whatever the result.
				cells[y][x].tile = ownTile;
				cells[y - 1][x].tile = neighbourTile;
				if (neighbourMatches || selfMatches) {
					return true;
				}
			}

			if (x > 0 && cells[y][x - 1].state == Cell.NORMAL) {
				neighbourTile = cells[y][x - 1].tile;
				cells[y][x].tile = neighbourTile;
				cells[y][x - 1].tile = ownTile;
				neighbourMatches = matchAt(x - 1, y, false);
				selfMatches = matchAt(x, y, false);
				cells[y][x].tile = ownTile;
				cells[y][x - 1].tile = neighbourTile;
			}

			// If the left swap is not possible, this returns the upper swap's result, which is
			// already known to be false.
			return neighbourMatches || selfMatches;
		}
	}

	// Counts equal tiles next to (x, y) in its row and column. With apply set, matched
	// tiles are cleared, row and column effects fire, and a match of four or more turns
	// the tile at (x, y) into a special tile.
	private boolean matchAt(int x, int y, boolean apply) {
		int targetType = sprites[cells[y][x].tile].type;
		boolean scanLeft = true;
		boolean scanRight = true;
		boolean scanUp = true;
		boolean scanDown = true;
		int distance = 1;
		int left = 0;
		int right = 0;
		int up = 0;
		int down = 0;
		int horizontal = 0;
		int vertical = 0;
		// CLEARED and EMPTY cells never start a match, and the method returns false for them.
		if (cells[y][x].state != Cell.CLEARED && cells[y][x].state != Cell.EMPTY) {
			// Each pass steps one cell further out in every direction; a direction stops at the
			// board edge, an EMPTY cell or a different type, and CLEARED neighbours still count.
			while (scanLeft || scanRight || scanUp || scanDown) {
				if (scanLeft) {
					if (x - distance > -1 && cells[y][x - distance].state != Cell.EMPTY && sprites[cells[y][x - distance].tile].type == targetType) {
						++left;
					} else {
						scanLeft = false;
					}
				}

				if (scanRight) {
					if (x + distance < boardColumns && cells[y][x + distance].state != Cell.EMPTY && sprites[cells[y][x + distance].tile].type == targetType) {
						++right;
					} else {
						scanRight = false;
					}
				}

				if (scanUp) {
					if (y - distance > -1 && cells[y - distance][x].state != Cell.EMPTY && sprites[cells[y - distance][x].tile].type == targetType) {
						++up;
					} else {
						scanUp = false;
					}
				}

				if (scanDown) {
					if (y + distance < boardRows && cells[y + distance][x].state != Cell.EMPTY && sprites[cells[y + distance][x].tile].type == targetType) {
						++down;
					} else {
						scanDown = false;
					}
				}

				++distance;
			}

			// Counts leave out (x, y) itself: for types A A [A] A B, left is 2 and right is 1, so
			// horizontal is 3 and the run has four tiles.
			horizontal = left + right;
			vertical = up + down;
			if (apply) {
				int start;
				int offset;
				// Four or more in a row; every tile in the run is visited, and a row or column
				// effect on any of them clears that whole line.
				if (horizontal > 2) {
					start = x - left;

					for (offset = 0; offset < horizontal + 1; ++offset) {
						if (sprites[cells[y][start + offset].tile].effect == Tile.EFFECT_ROW) {
							int column = boardColumns;

							while (--column >= 0) {
								if (cells[y][column].state != Cell.EMPTY) {
									// SPECIAL cells hit by an effect are not cleared; they turn
									// NORMAL once allowPenalty is set and pass 1 to addPoints.
									if (cells[y][column].state == Cell.SPECIAL) {
										if (allowPenalty) {
											cells[y][column].state = Cell.NORMAL;
										}

										addPoints(1);
									} else {
										byte effect;
										// Tiles carrying a column or blast effect survive a row
										// sweep, and a column sweep likewise spares row and blast
										// tiles.
										if ((effect = sprites[cells[y][column].tile].effect) != Tile.EFFECT_COLUMN && effect != Tile.EFFECT_BLAST) {
											cells[y][column].state = Cell.CLEARED;
											sprites[cells[y][column].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}
							}

							if (mode == modeNone || mode == MODE_ZERO) {
								addPoints(effectPoints);
								// Clamped add: with bonusTotal 38, bonusMultiplier 2 and bonusCap
								// 40, 38 + 6 exceeds 40, so bonusTotal becomes 40.
								if (mode == modeNone && bonusTotal < bonusCap) {
									if (bonusTotal + bonusMultiplier * 3 > bonusCap) {
										bonusTotal = bonusCap;
									} else {
										bonusTotal += bonusMultiplier * 3;
									}
								}
							}
						}

						if (sprites[cells[y][start + offset].tile].effect == Tile.EFFECT_COLUMN) {
							for (int row = boardRows; --row >= 0;) {
								if (cells[row][start + offset].state != Cell.EMPTY) {
									if (cells[row][start + offset].state == Cell.SPECIAL) {
										if (allowPenalty) {
											cells[row][start + offset].state = Cell.NORMAL;
										}

										addPoints(1);
									} else {
										byte effect;
										if ((effect = sprites[cells[row][start + offset].tile].effect) != Tile.EFFECT_ROW && effect != Tile.EFFECT_BLAST) {
											cells[row][start + offset].state = Cell.CLEARED;
											sprites[cells[row][start + offset].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}
							}

							if (mode == modeNone || mode == MODE_ZERO) {
								addPoints(effectPoints);
								if (mode == modeNone && bonusTotal < bonusCap) {
									bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
								}
							}
						}

						// Tiles an effect has already put into PHASE_CLEARING are skipped, so no
						// cell is processed twice.
						if (sprites[cells[y][start + offset].tile].phase != Tile.PHASE_CLEARING) {
							if (mode == MODE_THREE && cells[y][start + offset].state == Cell.SPECIAL) {
								if (allowPenalty) {
									cells[y][start + offset].state = Cell.NORMAL;
								}

								addPoints(1);
							} else if (allowPenalty && start + offset == x) {
								if (horizontal == 3) {
									sprites[cells[y][x].tile].phase = Tile.PHASE_MARKED;
									sprites[cells[y][x].tile].effect = Tile.EFFECT_ROW;
								} else {
									sprites[cells[y][x].tile].phase = Tile.PHASE_MARKED;
									sprites[cells[y][x].tile].effect = Tile.EFFECT_BLAST;
									// A blast tile's type becomes -1, so later scans compare its
									// neighbours against -1.
									sprites[cells[y][x].tile].type = -1;
								}
							} else {
								cells[y][start + offset].state = Cell.CLEARED;
								sprites[cells[y][start + offset].tile].phase = Tile.PHASE_CLEARING;
							}
						}
					}
				} else if (horizontal == 2) {
					start = x - left;

					for (offset = 0; offset < 3; ++offset) {
						if (sprites[cells[y][start + offset].tile].phase != Tile.PHASE_CLEARING) {
							int index;
							byte effect;
							if (sprites[cells[y][start + offset].tile].effect == Tile.EFFECT_ROW) {
								index = boardColumns;

								while (--index >= 0) {
									if (cells[y][index].state != Cell.EMPTY) {
										if (cells[y][index].state == Cell.SPECIAL) {
											if (allowPenalty) {
												cells[y][index].state = Cell.NORMAL;
											}

											addPoints(1);
										} else if ((effect = sprites[cells[y][index].tile].effect) != Tile.EFFECT_COLUMN && effect != Tile.EFFECT_BLAST) {
											cells[y][index].state = Cell.CLEARED;
											sprites[cells[y][index].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									addPoints(effectPoints);
									if (mode == modeNone && bonusTotal < bonusCap) {
										bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
									}
								}
							}

							if (sprites[cells[y][start + offset].tile].effect == Tile.EFFECT_COLUMN) {
								for (index = boardRows; --index >= 0;) {
									if (cells[index][start + offset].state != Cell.EMPTY) {
										if (cells[index][start + offset].state == Cell.SPECIAL) {
											if (allowPenalty) {
												cells[index][start + offset].state = Cell.NORMAL;
											}

											addPoints(1);
										} else if ((effect = sprites[cells[index][start + offset].tile].effect) != Tile.EFFECT_ROW && effect != Tile.EFFECT_BLAST) {
											cells[index][start + offset].state = Cell.CLEARED;
											sprites[cells[index][start + offset].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									addPoints(effectPoints);
									if (mode == modeNone && bonusTotal < bonusCap) {
										bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
									}
								}
							}

							if (mode == MODE_THREE && cells[y][start + offset].state == Cell.SPECIAL) {
								if (allowPenalty) {
									cells[y][start + offset].state = Cell.NORMAL;
								}

								addPoints(1);
							} else {
								cells[y][start + offset].state = Cell.CLEARED;
								sprites[cells[y][start + offset].tile].phase = Tile.PHASE_CLEARING;
							}
						}
					}
				}

				// The vertical run mirrors the horizontal one, with start counting from the
				// topmost matching row.
				if (vertical > 2) {
					start = y - up;

					for (offset = 0; offset < vertical + 1; ++offset) {
						if (sprites[cells[start + offset][x].tile].effect == Tile.EFFECT_ROW) {
							int column = boardColumns;

							while (--column >= 0) {
								if (cells[start + offset][column].state != Cell.EMPTY) {
									if (cells[start + offset][column].state == Cell.SPECIAL) {
										if (allowPenalty) {
											cells[start + offset][column].state = Cell.NORMAL;
										}

										addPoints(1);
									} else {
										byte effect;
										if ((effect = sprites[cells[start + offset][column].tile].effect) != Tile.EFFECT_COLUMN && effect != Tile.EFFECT_BLAST) {
											cells[start + offset][column].state = Cell.CLEARED;
											sprites[cells[start + offset][column].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}
							}

							if (mode == modeNone || mode == MODE_ZERO) {
								addPoints(effectPoints);
							}

							if (mode == modeNone && bonusTotal < bonusCap) {
								bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
							}
						}

						if (sprites[cells[start + offset][x].tile].effect == Tile.EFFECT_COLUMN) {
							for (int row = boardRows; --row >= 0;) {
								if (cells[row][x].state != Cell.EMPTY) {
									if (cells[row][x].state == Cell.SPECIAL) {
										if (allowPenalty) {
											cells[row][x].state = Cell.NORMAL;
										}

										addPoints(1);
									} else {
										byte effect;
										if ((effect = sprites[cells[row][x].tile].effect) != Tile.EFFECT_ROW && effect != Tile.EFFECT_BLAST) {
											cells[row][x].state = Cell.CLEARED;
											sprites[cells[row][x].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}
							}

							if (mode == modeNone || mode == MODE_ZERO) {
								addPoints(effectPoints);
								if (mode == modeNone && bonusTotal < bonusCap) {
									bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
								}
							}
						}

						if (sprites[cells[start + offset][x].tile].phase != Tile.PHASE_CLEARING) {
							if (mode == MODE_THREE && cells[start + offset][x].state == Cell.SPECIAL) {
								if (allowPenalty) {
									cells[start + offset][x].state = Cell.NORMAL;
								}

								addPoints(1);
							} else if (allowPenalty && start + offset == y) {
								if (vertical == 3) {
									sprites[cells[y][x].tile].phase = Tile.PHASE_MARKED;
									sprites[cells[y][x].tile].effect = Tile.EFFECT_COLUMN;
								} else {
									sprites[cells[y][x].tile].phase = Tile.PHASE_MARKED;
									sprites[cells[y][x].tile].effect = Tile.EFFECT_BLAST;
									sprites[cells[y][x].tile].type = -1;
								}
							} else {
								cells[start + offset][x].state = Cell.CLEARED;
								sprites[cells[start + offset][x].tile].phase = Tile.PHASE_CLEARING;
							}
						}
					}
				} else if (vertical == 2) {
					start = y - up;

					for (offset = 0; offset < 3; ++offset) {
						if (sprites[cells[start + offset][x].tile].phase != Tile.PHASE_CLEARING) {
							int index;
							byte effect;
							if (sprites[cells[start + offset][x].tile].effect == Tile.EFFECT_ROW) {
								index = boardColumns;

								while (--index >= 0) {
									if (cells[start + offset][index].state != Cell.EMPTY) {
										if (cells[start + offset][index].state == Cell.SPECIAL) {
											if (allowPenalty) {
												cells[start + offset][index].state = Cell.NORMAL;
											}

											addPoints(1);
										} else if ((effect = sprites[cells[start + offset][index].tile].effect) != Tile.EFFECT_COLUMN && effect != Tile.EFFECT_BLAST) {
											cells[start + offset][index].state = Cell.CLEARED;
											sprites[cells[start + offset][index].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									addPoints(effectPoints);
								}

								if (mode == modeNone && bonusTotal < bonusCap) {
									bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
								}
							}

							if (sprites[cells[start + offset][x].tile].effect == Tile.EFFECT_COLUMN) {
								for (index = boardRows; --index >= 0;) {
									if (cells[index][x].state != Cell.EMPTY) {
										if (cells[index][x].state == Cell.SPECIAL) {
											if (allowPenalty) {
												cells[index][x].state = Cell.NORMAL;
											}

											addPoints(1);
										} else if ((effect = sprites[cells[index][x].tile].effect) != Tile.EFFECT_ROW && effect != Tile.EFFECT_BLAST) {
											cells[index][x].state = Cell.CLEARED;
											sprites[cells[index][x].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									addPoints(effectPoints);
									if (mode == modeNone && bonusTotal < bonusCap) {
										bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
									}
								}
							}

							if (mode == MODE_THREE && cells[start + offset][x].state == Cell.SPECIAL) {
								if (allowPenalty) {
									cells[start + offset][x].state = Cell.NORMAL;
								}

								addPoints(1);
							} else {
								cells[start + offset][x].state = Cell.CLEARED;
								sprites[cells[start + offset][x].tile].phase = Tile.PHASE_CLEARING;
							}
						}
					}
				}

				// Each direction with a run of three or more passes runPoints to addPoints in
				// modes modeNone and MODE_ZERO, and in modeNone adds bonusMultiplier to
				// bonusTotal, clamped to bonusCap.
				if (horizontal > 1) {
					if (mode == modeNone || mode == MODE_ZERO) {
						addPoints(runPoints);
					}

					if (mode == modeNone && bonusTotal < bonusCap) {
						bonusTotal = bonusTotal + bonusMultiplier > bonusCap ? bonusCap : bonusTotal + bonusMultiplier;
					}
				}

				if (vertical > 1) {
					if (mode == modeNone || mode == MODE_ZERO) {
						addPoints(runPoints);
					}

					if (mode == modeNone && bonusTotal < bonusCap) {
						bonusTotal = bonusTotal + bonusMultiplier > bonusCap ? bonusCap : bonusTotal + bonusMultiplier;
					}
				}
			}
		}

		// With apply false nothing is changed and only this result is used, which is how canSwapAt
		// tests a swap.
		return horizontal > 1 || vertical > 1;
	}

	// Sends the stored player name and score together with the entered phone number.
	private void uploadScore() {
		String record = store.get(scoresKey);
		// The entry runs from index 2 of the record to the next ';' and has the form name:score;
		// for the entry "Ann:120", playerName is Ann and score is 120.
		String entry = record.substring(2, record.indexOf(";", 2));
		// A buffer of its own: the frame loop's paints use the shared field meanwhile.
		StringBuffer buffer = new StringBuffer();
		buffer.append(":8080");
		buffer.append("/EZ/Molly/UploadScore.asp?");
		// The first character of deviceCode is dropped before it is sent as the game id.
		buffer.append("gameID=").append(deviceCode.substring(1));
		buffer.append("&playerName=").append(NetworkRequest.escape(entry.substring(0, entry.indexOf(":"))));
		buffer.append("&playerPhone=").append(NetworkRequest.escape(codeField.getString()));
		buffer.append("&score=").append(entry.substring(entry.indexOf(":") + 1));
		// Duration is always sent as 0.
		buffer.append("&duration=").append(0);
		// The request is given this canvas as well as the query string, and start() launches it.
		request = new NetworkRequest(buffer.toString(), this);
		request.start();
	}

    /*
     * Draws and drives two multi-page information screens on a MIDP canvas, a ten-page illustrated
     * walkthrough and a three-tab scrolling text screen, and handles OK and back commands from
     * text-entry forms whose fields are sent over the network. The walkthrough loads lazily on its
     * first paint: loadHelpTexts fills walkthroughTexts, loadPageData picks the page's heading and body from
     * it, and paintHelpPage draws the sprites for helpPage. The tab screen loads creditsTexts
     * once and splits it into creditPages. paintCreditsPage draws from scrollOffset and leaves the last
     * drawn line in lineIndex, which scrollDown reads, so a paint must come before any scroll.
     */

    /**
     * Builds the request path from the five text fields in a fixed order and starts a
     * NetworkRequest that reports back to this canvas.
     */
    private void submitDedication() {
        // Reads the stored server entry; the result is not used
        String record = store.get(scoresKey);
        // Throws StringIndexOutOfBoundsException if the stored value has no ';' at or after index
        // 2, so the record must have that form.
        record.substring(2, record.indexOf(";", 2));

        // A buffer of its own: the frame loop's paints use the shared field meanwhile.
        StringBuffer buffer = new StringBuffer();
        buffer.append("/Mobile/dedicate/php/dedicate.php?");
        buffer.append("gameid=");
        buffer.append(deviceCode);
        buffer.append("&rnum=");
        buffer.append(NetworkRequest.escape(nameField.getString()));
        buffer.append("&rname=");
        buffer.append(NetworkRequest.escape(emailField.getString()));
        buffer.append("&snum=");
        buffer.append(NetworkRequest.escape(codeField.getString()));
        buffer.append("&sname=");
        buffer.append(NetworkRequest.escape(nameField2.getString()));
        buffer.append("&msg=");
        buffer.append(NetworkRequest.escape(commentField.getString()));
        request = new NetworkRequest(buffer.toString(), this);
        request.start();
    }

    /**
     * Acts only on OK-type commands, and always returns to display first. Labels are compared with
     * okLabel and backLabel minus their first two characters. A priority of 1 picks the score form
     * and any other priority picks the dedication form.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            show(display);

            if (c.getLabel().equals(okLabel.substring(2))) {
                if (c.getPriority() == 1) {
                    // With an empty code field, screenState stays as it was, so the sender number
                    // below is not saved either.
                    if (codeField.getString().length() != 0) {
                        screenState = 24;
                        uploadScore();
                    }
                }
                else {
                    screenState = 24;
                    submitDedication();
                }

                // Stores the sender number only the first time
                if (screenState == 24 && store.get(phoneKey).equals("")) {
                    store.put(phoneKey, codeField.getString());
                    // Persists the whole store under gameId right after the write, so the stored
                    // value outlives the session.
                    BaseCanvas.saveStore(gameId, store);
                }
            }
            else if (c.getLabel().equals(backLabel.substring(2))) {
                screenState = 19;
                // Back from the priority-1 form selects sub-state 4; back from any other form
                // selects 0.
                subState2 = (c.getPriority() == 1) ? (byte) 4 : 0;
            }
        }
    }

    private void loadHelpTexts() {
        // Halves the width, e.g. 176 gives 88. A load failure is only printed and leaves
        // walkthroughTexts as it was.
        centerX = (screenWidth >> 1);

        try {
            walkthroughTexts.open(16777219);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    private void loadPageData() {
        // Footer such as "3/10".
        pageFooter = new StringBuffer().append(helpPage).append("/10").toString();

        switch (helpPage) {
            case 1: //First Page
                pageHeading = null;
                // Page 1 has no heading; its single text line is wrapped to the screen width.
                lines = wrapText(walkthroughTexts.readString(0), screenWidth);
                break;

            case 2: //Second Page
                pageHeading = walkthroughTexts.readString(1);

                // Page 2 shows three fixed lines that are not wrapped.
                lines = new String[3];
                lines[0] = walkthroughTexts.readString(2);
                lines[1] = walkthroughTexts.readString(3);
                lines[2] = walkthroughTexts.readString(4);
                break;

            default:
                pageHeading = walkthroughTexts.readString(5 + ((helpPage -3) * 2));
                lines = wrapText(walkthroughTexts.readString(6 + ((helpPage -3) * 2)), screenWidth);
        }

        helpLoaded = true;
    }

    private void paintHelpPage(Graphics g) {
        // Load the first page's text on first paint
        if (!helpLoaded) {
            loadHelpTexts();
            helpPage = 1;
            loadPageData();
        }

        // Left and right arrows, vertically centred in the band above pageTop, taken from columns 3
        // and 2 of the arrowImage strip.
        drawRegionSprite(g, arrowImage, 15, (pageTop - arrowSize) >> 1, arrowSize * 3, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize - 15), (pageTop - arrowSize) >> 1,
            arrowSize * 2, 0, arrowSize, arrowSize);

        // Makes y=0 the top of the page area; the matching translate at the end must stay, or
        // later drawing would be shifted.
        g.translate(0, pageTop);

        int fontColor = 0x4c8584;
        int bevelColor = 0xffffff;

        int y = 0;
        drawOutlinedText(g, pageFooter, centerX, y, fontColor, bevelColor, true);
        y += lineHeight + 4;

        switch(helpPage) {
            case 1:
                // A 3x3 grid of 20-pixel faces on a 22-pixel pitch, with columns near centerX-32,
                // -10 and +12.
                drawRegionSprite(g, faceImages[3], centerX - 24 - 8, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[1], centerX - 10, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[4], centerX + 12, y, 0, 0, 20, 20);

                // y is advanced inside the call, moving the grid down one row.
                drawRegionSprite(g, faceImages[4], centerX - 32, y = y + 20 + 2, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[4], centerX - 10, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[3], centerX + 12, y, 0, 0, 20, 20);

                drawRegionSprite(g, faceImages[2], centerX - 32, y = y + 20 + 2, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[3], centerX - 10, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[4], centerX + 12, y, 0, 0, 20, 20);

                y += 22;
                paintLines(g, y, 1);
                break;

            case 2:
                drawOutlinedText(g, pageHeading, centerX, y, fontColor, bevelColor, true);
                y += lineHeight + 4;
                paintLines(g, y, 4);
                break;

            case 3:
                drawRegionSprite(g, faceImages[3], centerX - 32 - 8, y, 0, 0, 20, 20);
                drawRegionSprite(g, faceImages[3], centerX + 20, y, 0, 0, 20, 20);

                // Pre-increment then modulo advances one step per paint; with four steps the index
                // runs 1, 2, 3, 0.
                bobIndex = (++bobIndex) % bobSteps.length;
                // Four coin frames, columns 0 to 3 of backgroundImage2: two move sideways in opposite
                // directions and two move vertically in opposite directions.
                drawRegionSprite(g, backgroundImage2, centerX - 50 + 7 - bobSteps[bobIndex],
                    y + 2, 0, 0, iconSize, iconSize);
                drawRegionSprite(g, backgroundImage2, centerX - 17 - iconSize + bobSteps[bobIndex],
                    y + 2, iconSize, 0, iconSize, iconSize);

                drawRegionSprite(g, backgroundImage2, centerX + 30 - 8,
                    y + 5 + bobSteps[bobIndex], iconSize << 1, 0, iconSize, iconSize);
                drawRegionSprite(g, backgroundImage2, centerX + 30 - 8,
                    y - 3 - bobSteps[bobIndex], iconSize * 3, 0, iconSize, iconSize);

                y += 28;  
                drawOutlinedText(g, pageHeading, centerX, y, fontColor, bevelColor, true);
                break;

            case 4:
                // Counts 0 to 19, so dividing by 4 shows each of faces 0 to 4 for four paints.
                bobIndex = (++bobIndex) % 20;
                drawRegionSprite(g, faceImages[(bobIndex / 4)], centerX - 10, y, 0, 0, 20, 20);
                y += 30;  
                drawOutlinedText(g, pageHeading, centerX, y, fontColor, bevelColor, true);
                break;

            case 5:
            case 6:
            case 7:
            case 8:
                // The source x picks column helpPage-5 of characterSheet in row 2; page 7 with
                // buttonSize 38 reads x=76, y=76.
                drawRegionSprite(g, characterSheet, centerX - (buttonSize >>1), y, 
                    0 + (buttonSize * (helpPage - 5)), (buttonSize << 1), buttonSize, buttonSize);
                y += 10 + buttonSize;  
                drawOutlinedText(g, pageHeading, centerX, y, fontColor, bevelColor, true);
                break;

            case 9:
                g.drawImage(coinImage, centerX, y, (Graphics.TOP|Graphics.HCENTER) );
                y += 10 + coinImage.getHeight();
                drawOutlinedText(g, pageHeading, centerX, y, fontColor, bevelColor, true);
                break;

            case 10:
                drawRegionSprite(g, characterSheet, centerX - (buttonSize >>1), y,
                    0, (buttonSize << 1), buttonSize, buttonSize);
                // Page 10 reuses column 0 and overlays coinImage near the button's lower right
                // corner.
                g.drawImage(coinImage, centerX + (buttonSize >> 1) - 3, y + buttonSize - 5,
                    (Graphics.HCENTER|Graphics.VCENTER));

                y += 10 + buttonSize;
                drawOutlinedText(g, pageHeading, centerX, y += 5, fontColor, bevelColor, true);
                break;
        }

        // Pages 1 and 2 have already drawn their lines; later pages draw the wrapped body below
        // the heading.
        if (helpPage > 2) {
            y += lineHeight + 4;
            paintLines(g, y, 0);
        }

        g.translate(0, -pageTop);
    }

    /**
     * lineGap is the extra spacing in pixels added after each line.
     */
    private void paintLines(Graphics g, int y, int lineGap) {
        int fontColor = 0x4c8584;
        int bevelColor = 0xffffff;

        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], centerX, y, fontColor, bevelColor, true);
            y += lineHeight + lineGap;
        }
    }

    private void addPoints(int number) {
        // Column changes are applied only while allowPenalty is set.
        if (allowPenalty) {
            colCount += number;
        }
    }

    private void loadCreditsData() {
        centerX = (screenWidth >> 1);

        try {
            creditsTexts.open(16777216);

            creditPages[0] = wrapText(creditsTexts.readString(0), screenWidth);
            creditPages[1] = wrapText(creditsTexts.readString(1), screenWidth);
            splitCreditsLines();

            scrollOffset = 0;
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    private void splitCreditsLines() {
        String credits = new StringBuffer().append(creditsTexts.readString(2)).append("<BR>").
            append(version).append("<BR>").append(buildStamp).toString();

        Vector<String> v = new Vector<String>();
        int start = 0, i = 0;

        // Use the custom '<BR>' string tag as a separator
        i = credits.indexOf("<BR>", start);

        while (i != -1) {
            v.addElement(credits.substring(start, i));
            start = i + 4;              // +4 to exclude the tag
            i = credits.indexOf("<BR>", start);
        }                           
        // The text after the last tag is always added, so a trailing tag yields one empty entry.
        v.addElement(credits.substring(start, credits.length()));

        creditPages[2] = new String[v.size()];

        for (int j = 0; j < creditPages[2].length; j++) {
            creditPages[2][j] = (String) v.elementAt(j);
            creditPages[2][j] = creditPages[2][j].trim();   // Remove unnecessary whitespace
        }
    }

    private void paintCreditsPage(Graphics g) {
        // Loads once and starts on tab 1; later visits keep the tab and offset they left with.
        if (!creditsLoaded) {
            loadCreditsData();
            creditsTab = 1;
            creditsLoaded = true;
        }

        drawRegionSprite(g, arrowImage, 15, (pageTop - arrowSize) >> 1, arrowSize * 3, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize - 15), (pageTop - arrowSize) >> 1,
            arrowSize * 2, 0, arrowSize, arrowSize);

        g.translate(0, pageTop);

        // Print the title
        int fontColor = 0x4c8584;
        int bevelColor = 0xffffff;

        // Heading of the current tab
        int y = 0;
        drawOutlinedText(g, creditNames[creditsTab - 1], centerX, y, fontColor, bevelColor, true);
        y += lineHeight + 4;

        // Draw scroll arrows if needed
        if (scrollOffset != 0) {
            // Up arrow, shown whenever the view has scrolled past the first line.
            drawRegionSprite(g, arrowIcon, centerX - 4, y, 0, 0, 7, 7);
        }

        y += 9;
        // Bottom limit relative to the translated origin, 11 pixels above pageBottom, leaving room
        // for the down arrow.
        int y2 = (pageBottom - pageTop) - 11;

        // Paint lines until y reaches the bottom limit
        for (lineIndex = scrollOffset; lineIndex < creditPages[creditsTab - 1].length; lineIndex++) {
            g.setColor(fontColor);
            g.drawString(creditPages[creditsTab - 1][lineIndex], centerX, y, Graphics.HCENTER|Graphics.TOP);
            y += lineHeight;

            // Stop if next line extends over the bottom limit
            if ((y2 - lineHeight) < y) {
                // Draw needed arrows 
                if (lineIndex < creditPages[creditsTab - 1].length - 1) {
                    drawRegionSprite(g, arrowIcon, centerX - 4, y2, 7, 0, 7, 7);
                }
                break;
            }
        }

        g.translate(0, -pageTop);
    }

    private void scrollUp() {
        if (scrollOffset > 0)
            scrollOffset--;
    }

    private void scrollDown() {
        // Scrolls only if the last paint stopped before the final line; a full pass leaves
        // lineIndex equal to the length.
        if (lineIndex < (creditPages[creditsTab - 1].length - 1))
            scrollOffset++;
    }

    private void nextCreditsTab() {
        scrollOffset = 0;
        creditsTab++;

        // Wraps from tab 3 to tab 1; the offset is reset so each tab opens at its top.
        if (creditsTab > 3) {
            creditsTab = 1;
        }
    }

    private void previousCreditsTab() {
        scrollOffset = 0;
        creditsTab--;

        // Wraps from tab 1 to tab 3.
        if (creditsTab < 1) {
            creditsTab = 3;
        }
        
    }
}
