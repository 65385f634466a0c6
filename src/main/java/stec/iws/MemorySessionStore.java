package stec.iws;

import java.util.Enumeration;

/**
 * This implementation of SessionStore keeps the sessions in memory only, in the sessions table of
 * their servlet context. It is the default session store and the base of FileSessionStore.
 */
public class MemorySessionStore extends SessionStore {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  /**
   * The new session is filed in its context's sessions table.
   */
  public Session createSession(RequestHandler requestHandler) throws Exception {
    Session session = super.createSession(requestHandler);
    session.context.sessions.put(session.id, session);
    return(session);
  }

  /**
   * @return The session of that id in the context, or null
   */
  public Session getSession(ServletContextImpl context, String sessionid) throws Exception {
    return((Session) context.sessions.get(sessionid));
  }

  public void checkSessionStore() throws Exception {
    for (Enumeration contexts = ServletContextManager.contexts.elements(); contexts.hasMoreElements();) {
      checkServletContext((ServletContextImpl) contexts.nextElement());
    }
  }

  public void checkServletContext(ServletContextImpl context) throws Exception {
    for (Enumeration sessions = context.sessions.elements(); sessions.hasMoreElements();) {
      checkSession((Session) sessions.nextElement());
    }
  }

  /**
   * isValid() destroys an expired session, and the destroy removes it from the store.
   */
  public void checkSession(Session session) throws Exception {
    session.isValid();
  }

  public void removeSession(Session session) throws Exception {
    session.context.sessions.remove(session.id);
  }

  /**
   * Memory holds every session already.
   */
  public void removeResidentSession(Session session) throws Exception {
  }

  /**
   * A context starts with no sessions.
   */
  public void load(ServletContextImpl context) throws Exception {
  }

  /**
   * The sessions of the context are destroyed, notifying their bound values.
   */
  public void unload(ServletContextImpl context) throws Exception {
    for (Enumeration sessions = context.sessions.elements(); sessions.hasMoreElements();) {
      ((Session) sessions.nextElement()).destroy();
    }
    context.sessions.clear();
  }

  /**
   * The session in memory is the saved one.
   */
  public void saveSession(Session session, boolean distribute) throws Exception {
  }

  public boolean isDistributed() {
    return(false);
  }

}
