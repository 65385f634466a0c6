/*
 * Prepares wwwroot with files of known content and modification times, three FileServlet setups
 * (listing with icons and size sort, listing with hidden files and no redirect, no listing), a
 * mime entry for .txt and a virtual host, then sends requests through the running server. The
 * cases check conditional and range requests, default documents, listing contents and sort order,
 * the cache's comparison with the disk, and host selection.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileServlet jobs through the running server: ranges, defaults, listings, cache, hosts. */
public class FileServletTest {

    static TestServer server;
    static File root;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        root = new File(server.base, "wwwroot");
        // cached.txt is written before start and named in the files parameter, so it is loaded
        // into the cache at startup.
        String cached = new File(root, "cached.txt").getPath();
        write("cached.txt", "one", 1000000000000L);
        server.config("iws.ini", "default=index.html,default.htm")
            .config("servlets.ini", "file=stec.iws.FileServlet?directory_access=y&display_icons=y"
                + "&sort_field_name=Size&sort_descending=y&cache_size=1&files=" + cached,
                "alt=stec.iws.FileServlet?directory_access=y&use_redirect=n&include_hidden=y",
                "closed=stec.iws.FileServlet?directory_access=n")
            .config("aliases.ini", "/alt=servlet:alt", "/closed=servlet:closed")
            .config("mimetypes.ini", ".txt=text/plain&/icons/text.gif&Text File")
            .config("hosts.ini", "vhost.test=./vroot")
            .append("vroot/index.html", "virtual");
        // data.txt's time is 500 ms past a whole second, so second-precision HTTP dates of that
        // second count as equal.
        write("data.txt", "0123456789", 1000000000500L);
        write("dir/index.html", "dir index", 0);
        write("list/a.txt", "a", 1300000000000L);
        write("list/bb.html", "bbbbbbbbbbbbbbbbbbbb", 1100000000000L);
        write("list/c.gif", "ccccc", 1200000000000L);
        write("list/.hidden", "h", 0);
        write("custom/.directory.html", "Custom %uri%: %list%.", 0);
        write("custom/x.txt", "x", 0);
        new File(root, "empty").mkdirs();
        new File(root, "list/sub").mkdirs();
        server.start();
    }

    /**
     * Creates parent directories; a time of 0 or less keeps the write's own modification time.
     */
    static void write(String path, String text, long time) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        if (time > 0) {
            f.setLastModified(time);
        }
    }

    /**
     * HTTP date format in GMT with English day and month names.
     */
    static String httpDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    /**
     * A 206 whose Content-Range, Content-Length and body all match.
     */
    static void assertPart(String r, String range, String body) {
        assertTrue(r, r.startsWith("HTTP/1.1 206 "));
        assertEquals(range, TestServer.header(r, "Content-Range"));
        assertEquals(String.valueOf(body.length()), TestServer.header(r, "Content-Length"));
        assertEquals(body, TestServer.body(r));
    }

    /**
     * A 200 with the whole ten bytes and no Content-Range.
     */
    static void assertWhole(String r) {
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertNull(r, TestServer.header(r, "Content-Range"));
        assertEquals("0123456789", TestServer.body(r));
    }

    @Test
    public void conditionalAndRangedGets() throws Exception {
        // Same second as the file's time gives 304 with an empty body; a date a second earlier
        // sends the file.
        String r = server.get("/data.txt", "If-Modified-Since: " + httpDate(1000000000000L));
        assertTrue(r, r.startsWith("HTTP/1.1 304 "));
        assertEquals("", TestServer.body(r));
        assertWhole(server.get("/data.txt", "If-Modified-Since: " + httpDate(999999000000L)));
        // An unmodified-since date before the file's time gives 412; the file's own second passes.
        r = server.get("/data.txt", "If-Unmodified-Since: " + httpDate(999999000000L));
        assertTrue(r, r.startsWith("HTTP/1.1 412 "));
        assertWhole(server.get("/data.txt", "If-Unmodified-Since: " + httpDate(1000000000000L)));
        assertPart(server.get("/data.txt", "Range: bytes=2-5"), "bytes 2-5/10", "2345");
        // A suffix of 3 on ten bytes is bytes 7 to 9.
        assertPart(server.get("/data.txt", "Range: bytes=-3"), "bytes 7-9/10", "789");
        r = server.get("/data.txt", "Range: bytes=4-");
        assertPart(r, "bytes 4-9/10", "456789");
        String etag = TestServer.header(r, "ETag");
        // If-Range with the current ETag, or with the exact Last-Modified value, keeps the range;
        // an ETag that does not match sends the whole file.
        assertPart(server.get("/data.txt", "Range: bytes=2-5", "If-Range: " + etag), "bytes 2-5/10", "2345");
        assertWhole(server.get("/data.txt", "Range: bytes=2-5", "If-Range: \"other\""));
        assertPart(server.get("/data.txt", "Range: bytes=2-5", "If-Range: " + TestServer.header(r, "Last-Modified")),
            "bytes 2-5/10", "2345");
        // the ETag of a file that changed since no longer matches
        write("resume.txt", "abcdefghij", 1000000000000L);
        etag = TestServer.header(server.get("/resume.txt", "Range: bytes=0-3"), "ETag");
        // New content and a time 2 s later, so the earlier ETag is stale.
        write("resume.txt", "0123456789", 1000000002000L);
        assertWhole(server.get("/resume.txt", "Range: bytes=4-", "If-Range: " + etag));
    }

    @Test
    public void badRangesSendTheWholeFile() throws Exception {
        // A start past the end, a reversed range, a missing '=' and an unknown unit all give the
        // whole file.
        assertWhole(server.get("/data.txt", "Range: bytes=20-30"));
        assertWhole(server.get("/data.txt", "Range: bytes=5-2"));
        assertWhole(server.get("/data.txt", "Range: bytes 2-5"));
        assertWhole(server.get("/data.txt", "Range: lines=1-2"));
        // An end past the file is clamped to byte 9, and a suffix longer than the file covers all
        // ten bytes, still as 206.
        assertPart(server.get("/data.txt", "Range: bytes=8-30"), "bytes 8-9/10", "89");
        assertPart(server.get("/data.txt", "Range: bytes=-30"), "bytes 0-9/10", "0123456789");
        // a file past the int range is not cached: its range comes from the disk
        try (RandomAccessFile f = new RandomAccessFile(new File(root, "huge.bin"), "rw")) {
            // 3 << 30 = 3221225472 bytes, shown as the total in Content-Range.
            f.setLength(3L << 30);
        }
        assertPart(server.get("/huge.bin", "Range: bytes=1-2"), "bytes 1-2/3221225472", "\0\0");
        new File(root, "huge.bin").delete();
        // HTTP/1.0 knows no ranges nor If-Unmodified-Since
        String r = server.send("GET /data.txt HTTP/1.0\r\nRange: bytes=2-5\r\n"
            + "If-Unmodified-Since: " + httpDate(999999000000L) + "\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        assertEquals("0123456789", TestServer.body(r));
    }

    @Test
    public void defaultDocuments() throws Exception {
        // A directory with a default document is redirected to it, with or without the trailing
        // slash.
        String r = server.get("/dir/");
        assertTrue(r, r.startsWith("HTTP/1.1 302 "));
        assertTrue(r, TestServer.header(r, "Location").endsWith("/dir/index.html"));
        r = server.get("/dir");
        assertTrue(r, TestServer.header(r, "Location").endsWith("/dir/index.html"));
        // use_redirect=n serves the default document directly under the directory's own URL.
        r = server.get("/alt/dir/");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, TestServer.header(r, "Content-Type").startsWith("text/html"));
        assertEquals("dir index", TestServer.body(r));
    }

    @Test
    public void directoryListings() throws Exception {
        String r = server.get("/list/");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        String b = TestServer.body(r);
        assertTrue(b, b.contains("Index of /list"));
        // The .txt row has the icon and description from mimetypes.ini, the size right-aligned to
        // ten characters and the date and time in the default locale's short formats.
        assertTrue(b, b.contains("<img src=\"/icons/text.gif\"><a href=\"/list/a.txt\">a.txt</a></td><td>Text File</td>"
            + "<td align=\"right\">         1</td><td>"
            + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(1300000000000L)) + " "
            + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(1300000000000L)) + "</td>"));
        assertTrue(b, b.contains("<a href=\"/list/c.gif\">c.gif</a></td><td>GIF Image</td>"));
        assertTrue(b, b.contains("/list/sub\">sub</a></td><td>Folder</td><td align=\"right\"></td>"));
        assertFalse(b, b.contains(".hidden"));
        // Size descending: bb.html 20 bytes, c.gif 5, a.txt 1.
        assertOrder(b, "bb.html", "c.gif", "a.txt");
        // encoded dot segments are resolved in the links too
        b = TestServer.body(server.get("/list/sub/%2E%2E/"));
        assertTrue(b, b.contains("<a href=\"/list/a.txt\">a.txt</a>"));
        // Query parameters replace the configured sort field and direction.
        assertOrder(TestServer.body(server.get("/list/?sort_field_name=Name&sort_descending=n")),
            "a.txt", "bb.html", "c.gif", "sub");
        assertOrder(TestServer.body(server.get("/list/?sort_field_name=Type&sort_descending=n")),
            "sub", "c.gif", "bb.html", "a.txt");
        // Modified descending: a.txt 1.3e12 ms, c.gif 1.2e12, bb.html 1.1e12.
        assertOrder(TestServer.body(server.get("/list/?sort_field_name=Modified&sort_descending=y")),
            "a.txt", "c.gif", "bb.html");
        b = TestServer.body(server.get("/alt/list/"));
        // include_hidden lists .hidden, and without display_icons no images appear.
        assertTrue(b, b.contains("<a href=\"/alt/list/.hidden\">.hidden</a>"));
        assertOrder(b, ".hidden", "a.txt", "bb.html");
        assertFalse(b, b.contains("<img"));
        b = TestServer.body(server.get("/alt/list/?sort_field_name=Type&sort_descending=n"));
        assertTrue(b, b.contains("/alt/list/sub\">sub</a></td><td>Folder</td>"));
        assertOrder(b, "sub", "c.gif", "bb.html");
        // A .directory.html in the directory is used as the listing template, with %uri% given
        // without the trailing slash and %list% as the rows.
        assertTrue(TestServer.body(server.get("/custom/")).startsWith(
            "Custom /custom: <tr><td><img src=\"/icons/text.gif\"><a href=\"/custom/x.txt\">x.txt</a>"));
        b = TestServer.body(server.get("/empty/"));
        assertTrue(b, b.contains("Index of /empty"));
        // An empty directory lists the header but no rows; with directory_access=n it is
        // forbidden.
        assertFalse(b, b.contains("<td>"));
        assertTrue(server.get("/closed/empty/").startsWith("HTTP/1.1 403 "));
    }

    /**
     * Each name must appear as link text after the previous one; a missing name gives -1 and
     * fails.
     */
    static void assertOrder(String body, String... names) {
        int last = -1;
        for (String n : names) {
            int i = body.indexOf(">" + n + "</a>");
            assertTrue(n + " after " + last + ": " + body, i > last);
            last = i;
        }
    }

    @Test
    public void cachedFileFollowsTheDisk() throws Exception {
        // loaded by the files parameter: same time and length, so the cached copy is sent
        write("cached.txt", "ONE", 1000000000000L);
        // Same length and time as the cached copy, so the old "one" is sent although the disk now
        // says "ONE".
        assertEquals("one", TestServer.body(server.get("/cached.txt")));
        write("cached.txt", "two!", 1000000000000L);
        // A different length makes the server reload the file.
        assertEquals("two!", TestServer.body(server.get("/cached.txt")));
        write("cached.txt", "tw0!", 1000000001000L);
        // Same length but a new time also causes a reload.
        assertEquals("tw0!", TestServer.body(server.get("/cached.txt")));
        // a cached file that is deleted gives back its room, so loading another evicts nothing
        char[] big = new char[600000];
        write("gone.txt", new String(big), 0);
        server.get("/gone.txt");
        new File(root, "gone.txt").delete();
        assertTrue(server.get("/gone.txt").startsWith("HTTP/1.1 404 "));
        write("next.txt", new String(big), 0);
        server.get("/next.txt");
        write("cached.txt", "TW0!", 1000000001000L);
        // Same length and time as the cached "tw0!", so getting the old copy shows cached.txt is
        // still cached after next.txt was loaded.
        assertEquals("tw0!", TestServer.body(server.get("/cached.txt")));
    }

    @Test
    public void virtualHosts() throws Exception {
        // A Host header with the port still selects vhost.test, whose root gives a redirect to
        // index.html; an unknown host falls back to the main wwwroot.
        String r = server.send("GET / HTTP/1.1\r\nHost: vhost.test:" + server.port + "\r\nConnection: close\r\n\r\n");
        assertTrue(r, TestServer.header(r, "Location").endsWith("/index.html"));
        r = server.send("GET /index.html HTTP/1.1\r\nHost: vhost.test\r\nConnection: close\r\n\r\n");
        assertEquals("virtual", TestServer.body(r).trim());
        r = server.send("GET /data.txt HTTP/1.1\r\nHost: other.test\r\nConnection: close\r\n\r\n");
        assertEquals("0123456789", TestServer.body(r));
    }
}
