/*
 * Plain-text servlet that lets tests drive an HTTP session through query parameters. It fetches
 * the session, creating one only when asked, applies each requested change in a fixed order, then
 * reports the session's state or invalidates it. Listener writes every bind and unbind callback
 * into the shared events vector, so tests can check when a value entered or left a session.
 */
package stec.iws.test;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Test servlet: create=y makes a session; a, clear (a set to null), max, bind, unser change it;
 * inv invalidates it.
 * Answers "none" or "id=.. new=.. a=.. url=..".
 */
public class SessionServlet extends HttpServlet {

    /** What the binding listeners were told, as "bound:name" and "unbound:name". */
    public static final Vector events = new Vector();

    /**
     * Serializable, unlike the plain Object stored under "o", so the two kinds of value can be
     * told apart by code that persists sessions.
     */
    public static class Listener implements HttpSessionBindingListener, Serializable {
        final String name;

        Listener(String name) {
            this.name = name;
        }

        public void valueBound(HttpSessionBindingEvent e) {
            events.addElement("bound:" + name);
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            events.addElement("unbound:" + name);
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        // getSession(false) gives null when the request has no session, so any request without
        // create=y and without an existing session answers "none".
        HttpSession s = req.getSession("y".equals(req.getParameter("create")));
        if (s == null) {
            res.getWriter().print("none");
            return;
        }
        if (req.getParameter("a") != null) {
            s.putValue("a", req.getParameter("a"));
        }
        // Runs after the "a" step, so a request with both a and clear leaves "a" unset.
        if (req.getParameter("clear") != null) {
            s.setAttribute("a", null);
        }
        if (req.getParameter("max") != null) {
            s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("max")));
        }
        if (req.getParameter("bind") != null) {
            s.putValue("l", new Listener(req.getParameter("bind")));
        }
        // java.lang.Object is not Serializable, which makes this the one non-serializable value
        // the servlet can store.
        if (req.getParameter("unser") != null) {
            s.putValue("o", new Object());
        }
        // Built before the inv step runs, so the session's id, new flag and value are read while
        // it is still valid.
        String info = "id=" + s.getId() + " new=" + s.isNew() + " a=" + s.getValue("a") + " url=" + res.encodeURL("/sess?x=1");
        if (req.getParameter("inv") != null) {
            s.invalidate();
            info = "invalidated";
        }
        res.getWriter().print(info);
    }
}
