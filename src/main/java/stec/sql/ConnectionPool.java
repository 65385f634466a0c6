/*
 * Keeps a stack of idle Connection wrappers for one driver URL and property set, opening minSize
 * connections up front and more on demand up to maxSize. acquire pops an idle wrapper or opens a
 * new one; Connection.close brings it back through release, which keeps at most minSize idle and
 * closes the rest; evictIdle closes idle ones past their expiry. currentSize counts every open
 * physical connection, idle or handed out, while the stack holds only the idle ones. Every public
 * and protected method except the constructors runs under the pool's monitor, and after closeAll
 * nulls the stack, acquire returns null and release closes whatever comes back.
 */
package stec.sql;

import stec.iws.iws;

public final class ConnectionPool
{
	private final static java.lang.String copyright = "Copyright (c) 1998-2002 " + "Example Software. All rights reserved.";

	/**
	 * Idle wrappers, most recently returned on top; null after closeAll.
	 */
	protected java.util.Stack connections;
	protected java.lang.String url;
	protected java.util.Properties properties;
	/**
	 * Kept so that stack size is at most minSize and at most currentSize, and currentSize is at
	 * most maxSize; currentSize may fall below minSize after returns or eviction.
	 */
	protected int minSize, currentSize, maxSize;
	protected java.lang.String driverClassName;
	/**
	 * Milliseconds a wrapper may stay idle; zero or less turns expiry off.
	 */
	protected long idleTimeout;

	protected ConnectionPool(java.lang.String driverClassName,
		java.lang.String url, java.util.Properties properties, int minSize,
		int maxSize, long idleTimeout)
			throws java.sql.SQLException
	{
		initialize(driverClassName, url, properties, minSize, maxSize,
			idleTimeout);
	}

	protected ConnectionPool(java.lang.String driverClassName,
		java.lang.String url, int minSize, int maxSize, long idleTimeout)
			throws java.sql.SQLException
	{
		initialize(driverClassName, url, new java.util.Properties(), minSize,
			maxSize, idleTimeout);
	}

	protected ConnectionPool(java.lang.String driverClassName,
		java.lang.String url, java.lang.String user, java.lang.String password,
			int minSize, int maxSize, long idleTimeout)
				throws java.sql.SQLException
	{
		java.util.Properties properties = new java.util.Properties();
		// A null user or password is left out of the properties rather than stored.
		if(user != null) properties.put("user", user);
		if(password != null) properties.put("password", password);

		initialize(driverClassName, url, properties, minSize, maxSize,
			idleTimeout);
	}

	private final void initialize(java.lang.String driverClassName,
		java.lang.String url, java.util.Properties properties, int minSize,
		int maxSize, long idleTimeout)
			throws java.sql.SQLException
	{
		if(minSize < 1)
			throw new java.lang.IllegalArgumentException(ConnectionPoolManager.localStrings
				.getLocalString("err.initial_size_must_be_greater_than_or_equal_to_one"))
					;

		if(maxSize < 1)
			throw new java.lang.IllegalArgumentException(ConnectionPoolManager.localStrings
				.getLocalString("err.maximum_size_must_be_greater_than_or_equal_to_one"))
					;

		if(minSize > maxSize)
		{
			java.lang.StringBuffer sb = new java.lang.StringBuffer(
				ConnectionPoolManager.localStrings
					.getLocalString("err.initial_size_must_be_less_than_maximum_size")
						);
			sb.append(minSize);
			sb.append(' ');
			sb.append(maxSize);

			throw new java.lang.IllegalArgumentException(sb.toString());
		}

		// Set before the fill loop because the Connection constructor reads pool.idleTimeout.
		this.idleTimeout = idleTimeout;

		/* load the driver */

		try
		{
			// Loading the driver class lets it register with DriverManager before getConnection is
			// called below.
			java.lang.Class.forName(driverClassName);
		} catch(java.lang.ClassNotFoundException cnfe) {
			throw new java.sql.SQLException(ConnectionPoolManager.localStrings
				.getLocalString("err.database_driver_was_not_found",
					driverClassName));
		}

		java.sql.Connection connection = null;
		Connection connectionWrapper;

		try
		{
			connections = new java.util.Stack();

			for(int i = 0; i < minSize; i++)
			{
				connection = java.sql.DriverManager.getConnection(url,
					properties);
				connectionWrapper = new Connection(this, connection);
				// Cleared once wrapped and pushed, so the catch closes only a connection opened
				// but not yet on the stack.
				connection = null;
				connections.push(connectionWrapper);
			}
		} catch(java.sql.SQLException sqle) {
			if(connection != null) connection.close();

			while(connections.size() > 0)
			{
				try
				{
					connectionWrapper = (Connection)connections.pop();
					// minSize is still 0 here, so release takes its closing branch for each
					// wrapper instead of pushing it back onto the stack being emptied.
					connectionWrapper.close();
				} catch(java.lang.Exception e) {}
			}

			throw sqle;
		}

		// Assigned only after all minSize opens succeed.
		this.url = url;
		this.properties = properties;
		this.minSize = minSize;
		this.currentSize = minSize;
		this.maxSize = maxSize;
		this.driverClassName = driverClassName;
	}

	/**
	 * Closes only idle delegates and leaves currentSize as it was; wrappers still handed out are
	 * closed when returned, since release then finds the stack null.
	 */
	protected final synchronized void closeAll()
	{
		while(connections.size() > 0)
		{
			try
			{
				Connection connection = (Connection)connections.pop();
				connection.closeDelegate();
			} catch(java.lang.Exception e) {}
		}

		connections = null;
	}

	public final synchronized int available()
	{
		// Unopened slots plus idle wrappers. Example: maxSize 10, currentSize 4, 1 idle gives 7.
		return maxSize - currentSize + connections.size();
	}

	public final synchronized int inUse()
	{
		return currentSize - connections.size();
	}

	public final synchronized int capacity()
	{
		return maxSize;
	}

	public final synchronized int size()
	{
		return currentSize;
	}

	public final synchronized java.lang.String url()
	{
		return url;
	}

	protected final synchronized void release(Connection connection)
		throws java.sql.SQLException
	{
		if(connections == null)
		{
			connection.closeDelegate();
		} else {
			// Returning a wrapper that is already idle or closed throws, so a second close is
			// rejected.
			if(connections.contains(connection) || connection.delegate == null)
				throw new java.sql.SQLException(ConnectionPoolManager.localStrings
					.getLocalString("err.connection_is_already_in_pool"));

			/* close connection if we are exceeding min size */

			if(connections.size() >= minSize)
			{
				// Example: minSize 2, maxSize 5, all 5 handed out. The first two returns are
				// pushed; the third finds 2 idle, so it is closed and currentSize drops to 4.
				currentSize--;
				connection.closeDelegate();
			} else {
				/* if not auto commit roll it back first */

				try
				{
					// Discards uncommitted work so the next caller does not inherit it; a failure
					// here is ignored and the wrapper is still pooled.
					if(connection.getAutoCommit() == false)
						connection.rollback();
				} catch(Exception e) {}

				/* check idle timeout */

				if(this.idleTimeout > 0)
					connection.expiryTime = java.lang.System.currentTimeMillis() +
							idleTimeout;

				connections.push(connection);
			}
		}
	}

	/**
	 * Returns null both when maxSize connections are open and none are idle, and after closeAll,
	 * so callers must check for null.
	 */
	protected final synchronized Connection acquire()
		throws java.sql.SQLException
	{
		java.sql.Connection connection;
		Connection connectionWrapper;

		if(connections == null)
		{
			connectionWrapper = null;
		} else {
			if(connections.size() == 0)
			{
				/* bail if we have reached the capacity */

				if(currentSize >= maxSize) return null;

				/* otherwise open new connection */

				connection = null;

				try
				{
					connection = java.sql.DriverManager.getConnection(url,
						properties);
					connectionWrapper = new Connection(this, connection);
				} catch(java.sql.SQLException sqle) {
					if(connection != null) connection.close();
					throw sqle;
				}

				// Counted only after the open succeeded, so a failed open leaves currentSize
				// unchanged.
				currentSize++;
			} else {
				connectionWrapper = (Connection)connections.pop();
			}
		}

		return connectionWrapper;
	}

	protected final synchronized void evictIdle()
	{
		if(this.idleTimeout <= 0 || connections == null) return;
		int i, s = connections.size(), ii;

		// ii advances only past kept wrappers, because removeElementAt shifts later ones down.
		// Example: [A expired, B, C expired]: A is removed at index 0, B is kept at 0, then C is
		// removed at 1.
		for(ii = i = 0; i < s; i++)
		{
			// Stops partway when iws.shutdown() reports true, leaving the rest unchecked.
			if(iws.shutdown()) return;

			try
			{
				Connection connection = (Connection)connections
					.elementAt(ii);

				if(java.lang.System.currentTimeMillis() >=
					connection.expiryTime)
				{
					// Removed and uncounted before closeDelegate, so a close that throws still
					// leaves the wrapper out of the pool.
					connections.removeElementAt(ii);
					currentSize--;
					connection.closeDelegate();
				} else ii++;
			} catch(java.lang.Exception e) {}
		}
	}
}
