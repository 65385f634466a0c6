package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** URL sessions: no cookie, encodeURL carries the id, and a cookie id is refused. */
public class SessionUrlTest {

    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer()
            .config("servlets.ini", "sess=stec.iws.test.SessionServlet")
            .config("aliases.ini", "/sess=servlet:sess")
            .config("session.ini", "source=url");
        server.start();
    }

    @Test
    public void encodedUrlFindsTheSession() throws Exception {
        String r = server.get("/sess?create=y&a=1");
        assertNull(r, TestServer.header(r, "Set-Cookie"));
        String body = TestServer.body(r);
        assertTrue(body, body.matches("id=\\w+ new=true a=1 url=/sess\\?x=1&iwsSessionID=\\w+"));
        String id = body.substring(3, body.indexOf(' '));
        String url = body.substring(body.indexOf("url=") + 4);
        assertTrue(url, url.endsWith("=" + id));

        r = server.get(url);
        assertNull(r, TestServer.header(r, "Set-Cookie"));
        assertEquals("id=" + id + " new=false a=1 url=" + url, TestServer.body(r));

        // the id of a url session is refused from a cookie; an unknown id finds nothing
        assertEquals("none", TestServer.body(server.get("/sess", "Cookie: iwsSessionID=" + id)));
        assertEquals("none", TestServer.body(server.get("/sess?iwsSessionID=0123abc")));
    }
}
