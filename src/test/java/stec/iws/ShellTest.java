/*
 * Starts a server with shell=y outside service mode, feeds "status" then "STOP" to the console
 * through System.in, waits until the port refuses connections and checks that the shutdown code is
 * STOP.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

/** With shell=y outside service mode, a console line stops the server. */
public class ShellTest {

    @Test(timeout = 20000)
    public void stopOnTheConsoleStopsTheServer() throws Exception {
        TestServer server = new TestServer();
        server.config("iws.ini", "shell=y", "server_socket_timeout=1000");
        server.service = false;
        System.setProperty("DISABLE_SHUTDOWN_HOOK", "true");
        System.setIn(new ByteArrayInputStream("status\nSTOP\n".getBytes("ISO-8859-1")));
        server.start();
        try {
            // Connects every 50 ms until refused; the test's 20-second timeout bounds the wait.
            for (;; Thread.sleep(50)) {
                new Socket("127.0.0.1", server.port).close();
            }
        } catch (IOException e) {
        }
        assertEquals(Constants.STOP, iws.getShutdownCode());
    }
}
