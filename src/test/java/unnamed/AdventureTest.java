package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Adventure mode: level select, stage map, stage end and progress, pause menu. */
public class AdventureTest {
    private static final int BACK = 35;
    private Emulator emu;

    @Test
    public void levelSelectPagesUnlockedGroupsAndOpensTheirStageMap() throws Exception {
        emu = Emulator.start().toMenu();
        emu.setField("bestStage", 19); // furthest stage 3-4: groups 1 to 3 open
        emu.openMenuItem(0);
        emu.await(19, 11);
        assertEquals(2, emu.intField("pageIndex"));
        emu.press(emu.key(Canvas.DOWN));
        assertEquals(0, emu.intField("pageIndex")); // groups 4 and 5 are locked
        emu.press(emu.key(Canvas.UP));
        assertEquals(2, emu.intField("pageIndex"));
        emu.press(emu.key(Canvas.UP));
        emu.fire();
        emu.await(5, -1);
        assertEquals(1, emu.intField("groupIndex"));
        assertEquals("21111111", buttons(emu)); // a passed group: every stage open
        emu.press(BACK);
        emu.await(19, 11);
        emu.press(BACK);
        emu.await(19, 0);
    }

    @Test
    public void stageMapSkipsLockedStagesAndStartsTheChosenOne() throws Exception {
        emu = Emulator.start().toMenu();
        emu.setField("bestStage", 5);
        toStageMap(emu);
        assertEquals("11111200", buttons(emu));
        emu.press(emu.key(Canvas.RIGHT));
        assertEquals("21111100", buttons(emu)); // 6 is locked: wraps to 1
        emu.press(emu.key(Canvas.LEFT));
        assertEquals("11111200", buttons(emu)); // back to the last open stage
        emu.press(emu.key(Canvas.UP));
        assertEquals(1, emu.intField("selectedStage"));
        emu.press(emu.key(Canvas.RIGHT));
        emu.press(emu.key(Canvas.DOWN)); // 2 -> 6 is locked: stays
        assertEquals("11211100", buttons(emu));
        emu.fire();
        emu.await(7, -1);
        assertEquals(2, emu.intField("stageIndex"));
        assertEquals(2, emu.intField("mode")); // stage 1-3's entry: colour goal
    }

    @Test
    public void winningAStageByPlayUnlocksTheNextAfterARestart() throws Exception {
        emu = toStage(Emulator.start().toMenu());
        while (emu.game.screenState != 15) {
            move(emu);
        }
        assertEquals(2, emu.game.subState);
        emu.fire(); // on to stage 1-2
        emu.await(7, -1);
        assertEquals(1, emu.intField("stageIndex"));
        assertEquals("1", emu.store().get("2"));
        emu = toStageMap(emu.restart().toMenu());
        assertEquals("12000000", buttons(emu));
    }

    @Test
    public void timeOutLosesTheStageWhichFireReplaysAndBackLeavesForTheMap() throws Exception {
        emu = toStage(Emulator.start().toMenu());
        timeOut(emu);
        emu.fire();
        emu.await(7, -1);
        assertEquals(0, emu.game.subState);
        assertEquals(0, emu.intField("stageIndex"));
        dismissHelp(emu);
        timeOut(emu);
        emu.press(BACK);
        emu.await(5, -1);
        assertEquals("20000000", buttons(emu));
        assertEquals("0", emu.store().get("2"));
    }

    @Test
    public void lastStageOfAGroupLeadsToScreen16AndTheNextGroup() throws Exception {
        emu = Emulator.start().toMenu();
        emu.setField("bestStage", 7);
        win(toStage(emu)); // stage 1-8
        emu.fire();
        emu.await(16, -1);
        emu.fire();
        emu.await(7, -1);
        assertEquals(1, emu.intField("groupIndex"));
        assertEquals(8, emu.intField("stageIndex"));
        assertEquals("8", emu.store().get("2"));
    }

    @Test
    public void pauseMenuChoosesItsItemsAndResumesWithoutCountingThePause() throws Exception {
        emu = toStage(Emulator.start().toMenu());
        long before = ((Long) emu.field("elapsed")).longValue();
        emu.press(BACK);
        emu.await(19, 13);
        emu.press(emu.key(Canvas.UP));
        assertEquals(4, emu.intField("pageIndex")); // exit
        emu.press(emu.key(Canvas.DOWN), 3);
        assertEquals(2, emu.intField("pageIndex")); // sound
        emu.fire();
        emu.await(19, 5);
        emu.fire();
        emu.await(19, 13);
        emu.press(emu.key(Canvas.UP), 2);
        Thread.sleep(1000);
        emu.fire(); // resume
        emu.await(7, -1);
        assertTrue(((Long) emu.field("elapsed")).longValue() - before >= 1500);
        assertEquals(0, emu.game.subState);
    }

    @Test
    public void hidingTheCanvasPausesAndTheMainMenuItemLeavesTheStage() throws Exception {
        emu = toStage(Emulator.start().toMenu());
        Display.getDisplay(emu.midlet).setCurrent(new Form("incoming call"));
        emu.await(19, 13);
        assertEquals(7, emu.game.previousState);
        emu.game.show(emu.game.canvas);
        emu.press(emu.key(Canvas.DOWN));
        emu.fire();
        emu.await(19, 0);
        emu.openMenuItem(4); // sound, then back to the main menu rather than the pause menu
        emu.await(19, 5);
        emu.fire();
        emu.await(19, 0);
    }

    @Test
    public void clearingTheLastStageRecordsTheGameAsCleared() throws Exception {
        emu = Emulator.start().toMenu();
        emu.setField("bestStage", 39);
        emu = toStage(emu); // the level select opens on group 5, the map on stage 5-8
        assertEquals(39, emu.intField("stageIndex"));
        win(emu);
        emu.fire();
        emu.await(16, -1);
        emu.fire();
        emu.await(19, 0);
        assertEquals("Every stage is cleared!", emu.field("messageMiddle"));
        assertEquals("40", emu.store().get("2"));
        emu = emu.restart().toMenu();
        emu.openMenuItem(1); // endless mode with the game cleared
        emu.await(7, -1);
    }

    @Test
    public void backAfterClearingTheLastStageShowsTheLastGroupsMap() throws Exception {
        emu = Emulator.start().toMenu();
        emu.setField("bestStage", 39);
        win(toStage(emu));
        emu.press(BACK);
        emu.await(5, -1);
        assertEquals(4, emu.intField("groupIndex"));
        assertEquals("21111111", buttons(emu));
        assertEquals("40", emu.store().get("2"));
    }

    /** Opens the level select on its first page and the stage map of the group shown. */
    private static Emulator toStageMap(Emulator emu) throws Exception {
        emu.openMenuItem(0);
        emu.await(19, 11);
        emu.fire();
        emu.await(5, -1);
        return emu;
    }

    /** Starts the selected stage of the stage map and waits for the board, help text closed. */
    private static Emulator toStage(Emulator emu) throws Exception {
        toStageMap(emu).fire();
        emu.await(7, -1);
        dismissHelp(emu);
        return emu;
    }

    /** Wins a background-goal stage: all cells but one counted as cleared, then one real move. */
    private static void win(Emulator emu) throws Exception {
        assertEquals(1, emu.intField("mode"));
        emu.setField("colCount", Integer.valueOf(emu.intField("flashCount") - 1));
        move(emu);
        emu.await(15, -1);
        assertEquals(2, emu.game.subState);
    }

    /** Closes the stage's help box (stages 1-1 to 1-4) with fire. */
    private static void dismissHelp(Emulator emu) throws Exception {
        if (emu.field("busy").equals(Boolean.TRUE)) {
            emu.fire();
        }
        emu.until(() -> !emu.field("busy").equals(Boolean.TRUE));
    }

    private static void timeOut(Emulator emu) throws Exception {
        emu.setField("elapsed", Long.valueOf(System.currentTimeMillis() - 181000));
        emu.await(15, -1);
        assertEquals(1, emu.game.subState);
    }

    /** Stage buttons as their Gauge index: 0 locked, 1 open, 2 selected. */
    private static String buttons(Emulator emu) throws Exception {
        String s = "";
        for (int i = 0; i < 8; i++) {
            s += ((Gauge[]) emu.field("bigButtons"))[i].index;
        }
        return s;
    }

    /** Makes the first swap on the board that lines up three and waits for the board to settle. */
    private static void move(Emulator emu) throws Exception {
        int[] m = emu.findMove();
        assertNotNull("no move on the board", m);
        emu.swap(m[0], m[1], m[2]);
        // settled: screen 7 with no outcome pending, or the stage's end
        emu.until(() -> emu.game.screenState == 7 && emu.game.subState == 0 || emu.game.screenState == 15);
    }
}
