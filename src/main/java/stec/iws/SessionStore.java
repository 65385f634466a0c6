package stec.iws;

/**
 * Base for session store services. run() is the periodic checker loop; subclasses supply the
 * storage and the check itself.
 */
public abstract class SessionStore implements Runnable
{
	private final static java.lang.String copyright = "Copyright (c) 1998-2002 " + "Example Software. All rights reserved.";

	private java.util.Random random = new java.security.SecureRandom();
	private java.util.Hashtable params;

	/**
	 The <code>init</code> method is called in order to initialize the
	 session store service with the parameters it was defined with.
	@param		params		parameters defined for the service

	@exception	Exception	on any error
	*/

	public void init(java.util.Hashtable params) throws Exception
	{
		this.params = params;
	}

	/**
	 <code>destroy</code> is called when the session store object is
	 cleaning up.
	*/

	public void destroy()
	{
	}

	/**
	 * Runs until iws.shutdownRequested is set, sleeping iws.sessionInterval between passes. An
	 * interrupt only cuts the sleep short.
	 */
	public void run()
	{
		while(!iws.shutdownRequested)
		{
			try
			{
				Thread.sleep(iws.sessionInterval);
			} catch(java.lang.InterruptedException ie) {}

			// Checked again after the sleep, so no pass starts once shutdown was requested during
			// the wait.
			if(iws.shutdownRequested) return;

			try
			{
				checkSessionStore();
			} catch(java.lang.Exception e) {
				iws.logger.log(e, iws.localStrings.getLocalString(
						"err.error_checking_session_store", e.getMessage()));
			}
		}
	}

	public abstract void checkSessionStore()
		throws java.lang.Exception;

	public abstract void
	checkServletContext(ServletContextImpl servletContext)
		throws java.lang.Exception;

	public abstract void checkSession(Session session)
		throws java.lang.Exception;

	public abstract Session
	getSession(ServletContextImpl servletContext, java.lang.String id)
		throws java.lang.Exception;

	public abstract void removeSession(Session session)
		throws java.lang.Exception;

	public abstract void
	removeResidentSession(Session session)
		throws java.lang.Exception;

	public abstract void load(ServletContextImpl servletContext)
		throws java.lang.Exception;

	public abstract void unload(ServletContextImpl servletContext)
		throws java.lang.Exception;

	public abstract void saveSession(Session session, boolean distribute)
		throws java.lang.Exception;

	public abstract boolean isDistributed();

	/**
	 * Builds an id twice as long as the hex time, alternating a random digit with a time digit.
	 * For example, time "18a" and random "c3e7..." give "c138ea".
	 */
	public java.lang.String getIdentifier()
	{
		java.lang.String time = java.lang.Long.toHexString(
			java.lang.System.currentTimeMillis());
		java.lang.StringBuffer sb = new java.lang.StringBuffer();
		int timeLength = time.length();

		// Long.toHexString drops leading zeros, so each chunk is 1 to 16 digits. Chunks are
		// appended until there are at least as many digits as the time has.
		while(sb.length() < timeLength)
		{
			sb.append(java.lang.Long.toHexString(random.nextLong()));
		}

		java.lang.String randomString = sb.toString();
		sb.setLength(0);

		/* interleave random hex digits with the hex digits of the time */

		for(int i = 0; i < timeLength; i++)
		{
			sb.append(randomString.charAt(i));
			sb.append(time.charAt(i));
		}

		return sb.toString();
	}

	/**
	 * The new session gets a fresh identifier and records the handler's servlet context and the
	 * client address from its socket.
	 */
	public Session createSession(RequestHandler requestHandler)
		throws java.lang.Exception
	{
		java.net.InetAddress address = requestHandler.socket.getInetAddress();

		return new Session(getIdentifier(), requestHandler.servletContext, address);
	}
}
