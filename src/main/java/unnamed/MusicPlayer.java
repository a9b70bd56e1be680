/*
 * Background music: a MIDI player over a sound of bundle 3. A failure to create or start it (no
 * sound device on the host, say) is printed and the game goes on without it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {
    private Player player;

    public MusicPlayer(int id) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(new Resource(id).data), "audio/midi");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Starts playing; a count of 0 loops until stop, another plays that many times. */
    public void play(int count) {
        if (player == null) {
            return;
        }
        try {
            player.realize();
            player.setLoopCount(count == 0 ? -1 : count);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        player.close();
    }
}
