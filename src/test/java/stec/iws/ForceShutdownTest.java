/*
 * Runs the real iws.main on its own thread with FORCE_SHUTDOWN set and sends the admin restart
 * command over HTTP. It then waits for main to return and checks that the restart code, the
 * cleared logger and the destroyed flag are all in place. The timeout fails the test if main never
 * ends.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** With FORCE_SHUTDOWN the restart command wakes the accept loop and iws.main destroys the server. */
public class ForceShutdownTest {

    @Test(timeout = 20000)
    public void restartEndsTheLoopWithTheRestartCode() throws Exception {
        TestServer server = new TestServer();
        server.config("iws.ini", "username=admin", "password=secret");
        // The system property stays set for the rest of this JVM.
        System.setProperty("FORCE_SHUTDOWN", "true");
        Thread main = AdminCommandTest.startMain(server);
        assertEquals("200", server.get("/admin/command?id=admin&pw=secret&action=restart").trim());
        main.join();
        assertEquals(Constants.RESTART, iws.getShutdownCode());
        assertNull(iws.logger);
        assertTrue(iws.destroyed);
    }
}
