/*
 * Integration tests for ConnectionPool and ConnectionPoolManager. They run against a TestServer
 * whose dbpools.ini defines working pools, each on its own in-memory H2 database, plus four
 * malformed entries. start() captures System.err while the server starts, so the final case can
 * check the logged configuration errors. Methods run in name order because the z-prefixed case
 * calls iws.destroy and leaves no pools. The cases share the pools' state, so each one returns
 * what it borrows.
 */
package stec.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stec.iws.TestServer;
import stec.iws.iws;

/** Pools from dbpools.ini on an in-memory H2 database; the last case shuts the server down. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionPoolTest {

    static TestServer server;
    /**
     * Everything written to System.err during server start.
     */
    static String startErr;

    /** Borrows from "db", stores and reads back the k parameter, reports inUse/available/size. */
    public static class PoolServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            ConnectionPool pool = ConnectionPoolManager.getConnectionPool("db");
            try {
                Connection c = ConnectionPoolManager.getConnection("db");
                // Read while c is borrowed. The second triple is read after c.close(), so the
                // reply shows the pool before and after the return.
                String during = pool.inUse() + "/" + pool.available() + "/" + pool.size();
                // IF NOT EXISTS because the "db" database lives across requests and test cases.
                c.createStatement().execute("CREATE TABLE IF NOT EXISTS t(k VARCHAR(20), v INT)");
                PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES(?, ?)");
                // The parameter is bound, not spliced into the SQL, so a quote in k is stored as
                // text.
                ps.setString(1, req.getParameter("k"));
                ps.setInt(2, 7);
                ps.executeUpdate();
                ps = c.prepareStatement("SELECT v FROM t WHERE k = ?");
                ps.setString(1, req.getParameter("k"));
                ResultSet rs = ps.executeQuery();
                rs.next();
                int v = rs.getInt(1);
                c.close();
                res.getWriter().print(v + " " + during + " " + pool.inUse() + "/" + pool.available() + "/" + pool.size());
            } catch (SQLException e) {
                throw new IOException(e.toString());
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        String h2 = "driver=org.h2.Driver&url=jdbc:h2:mem:";
        server.config("dbpools.ini",
                "db=" + h2 + "db&init_size=2&max_size=3&timeout=-1&user=sa",
                "lim=" + h2 + "lim&init_size=1&max_size=2&timeout=-1",
                "idle=" + h2 + "idle&init_size=2&max_size=2&timeout=2",
                "nodriver=url=jdbc:h2:mem:x",
                "nourl=driver=org.h2.Driver",
                "badsize=" + h2 + "y&max_size=ten",
                "noclass=driver=no.such.Driver&url=jdbc:h2:mem:z");
        server.config("servlets.ini", "pool=" + PoolServlet.class.getName());
        server.config("aliases.ini", "/pool=servlet:pool");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.err is restored in finally, so a failing start still leaves later output going to
        // the real stream.
        System.setErr(new PrintStream(buf, true));
        try {
            server.start();
        } finally {
            System.setErr(err);
        }
        startErr = buf.toString();
    }

    @Test
    public void borrowRunsSqlWithParametersAndCloseReturnsIt() throws Exception {
        ConnectionPool pool = ConnectionPoolManager.getConnectionPool("db");
        // inUse/available/size: init_size=2 opens two connections, and available is max_size 3
        // minus the 0 lent. During the request it is 1 lent, 3-1=2 available and still 2 opened.
        assertEquals("0/3/2", pool.inUse() + "/" + pool.available() + "/" + pool.size());
        // %27 decodes to a quote, so k is o'k.
        String r = server.get("/pool?k=o%27k");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertEquals("7 1/2/2 0/3/2", TestServer.body(r));
    }

    @Test
    public void evictionClosesIdleConnectionsPastTheirExpiry() throws Exception {
        ConnectionPool pool = ConnectionPoolManager.getConnectionPool("idle");
        // timeout=2 in the ini file becomes 120000 ms, two minutes.
        assertEquals(2 * 60000, pool.idleTimeout);
        Connection old = (Connection) pool.connections.elementAt(0);
        Connection fresh = (Connection) pool.connections.elementAt(1);
        java.sql.Connection oldDelegate = old.delegate;
        // Backdates the first connection's expiry under the pool's monitor, so the next eviction
        // pass treats only that one as past due.
        synchronized (pool) {
            old.expiryTime = System.currentTimeMillis() - 1;
        }
        // The manager's own loop, as iws.createConnectionPools starts it, with a short interval.
        Thread t = new Thread(new ConnectionPoolManager(20));
        t.setDaemon(true);
        t.start();
        // Polls for up to 250 × 20 ms, five seconds, for the pool to shrink to one.
        for (int i = 0; i < 250 && pool.size() > 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, pool.size());
        assertTrue(oldDelegate.isClosed());
        assertSame(fresh, ConnectionPoolManager.getConnection("idle"));
        assertFalse(fresh.isClosed());
        fresh.close();
    }

    @Test
    public void limitsAndReturnRules() throws Exception {
        ConnectionPool pool = ConnectionPoolManager.getConnectionPool("lim");
        Connection a = ConnectionPoolManager.getConnection("lim");
        Connection b = ConnectionPoolManager.getConnection("lim");
        // Both connections allowed by max_size=2 are lent, so a third borrow gives null.
        assertNull(ConnectionPoolManager.getConnection("lim"));
        assertEquals("2/0/2", pool.inUse() + "/" + pool.available() + "/" + pool.size());
        a.createStatement().execute("CREATE TABLE u(x INT)");
        // The row inserted next is never committed. The count of 0 read later shows that returning
        // a did not keep it.
        a.setAutoCommit(false);
        PreparedStatement ps = a.prepareStatement("INSERT INTO u VALUES(?)");
        ps.setInt(1, 1);
        ps.executeUpdate();
        a.close();
        java.sql.Connection bDelegate = b.delegate;
        // With a already idle, returning b closes b's underlying connection, leaving one pooled
        // connection while available goes back to 2.
        b.close();
        assertTrue(bDelegate.isClosed());
        assertEquals("0/2/1", pool.inUse() + "/" + pool.available() + "/" + pool.size());
        // A second close of either wrapper throws SQLException and leaves the counts as they were.
        for (Connection c : new Connection[] {a, b}) {
            try {
                c.close();
                fail("second return accepted");
            } catch (SQLException expected) {
            }
        }
        assertEquals("0/2/1", pool.inUse() + "/" + pool.available() + "/" + pool.size());
        Connection c = ConnectionPoolManager.getConnection("lim");
        // The idle connection is handed out again as the same wrapper object.
        assertSame(a, c);
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM u");
        rs.next();
        assertEquals(0, rs.getInt(1));
        c.close();
    }

    @Test
    public void zBadEntriesAreLoggedAndShutdownClosesEveryConnection() throws Exception {
        // Each malformed entry logs its own message while start goes on.
        for (String s : new String[] {"nodriver: driver was not specified", "nourl: url was not specified",
                "badsize: max_size must be numeric: ten", "Database driver no.such.Driver was not found"}) {
            assertTrue(startErr, startErr.contains(s));
        }
        for (String name : new String[] {"nodriver", "nourl", "badsize", "noclass"}) {
            assertNull(name, ConnectionPoolManager.getConnectionPool(name));
        }
        // The server still serves pages despite the rejected entries.
        assertTrue(server.get("/index.html").startsWith("HTTP/1.1 200 "));
        ConnectionPool db = ConnectionPoolManager.getConnectionPool("db");
        ConnectionPool lim = ConnectionPoolManager.getConnectionPool("lim");
        Connection lent = ConnectionPoolManager.getConnection("db");
        // Idle connections of db and lim, plus the one still lent from db.
        java.sql.Connection[] idle = {((Connection) db.connections.elementAt(0)).delegate,
                ((Connection) lim.connections.elementAt(0)).delegate, lent.delegate};
        // Shutdown drops every pool. The lent connection stays open until its borrower closes it,
        // and only then is its delegate closed too.
        iws.destroy();
        assertNull(ConnectionPoolManager.getConnectionPool("db"));
        assertNull(ConnectionPoolManager.getConnection("lim"));
        assertFalse(idle[2].isClosed());
        lent.close();
        for (java.sql.Connection c : idle) {
            assertTrue(c.isClosed());
        }
    }
}
