/*
 * First starts a server with an unknown rollover interval to capture the startup error, then a
 * valid FileLogger writing daily files under logs/ with an access template, a header template and
 * a 1.5 s write interval. Entries are queued and written by the logger on that interval, so the
 * cases poll or call iws.destroy before reading. Name order places the startup failure first and
 * destroy, which flushes what is left, last.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stec.iws.test.ProbeServlet;

/** FileLogger with daily files, an access template and header, and entries queued for 1.5 s. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileLoggerTest {

    static TestServer server;
    static String badStart;

    @BeforeClass
    public static void start() throws Exception {
        TestServer bad = new TestServer();
        // Only the interval is wrong here, so the startup message is about it alone; it is kept
        // for the first case.
        bad.config("logger.ini", "service=stec.iws.FileLogger?log_rollover_interval=hourly");
        try {
            bad.start();
        } catch (Exception e) {
            badStart = e.getMessage();
        }
        server = new TestServer();
        // %nofield% is not a known field and is expected to stay literal in the output.
        server.config("logger.ini", "service=stec.iws.FileLogger?basedir=./logs&log_rollover_interval=daily&interval=1500"
                + "&access_log_template=%requestMethod% %baseURI% %statusCode% %userAgent% %nofield%"
                + "&access_log_header_template=#Opened %timestamp%");
        server.config("servlets.ini", "probe=" + ProbeServlet.class.getName());
        server.config("aliases.ini", "/probe=servlet:probe");
        server.start();
    }

    static String log(String name) throws Exception {
        // Daily files are named yyyyMMdd_access.log and so on, using the local date.
        File f = new File(server.base, "logs/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_" + name + ".log");
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    @Test
    public void aUnknownIntervalFailsStartup() {
        assertEquals("Invalid log_rollover_interval: hourly", badStart);
    }

    @Test
    public void bDailyFilesGetTheHeaderAndTheLoggerThreadWritesTheQueue() throws Exception {
        // Right after start the access file holds only the header line, and events and errors are
        // still empty because the start message is queued.
        assertTrue(log("access"), log("access").matches("#Opened \\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d [+-]\\d{4}\r?\n"));
        assertEquals("", log("events") + log("errors"));
        server.get("/index.html?x=1", "User-Agent: agent-7");
        String line = "GET /index.html 200 agent-7 %nofield%";
        assertFalse(log("access").contains(line));
        for (int i = 0; i < 60 && !log("access").contains(line); i++) {
            Thread.sleep(50);
        }
        // %baseURI% drops the query string "?x=1", and %userAgent% comes from the request header.
        assertTrue(log("access"), log("access").contains("\n" + line + "\n"));
        assertTrue(log("events"), log("events").contains("] Server was started\n"));
    }

    @Test
    public void zDestroyWritesWhatIsLeft() throws Exception {
        server.get("/probe?a=log");
        // Still queued until destroy writes it.
        assertFalse(log("events").contains("probe message"));
        iws.destroy();
        // Without a User-Agent header the field is written as "-".
        assertTrue(log("access").contains("\nGET /probe 200 - %nofield%\n"));
        assertTrue(log("events"), log("events").contains("] probe: probe message\n"));
        assertTrue(log("events"), log("events").endsWith("] Server was stopped\n"));
        assertTrue(log("errors"), log("errors").contains("] probe: probe failure\njava.lang.IllegalStateException: probe cause\n\tat "));
    }
}
