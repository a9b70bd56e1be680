/*
 * The MIDlet that the host starts: it creates the game and starts its frame loop, pauses it when
 * the host pauses, and stops the loop when the host destroys it; GameCanvas ends the MIDlet on exit.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    /** Scheme and host of the score server, from the MIDlet property Score-Server. */
    static String server;

    GameCanvas game;

    protected void startApp() {
        if (game == null) {
            server = getAppProperty("Score-Server");
            game = new GameCanvas(this);
            game.start();
        }
    }

    protected void pauseApp() {
        game.checkState();
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
