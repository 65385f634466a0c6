/*
 * Starts the server through iws.main in a background thread, with admin credentials, restart
 * disabled and a two-second shutdown delay, and sends standard output and error into buffers that
 * the tests search later. The tests run in name order, so the command and status cases see a live
 * server and the z-prefixed case, which stops it, runs last. Some cases change static fields of
 * iws (credentials, remote admin) and set them back before the next assertion, because the stop
 * command in the last case needs the configured login.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stec.iws.test.ProbeServlet;
import stec.iws.test.SessionServlet;

/** CommandServlet and StatusServlet on a server run by iws.main (SERVICE set); the last case stops it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminCommandTest {

    /**
     * Shared by every case: the server tree, the thread running iws.main (joined by the stop
     * case), and all console output captured since setup.
     */
    static TestServer server;
    static Thread main;
    static ByteArrayOutputStream out = new ByteArrayOutputStream();
    static ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** Starts iws.main as the program does, in a thread, and waits until the port accepts. */
    static Thread startMain(TestServer server) throws Exception {
        server.markLicenceChecked();
        Thread t = new Thread(() -> {
            try {
                // The base directory is the only argument; an exception is printed rather than
                // thrown because the thread has no caller, and the stop case checks standard error
                // for the word "Exception".
                iws.main(new String[] {server.base.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        // Polls by opening and closing a connection: attempts i = 0 to 201, 50 ms apart, so after
        // about ten seconds the last connect failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", server.port).close();
                return t;
            } catch (IOException e) {
                if (i > 200) throw e;
                Thread.sleep(50);
            }
        }
    }

    static String command(String query) throws IOException {
        // The whole reply is compared with a bare status number such as "401", so surrounding line
        // breaks are trimmed.
        return server.get("/admin/command?" + query).trim();
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        server.config("iws.ini", "username=admin", "password=secret", "restart_disabled=y", "shutdown_delay=2");
        server.config("servlets.ini", "probe=" + ProbeServlet.class.getName(), "sess=" + SessionServlet.class.getName());
        server.config("aliases.ini", "/probe=servlet:probe", "/sess=servlet:sess");
        // Installed before iws.main runs so that the server's console output lands in the buffers;
        // autoflush keeps them current for the assertions.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        main = startMain(server);
    }

    @Test
    public void commandAnswersByCredentialsActionAndAddress() throws Exception {
        // A wrong password and missing credentials both give 401, an unknown action with valid
        // credentials 501, and restart 405 because restart_disabled=y.
        assertEquals("401", command("id=admin&pw=wrong&action=stop"));
        assertEquals("401", command("action=stop"));
        assertEquals("501", command("id=admin&pw=secret&action=dance"));
        assertEquals("405", command("id=admin&pw=secret&action=restart"));
        // without configured credentials no login is accepted
        iws.username = iws.password = "";
        // Still 401 although the action is unknown, so credentials are judged before the action.
        assertEquals("401", command("action=dance"));
        iws.username = "admin";
        iws.password = "secret";
        String q = "/admin/command?id=admin&pw=wrong";
        // From a foreign address even a wrong password gets 403, so the address is checked first;
        // with remote admin on, the same request gets as far as the credential check and its 401.
        assertEquals("403", fromOtherAddress(q));
        iws.remoteAdminEnabled = true;
        assertEquals("401", fromOtherAddress(q));
        iws.remoteAdminEnabled = false;
        // None of the refused commands above may have put the server into shutdown.
        assertFalse(iws.shutdown());
    }

    /** A request from 127.0.0.2: neither 127.0.0.1 nor the local address of the connection. */
    static String fromOtherAddress(String path) throws IOException {
        try (Socket s = new Socket("127.0.0.1", server.port, InetAddress.getByName("127.0.0.2"), 0)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes(), "ISO-8859-1").trim();
        }
    }

    /** The handler of an earlier connection may still be on its way back to the idle pool. */
    static void awaitIdleHandlers() throws InterruptedException {
        // Waits at most 100 × 20 ms = 2 s, then goes on even if a handler is still busy.
        for (int i = 0; i < 100 && iws.busyCount > 0; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void statusReportsCountsAndIsNotAccessLogged() throws Exception {
        awaitIdleHandlers();
        String[] plain = server.get("/admin/status").split("\r?\n");
        assertEquals(1, plain.length);
        assertTrue(Long.parseLong(plain[0]) >= 0);
        awaitIdleHandlers();
        String[] report = server.get("/admin/status?report").split("\r?\n");
        // Index 4 is expected to be "1", the handler serving this very request, which is why idle
        // handlers are awaited just before.
        assertEquals(6, report.length);
        assertEquals(String.valueOf(iws.connections), report[1]);
        assertEquals(String.valueOf(iws.maxConnections), report[2]);
        assertEquals(String.valueOf(iws.threadCount), report[3]);
        assertEquals("1", report[4]);
        assertEquals(String.valueOf(iws.startTime), report[5]);
        server.get("/index.html");
        assertTrue(out.toString(), out.toString().contains("\"GET /index.html HTTP/1.1\" 200"));
        // The index.html line proves access logging works, so the absence of both status requests
        // shows they are left out.
        assertFalse(out.toString(), out.toString().contains("/admin/status"));
    }

    @Test
    public void zStopLetsTheRunningRequestFinishCutsTheHangingOneThenDestroysOnce() throws Exception {
        // Binds session attribute s1 so the stop can be seen to unbind it.
        assertTrue(server.get("/sess?create=y&bind=s1").contains("new=true"));
        String[] slow = new String[2];
        // One probe request finishes on its own, the other does not; the 300 ms sleep lets both
        // reach the servlet before the stop.
        Thread t = probe(slow, 0, "slow"), hang = probe(slow, 1, "hang");
        Thread.sleep(300);
        long begin = System.currentTimeMillis();
        assertEquals("200", command("id=admin&pw=secret&action=stop"));
        main.join(20000);
        assertFalse("iws.main still runs", main.isAlive());
        // Under 4 s in all, so the stop does not wait indefinitely for the hanging request.
        assertTrue(System.currentTimeMillis() - begin < 4000);
        t.join(5000);
        hang.join(5000);
        assertEquals("done slow", TestServer.body(slow[0]));
        // The hanging request ends without any HTTP response; slow[1] then holds partial text or
        // an exception message.
        assertFalse(slow[1], slow[1].contains("HTTP/"));
        assertFalse(err.toString(), err.toString().contains("Exception") || err.toString().contains("ThreadDeath"));
        assertEquals(0, iws.getShutdownCode());
        // Exactly one destroy call on the probe servlet, even though two requests were still in
        // it.
        assertEquals(1, ProbeServlet.destroyed);
        assertTrue(SessionServlet.events.toString(), SessionServlet.events.contains("unbound:s1"));
        assertNull(iws.logger);
        assertTrue(out.toString(), out.toString().contains("Server was stopped"));
    }

    /**
     * Stores the response, or the exception text if the connection was cut, at results[i] so the
     * caller can inspect either after join.
     */
    static Thread probe(String[] results, int i, String a) {
        Thread t = new Thread(() -> {
            try {
                results[i] = server.get("/probe?a=" + a);
            } catch (IOException e) {
                results[i] = e.toString();
            }
        });
        t.start();
        return t;
    }
}
