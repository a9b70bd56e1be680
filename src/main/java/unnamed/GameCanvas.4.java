/*
 * Paints every screen of a grid-based board game onto a MIDP canvas from one large method,
 * `paintScreen`, which branches on `screenState` and, for menu pages, on `subState2`. Each frame
 * it clears the screen, paints a shared backdrop, then runs exactly one branch: splash, title,
 * menu carousel, name entry, level scene, upload, game board or loading, each ending in `return`.
 * Painting also advances state: animation counters, the idle scene, enemy positions and the timer
 * anchor `elapsed` all change inside paint, so the repaint rate drives much of the animation.
 * Layout fields, images, `now` and the text sources must be set before the first paint.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that holds the whole game's display state as fields; `paintScreen` reads nearly all of
 * them and writes back the animation counters.
 */
public final class GameCanvas extends BaseCanvas implements CommandListener
{
  private String    version = "R_1_0_2",
                    gameId = "MOLLYWNDRLND",
                    configKey = "1",
                    flagThree = "3";

  private MIDlet    midlet;

  private Storage   store;

  /**
   * Compared as `bestRow / columns` against carousel page numbers on menu page 11. Any neighbour
   * page above that quotient gets a striped overlay. For example, with `bestRow` 13 and `columns`
   * 8 the quotient is 1, so pages 2 to 4 are overlaid.
   */
  private int       bestRow;

  private String    codeString;

  /**
   * `columns` divides `bestScore` into the "row-column" label and sets how many `bigButtons`
   * screen 5 draws. `bonusThreshold` chooses the end-screen message. `columns2` is the board width
   * in cells.
   */
  private int       columns = 8,
                    bonusThreshold = 40,
                    columns2 = 8;

  /**
   * Pixel sizes and timings. `cellSize` is the board cell edge. `cursorX2` (60) and `cursorY2`
   * (100) are the millisecond gaps between animation ticks and idle-scene steps. `bannerY` and
   * `bufferHeight` are the width and height of carousel banners. `barHeight` and `barWidth2` are a
   * flag cell's width and height in `flagImage`. `outerPad` is the enemy count used on levels 1
   * and 2.
   */
  private int       cellSize = 20,
                    iconSize = 16,
                    cellHeight = 20,
                    cursorX2 = 60,
                    cursorY2 = 100,
                    buttonSize = 38,
                    arrowSize = 15,
                    bannerY = 131,
                    bufferHeight = 32,
                    barWidth2 = 40,
                    barHeight = 45,
                    labelGap = 14,
                    outerPad = 8,
                    buttonWidth = 95;

  /**
   * `screenState` selects the branch of `paintScreen`. `subState2` selects the page when
   * `screenState` is 19, and `subState` picks the label on screen 15.
   */
  public byte       screenState,
                    subState,
                    subState2;

  /**
   * When `direction` equals this value, the idle scene animates and the ball bobs by `comboTicks`.
   */
  public static byte
                    IDLE = 0;

  public byte       direction;

  /**
   * Time of the last idle-scene step; a new step runs only once `now` is more than `cursorY2` ms
   * past it.
   */
  private long      lastMoveTime = 0;

  /**
   * Sequence of frame numbers; `frameCounter` walks it cyclically to animate `leftPanel` and the
   * bonus sprites.
   */
  private int[]     frameIndexMap;

  private int       frameCounter;

  /**
   * The two values an enemy's `state` takes: 0 waits for a random spawn, 1 moves each frame.
   */
  private byte      ACTIVE = 1,
                    INACTIVE = 0;

  /**
   * `modeNone` (-1) switches the board into a mode with no timer: the bar shows `bonusTotal`
   * progress and the overlay lists `labels`. Modes 0 to 3 each choose a different bottom HUD
   * counter.
   */
  private static int
                    modeNone = -1,
                    MODE_ZERO = 0,
                    MODE_ONE = 1,
                    MODE_TWO = 2,
                    MODE_THREE = 3;

  private int       mode;

  /**
   * When `modeKind` equals this value, `cursorFrame` stops cycling, so `KIND_K` faces hold their
   * frame.
   */
  private int       keyFire = 4;

  /**
   * Sprite `state` value for which the scene sprites are drawn; on `bigButtons`, any other value
   * adds a coin marker.
   */
  private static int
                    EMPTY = -1;

  /**
   * `colorCount` is how many frames `cursorFrame` cycles through (0 to `colorCount`-1);
   * `colorDark` fills the timer bar.
   */
  private int       colorCount = 5,
                    colorDark = 0xFE3464;

  /**
   * Board indexed `[row][col]`, `boardRows` by `columns2`. Cells in state `CELL_B` are skipped in
   * every pass, and `spriteIndex` points into `sprites`.
   */
  public  Cell[][]  cells;

  /**
   * Per-piece drawing data. `offsetX` and `offsetY` are pixel offsets from the board origin,
   * independent of the cell's grid position, and `kind` picks the special renderings.
   */
  public  GridCell[]
                    sprites;

  /**
   * Empty while an upload is in progress; any other text replaces the animated "Uploading" line
   * and adds the help label.
   */
  public  String    errorText = "";

  private int       modeKind;

  /**
   * `cursorVisible` paints the cursor cell red when that cell is in `CELL_D`. `flipped` swaps the
   * source rows of the two toggle buttons. `busy` halts enemies and draws the transition overlay.
   */
  private boolean   cursorVisible = false,
                    flipped = false,
                    busy;

  /**
   * `originX` and `boardX` are the board's left x and top y. `boardY` and `bottomY` bound the
   * middle band used by menu and scene screens.
   */
  private int       originX,
                    boardX,
                    boardY,
                    bottomY;

  /**
   * `leftColumnX` and `columnWidth` place the carousel title column. `gridY` is the gap added to
   * `bufferHeight` to get the pitch between carousel rows.
   */
  private int       leftColumnX,
                    gridY,
                    columnWidth;

  /**
   * `barY` is the lower bound of spawn heights on levels 1 and 2 and the y of the blinking
   * name-screen choice. `lineSpacing` is the row pitch of the high-score list.
   */
  private int       barY,
                    lineSpacing;

  /**
   * `bestScore` is the current level number: `/columns` and `%columns` form the "row-column"
   * label, and ranges of it select bonus animations and intro texts. `cursorX` and `cursorY` are
   * the cursor cell; `colIndex` picks the `bigButtons` entry whose coin is shown.
   */
  private int       bestScore,
                    colIndex,
                    boardRows,
                    screenWidth,
                    screenHeight,
                    cursorX,
                    cursorY;

  /**
   * `nextInt() % n` can be negative, so the `== 0` tests give about a 1-in-n chance, and positions
   * wrap it in `Math.abs`.
   */
  private Random    random;

  /**
   * Indexed string tables read with `getString`: `frameA` for help pages, `frameD` for level
   * intros in triples, `frameE` for the end and name-entry texts.
   */
  private TextSource
                    frameA,
                    frameD,
                    frameE;

  private String    labelA,
                    helpText,
                    creditsText,
                    hintLine,
                    footerText;

  private Image     logoImage,
                    backgroundImage,
                    boardImage,
                    iconImage,
                    backgroundImage2,
                    arrowIcon,
                    frameImage,
                    badgeImage,
                    activeImageE,
                    faceImages[],
                    buttonImages[],
                    arrowImage,
                    bonusImage,
                    characterSheet,
                    flagImage,
                    gemImage,
                    buttonImage,
                    activeImageB,
                    ballImage,
                    activeImageA,
                    activeImageC,
                    activeImageD,
                    coinImage,
                    frameOverlay;

  /**
   * Positioned sprites with source rectangle, `state`, `index` and `speed`. For an enemy, `index`
   * is its frame count and `srcX` a frame number.
   */
  private GridSlot  iconSprite,
                    enemies[],
                    leftPanel,
                    ball,
                    bonusA,
                    bonusB,
                    difficultySelector,
                    backButton;

  /**
   * One image per `levelIndex`, shown on help page 3.
   */
  private Image[]   digitImages;

  /**
   * `frameStart` is when the loading dots last advanced, and `now` is the frame time set before
   * painting. The timer bar width is `(durationTime + elapsed - now) * barMax / durationTime`, so
   * `durationTime` must be nonzero.
   */
  private long      frameStart,
                    now,
                    elapsed,
                    durationTime;

  /**
   * In `modeNone` the bar width is `bonusTotal * barMax / bonusCap`; `bonusCap` must be nonzero.
   * Example: 30 of 60 with `barMax` 100 gives 50 px.
   */
  private int       bonusTotal,
                    bonusCap;

  /**
   * Suffixes appended to "Loading" or "Uploading"; `dotIndex` cycles through them on the loading
   * screen, and the upload screen only reads it.
   */
  private String[]  dotFrames;

  public int        dotIndex;

  /**
   * `comboCount2` is the rise of the combo popup, stopping at 20. `barMax` is the full timer bar
   * width in pixels. `cursorPixelX` and `cursorPixelY` place the coin relative to the board while
   * `cascading`.
   */
  private int       bonusCount,
                    colCount,
                    comboCount,
                    comboCount2,
                    flashCount,
                    barMax,
                    animCounter,
                    cursorPixelX,
                    cursorPixelY;

  /**
   * While true the coin follows `cursorPixelX`/`cursorPixelY`; otherwise it sits at the
   * bottom-right corner.
   */
  private boolean   cascading;

  /**
   * Anchor point around which `bonusA` jitters on levels 16 to 23.
   */
  private int       basePos,
                    baseDir;

  /**
   * Palette, pixel and per-banner data passed to `drawPaletteImage`; `frameData` entries are
   * selected per carousel page.
   */
  private int[]     levelData;

  private byte[]    dataA;

  private byte[][]  frameData;

  /**
   * `backgroundColors[0]` is the outer colour and `[1]` the inner band. `animMapA` and `animMapB`
   * map a page of menu 0 to its banner in `frameData` and its title in `buttonRects`.
   */
  private int[]     backgroundColors,
                    animMapA,
                    animMapB;

  /**
   * Only their lengths are read here: each sets the page count used to wrap menus 0 and 13.
   */
  private byte[]    keyOrder,
                    altScreenSequence;

  /**
   * Flag-cell numbers per page in `flagImage`. For `indexA` and `indexC`, cell n sits at column n
   * % 5 and row n / 5; e.g. 7 gives source (90, 40).
   */
  private int[]     indexA,
                    altPriority,
                    indexC;

  /**
   * Current carousel or help page; the previous and next pages shown beside it wrap around the
   * page count.
   */
  private int       pageIndex;

  /**
   * `bigButtons` are the level tiles on screen 5. `buttonRects` are source rectangles whose
   * `index` selects the `buttonImages` atlas.
   */
  private GridSlot[]
                    bigButtons,
                    buttonRects;

  private Font      font,
                    boldFont;

  /**
   * `baseY` is the vertical anchor for centred message lines, offset in steps of `lineHeight`.
   */
  private int       lineHeight,
                    baseY;

  private String    backLabel,
                    centerTitle,
                    labelExit,
                    labelHelp,
                    labelQuit,
                    labelPlay,
                    infoText,
                    helpLabel,
                    bestText,
                    okLabel,
                    dialogText,
                    errorText2,
                    labelAbout;

  /**
   * Lines listed in the overlay when `mode` is `modeNone`; their count also sets where the help
   * label goes.
   */
  private String[]  labels;

  /**
   * Which of the three `nameChars` is selected; arrows are drawn above and below
   * `optionX[labelIndex]`.
   */
  private int       labelIndex;

  /**
   * ';'-separated score entries. Each entry holds a 3-character name at 0 to 2 and the score from
   * index 4. Every one of the five parse steps must find a ';', so five entries each preceded by
   * ';' are needed.
   */
  private String    highScoreData;

  private String[]  creditLines;

  private String    copyright,
                    helpFooter;

  private int       boxHeight;

  /**
   * On screen 17, `editing` shows the three-character picker, otherwise `fullscreen` gates the
   * choice prompt. `cursorBlink` picks which label the prompt shows. `allowPenalty` must be true
   * for the board to draw.
   */
  private boolean   editing,
                    fullscreen,
                    cursorBlink,
                    finished,
                    allowPenalty;

  private char[]    nameChars;

  private int[]     optionX;

  /**
   * Reused text builders, each cleared with `setLength(0)` before use; `numBuf` holds the target
   * count so the shown count can be zero-padded to its width.
   */
  private StringBuffer
                    buffer,
                    numBuf;

  /**
   * The overlay text on the board appears only when `resultsVisible` and `nameEntry` are set and
   * `nameDone` is not.
   */
  private boolean   resultsVisible,
                    nameEntry,
                    nameDone;

  private int       currentSprite;

  /**
   * `animFrame` cycles 0 to 5 on the board and 0 to 20 on the title. `colorFrame` cycles 0 to 2.
   * `idleTicks` runs -1 to 5 on screen 10, where -1 hides the badge.
   */
  private int       idleTicks,
                    animFrame,
                    colorFrame,
                    cursorFrame;

  /**
   * `fadeAlpha`, `fadeStep` and `rightIdx` are scratch indices for the previous, current and next
   * carousel rows, reassigned several times per page. `colorIdx` is the first gradient colour on
   * screen 3 and, on the board, must exceed 1 for hint text. `comboTicks` is shared by the
   * gradient stripe count, the ball blink countdown and the bob offset.
   */
  private int       bgColor,
                    bgColor2,
                    levelIndex,
                    fadeAlpha,
                    fadeStep,
                    rightIdx,
                    prevIdx,
                    nextIdx,
                    colorIdx,
                    comboTicks,
                    barWidth,
                    barX,
                    barY2;

  /**
   * Time of the last 60 ms animation tick on the board.
   */
  private long      lastRepaint;

  /**
   * `doubleTap` latches once the end-screen texts are chosen, so screen 16 picks them on its first
   * frame only.
   */
  private boolean   ballMoving,
                    doubleTap;

  /**
   * Ordered colours for the 2 px stripes on screen 3; the drawing loop wraps past the last entry
   * back to index 0.
   */
  private static final int[] GRADIENT_COLORS = {
    0xFFF2F2,0xFFE1E1,0xFFCCCC,0xFFB7B7,
    0xFF9F9F,0xFF4F4F,0xFF0000
  };

  /**
   * Cleared on the first board frame.
   */
  private boolean   firstRun;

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
      // `boardY`-2 and `bottomY`-2, and the inner colour between them.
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
        g.fillRect(0, boardY - 2, screenWidth, bottomY + 2 - boardY);
        g.setColor(bgColor);
        g.fillRect(0, boardY, screenWidth, bottomY - 2 - boardY);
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

      // Screen 23 adds the transition overlay and, when `resultsVisible`, a credits box
      // `boxHeight` tall at the bottom.
      if (screenState == 23) {
        drawTransition(g);
        if (resultsVisible) {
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
        g.drawString(helpLabel, screenWidth >> 1, bottomY + 5, 17);

        // The two header buttons are laid out as one group 6 px apart and centred; `w` is the
        // group width.
        w = buttonRects[6].width + 6 + buttonRects[7].width;
        drawRegionSprite(g, buttonImages[buttonRects[6].index], (screenWidth - w) >> 1, 5, buttonRects[6].srcX, buttonRects[6].srcY, buttonRects[6].width, buttonRects[6].height);
        drawRegionSprite(g, buttonImages[buttonRects[7].index], (screenWidth + buttonRects[6].width + 6 - buttonRects[7].width) >> 1, 5, buttonRects[7].srcX, buttonRects[7].srcY, buttonRects[7].width, buttonRects[7].height);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, boardY + 5, 0, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, bottomY - 5 - arrowSize, arrowSize, 0, arrowSize, arrowSize);

        // Neighbours wrap over `keyOrder.length`. With 5 pages, page 0 has previous 4 and next 1,
        // and page 4 has next 0.
        prevIdx = (pageIndex != 0 ? pageIndex : keyOrder.length) - 1;
        nextIdx = pageIndex != keyOrder.length - 1 ? pageIndex + 1 : 0;

        fadeAlpha = animMapA[prevIdx]; fadeStep = animMapA[pageIndex]; rightIdx = animMapA[nextIdx];
        // Centres the `bannerY`-wide banners; rows are spaced `bufferHeight + gridY` apart
        // starting 21 px below `boardY`.
        x = (screenWidth - bannerY) >> 1;
        drawPaletteImage(g, levelData, dataA, frameData[fadeAlpha], 6, x, boardY + 21,                                 bannerY, bufferHeight);
        drawPaletteImage(g, levelData, dataA, frameData[rightIdx],  6, x, boardY + 21 + (bufferHeight + gridY << 1), bannerY, bufferHeight);
        // The gem sits 3 px above and a few px left of the middle banner and is drawn before it,
        // so that banner paints over it.
        g.drawImage(gemImage, ((screenWidth - 136) >> 1) - 1, boardY + 18 + bufferHeight + gridY, 20);
        drawPaletteImage(g, levelData, dataA, frameData[fadeStep], 6, x, boardY + 21 + bufferHeight + gridY, bannerY, bufferHeight);

        // Side flags are cropped to `barWidth2 - labelGap` rows and placed so their bottom lines
        // up with the banner top. The current flag's height `barWidth2 - animCounter` grows as
        // `animCounter` falls.
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + bufferHeight - (barWidth2 - labelGap), indexA[prevIdx] % 5 * barHeight, (indexA[prevIdx] / 5) * barWidth2, barHeight, barWidth2 - labelGap);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + (gridY << 1) + (bufferHeight * 3) - (barWidth2 - labelGap), indexA[nextIdx] % 5 * barHeight, (indexA[nextIdx] / 5) * barWidth2, barHeight, barWidth2 - labelGap);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + (bufferHeight << 1) + gridY - (barWidth2 - animCounter), indexA[pageIndex] % 5 * barHeight, (indexA[pageIndex] / 5) * barWidth2, barHeight, barWidth2 - animCounter);

        // Titles come from `animMapB`; each is centred horizontally in the title column and
        // vertically within its `bufferHeight` row.
        fadeAlpha = animMapB[prevIdx]; fadeStep = animMapB[pageIndex]; rightIdx = animMapB[nextIdx];
        drawRegionSprite(g, buttonImages[buttonRects[fadeAlpha].index], leftColumnX + (columnWidth - buttonRects[fadeAlpha].width >> 1), 21 + boardY + (bufferHeight - buttonRects[fadeAlpha].height >> 1), buttonRects[fadeAlpha].srcX, buttonRects[fadeAlpha].srcY, buttonRects[fadeAlpha].width, buttonRects[fadeAlpha].height);
        drawRegionSprite(g, buttonImages[buttonRects[rightIdx].index], leftColumnX + (columnWidth - buttonRects[rightIdx].width >> 1), 21 + boardY + (bufferHeight - buttonRects[rightIdx].height >> 1) + (bufferHeight + gridY << 1), buttonRects[rightIdx].srcX, buttonRects[rightIdx].srcY, buttonRects[rightIdx].width, buttonRects[rightIdx].height);
        drawRegionSprite(g, buttonImages[buttonRects[fadeStep].index], leftColumnX + (columnWidth - buttonRects[fadeStep].width >> 1), 21 + boardY + (bufferHeight - buttonRects[fadeStep].height >> 1) + bufferHeight + gridY, buttonRects[fadeStep].srcX, buttonRects[fadeStep].srcY, buttonRects[fadeStep].width, buttonRects[fadeStep].height);
        return;
      } else if (subState2 == 13) {
        g.setColor(0xFFFFFF);
        g.drawString(helpLabel, screenWidth >> 1, bottomY + 5, 17);
        // Shift binds looser than minus, so `screenWidth - w >> 1` is (`screenWidth` - w) / 2, the
        // centred x.
        drawRegionSprite(g, buttonImages[buttonRects[10].index], screenWidth - buttonRects[10].width >> 1, 5, buttonRects[10].srcX, buttonRects[10].srcY, buttonRects[10].width, buttonRects[10].height);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, boardY + 5, 0, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, bottomY - 5 - arrowSize, arrowSize, 0, arrowSize, arrowSize);
        switch (pageIndex) {
          case 0: fadeAlpha = 7; fadeStep = 1; rightIdx = 3; break;
          case 1: fadeAlpha = 1; fadeStep = 3; rightIdx = 2; break;
          case 2: fadeAlpha = 3; fadeStep = 2; rightIdx = 5; break;
          case 3: fadeAlpha = 2; fadeStep = 5; rightIdx = 7; break;
          case 4: fadeAlpha = 5; fadeStep = 7; rightIdx = 1; break;
        }
        x = (screenWidth - bannerY) >> 1;
        drawPaletteImage(g, levelData, dataA, frameData[fadeAlpha], 6, x, boardY + 21,                                 bannerY, bufferHeight);
        drawPaletteImage(g, levelData, dataA, frameData[rightIdx],  6, x, boardY + 21 + (bufferHeight + gridY << 1), bannerY, bufferHeight);
        drawPaletteImage(g, levelData, dataA, frameData[fadeStep],  6, x, boardY + 21 + bufferHeight + gridY,       bannerY, bufferHeight);
        g.drawImage(gemImage, ((screenWidth - 136) >> 1) - 1, boardY + 18 + bufferHeight + gridY, 20);

        // Neighbour pages wrap over `altScreenSequence.length`, while the switches above assume
        // five pages.
        fadeAlpha = (pageIndex != 0 ? pageIndex : altScreenSequence.length) - 1;
        rightIdx = pageIndex != altScreenSequence.length - 1 ? pageIndex + 1 : 0;

        // Here the flag column is taken modulo `altPriority.length` rather than 5, so the atlas
        // row width follows that array's length.
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + bufferHeight - (barWidth2 - labelGap), altPriority[fadeAlpha] % altPriority.length * barHeight, altPriority[fadeAlpha] / altPriority.length * barWidth2, barHeight, barWidth2 - labelGap);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + (gridY << 1) + (bufferHeight * 3) - (barWidth2 - labelGap), altPriority[rightIdx] % altPriority.length * barHeight, altPriority[rightIdx] / altPriority.length * barWidth2, barHeight, barWidth2 - labelGap);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + (bufferHeight << 1) + gridY - (barWidth2 - animCounter), altPriority[pageIndex] % altPriority.length * barHeight, altPriority[pageIndex] / altPriority.length * barWidth2, barHeight, barWidth2 - animCounter);

        switch (pageIndex) {
          case 0: fadeAlpha = 8;  fadeStep = 9;  rightIdx = 7;  break;
          case 1: fadeAlpha = 9;  fadeStep = 7;  rightIdx = 12; break;
          case 2: fadeAlpha = 7;  fadeStep = 12; rightIdx = 11; break;
          case 3: fadeAlpha = 12; fadeStep = 11; rightIdx = 8;  break;
          case 4: fadeAlpha = 11; fadeStep = 8;  rightIdx = 9;  break;
        }
        drawRegionSprite(g, buttonImages[buttonRects[fadeAlpha].index], leftColumnX + (columnWidth - buttonRects[fadeAlpha].width >> 1), 21 + boardY + (bufferHeight - buttonRects[fadeAlpha].height >> 1), buttonRects[fadeAlpha].srcX, buttonRects[fadeAlpha].srcY, buttonRects[fadeAlpha].width, buttonRects[fadeAlpha].height);
        drawRegionSprite(g, buttonImages[buttonRects[fadeStep].index], leftColumnX + (columnWidth - buttonRects[fadeStep].width >> 1), 21 + boardY + (bufferHeight - buttonRects[fadeStep].height >> 1) + bufferHeight + gridY, buttonRects[fadeStep].srcX, buttonRects[fadeStep].srcY, buttonRects[fadeStep].width, buttonRects[fadeStep].height);
        drawRegionSprite(g, buttonImages[buttonRects[rightIdx].index], leftColumnX + (columnWidth - buttonRects[rightIdx].width >> 1), 21 + boardY + (bufferHeight - buttonRects[rightIdx].height >> 1) + (bufferHeight + gridY << 1), buttonRects[rightIdx].srcX, buttonRects[rightIdx].srcY, buttonRects[rightIdx].width, buttonRects[rightIdx].height);
        return;
      } else if (subState2 == 1) {
        return;
      } else if (subState2 == 11) {
        // Menu page 11 lists pages as rows, each with a shared button (rect 13), a page title 10
        // px to its right and a banner. Neighbours wrap with a fixed count of 5.
        g.setColor(0xFFFFFF);
        g.drawString(helpLabel, screenWidth >> 1, bottomY + 5, 17);
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel), bottomY + 5, 20);
        // The two header buttons form one group 6 px apart: the first at (`screenWidth` - total) /
        // 2, the second its width plus 6 px further right.
        drawRegionSprite(g, buttonImages[buttonRects[13].index], screenWidth - (buttonRects[13].width + 6 + buttonRects[14].width) >> 1, 5, buttonRects[13].srcX, buttonRects[13].srcY, buttonRects[13].width, buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[14].index], (screenWidth + buttonRects[13].width + 6) - buttonRects[14].width >> 1, 5, buttonRects[14].srcX, buttonRects[14].srcY, buttonRects[14].width, buttonRects[14].height);
        drawRegionSprite(g, arrowImage, screenWidth - arrowSize >> 1, boardY + 5, 0, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth - arrowSize) >> 1, bottomY - 5 - arrowSize, arrowSize, 0, arrowSize, arrowSize);
        switch (pageIndex) {
          case 0: fadeAlpha = 6; fadeStep = 0; rightIdx = 1; break;
          case 1: fadeAlpha = 0; fadeStep = 1; rightIdx = 5; break;
          case 2: fadeAlpha = 1; fadeStep = 5; rightIdx = 4; break;
          case 3: fadeAlpha = 5; fadeStep = 4; rightIdx = 6; break;
          case 4: fadeAlpha = 4; fadeStep = 6; rightIdx = 0; break;
        }
        // Clips to the middle band so banners sliding near its edges don't paint over the header
        // or footer.
        g.setClip(0, boardY, screenWidth, bottomY - boardY);
        x = (screenWidth - bannerY) >> 1;
        drawPaletteImage(g, levelData, dataA, frameData[fadeAlpha], 6, x, boardY + 21,                  bannerY, bufferHeight);
        drawPaletteImage(g, levelData, dataA, frameData[fadeStep],  6, x, boardY + 21 + bufferHeight + gridY, bannerY, bufferHeight);
        g.drawImage(gemImage, ((screenWidth - 136) >> 1) - 1, boardY + 18 + bufferHeight + gridY, 20);
        drawPaletteImage(g, levelData, dataA, frameData[rightIdx],  6, x, boardY + 21 + (bufferHeight + gridY << 1), bannerY, bufferHeight);

        fadeAlpha = (pageIndex != 0 ? pageIndex : 5) - 1;
        rightIdx = pageIndex != 4 ? pageIndex + 1 : 0;
        // kept for the lock overlay below, after the fields are reused
        int prevPage = fadeAlpha,
            nextPage = rightIdx;

        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + bufferHeight - (barWidth2 - labelGap), indexC[fadeAlpha] % 5 * barHeight, (indexC[fadeAlpha] / 5) * barWidth2, barHeight, barWidth2 - labelGap);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + (bufferHeight << 1) + gridY - (barWidth2 - animCounter), indexC[pageIndex] % 5 * barHeight, (indexC[pageIndex] / 5) * barWidth2, barHeight, barWidth2 - animCounter);
        drawRegionSprite(g, flagImage, ((screenWidth - 136) >> 1) + 2, boardY + 19 + (gridY << 1) + (bufferHeight * 3) - (barWidth2 - labelGap), indexC[rightIdx] % 5 * barHeight, (indexC[rightIdx] / 5) * barWidth2, barHeight, barWidth2 - labelGap);

        switch (pageIndex) {
          case 0: fadeAlpha = 19; fadeStep = 15; rightIdx = 16; break;
          case 1: fadeAlpha = 15; fadeStep = 16; rightIdx = 17; break;
          case 2: fadeAlpha = 16; fadeStep = 17; rightIdx = 18; break;
          case 3: fadeAlpha = 17; fadeStep = 18; rightIdx = 19; break;
          case 4: fadeAlpha = 18; fadeStep = 19; rightIdx = 15; break;
        }
        y = 21 + boardY;
        // `x` is reused as the vertical offset that centres rect 13 in a `bufferHeight` row.
        x = bufferHeight - buttonRects[13].height >> 1;
        drawRegionSprite(g, buttonImages[buttonRects[13].index],     leftColumnX,             y + x,                                                                                                   buttonRects[13].srcX,     buttonRects[13].srcY,     buttonRects[13].width,     buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[fadeAlpha].index], leftColumnX + buttonRects[13].width + 10, y + (bufferHeight - buttonRects[fadeAlpha].height >> 1),                              buttonRects[fadeAlpha].srcX, buttonRects[fadeAlpha].srcY, buttonRects[fadeAlpha].width, buttonRects[fadeAlpha].height);
        drawRegionSprite(g, buttonImages[buttonRects[13].index],     leftColumnX,             y + x + bufferHeight + gridY,                                                                            buttonRects[13].srcX,     buttonRects[13].srcY,     buttonRects[13].width,     buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[fadeStep].index], leftColumnX + buttonRects[13].width + 10, y + (bufferHeight - buttonRects[fadeStep].height >> 1) + bufferHeight + gridY,           buttonRects[fadeStep].srcX, buttonRects[fadeStep].srcY, buttonRects[fadeStep].width, buttonRects[fadeStep].height);
        drawRegionSprite(g, buttonImages[buttonRects[13].index],     leftColumnX,             y + x + (bufferHeight + gridY << 1),                                                                    buttonRects[13].srcX,     buttonRects[13].srcY,     buttonRects[13].width,     buttonRects[13].height);
        drawRegionSprite(g, buttonImages[buttonRects[rightIdx].index], leftColumnX + buttonRects[13].width + 10, y + (bufferHeight - buttonRects[rightIdx].height >> 1) + (bufferHeight + gridY << 1), buttonRects[rightIdx].srcX, buttonRects[rightIdx].srcY, buttonRects[rightIdx].width, buttonRects[rightIdx].height);

        g.setClip(0, boardY, screenWidth, bottomY - boardY);

        // Only the two neighbour rows are tested, never the current page. A locked row gets
        // `bannerY >> 1` copies of `bonusImage` at 2 px steps: with 131 that is 65 copies, from 2
        // to 130 px left of the banner's right edge.
        if (prevPage > bestRow / columns) {
          int n = bannerY >> 1;
          while (--n >= 0) g.drawImage(bonusImage, ((screenWidth + bannerY) >> 1) - (n + 1 << 1), 21 + boardY, 20);
        }
        if (nextPage > bestRow / columns) {
          int n = bannerY >> 1;
          while (--n >= 0) g.drawImage(bonusImage, ((screenWidth + bannerY) >> 1) - (n + 1 << 1), 21 + boardY + (bufferHeight + gridY << 1), 20);
        }
        return;
      } else if (subState2 == 2) {
        return;
      } else if (subState2 == 3) {
        // Help pages: a header button, flanking arrows `buttonWidth` apart around the centre, and
        // the digit image for `levelIndex`. Arrow atlas frames are `arrowSize` wide; frame 3 is
        // used on the left and frame 2 on the right.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, screenWidth >> 1, bottomY + 5, 17);
        drawRegionSprite(g, buttonImages[buttonRects[2].index], screenWidth - buttonRects[2].width >> 1, 5, buttonRects[2].srcX, buttonRects[2].srcY, buttonRects[2].width, buttonRects[2].height);
        drawRegionSprite(g, arrowImage, (screenWidth - buttonWidth >> 1) - arrowSize - 2, screenHeight >> 1, arrowSize * 3, 0, arrowSize, arrowSize);
        drawRegionSprite(g, arrowImage, (screenWidth + buttonWidth >> 1) + 2, screenHeight >> 1, arrowSize << 1, 0, arrowSize, arrowSize);
        g.drawImage(digitImages[levelIndex], screenWidth >> 1, boardY + lineHeight * 3, 17);

        // Level 5 shows a three-line text with the page number. Other levels show one string
        // chosen by page, e.g. page 2 reads string 4, and pages past 3 all read string 6.
        if (levelIndex == 5) {
          drawOutlinedText(g, frameA.getString(0), screenWidth >> 1, baseY - (lineHeight << 1) - 3, 0x494949, 0xFFFFFF, true);
          buffer.setLength(0);
          drawOutlinedText(g, buffer.append(frameA.getString(1)).append(" ").append(pageIndex + 1).toString(), screenWidth >> 1, baseY - lineHeight - 2, 0x494949, 0xFFFFFF, true);
          drawOutlinedText(g, frameA.getString(7), screenWidth >> 1, baseY - 1, 0x494949, 0xFFFFFF, true);
        } else {
          switch (pageIndex) {
            case 0: x = 2; break;
            case 1: x = 3; break;
            case 2: x = 4; break;
            case 3: x = 5; break;
            default: x = 6; break;
          }
          drawOutlinedText(g, frameA.getString(x), screenWidth >> 1, boardY + lineHeight, 0x494949, 0xFFFFFF, true);
        }
        buffer.setLength(0);
        // Page counter with a fixed total, e.g. "3/5" on page 2.
        drawOutlinedText(g, buffer.append(pageIndex + 1).append("/").append(5).toString(), screenWidth >> 1, bottomY - lineHeight - 2, 0x494949, 0xFFFFFF, true);
        return;
      } else if (subState2 == 4) {
        // When `fullscreen`, the title moves to x = half the width of `infoText`, and `infoText`
        // is centred 5 px from the right edge.
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, (fullscreen ? font.stringWidth(infoText) : screenWidth) >> 1, bottomY + 5, 17);
        if (fullscreen) {
          g.drawString(infoText, screenWidth - (font.stringWidth(infoText) >> 1) - 5, bottomY + 5, 17);
        }
        // Buttons 4 and 5 touch and are centred as a pair; screen 17 repeats this header.
        x = (screenWidth - buttonRects[4].width - buttonRects[5].width) >> 1;
        drawRegionSprite(g, buttonImages[buttonRects[4].index], x, 5, buttonRects[4].srcX, buttonRects[4].srcY, buttonRects[4].width, buttonRects[4].height);
        drawRegionSprite(g, buttonImages[buttonRects[5].index], x + buttonRects[4].width, 5, buttonRects[5].srcX, buttonRects[5].srcY, buttonRects[5].width, buttonRects[5].height);
        g.setClip(0, boardY, screenWidth, bottomY - boardY);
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
            drawOutlinedText(g, entry.substring(0, 3), 20, boardY + lineSpacing * i + 5, 0x494949, 0xFFFFFF, true);
            drawOutlinedText(g, entry.substring(4), 110, boardY + lineSpacing * i + 5, 0x494949, 0xFFFFFF, true);
            rest = rest.substring(0, sep);
          }
        }
        return;
      } else if (subState2 == 5) {
        // Two toggle buttons side by side around the centre with labels beneath. The left uses
        // source row `flipped ? 1 : 0` and the right the other row, so the two always show
        // opposite states.
        g.setColor(0xFFFFFF);
        g.setColor(0xFFFFFF);
        g.drawString(helpLabel, 5, bottomY + 5, 20);
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel), bottomY + 5, 20);
        drawRegionSprite(g, buttonImages[buttonRects[12].index], screenWidth - buttonRects[12].width >> 1, 5, buttonRects[12].srcX, buttonRects[12].srcY, buttonRects[12].width, buttonRects[12].height);
        drawRegionSprite(g, buttonImage, (screenWidth >> 1) - buttonSize - 5, screenHeight - buttonSize >> 1, 0, flipped ? buttonSize : 0, buttonSize, buttonSize);
        drawRegionSprite(g, buttonImage, (screenWidth >> 1) + 5, screenHeight - buttonSize >> 1, buttonSize, flipped ? 0 : buttonSize, buttonSize, buttonSize);
        drawOutlinedText(g, errorText2, screenWidth >> 1, (screenHeight >> 1) - buttonSize, 0x494949, 0xFFFFFF, true);
        drawOutlinedText(g, bestText, (screenWidth - buttonSize - 5) >> 1, (screenHeight + buttonSize >> 1) + 5, 0x494949, 0xFFFFFF, true);
        drawOutlinedText(g, okLabel, (screenWidth + buttonSize + 5) >> 1, (screenHeight + buttonSize >> 1) + 5, 0x494949, 0xFFFFFF, true);
        return;
      } else if (subState2 == 6) {
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, screenWidth >> 1, bottomY + 5, 17);
        drawRegionSprite(g, buttonImages[buttonRects[11].index], screenWidth - buttonRects[11].width >> 1, 5, buttonRects[11].srcX, buttonRects[11].srcY, buttonRects[11].width, buttonRects[11].height);
        // Pages 6 and 7 draw only a header and title here and hand the body to their own painters.
        paintDedicatePage(g);
        return;
      } else if (subState2 == 7) {
        g.setColor(0xFFFFFF);
        g.drawString(centerTitle, screenWidth >> 1, bottomY + 5, 17);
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
      g.fillRect(0, boardY - 2, screenWidth, bottomY + 2 - boardY);
      g.setColor(backgroundColors[1]);
      g.fillRect(0, boardY, screenWidth, bottomY - 2 - boardY);

      x = (screenWidth - buttonRects[4].width - buttonRects[5].width) >> 1;
      drawRegionSprite(g, buttonImages[buttonRects[4].index], x, 5, buttonRects[4].srcX, buttonRects[4].srcY, buttonRects[4].width, buttonRects[4].height);
      drawRegionSprite(g, buttonImages[buttonRects[5].index], x + buttonRects[4].width, 5, buttonRects[5].srcX, buttonRects[5].srcY, buttonRects[5].width, buttonRects[5].height);

      g.setColor(0xFFFFFF);
      g.drawString(labelHelp, screenWidth >> 1, bottomY + 5, 17);
      buffer.setLength(0);
      drawOutlinedText(g, buffer.append(frameE.getString(6)).toString(), screenWidth >> 1, baseY - lineHeight, 0x494949, 0xFFFFFF, true);
      buffer.setLength(0);
      // The score shown is `bonusCount`, built through `buffer` to turn the int into text.
      drawOutlinedText(g, buffer.append(bonusCount).toString(), screenWidth >> 1, baseY, 0x494949, 0xFFFFFF, true);
      if (editing) {
        drawOutlinedText(g, frameE.getString(7), screenWidth >> 1, baseY + lineHeight + 10, 0x494949, 0xFFFFFF, true);
        // Characters sit 3.5 line heights below `baseY`; 7x7 arrow frames 0 and 1 go just above
        // and below the selected slot.
        y = baseY + (lineHeight << 2) - (lineHeight >> 1);
        buffer.setLength(0);
        drawOutlinedText(g, buffer.append(nameChars[0]).toString(), optionX[0], y, 0x494949, 0xFFFFFF, true);
        buffer.setLength(0);
        drawOutlinedText(g, buffer.append(nameChars[1]).toString(), optionX[1], y, 0x494949, 0xFFFFFF, true);
        buffer.setLength(0);
        drawOutlinedText(g, buffer.append(nameChars[2]).toString(), optionX[2], y, 0x494949, 0xFFFFFF, true);
        drawRegionSprite(g, arrowIcon, optionX[labelIndex] - 4, y - arrowIcon.getHeight() - 2, 0, 0, 7, 7);
        drawRegionSprite(g, arrowIcon, optionX[labelIndex] - 4, y + lineHeight + 2, 7, 0, 7, 7);
        return;
      }
      // Once editing ends, the choice prompt appears only if `fullscreen` is set; otherwise the
      // screen stops at the score.
      if (!fullscreen) return;

      drawOutlinedText(g, frameE.getString(8), screenWidth >> 1, baseY + lineHeight + 10, 0x494949, 0xFFFFFF, true);
      drawOutlinedText(g, frameE.getString(9), screenWidth >> 1, baseY + (lineHeight << 1) + 10, 0x494949, 0xFFFFFF, true);
      // `cursorBlink` switches the shown option between `bestText` and `okLabel`, with arrows
      // above and below it.
      drawOutlinedText(g, cursorBlink ? bestText : okLabel, screenWidth >> 1, barY, 0x494949, 0xFFFFFF, true);
      drawRegionSprite(g, arrowIcon, screenWidth >> 1, barY - arrowIcon.getHeight(), 0, 0, 7, 7);
      drawRegionSprite(g, arrowIcon, screenWidth >> 1, barY + (arrowIcon.getHeight() << 1), 7, 0, 7, 7);
      return;
    }

    // --- Screens 5 and 16 ---
    if (screenState == 5 || screenState == 16) {
      // Scene screens: the header is clipped to the strip above `boardY` and shows rect 13 beside
      // the level's title rect.
      g.setClip(0, 0, screenWidth, boardY);
      drawRegionSprite(g, buttonImages[buttonRects[13].index],
                       screenWidth - (buttonRects[13].width + buttonRects[15].width + 5) >> 1,
                       boardY - 5 - buttonRects[13].height,
                       buttonRects[13].srcX, buttonRects[13].srcY,
                       buttonRects[13].width, buttonRects[13].height);
      // Title rects for levels start at 15, so `levelIndex` must stay within the entries that
      // follow.
      idx = 15 + levelIndex;
      // Evaluates to (`screenWidth` + w13 - w15 + 5) / 2, which is the first button's x plus its
      // width plus 5.
      drawRegionSprite(g, buttonImages[buttonRects[idx].index],
                       screenWidth - (buttonRects[15].width - buttonRects[13].width - 5) >> 1,
                       boardY - 5 - buttonRects[idx].height,
                       buttonRects[idx].srcX, buttonRects[idx].srcY,
                       buttonRects[idx].width, buttonRects[idx].height);

      g.setClip(0, boardY, screenWidth, bottomY - boardY);
      // Scene sprites are shifted up by the height below the band plus 2 px and drawn from source
      // (0,0), their first frame, so the scene stays still here.
      y = screenHeight - bottomY + 2;

      if (difficultySelector.state == EMPTY)
        drawRegionSprite(g, activeImageD, difficultySelector.x, difficultySelector.y - y,
                         0, 0, difficultySelector.width, difficultySelector.height);
      drawRegionSprite(g, activeImageB, leftPanel.x, leftPanel.y - y,
                       0, 0, leftPanel.width, leftPanel.height);
      drawRegionSprite(g, ballImage, ball.x, ball.y - y,
                       0, 0, ball.width, ball.height);
      if (bonusA.state == EMPTY)
        drawRegionSprite(g, activeImageA, bonusA.x, bonusA.y - y,
                         0, 0, bonusA.width, bonusA.height);
      if (bonusB.state == EMPTY)
        drawRegionSprite(g, activeImageC, bonusB.x, bonusB.y - y,
                         0, 0, bonusB.width, bonusB.height);

      // Level select: one tile per column, with the sheet row chosen by `index` * `buttonSize` and
      // a centred coin when `state` is not `EMPTY`. The footer is clipped to 40 px below
      // `bottomY`.
      if (screenState == 5) {
        for (idx = columns; --idx >= 0;) {
          drawRegionSprite(g, characterSheet, bigButtons[idx].x, bigButtons[idx].y,
                           bigButtons[idx].srcX, bigButtons[idx].srcY + bigButtons[idx].index * buttonSize,
                           bigButtons[idx].width, bigButtons[idx].height);
          if (bigButtons[idx].state != EMPTY)
            g.drawImage(coinImage, bigButtons[idx].x + (bigButtons[idx].width >> 1),
                        bigButtons[idx].y + (bigButtons[idx].height >> 1), 20);
        }
        g.setClip(0, bottomY, screenWidth, 40);
        g.setColor(0xFFFFFF);
        g.drawString(helpLabel, 5, bottomY + 5, 20);
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel), bottomY + 5, 20);
      } else {
        // End screen: the messages are chosen once and latched by `doubleTap`. `bestScore` at or
        // above `bonusThreshold` (40) selects string 5, lower values string 3.
        drawTransition(g);
        if (!doubleTap) {
          doubleTap = true;
          labelA = frameE.getString(2);
          helpText = bestScore >= bonusThreshold ? frameE.getString(5) : frameE.getString(3);
        }
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(labelA, screenWidth >> 1, baseY - lineHeight, 17);
        g.drawString(helpText, screenWidth >> 1, baseY, 17);
        g.setClip(0, bottomY, screenWidth, 40);
        g.setColor(0xFFFFFF);
        g.drawString(labelHelp, screenWidth >> 1, bottomY + 5, 17);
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
      if (screenState != 15 && System.currentTimeMillis() - lastRepaint > cursorX2) {
        animFrame = animFrame < 5 ? animFrame + 1 : 0;
        colorFrame = colorFrame < 2 ? colorFrame + 1 : 0;
        if (screenState == 10) idleTicks = idleTicks < 5 ? idleTicks + 1 : -1;
        if (modeKind != keyFire && animFrame == 0) {
          cursorFrame = cursorFrame < colorCount - 1 ? cursorFrame + 1 : 0;
        }
        lastRepaint = now;
      }

      // The idle scene and enemies exist only in timed modes; in `modeNone` just the board and
      // overlay are drawn.
      if (mode != modeNone) {
        if (!busy && screenState != 15) {
          if (now - lastMoveTime > cursorY2) {
            if (direction == IDLE) {
              // About one step in eleven starts a ball blink. `comboTicks` is rewritten to 0 or 1
              // at the end of every step, so the next step's countdown starts from that value.
              if (ballMoving) {
                comboTicks--;
                if (comboTicks > 0 && ball.srcX == 0) ball.srcX = ball.width;
                else { ball.srcX = 0; ballMoving = false; }
              } else if (random.nextInt() % 11 == 0) {
                ballMoving = true; comboTicks = 5;
              }

              // Advances the shared frame counter and maps it through `frameIndexMap` to the
              // panel's source x.
              frameCounter = frameCounter < frameIndexMap.length - 1 ? frameCounter + 1 : 0;
              leftPanel.srcX = frameIndexMap[frameCounter] * leftPanel.width;

              // Levels 24 to 31 give `bonusA` three frames: map 0 gives frame 0, 1 to 2 frame 1,
              // and 3 or more frame 2. Levels 16 to 23 keep its frame and jitter its position
              // around `basePos`/`baseDir`, e.g. map value 3 moves it 1 right and 1 up.
              if (bestScore >= 16 && bestScore <= 31) {
                if (bestScore > 23 && bestScore < 32) {
                  if (bonusA.state == EMPTY) bonusA.srcX = frameIndexMap[frameCounter] == 0 ? 0 : frameIndexMap[frameCounter] < 3 ? bonusA.width : bonusA.width << 1;
                  if (difficultySelector.state == EMPTY) difficultySelector.srcX = frameIndexMap[frameCounter] * difficultySelector.width;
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
          // Levels 1 and 2 use the first `outerPad` enemies and the rest use all, so `enemies`
          // needs at least `outerPad` entries.
          for (idx = levelIndex == 1 || levelIndex == 2 ? outerPad : enemies.length; --idx >= 0;) {
            if (screenState != 15 || screenState != 16) {
              switch (levelIndex) {
              // Level 0 spawns about once per 170 frames at a point along the top or right edge: x
              // runs 20 up to twice the width plus 19, and any excess over the width becomes y.
              // With width 176, 250 spawns at (176, 74). Enemies move 3 px left and down per
              // frame.
              case 0:
                if (enemies[idx].state == INACTIVE) {
                  if (random.nextInt() % 170 == 0) {
                    enemies[idx].state = ACTIVE;
                    // A random frame below `index`, the enemy's frame count, so `index` must be
                    // positive.
                    enemies[idx].srcX = Math.abs(random.nextInt() % enemies[idx].index);
                    x = 20 + Math.abs(random.nextInt() % (screenWidth << 1));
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
              // `barY` and `bottomY`. Each enemy gets a speed of 1 to 5 px per frame leftward and
              // goes inactive once fully off the left edge.
              case 1:
                if (enemies[idx].state == INACTIVE) {
                  if (random.nextInt() % 50 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].x = screenWidth;
                    enemies[idx].y = barY + Math.abs(random.nextInt() % (bottomY - barY));
                    enemies[idx].speed = Math.abs(random.nextInt() % 5) + 1;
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
                  if (random.nextInt() % 50 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].x = screenWidth;
                    enemies[idx].y = barY + Math.abs(random.nextInt() % (bottomY - barY));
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
              // bottom edge since `levelIndex` is 3 here. It rises 3 px per frame until fully
              // above the top.
              case 3:
                if (enemies[idx].state == INACTIVE) {
                  if (random.nextInt() % 170 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].srcX = Math.abs(random.nextInt() % enemies[idx].index);
                    enemies[idx].x = Math.abs(random.nextInt() % (screenWidth - enemies[idx].width));
                    enemies[idx].y = levelIndex == 3 ? screenHeight : -enemies[idx].height;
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
                  if (random.nextInt() % 170 == 0) {
                    enemies[idx].state = ACTIVE;
                    enemies[idx].srcX = Math.abs(random.nextInt() % enemies[idx].index);
                    enemies[idx].x = Math.abs(random.nextInt() % (screenWidth - enemies[idx].width));
                    enemies[idx].y = levelIndex == 3 ? screenHeight : -enemies[idx].height;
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
            drawRegionSprite(g, activeImageE, enemies[idx].x, enemies[idx].y,
                             enemies[idx].srcX * enemies[idx].width, enemies[idx].srcY,
                             enemies[idx].width, enemies[idx].height);
          }
        }

        if (difficultySelector.state == EMPTY)
          drawRegionSprite(g, activeImageD, difficultySelector.x, difficultySelector.y,
                           difficultySelector.srcX, difficultySelector.srcY, difficultySelector.width, difficultySelector.height);
        drawRegionSprite(g, activeImageB, leftPanel.x, leftPanel.y,
                         leftPanel.srcX, leftPanel.srcY, leftPanel.width, leftPanel.height);
        // The ball bobs only while `direction` is `IDLE`; `bonusB` bobs by `comboTicks`
        // regardless.
        drawRegionSprite(g, ballImage, ball.x, ball.y + (direction == IDLE ? comboTicks : 0),
                         ball.srcX, ball.srcY, ball.width, ball.height);
        if (bonusA.state == EMPTY)
          drawRegionSprite(g, activeImageA, bonusA.x, bonusA.y,
                           bonusA.srcX, bonusA.srcY, bonusA.width, bonusA.height);
        if (bonusB.state == EMPTY)
          drawRegionSprite(g, activeImageC, bonusB.x, bonusB.y + comboTicks,
                           bonusB.srcX, bonusB.srcY, bonusB.width, bonusB.height);
      }

      if (screenState != 15) {
        if (firstRun) firstRun = false;

        // A black frame 3 px wider than the board on each side.
        g.setColor(0x000000);
        g.fillRect(originX - 3, boardX - 3, cellSize * columns2 + 6, cellSize * boardRows + 6);

        // First pass, cell backgrounds. `frameIndex` is used directly as a pixel source x. Screen
        // 21 draws every cell with frame `animCounter`. A `CELL_D` cell under a visible cursor is
        // filled red instead.
        for (int row = boardRows; --row >= 0;) {
          for (int col = columns2; --col >= 0;) {
            if (cells[row][col].state != Cell.CELL_B) {
              if (cursorVisible && row == cursorY && col == cursorX && cells[row][col].state == Cell.CELL_D) {
                g.setColor(0xFF3131);
                g.fillRect(originX + col * cellSize, boardX + row * cellSize, cellSize, cellSize);
              } else if (screenState == 21) {
                drawRegionSprite(g, iconImage, originX + col * cellSize, boardX + row * cellSize,
                                 animCounter * cellSize, 0, cellSize, cellSize);
              } else {
                drawRegionSprite(g, iconImage, originX + col * cellSize, boardX + row * cellSize,
                                 cells[row][col].frameIndex, 0, cellSize, cellSize);
              }
            }
          }
        }

        // The hint panel needs a timed mode, a non-idle `direction` and non-empty `hintLine`, and
        // its text also needs `colorIdx` above 1. One line is centred vertically; with a footer
        // the two lines sit 12 px apart.
        if (mode != modeNone && direction != IDLE && !hintLine.equals("")) {
          drawRegionSprite(g, frameOverlay, backButton.x, backButton.y, backButton.srcX, backButton.srcY, backButton.width, backButton.height);
          if (colorIdx > 1) {
            if (footerText.equals("")) {
              y = backButton.y + (backButton.height >> 1) - (lineHeight >> 1);
            } else {
              y = backButton.y + (backButton.height >> 1) - lineHeight;
            }
            drawOutlinedText(g, hintLine, backButton.x + (backButton.width >> 1), y, 0x494949, 0xFFFFFF, true);
            if (!footerText.equals("")) {
              drawOutlinedText(g, footerText, backButton.x + (backButton.width >> 1), y + 12, 0x494949, 0xFFFFFF, true);
            }
          }
        }

        // The bar sits below the board, starts 22 px in and is 5 px tall. Timed example:
        // `durationTime` 60000, `elapsed` 10000, `now` 40000, `barMax` 100 gives 30000 * 100 /
        // 60000 = 50 px.
        g.drawImage(frameImage, originX - 2, boardX + boardRows * cellSize + 1, 20);
        g.setColor(colorDark);
        g.fillRect(originX + 22, boardX + boardRows * cellSize + 3,
                   mode == modeNone ? bonusTotal * barMax / bonusCap
                                    : (int)((durationTime + elapsed - now) * barMax / durationTime), 5);
        g.setColor(0xEF9750);

        // Second pass, pieces at their own pixel offsets. The cursor's piece animates by
        // `animFrame` except on screen 13 or when the cell is `CELL_E`. `KIND_K` pieces show
        // `faceImages[cursorFrame]`. Overlays follow: `CELL_E` cells get `boardImage`, and on
        // screen 10 `CELL_A` cells get the badge while `idleTicks` is not -1.
        for (int row = boardRows; --row >= 0;) {
          for (int col = columns2; --col >= 0;) {
            if (cells[row][col].state != Cell.CELL_B) {
              currentSprite = cells[row][col].spriteIndex;
              if (screenState != 21) {
                if (sprites[currentSprite].kind != GridCell.KIND_K) {
                  drawRegionSprite(g, faceImages[sprites[currentSprite].imageIndex],
                                   originX + sprites[currentSprite].offsetX,
                                   boardX + sprites[currentSprite].offsetY,
                                   (screenState != 13 && col == cursorX && row == cursorY &&
                                    cells[row][col].state != Cell.CELL_E) ? animFrame * cellSize : 0,
                                   0, cellSize, cellSize);
                } else {
                  drawRegionSprite(g, faceImages[cursorFrame],
                                   originX + sprites[currentSprite].offsetX,
                                   boardX + sprites[currentSprite].offsetY,
                                   0, 0, cellSize, cellSize);
                }
              }
              if (cells[row][col].state == Cell.CELL_E)
                drawRegionSprite(g, boardImage, originX + col * cellSize, boardX + row * cellSize,
                                 colorFrame * cellSize, 0, cellSize, cellSize);
              if (screenState == 10 && cells[row][col].state == Cell.CELL_A && idleTicks > -1)
                drawRegionSprite(g, badgeImage,
                                 originX + col * cellSize - 3, boardX + row * cellSize - 3,
                                 idleTicks * iconSprite.width, 0,
                                 iconSprite.width, iconSprite.height);
            }
          }
        }

        // Third pass, pulsing arrows from `backgroundImage2` frames. `KIND_J` pieces get frames 2
        // and 3 below and above; `KIND_I` pieces get frames 0 and 1 left and right. Each moves
        // outward by `animFrame` pixels.
        for (int row = boardRows; --row >= 0;) {
          for (int col = columns2; --col >= 0;) {
            if (cells[row][col].state != Cell.CELL_B) {
              currentSprite = cells[row][col].spriteIndex;
              if (sprites[currentSprite].kind == GridCell.KIND_J) {
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].offsetX + (cellSize - iconSize >> 1),
                                 boardX + sprites[currentSprite].offsetY + 3 + cellSize - iconSize + animFrame,
                                 iconSize << 1, 0, iconSize, iconSize);
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].offsetX + (cellSize - iconSize >> 1),
                                 boardX + sprites[currentSprite].offsetY - 3 - animFrame,
                                 iconSize * 3, 0, iconSize, iconSize);
              } else if (sprites[currentSprite].kind == GridCell.KIND_I) {
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].offsetX - 3 - animFrame,
                                 boardX + sprites[currentSprite].offsetY + (cellSize - iconSize >> 1),
                                 0, 0, iconSize, iconSize);
                drawRegionSprite(g, backgroundImage2,
                                 originX + sprites[currentSprite].offsetX + 3 + cellSize - iconSize + animFrame,
                                 boardX + sprites[currentSprite].offsetY + (cellSize - iconSize >> 1),
                                 iconSize, 0, iconSize, iconSize);
              }
            }
          }
        }

        // The cursor frame is drawn last so it sits over the pieces.
        drawRegionSprite(g, backgroundImage,
                         originX + cursorX * cellSize, boardX + cursorY * cellSize,
                         colorFrame * cellHeight, 0, cellHeight, cellHeight);

        // While `cascading` the coin sits at `cursorPixelX`/`cursorPixelY` inside the board;
        // otherwise it is 19 px from the right and 22 px from the bottom.
        if (mode != modeNone && bigButtons[colIndex].state != EMPTY)
          g.drawImage(coinImage,
                      cascading ? originX + cursorPixelX : screenWidth - 19,
                      cascading ? boardX + cursorPixelY : screenHeight - 22, 20);

        if (mode == MODE_ZERO || mode == modeNone) {
          // The score popup rises one pixel per frame from the board's centre for 20 frames,
          // reading e.g. "120 x 3" when `comboCount` exceeds 1.
          if (colCount > 0 && comboCount2 < 20) {
            buffer.setLength(0);
            buffer.append(colCount);
            if (comboCount > 1) buffer.append(" x ").append(comboCount);
            drawOutlinedText(g, buffer.toString(), screenWidth >> 1,
                             boardX + (boardRows * cellSize >> 1) - comboCount2, 0, 0xFFFFFF, true);
            comboCount2++;
          }
          // In `modeNone`, `labelAbout` and `bonusCount` are shown above the board's top-left
          // corner.
          if (mode == modeNone) {
            buffer.setLength(0);
            drawOutlinedText(g, buffer.append(labelAbout).append(" ").append(bonusCount).toString(),
                             originX, boardX - lineHeight - 5, 0, 0xFFFFFF, false);
          }
        }

        if (mode != modeNone) {
          if (mode == MODE_ZERO) {
            buffer.setLength(0);
            drawOutlinedText(g, buffer.append(dialogText).toString(),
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
          // Level label from `bestScore`: with `columns` 8, 13 reads "2-6".
          buffer.setLength(0);
          drawOutlinedText(g,
                           buffer.append(bestScore / columns + 1).append("-").append(bestScore % columns + 1).toString(),
                           screenWidth >> 1, 0, 0, 0xFFFFFF, true);
        }
      }

      // Overlay and its text only while `busy`, and the text only when `resultsVisible` and
      // `nameEntry` are set and `nameDone` is not.
      if (!busy) return;
      
      drawTransition(g);
      if (!(resultsVisible && !nameDone && nameEntry)) return;
      
      g.setColor(0xFFFFFF);
      boolean showProgress = false;

      // Screen 15 shows `labelPlay` when `subState` is 1, otherwise `labelQuit` plus a bold
      // progress hint when unfinished and all three bonus sprites are `EMPTY`. The back label is
      // right-aligned.
      if (screenState == 15) {
        g.setFont(font);
        if (subState == 1) {
          g.drawString(labelPlay, 2, boardY + lineHeight * 5 - 3, 20);
        } else {
          if (!finished && bonusA.state == EMPTY && bonusB.state == EMPTY && difficultySelector.state == EMPTY) {
            creditsText = frameE.getString(4);
            showProgress = true;
          } else creditsText = "";
          g.drawString(labelQuit, 2, boardY + lineHeight * 5 - 3, 20);
        }
        g.drawString(backLabel, screenWidth - font.stringWidth(backLabel) - 2, boardY + lineHeight * 5 - 3, 20);
      } else {
        // Re-anchors the timer every frame the overlay shows, so the bar reads full and starts
        // counting down from full when play resumes.
        elapsed = now;
        g.setFont(font);
        if (mode != modeNone) {
          // Levels 0 to 3 get intro text triples from `frameD`; other levels keep whatever the
          // three fields last held.
          switch (bestScore) {
            case 0:
              labelA = frameD.getString(0); helpText = frameD.getString(1); creditsText = frameD.getString(2); break;
            case 1:
              labelA = frameD.getString(3); helpText = frameD.getString(4); creditsText = frameD.getString(5); break;
            case 2:
              labelA = frameD.getString(6); helpText = frameD.getString(7); creditsText = frameD.getString(8); break;
            case 3:
              labelA = frameD.getString(9); helpText = frameD.getString(10); creditsText = frameD.getString(11); break;
          }
        }
        // The help label goes below the `labels` list in `modeNone`, otherwise five lines down.
        g.drawString(labelHelp, screenWidth >> 1,
                     boardY + (mode == modeNone ? labels.length + 2 : 5) * lineHeight - 3, 17);
      }

      if (mode == modeNone) {
        for (idx = labels.length; --idx >= 0;)
          g.drawString(labels[idx], screenWidth >> 1, boardY + lineHeight * (idx + 1), 17);
        return;
      }
      g.drawString(labelA, screenWidth >> 1, baseY - lineHeight, 17);
      g.drawString(helpText, screenWidth >> 1, baseY, 17);
      if (showProgress) g.setFont(boldFont);
      g.drawString(creditsText, screenWidth >> 1, baseY + lineHeight, 17);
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
}
