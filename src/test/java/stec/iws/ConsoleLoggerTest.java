/*
 * Starts a server with the default logger and a probe servlet after pointing standard output and
 * error at buffers, then checks what reaches each stream. Cases run in name order: the startup
 * line is checked first, servlet log calls next, and destroy last because it stops the server.
 */
package stec.iws;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stec.iws.test.ProbeServlet;

/** The shipped ConsoleLogger: events and access lines on standard output, errors on standard error. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleLoggerTest {

    static TestServer server;
    /**
     * Installed before start, so the logger's first line is already captured.
     */
    static ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("servlets.ini", "probe=" + ProbeServlet.class.getName());
        server.config("aliases.ini", "/probe=servlet:probe");
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        server.start();
    }

    @Test
    public void aEventsAccessLinesAndErrorsGoToTheirStreams() throws Exception {
        // Output must begin with a bracketed timestamp and "Server was started".
        assertTrue(out.toString(), out.toString().matches("(?s)\\[[^\\]]+\\] Server was started\r?\n.*"));
        server.get("/index.html");
        // An access line in common log format: address, two dashes, bracketed date with zone
        // offset, quoted request, status and byte count.
        assertTrue(out.toString(), out.toString().matches("(?s).*\n127\\.0\\.0\\.1 - - \\[\\d\\d/[A-Z][a-z]{2}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\\] "
                + "\"GET /index.html HTTP/1.1\" 200 \\d+\r?\n.*"));
        // A servlet exception gives 500, and its stack trace goes to standard error only.
        assertTrue(server.get("/probe?a=throw").startsWith("HTTP/1.1 500 "));
        String e = err.toString();
        assertTrue(e, e.contains("java.lang.IllegalArgumentException: probe thrown\n\tat stec.iws.test.ProbeServlet.doGet"));
        assertFalse(out.toString().contains("probe thrown"));
    }

    @Test
    public void bServletLogCallsReachTheEventAndErrorLogs() throws Exception {
        server.get("/probe?a=log");
        // A servlet's log message goes to output with the servlet's name as prefix; a log call
        // with a throwable goes to standard error followed by the stack trace.
        assertTrue(out.toString(), out.toString().contains("] probe: probe message\n"));
        assertTrue(err.toString(), err.toString().contains("] probe: probe failure\njava.lang.IllegalStateException: probe cause\n\tat "));
    }

    @Test
    public void zDestroyLogsTheStop() throws Exception {
        iws.destroy();
        assertTrue(out.toString(), out.toString().contains("] Server was stopped\n"));
    }
}
