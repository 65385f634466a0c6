package stec.iws;

/**
 * Output is one decimal number per line, so the order of the println calls below is the format a
 * reader depends on.
 */
public final class StatusServlet extends javax.servlet.http.HttpServlet
{
	private final static java.lang.String copyright = "Copyright (c) 1998-2002 " + "Example Software. All rights reserved.";

	/**
	 * Casts to Response, so this only works with the server's own response objects. The response
	 * is marked committed and the handler inactive before anything is written.
	 */
	public final void service(javax.servlet.http.HttpServletRequest req,
			javax.servlet.http.HttpServletResponse resp)
				throws java.io.IOException, javax.servlet.ServletException
	{
		((Response)resp).committed = true;
		((Response)resp).requestHandler.active = false;

		javax.servlet.ServletOutputStream sout = resp.getOutputStream();

		/* first we output the time elapsed since the request started */

		sout.println(java.lang.String.valueOf(
			java.lang.System.currentTimeMillis() -
				((Response)resp).requestHandler.requestStartTime));

		/* if report requested */

		if(req.getParameter("report") != null)
		{
			/* total connections */

			sout.println(java.lang.String.valueOf(iws.connections));

			/* socket source 0 reports active requests, others the counts */

			if(iws.socket_source == iws.WORKER_SOCKET_SOURCE)
			{
				// Socket source 0 writes one line here and other sources write three, so a reader
				// must know the mode to find the start time that follows.
				sout.println(java.lang.String.valueOf(
					stec.iws.iws.getActiveRequests()));
			} else {
				sout.println(java.lang.String.valueOf(
					stec.iws.iws.maxConnections));
				sout.println(java.lang.String.valueOf(
					stec.iws.iws.threadCount));
				sout.println(java.lang.String.valueOf(
					stec.iws.iws.busyCount));
			}

			/* last we output server startup time */

			sout.println(java.lang.String.valueOf(
				stec.iws.iws.startTime));
		}
	}
}
