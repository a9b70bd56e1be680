/*
 * The full-screen lcdui Canvas of the game: paints through GameCanvas.paintScreen, keeps the
 * MIDP key-state bits (1 << game action) of the keys held down, hands each key press to
 * handleKeyInput, and pauses the game through checkState when something else hides it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Renderer extends Canvas {
    /** Bits of the held keys: 2 up, 4 left, 0x20 right, 0x40 down, 0x100 fire. */
    public int state;

    private GameCanvas game;

    public Renderer(GameCanvas game) {
        this.game = game;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        game.paintScreen(g);
    }

    protected void keyPressed(int keyCode) {
        state |= 1 << getGameAction(keyCode);
        game.handleKeyInput(keyCode);
    }

    protected void keyReleased(int keyCode) {
        state &= ~(1 << getGameAction(keyCode));
    }

    /** Pauses when something other than the game's own forms hides the canvas. */
    protected void hideNotify() {
        if (game.shown == this) {
            game.checkState();
        }
    }
}
