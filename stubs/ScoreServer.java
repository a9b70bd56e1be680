/*
 * Stand-in for the game's score and dedication server, which cannot be had. It is no copy of that
 * server: it only answers the two requests the game sends, prints each with its parameters, and
 * answers one plain text line.
 *   upload:     http://host:8080/...UploadScore.asp?gameID&playerName&playerPhone&score&duration
 *   dedication: http://host/Mobile/dedicate/php/dedicate.php?gameid&rnum&rname&snum&sname&msg
 * Start: java stubs/ScoreServer.java   (port 80 needs root; both ports can be given: upload dedication)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScoreServer {
    static final String[] UPLOAD = {"gameID", "playerName", "playerPhone", "score", "duration"};
    static final String[] DEDICATION = {"gameid", "rnum", "rname", "snum", "sname", "msg"};

    public static void main(String[] args) throws Exception {
        serve(args.length > 0 ? Integer.parseInt(args[0]) : 8080, UPLOAD, "Upload Successful");
        serve(args.length > 1 ? Integer.parseInt(args[1]) : 80, DEDICATION, "Dedication sent");
        System.out.println("score server ready");
    }

    static void serve(int port, String[] names, String success) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> answer(exchange, names, success));
        server.start();
    }

    static void answer(HttpExchange exchange, String[] names, String success) throws java.io.IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            query.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestURI().getPath() + " " + query);
        String line = success;
        for (String name : names) {
            if (query.getOrDefault(name, "").isEmpty()) {
                line = "Missing parameter " + name;
                break;
            }
        }
        byte[] body = (line + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
