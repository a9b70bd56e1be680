package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as the README's start does in the window, and
 * drives it with key codes. Record stores are files under target/home (the pom points user.home there),
 * so they outlive a restart.
 */
final class Emulator {
    /** The game started last: it is ended before another starts, as the host ends it on exit. */
    private static Emulator running;

    final GameMIDlet midlet;
    final GameCanvas game;

    private Emulator() throws Exception {
        if (running != null && MIDletBridge.getMIDletContext(running.midlet) != null) {
            MIDletBridge.getMIDletAccess(running.midlet).destroyApp(true);
        }
        MIDletBridge.clear();
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "game.jad", "--appclassloader", "system",
            GameMIDlet.class.getName()});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        running = this;
    }

    /** Starts the game with an empty record store. */
    static Emulator start() throws Exception {
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        return new Emulator();
    }

    /** Ends this MIDlet and starts the game again on the same record store, up to its first splash. */
    Emulator restart() throws Exception {
        Emulator emu = new Emulator();
        emu.await(1, -1);
        return emu;
    }

    /** Presses and, a few frames later, releases a key, as a player would. */
    void press(int keyCode) throws InterruptedException {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        access.keyPressed(keyCode);
        Thread.sleep(80);
        access.keyReleased(keyCode);
        Thread.sleep(80);
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    int key(int gameAction) {
        return game.canvas.getKeyCode(gameAction);
    }

    void fire() throws InterruptedException {
        press(key(Canvas.FIRE));
    }

    /** A field of the game, read as the program holds it. */
    Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    void setField(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    AppCore store() throws Exception {
        return (AppCore) field("store");
    }

    /** Waits up to twenty seconds for the game to reach screen state, and menu page when page >= 0. */
    void await(int state, int page) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!(game.screenState == state && (page < 0 || game.subState2 == page))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + game.screenState + "/" + game.subState2 + ", wanted " + state + "/" + page);
            }
            Thread.sleep(20);
        }
    }

    /** Waits up to twenty seconds for done, polling often enough to see short states. */
    void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 20 s at " + new Throwable().getStackTrace()[1]);
            }
            Thread.sleep(2);
        }
    }

    /** From the start: the splashes (by time), the sound prompt (sound off) and the title, to the main menu. */
    Emulator toMenu() throws Exception {
        await(19, 5);
        fire();
        await(4, -1);
        fire();
        await(19, 0);
        return this;
    }

    /** Opens main-menu item (0 play, 1 endless, 2 high scores, 3 gallery, 4 sound, 5 help, 6 credits, 7 dedication, 8 exit). */
    void openMenuItem(int item) throws Exception {
        while (intField("pageIndex") != item) {
            press(key(Canvas.DOWN));
        }
        fire();
    }

    /** The cell at (row, col) of the board. */
    Cell cell(int row, int col) {
        return game.cells[row][col];
    }

    /** The tile in the cell at (row, col). */
    Tile tile(int row, int col) {
        return game.sprites[cell(row, col).tile];
    }

    /**
     * A swap of two NORMAL cells that lines up three, read from the board: {row, col, Canvas.RIGHT
     * or Canvas.DOWN}, the first in row order, or null.
     */
    int[] findMove() throws Exception {
        int[][] t = colours();
        for (int r = 0; r < t.length; r++) {
            for (int c = 0; c < 8; c++) {
                for (int d = 0; d < 2; d++) {
                    int r2 = r + d, c2 = c + 1 - d, a = t[r][c];
                    if (r2 < t.length && c2 < 8 && movable(r, c) && movable(r2, c2)) {
                        t[r][c] = t[r2][c2];
                        t[r2][c2] = a;
                        boolean match = line(t, r, c) || line(t, r2, c2);
                        t[r2][c2] = t[r][c];
                        t[r][c] = a;
                        if (match) {
                            return new int[] {r, c, d == 0 ? Canvas.RIGHT : Canvas.DOWN};
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Whether some line of three lies on the board. */
    boolean hasLine() throws Exception {
        int[][] t = colours();
        for (int r = 0; r < t.length; r++) {
            for (int c = 0; c < 8; c++) {
                if (line(t, r, c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A NORMAL cell with a coloured tile, one a swap may move. */
    private boolean movable(int row, int col) {
        return cell(row, col).state == Cell.NORMAL && tile(row, col).type >= 0;
    }

    /** The board's colours; a cell that holds no coloured tile (NORMAL or SPECIAL) gets a value of its own. */
    private int[][] colours() throws Exception {
        int[][] t = new int[intField("boardRows")][8];
        for (int r = 0; r < t.length; r++) {
            for (int c = 0; c < 8; c++) {
                int state = cell(r, c).state, type = tile(r, c).type;
                boolean plain = (state == Cell.NORMAL || state == Cell.SPECIAL) && type >= 0;
                t[r][c] = plain ? type : -100 - r * 8 - c;
            }
        }
        return t;
    }

    /** Whether three or more of one colour line up through (r, c). */
    private static boolean line(int[][] t, int r, int c) {
        int h = 1, v = 1;
        for (int i = c - 1; i >= 0 && t[r][i] == t[r][c]; i--) h++;
        for (int i = c + 1; i < 8 && t[r][i] == t[r][c]; i++) h++;
        for (int i = r - 1; i >= 0 && t[i][c] == t[r][c]; i--) v++;
        for (int i = r + 1; i < t.length && t[i][c] == t[r][c]; i++) v++;
        return h > 2 || v > 2;
    }

    /** By keys: the cursor to (row, col), fire, and the key of gameAction (the direction to swap to). */
    void swap(int row, int col, int gameAction) throws Exception {
        while (intField("cursorX") != col) {
            press(key(intField("cursorX") < col ? Canvas.RIGHT : Canvas.LEFT));
        }
        while (intField("cursorY") != row) {
            press(key(intField("cursorY") < row ? Canvas.DOWN : Canvas.UP));
        }
        fire();
        press(key(gameAction));
    }
}
