package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 6, playing a stage. Cells are numbered row * 8 + column; the cursor starts at row 3, column 4. */
public class PlayTest {
    private static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

    @Test
    public void aStageFromTheMenuClearsAMatchFoundOnTheBoardAndScores() throws Exception {
        Emulator emu = play(0);                       // entry 0, "030;48a;": reach that score
        DataStream levels = new DataStream();
        levels.open(0x1000006);
        assertEquals(levels.readString(0), emu.intField("mode") + "" + emu.intField("flashCount") + ";48a;");
        assertFalse(emu.hasLine());
        int[] m = emu.findMove();
        assertNotNull("a new board has a move", m);
        boolean[] gone = match(emu, m[0], m[1], m[2]);
        assertTrue(gone[m[0] * 8 + m[1]] || gone[m[0] * 8 + m[1] + (m[2] == DOWN ? 8 : 1)]);
        settle(emu);
        assertTrue(emu.intField("bonusCount") >= 15);
        for (int i = 0; i < 48; i++) {                // refilled, every tile in its place
            Tile t = emu.tile(i / 8, i % 8);
            assertEquals(Cell.NORMAL, emu.cell(i / 8, i % 8).state);
            assertEquals(i % 8 * 20 + "," + i / 8 * 20, t.x + "," + t.y);
        }
    }

    @Test
    public void aSwapSlidesBackOrLeavesWhatItsMatchMakes() throws Exception {
        Emulator emu = play(11);                      // "1;8!;40a;": rows 1-5
        arrange(emu);
        int tile = emu.cell(3, 4).tile;
        emu.fire();
        emu.press(emu.key(RIGHT));                    // nothing matches: the tiles go back
        emu.await(7, -1);
        assertEquals(tile, emu.cell(3, 4).tile);
        assertEquals(0, emu.intField("colCount"));
        arrange(emu, 26, 27, 36);                     // three: cleared, nothing left
        expect(emu, 3, 4, DOWN, -1, Tile.EFFECT_NONE, 26, 27, 28);
        arrange(emu, 26, 27, 29, 36);                 // four in a row: a row tile where the tile landed
        expect(emu, 3, 4, DOWN, 28, Tile.EFFECT_ROW, 26, 27, 29);
        arrange(emu, 14, 22, 38, 29);                 // four in a column: a column tile
        expect(emu, 3, 5, RIGHT, 30, Tile.EFFECT_COLUMN, 14, 22, 38);
        arrange(emu, 43, 44, 46, 47, 37);             // five: a blast tile of no colour
        expect(emu, 4, 5, DOWN, 45, Tile.EFFECT_BLAST, 43, 44, 46, 47);
        assertEquals(-1, emu.tile(5, 5).type);
    }

    @Test
    public void rowColumnAndBlastTilesClearTheirLineOrColour() throws Exception {
        Emulator emu = play(11);
        arrange(emu, 12, 20, 29);                     // a row tile in a column match clears its row
        Tile row = emu.tile(2, 4);
        row.effect = Tile.EFFECT_ROW;
        boolean[] gone = match(emu, 3, 4, RIGHT);
        for (int i = 16; i < 24; i++) {
            assertTrue(gone[i]);
        }
        settle(emu);
        assertEquals("refilled, it is ordinary", Tile.EFFECT_NONE, row.effect);
        arrange(emu, 26, 27, 36);                     // a column tile in a row match clears its column
        emu.tile(3, 3).effect = Tile.EFFECT_COLUMN;
        gone = match(emu, 3, 4, DOWN);
        for (int i = 11; i < 48; i += 8) {
            assertTrue(gone[i]);
        }
        settle(emu);
        arrange(emu, 8, 47);                          // firing a blast tile clears one colour
        Tile blast = emu.tile(3, 4);
        blast.effect = Tile.EFFECT_BLAST;
        blast.type = -1;
        int[] before = new int[48];
        for (int i = 8; i < 48; i++) {
            before[i] = emu.tile(i / 8, i % 8).type;
        }
        emu.fire();
        gone = cleared(emu);
        int colour = -1, n = 0;
        for (int i = 8; i < 48; i++) {
            colour = gone[i] && i != 28 ? before[i] : colour;
        }
        for (int i = 8; i < 48; i++) {
            assertTrue(i == 28 || (before[i] == colour) == gone[i]);
            n += gone[i] ? 1 : 0;
        }
        assertTrue(n > 1 && gone[28]);
    }

    @Test
    public void eachGoalModeEndsItsStageWhenItsCountIsReached() throws Exception {
        Emulator emu = play(2);                       // stages 2 to 5, each won, then fire
        for (int stage = 2; stage <= 5; stage++) {
            assertEquals(new int[] {2, 1, 3, 0}[stage - 2], emu.intField("mode"));
            assertEquals(stage == 3 ? Cell.EMPTY : Cell.NORMAL, emu.cell(2, 0).state);   // '!'
            assertEquals(stage == 4 ? Cell.SPECIAL : Cell.NORMAL, emu.cell(3, 4).state); // '$'
            for (int i = 0; i < 48; i++) {            // a column of three to swap, twelve more after
                emu.tile(i / 8, i % 8).type = (i < 24 ? 0 : 2) + i % 2;
            }
            emu.press(emu.key(DOWN));
            match(emu, 4, 4, DOWN);
            emu.await(15, -1);
            assertEquals(2, emu.intField("subState"));   // won
            int flash = emu.intField("flashCount"), col = emu.intField("colCount"), score = emu.intField("bonusCount");
            if (stage == 2) {                         // "2010;48a;": ten tiles of colour 0
                assertTrue(flash == 0 && score == 10 && col >= 10);
            } else if (stage == 3) {                  // "1;24!;24a;": every background cleared
                assertTrue(flash == 24 && col >= 24 && !emu.cell(5, 0).active);
            } else if (stage == 4) {                  // "3;19a;$;8a;$;19a;": both locks freed
                assertTrue(flash == 2 && col == 2 && emu.cell(2, 3).state == Cell.NORMAL);
            } else {                                  // "050;48a;": a second pass counts twice
                assertTrue(score >= 15 + 2 * 15 * 15);
            }
            if (stage < 5) {
                emu.fire();
                ready(emu);
            }
        }
    }

    @Test
    public void aBoardWithNoMoveLeftIsShuffled() throws Exception {
        Emulator emu = play(3);                       // "1;24!;24a;": rows 3-5
        int[] rows = {2, 1, 0, 2, 4, 2, 3, 1, 2, 4, 2, 1, 3, 2, 0, 2, 0, 2, 1, 3, 4, 4, 1, 3};
        boolean[] shuffled = {false};
        for (int i = 0; i < 6 && !shuffled[0]; i++) { // column 0 refills at random; now and then
            for (int j = 0; j < 24; j++) {            // that leaves a move, so again
                emu.tile(3 + j / 8, j % 8).type = rows[j];
            }
            match(emu, 5, 0, RIGHT);
            emu.until(() -> {
                shuffled[0] |= emu.game.screenState == 21;
                return emu.game.screenState == 7;
            });
        }
        assertTrue(shuffled[0]);
        assertFalse(emu.hasLine());
        assertNotNull(emu.findMove());
        assertEquals(GameCanvas.ACTION_FOUR, emu.game.hintMessage);   // "No moves left, shuffling"
    }

    @Test
    public void theBonusCoinFallsOutWhenItsCellIsClearedAndStaysCollected() throws Exception {
        Emulator emu = play(1);                       // bonus 0 of group 0 lies in stage 1
        int r = emu.intField("cursorRow"), c = emu.intField("cursorColumn");
        for (int k = 0; k < 12; k++) {                // a line of three through the coin's cell, and
            int dy = k / 6, dx = 1 - dy, p = k % 2 * 2 - 1, s = k / 2 % 3 - 2;   // a tile beside its end
            int y = r + dy * s, x = c + dx * s, fy = y + 2 * dy + dx * p, fx = x + 2 * dx + dy * p;
            if (normal(emu, y, x) && normal(emu, y + 2 * dy, x + 2 * dx) && normal(emu, fy, fx)) {
                arrange(emu, y * 8 + x, (y + dy) * 8 + x + dx, fy * 8 + fx);
                match(emu, fy, fx, dy == 0 ? (p > 0 ? UP : DOWN) : (p > 0 ? LEFT : RIGHT));
                break;
            }
        }
        settle(emu);
        assertTrue(emu.store().get("3").startsWith(";00306"));
        emu.until(() -> ((Gauge[]) emu.field("bigButtons"))[1].state == -1);
        assertTrue(((String) emu.restart().toMenu().field("layoutData")).startsWith(";00306"));
    }

    @Test
    public void aRefilledTileClearsNoBackgroundWhereNoMatchWas() throws Exception {
        Emulator emu = play(11);                      // the same three cells matched three times
        boolean[] active = new boolean[48], gone = null;
        for (int i = 0; i < 3; i++) {
            settle(emu);
            arrange(emu, 27, 29, 36);
            for (int j = 8; j < 48; j++) {
                active[j] = emu.cell(j / 8, j % 8).active;
            }
            gone = match(emu, 3, 4, DOWN);
            emu.until(() -> emu.game.screenState > 11 || emu.game.screenState == 7);   // backgrounds done
        }
        for (int j = 8; j < 48; j++) {
            assertTrue("cell " + j, !active[j] || emu.cell(j / 8, j % 8).active || gone[j]);
        }
    }

    @Test
    public void tilesReachEveryClearedCellBelowLockedOnes() throws Exception {
        Emulator emu = play(29);                      // locked cells across rows 2 and 3
        arrange(emu, 40, 41, 34);
        match(emu, 4, 2, DOWN);
        settle(emu);
        for (int i = 0; i < 48; i++) {
            int state = emu.cell(i / 8, i % 8).state;
            assertTrue(state == Cell.NORMAL || state == Cell.SPECIAL);
        }
    }

    /** By keys from the menu to the stage, opened as the furthest reached. */
    private static Emulator play(int stage) throws Exception {
        Emulator emu = Emulator.start().toMenu();
        if (stage > 0) {
            emu.setField("bestStage", stage);
        }
        emu.openMenuItem(0);
        emu.await(19, 11);
        emu.fire();
        emu.await(5, -1);
        emu.fire();
        ready(emu);
        return emu;
    }

    /** Waits for board input, closing the stage's text box by fire when it shows. */
    private static void ready(Emulator emu) throws Exception {
        emu.await(7, -1);
        Thread.sleep(200);
        if ((Boolean) emu.field("boxShown")) {
            emu.fire();
        }
        emu.until(() -> !(Boolean) emu.field("busy") && !(Boolean) emu.field("boxShown"));
    }

    private static boolean normal(Emulator emu, int r, int c) {
        return r >= 0 && r < 6 && c >= 0 && c < 8 && emu.cell(r, c).state == Cell.NORMAL;
    }

    /** Ordinary tiles of colours 1-4 in no line, and colour 0 in the given cells. */
    private static void arrange(Emulator emu, int... zero) throws Exception {
        for (int i = 0; i < 48; i++) {
            Tile t = emu.tile(i / 8, i % 8);
            t.type = 1 + (i / 8 + 2 * i) % 4;
            t.effect = Tile.EFFECT_NONE;
        }
        for (int i : zero) {
            emu.tile(i / 8, i % 8).type = 0;
        }
    }

    /** By keys: the cursor to (r, c), fire, dir; returns the cells cleared. */
    private static boolean[] match(Emulator emu, int r, int c, int dir) throws Exception {
        emu.swap(r, c, dir);
        return cleared(emu);
    }

    /** The cells cleared by the move just made, seen before anything falls. */
    private static boolean[] cleared(Emulator emu) throws Exception {
        emu.until(() -> emu.game.screenState < 7 || emu.game.screenState > 9);
        boolean[] gone = new boolean[48];
        for (int i = 0; i < 48; i++) {
            gone[i] = emu.cell(i / 8, i % 8).state == Cell.CLEARED;
        }
        return gone;
    }

    /** Swaps: exactly the given cells clear, and only cell special (or none) has the effect. */
    private static void expect(Emulator emu, int r, int c, int dir, int special, byte effect, int... gone) throws Exception {
        boolean[] want = new boolean[48];
        for (int i : gone) {
            want[i] = true;
        }
        assertArrayEquals(want, match(emu, r, c, dir));
        int count = 0;
        for (int i = 0; i < 48; i++) {
            count += emu.tile(i / 8, i % 8).effect == effect ? 1 : 0;
        }
        assertEquals(special < 0 ? 48 : 1, count);
        assertTrue(special < 0 || emu.tile(special / 8, special % 8).effect == effect);
        settle(emu);
    }

    private static void settle(Emulator emu) throws Exception {
        emu.until(() -> emu.game.screenState == 7 || emu.game.screenState == 15);
    }
}
