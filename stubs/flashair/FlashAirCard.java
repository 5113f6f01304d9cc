/*
 * Stand-in for the FlashAir Wi-Fi SD card, a device that is not rebuilt here: an HTTP server on a
 * loopback port that answers /upload.cgi the way the app uses it. A GET with WRITEPROTECT=OFF and
 * UPDIR=/dir answers SUCCESS and sets the upload folder; a multipart POST stores the posted file
 * under the card's folder at dir/name. The app keeps its host name "flashair": Java's proxy
 * settings (http.proxyHost, http.proxyPort) send its requests here.
 */
package flashair;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FlashAirCard {
    private final HttpServer server;
    private final File root;
    private String dir = null;

    public FlashAirCard(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload.cgi", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer = "ERROR";
        if (exchange.getRequestMethod().equals("GET")) {
            String query = exchange.getRequestURI().getQuery();
            boolean writable = false;
            String updir = null;
            // Only WRITEPROTECT and UPDIR are read; other upload.cgi parameters the card accepts,
            // such as FTIME and DEL, are ignored, and a GET lacking either of the two answers
            // ERROR.
            for (String param : query == null ? new String[0] : query.split("&")) {
                writable |= param.equals("WRITEPROTECT=OFF");
                if (param.startsWith("UPDIR=/")) {
                    updir = param.substring("UPDIR=/".length());
                }
            }
            if (writable && updir != null) {
                dir = updir;
                answer = "SUCCESS";
            }
        } else if (dir != null) {
            // Bytes are read as ISO-8859-1 so that each character stands for one byte of the body.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int name = body.indexOf("filename=\"");
            if (type != null && type.contains("boundary=") && name >= 0) {
                String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
                name += "filename=\"".length();
                String fileName = body.substring(name, body.indexOf('"', name));
                int start = body.indexOf("\r\n\r\n", name) + 4;
                int end = body.indexOf(boundary, start);
                if (start >= 4 && end >= 0) {
                    File file = new File(new File(root, dir), fileName);
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
                    answer = "SUCCESS";
                }
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(answer.equals("SUCCESS") ? 200 : 400, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
