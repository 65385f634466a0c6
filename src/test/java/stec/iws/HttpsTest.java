/*
 * Tests HTTPS end to end. keystore runs the JDK's keytool to make a self-signed JKS key before the
 * server starts. connect builds a client TLS context from that same file, so the client trusts
 * exactly the server's certificate and can present the key as a client certificate when asked. get
 * writes a raw HTTP/1.1 request with Connection: close and reads until end of stream.
 * HttpsClientAuthTest reuses all three helpers with its own server.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** HTTPS through JsseSecureSocketHandler with a keystore made here, one cipher suite enabled. */
public class HttpsTest {

    /**
     * The only suite listed in keystore.ini, which the handshake test expects to see negotiated.
     */
    static final String SUITE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    static TestServer server;

    /** Reports the scheme and starts a session. */
    public static class Info extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Creating a session makes the response carry Set-Cookie, which the first test checks
            // for the Secure flag.
            req.getSession(true);
            res.getWriter().print(req.isSecure() + "|" + req.getScheme());
        }
    }

    /** Makes config/keystore.db with a self-signed key, password "password" as keystore.ini's default. */
    static File keystore(TestServer server) throws Exception {
        File ks = new File(server.base, "config/keystore.db");
        // keytool comes from the running JDK; the key is valid for two days, and both the store
        // and the key use the password keystore.ini expects.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "iws", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
            "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "password", "-keypass", "password")
            .redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps keytool from blocking on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return ks;
    }

    /** A TLS socket to the server that trusts the keystore's certificate and, if asked, presents its key. */
    static SSLSocket connect(TestServer server, boolean withKey) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(server.base, "config/keystore.db"))) {
            ks.load(in, "password".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the keystore itself is what lets the client accept the self-signed server
        // certificate.
        tmf.init(ks);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "password".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null key manager array means the client has no certificate to present.
        ctx.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.port);
        // A ten-second read timeout turns a stalled server into an exception instead of a hung
        // test.
        s.setSoTimeout(10000);
        return s;
    }

    /** Sends a GET over the socket and returns the whole answer. */
    static String get(SSLSocket s, String path) throws IOException {
        // The socket is closed on every exit, including a failed write.
        try (s) {
            // Connection: close makes the server end the stream, so the read loop below reaches
            // -1.
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes());
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1;) {
                buf.write(b, 0, n);
            }
            // ISO-8859-1 turns each byte into exactly one character, so any body survives
            // decoding.
            return buf.toString("ISO-8859-1");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer()
            .config("iws.ini", "ssl=y", "secure_socket_handler=stec.iws.JsseSecureSocketHandler")
            .config("keystore.ini", "cipher_suites= " + SUITE + " ")
            .config("session.ini", "secure=y")
            .config("servlets.ini", "info=stec.iws.HttpsTest$Info")
            .config("aliases.ini", "/info=servlet:info")
            .append("wwwroot/hello.txt", "hello over tls");
        // The keystore must exist before start, or startup fails as HttpsNoKeystoreTest shows.
        keystore(server);
        server.start();
    }

    @Test
    public void servesFilesAndServletsOverTls() throws Exception {
        String r = get(connect(server, false), "/hello.txt");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, TestServer.body(r).contains("hello over tls"));
        r = get(connect(server, false), "/info");
        // The servlet sees the request as secure with scheme https.
        assertEquals("true|https", TestServer.body(r));
        String cookie = TestServer.header(r, "Set-Cookie");
        assertTrue(r, cookie.startsWith("iwsSessionID=") && cookie.endsWith("; Secure"));
    }

    @Test
    public void onlyTheConfiguredCipherSuiteIsOffered() throws Exception {
        SSLSocket s = connect(server, false);
        s.startHandshake();
        assertEquals(SUITE, s.getSession().getCipherSuite());
        s.close();
        s = connect(server, false);
        // The client offers only suites the server was not given, so the handshake must fail.
        s.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_AES_256_GCM_SHA384"});
        try {
            s.startHandshake();
            fail("handshake with another suite succeeded");
        } catch (IOException expected) {
        } finally {
            s.close();
        }
    }
}
