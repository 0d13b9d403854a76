// Stand-in for the draw results service, which can't be reached from here. It answers the two
// calls the app makes, computed on each request from one draw file:
//   GET /ws/LoteriaNavidadPremiados?n=resumen   the summary of the draw
//   GET /ws/LoteriaNavidadPremiados?n=NUMBER    the prize of one 20 € décimo of NUMBER
// Anything else is a 404. Run: java stubs/LotteryService.java PORT stubs/sorteo.properties
// and point the app at it with -Dlottery.api=http://127.0.0.1:PORT/ws/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class LotteryService {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String drawFile = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ws/LoteriaNavidadPremiados", exchange -> answer(exchange, drawFile));
        server.start();
        System.out.println("Results service stand-in on http://127.0.0.1:" + port + "/ws/");
    }

    static void answer(HttpExchange exchange, String drawFile) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/ws/LoteriaNavidadPremiados") && query != null && query.startsWith("n=")) {
            Properties draw = new Properties();
            try (Reader in = new FileReader(drawFile, StandardCharsets.UTF_8)) {
                draw.load(in);
            }
            String n = query.substring(2);
            body = n.equals("resumen") ? summary(draw) : number(draw, n);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String summary(Properties draw) {
        StringBuilder json = new StringBuilder("info={");
        for (int i = 1; i <= 13; i++) {
            json.append("\"numero").append(i).append("\":").append(drawn(draw, "numero" + i)).append(',');
        }
        json.append("\"timestamp\":").append(Long.parseLong(draw.getProperty("timestamp").trim()))
                .append(",\"status\":").append(status(draw))
                .append(",\"listaPDF\":\"\",\"urlAudio\":\"\",\"error\":0}");
        return json.toString();
    }

    static String number(Properties draw, String n) {
        int numero;
        try {
            numero = Integer.parseInt(n);
        } catch (NumberFormatException e) {
            return null;
        }
        int error = numero < 0 || numero > 99999 ? 1 : 0;
        long prize = 0;
        if (error == 0) {
            for (String key : draw.stringPropertyNames()) {
                if (key.startsWith("premio.") && Integer.parseInt(key.substring(7).trim()) == numero) {
                    prize = Long.parseLong(draw.getProperty(key).trim());
                }
            }
        }
        return "busqueda={\"numero\":" + numero + ",\"premio\":" + prize + ",\"timestamp\":"
                + Long.parseLong(draw.getProperty("timestamp").trim()) + ",\"status\":" + status(draw)
                + ",\"error\":" + error + "}";
    }

    static int status(Properties draw) {
        return Integer.parseInt(draw.getProperty("status").trim());
    }

    static int drawn(Properties draw, String key) {
        return Integer.parseInt(draw.getProperty(key, "-1").trim());
    }
}
