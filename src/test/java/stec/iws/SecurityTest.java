/*
 * Tests Basic authentication with resources.ini mapping path prefixes to realms. Members takes its
 * users from users.ini and its groups from groups.ini, as alice and bob show. Admins reads users
 * from admins.ini, and Nowhere has no realm entry at all. The tests cover challenges, accepted and
 * refused credentials, path normalisation, and credentials that apply to one pipelined request
 * only. They also cover a 404 template that echoes the credentials, and the after-class check that
 * destroy empties the cached realm and forces a fresh load.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Basic authentication against the realms of realms.ini (security=y). */
public class SecurityTest {

    static TestServer server;

    /** Prints what the request knows of its user. */
    public static class Who extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // Reached only through /private/who, so every request here has passed the Members
            // check.
            res.getWriter().print(req.getAuthType() + "|" + req.getRemoteUser() + "|" + req.isUserInRole("members")
                + "|" + req.isUserInRole("staff") + "|" + req.getUserPrincipal().getName());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer()
            .config("resources.ini", "/private/=Members", "/private/admin/=Admins", "/ghost/=Nowhere")
            .config("realms.ini", "Members=", "Admins=users=./config/admins.ini")
            .config("users.ini", "alice=wonder", "bob=builder")
            .config("groups.ini", "members=alice, bob", "staff=bob")
            .config("admins.ini", "root=toor")
            .config("servlets.ini", "who=stec.iws.SecurityTest$Who")
            .config("aliases.ini", "/private/who=servlet:who")
            .config("messages.ini", "404=404 Not Found;[%auth_type%|%auth_user%|%auth_password%]")
            .append("wwwroot/private/page.txt", "members only")
            .append("wwwroot/private/admin/a.txt", "admins only")
            .append("wwwroot/ghost/g.txt", "ghost")
            .append("wwwroot/privateer.txt", "public")
            .start();
    }

    static String basic(String credentials) {
        // Base64 of user:password as Basic expects; "alice" alone has no colon and so no password
        // part.
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    static void assertUnauthorized(String r, String realm) {
        assertTrue(r, r.startsWith("HTTP/1.1 401 "));
        // The realm in the challenge is the one mapped to the longest matching prefix.
        assertEquals("Basic realm=\"" + realm + "\"", TestServer.header(r, "WWW-Authenticate"));
        assertTrue(r, TestServer.body(r).contains("Valid credentials are required"));
    }

    @Test
    public void protectedPathNeedsTheRealmsCredentials() throws Exception {
        assertUnauthorized(server.get("/private/page.txt"), "Members");
        // the challenge leaves the client's session cookie alone
        assertEquals(null, TestServer.header(server.get("/private/page.txt", "Cookie: iwsSessionID=abc"), "Set-Cookie"));
        assertUnauthorized(server.get("/private/page.txt", basic("alice:wrong")), "Members");
        assertUnauthorized(server.get("/private/page.txt", basic("nobody:wonder")), "Members");
        String r = server.get("/private/page.txt", basic("alice:wonder"));
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, TestServer.body(r).contains("members only"));
        // alice is in members but not staff; bob, below, is in both.
        assertEquals("Basic|alice|true|false|alice", TestServer.body(server.get("/private/who", basic("alice:wonder"))));
        assertEquals("Basic|bob|true|true|bob", TestServer.body(server.get("/private/who", basic("bob:builder"))));
    }

    @Test
    public void longestPrefixWinsAndOtherPathsAreOpen() throws Exception {
        assertTrue(server.get("/index.html").startsWith("HTTP/1.1 200 "));
        // /privateer.txt shares the letters of /private but not the /private/ prefix, so it stays
        // open.
        assertTrue(server.get("/privateer.txt").startsWith("HTTP/1.1 200 "));
        // Valid Members credentials mean nothing under /private/admin/, which needs the Admins
        // users.
        assertUnauthorized(server.get("/private/admin/a.txt", basic("alice:wonder")), "Admins");
        String r = server.get("/private/admin/a.txt", basic("root:toor"));
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertTrue(r, TestServer.body(r).contains("admins only"));
        // root exists only in admins.ini, so it does not open the Members area.
        assertUnauthorized(server.get("/private/page.txt", basic("root:toor")), "Members");
    }

    @Test
    public void malformedHeaderAndUnknownRealmAreRefused() throws Exception {
        assertUnauthorized(server.get("/private/page.txt", "Authorization: Basic !!not-base64!!"), "Members");
        assertUnauthorized(server.get("/private/page.txt", basic("alice")), "Members");
        // substring(21) drops "Authorization: Basic " (21 characters), leaving valid credentials
        // under the Digest scheme, which is refused.
        assertUnauthorized(server.get("/private/page.txt", "Authorization: Digest " + basic("alice:wonder").substring(21)), "Members");
        assertUnauthorized(server.get("/ghost/g.txt", basic("alice:wonder")), "Nowhere");
        // After /x/.. is removed, %70 is decoded to p and the double slash is collapsed, the path
        // is /private/page.txt and still needs Members.
        assertUnauthorized(server.get("/x/../%70rivate//page.txt"), "Members");
        // Credentials hold for their own request only, not for the next one on the connection
        String r = server.send("GET /private/page.txt HTTP/1.1\r\nHost: h\r\n" + basic("alice:wonder")
            + "\r\n\r\nGET /private/page.txt HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
        // The first pipelined request carries credentials and gets 200; the second has none and
        // gets 401.
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.contains("HTTP/1.1 401 "));
    }

    @Test
    public void errorPagesShowTheCredentials() throws Exception {
        String r = server.get("/private/none.txt", basic("alice:wonder"));
        assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        assertTrue(r, TestServer.body(r).contains("[Basic|alice|wonder]"));
        r = server.get("/none.txt");
        // Without credentials all three fields of the template are empty.
        assertTrue(r, TestServer.body(r).contains("[||]"));
    }

    /** Shutdown releases the realms: the old one lets nobody in, the next lookup reads the files again. */
    @AfterClass
    public static void destroyReleasesTheRealms() throws Exception {
        Realm realm = RealmManager.getRealm("Members");
        assertTrue(realm.checkUser("alice", "wonder"));
        // destroy must invalidate the realm object already handed out, not just drop it from the
        // cache.
        iws.destroy();
        assertFalse(realm.checkUser("alice", "wonder"));
        assertFalse(realm.checkGroup("members", "alice"));
        // The next lookup builds a new realm from the files.
        assertNotSame(realm, RealmManager.getRealm("Members"));
    }
}
