/*
 * Starts an HTTPS server that requires client authentication and connects twice using HttpsTest's
 * helpers. The connection that presents the keystore's own key is served with a 200. The
 * connection without a key must fail with an IOException somewhere in the handshake or the
 * exchange.
 */
package stec.iws;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** authenticate_client=y: only a client presenting a trusted certificate is served. */
public class HttpsClientAuthTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer()
            .config("iws.ini", "ssl=y", "secure_socket_handler=stec.iws.JsseSecureSocketHandler")
            .config("keystore.ini", "authenticate_client=y");
        // The server's default trust managers trust the keystore's own certificate
        System.setProperty("javax.net.ssl.trustStore", HttpsTest.keystore(server).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        server.start();
    }

    @Test
    public void clientWithoutCertificateIsRefused() throws Exception {
        assertTrue(HttpsTest.get(HttpsTest.connect(server, true), "/index.html").startsWith("HTTP/1.1 200 "));
        try {
            String r = HttpsTest.get(HttpsTest.connect(server, false), "/index.html");
            // Reached only if a full answer arrived without a client certificate.
            fail("served without a client certificate: " + r);
        } catch (IOException expected) {
        }
    }
}
