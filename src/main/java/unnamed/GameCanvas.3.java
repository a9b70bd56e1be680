/*
 * Runs a tile-matching game screen as a per-frame state machine. update() is called repeatedly,
 * reads the clock once, then branches on screenState; most states either wait out frameDelay or
 * hand off to a helper that moves the machine on. Before that switch, on play screens, the timed
 * mode drains bonusTotal until it forces state 17, while goal modes watch a deadline, lower a
 * slot's ball and run a hint-message sequence keyed by direction and action. layoutBoard marks
 * bonus slots from six characters of layoutData per level and picks background colours, and
 * updateSound starts or stops a ScreenImage, with canContinue guarding against a repeated start or
 * stop.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements CommandListener {
    private String version = "R_1_0_2";
    private String gameId = "MOLLYWNDRLND";
    private String configKey = "1";
    private String flagThree = "3";
    private MIDlet midlet;
    private RecordStore store;
    private RecordStore bottomPanel;
    private int bestRow;
    /**
     * columns is both the number of bigButtons walked in layoutBoard and the modulus applied to
     * slot numbers and bestRow; innerPad is the per-frame drop of cursorPixelY, and maxTurns
     * reloads animCounter in state 21.
     */
    private int columns = 8, columns2 = 8, cellSize = 20, cursorX2 = 60, cursorY2 = 100, maxTurns = 7, buttonSize = 38, arrowSize = 15, bannerY = 131, barWidth2 = 40, barHeight = 45, innerPad = 4, outerPad = 8, buttonWidth = 95;
    public byte screenState, subState, subState2, direction, action;
    /**
     * These values are stored in direction, not screenState, and select which message and ball
     * frame the hint sequence in update shows.
     */
    public static byte IDLE = 0, MODE_PLAY = 1, MODE_OVER = 2, MODE_WIN = 3;
    public static byte ACTION_NONE = IDLE, ACTION_ONE = 1, ACTION_TWO = 2, ACTION_THREE = 3, ACTION_FOUR = 4, ACTION_SIX = 6;

    private int frameCounter;

    /**
     * mode equals modeNone for the timed game with no goal; the other values choose which counters
     * state 11 compares to decide that the goal is met.
     */
    private static int modeNone = -1, MODE_ZERO = 0, MODE_ONE = 1, MODE_TWO = 2, MODE_THREE = 3;
    private int mode;
    private int PHASE_A = 0, PHASE_B = 1, PHASE_C = 2;

    /**
     * Marks a slot or bonus panel that holds no bonus; layoutBoard resets every slot and panel to
     * it before applying the level data.
     */
    private static int EMPTY = -1;

    /**
     * These equal the slot index r used in layoutBoard, so each panel's state matches the
     * bigButtons state that later clears it.
     */
    private static int MENU_NEW = 0, MENU_CONTINUE = 1, MENU_OPTIONS = 2;

    private int colorCount = 5;
    public GridCell[] sprites;
    public String errorText = "";

    private boolean flipped = false;
    private boolean busy;
    private int colIndex;
    private int boardRows;
    private int screenWidth;
    private int screenHeight;
    private int cursorX, cursorY, targetX, targetY, altX, altY;
    private boolean buttonHeld = false;
    private Random random;
    private LevelLoader animator;
    private int[] bonuses;
    private int freeTop;
    private TextSource frameC;
    private String hintLine, footerText;
    private GridSlot leftPanel, ball, bonusA, bonusB, difficultySelector, backButton;
    private ScreenImage activeEffect;
    private int[] colors;
    private boolean canContinue;
    private long frameStart, now, elapsed, pauseStart, durationTime;
    private int bonusTotal;
    private String[] dotFrames;
    public int dotIndex;
    private int bonusCount, colCount, flashCount, animCounter, cursorPixelY;
    private boolean cascading, isRunning;
    private int[] backgroundColors;
    private long seed;
    private GridSlot[] bigButtons;
    private int lineHeight;

    private String layoutData;
    private String[] creditLines;
    private String copyright, helpFooter;
    private int boxHeight;
    private boolean delayed, animate, allowPenalty, changeSlot;
    private StringBuffer buffer;
    private boolean resultsVisible, isWideDevice;
    private long frameDelay, decayStep;
    private int fillTile;
    private boolean dragging;

    private int idleTicks;

    private int bgColor, bgColor2;

    private int levelIndex;

    private boolean gameOver;

    private int colorIdx;
    private long fadeStart, fadeElapsed;

    /**
     * Indexed by colorIdx, which state 3 advances every 100 ms and wraps back to 0 after the
     * seventh entry.
     */
    private static final int[] GRADIENT_COLORS = {
        0xFFF2F2,
        0xFFE1E1,
        0xFFCCCC,
        0xFFB7B7,
        0xFF9F9F,
        0xFF4F4F,
        0xFF0000,
    };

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
                        // processKeyInput then handles.
                        if (bonusTotal <= 0) {
                            dotIndex = 0;
                            screenState = 17;
                        }
                    }
                }
            } else {
                if (allowPenalty) {
                    // subState 1 marks the deadline as passed, but it is not set while delayed or
                    // once state 11 has set subState 2, so meeting the goal first takes priority.
                    if (!delayed && subState != 2 && now - elapsed > durationTime) {
                        subState = 1;
                    }

                    // The ball drops innerPad pixels per frame until it is within one cellSize of
                    // ball.y, then snaps there; with cellSize 20, innerPad 4 and ball.y 100, it
                    // goes 60, 64, and so on to 80, then jumps to 100.
                    if (bigButtons[colIndex].state != EMPTY && cascading) {
                        if (cursorPixelY < ball.y - cellSize) {
                            cursorPixelY += innerPad;
                        } else {
                            cursorPixelY = ball.y;
                            // The slot's state is the bonus index layoutBoard wrote, so it clears
                            // the matching panel. The slot is then emptied so the drop never fires
                            // twice, and direction and action start the MODE_PLAY message sequence
                            // below.
                            switch (bigButtons[colIndex].state) {
                            case 0:
                                bonusB.state = EMPTY;
                                break;
                            case 1:
                                bonusA.state = EMPTY;
                                break;
                            case 2:
                                difficultySelector.state = EMPTY;
                                break;
                            default:
                                break;
                            }
                            bigButtons[colIndex].state = EMPTY;
                            cascading = false;
                            direction = MODE_PLAY;
                            action = ACTION_SIX;
                        }
                    }
                }

                // gameOver here flags that the message sequence has started: the first frame
                // resets frame offsets and stores the start time in seed. The sequence ends only
                // after more than 10 frames and at least 2000 ms, when it clears direction, action
                // and both text lines.
                if (!busy && direction != IDLE) {
                    if (!gameOver) {
                        frameCounter = 0;
                        leftPanel.frameOffset = 0;
                        bonusA.frameOffset = 0;
                        colorIdx = 0;
                        backButton.frameOffset = 0;
                        gameOver = true;
                        seed = now;
                    }
                    if (colorIdx < 2)
                        backButton.frameOffset = colorIdx * backButton.frameSize;
                    colorIdx++;
                    if (colorIdx > 10 && now - seed > 2000) {
                        colorIdx = 0;
                        direction = IDLE;
                        action = ACTION_NONE;
                        hintLine = "";
                        footerText = "";
                        gameOver = false;
                        ball.frameOffset = 0;
                        backButton.frameOffset = 0;
                        seed = now;
                    }
                    // Text is picked only while hintLine is empty, so a chosen message stays for
                    // the rest of the sequence; the ball frame (2, 3 or 4) follows direction, and
                    // the frameC.pick index follows action.
                    if (hintLine.equals("")) {
                        if (direction == MODE_OVER) {
                            ball.frameOffset = ball.frameSize << 1;
                            // Clearing gameOver makes the next call rerun the reset block,
                            // restarting colorIdx and the 2000 ms timer.
                            gameOver = false;
                            if (action == ACTION_TWO)
                                hintLine = frameC.pick(4);
                            else if (action == ACTION_ONE)
                                hintLine = frameC.pick(3);
                            else if (action == ACTION_THREE)
                                hintLine = frameC.pick(5);
                        } else if (direction == MODE_PLAY) {
                            ball.frameOffset = ball.frameSize * 3;
                            if (action == ACTION_SIX)
                                hintLine = frameC.pick(0);
                        } else if (direction == MODE_WIN) {
                            ball.frameOffset = ball.frameSize << 2;
                            if (action == ACTION_FOUR) {
                                if (isWideDevice) {
                                    hintLine = frameC.pick(1);
                                    footerText = "";
                                } else {
                                    // narrow screens show the last word on a second line
                                    String messageID = frameC.pick(1);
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
                // then 23 when bottomPanel exists and 18 when it does not.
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
                            if (bottomPanel == null) {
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
                // Both cells of the swap are tested. If neither matches, altX and altY trade
                // values and state 8 animates the move back; otherwise the cascade in state 10
                // begins.
                boolean firstMatch = matchAt(cursorX, cursorY, true);
                boolean secondMatch = matchAt(targetX, targetY, true);
                if (!secondMatch && !firstMatch) {
                    buttonHeld = true;
                    int tmp = altY;
                    altY = altX;
                    altX = tmp;
                    screenState = 8;
                } else {
                    screenState = 10;
                    idleTicks = 0;
                    resetSelection();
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
                random.setSeed(System.currentTimeMillis());
                // animator.next gives the indices of cells to refill, and each gets a random value
                // in 0..colorCount-1. With colorCount 5, nextInt() % 5 lies in -4..4, and Math.abs
                // folds it to 0..4.
                bonuses = animator.next();
                animator.reset();
                int r = bonuses.length;
                freeTop = r - 1;
                while (--r >= 0) {
                    sprites[bonuses[r]].value = Math.abs(random.nextInt() % colorCount);
                    sprites[bonuses[r]].state = GridCell.STATE_FALLING;
                    sprites[bonuses[r]].tile = fillTile;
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
                    flipped = false;
                }
                break;
            case 19:
                updateScreen();
                break;
            case 20:
                initScreen();
                screenState = 1;
                break;
            case 21:
                // On entry the board is shuffled and animCounter set to maxTurns. The first timed
                // call decrements it and sets isRunning, and the next call zeroes it. While no
                // swap is found, the state stays 21, and each call shuffles and scans again.
                if (animCounter == 0) {
                    shuffleBoard();
                    animCounter = maxTurns;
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
                        int col = columns2;
                        while (--col >= 0) {
                            if (canSwapAt(row, col)) {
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
                if (!resultsVisible) {
                    // The message is wrapped to the screen width minus 10 and sized to its lines
                    // plus three line heights, leaving an 8 px margin at the bottom.
                    creditLines = wrapText(bottomPanel.get("msg"), screenWidth - 10);
                    boxHeight = (creditLines.length + 3) * lineHeight;
                    startTransition(0, screenHeight - boxHeight - 8, screenWidth,
                            boxHeight - (lineHeight) + 8, 0x463C79);
                    // buffer is shared scratch space, so it is emptied before each string is
                    // built.
                    buffer.setLength(0);
                    copyright = buffer.append(copyright).append(" ")
                            .append(bottomPanel.get("sname")).toString();
                    buffer.setLength(0);
                    helpFooter = buffer.append(helpFooter).append(" ")
                            .append(bottomPanel.get("rname")).toString();
                }
                break;
            case 24:
                // State 24 waits for errorText. On "Upload Successful", the first character of the
                // configKey record becomes '0' and the store is saved under gameId; any non-empty
                // text sets animate. Until then, the dot frame advances every 500 ms and wraps at
                // the end of dotFrames.
                if (errorText.length() > 0) {
                    if (errorText.equals("Upload Successful")) {
                        buffer.setLength(0);
                        buffer.append(store.get(configKey));
                        buffer.setCharAt(0, '0');
                        store.put(configKey, buffer.toString());
                        BaseCanvas.saveData(gameId, store);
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
     * Slots of a level below bestRow / columns are all PHASE_B except slot 0, which is PHASE_C.
     * Otherwise colIndex = bestRow % columns splits them: with columns 8 and bestRow 19 at level
     * 2, slots 0–2 are PHASE_B, slot 3 is PHASE_C and slots 4–7 are PHASE_A.
     */
    private void layoutBoard() {
        int r;

        if (levelIndex < bestRow / this.columns) {
            colIndex = 0;
            r = this.columns;
            while (--r >= 0) {
                bigButtons[r].type = r == 0 ? PHASE_C : PHASE_B;
                bigButtons[r].state = EMPTY;
            }
        } else {
            colIndex = bestRow % this.columns;
            r = this.columns;
            while (--r >= 0) {
                bigButtons[r].type = r < colIndex ? PHASE_B : (r == colIndex ? PHASE_C : PHASE_A);
                bigButtons[r].state = EMPTY;
            }
        }

        bonusB.state = EMPTY;
        bonusA.state = EMPTY;
        difficultySelector.state = EMPTY;
        // each level has six characters: up to three two-digit slot numbers, ';' marks an unused one
        r = levelIndex * 6;
        String layoutInfo;
        // Pairs are read at offsets 0, 2 and 4 for bonus 0, 1 and 2, and ";0;0;0" means no bonus.
        // For "03;012", slot 3 gets bonus 0, the middle pair is skipped, and 12 % 8 puts bonus 2
        // in slot 4.
        if (!(layoutInfo = layoutData.substring(r, r + 6)).equals(";0;0;0")) {
            r = 3;
            while (--r >= 0) {
                String val;
                if ((val = layoutInfo.substring(r * 2, r * 2 + 2)).charAt(0) != ';') {
                    bigButtons[Integer.parseInt(val) % this.columns].state = r;
                    switch (r) {
                        case 0:
                            bonusB.state = MENU_NEW;
                            break;
                        case 1:
                            bonusA.state = MENU_CONTINUE;
                            break;
                        case 2:
                            difficultySelector.state = MENU_OPTIONS;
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
        switch (levelIndex) {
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
     * When flipped is set, an effect is started once and canContinue records that it is playing.
     * When flipped is cleared, a playing effect is stopped and released.
     */
    private void updateSound() {
        if (flipped) {
            if (canContinue) {
                return;
            }

            // The previous effect is stopped before the field is replaced, so two never play at
            // once.
            if (activeEffect != null) {
                activeEffect.stop();
            }

            if (screenState == 19) {
                activeEffect = new ScreenImage(50331651);
            } else {
                if (mode == modeNone) {
                    if (screenState != 5) {
                        activeEffect = new ScreenImage(50331650);
                    }
                } else if (dragging) {
                    // Clearing dragging means this level effect is chosen only once per request.
                    activeEffect = new ScreenImage(colors[levelIndex]);
                    dragging = false;
                }
            }

            activeEffect.play(0);
            canContinue = true;

        } else {
            if (!canContinue) {
                return;
            }

            activeEffect.stop();
            activeEffect = null;
            canContinue = false;
        }
    }
}
