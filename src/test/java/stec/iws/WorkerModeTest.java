/*
 * Runs the server in worker socket mode with two connections and server_protocol forcing HTTP/1.0,
 * then checks concurrent clients and shutdown. NAME_ASCENDING fixes the order, and the z prefix
 * makes the destroy case run last, because it stops the shared server.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stec.iws.test.ProbeServlet;

/** Worker socket mode, with server_protocol forcing HTTP/1.0 responses; the last case stops it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkerModeTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        // shutdown_delay=10 lets the test see whether destroy waits the whole delay or only for
        // running requests.
        server.config("iws.ini", "socket_source=worker", "connections=2", "server_protocol=HTTP/1.0", "shutdown_delay=10");
        server.config("servlets.ini", "probe=" + ProbeServlet.class.getName());
        server.config("aliases.ini", "/probe=servlet:probe");
        server.start();
    }

    @Test
    public void workersServeConcurrentClientsWithHttp10() throws Exception {
        for (String r : ConnectionTest.twoClients(server)) {
            // Every response must be HTTP/1.0 with Connection: Close, as server_protocol demands.
            assertTrue(r, r.startsWith("HTTP/1.0 200 "));
            assertEquals("Close", TestServer.header(r, "Connection"));
        }
    }

    @Test
    public void zDestroyWaitsForTheRunningRequestsOnly() throws Exception {
        String[] r = new String[2];
        Thread[] t = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            t[i] = new Thread(() -> {
                try {
                    r[n] = server.get("/probe?a=slow");
                } catch (IOException e) {
                    r[n] = e.toString();
                }
            });
            t[i].start();
        }
        // Gives both requests time to enter the servlet's 1.5-second sleep before destroy starts.
        Thread.sleep(300);
        long begin = System.currentTimeMillis();
        iws.destroy();
        // Well under shutdown_delay=10, yet both slow requests still finish with "done slow", so
        // destroy waited only for running work.
        assertTrue(System.currentTimeMillis() - begin < 5000);
        for (int i = 0; i < 2; i++) {
            t[i].join(5000);
            assertEquals("done slow", TestServer.body(r[i]));
        }
    }
}
