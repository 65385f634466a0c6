/*
 * Registers one servlet class four times with different init parameters and maps the content types
 * text/x-a and text/x-b to chained servlets with mime: aliases, with servlet_chaining on. A
 * response from src is fed as the request body into upper, whose output feeds last; the cases
 * check the final body, type and length, and how forward and include behave after output has been
 * written.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Servlet chaining: output whose content type has a mime: alias runs the servlet it names. */
public class ChainTest {

    static TestServer server;

    /** Writes its "text" init parameter as its "type"; without one, wraps its request body. */
    public static class Step extends HttpServlet {
        /**
         * In a chain the request body is the previous servlet's output, so a Step without "text"
         * reads its first line, upper-cases it and appends its incoming content type.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            res.setContentType(getInitParameter("type"));
            String text = getInitParameter("text");
            if (text == null) {
                text = "[" + req.getReader().readLine().toUpperCase() + ":" + req.getContentType() + "]";
            }
            res.getWriter().print(text);
            // Forward or include runs after this servlet has already written its text.
            if (req.getParameter("to") != null) {
                req.getRequestDispatcher(req.getParameter("to")).forward(req, res);
            } else if (req.getParameter("inc") != null) {
                req.getRequestDispatcher(req.getParameter("inc")).include(req, res);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
        // src starts the chain as text/x-a, upper answers as text/x-b, last as text/plain; incl is
        // unchained plain text.
        server.config("servlets.ini", "src=stec.iws.ChainTest$Step?type=text/x-a&text=hello",
            "upper=stec.iws.ChainTest$Step?type=text/x-b", "last=stec.iws.ChainTest$Step?type=text/plain",
            "incl=stec.iws.ChainTest$Step?type=text/plain&text=before");
        server.config("aliases.ini", "/chain=servlet:src", "/incl=servlet:incl", "text/x-a=mime:upper", "text/x-b=mime:last");
        server.config("iws.ini", "servlet_chaining=y");
        server.start();
    }

    @Test
    public void outputRunsThroughTheChainedServlets() throws Exception {
        String r = server.get("/chain");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertEquals("text/plain", TestServer.header(r, "Content-Type"));
        // src writes "hello" as text/x-a; upper turns it into "[HELLO:text/x-a]" as text/x-b; last
        // upper-cases that line and adds ":text/x-b" in brackets.
        assertEquals(r, "[[HELLO:TEXT/X-A]:text/x-b]", TestServer.body(r));
        // 27 characters: two brackets, HELLO (5), a colon, TEXT/X-A (8), a bracket, a colon,
        // text/x-b (8) and a bracket.
        assertEquals("27", TestServer.header(r, "Content-Length"));
    }

    @Test
    public void forwardAfterOutputResetsTheKeptOutput() throws Exception {
        String r = server.get("/chain?to=/index.html");
        assertTrue(r, r.startsWith("HTTP/1.1 200 "));
        assertEquals("text/html", TestServer.header(r, "Content-Type"));
        // Only the forwarded page arrives, without src's "hello" or a chain pass for text/x-a.
        assertTrue(r, TestServer.body(r).startsWith("<"));
    }

    @Test
    public void includedLengthIsNotAddedToAnUnknownOne() throws Exception {
        String r = server.get("/incl?inc=/index.html");
        assertTrue(r, TestServer.body(r).startsWith("before<"));
        // Content-Length must equal the combined body: incl's "before" with no declared length
        // plus the included page.
        assertEquals(r, String.valueOf(TestServer.body(r).length()), TestServer.header(r, "Content-Length"));
    }
}
