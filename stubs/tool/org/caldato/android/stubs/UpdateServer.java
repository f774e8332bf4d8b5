/*
 * UpdateServer: a stand-in for the app's content server, not app code. That server can't be had, so
 * this plain-HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) answers the app's requests
 * from the sample database in src/main/assets and the small data files in stubs/tool/server:
 *   get/db          a JSON array holding the one update it offers: dbName, version and stream from
 *                   server/db.properties; size, checksum (hex MD5) and urls from the file it serves,
 *                   which is the sample database zipped at start (SampleDatabase.zipDatabase)
 *   db/<name>       that file: 200 for a plain GET, 206 from byte N for "Range: bytes=N-"
 *   get/loc         the base URL of the media of the asking database version (query d):
 *                   http://127.0.0.1:<port>/media/<d>
 *   media/<d>/3/..  the pictures of the sample database (3/<id5><index>, 3/ad<index>)
 *   get/ad          the campaign in server/campaign.json
 *   get/buy         the offers of server/offers.tsv as JSON (price in cents), baseUrl = this server
 *   sell            a plain page naming the offer and account asked for (the shop stays outside)
 * Anything else is 404. Run it from the project root (arguments: port, default 8000; project root):
 *   mvn -q -o -B test-compile exec:java -Dexec.mainClass=org.caldato.android.stubs.UpdateServer -Dexec.classpathScope=test -Dexec.args=8000
 * and point the app at it with the line urls=http://127.0.0.1:8000/ in the file
 * <external storage>/Android/data/org.caldato.android.fungitron/config.
 * Tests start it on a free port (start(0)); offer() and cutAfter() let them offer another version
 * and drop a download midway, as a lost line or a killed app leaves it.
 */
package org.caldato.android.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File assets;
    private final File data;
    private final File dbFile;
    private final String checksum;
    private final Properties offer = new Properties();
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;
    private long cutBytes;
    private int cutAnswers;
    private CountDownLatch hold;

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 1 ? args[1] : ".");
        UpdateServer s = new UpdateServer(root).start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("UpdateServer answers on " + s.getBase() + "; the app's config line: urls=" + s.getBase());
        Thread.currentThread().join();
    }

    /** Reads the data from below the project root and zips the sample database it offers. */
    public UpdateServer(File root) throws IOException {
        this(new File(root, "src/main/assets"), new File(root, "stubs/tool/server"));
    }

    /** The database in assetsDir (as in src/main/assets), the data files in dataDir. */
    public UpdateServer(File assetsDir, File dataDir) throws IOException {
        assets = assetsDir;
        data = dataDir;
        InputStream in = new FileInputStream(new File(data, "db.properties"));
        offer.load(in);
        in.close();
        dbFile = File.createTempFile("updateserver", ".zip");
        dbFile.deleteOnExit();
        SampleDatabase.zipDatabase(assets, dbFile);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest(Files.readAllBytes(dbFile.toPath()))) {
                sb.append(String.format("%02x", b));
            }
            checksum = sb.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Listens on 127.0.0.1 at port (0 = a free one). */
    public UpdateServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "UpdateServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBase() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The database file served under db/, as it was zipped. */
    public File getDatabaseFile() {
        return dbFile;
    }

    /** Requests seen so far, each "path[?query] [Range] -> status". */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Offers this version from now on, instead of the one in db.properties. */
    public void offer(int version) {
        offer.setProperty("version", String.valueOf(version));
    }

    /**
     * The next answers answers of the database file end after bytes bytes and close the connection.
     * With hold, each waits with those bytes sent until release().
     */
    public synchronized void cutAfter(long bytes, int answers, boolean hold) {
        cutBytes = bytes;
        cutAnswers = answers;
        this.hold = hold ? new CountDownLatch(1) : null;
    }

    public void release() {
        if (hold != null) {
            hold.countDown();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String range = ex.getRequestHeaders().getFirst("Range");
        int status;
        try {
            if ("/get/db".equals(path)) {
                status = send(ex, "application/json", "[{\"dbName\":" + quote(offer.getProperty("dbName"))
                        + ",\"version\":" + offer.getProperty("version") + ",\"size\":" + dbFile.length()
                        + ",\"stream\":" + quote(offer.getProperty("stream")) + ",\"urls\":" + quote(getBase() + dbPath().substring(1))
                        + ",\"checksum\":" + quote(checksum) + "}]");
            } else if (path.equals(dbPath())) {
                status = sendDatabase(ex, range);
            } else if ("/get/loc".equals(path)) {
                String d = param(query, "d");
                status = send(ex, "text/plain", getBase() + "media/" + (d == null ? "0" : d));
            } else if (path.matches("/media/\\d+/3/[0-9a-z]+")) {
                File f = new File(assets, path.substring(path.indexOf("/3/") + 1));
                status = f.isFile() ? send(ex, "application/octet-stream", Files.readAllBytes(f.toPath())) : notFound(ex);
            } else if ("/get/ad".equals(path)) {
                status = send(ex, "application/json", read("campaign.json").trim());
            } else if ("/get/buy".equals(path)) {
                status = send(ex, "application/json", offers());
            } else if ("/sell".equals(path)) {
                status = send(ex, "text/html", "<html><body><p>Offer " + param(query, "j") + " for account " + param(query, "e")
                        + " of device " + param(query, "i") + ": the purchase would be made on this page.</p></body></html>");
            } else {
                status = notFound(ex);
            }
        } finally {
            ex.close();
        }
        synchronized (this) {
            requests.add(path + (query == null ? "" : "?" + query) + (range == null ? "" : " " + range) + " -> " + status);
        }
    }

    private String dbPath() {
        return "/db/sample-" + offer.getProperty("version") + ".zip";
    }

    private int sendDatabase(HttpExchange ex, String range) throws IOException {
        long size = dbFile.length();
        long from = 0;
        Matcher m = range == null ? null : RANGE.matcher(range);
        int status = 200;
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (from >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return 416;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        long cut;
        CountDownLatch wait;
        synchronized (this) {
            cut = cutAnswers > 0 ? cutBytes : -1;
            wait = cutAnswers > 0 ? hold : null;
            cutAnswers--;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, size - from);
        OutputStream out = ex.getResponseBody();
        InputStream in = new FileInputStream(dbFile);
        try {
            in.skip(from);
            byte[] buf = new byte[4096];
            long left = cut >= 0 ? cut : size - from;
            for (int n = in.read(buf, 0, (int) Math.min(buf.length, left)); n > 0 && left > 0; n = in.read(buf, 0, (int) Math.min(buf.length, left))) {
                out.write(buf, 0, n);
                left -= n;
            }
            out.flush();
            if (wait != null) {
                wait.await(60, TimeUnit.SECONDS);
            }
            if (cut >= 0) {
                // Closing the exchange with bytes missing makes the JDK server drop the connection.
                ex.close();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            in.close();
        }
        return status;
    }

    /** offers.tsv (header line, then id, name, currency, price in cents, accounts) as ActivityBuy reads it. */
    private String offers() throws IOException {
        String[] lines = read("offers.tsv").split("\r?\n");
        StringBuilder sb = new StringBuilder("[");
        for (int i = 1; i < lines.length; i++) {
            String[] c = lines[i].split("\t");
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"id\":").append(quote(c[0])).append(",\"name\":").append(quote(c[1]))
                    .append(",\"currency\":").append(quote(c[2])).append(",\"price\":").append(Integer.parseInt(c[3]))
                    .append(",\"account\":").append(quote(c[4])).append(",\"baseUrl\":").append(quote(getBase())).append('}');
        }
        return sb.append(']').toString();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith(name + "=")) {
                    return java.net.URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static int send(HttpExchange ex, String type, String body) throws IOException {
        return send(ex, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        return 200;
    }

    private static int notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        return 404;
    }
}
