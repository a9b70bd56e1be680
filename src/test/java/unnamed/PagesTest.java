/*
 * Drives the running game through an Emulator from its menu into the gallery, help, credits, sound
 * and exit pages and into stage play. Each page is checked by reading and writing the game's
 * private fields by name and by repainting the screen into a Recorder. Every test sets the shared
 * emu field first, through open or Emulator.start, and only then can the helpers that read emu be
 * used. The music tests take the Player held inside the MusicPlayer in the music field and check
 * whether it is STARTED or CLOSED as the screens change.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Gallery, walkthrough, credits, sound options and exit (jobs 14-18). */
public class PagesTest {
    /** What a paint draws: strings, and images each followed by its source x. */
    private static final class Recorder extends Graphics {
        /**
         * Entries are kept in call order: each drawn string, and each image followed by an Integer
         * source x. That x is 0 for drawImage and sx for drawRegion, so different frames cut from
         * one image can be told apart.
         */
        final List<Object> drawn = new ArrayList<Object>();
        public void setClip(int x, int y, int w, int h) { }
        public void setColor(int rgb) { }
        public void setFont(Font f) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawString(String s, int x, int y, int a) { drawn.add(s); }
        public void drawImage(Image i, int x, int y, int a) { drawn.add(i); drawn.add(0); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { drawn.add(i); drawn.add(sx); }
        /**
         * Scans adjacent pairs and stops one short of the end, because an image entry needs the x
         * after it. The image is compared by identity and the x by Integer equals, so drew(icon,
         * 7) is true only after drawRegion(icon, 7, ...).
         */
        boolean drew(Object image, int srcX) {
            for (int i = 0; i < drawn.size() - 1; i++) {
                if (drawn.get(i) == image && drawn.get(i + 1).equals(srcX)) return true;
            }
            return false;
        }
    }

    private Emulator emu;

    /** Paints the screen once more, on the event thread as the game's own paints are. */
    private Recorder paint() throws Exception {
        final Recorder g = new Recorder();
        // A one-element array serves as the flag, because the lambda can only capture an
        // effectively final local.
        final boolean[] done = new boolean[1];
        Display.getDisplay(emu.midlet).callSerially(() -> {
            emu.game.paintScreen(g);
            done[0] = true;
        });
        // Polls until the queued paint has run, so the Recorder is complete when it is returned.
        emu.until(() -> done[0]);
        return g;
    }

    private static String text(int table, int i) throws Exception {
        DataStream d = new DataStream();
        // Table numbers are offsets from 0x1000000, so text(3, 0) reads string 0 of stream
        // 0x1000003. The tests compare what is drawn against these strings.
        d.open(0x1000000 + table);
        return d.readString(i);
    }

    private void key(int action, int times) throws Exception {
        // Maps a Canvas game action to the emulator's key code and presses that key the given
        // number of times.
        emu.press(emu.key(action), times);
    }

    private void open(int item, int page) throws Exception {
        // Each call starts a fresh game, goes to the menu, opens the given item and waits on
        // await(19, page).
        emu = Emulator.start().toMenu();
        emu.openMenuItem(item);
        emu.await(19, page);
    }

    private void awaitField(String name, Object value) throws Exception {
        // value.equals is the receiver, so a field that is still null just keeps the poll waiting.
        emu.until(() -> value.equals(emu.field(name)));
    }

    /** From the main menu, with sound on, to the first group's stage map. */
    private void toMap() throws Exception {
        // soundOn is set directly instead of through the sound prompt, so music follows the
        // screens from here on.
        emu.setField("soundOn", Boolean.TRUE);
        emu.openMenuItem(0);
        emu.await(19, 11);
        emu.fire();
        emu.await(5, -1);
    }

    /** From the main menu, with sound on, into play on the first stage (its rules box up). */
    private void toStage() throws Exception {
        toMap();
        emu.fire();
        emu.await(7, -1);
    }

    private Player player() throws Exception {
        Object music = emu.field("music");
        Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        // The MusicPlayer's private player is read by reflection. The result is null when there is
        // no music object, as after sound is turned off.
        return music == null ? null : (Player) f.get(music);
    }

    @Test
    public void galleryPagesWrapAndShowAGroupPictureOnlyOnceAllItsBonusesAreCollected() throws Exception {
        open(3, 3);
        String data = (String) emu.field("layoutData");
        // Overwrites characters 12 to 17 with the six characters ";0;0;0". The string keeps its
        // length and everything outside that span.
        emu.setField("layoutData", data.substring(0, 12) + ";0;0;0" + data.substring(18));
        Image[] pictures = (Image[]) emu.field("galleryImages");
        Recorder page = paint();
        assertTrue(page.drew(pictures[5], 0) && page.drawn.contains("1/5"));
        assertTrue(page.drawn.containsAll(Arrays.asList("This picture is locked.", "Collect every bonus of group 1", "to see it here.")));
        // LEFT on page 1 wraps to 5/5. Three RIGHT presses then step 5 to 1, 2 and 3.
        key(Canvas.LEFT, 1);
        assertTrue(paint().drawn.contains("5/5"));
        key(Canvas.RIGHT, 3);
        page = paint();
        assertTrue(page.drew(pictures[2], 0) && page.drawn.contains("Group 3 picture") && page.drawn.contains("3/5"));
        // The label made from table 2 string 1 plus " 3" must not be drawn on this page.
        assertFalse(page.drawn.contains(text(2, 1) + " 3"));
        emu.fire();
        emu.await(19, 0);
    }

    @Test
    public void helpWalksTenWrappingPagesWithTheirPicturesAndWrappedText() throws Exception {
        open(5, 6);
        awaitField("pageFooter", "1/10");
        Image[] faces = (Image[]) emu.field("faceImages");
        Recorder page = paint();
        assertTrue(page.drew(faces[3], 0) && page.drew(faces[4], 0) && page.drew(faces[2], 0));
        assertWrapped(text(3, 0));
        // LEFT on 1/10 wraps to 10/10, so the two RIGHT presses that follow land on page 2.
        key(Canvas.LEFT, 1);
        assertEquals("10/10", emu.field("pageFooter"));
        key(Canvas.RIGHT, 2);
        assertTrue(paint().drawn.contains(text(3, 1)));
        // Page 2's lines are three whole strings, table 3 entries 2 to 4, rather than one wrapped
        // string.
        assertArrayEquals(new String[] {text(3, 2), text(3, 3), text(3, 4)}, (String[]) emu.field("lines"));
        // From page 3 on, page n shows title string 2n-1 above the wrapped body string 2n, so page
        // 10 uses strings 19 and 20.
        for (int n = 3; n <= 10; n++) {
            key(Canvas.RIGHT, 1);
            page = paint();
            assertTrue(page.drawn.contains(n + "/10") && page.drawn.contains(text(3, 2 * n - 1)));
            assertWrapped(text(3, 2 * n));
        }
        // Checked on the last page painted, page 10.
        assertTrue(page.drew(emu.field("coinImage"), 0));
        key(Canvas.RIGHT, 1);
        // RIGHT on 10/10 wraps back to 1/10.
        assertEquals("1/10", emu.field("pageFooter"));
        emu.fire();
        emu.await(19, 0);
    }

    private void assertWrapped(String text) throws Exception {
        // Every line must fit screenWidth in the current font, and joining the lines with single
        // spaces must rebuild the text exactly, so the wrap may break only at one space.
        String[] lines = (String[]) emu.field("lines");
        String joined = lines[0];
        for (int i = 0; i < lines.length; i++) {
            assertTrue(((Font) emu.field("font")).stringWidth(lines[i]) <= emu.intField("screenWidth"));
            // lines[0] is the starting value, so the i == 0 pass adds nothing.
            joined += i == 0 ? "" : " " + lines[i];
        }
        assertEquals(text, joined);
    }

    @Test
    public void creditsShowThreeTabsTheLastSplitAtBrWithVersionAndBuild() throws Exception {
        open(6, 7);
        // creditPages is read only after creditsLoaded turns true.
        awaitField("creditsLoaded", Boolean.TRUE);
        String[][] tabs = (String[][]) emu.field("creditPages");
        Recorder page = paint();
        assertTrue(page.drawn.contains("Acmesoft") && page.drawn.contains(tabs[0][0]));
        key(Canvas.RIGHT, 1);
        page = paint();
        assertTrue(page.drawn.contains("Molly") && page.drawn.contains(tabs[1][0]));
        key(Canvas.RIGHT, 1);
        assertTrue(paint().drawn.contains("Credits"));
        // The third tab is table 0 string 2 followed by version and buildStamp, split at <BR>. For
        // example, "a<BR>b" becomes the four lines a, b, version and build.
        String all = text(0, 2) + "<BR>" + emu.field("version") + "<BR>" + emu.field("buildStamp");
        assertArrayEquals(all.split("<BR>"), tabs[2]);
        emu.fire();
        emu.await(19, 0);
    }

    /** Needs the longer credit list of resources/1/0 (more lines than the page holds). */
    @Test
    public void creditTabsWrapAroundAndScrollStopsAtBothEnds() throws Exception {
        open(6, 7);
        awaitField("creditsLoaded", Boolean.TRUE);
        // creditsTab counts from 1 but creditPages from 0. LEFT on tab 1 wraps to 3, whose lines
        // are creditPages[2].
        key(Canvas.LEFT, 1);
        assertEquals(3, emu.intField("creditsTab"));
        Object arrow = emu.field("arrowIcon");
        String[] lines = ((String[][]) emu.field("creditPages"))[2];
        Recorder page = paint();
        assertFalse("the third tab must be longer than the page", page.drawn.contains(lines[lines.length - 1]));
        // At the top, only the arrow frame at source x 7 is drawn. At the bottom, checked below,
        // only the frame at x 0 is.
        assertTrue(!page.drew(arrow, 0) && page.drew(arrow, 7));
        // UP at the top leaves scrollOffset at 0.
        key(Canvas.UP, 1);
        assertEquals(0, emu.intField("scrollOffset"));
        // One DOWN press per line is more than enough, so scrolling must stop with the last line
        // shown. top is then the first visible line, since lines[top - 1] is not drawn.
        key(Canvas.DOWN, lines.length);
        int top = emu.intField("scrollOffset");
        page = paint();
        assertTrue(page.drawn.contains(lines[lines.length - 1]) && page.drawn.contains(lines[top]));
        assertFalse(page.drawn.contains(lines[top - 1]));
        assertTrue(page.drew(arrow, 0) && !page.drew(arrow, 7));
        // top + 1 presses overshoot by one, to show the offset stops at 0.
        key(Canvas.UP, top + 1);
        assertEquals(0, emu.intField("scrollOffset"));
        key(Canvas.DOWN, 1);
        // RIGHT on tab 3 wraps to tab 1, and changing tab resets scrollOffset even after a scroll.
        key(Canvas.RIGHT, 1);
        assertEquals(1, emu.intField("creditsTab"));
        assertEquals(0, emu.intField("scrollOffset"));
    }

    @Test
    public void soundPromptStartsMusicThatFollowsTheScreensUntilTurnedOff() throws Exception {
        emu = Emulator.start();
        emu.await(19, 5);
        // musicPlaying becomes true after RIGHT on this page.
        key(Canvas.RIGHT, 1);
        awaitField("musicPlaying", Boolean.TRUE);
        Player menu = player();
        assertEquals(Player.STARTED, menu.getState());
        emu.fire();
        emu.await(4, -1);
        emu.fire();
        emu.await(19, 0);
        // Going from the prompt to the menu keeps the very same Player.
        assertSame(menu, player());
        emu.openMenuItem(0);
        emu.await(19, 11);
        emu.fire();
        emu.await(5, -1);
        Player group = player();
        assertEquals(Player.CLOSED, menu.getState());
        assertEquals(Player.STARTED, group.getState());
        // 35 is Canvas.KEY_POUND.
        emu.press(35);
        emu.await(19, 11);
        menu = player();
        assertEquals(Player.CLOSED, group.getState());
        assertEquals(Player.STARTED, menu.getState());
        emu.press(35);
        emu.await(19, 0);
        emu.openMenuItem(4);
        emu.await(19, 5);
        // LEFT on this page drops the music object and closes the menu Player, and nothing
        // recreates it afterwards.
        key(Canvas.LEFT, 1);
        assertNull(emu.field("music"));
        assertEquals(Player.CLOSED, menu.getState());
        emu.press(35);
        emu.await(19, 0);
        assertNull(emu.field("music"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        open(8, 8);
        awaitEnded();
    }

    /** notifyDestroyed marks the MIDlet destroyed, and MicroEmulator puts its launcher in its place. */
    private void awaitEnded() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        emu.until(() -> destroyed.getBoolean(emu.midlet));
        assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseMenuHelpAndSoundReturnToItAndExitStopsTheMusic() throws Exception {
        emu = Emulator.start().toMenu();
        toStage();
        emu.press(35);
        emu.await(19, 13);
        emu.openMenuItem(3);
        emu.await(19, 6);
        emu.fire();
        emu.await(19, 13);
        emu.openMenuItem(2);
        emu.await(19, 5);
        emu.fire();
        emu.await(19, 13);
        // Waits for music to be playing again before taking its Player, so the exit check below
        // applies to the live one.
        awaitField("musicPlaying", Boolean.TRUE);
        Player music = player();
        emu.openMenuItem(4);
        awaitEnded();
        assertNull(emu.field("music"));
        assertEquals(Player.CLOSED, music.getState());
    }

    /** After endless mode (mode modeNone) a stage still starts its group's music. */
    @Test
    public void endlessModeHasItsMusicAndAStageAfterItHasGroupMusic() throws Exception {
        emu = Emulator.start().toMenu();
        emu.setField("soundOn", Boolean.TRUE);
        awaitField("musicPlaying", Boolean.TRUE);
        Player menu = player();
        emu.openMenuItem(1);
        emu.await(7, -1);
        // Endless mode gets its own Player rather than keeping the menu's.
        assertNotSame(menu, player());
        assertEquals(Player.STARTED, player().getState());
        emu.press(35);
        emu.await(19, 13);
        // Item 1 of this menu leads back to await(19, 0), where the menu Player is taken again.
        emu.openMenuItem(1);
        emu.await(19, 0);
        menu = player();
        emu.openMenuItem(0);
        emu.await(19, 11);
        emu.fire();
        emu.await(5, -1);
        assertNotSame(menu, player());
        assertEquals(Player.STARTED, player().getState());
    }

    /** A pause while a stage loads (screen 6) stops the map's music; the stage then starts its own. */
    @Test
    public void aStagePausedWhileItLoadsStillStartsItsMusic() throws Exception {
        emu = Emulator.start().toMenu();
        toMap();
        Player map = player();
        // Keys go straight to DisplayAccess, so the press and the release can be split around the
        // pause.
        DisplayAccess keys = MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess();
        keys.keyPressed(emu.key(Canvas.FIRE));        // the host pauses the MIDlet at once
        // The pause is sent only once screen state 6 is reached, while the key is still held.
        emu.until(() -> emu.game.screenState == 6);
        MIDletBridge.getMIDletAccess(emu.midlet).pauseApp();
        keys.keyReleased(emu.key(Canvas.FIRE));
        emu.await(7, -1);
        assertEquals(Player.CLOSED, map.getState());
        assertEquals(Player.STARTED, player().getState());
    }

    /** A stage replayed after it ended (here by time out) starts its group's music again. */
    @Test
    public void aReplayedStageHasItsGroupMusicAgain() throws Exception {
        emu = Emulator.start().toMenu();
        toStage();
        emu.fire();
        Player stage = player();
        // Sets elapsed 200000 ms into the past, so the stage's time has run out at its next check.
        emu.setField("elapsed", Long.valueOf(System.currentTimeMillis() - 200000));
        emu.await(15, -1);
        assertEquals(Player.CLOSED, stage.getState());
        emu.fire();
        emu.await(7, -1);
        // A fresh Player is created for the replay, since the old one is closed.
        assertNotSame(stage, player());
        assertEquals(Player.STARTED, player().getState());
    }
}
