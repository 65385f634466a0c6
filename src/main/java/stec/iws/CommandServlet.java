/*
 * Handles administrative stop and restart requests, answering with a bare numeric code as the body
 * text. It marks the response committed and switches off keep-alive, rejects non-local callers
 * with 403 unless remote administration is on, checks the id and pw parameters (401 on failure),
 * and then acts on the action parameter: stop, restart (405 when restarts are disabled) or 501 for
 * anything else. The request and response must be this package's Request and Response classes, or
 * the casts fail.
 */
package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//------------------------------------------------------------------------
// Servlet that accepts administrative stop and restart commands
//------------------------------------------------------------------------

final public class CommandServlet extends HttpServlet
{ private static final String copyright = "Copyright (c) 1998-2002 Example Corp. All rights reserved.";

public final void service(HttpServletRequest req, HttpServletResponse res) 
  throws IOException, ServletException
{ ((Response)res).committed = true;
  ((Response)res).requestHandler.keepAlive = false;

  PrintWriter s = res.getWriter();

  // Unless remote commands are allowed, accept only local requests
  if (!iws.remoteAdmin())
  { String remoteAddress = req.getRemoteAddr();
    if (!remoteAddress.equals(((Request)req).getLocalAddr()) && 
        !remoteAddress.equals("127.0.0.1"))
    { s.println("403");
      s.flush();
      return;
    }
  }
         
  // Get user id and password from request parameters
  String id = req.getParameter("id");
  if (id == null) id = "";
  String pw = req.getParameter("pw");
  if (pw == null) pw = "";

  if (iws.verifyAdminLogin(id, pw))
  { // Process command from request
    String action = req.getParameter("action");
    if (action == null) action = "";
    if (action.equalsIgnoreCase("stop"))
    { s.println("200");
      s.flush();
      // The reply is flushed before iws.shutdown is called, so the code goes out before the
      // shutdown starts.
      iws.shutdown(Constants.STOP);
    }
    else if (action.equalsIgnoreCase("restart"))
    { if (iws.restartDisabled)
      { s.println("405");
        s.flush();
      }
      else
      { s.println("200");
        s.flush();
        iws.shutdown(Constants.RESTART);
      }
    }
    else
    { s.println("501");    // Not implemented
      s.flush();
    }
  }
  else
  { s.println("401");
    s.flush();
  }
}

//------------------------------------------------------------------------

} // CommandServlet

//========================================================================
