// Stand-in for the news API server (the hosts in requests/Host.java, which can't be had here): a
// small HTTP server on 127.0.0.1 and a free port that answers the app's requests from ContentStore:
// the config, list definitions and pages, search, content by id and by URL, the video id mapper,
// and the image resizer (a plain PNG of the requested size). Unknown paths and ids answer 404.
package newsapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class NewsApiServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int MAX_IMAGE_SIDE = 4096;

    private final HttpServer server;
    private final String baseUrl;
    private final ContentStore store;

    private NewsApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        store = new ContentStore(baseUrl);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "newsapi");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static NewsApiServer start() throws IOException {
        NewsApiServer newsApiServer = new NewsApiServer();
        newsApiServer.server.start();
        return newsApiServer;
    }

    /** The base URI to give the app as its host, e.g. http://127.0.0.1:40123 */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Raw segments: a story URL is one segment whose slashes arrive as %2F.
            List<String> path = Arrays.asList(exchange.getRequestURI().getRawPath().substring(1).split("/", -1));
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            int from = query.containsKey("from") ? Integer.parseInt(query.get("from")) : 0;
            String first = decode(path.get(0));
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, null);
            } else if (first.equals("configs") && path.size() == 5) {
                send(exchange, 200, store.config(decode(path.get(1)), decode(path.get(4))));
            } else if (first.equals("lists") && path.size() == 2) {
                String listId = decode(path.get(1));
                send(exchange, 200, "false".equals(query.get("expanded"))
                        ? store.listDefinition(listId) : store.listPage(listId, from));
            } else if (first.equals("content") && path.size() == 2 && path.get(1).isEmpty()) {
                search(exchange, query, from);
            } else if (first.equals("content") && path.size() == 2) {
                send(exchange, 200, store.content(decode(path.get(1))));
            } else if (first.equals("content") && path.size() == 3 && path.get(1).equals("url")) {
                send(exchange, 200, store.contentByUrl(decode(path.get(2))));
            } else if (first.equals("content") && path.size() == 4 && path.get(1).equals("videos")
                    && path.get(2).equals("mapper")) {
                String youTubeId = store.youTubeId(decode(path.get(3)));
                send(exchange, 200, youTubeId == null ? null : MAPPER.createObjectNode().put("id", youTubeId));
            } else if (first.equals("images") && path.size() == 1 && query.containsKey("url")) {
                resize(exchange, query);
            } else if (first.equals("originals") && path.size() == 2
                    && store.imageSize(baseUrl + "/originals/" + decode(path.get(1))) != null) {
                int[] size = store.imageSize(baseUrl + "/originals/" + decode(path.get(1)));
                sendImage(exchange, size[0], size[1]);
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException | JsonProcessingException e) {
            send(exchange, 400, MAPPER.createObjectNode().put("error", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void search(HttpExchange exchange, Map<String, String> query, int from) throws IOException {
        for (String field : new String[]{"cats", "cats_slug", "tags", "tags_slug"}) {
            if (query.containsKey(field)) {
                send(exchange, 200, store.search(field, MAPPER.readTree(query.get(field)), from));
                return;
            }
        }
        send(exchange, 400, MAPPER.createObjectNode().put("error", "a search needs cats, cats_slug, tags or tags_slug"));
    }

    /** w and h as asked; a missing one follows the source image's aspect ratio (square if unknown). */
    private void resize(HttpExchange exchange, Map<String, String> query) throws IOException {
        // The picture at url is never fetched: only its stored size is read, to keep the aspect
        // ratio. The answer is a one-colour image whatever the source shows, unlike a real
        // resizer, which returns the source picture scaled.
        int[] source = store.imageSize(query.get("url"));
        if (source == null) {
            source = new int[]{1, 1};
        }
        Integer width = query.containsKey("w") ? Integer.valueOf(query.get("w")) : null;
        Integer height = query.containsKey("h") ? Integer.valueOf(query.get("h")) : null;
        if (width == null && height == null) {
            width = source[0] > 1 ? source[0] : 400;
        }
        if (width == null) {
            width = Math.max(1, height * source[0] / source[1]);
        } else if (height == null) {
            height = Math.max(1, width * source[1] / source[0]);
        }
        sendImage(exchange, Math.min(width, MAX_IMAGE_SIDE), Math.min(height, MAX_IMAGE_SIDE));
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null && status == 200) {
            status = 404;
        }
        if (body == null) {
            body = MAPPER.createObjectNode().put("error", status == 404 ? "not found" : "bad request");
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendImage(HttpExchange exchange, int width, int height) throws IOException {
        byte[] png = plainPng(width, height);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    /** A PNG of one solid colour: 8-bit RGB, each row a filter byte and its pixels. */
    static byte[] plainPng(int width, int height) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) 0x5b;
                row[2 + x * 3] = (byte) 0x7d;
                row[3 + x * 3] = (byte) 0xa8;
            }
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
                        equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
