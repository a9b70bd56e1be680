package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless device and drives it with key codes. */
final class Emulator {
    final GameMIDlet midlet;
    final GameCanvas game;

    private Emulator() throws Exception {
        MIDletBridge.clear();
        Headless.main(new String[] {"--propertiesjad", "game.jad", "--appclassloader", "system", GameMIDlet.class.getName()});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
    }

    static Emulator start() throws Exception {
        return new Emulator();
    }

    Canvas canvas() {
        return game.canvas;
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

    /** A field of the game, read as the program holds it. */
    Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    int key(int gameAction) {
        return canvas().getKeyCode(gameAction);
    }

    /** Waits up to ten seconds for the game to reach screen state, and menu page when >= 0. */
    void await(int state, int page) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!(game.screenState == state && (page < 0 || game.subState2 == page))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + game.screenState + "/" + game.subState2 + ", wanted " + state + "/" + page);
            }
            Thread.sleep(20);
        }
    }
}
