/*
 * Runs a tile-swapping board game screen on a MIDP canvas. Each board cell holds an index into
 * pieces, and each piece carries a colour and a pixel position, so pieces can slide between cells
 * while the cells still say which piece they hold. The key handlers either step through simple
 * screen states or store one pending action code. handleEntry and handleFire read that code and
 * then reset it to NO_KEY. screenState decides what is drawn and which handler applies, and
 * refreshState and resumeState park and restore it through savedState. Progress and a five-entry
 * score table are kept in settings and written with BaseCanvas.save under callKey.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements CommandListener {

	/**
	 * Storage name passed to BaseCanvas.save whenever settings change.
	 */
	private String callKey = "MOLLYWNDRLND";

	/**
	 * Settings key for the score table string: a one-character flag, then five "NNN:score"
	 * entries, all separated by ';'.
	 */
	private String MAXLEVEL = "1";

	/**
	 * Settings key for the highest levelIndex reached, stored as a decimal string by saveBest.
	 */
	private String kutKey = "2";

	private String CONSOLE = "3";

	/**
	 * Settings key whose value pre-fills the name field in showNameForm.
	 */
	private String RECORD = "4";

	private MIDlet midlet;

	private SettingsStore settings;

	private int startLevel;

	private String stringKey;

	/**
	 * Number of levelIndex values per stage; colIndex wraps at this value, so the default 40 items
	 * give 5 stages.
	 */
	private int boardCols = 8;

	private int itemCount = 40;

	private int boardWidth = 8;

	/**
	 * cells must hold at least boardSize * boardSize entries, because resetCells walks all of
	 * them.
	 */
	private int boardSize = 8;

	private int tileSize = 20;

	private int minDelay = 20;

	private int boxHeight = 60;

	private int delayMs = 100;

	private int margin = 7;

	private int boardOffset = 38;

	private int boardWidth2 = 131;

	private int boardRowHeight = 32;

	private int barHeight = 40;

	/**
	 * Current screen state; it selects the drawing path and which key handling applies.
	 */
	public byte screenState;

	/**
	 * Screen state parked by refreshState; resumeState restores it and then sets this to -1.
	 */
	public byte savedState;

	public byte levelResult;

	public byte menuState;

	public static byte STATE_LOSE = 3;

	public byte effectId;

	public static byte DIR_RIGHT = 4;

	public byte effectType;

	private static int NO_INDEX = -1;

	private static int FIRST_INDEX = 0;

	private int lastSlot;

	private int NO_MOVEMENT = -1;

	private int MOVE_UP = 0;

	private int MOVE_DOWN = 1;

	private int MOVE_LEFT = 2;

	private int MOVE_RIGHT = 3;

	private int NO_KEY = -1;

	private int KEY_LEFT = 0;

	private int KEY_RIGHT = 1;

	private int KEY_UP = 2;

	private int KEY_DOWN = 3;

	private int KEY_FIRE = 4;

	private int KEY_BACK = 5;

	private int colorCount = 5;

	private int pendingDir = -1;

	/**
	 * Board grid in row-major order (index = row * boardWidth + col); pieceIndex points into
	 * pieces.
	 */
	public Cell[] cells;

	public Piece[] pieces;

	public String message = "";

	/**
	 * One pending KEY_* code, or NO_KEY once a handler has used it.
	 */
	private int action;

	private boolean moving = false;

	private boolean active = false;

	private boolean paused;

	private int boardLeft;

	private int levelIndex;

	private int colIndex;

	private int boardRows;

	private int screenWidth;

	private int cursorCol;

	private int cursorRow;

	private int targetCol;

	private int targetRow;

	private int movingPiece;

	private int otherPiece;

	private boolean swapBack = false;

	private int pushStep = startShots;

	private Random random;

	private Image iconImage;

	private Image[] frameImages;

	private Image backBuffer;

	private Menu animator2;

	private boolean menuOpen;

	private boolean imagesLoaded;

	private long now;

	private long elapsedA;

	private long elapsedB;

	public int dotIndex = 0;

	private int score;

	private int elapsed;

	private int levelRow;

	private int lineHeight;

	private String helpLabel;

	private String hintText;

	private String caption;

	private int cursorLetter = 0;

	private String highScoreList;

	private boolean firstRun;

	private boolean editable;

	private boolean confirmed;

	private boolean blink;

	private boolean hasLoop;

	private boolean finished;

	/**
	 * The three letters of a score-table name, edited one at a time at cursorLetter.
	 */
	private char[] nameChars;

	private TextField nameField;

	private StringBuffer textBuffer;

	private boolean hasStarted = false;

	private boolean completed;

	private boolean failed;

	private boolean firstPaint = false;

	private int pieceIndex;

	private int stage;

	private boolean flagged;

	private int colorIndex = 0;

	/**
	 * Redraws the board into backBuffer, with a 3-pixel border on every side. Cell tiles are drawn
	 * at their grid position. Pieces are drawn at their own x and y, so a piece that animateSwap
	 * is moving appears mid-slide. When screenState is 7 every cell is skipped, and when it is 21
	 * only the pieces are left out.
	 */
	private void drawBoard() {
		Graphics g;
		(g = backBuffer.getGraphics()).setClip(0, 0, (tileSize * boardWidth + 6), (tileSize * boardRows + 6));
		g.setColor(0);
		g.fillRect(0, 0, (tileSize * boardWidth + 6), (tileSize * boardRows + 6));
		int i = boardRows * boardWidth;
		while (--i >= 0) {
			if ((cells[i].type != Cell.EMPTY && screenState != 7)) {
				int j = i % boardWidth * tileSize + 3, k = i / boardWidth * tileSize + 3;
				drawTile(g, iconImage, j, k, cells[i].imageX, 0, tileSize, tileSize);
				pieceIndex = cells[i].pieceIndex;
				g.drawRect(j, k, tileSize, tileSize);
				if (screenState != 21 && pieces[pieceIndex].state != Piece.REMOVED) {
					drawTile(g, frameImages[pieces[pieceIndex].color],
							pieces[pieceIndex].x + 3,
							pieces[pieceIndex].y + 3, 0, 0, tileSize, tileSize);
				}
			}
		}
	}

	/**
	 * Anchor 20 is TOP|LEFT, so x and y give the top-left corner of the copied region, and
	 * transform 0 draws it unrotated.
	 */
	private static void drawTile(Graphics g, Image image, int x, int y, int regionX, int regionY, int width, int height) {
		g.drawRegion(image, regionX, regionY, width, height, 0, x, y, 20);
	}

	/**
	 * Turns palette indices into ARGB pixels. Each index, an unsigned byte, picks an RGB triplet at
	 * indices[i] * 3 in colors, and the constant adds full alpha. Every pixel of palette colour
	 * transparentIndex is set to 0, which is fully transparent.
	 */
	private static void fillPalette(int[] pixels, byte[] indices, byte[] colors, int transparentIndex) {
		int i = indices.length;
		while (--i >= 0) {
			int j = (indices[i] & 0xFF) * 3;
			if ((indices[i] & 0xFF) == transparentIndex) {
				pixels[i] = 0;
				continue;
			}
			pixels[i] = -16777216 + ((colors[j] & 0xFF) << 16) + ((colors[j + 1] & 0xFF) << 8) + (colors[j + 2] & 0xFF);
		}
	}

	/**
	 * pixels must hold at least width * height entries, since drawRGB reads it with scanlength
	 * width. Alpha is processed only when a transparent index is given, meaning transparentIndex
	 * >= 0.
	 */
	private void drawPalette(Graphics g, int[] pixels, byte[] indices, byte[] colors, int transparentIndex, int x, int y,
			int width, int height) {
		fillPalette(pixels, indices, colors, transparentIndex);
		g.drawRGB(pixels, 0, width, x, y, width, height, (transparentIndex >= 0));
	}

	/**
	 * Draws the text eight times in outlineColor, offset by one pixel in every direction, then
	 * once in fillColor on top. Anchor 1|16 centres the text horizontally from the top, and 4|16
	 * anchors it top-left.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor,
			boolean centered) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, (centered ? 1 : 4) | 16);
		g.drawString(text, x + 1, y, (centered ? 1 : 4) | 16);
		g.drawString(text, x, y - 1, (centered ? 1 : 4) | 16);
		g.drawString(text, x, y + 1, (centered ? 1 : 4) | 16);
		g.drawString(text, x - 1, y - 1, (centered ? 1 : 4) | 16);
		g.drawString(text, x - 1, y + 1, (centered ? 1 : 4) | 16);
		g.drawString(text, x + 1, y - 1, (centered ? 1 : 4) | 16);
		g.drawString(text, x + 1, y + 1, (centered ? 1 : 4) | 16);
		g.setColor(fillColor);
		g.drawString(text, x, y, (centered ? 1 : 4) | 16);
	}

	/**
	 * Parks the current state. When already in state 19 with menuState 13 it does nothing. In
	 * state 6 it records that state and closes the animator if one is active. Any state above 0
	 * that is not one of the listed exceptions is replaced by menu state 19/13, with its row,
	 * timer and flags reset.
	 */
	public final void refreshState() {
		if (screenState == 19 && menuState == 13) {
			return;
		}
		if (screenState == 6) {
			savedState = 6;
			if (active) {
				menuOpen = false;
				animator2.close();
				animator2 = null;
			}
			return;
		}
		if (savedState != screenState) {
			savedState = screenState;
		}
		if ((((((((((screenState > 0) && (screenState != 19)) && (screenState != 15)) && (screenState != 4))
				&& (screenState != 1)) && (screenState != 2)) && (screenState != 3)) && (screenState != 18))
				&& (screenState != 24)) && (screenState != 5)) {
			screenState = 19;
			menuState = 13;
			levelRow = 0;
			elapsedB = now;
			flagged = false;
			elapsed = 0;
			hasLoop = true;
			menuOpen = false;
			updateAnimator();
		}
	}

	/**
	 * Undoes refreshState: it restores the parked state and sets firstPaint so the next frame
	 * redraws fully.
	 */
	private void resumeState() {
		screenState = savedState;
		savedState = -1;
		hasLoop = false;
		menuOpen = false;
		firstPaint = true;
		updateAnimator();
	}

	/**
	 * In the game and menu states it stores a directional, fire or back action, using either the
	 * tested keyState bit or the matching digit key ('2', '4', '6', '8', '5', '#'). In state 7 it
	 * does this only while no action is pending, so a pending action is not overwritten. In the
	 * other states, fire only moves 1 to 2 to 3 to 18, moves 4 to 19, and moves 24 to the menu
	 * once finished is set.
	 */
	public final void handleKey(int keyCode) {
		int keyStates = super.input.keyStates;
		if (((screenState == 7) && (action == NO_KEY)) || (screenState == 19) || (screenState == 15)
				|| (screenState == 16) || (screenState == 5) || (screenState == 17)) {
			if (keyCode == 35) {
				// In state 16, '#' counts only once levelIndex has reached the last item (39 when
				// itemCount is 40); before that the key is ignored.
				if ((screenState != 16) || (levelIndex >= (itemCount - 1))) {
					if (hasStarted) {
						hasStarted = false;
						completed = false;
						failed = false;
						paused = false;
					}
					action = KEY_BACK;
					return;
				}
			} else {
				if (((keyStates & 2) != 0) || (keyCode == 50)) {
					action = KEY_UP;
					return;
				}
				if (((keyStates & 4) != 0) || (keyCode == 52)) {
					action = KEY_LEFT;
					return;
				}
				if (((keyStates & 0x20) != 0) || (keyCode == 54)) {
					action = KEY_RIGHT;
					return;
				}
				if (((keyStates & 0x40) != 0) || (keyCode == 56)) {
					action = KEY_DOWN;
					return;
				}
				if (((keyStates & 256) == 0) && (keyCode != 53)) {
					if (menuState == 4 && keyCode == 48) {
						screenState = 22;
						return;
					}
				} else {
					// While hasStarted is set, fire clears it and marks the attempt as failed.
					// Only state 15 then goes on to record a fire action.
					if (!hasStarted) {
						action = KEY_FIRE;
						return;
					}
					hasStarted = false;
					failed = true;
					completed = false;
					if (screenState == 15) {
						action = KEY_FIRE;
						return;
					}
				}
			}
		} else if (((keyStates & 256) != 0) || (keyCode == 53)) {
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
			if (screenState == 4) {
				screenState = 19;
				return;
			}
			if (screenState == 24 && finished) {
				screenState = 19;
				menuState = 0;
				levelRow = 0;
				finished = false;
				message = "";
			}
		}
	}

	public final ScreenInfo createLayout() {
		return (new ScreenInfo(this));
	}

	/**
	 * Menu 19/7 takes up and down on key release as well, using the same bit-or-digit test as
	 * handleKey.
	 */
	public final void handleKeyRelease(int keyCode) {
		if (((screenState == 19) && (menuState == 7))) {
			int keyStates;
			if ((((keyStates = super.input.keyStates) & 2) == 0) && (keyCode != 50)) {
				if (((keyStates & 0x40) == 0) && (keyCode != 56)) {
					return;
				}
				action = KEY_DOWN;
			} else {
				action = KEY_UP;
			}
		}
	}

	/**
	 * Row-major cells below boardRows * boardWidth are reset to NORMAL and mapped to the piece
	 * with the same index. Every cell after that becomes EMPTY; for example, with 8 columns and 6
	 * rows, cells 48 to 63 are EMPTY. All cells have checked cleared.
	 */
	private void resetCells() {
		int i = boardSize * boardSize;
		while (--i >= 0) {
			if (i < boardRows * boardWidth) {
				cells[i].pieceIndex = i;
				cells[i].type = Cell.NORMAL;
				cells[i].imageX = 0;
				cells[i].visible = true;
			} else {
				cells[i].type = Cell.EMPTY;
			}
			cells[i].checked = false;
		}
	}

	/**
	 * -1 marks "no piece or target"; pendingDir goes back to NO_MOVEMENT.
	 */
	private void clearSelection() {
		movingPiece = -1;
		otherPiece = -1;
		targetCol = -1;
		targetRow = -1;
		pendingDir = NO_MOVEMENT;
	}

	/**
	 * Gives every NORMAL cell's piece a random colour out of colorCount. It walks from the last
	 * cell back to the first, so the two cells to the right and the two cells below already have
	 * their colours. A colour is rejected if it equals both right neighbours or both lower
	 * neighbours. Neighbours that are missing count as -1, so they never match.
	 */
	private void assignTiles() {
		if (screenState != 6) {
			if (lastSlot != NO_INDEX) {
				effectId = STATE_LOSE;
				effectType = DIR_RIGHT;
			}
		}
		int i = boardRows * boardWidth;
		while (--i >= 0) {
			int j = i % boardWidth;
			int k = i / boardWidth;
			if (cells[i].type == Cell.NORMAL) {
				int l, m;
				if ((((j < (boardWidth - 2)) && (cells[i + 1].type != Cell.EMPTY)) && (cells[i + 2].type != Cell.EMPTY))) {
					l = pieces[cells[i + 1].pieceIndex].color;
					m = pieces[cells[i + 2].pieceIndex].color;
				} else {
					l = -1;
					m = -1;
				}
				int n = m;
				int i1, i2;
				if ((((k < (boardRows - 2)) && (cells[i + boardWidth].type != Cell.EMPTY))
						&& (cells[i + (boardWidth << 1)].type != Cell.EMPTY))) {
					i1 = pieces[cells[i + boardWidth].pieceIndex].color;
					i2 = pieces[cells[i + (boardWidth << 1)].pieceIndex].color;
				} else {
					i1 = -1;
					i2 = -1;
				}
				int i3 = i2;
				int i4;
				// pick a colour that does not complete a row or column of three
				while (((((i4 = Math.abs(random.nextInt()) % colorCount) == l) && (i4 == n))
						|| ((i4 == i1) && (i4 == i3)))) {
				}
				// Colours go on the piece, not the cell, because a swap moves piece indices
				// between cells.
				pieces[cells[i].pieceIndex].color = i4;
			}
		}
	}

	/**
	 * Called once per frame. It moves the two pieces pushStep pixels toward each other along
	 * pendingDir. When the moving piece reaches or passes the target pixel, both pieces are
	 * snapped exactly one tile apart, so any overshoot is removed. For example, with tileSize 20
	 * and targetCol 2, the moving piece stops at x = 40 and the other piece at x = 60.
	 */
	private void animateSwap() {
		int i = 0;
		if (pendingDir == MOVE_LEFT) {
			int j = targetCol * tileSize;
			if (pieces[movingPiece].x > j) {
				pieces[movingPiece].x -= pushStep;
				pieces[otherPiece].x += pushStep;
			} else {
				pieces[movingPiece].x = j;
				pieces[otherPiece].x = j + tileSize;
				i = 1;
			}
		} else if (pendingDir == MOVE_RIGHT) {
			int k = targetCol * tileSize;
			if (pieces[movingPiece].x < k) {
				pieces[movingPiece].x += pushStep;
				pieces[otherPiece].x -= pushStep;
			} else {
				pieces[movingPiece].x = k;
				pieces[otherPiece].x = k - tileSize;
				i = 1;
			}
		} else if (pendingDir == MOVE_UP) {
			int l = targetRow * tileSize;
			if (pieces[movingPiece].y > l) {
				pieces[movingPiece].y -= pushStep;
				pieces[otherPiece].y += pushStep;
			} else {
				pieces[movingPiece].y = l;
				pieces[otherPiece].y = l + tileSize;
				i = 1;
			}
		} else if (pendingDir == MOVE_DOWN) {
			int i1 = targetRow * tileSize;
			if (pieces[movingPiece].y < i1) {
				pieces[movingPiece].y += pushStep;
				pieces[otherPiece].y -= pushStep;
			} else {
				pieces[movingPiece].y = i1;
				pieces[otherPiece].y = i1 - tileSize;
				i = 1;
			}
		}
		// The cell indices are swapped only after the slide ends, so drawBoard keeps using the old
		// cells during the animation. swapBack ends in state 7 with no selection; otherwise the
		// game goes on to state 9.
		if (i != 0) {
			cells[cursorRow * boardWidth + cursorCol].pieceIndex = otherPiece;
			cells[targetRow * boardWidth + targetCol].pieceIndex = movingPiece;
			if (swapBack) {
				clearSelection();
				swapBack = false;
				screenState = 7;
			} else {
				screenState = 9;
			}
			moving = false;
		}
	}

	/**
	 * Uses the action stored by handleKey to edit a three-letter name for the score table. On the
	 * first call it only checks whether score qualifies, meaning it is above 0 and at least the
	 * score after the last ':' in the table. That is the fifth and lowest entry, because the table
	 * is ordered best first.
	 */
	private void handleEntry() {
		if (firstRun) {
			firstRun = false;
			String record = settings.get(MAXLEVEL);
			editable = ((score > 0)
					&& (score >= Integer.parseInt(record.substring(record.lastIndexOf(':') + 1))));
		} else if (action == KEY_UP) {
			if (editable) {
				// Up steps the letter A to Z then to space and back to A; down goes the other way.
				// Left and right wrap the cursor over positions 0 to 2.
				if (nameChars[cursorLetter] == ' ') {
					nameChars[cursorLetter] = 'A';
				} else if (nameChars[cursorLetter] < 'Z') {
					nameChars[cursorLetter]++;
				} else {
					nameChars[cursorLetter] = ' ';
				}
			} else if (confirmed) {
				blink = !(blink);
			}
		} else if (action == KEY_DOWN) {
			if (editable) {
				if (nameChars[cursorLetter] == ' ') {
					nameChars[cursorLetter] = 'Z';
				} else if (nameChars[cursorLetter] > 'A') {
					nameChars[cursorLetter]--;
				} else {
					nameChars[cursorLetter] = ' ';
				}
			} else if (confirmed) {
				blink = !(blink);
			}
		} else if (action == KEY_LEFT) {
			if (editable) {
				if (cursorLetter == 0) {
					cursorLetter = 2;
				} else {
					cursorLetter--;
				}
			}
		} else if (action == KEY_RIGHT) {
			if (editable) {
				if (cursorLetter == 2) {
					cursorLetter = 0;
				} else {
					cursorLetter++;
				}
			}
		} else if (action == KEY_FIRE) {
			if (editable) {
				editable = false;
				int i;
				String s = settings.get(MAXLEVEL);
				// the last five ';'-separated entries form the score table, best first
				String[] records = new String[5];
				i = records.length;
				while (--i >= 0) {
					int j = s.lastIndexOf(';');
					records[i] = s.substring(j + 1);
					s = s.substring(0, j);
				}
				textBuffer.setLength(0);
				// A new best score gets flag 1, goes first, and pushes the fifth entry out.
				if (score >= Integer.parseInt(records[0].substring(4))) {
					confirmed = true;
					blink = true;
					textBuffer.append(1).append(";").append(nameChars[0]).append(nameChars[1]).append(nameChars[2])
							.append(":")
							.append(score).append(";").append(records[0]).append(";").append(records[1]).append(";")
							.append(records[2]).append(";").append(records[3]);
				} else {
					// Otherwise the score goes in front of the first entry it equals or beats, and
					// the later entries shift down one place. For example, with scores
					// 500,400,300,200,100 and a score of 350, the result is
					// 0;500;400;NNN:350;300;200.
					textBuffer.append(0).append(";").append(records[0]);
					boolean flag = true;
					int current = 1;
					i = 1;
					while (i < 5) {
						textBuffer.append(";");
						if (((flag) && (score >= Integer.parseInt(records[current].substring(4))))) {
							textBuffer.append(nameChars[0]).append(nameChars[1]).append(nameChars[2]).append(":")
									.append(score);
							flag = false;
						} else {
							textBuffer.append(records[current]);
							current++;
						}
						i++;
					}
					screenState = 19;
					menuState = 4;
				}
				highScoreList = textBuffer.toString();
				settings.put(MAXLEVEL, textBuffer.toString());
				BaseCanvas.save(callKey, settings);
			} else if ((confirmed) && (blink)) {
				screenState = 22;
			} else {
				screenState = 19;
				menuState = 4;
			}
		}
		action = NO_KEY;
	}

	/**
	 * Builds a form with captions from a TextBundle: the top name and score, cut from the table
	 * string, plus a name field pre-filled from RECORD. Two commands are taken from hintText and
	 * helpLabel after their first two characters. Events go to this object's CommandListener, and
	 * an IOException only prints its stack trace.
	 */
	private void showNameForm() {
		try {
			TextBundle bundle;
			(bundle = new TextBundle()).load(16777226);
			Form form = new Form(bundle.get(0));
			String records = settings.get(MAXLEVEL);
			String lastInput = settings.get(RECORD);
			nameField = new TextField(bundle.get(2), lastInput, 15, 3);
			// The top entry lies between the flag's ';' and the next ';'. Index 2 to 5 holds its
			// three letters, and everything after index 6 is its score.
			String topEntry = records.substring(0, records.indexOf(";", 2));
			form.append(new StringItem(bundle.get(6), topEntry.substring(2, 5)));
			form.append(new StringItem(caption, topEntry.substring(6)));
			form.append(nameField);
			((Displayable) form).addCommand(new Command(hintText.substring(2), 4, 1));
			((Displayable) form).addCommand(new Command(helpLabel.substring(2), 4, 1));
			((Displayable) form).setCommandListener(this);
			show(form);
			dotIndex = 0;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Uses the stored fire or back action to leave a finished level. In state 15, levelResult 1
	 * restarts through state 6 with lastSlot reset, and levelResult 2 moves to the next column, or
	 * to state 16 after the last column. Fire in other states moves to the next stage while
	 * levelIndex and stage stay below their limits (39 and 4 with the defaults). Back always ends
	 * in state 5 with levelRow set to stage.
	 */
	private void handleFire() {
		if (action == KEY_FIRE) {
			if (screenState == 15) {
				paused = false;
				if (levelResult == 1) {
					elapsedA = now;
					imagesLoaded = false;
					lastSlot = FIRST_INDEX;
					screenState = 6;
					if (active) {
						menuOpen = false;
					}
				} else if (levelResult == 2) {
					if (colIndex == (boardCols - 1)) {
						screenState = 16;
						if (active) {
							animator2.close();
							menuOpen = false;
						}
						levelResult = 0;
					} else {
						colIndex++;
						levelIndex++;
						saveBest();
						startTransition(0, boardLeft, screenWidth, lineHeight * 6, 4603001);
						if (active) {
							menuOpen = false;
						}
						screenState = 6;
					}
				}
			} else if ((levelIndex >= (itemCount - 1))) {
				levelRow = 0;
				screenState = 19;
			} else if ((stage < ((itemCount / boardCols) - 1))) {
				stage++;
				if (active) {
					menuOpen = false;
					firstPaint = true;
					updateAnimator();
				}
				levelIndex++;
				colIndex = 0;
				saveBest();
				layoutSlots();
				screenState = 6;
			}
		} else if (action == KEY_BACK) {
			paused = false;
			if (screenState == 15) {
				if (levelResult == 2) {
					if ((colIndex == (boardCols - 1))) {
						stage++;
						colIndex = 0;
					} else {
						colIndex++;
					}
					levelIndex++;
					saveBest();
				}
			} else if ((levelIndex < (itemCount - 1)) && (stage < ((itemCount / boardCols) - 1))) {
				stage++;
				colIndex = 0;
				levelIndex++;
				saveBest();
			}
			screenState = 5;
			levelRow = stage;
			layoutSlots();
		}
		action = NO_KEY;
	}

	/**
	 * Progress only grows: the store is written only when levelIndex passes the saved startLevel
	 * and startLevel is still below itemCount.
	 */
	private void saveBest() {
		if (((startLevel < itemCount) && (levelIndex > startLevel))) {
			startLevel = levelIndex;
			textBuffer.setLength(0);
			settings.put(kutKey, textBuffer.append(startLevel).toString());
			BaseCanvas.save(callKey, settings);
		}
	}

}
