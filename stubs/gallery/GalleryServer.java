// Stand-in for the picture gallery that UploadForm posts to (the site the code names cannot be had):
// a small HTTP server on 127.0.0.1 that takes the multipart POST to /gallery/mup.php, keeps the
// picture in memory and answers with the address where it serves it back (GET); a post without a
// login ("user") or without a file gets an "error: ..." answer. Logins are not checked.
// Run: java -cp <classpath> gallery.GalleryServer <port>; the program reaches it through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GalleryServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern MIME = Pattern.compile("Content-Type:\\s*([^\r\n]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"");
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Starts the gallery on 127.0.0.1 at this port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GalleryServer gallery = new GalleryServer();
        server.createContext("/gallery/", gallery::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (x.getRequestMethod().equals("GET")) {
            byte[] picture = pictures.get(path);
            if (picture == null) {
                answer(x, 404, "text/plain", "error: not found".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(x, 200, types.get(path), picture);
            }
            return;
        }
        if (!path.equals("/gallery/mup.php")) {
            answer(x, 404, "text/plain", "error: not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Bytes as ISO-8859-1 chars: one char per byte, so the file part comes back unchanged.
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String user = "", ext = null, mime = null;
        byte[] file = null;
        for (String part : body.split(Pattern.quote("--" + type.replaceAll(".*boundary=", "")))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = part.substring(0, end), value = part.substring(end + 4, part.length() - 2);
            Matcher name = NAME.matcher(head), fileName = FILE_NAME.matcher(head);
            if (fileName.find()) {
                ext = fileName.group(1) == null ? "" : fileName.group(1);
                Matcher m = MIME.matcher(head);
                mime = m.find() ? m.group(1) : "application/octet-stream";
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find() && name.group(1).equals("user")) {
                user = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        String reply;
        if (user.isEmpty()) {
            reply = "error: no login";
        } else if (file == null || file.length == 0) {
            reply = "error: no file";
        } else {
            String stored = "/gallery/" + (pictures.size() + 1) + ext;
            pictures.put(stored, file);
            types.put(stored, mime);
            reply = "http://" + x.getRequestHeaders().getFirst("Host") + stored;
            System.out.println("gallery: stored " + stored + " (" + file.length + " bytes) from " + user);
        }
        answer(x, 200, "text/plain; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }
}
