/*
 * Runs a server with the shared SessionServlet on /sess and a session.ini that sets the cookie
 * name SID, path, domain, max age and secure flag, then checks how a session lives and ends
 * through its cookie. The helpers create a session and fetch it by id, and a body of "none" means
 * no session was found. SessionServlet.events collects listener notices for every test on the one
 * server, so assertions look for a test's own labels (L1, L2, L3) rather than the list's size.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import stec.iws.test.SessionServlet;

/** Cookie sessions in the memory store: tracking, expiry, listeners, address and source checks. */
public class SessionTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        // %host% in domain appears as Domain=localhost in the cookies the tests check.
        server = new TestServer()
            .config("servlets.ini", "sess=stec.iws.test.SessionServlet")
            .config("aliases.ini", "/sess=servlet:sess")
            .config("session.ini", "name=SID", "path=/app", "domain=%host%", "max_age=600", "secure=y");
        server.start();
    }

    /** Creates a session holding a=1 and returns its id. */
    static String create(String query) throws Exception {
        String r = server.get("/sess?create=y&a=1" + query);
        String c = TestServer.header(r, "Set-Cookie");
        assertTrue(r, c.startsWith("SID="));
        // The id lies between "SID=", four characters, and the first ';'.
        return c.substring(4, c.indexOf(';'));
    }

    static String get(String id) throws Exception {
        // Carries the id only as a cookie, the source this server is set to accept.
        return TestServer.body(server.get("/sess", "Cookie: SID=" + id));
    }

    @Test
    public void cookieFindsTheSessionUntilInvalidated() throws Exception {
        String r = server.get("/sess?create=y&a=1");
        String c = TestServer.header(r, "Set-Cookie");
        // max_age=600 gives the cookie an Expires date, and secure=y adds Secure even over plain
        // HTTP.
        assertTrue(c, c.matches("SID=\\w+; Domain=localhost; Expires=.+ GMT; Path=/app; Secure"));
        String id = c.substring(4, c.indexOf(';'));
        assertEquals("id=" + id + " new=true a=1 url=/sess?x=1", TestServer.body(r));

        assertEquals("id=" + id + " new=false a=1 url=/sess?x=1", get(id));
        // a null value removes the attribute
        assertEquals("id=" + id + " new=false a=null url=/sess?x=1", TestServer.body(server.get("/sess?clear=y", "Cookie: SID=" + id)));
        r = server.get("/sess?inv=y", "Cookie: SID=" + id);
        assertEquals("invalidated", TestServer.body(r));
        // Invalidation resends the cookie with an Expires at the epoch so the client drops it.
        assertTrue(r, TestServer.header(r, "Set-Cookie").startsWith("SID=" + id + "; Domain=localhost; Expires=Thu, 01-Jan-1970"));
        assertEquals("none", get(id));

        // an unknown id finds nothing, and its cookie is expired
        r = server.get("/sess", "Cookie: SID=0123abc");
        assertEquals("none", TestServer.body(r));
        assertTrue(r, TestServer.header(r, "Set-Cookie").contains("Expires=Thu, 01-Jan-1970"));
    }

    @Test
    public void idleSessionsExpireAndListenersAreTold() throws Exception {
        // bind puts a listener with that label into the session, and max sets the idle limit in
        // seconds that the 1.1-second sleep relies on.
        String id = create("&bind=L1&max=1");
        assertTrue(SessionServlet.events.contains("bound:L1"));
        assertFalse(SessionServlet.events.contains("unbound:L1"));
        Thread.sleep(1100);
        assertEquals("none", get(id));
        assertTrue(SessionServlet.events.contains("unbound:L1"));

        // the store's check removes an idle session without a request, and keeps a live one
        String idle = create("&bind=L2&max=1");
        String live = create("&bind=L3");
        Thread.sleep(1100);
        // Called directly, so the idle session is removed without any request for its id.
        iws.sessionStore.checkSessionStore();
        ServletContextImpl context = ServletContextManager.getServletContext("/");
        assertNull(context.sessions.get(idle));
        assertTrue(SessionServlet.events.contains("unbound:L2"));
        assertFalse(SessionServlet.events.contains("unbound:L3"));
        // The live session had no max and survives the sweep with its attribute a=1.
        assertTrue(get(live).startsWith("id=" + live + " new=false a=1"));
    }

    @Test
    public void idFromAnotherAddressOrSourceIsRefused() throws Exception {
        String id = create("");
        // The id in the query string is refused because the session source is the cookie.
        assertEquals("none", TestServer.body(server.get("/sess?SID=" + id)));
        assertEquals("none", TestServer.body(fromAddress("127.0.0.2", id)));
        assertTrue(TestServer.body(fromAddress("127.0.0.1", id)).startsWith("id=" + id));
    }

    /** A request carrying the session cookie, sent from a given loopback address. */
    static String fromAddress(String local, String id) throws Exception {
        try (Socket s = new Socket()) {
            // Port 0 lets the system pick a free local port on that address.
            s.bind(new InetSocketAddress(InetAddress.getByName(local), 0));
            s.connect(new InetSocketAddress("127.0.0.1", server.port));
            s.setSoTimeout(10000);
            s.getOutputStream().write(("GET /sess HTTP/1.1\r\nHost: localhost\r\nCookie: SID=" + id
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString("ISO-8859-1");
        }
    }
}
