import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the promotion server (an ad service, not rebuilt): serves on this machine the list
 * of promoted games that PromotionPage reads, one game a line as title|link|icon address, for
 * the query that PromotionCanvas.openPromotion sends. The requesting game (app_id) is left out,
 * and the games of the asked category (categories_a) come first. Icons are 50x50 flat fills.
 * Start: java stubs/PromotionServer.java [port]   (8080 by default)
 */
public class PromotionServer {

    // id, category, title, link
    static final String[][] GAMES = {
        { "101", "Puzzle", "Block Slide", "http://games.example/block-slide" },
        { "102", "Puzzle", "One Stroke", "http://games.example/one-stroke" },
        { "103", "Arcade", "Star Runner", "http://games.example/star-runner" },
        { "104", "Puzzle", "Tile Twist", "http://games.example/tile-twist" },
        { "105", "Cards", "Solitaire Plus", "http://games.example/solitaire-plus" },
    };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/promotion/newpromotion1.aspx", PromotionServer::list);
        server.createContext("/promotion/icon", PromotionServer::icon);
        server.start();
        System.out.println("promotion server on http://127.0.0.1:" + port);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void list(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder same = new StringBuilder(), other = new StringBuilder();
        for (String[] game : GAMES) {
            if (!game[0].equals(query.get("app_id"))) {
                StringBuilder to = game[1].equalsIgnoreCase(query.get("categories_a")) ? same : other;
                to.append(game[2]).append('|').append(game[3]).append('|')
                        .append(host).append("/promotion/icon?id=").append(game[0]).append('\n');
            }
        }
        send(exchange, "text/plain; charset=utf-8", same.append(other).toString().getBytes(StandardCharsets.UTF_8));
    }

    static void icon(HttpExchange exchange) throws IOException {
        String id = query(exchange).get("id");
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x406080 + (id == null ? 0 : id.hashCode() * 0x2F1B3D) & 0xFFFFFF;
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
