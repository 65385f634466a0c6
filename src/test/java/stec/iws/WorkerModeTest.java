package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Worker socket mode, with server_protocol forcing HTTP/1.0 responses. */
public class WorkerModeTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("iws.ini", "socket_source=worker", "connections=2", "server_protocol=HTTP/1.0");
        server.start();
    }

    @Test
    public void workersServeConcurrentClientsWithHttp10() throws Exception {
        for (String r : ConnectionTest.twoClients(server)) {
            assertTrue(r, r.startsWith("HTTP/1.0 200 "));
            assertEquals("Close", TestServer.header(r, "Connection"));
        }
    }
}
