package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Endless mode, high-score name entry and the high-score table (jobs 9, 10, 11). */
public class ScoreTest {
    private static final String EMPTY = "0;---:0;---:0;---:0;---:0;---:0";
    private static final String TABLE = "0;AAA:50;BBB:40;CCC:30;DDD:20;EEE:10";

    @Test
    public void endlessBarDrainsFasterOverTimeAndMatchesRefillIt() throws Exception {
        Emulator emu = Emulator.start().toMenu();
        emu.openMenuItem(1);
        emu.await(7, -1);
        assertEquals(-1, emu.intField("mode"));
        assertEquals(8, emu.intField("boardRows"));
        assertTrue(flag(emu, "busy"));
        assertTrue(((String[]) emu.field("labels")).length > 0);
        Thread.sleep(600);
        assertEquals("the bar waits under the overlay", 1000, emu.intField("bonusTotal"));
        emu.fire();
        emu.until(() -> !flag(emu, "busy"));
        emu.until(() -> emu.intField("bonusTotal") < 1000);
        // 12 s of play raise the step from 1 to 2
        emu.setField("elapsed", System.currentTimeMillis() - 13000);
        emu.until(() -> emu.intField("decayStep") == 2);
        int before = emu.intField("bonusTotal");
        emu.until(() -> emu.intField("bonusTotal") != before);
        assertEquals(before - 2, emu.intField("bonusTotal"));
        // line up three: the cursor tile moves up into a row of two of its colour
        int x = emu.intField("cursorX");
        int y = emu.intField("cursorY");
        emu.tile(y - 1, x - 2).type = 0;
        emu.tile(y - 1, x - 1).type = 0;
        emu.tile(y - 1, x).type = 1;
        emu.tile(y, x).type = 0;
        emu.setField("bonusTotal", 500);
        emu.fire();
        emu.press(emu.key(Canvas.UP));
        emu.until(() -> emu.intField("bonusCount") > 0);
        assertTrue(emu.intField("bonusTotal") > 500);
    }

    @Test
    public void nameEntryEditsThreeLettersAndSavesTheScoreInPlace() throws Exception {
        Emulator emu = Emulator.start().toMenu();
        emu.store().put("1", TABLE);
        endGame(emu, 35);
        assertTrue(flag(emu, "editing"));
        emu.press(emu.key(Canvas.UP));        // first letter A -> B
        emu.press(emu.key(Canvas.LEFT));      // wraps to the third letter
        emu.press(emu.key(Canvas.DOWN), 2);   // A -> space -> Z
        emu.press(emu.key(Canvas.RIGHT), 2);  // wraps to the first, then the second
        emu.press(emu.key(Canvas.UP), 2);     // A -> B -> C
        assertEquals("BCZ", new String((char[]) emu.field("nameChars")));
        emu.fire();
        emu.await(19, 4);
        String table = "0;AAA:50;BBB:40;BCZ:35;CCC:30;DDD:20";
        assertEquals(table, emu.field("highScoreData"));
        assertEquals(table, BaseCanvas.loadStore((String) emu.field("gameId")).get("1"));
    }

    @Test
    public void highScoreTableShowsTheSavedEntriesAfterARestart() throws Exception {
        Emulator emu = Emulator.start().toMenu();
        String table = "1;ZED:90;BBB:40;CCC:30;DDD:20;EEE:10";
        emu.store().put("1", table);
        BaseCanvas.saveStore((String) emu.field("gameId"), emu.store());
        emu = emu.restart().toMenu();
        emu.openMenuItem(2);
        emu.await(19, 4);
        assertEquals(table, emu.field("highScoreData"));
        // the unsent top score (flag 1) shows the "0 Send" label
        final Emulator e = emu;
        e.until(() -> flag(e, "offerUpload"));
        emu.fire();
        emu.await(19, 0);
    }

    @Test
    public void aNewTopScorePushesTheTableDownAndOffersTheUpload() throws Exception {
        Emulator emu = Emulator.start().toMenu();
        endGame(emu, 50);
        emu.fire();
        emu.until(() -> !flag(emu, "editing"));
        assertEquals("1;AAA:50;---:0;---:0;---:0;---:0", emu.store().get("1"));
        assertEquals(17, emu.game.screenState);
        assertTrue("yes is offered first", flag(emu, "cursorBlink"));
        emu.press(emu.key(Canvas.DOWN));
        assertFalse(flag(emu, "cursorBlink"));
        emu.fire();
        emu.await(19, 4);
        emu.fire();
        emu.await(19, 0);

        endGame(emu, 60);
        emu.fire();
        emu.until(() -> !flag(emu, "editing"));
        assertEquals("1;AAA:60;AAA:50;---:0;---:0;---:0", emu.store().get("1"));
        emu.fire();
        // the prompt must not come back (the drain has stopped)
        emu.until(() -> Display.getDisplay(emu.midlet).getCurrent() instanceof Form);
    }

    @Test
    public void aScoreThatDoesNotQualifyLeavesTheTableAlone() throws Exception {
        Emulator emu = Emulator.start().toMenu();
        endGame(emu, 0);                      // no score never enters, even an empty table
        assertFalse(flag(emu, "editing"));
        emu.fire();
        emu.await(19, 4);
        assertEquals(EMPTY, emu.store().get("1"));
        emu.fire();
        emu.await(19, 0);

        emu.store().put("1", TABLE);
        endGame(emu, 9);                      // below the lowest entry, 10
        assertFalse(flag(emu, "editing"));
        emu.press(emu.key(Canvas.UP));
        assertEquals("AAA", new String((char[]) emu.field("nameChars")));
        emu.fire();
        emu.await(19, 4);
        assertEquals(TABLE, emu.store().get("1"));
    }

    @Test
    public void anEmptyBarEndsTheGameAndStopsThere() throws Exception {
        Emulator emu = Emulator.start().toMenu();
        endGame(emu, 0);
        assertEquals(0, emu.intField("bonusTotal"));
        Thread.sleep(1000);
        // the drain must stop, or its next tick throws the upload screen back to 17
        assertEquals(0, emu.intField("bonusTotal"));
        assertEquals(17, emu.game.screenState);
    }

    /** Starts endless mode from the menu, closes the overlay, sets the score and lets the bar run out. */
    private static void endGame(Emulator emu, int score) throws Exception {
        emu.openMenuItem(1);
        emu.await(7, -1);
        emu.fire();
        emu.until(() -> !flag(emu, "busy"));
        emu.setField("bonusCount", score);
        emu.setField("bonusTotal", 1);
        emu.await(17, -1);
        emu.until(() -> !flag(emu, "justLoaded"));
    }

    private static boolean flag(Emulator emu, String name) throws Exception {
        return (Boolean) emu.field(name);
    }
}
