/*
 * Starts a server in queue socket mode with one initial handler, a limit of two and keep-alive
 * turned off. Before start it comments out four timing keys in iws.ini and session.ini so the
 * server falls back to its defaults. The tests then read the resulting static fields and check
 * that three open connections are all answered while the handler count stays at two.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** Queue socket mode, with keep_alive=n and the delays and intervals left to their defaults. */
public class QueueModeTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("iws.ini", "socket_source=queue", "connections=1", "max_connections=2", "keep_alive=n");
        for (String f : new String[] {"config/iws.ini", "config/session.ini"}) {
            Path p = server.base.toPath().resolve(f);
            // (?m) anchors ^ at each line, so a line such as timeout=30 becomes #30, a comment,
            // and the key counts as unset.
            Files.write(p, Files.readString(p).replaceAll("(?m)^(shutdown_delay|connection_pool_interval|interval|timeout)=", "#").getBytes());
        }
        server.start();
    }

    @Test
    public void unsetDelaysAndIntervalsDefaultToSecondsAndMinutes() {
        // Sixty seconds in milliseconds; the three values below are five, five and thirty minutes.
        assertEquals(60000, iws.shutdownDelay);
        assertEquals(5 * 60000, iws.connectionPoolInterval);
        assertEquals(5 * 60000, iws.sessionInterval);
        assertEquals(30 * 60000, iws.sessionTimeout);
    }

    @Test
    public void queuedSocketsAreServedConcurrentlyWithoutKeepAliveByAtMostMaxConnectionsHandlers() throws Exception {
        for (String r : ConnectionTest.twoClients(server)) {
            assertTrue(r, r.startsWith("HTTP/1.1 200 "));
            // With keep_alive=n every answer announces that it closes the connection.
            assertEquals("Close", TestServer.header(r, "Connection"));
        }
        String head = "GET /index.html HTTP/1.1\r\n";
        try (Socket a = ConnectionTest.open(server, head); Socket b = ConnectionTest.open(server, head);
            Socket c = ConnectionTest.open(server, head)) {
            // Polls up to 100 times, 20 ms apart, so at most two seconds, until busyCount reaches
            // 3 for the three half-sent requests.
            for (int i = 0; i < 100 && iws.busyCount < 3; i++) {
                Thread.sleep(20);
            }
            // Three connections are open, yet no more handlers than max_connections exist.
            assertEquals(2, iws.threadCount);
            for (Socket s : new Socket[] {a, b, c}) {
                // Finishing each header only now keeps all three requests pending during the count
                // above.
                s.getOutputStream().write("Host: localhost\r\n\r\n".getBytes("ISO-8859-1"));
            }
            for (Socket s : new Socket[] {a, b, c}) {
                assertTrue(ConnectionTest.read(s).startsWith("HTTP/1.1 200 "));
            }
        }
    }
}
