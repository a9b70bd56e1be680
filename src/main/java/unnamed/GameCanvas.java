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
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Most state here is filled by the constructor and initGame. The trans* fields are static, so they
 * are shared by every instance.
 */
public final class GameCanvas extends BaseCanvas implements CommandListener {
    private String version = "R_1_0_2";
    
    private String buildStamp = "b200705241800";
    
    // record store name and keys
    private String gameId = "MOLLYWNDRLND";
    private String configKey = "1";
    private String bestKey = "2";
    private String flagThree = "3";
    private String keyOptions = "4";
    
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
    private AppCore bottomPanel;
    
    /**
     * Parsed from the bestKey entry. It keeps its default 0 on the run that first creates that
     * entry.
     */
    private int bestRow;
    
    private String codeString;
    
    private int columns = 8;
    private int bonusThreshold = 40;
    private int columns2 = 8;
    
    private int boardRows2 = 8;
    private int cellPadding = 6;
    /**
     * cellSize and cellPadding give barY = 20 + 20 * 6 = 140 in initGame, and columns2 * cellSize
     * = 160 is the board width used for horizontal centering.
     */
    private int cellSize = 20;
    
    private int iconSize = 16;
    private int cellHeight = 20;
    private int cursorX2 = 60;
    private int cursorY2 = 100;
    private int maxTurns = 7;
    private int buttonSize = 38;
    private int arrowSize = 15;
    
    /**
     * Used as a band width in initGame. On a 176-pixel-wide screen, leftColumnX = ((176 - 131) >>
     * 1) + 48 = 70 and columnWidth = ((176 + 131) >> 1) - 70 = 83.
     */
    private int bannerY = 131;
    
    private int bufferHeight = 32;
    
    private int barWidth2 = 40;
    private int barHeight = 45;
    private int labelGap = 14;
    private int innerPad = 4;
    private int outerPad = 8;
    private int buttonWidth = 95;

    
    /**
     * The constructor starts this at 20, a value outside the IDLE..MODE_WIN constants declared
     * below.
     */
    public byte screenState;
    public byte previousState;
    
    public byte subState;
    public byte subState2;
        
    public static byte IDLE = 0, MODE_PLAY=1, MODE_OVER=2, MODE_WIN=3;

    public byte direction;
    public static byte ACTION_NONE = 0, ACTION_ONE=1, ACTION_TWO=2, ACTION_THREE=3, ACTION_FOUR=4, ACTION_SIX=6;
    
    public byte action;
    
    private long lastMoveTime=0;
    
    private int[] frameIndexMap;
    private int frameCounter;
    
    private byte ACTIVE=1, INACTIVE=0;
    
    private static int modeNone = -1;
    private static int MODE_ZERO = 0;
    private static int MODE_ONE = 1;
    private static int MODE_TWO = 2;
    private static int MODE_THREE = 3;
    private int mode;
    
    private int dirNone = -1;
    private int FIRST_INDEX =0;
    private int FLAG_FILLED = 1;
    private int FLAG_BLOCKED = 2;
    private int FLAG_GOAL = 3;
    private int NO_TILE = -1;
    
    private int keyLeft = 0;
    private int keyRight = 1;
    private int keyUp = 2;
    private int keyDown = 3;
    private int keyFire = 4;
    private int keyBack = 5;
    
    private int delayShort = 15;
    private int delayMedium = 30;
    private int countdown = 75;
    private int PHASE_A = 0;
    private int PHASE_B = 1;
    private int PHASE_C = 2;
    
    private static int EMPTY = -1;
    
    private static int MENU_NEW = 0;
    private static int MENU_CONTINUE = 1;
    private static int MENU_OPTIONS = 2;
        
    private int colorCount = 5;
    
    private int hoverIndex = -1;

    private int colorDark = 0xFE3464;
    private int colorLight = 0xFFB4E2;
    
    /**
     * Both grids are created in initGame. sprites holds one Tile per cell at index row * 8 + col,
     * so indexes run from 0 to 63.
     */
    public Cell[][] cells;
    public Tile[] sprites;
    public String errorText = "";
    private NetworkRequest overlay;
    
    private int modeKind;
    private boolean cursorVisible = false;


    private boolean flipped = false;
    
    private boolean busy;
    
    private int originX;
    private int boardX;
    
    private int boardY ;
    private int bottomY;
    private int leftColumnX;
    private int gridY;
    private int columnWidth;
    private int barY;
    private int lineSpacing;
    private int labelWidth;
    
    private int bestScore;
    private int colIndex;
    
    private int boardRows;
    
    private int screenWidth;
    private int screenHeight;
    private int cursorX, cursorY;
    
    private int targetX, targetY;
    private int altX, altY;
    
	private boolean buttonHeld = false;
    private int animSpeed = 5;
    
    private Random rnd;
    
    private Board animator;
    
    private int[] bonuses;
    private int freeTop;
        
    private DataStream frameA;
    private DataStream frameB;
    private DataStream frameC;
    private DataStream frameD;
    private DataStream frameE;
    
    private String labelA;
    private String helpText;
    private String creditsText;
    private String hintLine;
    private String footerText;
    
    private Image logoImage;
    private Image backgroundImage;
    private Image boardImage;
    private Image iconImage;
    private Image backgroundImage2;
    private Image arrowIcon;
    private Image frameImage;
    private Image[] faceImages;
    private Image badgeImage;
    private Image activeImageE;
    private Gauge iconSprite;
    private Gauge[] enemies;
    
    private Image[] buttonImages;
    private Image arrowImage;
    private Image bonusImage;
    private Image characterSheet;
    private Image flagImage;
    
    private Image gemImage;
    private Image buttonImage;
    private Image activeImageB;
    
    private Image ballImage;
    
    private Image activeImageA;
    private Image activeImageC;
    private Image activeImageD;
    
    private Image coinImage;
    private Image frameOverlay;
    
    private Image[] levelImagesA = new Image[5];
    private Image[] flagImages = new Image[5];
    private Image[] gemImages = new Image[5];
    private Image[] coinImages = new Image[5];
    private Image[] bombImages = new Image[5];
    private Image[] keyImages = new Image[5];
    
    private Gauge leftPanel;
    private Gauge ball;
    private Gauge bonusA;
    private Gauge bonusB;
    private Gauge difficultySelector;
    private Gauge backButton;
    
    private Image[] digitImages;
    
    private MusicPlayer activeEffect;
    
    private int[] colors;
    private boolean canContinue;
    private boolean isNew;
    
    private long frameStart;
    private long now;

    private long elapsed;
    private long pauseStart;
    private long durationTime;
    
    private int bonusTotal;
    private int bonusMultiplier = 10;
    
    private int bonusCap = 1000;
    
    private String dotFrames[] = {".",  "..",  "...", "....","....", "....."};
    public int dotIndex = 0;
    
    private int bonusCount;
    private int colCount;
    private int comboCount;
    private int comboCount2;
    private int flashCount;
    
    private int barMax;
    private int animCounter;
    
    private int cursorColumn;
    private int cursorRow;
    private int cursorPixelX = 0, cursorPixelY = 0;
    
    private boolean cascading;
    
    private int basePos;
    private int baseDir;
    
    private boolean isRunning = false;
    
    private int[] levelData;
    private byte[] dataA;
    private byte[][] frameData;
    private int[] backgroundColors;
    private int[] animMapA;
    private int[] animMapB;
    private long seed;
	private byte[] keyOrder;
    private byte[] altScreenSequence;
    
    private int[] indexA;
    private int[] altPriority;
    
    private int[] indexC;
    
    private int pageIndex = 0;
    
    private Gauge[] bigButtons;
    private Gauge[] buttonRects;
    private Font font;
    private Font boldFont;
    
    private int lineHeight;
    private int baseY;
    private String backLabel, centerTitle, labelExit, labelHelp, helpLabel, bestText, okLabel, labelPlay, dialogText, errorText2, labelAbout, infoText, labelQuit;
    
    private String[] labels;
    private int labelIndex;
    private String highScoreData;
    private String layoutData;
    private String[] creditLines;
    private String copyright;
    private String helpFooter;
    private int boxHeight;
    private boolean justLoaded;
    
    private boolean editing;
    private boolean fullscreen;
    private boolean cursorBlink;
    
    private boolean finished;

    private boolean delayed;
    private boolean animate;
    private boolean allowPenalty = true;
    private boolean changeSlot;
    
    private char[] nameChars;
    private int[] optionX;
    private TextField nameField;
    private TextField emailField;
    
    private TextField codeField;
    private TextField nameField2;
    private TextField commentField;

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
     * resultsVisible stays true while the transition box exists, nameEntry turns true once the box
     * is fully open, and nameDone asks drawTransition to shrink the box and clear all three flags.
     */
    private boolean resultsVisible;
    
    private boolean nameEntry;
    private boolean nameDone;
    
    /**
     * True when the first character of codeString is '2'. It switches wrapText from word breaking
     * to character breaking.
     */
    private boolean isWideDevice;
    
    private long frameDelay = 20;
    private long decayStep;
    
    private int fillTile = -100;
    private boolean dragging = false;
    
    private int currentSprite;

    private int idleTicks = 0;
    
    private int animFrame = 0;
    
    private int colorFrame = 0;

    private int cursorFrame = 0;
    private int bgColor;
    private int bgColor2;
    private int levelIndex;
    private long lastRepaint;
    
    private boolean ballMoving;
    private boolean gameOver;
    private boolean doubleTap;
    private int fadeAlpha;
    private int fadeStep;
    
    private int rightIdx;
    private int prevIdx;
    private int nextIdx;
    private int colorIdx = 0;

    
    private int comboTicks;
    
    private int barWidth;
    
    private int barX;
    private int barY2;
    private long fadeStart;
    private long fadeElapsed = 0;
    
    private static final int[] GRADIENT_COLORS = {
    0xFFF2F2, 0xFFE1E1, 0xFFCCCC,
    0xFFB7B7, 0xFF9F9F,
    0xFF4F4F, 0xFF0000
    };
    
    private boolean firstRun = true;
    
    private DataStream introFrame = new DataStream();
    
    private String[] lines;
    
    private String creditLine;
    private String creditFooter;
    
    private int currentLevel = 1;
    
    private int centerX;
    private int[] comboSteps = {1, 2, 3, 4, 3, 2};
    private int comboMultiplier;
    
    private boolean comboActive;
    private int comboTimer;

    private DataStream creditsFile = new DataStream();

    private String[][] helpPages = new String[3][];
    
    private boolean creditsLoaded;
    
    private static final String[] creditNames = {
        "Acmesoft","Molly", "Credits"
    };
    
    private int panelOffset;
    
    
    private int lineIndex;
    
    
    public GameCanvas(MIDlet midlet) {
        super(midlet);
        
        Image.createImage(160,160);

        this.midlet = midlet;
        // Sets the starting screen state before any layout exists; layout waits for initGame.
        screenState = 20;
        
        subState2 = 0;
        allowPenalty = true;
        
        // Loads the optional panel source. An exception is printed and leaves bottomPanel null
        // instead of failing construction.
        if(Config2.source != "") {
            bottomPanel = new AppCore();
            try {
                bottomPanel.load(Config2.source);
            }catch(Exception ex){
                ex.printStackTrace();
                bottomPanel = null;
            }
        }  
        
        try {
            DataStream reader;
            reader = new DataStream();
            // Reads the first string from the stream opened with this id. If the read throws
            // IOException, the exception is printed and codeString keeps its previous value.
            reader.open(16777220);
            codeString = reader.readString(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        char vpCode = codeString.charAt(0);
        isWideDevice = vpCode == '2';
        
        // Fixed lookup tables. keyOrder and indexA both have nine entries, while
        // altScreenSequence, altPriority and indexC have five, so entries correspond by position.
        keyOrder = new byte[]{1,2,4,3,5,6,7, 12, 8};
        indexA = new int[]{0,1,2, 4,3,5, 6,8,7};
        altScreenSequence = new byte[]{9,0,5,6,8};
        altPriority = new int[]{8,9,3,5,7};
        indexC = new int[]{4,8,9,2,1};
            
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
        isNew = false;
        
        animate = false;
        changeSlot = false;
        
        gameOver = false;
        
        flashCount = 0;
        
        modeKind = NO_TILE;
        
        mode = MODE_ZERO;
        
        // The size comes from super.canvas, so it reflects the canvas as it is when initGame runs.
        screenWidth = ((Displayable) super.canvas).getWidth();
        screenHeight = ((Displayable) super.canvas).getHeight();
        
        // Centers the 160-pixel board: a 176-pixel screen gives (176 - 160) >> 1 = 8.
        originX = (screenWidth - (this.columns2 * cellSize)) >> 1;
        
        boardX = 20;
        
        barY = boardX + (cellSize * cellPadding);
        
        boardY = 34;
        bottomY = screenHeight - 22;
        
        // Centers the middle block vertically. With a 208-pixel-high screen, bottomY = 186 and
        // gridY = (186 - 34 - 42 - 96) >> 1 = 7.
        gridY = (bottomY - boardY - 42 - (bufferHeight * 3)) >> 1;
        
        leftColumnX = ((screenWidth - bannerY) >> 1) + 48;
        columnWidth = ((screenWidth + bannerY) >> 1) - leftColumnX;
        
        // Splits the band between boardY and bottomY into five rows after 10 pixels of gaps: (152
        // - 6 - 4) / 5 = 28 with integer division.
        lineSpacing = ( ((bottomY - boardY) - (3 * 2)) - 4 ) / 5;
        
        sprites = new Tile[this.columns2 * this.boardRows2];
        cells = new Cell[this.columns2][this.boardRows2];
        rnd = new Random();
            
        // Fills every row and column from 7 down to 0, so every index from 0 to 63 gets exactly
        // one Tile and every grid slot gets a Cell.
        for(int row= this.boardRows2-1;row>=0;row--){
            for(int col= this.columns2-1;col>=0;col--){
                
                int gridIndex = (row * this.boardRows2) + col;

                sprites[gridIndex] = new Tile(gridIndex);

                cells[row][col] = new Cell();
            }
        }
        
        
        buffer = new StringBuffer();
        numBuf = new StringBuffer();
        
        cursorX = -10;
        cursorY = -10;
        
        animator = new Board();
        store = BaseCanvas.loadStore(gameId );
        
        // When no best value is stored, "0" is written through buffer. Otherwise the entry is
        // parsed, and a non-numeric entry makes Integer.parseInt throw NumberFormatException.
        if(store.get(bestKey).equals("")){
            store.put(bestKey, buffer.append(0).toString());
        }else{
            bestRow = Integer.parseInt( store.get(bestKey) );
        }
        
        bestScore = bestRow;
        
        bgColor=0;
        bgColor2 = 0;
        
        // buffer still holds "0" from the step above, so it is cleared before the default layout
        // string is built. A stored value replaces that default on later runs.
        if(store.get(flagThree).equals("")){
            buffer.setLength(0);
            layoutData = buffer.append("010306").append("081315").append("181920").append("242631").append("323638").toString();
            
            store.put(flagThree, layoutData);
        }else{
            layoutData = store.get(flagThree);
        }
        
        // Only this default writes the store back with saveStore here. The bestKey and flagThree
        // defaults are put but not saved in this method.
        if(store.get(configKey).equals("")){
            store.put(configKey, "0;---:0;---:0;---:0;---:0;---:0");
            BaseCanvas.saveStore(gameId, store);
        }
        
        canContinue = false;
        highScoreData = store.get(configKey);
        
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
        // Leaves room for two text lines below boardY plus 2 pixels.
        baseY = boardY + (lineHeight<<1) + 2;
        
        colors = new int[]{
            0x03000000, 0x03000001, 0x03000002, 0x03000001, 0x03000002};
        
        resetSelection();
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
        resultsVisible = true;
        nameEntry = false;
        nameDone = false;
        busy = true;
    }
    
    private void drawTransition(Graphics g) {
        
        int currentWidth, currentHeight, drawX, drawY;
        
        // While closing, each call takes 20 off. Starting from 100 this draws at 80, 60, 40 and
        // 20, and the next call reaches 0, clears the flags and draws nothing.
        if(nameDone) {
            // closing: shrink until gone
            transProgress -= 20;
            if(transProgress <= 0) {
                resultsVisible = false;
                nameEntry = false;
                nameDone = false;
                busy = false;
                return;
            }
        } else {
            // While opening, progress climbs 20, 40, 60, 80, 100. The call after it reaches 100
            // sets nameEntry while leaving progress at 100.
            if(transProgress < 100) {
                transProgress += 20;
            }else{
                nameEntry = true;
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
    
    
}
