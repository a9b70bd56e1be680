/*
 * Runs a tile-swapping puzzle on a MIDP canvas, where screenState picks the active screen or phase
 * and each step ends by setting the next one. handleKeyInput turns key codes into a pending action
 * in modeKind, which handleNavigation consumes on the level-select screen. startLevel then builds
 * the board from level data and randomizes tile kinds. animateMove swaps two tiles and
 * updateFallingTiles drops and refills them. All of these share the cells grid, whose cells hold
 * indices into the sprites array, with sprite pixel positions kept at cell index times
 * columnWidth. checkState and restorePreviousState save screenState and bring it back around a
 * switch to state 19.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements CommandListener {

    private String gameCode = "MOLLYWNDRLND";
    private String versionMajor = "1";
    private String versionMinor = "3";

    private MIDlet midlet;
    private Store store;
    private String statusMessage;

    /**
     * Number of level buttons per page; handleNavigation splits them into two rows of columns >> 1
     * each.
     */
    private int columns = 8;
    private int boardColumns = 8;
    private int boardRows = 8;
    /**
     * Pixel size of one board cell; a sprite rests at (column * columnWidth, row * columnWidth).
     */
    private int columnWidth = 20;
    private int cursorX2 = 60;
    private int cursorY2 = 100;
    private int maxTurns = 7;
    private int gridY = 38;
    private int marginX = 15;
    private int textTop = 131;
    private int barHeight = 45;

    /**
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
    public static byte IDLE = 0;
    public static byte MODE_WIN = 3;
    public byte direction;
    public static byte ACTION_NONE = 0;
    public static byte ACTION_FOUR = 4;
    public byte action;
    private int frameCounter;

    private static int modeNone = -1;
    private static int MODE_ZERO = 0;
    private static int MODE_ONE = 1;
    private static int MODE_TWO = 2;
    private static int MODE_THREE = 3;

    /**
     * Level type parsed from the first digit of a level entry, or modeNone for the tutorial
     * layout.
     */
    private int levelMode;

    // swap directions
    private int dirNone = -1;
    private int FIRST_INDEX = 0;
    private int FLAG_FILLED = 1;
    private int FLAG_BLOCKED = 2;
    private int FLAG_GOAL = 3;

    // pending key actions
    private int NO_TILE = -1;
    private int keyLeft = 0;
    private int keyRight = 1;
    private int keyUp = 2;
    private int keyDown = 3;
    private int keyFire = 4;
    private int keyBack = 5;

    // level button states: locked, open, selected
    private int PHASE_A = 0;
    private int PHASE_B = 1;
    private int PHASE_C = 2;

    private static int EMPTY = -1;
    private int tileKinds = 5;
    /**
     * Direction of the swap in progress, holding one of FIRST_INDEX, FLAG_FILLED, FLAG_BLOCKED or
     * FLAG_GOAL, or dirNone when there is none.
     */
    private int hoverIndex = -1;

    /**
     * Board indexed [row][column]; each cell holds a tileIndex into sprites instead of a tile of
     * its own, so a swap only exchanges two indices.
     */
    public Cell[][] cells;
    public Tile[] sprites;

    public String errorText = "";

    /**
     * Pending action from handleKeyInput, holding one of the key constants or NO_TILE;
     * handleNavigation resets it to NO_TILE after acting, so each press is handled once.
     */
    private int modeKind;
    private boolean moveActive = false;
    private boolean flipped = false;
    private boolean busy;
    private int boxTop;
    private int bestScore;
    private int colIndex;
    /**
     * Number of playable rows: resetBoard fills rows below it and voids the rest, and the falling
     * and randomizing loops stop at it.
     */
    private int gridX;
    private int boxWidth;
    /**
     * Column and row of the selected cell, used as cells[cursorY][cursorX].
     */
    private int cursorX;
    private int cursorY;
    /**
     * Row (targetX) and column (targetY) of the cell being swapped with, used as
     * cells[targetX][targetY].
     */
    private int targetY;
    private int targetX;
    /**
     * Sprite indices of the two tiles being swapped: altX moves to the target cell, altY moves to
     * the cursor cell.
     */
    private int altX;
    private int altY;

    private boolean buttonHeld = false;

    /**
     * Pixels moved per frame by swap and fall animations; startLevel raises it to at least 20.
     */
    private int animSpeed = 5;
    private Random random;
    private Board board;

    /**
     * Stack of spare sprite indices for refilling spawn points; freeTileCount is the index of its
     * top entry, and -1 means it is empty.
     */
    private int[] freeTiles;
    private int freeTileCount;
    private DataStream levelData;

    private String labelA;
    private String helpText;
    private String creditsText;
    private String hintLine;
    private String footerText;

    private Image boardImage;

    private Gauge panel_6;
    private Gauge panel_2;
    private Gauge panel_5;
    private Gauge panel_3;
    private Gauge panel_1;
    private MusicPlayer music;
    private boolean canContinue;
    private boolean isNew;

    private long now;
    private long elapsed;
    private long pauseStart;
    private long timeLimit;
    private int goal;
    private int defaultGoal;
    private int levelTarget;
    private int chainLength;
    private int multiplier;
    private int bonusPoints;
    private int targetKind;
    private int animCounter;
    private int cursorColumn;
    private int cursorRow;
    private int cursorPixelX;
    private int cursorPixelY;
    private boolean cascading;
    private int pageIndex;
    private Gauge[] panels;
    private int lineHeight;
    private String[] labels;
    private String progressData;
    private String[] creditLines;
    private String copyright;
    private String helpFooter;
    private boolean entryActive;
    private boolean entryCancelled;
    private boolean entryConfirmed;
    private boolean levelUnplayed;
    private boolean delayed;
    private boolean animate;
    private boolean levelDone;
    private char[] initials;
    private boolean resultsVisible;
    private boolean nameEntry;
    private boolean nameDone;
    private long tutorialStep;
    private boolean dragging;
    private long lastTime;
    private boolean ballMoving;
    private boolean gameOver;
    private boolean doubleTap;
    private int comboBonus;

    /**
     * Copies a w-by-h region from (srcX, srcY) of the image, untransformed, with its top-left
     * corner at (x, y).
     */
    private static void drawRegionSprite(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.drawRegion(image,
                srcX, srcY, w, h,
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Converts palette indices to ARGB; the pixel at position transparentIndex becomes fully transparent.
    private static void expandPalette(int[] buffer, byte[] indices, byte[] palette, int transparentIndex) {
        // Walks the pixels from last to first; each palette entry is an R, G, B triple, so a
        // pixel's colour starts at three times its index.
        int index = indices.length;
        while (--index >= 0) {
            int offset = indices[index] * 3;
            if (index == transparentIndex) {
                buffer[index] = 0;
                continue;
            }
            // -16777216 is 0xFF000000, so every pixel that is not transparent is fully opaque;
            // palette bytes 10, 20, 30 give 0xFF0A141E.
            buffer[index] = -16777216 + (palette[offset] << 16) + (palette[offset + 1] << 8) + palette[offset + 2];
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
        // Screen 6 is only recorded. When flipped is set, music is also stopped and dropped, so it
        // has to be recreated before playback.
        if (screenState == 6) {
            previousState = 6;
            if (flipped) {
                canContinue = false;
                music.stop();
                music = null;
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
            gameOver = false;
            delayed = true;
            canContinue = false;
            updateSound();
        }
    }

    /**
     * Undoes checkState's switch. previousState becomes -1 to show nothing is saved, and dragging
     * is set before the sound is updated.
     */
    private void restorePreviousState() {
        screenState = previousState;
        previousState = -1;
        delayed = false;
        canContinue = false;
        dragging = true;
        updateSound();
    }

    /**
     * The first branch serves list-like screens (and screen 7 when no action is pending) by
     * queuing an action in modeKind. The other branch moves through the intro and info screens on
     * fire.
     */
    public final void handleKeyInput(int i) {
        int j = super.keyInput.state;
        if (screenState == 7 && modeKind == NO_TILE ||
                screenState == 19 ||
                screenState == 15 ||
                screenState == 16 ||
                screenState == 5 ||
                screenState == 17) {
            // Key code 35 (the MIDP pound key) queues back and first closes any open results
            // popup.
            if (i == 35) {
                if (resultsVisible) {
                    resultsVisible = false;
                    nameEntry = false;
                    nameDone = false;
                    busy = false;
                }
                modeKind = keyBack;
                return;
            }
            // Each direction is taken from a bit of the key state or from the matching digit key
            // code (50, 52, 54, 56); the first match wins, so up beats left, right and down.
            if ((j & 2) != 0 || i == 50) {
                modeKind = keyUp;
            } else if ((j & 4) != 0 || i == 52) {
                modeKind = keyLeft;
            } else if ((j & 0x20) != 0 || i == 54) {
                modeKind = keyRight;
            } else if ((j & 0x40) != 0 || i == 56) {
                modeKind = keyDown;
            } else if ((j & 0x100) != 0 || i == 53) {
                // While results are showing, fire only dismisses them and marks the name as done.
                // Only screen 15 also queues fire in that case.
                if (!resultsVisible) {
                    modeKind = keyFire;
                    return;
                }
                resultsVisible = false;
                nameDone = true;
                nameEntry = false;
                if (screenState == 15) {
                    modeKind = keyFire;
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
                if (i < gridX) {
                    cells[i][j].tileIndex = i * boardColumns + j;
                    cells[i][j].state = Cell.FILLED;
                    cells[i][j].count = 0;
                    cells[i][j].active = true;
                } else {
                    cells[i][j].state = Cell.VOID;
                }
                cells[i][j].spawnPoint = false;
            } while (true);
        } while (true);
    }

    /**
     * -1 in every swap coordinate and dirNone as direction mean that no swap is in progress.
     */
    private void clearSelection() {
        altX = -1;
        altY = -1;
        targetY = -1;
        targetX = -1;
        hoverIndex = dirNone;
    }

    // Gives every filled cell a random tile kind that does not complete a row or column of three.
    private void randomizeTiles() {
        // The direction and action flags are set only outside screen 6 and only for levels loaded
        // from data.
        if (screenState != 6 && levelMode != modeNone) {
            direction = MODE_WIN;
            action = ACTION_FOUR;
        }
        int i = gridX;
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
                int l = Cell.FILLED;
                int flag = cells[i][j].state;
                if (flag == l) {
                    int rightKind = -1;
                    int rightKind2 = -1;
                    // A neighbour pair counts only when both cells exist and are not VOID.
                    // Blockers still have their sprite's kind read.
                    if (j < boardColumns - 2 && cells[i][j + 1].state != Cell.VOID &&
                            cells[i][j + 2].state != Cell.VOID) {
                        rightKind = sprites[cells[i][j + 1].tileIndex].kind;
                        rightKind2 = sprites[cells[i][j + 2].tileIndex].kind;
                    }
                    int belowKind = -1;
                    int belowKind2 = -1;
                    if (i < gridX - 2 && cells[i + 1][j].state != Cell.VOID &&
                            cells[i + 2][j].state != Cell.VOID) {
                        belowKind = sprites[cells[i + 1][j].tileIndex].kind;
                        belowKind2 = sprites[cells[i + 2][j].tileIndex].kind;
                    }
                    // Kinds are drawn until neither the right pair nor the lower pair matches all
                    // three. If both right neighbours are kind 2, a draw of 2 is rejected and
                    // drawn again. At most two of the five kinds are excluded.
                    do {
                        flag = Math.abs(random.nextInt()) % tileKinds;
                    } while (flag == rightKind && flag == rightKind2 ||
                            flag == belowKind && flag == belowKind2);
                    sprites[cells[i][j].tileIndex].kind = flag;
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
        // The whole setup runs once per selection. handleNavigation clears isNew, and later calls
        // only redo the steps after this block.
        if (!isNew) {
            lastTime = now;
            frameCounter = 0;
            ballMoving = false;
            gameOver = false;
            doubleTap = false;
            cascading = false;
            freeTiles = null;
            freeTileCount = 0;
            board.reset();
            levelTarget = 0;
            chainLength = 0;
            multiplier = 1;
            bonusPoints = 0;
            comboBonus = 0;

            // Loaded levels reset the panel gauges and texts. The tutorial layout instead opens
            // initials entry starting at AAA.
            if (levelMode != modeNone) {
                panel_6.value = 0;
                panel_2.value = 0;
                panel_3.value = 0;
                panel_1.value = 0;
                panel_5.value = 0;
                labelA = "";
                helpText = "";
                creditsText = "";
                direction = IDLE;
                action = ACTION_NONE;
                hintLine = "";
                footerText = "";
            } else {
                entryActive = true;
                entryConfirmed = false;
                entryCancelled = false;
                initials[0] = 'A';
                initials[1] = 'A';
                initials[2] = 'A';
            }
            moveActive = false;
            hoverIndex = dirNone;
            modeKind = NO_TILE;
            animCounter = maxTurns;

            subState = 0;
            // The cursor starts at the middle cell; with 8 columns that is column 4.
            cursorX = boardColumns >> 1;
            cursorY = gridX >> 1;

            isNew = true;
            boardImage = null;

            targetKind = 0;

            resetBoard();
            clearSelection();
            // The tutorial fills every cell of the board and always shows its text panel, sized to
            // its labels plus three lines.
            if (levelMode == modeNone) {
                tutorialStep = 1L;
                goal = defaultGoal;
                fillBoard(0, boardColumns * boardRows, Cell.FILLED);
                busy = true;
                if (!resultsVisible && busy) {
                    showTextPanel(
                            0, boxTop, boxWidth, lineHeight *
                            (labels.length + 3), 0x463C79);
                }
            } else {
                timeLimit = 180000L;
                // The help panel is shown only for level indices 0 to 3.
                busy = bestScore < 4;

                if (!resultsVisible && busy) {
                    showTextPanel(0, boxTop, boxWidth, lineHeight * 6, 0x463C79);
                }
                try {
                    int orientation;
                    String delimiter = ";";

                    int end = 0;
                    int start = 0;
                    // The level data is opened once and reused for later levels.
                    if (levelData == null) {
                        levelData = new DataStream();
                        levelData.open(0x1000006);
                    }

                    // An entry starts with a one-digit mode, then a header up to the first ';'.
                    // Mode 0 reads a target kind from the header and mode 1 uses no header.
                    String boardCode = levelData.readEntry(bestScore);
                    levelMode = Integer.parseInt(boardCode.substring(0, 1));
                    String header = boardCode.substring(1, boardCode.indexOf(delimiter));
                    if (levelMode == MODE_ZERO) {
                        targetKind = Integer.parseInt(header);
                    } else if (levelMode != MODE_ONE) {
                        // Mode 2 takes its target kind from the header's first character when that
                        // is a digit, or else draws one at random; the rest of the header is
                        // levelTarget.
                        if (levelMode == MODE_TWO) {
                            random.setSeed(System.currentTimeMillis());
                            char c1 = header.charAt(0);
                            targetKind = Character.isDigit(c1) ? Integer.parseInt(
                                    header.substring(0, 1)) : (Math.abs(random.nextInt()) % tileKinds);
                            levelTarget = Integer.parseInt(
                                    header.substring(1, header.length()));
                        } else if (levelMode == MODE_THREE) {
                            byte data[] = Resource.load(0)[37].data;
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
                                orientation = Cell.VOID;
                                break;
                            }

                            case 36:
                                orientation = Cell.BLOCKER;
                                break;

                            default:
                                orientation = Cell.FILLED;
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

            // Progress is kept in six-character slots, one per page of columns levels. Level 10
            // with 8 columns reads characters 6 to 11, and ";0;0;0" there marks the page as
            // unplayed.
            int offset = bestScore / columns * 6;
            levelUnplayed = progressData.substring(offset, offset + 6).equals(";0;0;0");
            // Picks random cells until it finds a FILLED one, so the playable rows must hold at
            // least one.
            if (panels[colIndex].best != EMPTY) {
                do {
                    cursorColumn = Math.abs(random.nextInt() % boardColumns);
                    cursorRow = Math.abs(random.nextInt() % gridX);
                } while (cells[cursorRow][cursorColumn].state != Cell.FILLED);
                cursorPixelX = cursorColumn * columnWidth + 2;
                cursorPixelY = cursorColumn * columnWidth;
            }
        }
        // Runs on every call in tutorial mode, so sprites 18 to 20 always show kind 0 there.
        if (levelMode == modeNone) {
            sprites[18].kind = 0;
            sprites[19].kind = 0;
            sprites[20].kind = 0;
        }
        // Selects the button for this level on its page; level 11 with 8 columns selects button 3.
        colIndex = bestScore % columns;
        levelDone = false;
        updateSound();
        screenState = 14;
    }

    private void animateMove() {
        boolean finished = false;
        // Sprite altX moves toward the target column or row and altY moves the opposite way, both
        // at animSpeed per frame. Once altX reaches or passes the target, both snap to exact cell
        // positions.
        if (hoverIndex == FLAG_BLOCKED) {
            // Example: with columnWidth 20, targetY 2 and speed 20, a sprite at x 60 moves to 40,
            // and on the next frame it is no longer past 40, so it snaps and the swap finishes.
            if (sprites[altX].x > targetY * columnWidth) {
                sprites[altX].x -= animSpeed;
                sprites[altY].x += animSpeed;
            } else {
                sprites[altX].x = targetY * columnWidth;
                sprites[altY].x = (targetY + 1) * columnWidth;
                finished = true;
            }
        } else if (hoverIndex == FLAG_GOAL) {
            if (sprites[altX].x < targetY * columnWidth) {
                sprites[altX].x += animSpeed;
                sprites[altY].x -= animSpeed;
            } else {
                sprites[altX].x = targetY * columnWidth;
                sprites[altY].x = (targetY - 1) * columnWidth;
                finished = true;
            }
        } else if (hoverIndex == FIRST_INDEX) {
            if (sprites[altX].y > targetX * columnWidth) {
                sprites[altX].y -= animSpeed;
                sprites[altY].y += animSpeed;
            } else {
                sprites[altX].y = targetX * columnWidth;
                sprites[altY].y = (targetX + 1) * columnWidth;
                finished = true;
            }
        } else if (hoverIndex == FLAG_FILLED) {
            if (sprites[altX].y < targetX * columnWidth) {
                sprites[altX].y += animSpeed;
                sprites[altY].y -= animSpeed;
            } else {
                sprites[altX].y = targetX * columnWidth;
                sprites[altY].y = (targetX - 1) * columnWidth;
                finished = true;
            }
        }
        // Only the two cells' sprite indices are exchanged; the sprites already sit at their new
        // positions.
        if (finished) {
            cells[cursorY][cursorX].tileIndex = altY;
            cells[targetX][targetY].tileIndex = altX;
            // buttonHeld is used up here: the selection is cleared and control returns to screen
            // 7. Otherwise control goes on to screen 9.
            if (buttonHeld) {
                clearSelection();
                buttonHeld = false;
                screenState = 7;
            } else {
                screenState = 9;
            }
            moveActive = false;
        }
    }

    private void handleNavigation() {
        updateSound();
        // Up and down both switch between the two button rows, and only onto a button that is not
        // locked. With 8 columns, button 1 goes to 5 and 5 goes back to 1.
        if (modeKind == keyUp || modeKind == keyDown) {
            if (colIndex < columns >> 1) {
                if (panels[colIndex + (columns >> 1)].state != PHASE_A) {
                    panels[colIndex].state = PHASE_B;
                    colIndex += columns >> 1;
                    panels[colIndex].state = PHASE_C;
                }
            } else if (panels[colIndex - (columns >> 1)].state != PHASE_A) {
                panels[colIndex].state = PHASE_B;
                colIndex -= columns >> 1;
                panels[colIndex].state = PHASE_C;
            }
        } else if (modeKind == keyLeft) {
            // At button 0 the scan runs from columns-1 down to 1 and selects the highest open
            // button; nothing moves if none is open.
            if (colIndex == 0) {
                // wrap to the last open button
                int j = columns;
                do {
                    if (--j < 1) {
                        break;
                    }
                    if (panels[j].state == PHASE_B) {
                        colIndex = j;
                        panels[0].state = PHASE_B;
                        panels[colIndex].state = PHASE_C;
                        break;
                    }
                } while (true);
            } else {
                panels[colIndex].state = PHASE_B;
                colIndex--;
                panels[colIndex].state = PHASE_C;
            }
        } else if (modeKind == keyRight) {
            // Right wraps to button 0 from the last button, or when the next button is locked.
            if (colIndex == columns - 1) {
                panels[colIndex].state = PHASE_B;
                colIndex = 0;
                panels[colIndex].state = PHASE_C;
            } else if (panels[colIndex + 1].state == PHASE_A) {
                if (colIndex > 0) {
                    panels[colIndex].state = PHASE_B;
                    colIndex = 0;
                    panels[colIndex].state = PHASE_C;
                }
            } else {
                panels[colIndex].state = PHASE_B;
                colIndex++;
                panels[colIndex].state = PHASE_C;
            }
        } else if (modeKind == keyFire) {
            // Turns page and button into a level number (page 1, button 3 with 8 columns gives
            // 11). Clearing isNew makes startLevel rebuild, and screen 6 comes next.
            bestScore = pageIndex * columns + colIndex;
            elapsed = now;
            isNew = false;
            levelMode = MODE_ZERO;
            screenState = 6;
        } else if (modeKind == keyBack) {
            subState2 = 11;
            screenState = 19;
            canContinue = false;
        }
        // Cleared on every call so a queued action is handled only once.
        modeKind = NO_TILE;
    }

    private void updateFallingTiles() {
        // Runs while the free stack is not empty (count above -1). Once it is empty, tiles stop
        // moving, chainLength is reset for tutorial and mode-0 levels, and control returns to
        // screen 14.
        if (freeTileCount > -1) {
            int row = gridX;
            while (--row >= 0) {
                int col = boardColumns;
                while (--col >= 0) {
                    // A settled tile drops straight down into an empty cell. If it cannot, it
                    // slides diagonally only when the cell beside it in its own row is VOID or
                    // BLOCKER, which lets tiles move around obstacles; left is tried before right.
                    if (cells[row][col].state == Cell.FILLED && row < gridX - 1) {
                        int tile = cells[row][col].tileIndex;
                        if (cells[row + 1][col].state == Cell.EMPTY) {
                            cells[row][col].state = Cell.EMPTY;
                            sprites[tile].motion = Tile.FALL_DOWN;
                            // Rows are scanned bottom-up, so a tile moved into row + 1 is not
                            // animated until the next call.
                            cells[row + 1][col].state = Cell.FALLING;
                            cells[row + 1][col].tileIndex = tile;
                        } else if (col > 0 &&
                                cells[row + 1][col - 1].state == Cell.EMPTY &&
                                (cells[row][col - 1].state == Cell.VOID || cells[row][col - 1].state == Cell.BLOCKER)) {
                            cells[row][col].state = Cell.EMPTY;
                            sprites[tile].motion = Tile.FALL_LEFT;
                            cells[row + 1][col - 1].state = Cell.FALLING;
                            cells[row + 1][col - 1].tileIndex = tile;
                        } else if (col < boardColumns - 1 &&
                                cells[row + 1][col + 1].state == Cell.EMPTY && (cells[row][col + 1].state == Cell.VOID || cells[row][col + 1].state == Cell.BLOCKER)) {
                            cells[row][col].state = Cell.EMPTY;
                            sprites[tile].motion = Tile.FALL_RIGHT;
                            cells[row + 1][col + 1].state = Cell.FALLING;
                            cells[row + 1][col + 1].tileIndex = tile;
                        }
                    }
                    if (cells[row][col].state == Cell.FALLING) {
                        int tile = cells[row][col].tileIndex;
                        // The sprite moves by animSpeed until it reaches its row's pixel height,
                        // then snaps to the cell's exact spot and becomes FILLED again.
                        if (sprites[tile].y < row * columnWidth) {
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
                            sprites[tile].x = col * columnWidth;
                            sprites[tile].y = row * columnWidth;
                            sprites[tile].motion = Tile.RESTING;
                            cells[row][col].state = Cell.FILLED;
                        }
                    }
                    // an empty spawn point above a settled cell takes the next free tile
                    if (cells[row][col].spawnPoint && cells[row][col].state == Cell.EMPTY) {
                        boolean canSpawn = false;
                        if (row < gridX - 1 && (cells[row + 1][col].state == Cell.EMPTY || (cells[row + 1][col].state == Cell.FILLED
                                || cells[row + 1][col].state == Cell.BLOCKER || cells[row + 1][col].state == Cell.VOID) && (col == 0
                                && cells[row + 1][col + 1].state != Cell.FALLING
                                || col == boardColumns - 1 && cells[row + 1][col - 1].state != Cell.FALLING || col != boardColumns - 1
                                && col != 0 && cells[row + 1][col + 1].state != Cell.FALLING && cells[row + 1][col - 1].state != Cell.FALLING))) {
                            canSpawn = true;
                        }
                        if (canSpawn) {
                            // The tile is taken from the top of the free stack and placed directly
                            // in the cell with no fall animation.
                            int tile = freeTiles[freeTileCount];
                            freeTileCount--;
                            cells[row][col].tileIndex = tile;
                            cells[row][col].state = Cell.FILLED;
                            sprites[tile].x = col * columnWidth;
                            sprites[tile].y = row * columnWidth;
                            sprites[tile].motion = Tile.RESTING;
                        }
                    }
                }
            }
            return;
        }
        if (levelMode == modeNone || levelMode == MODE_ZERO) {
            chainLength = 0;
        }
        screenState = 14;
    }
}
