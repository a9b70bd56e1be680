/*
 * One HTTP GET to the score server, on its own thread. The server's scheme and host come from the
 * MIDlet property Score-Server; the path carries its own port and query. The first line of the
 * answer, or the failure, is handed back in GameCanvas.errorText.
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NetworkRequest implements Runnable {
    private String path;
    private GameCanvas game;

    public NetworkRequest(String path, GameCanvas game) {
        this.path = path;
        this.game = game;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        StringBuffer answer = new StringBuffer();
        try {
            HttpConnection connection = (HttpConnection) Connector.open(GameMIDlet.server + path);
            InputStream in = connection.openInputStream();
            for (int c; (c = in.read()) != -1 && c != '\n';) {
                answer.append((char) c);
            }
            in.close();
            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            answer.setLength(0);
            answer.append(ex.toString());
        }
        game.errorText = answer.toString().trim();
    }

    /** Escapes, as UTF-8 %XX, the characters of a typed value that a URL cannot hold or that split a query. */
    static String escape(String text) {
        StringBuffer url = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b > ' ' && b < 0x7F && "\"<>\\^`{|}#%+&=".indexOf(b) < 0) {
                url.append((char) b);
            } else {
                url.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return url.toString();
    }
}
