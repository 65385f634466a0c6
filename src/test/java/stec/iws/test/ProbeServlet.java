/*
 * Serves a test servlet whose "a" parameter picks logging, an exception, or a delay before it
 * prints "done " plus that value, and counts destroy calls in a static field. An unknown or absent
 * "a" skips every branch and still prints the reply, e.g. "done null".
 */
package stec.iws.test;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet: a=log logs a message and an error, a=throw/socket throws, a=slow takes 1.5 s, a=hang 8 s; counts destroy(). */
public class ProbeServlet extends HttpServlet {

    /**
     * Static and unsynchronized, so it accumulates destroy calls across every instance in the JVM.
     */
    public static int destroyed;

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String a = req.getParameter("a");
        if ("log".equals(a)) {
            log("probe message");
            log("probe failure", new IllegalStateException("probe cause"));
        } else if ("throw".equals(a)) {
            throw new IllegalArgumentException("probe thrown");
        } else if ("socket".equals(a)) {
            throw new java.net.SocketException("probe socket");
        } else if ("slow".equals(a) || "hang".equals(a)) {
            try {
                // An interrupt ends the sleep early and the reply is still written.
                Thread.sleep("slow".equals(a) ? 1500 : 8000);
            } catch (InterruptedException e) {
            }
        }
        res.getWriter().print("done " + a);
    }

    public void destroy() {
        destroyed++;
    }
}
