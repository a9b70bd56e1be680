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
package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas implements CommandListener {

	/**
	 * gameId names the record store that updateCascade hands to BaseCanvas.saveStore.
	 */
	private String version = "R_1_0_2";
	private String gameId = "MOLLYWNDRLND";
	/**
	 * configKey is the key uploadScore reads the player record from; flagThree is the key
	 * layoutData is saved under.
	 */
	private String configKey = "1";
	private String flagThree = "3";
	private MIDlet midlet;
	private AppCore store;
	private String codeString;
	private int columns = 8;
	private int bonusThreshold = 40;
	/**
	 * columns2 and boardRows bound every board loop, so cells must be at least boardRows by
	 * columns2.
	 */
	private int columns2 = 8;
	/**
	 * Each call to updateCascade moves a falling tile down by this many pixels.
	 */
	private int cellSize = 20;
	private int cursorX2 = 60;
	private int cursorY2 = 100;
	private int arrowSize = 15;
	private int buttonWidth = 95;
	public byte screenState;
	public static byte MODE_OVER = 2;
	public byte direction;
	public static byte ACTION_ONE = 1;
	public static byte ACTION_TWO = 2;
	public static byte ACTION_THREE = 3;
	public byte action;
	private int frameCounter;
	private static int modeNone = -1;
	private static int MODE_ZERO = 0;
	private static int MODE_ONE = 1;
	private static int MODE_TWO = 2;
	private static int MODE_THREE = 3;
	private int mode;
	/**
	 * Passed to scrollBy once for each direction that forms a run of three or more; penaltyDelay
	 * is passed once for each row or column effect that fires.
	 */
	private int highlightDelay = 15;
	private int penaltyDelay = 30;
	/**
	 * Compared with bigButtons[colIndex].value in updateCascade.
	 */
	private static int EMPTY = -1;
	public Cell[][] cells;
	public Tile[] sprites;
	private NetworkRequest overlay;
	private int bestScore;
	private int colIndex;
	private int boardRows;
	private int animSpeed = 5;
	private Board animator;
	private long now;
	private long elapsed;
	private long pauseStart;
	private long durationTime;
	/**
	 * bonusTotal only grows while mode is modeNone and is clamped to bonusCap; bonusMultiplier is
	 * the step, tripled when a row or column effect fires.
	 */
	private int bonusTotal;
	private int bonusMultiplier;
	private int bonusCap;
	private int bonusCount;
	private int colCount;
	private int comboCount;
	private int comboCount2;
	private int flashCount;
	private int cursorColumn;
	private int cursorRow;
	/**
	 * Keeps the layoutData update in updateCascade to one run: it is set before the save and never
	 * cleared in this code.
	 */
	private boolean cascading;
	private BigButton[] bigButtons;
	/**
	 * Holds two-character entries; updateCascade overwrites the entry that matches bestScore with
	 * ";0".
	 */
	private String layoutData;
	/**
	 * Set by checkBoard the first time the board settles with a move available.
	 */
	private boolean allowPenalty;
	private TextField codeField;
	/**
	 * Shared scratch buffer; each user resets its length before appending.
	 */
	private StringBuffer buffer;
	/**
	 * Value given to every refilled tile in updateCascade.
	 */
	private int fillTile;
	private int idleTicks;
	private int comboTicks;

	// Refills cleared tiles and moves falling tiles down; once every tile has settled,
	// the combo is booked and the screen state moves on.
	private void updateCascade() {
		// Cleared by any tile still falling, so the combo is booked only on the call after the
		// last tile lands.
		boolean allSettled = true;
		for (int rowIndex = boardRows; --rowIndex >= 0;) {
			for (int colIndexBoard = columns2; --colIndexBoard >= 0;) {
				// Only tiles that matchAt put into PHASE_CLEARING are refilled; they move straight
				// to PHASE_MARKED, which the falling step below animates.
				if (cells[rowIndex][colIndexBoard].state != Cell.EMPTY && sprites[cells[rowIndex][colIndexBoard].tile].phase == Tile.PHASE_CLEARING) {
					sprites[cells[rowIndex][colIndexBoard].tile].phase = Tile.PHASE_MARKED;
					sprites[cells[rowIndex][colIndexBoard].tile].value = fillTile;
					// In MODE_TWO, each cleared tile whose type equals flashCount passes 1 to
					// scrollBy.
					if (mode == MODE_TWO && sprites[cells[rowIndex][colIndexBoard].tile].type == flashCount) {
						scrollBy(1);
					}

					// Fires at most once, when the refilled cell is the one at cursorRow and
					// cursorColumn and the selected big button holds a value.
					if (allowPenalty && mode != modeNone && bigButtons[colIndex].value != EMPTY && !cascading && rowIndex == cursorRow && colIndexBoard == cursorColumn) {
						cascading = true;
						buffer.setLength(0);
						// Pads bestScore to two digits so the search key matches the entry width:
						// 7 becomes "07", while 12 stays "12".
						if (bestScore < 10) {
							buffer.append(0);
						}

						buffer.append(bestScore);
						int index = layoutData.indexOf(buffer.toString());
						buffer.setLength(0);
						buffer.append(layoutData);
						// Overwrites both characters of the found entry, so "07" becomes ";0",
						// before the string is saved and the store persisted.
						buffer.setCharAt(index, ';');
						buffer.setCharAt(index + 1, '0');
						layoutData = buffer.toString();
						store.save(flagThree, layoutData);
						BaseCanvas.saveStore(gameId, store);
					}

					// Every refilled tile is handed to the animator, whether or not the layout
					// step above ran.
					animator.animate(cells[rowIndex][colIndexBoard].tile);
				}

				// Only marked tiles whose cell is flagged as falling move; with allowPenalty false
				// nothing here runs, so the board counts as settled at once.
				if (allowPenalty && cells[rowIndex][colIndexBoard].falling && sprites[cells[rowIndex][colIndexBoard].tile].phase == Tile.PHASE_MARKED) {
					// The offset grows by cellSize each call until it reaches (Cell.FRAMES - 1) *
					// cellSize; with cellSize 20 that takes FRAMES - 1 calls starting from 0.
					if (cells[rowIndex][colIndexBoard].offset < (Cell.FRAMES - 1) * cellSize) {
						cells[rowIndex][colIndexBoard].offset += cellSize;
					} else {
						// A landed tile goes back to PHASE_IDLE so that later matchAt calls treat
						// it as an ordinary tile again.
						cells[rowIndex][colIndexBoard].falling = false;
						sprites[cells[rowIndex][colIndexBoard].tile].phase = Tile.PHASE_IDLE;
						if (mode == MODE_ONE) {
							scrollBy(1);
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
						direction = MODE_OVER;
						switch (comboCount) {
							case 2:
								action = ACTION_ONE;
								break;
							case 3:
								action = ACTION_TWO;
								break;
							default:
								action = ACTION_THREE;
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
			for (int colIdx = columns2; --colIdx >= 0;) {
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
			for (int colIdx = columns2; --colIdx >= 0;) {
				if (canSwapAt(rowIndex, colIdx)) {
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
					if (x + distance < columns2 && cells[y][x + distance].state != Cell.EMPTY && sprites[cells[y][x + distance].tile].type == targetType) {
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
							int column = columns2;

							while (--column >= 0) {
								if (cells[y][column].state != Cell.EMPTY) {
									// SPECIAL cells hit by an effect are not cleared; they turn
									// NORMAL once allowPenalty is set and pass 1 to scrollBy.
									if (cells[y][column].state == Cell.SPECIAL) {
										if (allowPenalty) {
											cells[y][column].state = Cell.NORMAL;
										}

										scrollBy(1);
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
								scrollBy(penaltyDelay);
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

										scrollBy(1);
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
								scrollBy(penaltyDelay);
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

								scrollBy(1);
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
								index = columns2;

								while (--index >= 0) {
									if (cells[y][index].state != Cell.EMPTY) {
										if (cells[y][index].state == Cell.SPECIAL) {
											if (allowPenalty) {
												cells[y][index].state = Cell.NORMAL;
											}

											scrollBy(1);
										} else if ((effect = sprites[cells[y][index].tile].effect) != Tile.EFFECT_COLUMN && effect != Tile.EFFECT_BLAST) {
											cells[y][index].state = Cell.CLEARED;
											sprites[cells[y][index].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									scrollBy(penaltyDelay);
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

											scrollBy(1);
										} else if ((effect = sprites[cells[index][start + offset].tile].effect) != Tile.EFFECT_ROW && effect != Tile.EFFECT_BLAST) {
											cells[index][start + offset].state = Cell.CLEARED;
											sprites[cells[index][start + offset].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									scrollBy(penaltyDelay);
									if (mode == modeNone && bonusTotal < bonusCap) {
										bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
									}
								}
							}

							if (mode == MODE_THREE && cells[y][start + offset].state == Cell.SPECIAL) {
								if (allowPenalty) {
									cells[y][start + offset].state = Cell.NORMAL;
								}

								scrollBy(1);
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
							int column = columns2;

							while (--column >= 0) {
								if (cells[start + offset][column].state != Cell.EMPTY) {
									if (cells[start + offset][column].state == Cell.SPECIAL) {
										if (allowPenalty) {
											cells[start + offset][column].state = Cell.NORMAL;
										}

										scrollBy(1);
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
								scrollBy(penaltyDelay);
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

										scrollBy(1);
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
								scrollBy(penaltyDelay);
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

								scrollBy(1);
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
								index = columns2;

								while (--index >= 0) {
									if (cells[start + offset][index].state != Cell.EMPTY) {
										if (cells[start + offset][index].state == Cell.SPECIAL) {
											if (allowPenalty) {
												cells[start + offset][index].state = Cell.NORMAL;
											}

											scrollBy(1);
										} else if ((effect = sprites[cells[start + offset][index].tile].effect) != Tile.EFFECT_COLUMN && effect != Tile.EFFECT_BLAST) {
											cells[start + offset][index].state = Cell.CLEARED;
											sprites[cells[start + offset][index].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									scrollBy(penaltyDelay);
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

											scrollBy(1);
										} else if ((effect = sprites[cells[index][x].tile].effect) != Tile.EFFECT_ROW && effect != Tile.EFFECT_BLAST) {
											cells[index][x].state = Cell.CLEARED;
											sprites[cells[index][x].tile].phase = Tile.PHASE_CLEARING;
										}
									}
								}

								if (mode == modeNone || mode == MODE_ZERO) {
									scrollBy(penaltyDelay);
									if (mode == modeNone && bonusTotal < bonusCap) {
										bonusTotal = bonusTotal + bonusMultiplier * 3 > bonusCap ? bonusCap : bonusTotal + bonusMultiplier * 3;
									}
								}
							}

							if (mode == MODE_THREE && cells[start + offset][x].state == Cell.SPECIAL) {
								if (allowPenalty) {
									cells[start + offset][x].state = Cell.NORMAL;
								}

								scrollBy(1);
							} else {
								cells[start + offset][x].state = Cell.CLEARED;
								sprites[cells[start + offset][x].tile].phase = Tile.PHASE_CLEARING;
							}
						}
					}
				}

				// Each direction with a run of three or more passes highlightDelay to scrollBy in
				// modes modeNone and MODE_ZERO, and in modeNone adds bonusMultiplier to
				// bonusTotal, clamped to bonusCap.
				if (horizontal > 1) {
					if (mode == modeNone || mode == MODE_ZERO) {
						scrollBy(highlightDelay);
					}

					if (mode == modeNone && bonusTotal < bonusCap) {
						bonusTotal = bonusTotal + bonusMultiplier > bonusCap ? bonusCap : bonusTotal + bonusMultiplier;
					}
				}

				if (vertical > 1) {
					if (mode == modeNone || mode == MODE_ZERO) {
						scrollBy(highlightDelay);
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
		String record = store.read(configKey);
		// The entry runs from index 2 of the record to the next ';' and has the form name:score;
		// for the entry "Ann:120", playerName is Ann and score is 120.
		String entry = record.substring(2, record.indexOf(";", 2));
		buffer.setLength(0);
		buffer.append(":8080");
		buffer.append("/EZ/Molly/UploadScore.asp?");
		// The first character of codeString is dropped before it is sent as the game id.
		buffer.append("gameID=").append(codeString.substring(1));
		buffer.append("&playerName=").append(entry.substring(0, entry.indexOf(":")));
		buffer.append("&playerPhone=").append(codeField.getString());
		buffer.append("&score=").append(entry.substring(entry.indexOf(":") + 1));
		// Duration is always sent as 0.
		buffer.append("&duration=").append(0);
		// The request is given this canvas as well as the query string, and start() launches it.
		overlay = new NetworkRequest(buffer.toString(), this);
		overlay.start();
	}
}
