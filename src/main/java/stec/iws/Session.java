package stec.iws;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
* This class defines the session and its state.
*/
public final
class Session
	implements HttpSession
{
	private static final String	COPYRIGHT	= "Copyright (c) 1998-2002 Example Software. All rights reserved.";

	protected ServletContextImpl	context;
	protected String						id;							// Session ID
	protected long							creationTime;				// When the session was created
	protected long							lastAccessedTime;			// When the session was last accessed (by a request)
	/**
	 * A negative value is stored as -1 and means no timeout.
	 */
	protected long							maxInactiveInterval;		// Milliseconds that the session can be inactive before it's destroyed
	protected long							lastModifiedTime;			// Last modified time
	protected InetAddress				clientAddress;				// Client's address
	protected boolean						valid;						// Whether or not the session is currently valid
	protected boolean						newSession;					// Whether or not this is a new session (not touched yet)
	protected Hashtable					attributes = new Hashtable ();	// attributes (name/value pairs)
	/**
	 * Counts the non-Serializable values currently bound. Kept in step by storeValue(),
	 * removeValueInternal() and removeAllValues().
	 */
	private   int							nonSerializableCount = 0;	// != 0 means must be resident
	int sessionSource = iws.sessionSource; // 1 means use url, 2 means use cookie

	/*
	* Default constructor
	*/
	protected
	Session ()
	{
		super ();
		
		// All three times start at the same instant, so a session that is never touched expires
		// one interval after creation.
		this.maxInactiveInterval = iws.sessionTimeout;
		
		this.creationTime = System.currentTimeMillis ();
		this.lastAccessedTime = this.creationTime;
		this.valid = true;
		this.newSession = true;
		this.lastModifiedTime = this.creationTime;
	}
	
	/*
	* Alternate constructor
	*/
	public
	Session (String sessionId, ServletContextImpl ctx, InetAddress clientIpAddr)
	{
		this ();
		
		this.id = sessionId;
		this.context = ctx;
		this.clientAddress = clientIpAddr;
	}
	
	/**
	* Returns the time when this session was created, measured in milliseconds since midnight January 1, 1970 GMT.
	*/
	public final synchronized long
	getCreationTime ()
	{
		// Like the other checked accessors, this destroys an expired session and then throws
		// IllegalStateException. getId() and getLastAccessedTime() skip the check.
		checkValid ();
		return this.creationTime;
	}

	/**
	* Return the session identifier assigned by the servlet engine.
	*/
	public final synchronized String
	getId ()
		{ return this.id; }

	/**
	* Returns the last time the client sent a request associated with this session, as the number of milliseconds since midnight January 1, 1970 GMT.
	*/
	public final synchronized long
	getLastAccessedTime ()
		{ return this.lastAccessedTime; }

	/**
	* Returns the maximum time interval, in seconds, that the servlet engine will keep this session open between client accesses.
	*/
	public final synchronized int
	getMaxInactiveInterval ()
	{
		// See if it's unlimited
		if (this.maxInactiveInterval < 0)
			return -1;

		// It's limited -- that many seconds
		return (int)(this.maxInactiveInterval / Constants.SECOND);
	}

	/**
	* Specifies the time, in seconds, between client requests before the servlet engine will invalidate this session.
	*/
	public final synchronized void
	setMaxInactiveInterval (int interval)
	{
		// Are we being set to no timeout ?
		if (interval < 0)
			this.maxInactiveInterval = -1;

		// No -- this many seconds
		else
			this.maxInactiveInterval = ((long)interval) * Constants.SECOND;

		// Set the last modified time
		this.lastModifiedTime = System.currentTimeMillis ();
	}

	/**
	* Returns the object bound with the specified name in this session, or null if no object is bound under the name.
	*/
	public final Object
	getAttribute (String name)
		{ return this.getValue (name); }
		
	/**
	* Returns the object bound with the specified name in this session, or null if no object is bound under the name.
	*/
	public final synchronized Object
	getValue (String name)
	{
		this.checkValid ();
		return this.attributes.get (name);
	}
	
	/**
	* Binds an object to this session, using the name specified. If an object of the same name is already bound to the session, the object is replaced.
	*/
	public final void
	setAttribute (String name, Object value)
		{ putValue (name, value); }

	/**
	* Binds an object to this session, using the name specified. If an object of the same name is already bound to the session, the object is replaced.
	*/
	public final synchronized void
	putValue (String name, Object value)
	{
		this.checkValid ();
		this.storeValue (name, value);
	}
	
	// Stores a value without checking the session's validity
	protected final synchronized void
	storeValue (String name, Object value)
	{
		// Remove any existing value
		this.removeValueInternal (name);

		// A null value only removes the old one
		if (value == null)
			return;

		// If necessary generate the notification of value binding
		if (value instanceof HttpSessionBindingListener)
		{
			// The old value has already been unbound above. Replacing a value fires valueUnbound
			// on the old one before valueBound on the new one, even when both are the same object.
			// valueBound runs before the value is stored.
			HttpSessionBindingEvent event = new HttpSessionBindingEvent (this, name);
			((HttpSessionBindingListener)value).valueBound (event);
		}
		
		// Ok, store the attribute value
		this.attributes.put (name, value);
		
		// If not serializable, keep track and mark the session as resident.
		if (!(value instanceof Serializable))
			resident ();
		
		// Explicitly set the last modified time (so the time refreshes only when the session is truly modified by the user)
		this.lastModifiedTime = System.currentTimeMillis ();
	}
	
	
	/**
	* Removes the object bound with the specified name from this session.
	*/
	public final void
	removeAttribute (String name)
		{ this.removeValue (name); }
	
	/**
	* Removes the object bound with the specified name from this session.
	*/
	public final synchronized void
	removeValue (String name)
	{
		this.checkValid ();
		this.removeValueInternal (name);
	}
	
	/**
	 * Not synchronized itself; every caller holds the session lock. valueUnbound runs after the
	 * value has left the table.
	 */
	private final void
	removeValueInternal (String name)
	{
		// Get and remove the object
		Object o = this.attributes.remove (name);
		
		// If not found, that's all we have to do
		if (o == null)
			return;
		
		// Update non-serializable count.
		if (!(o instanceof Serializable))
			nonSerializableCount--;
		
		// If we need to notify the value that it's being unbound, then do so
		if (o instanceof HttpSessionBindingListener)
		{
			HttpSessionBindingEvent event = new HttpSessionBindingEvent (this, name);
			((HttpSessionBindingListener)o).valueUnbound (event);
		}
		
		// Explicitly set the last modified time (so the time refreshes only when the session is truly modified by the user)
		this.lastModifiedTime = System.currentTimeMillis ();
	}
	
	/**
	* Returns an Enumeration of the names of all the objects bound to this session.
	*/
	public final synchronized Enumeration
	getAttributeNames ()
	{
		this.checkValid ();
		return this.attributes.keys ();
	}
	
	/**
	* Returns an array of String objects containing the names of all the objects bound to this session.
	*/
	public final synchronized String[]
	getValueNames ()
	{
		this.checkValid ();
		
		int ind = 0;

		// Sized and filled under the same lock, so the key count matches the array length.
		String names[] = new String [attributes.size ()];
		
		// Loop through all the keys
		for (Enumeration e = this.attributes.keys (); e.hasMoreElements () ;)
		{
			// Store it in the array
			names [ind++] = e.nextElement ().toString ();
		}
		
		// Return the array
		return names;
	}
	
	/**
	* Removes all attributes from the session
	*/
	public final synchronized void
	clear ()
	{
		this.checkValid ();
		this.removeAllValues ();
	}
	
	/**
	 * The finally block leaves the table empty and the count at 0 even if a listener throws part
	 * way through.
	 */
	protected final void
	removeAllValues ()
	{
		try
		{
			for (Enumeration e = this.attributes.keys (); e.hasMoreElements () ; )
				this.removeValueInternal ((String)e.nextElement ());
		}
		finally
		{
			nonSerializableCount = 0;
			this.attributes.clear ();
		}
	}
	
	/**
	* Returns a new, empty session context.
	*/
	public final HttpSessionContext
	getSessionContext ()
	{
		return new SessionContext ();
	}
	
	/**
	* Invalidates this session then unbinds any objects bound to it. Implemented by calling destroy ().
	*/
	public final synchronized void
	invalidate ()
	{
		// An expired session is destroyed by the check itself, which then throws, so destroy() is
		// not reached twice.
		this.checkValid ();
		this.destroy ();
	}
	
	/**
	* Returns true if the client does not yet know about the session or if
	* the client chooses not to join the session. For example, if the
	* server used only cookie-based sessions, and the client had disabled
	* the use of cookies, then a session would be new on each request.
	*/
	public final synchronized boolean
	isNew ()
	{
		this.checkValid ();
		return newSession;
	}
	
	/**
	* Returns true if the session is valid. If not valid, it is destroyed.
	*/
	public final synchronized boolean
	isValid ()
	{
		// Expiry is found lazily here. With lastAccessedTime 10000 and an interval of 1800000 ms,
		// the session is destroyed on the first check after time 1810000.
		if (!this.isStillValid ())
			this.destroy ();
		
		return this.valid;
	}

	/**
	* Saves the session to the session store.
	*/
	public final synchronized void
	sync ()
		throws Exception
	{
		iws.sessionStore.saveSession (this, true);
	}

	/**
	* Destroys the session: removes all values and removes the session from the session store.
	*/
	protected final synchronized void
	destroy ()
	{
		// See if it's still valid
		if (this.valid)
		{
			// Remove all values (notifying bound listeners)
			try
			{
				// If unbinding fails, the session is still removed from the store and marked
				// invalid before the error is rethrown, so a second destroy() does nothing.
				this.removeAllValues ();
			}
			catch (Throwable t)
			{
				try
				{
					iws.sessionStore.removeSession (this);
				}
				catch (Exception e)
				{
					iws.logger.log (iws.localStrings.getLocalString ("err.unable_to_remove_session", this.id, e.getMessage ()));
				}
				finally
				{
					this.valid = false;
				}
				throw t;
			}

			// Remove it from the store
			try
			{
				iws.sessionStore.removeSession (this);
			}
			catch (Exception e)
			{
				iws.logger.log (iws.localStrings.getLocalString ("err.unable_to_remove_session", this.id, e.getMessage ()));
			}
			finally
			{
				this.valid = false;
			}
		}
	}
	
	/**
	* Returns whether this session is (potentially) still valid.
	*/
	protected final synchronized boolean
	isStillValid ()
	{
		// See if it is still valid
		if (this.valid)
		{
			// Are we set for a timeout ?
			if (this.maxInactiveInterval >= 0)
			{
				// Get the current time
				long current = System.currentTimeMillis ();
				
				// Has the session expired ?
				if (current > (this.lastAccessedTime + this.maxInactiveInterval))
					return false;

				// It hasn't yet expired
			}

			// It has never expired (i.e. it's still valid)
		}

		// It's already invalid
		return this.valid;
	}

	/**
	* Touches the session. Sets the last accessed time and sets the session to old.
	*/
	protected final synchronized void
	touch ()
	{
		// After the first touch, isNew() returns false.
		this.lastAccessedTime = System.currentTimeMillis ();
		this.newSession = false;

		// Explicitly set the last modified time (so the time refreshes only when the session is truly modified by the user)
		this.lastModifiedTime = this.lastAccessedTime;
	}

	/**
	* Produces the url encoding based on an original url (or partial url) and a session id. This should not need to be overridden since it simply wraps
	* up the existing URL passed in with the appropriate session ID parameter. If the URL already has a session ID, it is replaced with the current
	* session ID.
	*/
	protected static final String
	encodeUrl (String origUrl, String sessionId)
	{
		// Build the session ID parameter string
		StringBuffer buf;
		// With a session id name of "sid" and id 42, "/a" gives "/a?sid=42" and "/a?x=1" gives
		// "/a?x=1&sid=42". "/a?sid=7&x=1" gives "/a?sid=42&x=1". An existing id is matched only
		// directly after '?' or '&', so a parameter such as "xsid" is left alone.
		buf = new StringBuffer (iws.sessionName);
		buf.append ('=');
		buf.append (sessionId);

		// The buffer is emptied and reused for the result.
		String sessid = buf.toString ();

		// clear buffer for later use
		buf.setLength (0);

		// There is no other parameter, it's easy
		if (origUrl.indexOf ('?') == -1)
		{
			// Append it with the proper ? separator
			buf.append (origUrl);
			buf.append ('?');
			buf.append (sessid);
		}

		// There are parms
		else
		{
			String pat = iws.sessionName + "=";
			int ind;

			// See if there is already a session ID as the first parm
			ind = origUrl.indexOf ("?" + pat);

			// There isn't
			if (ind == -1)
			{
				// Let's keep going -- see if the session ID is a later parm
				ind = origUrl.indexOf ("&" + pat);

				// There isn't any, so it's easy -- add the session ID with the
				// correct separator (not needed to check for more parameters)
				if (ind == -1)
				{
					// Append it with the proper & separator
					buf.append (origUrl);
					buf.append ('&');
					buf.append (sessid);
				}

				// Let's at least check for additional parms
				else
				{
					// Append the URL up to the session ID parm
					buf.append (origUrl.substring (0, ind + 1));
					// The search for the next '&' starts past the separator and the id name, so
					// everything skipped is the old value being replaced.
					buf.append (sessid);

					// Find the next parameter after the existing one (the one thought to be the session ID parm)
					int ind2 = origUrl.indexOf ('&', ind + pat.length () + 1);

					// There isn't another parm
					if (ind2 == -1)
					{
						// There is nothing left to do
					}

					// There is at least one more parm -- tack them on
					else
						buf.append (origUrl.substring (ind2));
				}
			}

			// There is already a session ID
			else
			{
				// Append the URL up to the session ID parm
				buf.append (origUrl.substring (0, ind + 1));
				buf.append (sessid);

				// Find the next parameter after the existing one (the one thought to be the session ID parm)
				int ind2 = origUrl.indexOf ('&', ind + pat.length () + 1);

				// There isn't another parm
				if (ind2 == -1)
				{
					// There is nothing left to do
				}

				// There is at least one more parm -- tack them on
				else
					buf.append (origUrl.substring (ind2));
			}
		}

		// Return the now wrapped original URL
		return buf.toString ();
	}

	/**
	* Check to see if the session is still valid. If not an exception is thrown.
	*/
	private final void
	checkValid ()
	{
		// isValid() destroys an expired session first, so binding listeners are notified before
		// the exception is thrown.
		if (!this.isValid ())
		{
			throw
				new IllegalStateException
					(
						iws.localStrings.getLocalString ("err.session_id_is_not_valid", this.id)
					);
		}
	}
	
	/**
	* Used by the session store to determine whether a session can be written out. A session holding
	* non-Serializable items can only be held in memory.
	* 
	* @return		<TT>boolean</TT>		Returns [true] if no non-Serializable attribute is stored.
	*/
	public final boolean
	canSerialize()
	{
		// True only when no non-Serializable value is bound.
		return (nonSerializableCount == 0);
	}

	/**
	* Called when a non-serializable object is placed into the attribute hash. The first time,
	* the session is removed from the session store's resident handling; the count of such objects is kept.
	*/
	public final void
	resident()
	{
		// Do this the first time only
		if (nonSerializableCount == 0)
		{
			// Remove it from the session store cache.
			try
			{
				// The store is told only when the count goes from 0 to 1, and a failure there is
				// logged while the count still rises. Every call must match one bound
				// non-Serializable value, or canSerialize() stays false.
				iws.sessionStore.removeResidentSession (this);
			}
			catch (Exception e)
			{
				iws.logger.log (iws.localStrings.getLocalString ("err.unable_to_remove_session", this.id, e.getMessage ()));
			}
		}
		nonSerializableCount++;
	}

	public synchronized void
	useURL ()
	{
		// 1 marks the id as coming from the URL, 2 from a cookie. Any other value makes both
		// checks false.
		sessionSource = Constants.trackingModeUrl;
	}

	public synchronized void
	useCookie ()
	{
		sessionSource = Constants.trackingModeCookie;
	}

	public synchronized boolean
	isSessionSourceCookie ()
	{
		return (sessionSource == Constants.trackingModeCookie);
	}

	public synchronized boolean
	isSessionSourceURL ()
	{
		return (sessionSource == Constants.trackingModeUrl);
	}

}
