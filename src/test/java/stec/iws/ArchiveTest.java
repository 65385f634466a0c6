/*
 * Builds a test tree with a FileServlet configuration, a marker appended to html/messages.html and
 * a file under wwwroot/dir, then starts through startArchive, which uses archive/site.jar. The
 * cases check that configuration, error templates and content all come from that jar.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the server from a .jar holding config/, html/ and wwwroot/. */
public class ArchiveTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        // Listings and redirects on, with a cache size of 4, so archived directories and ranges go
        // through the same servlet paths as disk files.
        server.config("servlets.ini", "file=stec.iws.FileServlet?directory_access=y&use_redirect=y&cache_size=4");
        server.append("html/messages.html", "<!-- archived -->");
        server.append("wwwroot/dir/a.txt", "hello archive");
        server.startArchive();
    }

    @Test
    public void startsWithTheArchivedConfigurationAndTemplates() throws Exception {
        String r = server.get("/no-such-file");
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        assertTrue(r, TestServer.body(r).contains("<!-- archived -->"));
        // Starting from the archive creates archive/contexts under the base directory.
        assertTrue(new File(server.base, "archive/contexts").isDirectory());
    }

    @Test
    public void servesArchivedEntriesListingsAndRanges() throws Exception {
        ZipEntry e;
        // The entry is read straight from the jar to know the size and time the response must
        // report.
        try (ZipFile zip = new ZipFile(new File(server.base, "archive/site.jar"))) {
            e = zip.getEntry("wwwroot/index.html");
        }
        String r = server.get("/index.html");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertEquals("text/html", TestServer.header(r, "Content-Type"));
        assertEquals(String.valueOf(e.getSize()), TestServer.header(r, "Content-Length"));
        // Compared in whole seconds because HTTP dates carry no milliseconds.
        assertEquals(e.getTime() / 1000, Utils.parseHttpDate(TestServer.header(r, "Last-Modified")) / 1000);
        assertTrue(server.get("/dir/nothing.txt").startsWith("HTTP/1.1 404 "));
        r = server.get("/dir/");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && TestServer.body(r).contains("a.txt"));
        r = server.get("/dir/a.txt", "Range: bytes=2-5");
        assertTrue(r, r.startsWith("HTTP/1.1 206 "));
        // Bytes 2 to 5 of "hello archive" are "ello".
        assertEquals("ello", TestServer.body(r));
    }
}
