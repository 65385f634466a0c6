/*
 * Configures one starting connection thread, a maximum of two that wait when full, five requests
 * per kept-alive connection, small header, header count and body limits, folded headers, reverse
 * lookup and debug traces. Raw sockets send exact bytes and read responses byte by byte up to
 * Content-Length, so several responses on one connection can be told apart. The cases check
 * concurrency and waiting, keep-alive counting and timeout, limit errors, header folding, host
 * names and trace files.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main socket mode, keep-alive, request limits, line folding, dns_lookup and debug traces. */
public class ConnectionTest {

    static TestServer server;

    /** Echoes the remote host and the X-Fold header. */
    public static class Echo extends HttpServlet {
        /**
         * Sets the exact length so that read can stop at the end of the body.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            byte[] b = (req.getRemoteHost() + "|" + req.getHeader("X-Fold")).getBytes("ISO-8859-1");
            res.setContentLength(b.length);
            res.getOutputStream().write(b);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("iws.ini", "connections=1", "max_connections=2", "wait_on_full=y", "keep_alive_requests=5",
            "max_request_header_length=200", "max_request_header_count=32", "max_request_content_length=128",
            "multiline_request_headers=y", "dns_lookup=y", "debug=y");
        server.config("servlets.ini", "echo=stec.iws.ConnectionTest$Echo");
        server.config("aliases.ini", "/echo=servlet:echo");
        // A file already in debug/ before start, to show that old traces are removed.
        server.append("debug/stale.dbg", "old");
        server.start();
    }

    /** Opens a connection and sends raw text on it. */
    static Socket open(TestServer server, String raw) throws IOException {
        Socket s = new Socket("127.0.0.1", server.port);
        // A 10 s timeout turns a hanging server into a test failure instead of a blocked run.
        s.setSoTimeout(10000);
        s.getOutputStream().write(raw.getBytes("ISO-8859-1"));
        return s;
    }

    /** Reads one response whose body has a Content-Length. */
    static String read(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Byte by byte up to the blank line, so none of the next response's bytes are consumed; an
        // early close throws with what was read.
        while (!b.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c == -1) {
                throw new IOException("closed after " + b);
            }
            b.write(c);
        }
        String head = b.toString("ISO-8859-1");
        // Then exactly Content-Length more bytes.
        for (int n = Integer.parseInt(TestServer.header(head, "Content-Length")); n > 0; n--) {
            b.write(in.read());
        }
        return b.toString("ISO-8859-1");
    }

    static final String GET = "GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n";

    /** Two clients at once: the second is answered while the first has not ended its request. */
    static String[] twoClients(TestServer server) throws IOException {
        // a sends only its request line and b a full request; b is read first, showing that a's
        // unfinished request does not hold up others. The result is a's response, then b's.
        try (Socket a = open(server, "GET /index.html HTTP/1.1\r\n"); Socket b = open(server, GET)) {
            String r = read(b);
            a.getOutputStream().write("Host: localhost\r\n\r\n".getBytes("ISO-8859-1"));
            return new String[] {read(a), r};
        }
    }

    @Test
    public void mainModeServesConcurrentClientsAndWaitsWhenFull() throws Exception {
        try (Socket a = open(server, GET); Socket b = open(server, GET)) {
            assertTrue(read(a).startsWith("HTTP/1.1 200 "));
            assertTrue(read(b).startsWith("HTTP/1.1 200 "));
            try (Socket c = open(server, GET)) {
                c.setSoTimeout(300);
                try {
                    // With max_connections=2 and wait_on_full, the third connection gets no byte
                    // within 300 ms.
                    c.getInputStream().read();
                    fail("served over max_connections");
                } catch (SocketTimeoutException e) {
                }
                // Closing a frees a handler, and the waiting connection is then served.
                a.close();
                c.setSoTimeout(10000);
                assertTrue(read(c).startsWith("HTTP/1.1 200 "));
            }
        }
        // The pool grew from the configured 1 thread to the maximum of 2.
        assertEquals(2, iws.threadCount);
    }

    @Test
    public void keepAliveServesRequestsOnOneConnectionUntilItsLimits() throws Exception {
        try (Socket s = open(server, "")) {
            // Requests 1 to 4 are answered Keep-Alive with "timeout=15, max=5"; the fifth reaches
            // keep_alive_requests, gets Close, and the server closes the socket (read gives -1).
            for (int i = 1; i <= 5; i++) {
                s.getOutputStream().write(GET.getBytes("ISO-8859-1"));
                String r = read(s);
                assertTrue(r, r.startsWith("HTTP/1.1 200 "));
                assertEquals(i < 5 ? "Keep-Alive" : "Close", TestServer.header(r, "Connection"));
                assertEquals(i < 5 ? "timeout=15, max=5" : null, TestServer.header(r, "Keep-Alive"));
            }
            assertEquals(-1, s.getInputStream().read());
        }
        String r = server.get("/index.html");
        assertEquals("Close", TestServer.header(r, "Connection"));
        // An HTTP/1.0 request is answered in HTTP/1.0 and closed.
        r = server.send("GET /index.html HTTP/1.0\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.0 200 "));
        assertEquals("Close", TestServer.header(r, "Connection"));
        int timeout = iws.keepAliveTimeoutMillis;
        // A 300 ms idle timeout makes the server close the idle connection quickly; restored in
        // finally so later cases keep the configured timeout.
        iws.keepAliveTimeoutMillis = 300;
        try (Socket s = open(server, GET)) {
            assertEquals("Keep-Alive", TestServer.header(read(s), "Connection"));
            long t = System.currentTimeMillis();
            assertEquals(-1, s.getInputStream().read());
            assertTrue(System.currentTimeMillis() - t < 5000);
        } finally {
            iws.keepAliveTimeoutMillis = timeout;
        }
    }

    @Test
    public void limitsGiveErrorsAndFoldedLinesAreJoined() throws Exception {
        String x = new String(new char[250]).replace('\0', 'x');
        assertTrue(server.get("/" + x).startsWith("HTTP/1.0 414 "));
        assertTrue(server.get("/index.html", "X-Long: " + x).startsWith("HTTP/1.1 413 "));
        String[] many = new String[32];
        for (int i = 0; i < many.length; i++) {
            many[i] = "X-" + i + ": " + i;
        }
        // 32 extra headers plus the others go over max_request_header_count=32 and give 413.
        assertTrue(server.get("/index.html", many).startsWith("HTTP/1.1 413 "));
        // A declared body of 129 bytes is over max_request_content_length=128.
        assertTrue(server.request("POST", "/echo", "Content-Length: 129").startsWith("HTTP/1.1 413 "));
        assertTrue(server.send("GARBAGE\r\n\r\n").startsWith("HTTP/1.0 400 "));
        // Continuation lines start with space or tab and are joined to the previous value with
        // single spaces: "a", " \t b", "\tc" give "a b c".
        String r = server.get("/echo", "X-Fold: a", " \t b", "\tc");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, TestServer.body(r).endsWith("|a b c"));
    }

    @Test
    public void dnsLookupGivesTheRemoteHostName() throws Exception {
        String r = TestServer.body(server.get("/echo"));
        assertEquals(InetAddress.getByName("127.0.0.1").getHostName() + "|null", r);
    }

    @Test
    public void debugWritesEachConnectionsBytes() throws Exception {
        File dir = new File(server.base, "debug");
        assertFalse(new File(dir, "stale.dbg").exists());
        String r = server.get("/index.html?trace");
        boolean request = false, response = false;
        // Polls up to 50 × 50 ms, since trace files may be complete only after the response
        // arrives; files named request* must hold the raw request and response* the exact
        // response.
        for (int i = 0; i < 50 && !(request && response); i++, Thread.sleep(50)) for (File f : dir.listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
            request |= f.getName().startsWith("request") && text.startsWith("GET /index.html?trace HTTP/1.1\r\n");
            response |= f.getName().startsWith("response") && text.equals(r);
        }
        assertTrue(request && response);
    }
}
