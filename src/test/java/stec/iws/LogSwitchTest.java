/*
 * Starts a server with a FileLogger that never rolls over, with access and event logging turned
 * off and SocketException listed as ignored. It then drives ProbeServlet into different failures.
 * Only errors.log may appear, and it must hold the thrown IllegalArgumentException but not the
 * socket failure. Clearing iws.logErrors must stop further writes to it.
 */
package stec.iws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import stec.iws.test.ProbeServlet;

/** FileLogger without rollover, access and event logs off, SocketException ignored. */
public class LogSwitchTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("logger.ini", "service=stec.iws.FileLogger?basedir=./logs&log_rollover_interval=none",
                "log_access=n", "log_events=n", "ignore_exceptions=java.net.SocketException");
        server.config("servlets.ini", "probe=" + ProbeServlet.class.getName());
        server.config("aliases.ini", "/probe=servlet:probe");
        server.start();
    }

    @Test
    public void switchedOffLogsAndIgnoredExceptionsStayOut() throws Exception {
        File errors = new File(server.base, "logs/errors.log");
        // Both failures still answer 500; ignoring a SocketException affects only logging.
        assertTrue(server.get("/probe?a=socket").startsWith("HTTP/1.1 500 "));
        assertTrue(server.get("/probe?a=throw").startsWith("HTTP/1.1 500 "));
        server.get("/probe?a=log");
        String e = new String(Files.readAllBytes(errors.toPath()), "ISO-8859-1");
        assertTrue(e, e.contains("java.lang.IllegalArgumentException: probe thrown"));
        assertFalse(e, e.contains("probe socket"));
        // No access or event log file is created, only errors.log.
        assertArrayEquals(new String[] {"errors.log"}, new File(server.base, "logs").list());
        iws.logErrors = false;
        server.get("/probe?a=throw");
        // Comparing a character count with a byte length holds because ISO-8859-1 maps one byte to
        // one character; an unchanged size means nothing was appended.
        assertEquals(e.length(), errors.length());
    }
}
