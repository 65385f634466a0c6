/*
 * Tests the file-backed session store through a servlet aliased at /sess and through the Default
 * context's in-memory session table. One server is configured once. restart then swaps the store's
 * query-string options before each scenario, so every scenario starts from a destroy followed by a
 * fresh start. Sessions are created by a request carrying create=y, their id is taken from the
 * Set-Cookie header, and they are read back by sending that id as a cookie. dir is the folder
 * where the non-distributed store writes one .ser file per session.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** FileSessionStore: sessions written at shutdown and after save_interval, found after a restart. */
public class FileSessionStoreTest {

    static TestServer server;
    static File dir;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer()
            .config("servlets.ini", "sess=stec.iws.test.SessionServlet")
            .config("aliases.ini", "/sess=servlet:sess");
        // Only the non-distributed cases look here; the distributed test passes its own basedir
        // instead.
        dir = new File(server.base, "contexts/Default/session_store");
    }

    /** Stops the server if it runs, then starts it with this store. */
    static void restart(String store) throws Exception {
        // Shutdown is the point where a persistent store writes its sessions, which the first test
        // checks right after a restart.
        iws.destroy();
        server.config("session.ini", "session_store=stec.iws.FileSessionStore?" + store);
        server.start();
    }

    static String create(String query) throws Exception {
        String c = TestServer.header(server.get("/sess?create=y" + query), "Set-Cookie");
        // The id is everything after iwsSessionID= in the header, so this relies on the cookie
        // name coming first.
        return c.substring("iwsSessionID=".length());
    }

    static String get(String id, String query) throws Exception {
        // Only the body is returned; the servlet prints "none" when no session is found.
        return TestServer.body(server.get("/sess" + query, "Cookie: iwsSessionID=" + id));
    }

    @Test
    public void sessionsOutliveARestart() throws Exception {
        restart("persistent=y");
        String id = create("&a=1");
        String bare = create("");
        String resident = create("&a=2&unser=y");
        // While the server runs, fresh sessions are not yet on disk.
        assertFalse(new File(dir, id + ".ser").exists());
        restart("persistent=y");
        assertTrue(new File(dir, id + ".ser").exists());
        // The session made with unser=y is left unwritten and is therefore gone after the restart,
        // as the none answer below confirms.
        assertFalse(new File(dir, resident + ".ser").exists());
        // new=false together with a=1 shows the session came back from its file rather than being
        // created anew.
        assertTrue(get(id, "").startsWith("id=" + id + " new=false a=1"));
        assertEquals("none", get(resident, ""));

        // a session read but not used (its id came from the url) is kept at the next shutdown
        assertEquals("none", TestServer.body(server.get("/sess?iwsSessionID=" + bare)));
        restart("persistent=y");
        assertTrue(get(bare, "").startsWith("id=" + bare + " new=false a=null"));

        // an id with path characters reaches no file outside the store folder
        Files.copy(new File(dir, id + ".ser").toPath(), new File(dir.getParentFile(), "x.ser").toPath());
        // x.ser sits one folder above the store and holds a valid session, so an id of ../x would
        // find it if the id were used as a path; the answer is none.
        assertEquals("none", get("../x", ""));

        // an idle session is written after save_interval and leaves memory
        String idle = create("&a=3");
        Session session = (Session) ServletContextManager.getServletContext("/").sessions.get(idle);
        // Moves the last change six minutes into the past so the next check treats the session as
        // idle.
        session.lastModifiedTime -= 6 * 60000;
        // Runs the store's periodic check at once; afterwards the session must be gone from memory
        // and present as a file.
        iws.sessionStore.checkSessionStore();
        assertNull(ServletContextManager.getServletContext("/").sessions.get(idle));
        assertTrue(new File(dir, idle + ".ser").exists());
        assertTrue(get(idle, "").startsWith("id=" + idle + " new=false a=3"));

        // not persistent: nothing outlives a restart
        restart("persistent=n");
        id = create("&a=4");
        // In this mode the store folder holds no files at all after the first request.
        assertEquals(0, dir.list().length);
        restart("persistent=n");
        assertEquals("none", get(id, ""));
    }

    @Test
    public void distributedStoreWritesEveryRequestAndMasterPurgesFiles() throws Exception {
        // A fresh temporary folder means the purge check below sees only this test's file.
        File base = Files.createTempDirectory("iwsstore").toFile();
        restart("distributed=y&master=y&basedir=" + base.getPath());
        String id = create("&a=5&max=1");
        File file = new File(base, "Default/" + id + ".ser");
        assertTrue(file.exists());
        // A distributed store writes the session during the request that created it and keeps no
        // copy in the context's table.
        assertNull(ServletContextManager.getServletContext("/").sessions.get(id));
        assertTrue(get(id, "").startsWith("id=" + id + " new=false a=5"));
        // Waits just over a second so the session created with max=1 is past its limit when the
        // master's check runs and deletes the file.
        Thread.sleep(1100);
        iws.sessionStore.checkSessionStore();
        assertFalse(file.exists());
    }

    @Test
    public void aLockStaysWhileAnotherCallerWaitsOnIt() {
        LockTable table = new LockTable();
        // Both keys are equal but distinct String objects, so the table must match keys by
        // equality; the second call counts as waiting on the first.
        Object held = table.lock("s1"), waiting = table.lock(new String("s1"));
        table.unlock(held);
        // The entry survives the first unlock because a waiter remains, so a third lookup gets the
        // same object back.
        assertSame(waiting, table.lock(new String("s1")));
    }
}
