package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Queue socket mode, with keep_alive=n. */
public class QueueModeTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("iws.ini", "socket_source=queue", "connections=1", "max_connections=2", "keep_alive=n");
        server.start();
    }

    @Test
    public void queuedSocketsAreServedConcurrentlyWithoutKeepAlive() throws Exception {
        for (String r : ConnectionTest.twoClients(server)) {
            assertTrue(r, r.startsWith("HTTP/1.1 200 "));
            assertEquals("Close", TestServer.header(r, "Connection"));
        }
        assertEquals(2, iws.threadCount);
    }
}
