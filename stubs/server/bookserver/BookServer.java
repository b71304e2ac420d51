// A stand-in for the app's book server, serving the books in stubs/server/books.txt over HTTP,
// for the tests (started in-process) and the start command (run alone from the project root):
//   java stubs/server/bookserver/BookServer.java 8080
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's book requests over HTTP on the loopback address, using books that are read
 * once, at construction, from a pipe-separated text file, so later edits to that file are not seen
 * until a new server is built. Each request runs `handle` on the cached daemon pool.
 * `/chapter/{identity}/{n}` returns one chapter as plain text. The `/ebook` paths read their
 * arguments from the Base64 JSON in the `data` query parameter and reply with hand-built JSON. The
 * home endpoint sends an upgrade reply with code 105, instead of the catalogue, whenever the sent
 * `vercode` is below `latestVersion`. Any RuntimeException becomes a 500 reply carrying the
 * exception's text.
 */
public class BookServer {
    public static final int PAGE_SIZE = 3;
    static final String DEFAULT_PKG = "com.cocoreader.ebook";

    static final class Chapter {
        final String title;
        final List<String> paragraphs = new ArrayList<>();
        Chapter(String title) { this.title = title; }
    }

    static final class Book {
        String identity, title, author, category, album, updated, words, summary;
        int id, status;
        final List<Chapter> chapters = new ArrayList<>();
    }

    private final List<Book> books;
    private final int latestVersion;
    private final boolean force;
    private final ExecutorService executor;
    private final HttpServer server;

    public BookServer(int port, int latestVersion, boolean force) throws IOException {
        this.latestVersion = latestVersion;
        this.force = force;
        this.books = load(Path.of(System.getProperty("bookserver.data", "stubs/server/books.txt")));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bookserver");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        Thread starter = new Thread(server::start, "bookserver-start"); // the dispatcher thread
        starter.setDaemon(true); // inherits daemon status from the thread that starts it
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static int appVersionCode() {
        try {
            String manifest = Files.readString(Path.of("src/main/AndroidManifest.xml"));
            Matcher m = Pattern.compile("android:versionCode\\s*=\\s*\"(\\d+)\"").matcher(manifest);
            return m.find() ? Integer.parseInt(m.group(1)) : 1;
        } catch (IOException e) { return 1; }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int latest = Integer.getInteger("bookserver.latest", appVersionCode());
        BookServer s = new BookServer(port, latest, Boolean.getBoolean("bookserver.force"));
        System.out.println(s.baseUrl());
        Thread.currentThread().join(); // the server's threads are daemons; keep this JVM alive
    }

    // ---- data file: "B|identity|id|title|author|category|album|status|last_update_time|word_count|summary",
    // ---- then "C|chapter title" lines, each followed by its paragraphs one per line; # starts a comment.
    static List<Book> load(Path file) throws IOException {
        List<Book> list = new ArrayList<>();
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("B|")) {
                String[] f = line.split("\\|", 11);
                Book b = new Book();
                b.identity = f[1]; b.id = Integer.parseInt(f[2]); b.title = f[3]; b.author = f[4];
                b.category = f[5]; b.album = f[6]; b.status = Integer.parseInt(f[7]);
                b.updated = f[8]; b.words = f[9]; b.summary = f[10];
                list.add(b);
            } else if (line.startsWith("C|")) {
                list.get(list.size() - 1).chapters.add(new Chapter(line.substring(2)));
            } else {
                Book b = list.get(list.size() - 1);
                b.chapters.get(b.chapters.size() - 1).paragraphs.add(line);
            }
        }
        return list;
    }

    // ---- HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/chapter/")) {
                String text = chapterText(path.substring("/chapter/".length()));
                send(ex, text == null ? 404 : 200, "text/plain; charset=utf-8", text == null ? "not found" : text);
                return;
            }
            Map<String, String> q = request(ex.getRequestURI().getRawQuery());
            String json = switch (path) {
                case "/ebook/home" -> home(q);
                case "/ebook/album" -> page(b -> b.album.equals(q.get("type")), q);
                case "/ebook/category" -> page(b -> b.category.equals(q.get("category")), q);
                case "/ebook/search" -> {
                    String s = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                    yield page(b -> b.title.toLowerCase(Locale.ROOT).contains(s)
                            || b.author.toLowerCase(Locale.ROOT).contains(s), q);
                }
                case "/ebook/rec" -> "{\"code\":200,\"list\":" + bookArray(books) + "}";
                case "/ebook/detail" -> detail(q.get("identity"));
                default -> null;
            };
            if (json == null) send(ex, 404, "text/plain; charset=utf-8", "not found");
            else send(ex, 200, "application/json; charset=utf-8", json);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The "data" query parameter: URL-encoded Base64 of a flat JSON object of strings; anything wrong gives {}. */
    static Map<String, String> request(String form) {
        if (form == null) return new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.startsWith("data=")) continue;
            try {
                String b64 = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8).replace(' ', '+');
                return parseJson(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                return new LinkedHashMap<>();
            }
        }
        return new LinkedHashMap<>();
    }

    /** Parses {"k":"v",...}; bare values (numbers, true, null) are kept as their text. */
    static Map<String, String> parseJson(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        int[] i = {skip(s, 0)};
        if (i[0] >= s.length() || s.charAt(i[0]) != '{') throw new IllegalArgumentException("not an object");
        i[0] = skip(s, i[0] + 1);
        while (i[0] < s.length() && s.charAt(i[0]) != '}') {
            String key = string(s, i);
            i[0] = skip(s, i[0]);
            if (s.charAt(i[0]) != ':') throw new IllegalArgumentException("':' expected");
            i[0] = skip(s, i[0] + 1);
            String value;
            if (s.charAt(i[0]) == '"') {
                value = string(s, i);
            } else {
                int start = i[0];
                while (i[0] < s.length() && ",}".indexOf(s.charAt(i[0])) < 0) i[0]++;
                value = s.substring(start, i[0]).strip();
            }
            map.put(key, value);
            i[0] = skip(s, i[0]);
            if (i[0] < s.length() && s.charAt(i[0]) == ',') i[0] = skip(s, i[0] + 1);
        }
        return map;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static String string(String s, int[] i) {
        if (s.charAt(i[0]) != '"') throw new IllegalArgumentException("string expected");
        StringBuilder sb = new StringBuilder();
        for (int p = i[0] + 1; ; p++) {
            char c = s.charAt(p);
            if (c == '"') { i[0] = p + 1; return sb.toString(); }
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(++p);
            if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(p + 1, p + 5), 16)); p += 4; continue; }
            int k = "nrtbf".indexOf(e); // anything else (\" \\ \/) stands for itself
            sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
        }
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            int k = "\"\\\n\r\t".indexOf(c);
            if (k >= 0) sb.append('\\').append("\"\\nrt".charAt(k));
            else sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static int intOr(String s, int fallback) {
        try { return Integer.parseInt(s.strip()); } catch (RuntimeException e) { return fallback; }
    }

    // ---- endpoints
    private String home(Map<String, String> q) {
        if (intOr(q.get("vercode"), 0) < latestVersion) {
            return "{\"code\":105,\"upgrade_log\":" + quote("A new version is available:\nfaster loading and reader fixes.")
                    + ",\"version\":" + quote(String.valueOf(latestVersion)) + ",\"force\":" + (force ? 1 : 0)
                    + ",\"pkg\":" + quote(q.getOrDefault("pkg", DEFAULT_PKG)) + "}";
        }
        LinkedHashSet<String> albums = new LinkedHashSet<>(), categories = new LinkedHashSet<>();
        for (Book b : books) { albums.add(b.album); categories.add(b.category); }
        List<String> albumJson = new ArrayList<>(), categoryJson = new ArrayList<>();
        for (String a : albums) {
            albumJson.add("{\"type\":" + quote(a) + ",\"list\":" + bookArray(filter(b -> b.album.equals(a))) + "}");
        }
        for (String c : categories) categoryJson.add("{\"category\":" + quote(c) + ",\"img\":\"\"}");
        return "{\"code\":200,\"album\":[" + String.join(",", albumJson) + "],\"category\":["
                + String.join(",", categoryJson) + "]}";
    }

    private String page(Predicate<Book> which, Map<String, String> q) {
        int page = Math.max(1, intOr(q.get("page"), 1));
        List<Book> all = filter(which);
        int from = (int) Math.min(all.size(), (long) (page - 1) * PAGE_SIZE);
        return "{\"code\":200,\"list\":" + bookArray(all.subList(from, Math.min(all.size(), from + PAGE_SIZE))) + "}";
    }

    private String detail(String identity) {
        Book b = find(identity);
        if (b == null) return "{\"code\":404}";
        List<String> chapters = new ArrayList<>();
        for (int n = 1; n <= b.chapters.size(); n++) {
            chapters.add("{\"identity\":" + quote(b.identity + "-c" + n) + ",\"ebook_identity\":" + quote(b.identity)
                    + ",\"id\":" + n + ",\"title\":" + quote(b.chapters.get(n - 1).title) + ",\"is_free\":1,\"content\":"
                    + quote(baseUrl() + "/chapter/" + b.identity + "/" + n) + "}");
        }
        String fields = bookJson(b);
        return "{\"code\":200,\"ebookDetail\":" + fields.substring(0, fields.length() - 1)
                + ",\"list\":[" + String.join(",", chapters) + "]}}";
    }

    private String chapterText(String rest) {
        String[] parts = rest.split("/");
        Book b = parts.length == 2 ? find(parts[0]) : null;
        int n = parts.length == 2 ? intOr(parts[1], 0) : 0;
        if (b == null || n < 1 || n > b.chapters.size()) return null;
        Chapter c = b.chapters.get(n - 1);
        return c.title + "\n" + String.join("\n", c.paragraphs) + "\n";
    }

    private Book find(String identity) {
        for (Book b : books) if (b.identity.equals(identity)) return b;
        return null;
    }

    private List<Book> filter(Predicate<Book> which) {
        List<Book> out = new ArrayList<>();
        for (Book b : books) if (which.test(b)) out.add(b);
        return out;
    }

    private static String bookArray(List<Book> list) {
        List<String> items = new ArrayList<>();
        for (Book b : list) items.add(bookJson(b));
        return "[" + String.join(",", items) + "]";
    }

    private static String bookJson(Book b) {
        String latest = b.chapters.isEmpty() ? "" : b.chapters.get(b.chapters.size() - 1).title;
        return "{\"identity\":" + quote(b.identity) + ",\"id\":" + b.id + ",\"title\":" + quote(b.title)
                + ",\"author\":" + quote(b.author) + ",\"category\":" + quote(b.category) + ",\"img\":\"\""
                + ",\"status\":" + b.status + ",\"summary\":" + quote(b.summary)
                + ",\"last_update_time\":" + quote(b.updated) + ",\"latest_chapter\":" + quote(latest)
                + ",\"word_count\":" + quote(b.words) + "}";
    }
}
