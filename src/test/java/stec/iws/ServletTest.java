/*
 * Starts one server whose servlets.ini and aliases.ini map paths to the four nested servlets
 * below, then checks over HTTP how requests, responses, filters, preloading, unavailability,
 * contexts and dispatching behave. Each servlet prints what it sees as plain text, and each test
 * compares that text with the fields it expects. The Init counts and the context counter "n" are
 * static or server state shared by every test, so their asserted values hold only while no other
 * test requests /pre, /unavail, /ctx or /shop/ctx.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** User servlets, filters, preloading, unavailability, contexts and request dispatching. */
public class ServletTest {

    /**
     * Created once in start before any test runs, and used by every test in the class.
     */
    static TestServer server;

    /** Echoes what the request holds, or answers as its "do" parameter says. */
    public static class Echo extends HttpServlet {
        /**
         * POST takes the same path as GET, so form body parameters show up in the echoed x and y
         * fields.
         */
        protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            doGet(req, res);
        }

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            // a POST to /lines reads its body by lines: "do" would take the body as parameters
            String act = "/lines".equals(req.getPathInfo()) ? "lines" : req.getParameter("do");
            if ("redirect".equals(act)) {
                res.sendRedirect("/there");
            } else if ("error".equals(act)) {
                // The message holds '<', which the test expects to see escaped as &lt; in the
                // error page.
                res.sendError(403, "custom refusal: 1 < 2");
            } else if ("throw".equals(act)) {
                // Escapes the servlet; the test expects a 500 response whose page still carries
                // the message.
                throw new ServletException("boom");
            } else if ("locale".equals(act)) {
                // The locale is read back after it is set, so the body ends in fr_FR when
                // setLocale takes effect.
                res.setLocale(Locale.FRANCE);
                res.getWriter().print(res.getLocale());
            } else if ("lines".equals(act)) {
                // The cast reaches readLine on the server's own request stream; any other stream
                // type would throw ClassCastException here.
                RequestInputStream in = (RequestInputStream)req.getInputStream();
                String line;
                // Echoes at most four lines, each in brackets, and stops earlier when readLine
                // returns null at the end of the body.
                for (int i = 0; i < 4 && (line = in.readLine()) != null; i++) {
                    res.getWriter().print("[" + line + "]");
                }
            } else {
                // 202 instead of the default 200 lets the test tell the servlet's status apart
                // from a default one.
                res.setStatus(202);
                res.setHeader("X-Echo", "yes");
                // Setting null acts as a removal in the servlet API; the test only needs it not to
                // fail.
                req.setAttribute("gone", null);
                res.addCookie(new Cookie("k", "v"));
                res.setContentType("text/plain");
                // getCookies gives null when the request carries none, so c is checked before c[0]
                // is read.
                Cookie[] c = req.getCookies();
                // Fields are printed as name=value, separated by spaces and ended by ';', in the
                // exact order the tests spell out; getRequestURL is reached through the cast to
                // the server's Request type.
                res.getWriter().print("greeting=" + getInitParameter("greeting") + " sp=" + req.getServletPath()
                    + " pi=" + req.getPathInfo() + " qs=" + req.getQueryString() + " uri=" + req.getRequestURI()
                    + " x=" + req.getParameter("x") + " y=" + req.getParameter("y") + " h=" + req.getHeader("x-test")
                    + " c=" + (c == null ? null : c[0].getName() + c[0].getValue()) + " loc=" + req.getLocale()
                    + " url=" + ((Request)req).getRequestURL() + " cp=" + req.getContextPath() + ";");
            }
        }
    }

    /** Counts its init calls; the first one reports the servlet unavailable for 30 seconds. */
    public static class Init extends HttpServlet {
        /**
         * Counts per servlet name, shared by the "pre" and "unavail" instances; Hashtable.merge is
         * synchronized, so concurrent inits cannot lose a count.
         */
        static Hashtable<String, Integer> inits = new Hashtable<>();

        public void init(ServletConfig config) throws ServletException {
            // Must run first so getServletName and getInitParameter can read the config.
            super.init(config);
            // merge returns the new count, so only the first init of a servlet configured with
            // fail throws; for "unavail" the first init fails and the next, once the delay ends,
            // succeeds with count 2.
            if (inits.merge(getServletName(), 1, Integer::sum) == 1 && getInitParameter("fail") != null) {
                // 30 is the delay in seconds; the test checks that more than 25 of them remain.
                throw new UnavailableException("busy", 30);
            }
        }

        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // For the preloaded servlet this prints inits=1, because start already ran its only
            // init.
            res.getWriter().print("inits=" + inits.get(getServletName()));
        }
    }

    /** Shows its context: init parameter, shared counter, temp folder, real path and resource. */
    public static class Ctx extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            ServletContext ctx = getServletContext();
            // The counter lives in the context, so servlets in the same context share it:
            // /shop/ctx then /shop/ctx/x give n=1 then n=2, while /ctx in the root context starts
            // its own count at 1.
            Integer n = (Integer)ctx.getAttribute("n");
            ctx.setAttribute("n", n = (n == null ? 1 : n + 1));
            ctx.setAttribute("gone", null);
            // Resolved against the context's root; null in the root context, which has no r.txt.
            InputStream in = ctx.getResourceAsStream("/r.txt");
            byte[] b = new byte[64];
            // read returns -1 on an empty stream, which Math.max below turns into an empty string
            // instead of a negative length.
            int len = in == null ? 0 : in.read(b);
            // The tempdir attribute is cast to File without a null check, so a context lacking
            // that attribute makes this line throw.
            res.getWriter().print("color=" + ctx.getInitParameter("color") + " n=" + n + " cp=" + req.getContextPath()
                + " temp=" + ((File)ctx.getAttribute("javax.servlet.context.tempdir")).isDirectory()
                + " real=" + new File(ctx.getRealPath("/r.txt")).isFile() + " res=" + new String(b, 0, Math.max(len, 0)));
        }
    }

    /** Forwards to or includes the "to" path, or forwards after output ("late"). */
    public static class Dispatch extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            // "to" arrives decoded, so to=/app/t%3Fx%3D2 gives the target path /app/t with its own
            // query x=2.
            RequestDispatcher rd = req.getRequestDispatcher(req.getParameter("to"));
            String mode = req.getParameter("mode");
            // Forwarding before anything is written lets the target produce the whole response,
            // including its status.
            if ("fwd".equals(mode)) {
                rd.forward(req, res);
                return;
            }
            // Output is written before the dispatch, so in late mode the forward comes after
            // output, which the test expects to be refused.
            PrintWriter w = res.getWriter();
            w.print("before|");
            if ("inc".equals(mode)) {
                // The target's output lands between "before|" and "|after".
                rd.include(req, res);
            } else {
                try {
                    rd.forward(req, res);
                } catch (IllegalStateException e) {
                    w.print("refused");
                }
            }
            // Printed after the dispatch returns, so it shows the request's own fields again, e.g.
            // sp=/disp pi=/d qs=mode=inc..., proving the target's fields were swapped back.
            w.print("|after sp=" + req.getServletPath() + " pi=" + req.getPathInfo() + " qs=" + req.getQueryString());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        // Nested classes are named by their binary names, with '$' between outer and inner class.
        String p = "stec.iws.ServletTest$";
        // hello and flt share Echo with different greeting parameters; notservlet names a class
        // that is not a servlet and noclass one that does not exist, for the 404 test.
        server.config("servlets.ini", "hello=" + p + "Echo?greeting=hi", "flt=" + p + "Echo?greeting=filter",
            "pre=" + p + "Init", "unavail=" + p + "Init?fail=y", "ctx=" + p + "Ctx", "shopctx=" + p + "Ctx",
            "disp=" + p + "Dispatch", "notservlet=java.lang.String", "noclass=no.such.Class");
        // ".flt=filter:flt" maps an extension to a filter; "/shop=context:shop" makes /shop a
        // context, inside which /shop/ctx is a servlet.
        server.config("aliases.ini", "/app=servlet:hello", ".flt=filter:flt", "/pre=servlet:pre",
            "/unavail=servlet:unavail", "/ctx=servlet:ctx", "/shop=context:shop", "/shop/ctx=servlet:shopctx",
            "/disp=servlet:disp", "/bad1=servlet:nosuch", "/bad2=servlet:notservlet", "/bad3=servlet:noclass");
        server.config("contexts.ini", "shop=color=blue");
        // nosuch names no configured servlet; start must still succeed and still load pre.
        server.config("iws.ini", "preload_servlets=pre, nosuch");
        // r.txt exists only in the shop context's folder, so only /shop/ctx can read it.
        server.append("wwwroot/shop/r.txt", "shop file");
        server.append("wwwroot/static.txt", "static");
        server.start();
    }

    @Test
    public void servletGetsTheRequestAndReachesTheClient() throws Exception {
        // The first Accept-Language entry, fr-CA, becomes getLocale's fr_CA.
        String r = server.get("/app/extra/path?x=1", "X-Test: t", "Cookie: a=1", "Accept-Language: fr-CA, en;q=0.5");
        assertTrue(r, r.startsWith("HTTP/1.1 202 "));
        assertEquals("yes", TestServer.header(r, "X-Echo"));
        assertTrue(r, r.contains("Set-Cookie: k=v"));
        // cp is empty because /app lies in the root context.
        assertEquals("greeting=hi sp=/app pi=/extra/path qs=x=1 uri=/app/extra/path x=1 y=null h=t c=a1 loc=fr_CA url=http://localhost:"
            + server.port + "/app/extra/path cp=;", TestServer.body(r));

        // Content-Length 8 covers exactly y=2+3%21, which decodes to "2 3!".
        r = server.send("POST /app?x=1 HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 8\r\n\r\ny=2+3%21");
        assertTrue(r, TestServer.body(r).contains(" pi=null qs=x=1 uri=/app x=1 y=2 3!"));

        r = server.get("/app?do=redirect");
        assertTrue(r, r.startsWith("HTTP/1.1 302 "));
        assertEquals("/there", TestServer.header(r, "Location"));
        r = server.get("/app?do=error");
        assertTrue(r, r.startsWith("HTTP/1.1 403 ") && r.contains("custom refusal: 1 &lt; 2"));
        r = server.get("/app?do=throw");
        assertTrue(r, r.startsWith("HTTP/1.1 500 ") && r.contains("boom"));
        r = server.get("/app?do=locale");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.endsWith("fr_FR"));
        // encoded dot segments are resolved after decoding
        r = server.get("/x/%2E%2E/app/p");
        // /x/%2E%2E/app/p decodes to /x/../app/p, which normalises to /app/p.
        assertTrue(r, TestServer.body(r).startsWith("greeting=hi sp=/app pi=/p "));
    }

    @Test
    public void readLineEndsAtTheBodyAndAtTheEndOfInput() throws Exception {
        String post = "POST /app/lines HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/plain\r\nContent-Length: ";
        // The body is 10 bytes because é takes two in UTF-8: h(1) é(2) \r\n(2) ab(2) \n(1) cd(2);
        // lines end at both \r\n and \n, and the last line ends at the body's length.
        String r = new String(server.sendBytes((post + "10\r\n\r\nh\u00e9\r\nab\ncdGET /app HTTP/1.1\r\nHost: localhost\r\n"
            + "Connection: close\r\n\r\n").getBytes("UTF-8")), "ISO-8859-1");
        // é comes back as two bytes read as ISO-8859-1, so the pattern accepts any non-bracket
        // characters after h.
        assertTrue(r, r.matches("(?s).*\r\n\r\n\\[h[^\\]]+\\]\\[ab\\]\\[cd\\]"));
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", server.port)) {
            // Declares 9 body bytes but sends only 4; shutdownOutput ends the input, so readLine
            // returns the partial line "ab" and then null instead of waiting.
            s.getOutputStream().write((post + "9\r\nConnection: close\r\n\r\nab\r\n").getBytes("ISO-8859-1"));
            s.shutdownOutput();
            r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        }
        assertTrue(r, r.endsWith("\r\n\r\n[ab]"));
    }

    @Test
    public void unknownOrBadServletsAreNotFound() throws Exception {
        // bad1 names an unconfigured servlet, bad2 a class that is not a servlet and bad3 a class
        // that is missing; all three must give 404.
        for (String path : new String[] {"/bad1", "/bad2", "/bad3"}) {
            String r = server.get(path);
            assertTrue(r, r.startsWith("HTTP/1.1 404 "));
        }
    }

    @Test
    public void filterAliasWinsOverServletPath() throws Exception {
        // Upper-case .FLT still matches the .flt filter alias, and the filter's greeting and
        // sp=/app/page.FLT show it beat the /app servlet alias.
        String r = server.get("/app/page.FLT/more?x=3");
        assertTrue(r, TestServer.body(r).startsWith("greeting=filter sp=/app/page.FLT pi=/more qs=x=3 "));
    }

    @Test
    public void preloadedServletIsInitialisedAtStart() throws Exception {
        // Checked before any request to /pre, so the load happened during start.
        assertTrue(ServletManager.isServletLoaded("pre"));
        assertEquals("inits=1", TestServer.body(server.get("/pre")));
    }

    @Test
    public void unavailableServletIsRefusedUntilItsDelayEnds() throws Exception {
        // The first request triggers init, which throws UnavailableException; the 503 page carries
        // its message "busy".
        String r = server.get("/unavail");
        assertTrue(r, r.startsWith("HTTP/1.1 503 ") && r.contains("busy"));
        // Refused again within the delay without a new init, which is why the count is 2 and not 3
        // later.
        r = server.get("/unavail");
        assertTrue(r, r.startsWith("HTTP/1.1 503 "));
        Delay d = (Delay)ServletManager.delays.get("unavail");
        assertTrue(d.getSecondsRemaining() > 25);
        // Moves the delay's end to now so the test need not wait 30 seconds.
        d.endTime = System.currentTimeMillis();
        r = server.get("/unavail");
        assertTrue(r, r.startsWith("HTTP/1.1 200 ") && r.endsWith("inits=2"));
    }

    @Test
    public void contextsShareAttributesAndParameters() throws Exception {
        // The file text is wrapped in newlines because TestServer.append writes "\n" before each
        // appended line and after it.
        assertEquals("color=blue n=1 cp=/shop temp=true real=true res=\nshop file\n", TestServer.body(server.get("/shop/ctx")));
        assertEquals("color=blue n=2 cp=/shop temp=true real=true res=\nshop file\n", TestServer.body(server.get("/shop/ctx/x")));
        // The root context has no color parameter and no r.txt, and keeps its own counter.
        assertEquals("color=null n=1 cp= temp=true real=false res=", TestServer.body(server.get("/ctx")));
        // The shop context's temp folder is made under contexts/shop/temp in the base directory.
        assertTrue(new File(server.base, "contexts/shop/temp").isDirectory());
    }

    @Test
    public void forwardAndIncludeSwapTheRequestFields() throws Exception {
        // The forwarded request carries the target's path and query, sp=/app pi=/t qs=x=2, and
        // Echo's 202 status reaches the client.
        String r = server.get("/disp/d?mode=fwd&to=/app/t%3Fx%3D2");
        assertTrue(r, r.startsWith("HTTP/1.1 202 ") && TestServer.body(r).startsWith("greeting=hi sp=/app pi=/t qs=x=2 uri=/app/t x=2 "));
        // The relative target still reaches the appended wwwroot/static.txt, hence the body
        // "\nstatic\n".
        r = server.get("/disp/d?mode=fwd&to=static.txt");
        assertEquals("\nstatic\n", TestServer.body(r));
        r = server.get("/disp/d?mode=inc&to=/app/t%3Fx%3D2");
        // Inside the include the target sees its own fields; after it returns the dispatcher's
        // fields come back.
        assertTrue(r, TestServer.body(r).matches("before\\|greeting=hi sp=/app pi=/t qs=x=2 .*;\\|after sp=/disp pi=/d qs=mode=inc.*"));
        r = server.get("/disp/d?mode=inc&to=/static.txt");
        assertTrue(r, TestServer.body(r).startsWith("before|\nstatic\n|after sp=/disp pi=/d"));
        r = server.get("/disp/d?mode=late&to=/static.txt");
        // A forward after output has been written is expected to throw IllegalStateException,
        // which Dispatch prints as "refused".
        assertTrue(r, TestServer.body(r).startsWith("before|refused|after sp=/disp pi=/d"));
    }
}
