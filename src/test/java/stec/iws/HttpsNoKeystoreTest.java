/*
 * Calls iws.main directly on an SSL setup whose keystore file was never generated, capturing
 * System.err while it runs. It then checks that the error text names a FileNotFoundException for
 * keystore.db and that a connection to the configured port is refused.
 */
package stec.iws;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

/** Without its keystore file the HTTPS server does not start, and says why. */
public class HttpsNoKeystoreTest {

    @Test(timeout = 30000)
    public void missingKeystoreStopsStartup() throws Exception {
        TestServer server = new TestServer()
            .config("iws.ini", "ssl=y", "secure_socket_handler=stec.iws.JsseSecureSocketHandler");
        // Without this, main would stop at the licence check, as LicenceCheckTest shows, before it
        // ever reaches the keystore.
        server.markLicenceChecked();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            iws.main(new String[] {server.base.getPath()});
        } finally {
            // Restoring in finally keeps later tests writing to the real error stream even if main
            // throws.
            System.setErr(old);
        }
        String log = err.toString();
        assertTrue(log, log.contains("FileNotFoundException") && log.contains("keystore.db"));
        // A refused connection proves nothing bound the port after the failed start.
        try (Socket s = new Socket("127.0.0.1", server.port)) {
            fail("something listens on the port");
        } catch (ConnectException expected) {
        }
    }
}
