/*
 * Starts a server with only the shipped files and checks that GET, HEAD, a missing path and PUT
 * give the expected status, headers and body for wwwroot/index.html.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Serves one file through the running server. */
public class StaticFileTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer().start();
    }

    @Test
    public void getReturnsTheFile() throws Exception {
        String r = server.get("/index.html");
        // Read as ISO-8859-1, so each byte is one char and the string length equals the byte count
        // that Content-Length gives.
        String expected = new String(Files.readAllBytes(Paths.get("wwwroot/index.html")), "ISO-8859-1");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("text/html", TestServer.header(r, "Content-Type"));
        assertEquals(String.valueOf(expected.length()), TestServer.header(r, "Content-Length"));
        assertNotNull(TestServer.header(r, "Last-Modified"));
        assertEquals(expected, TestServer.body(r));
    }

    @Test
    public void headReturnsHeadersWithoutBody() throws Exception {
        String r = server.request("HEAD", "/index.html");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("text/html", TestServer.header(r, "Content-Type"));
        assertNotNull(TestServer.header(r, "Last-Modified"));
        // HEAD keeps the GET headers but must send nothing after the blank line.
        assertEquals("", TestServer.body(r));
    }

    @Test
    public void missingFileGivesTheNotFoundPage() throws Exception {
        String r = server.get("/no-such-file");
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        assertTrue(r, TestServer.body(r).contains("<html"));
        assertTrue(r, TestServer.body(r).contains("404"));
    }

    @Test
    public void putIsNotAllowed() throws Exception {
        String r = server.request("PUT", "/index.html", "Content-Length: 0");
        // Content-Length 0 makes the request complete, so the 405 can only come from the method
        // being refused.
        assertTrue(r, r.startsWith("HTTP/1.1 405 "));
    }
}
