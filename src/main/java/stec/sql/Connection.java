package stec.sql;

/**
 * Wrapper lent out by ConnectionPool. Calls pass to the delegate, except close(), which hands the
 * wrapper back to the pool.
 */
public final class Connection implements java.sql.Connection
{
	private final static java.lang.String copyright = "Copyright (c) 1998-2002 " + "Example Software. All rights reserved.";

	protected java.sql.Connection delegate;
	private ConnectionPool pool;
	/**
	 * Stays 0 when the pool's idleTimeout is 0 or less; evictIdle does nothing in that case.
	 */
	protected long expiryTime;

	/**
	 * Same values as the isolation levels in java.sql.Connection.
	 */
	public final static int TRANSACTION_NONE = 0;
	public final static int TRANSACTION_READ_COMMITTED = 2;
	public final static int TRANSACTION_READ_UNCOMMITTED = 1;
	public final static int TRANSACTION_REPEATABLE_READ = 4;
	public final static int TRANSACTION_SERIALIZABLE = 8;

	protected Connection(ConnectionPool pool, java.sql.Connection delegate)
	{
		this.pool = pool;
		this.delegate = delegate;

		if(this.pool.idleTimeout > 0)
			this.expiryTime = java.lang.System.currentTimeMillis() +
					this.pool.idleTimeout;
	}

	public final void clearWarnings()
		throws java.sql.SQLException
	{
		delegate.clearWarnings();
	}

	/**
	 * Returning to the pool may close the physical connection: release does so when the pool is
	 * closed or already holds minSize idle connections.
	 */
	public final void close()
		throws java.sql.SQLException
	{
		pool.release(this);
	}

	public final void commit()
		throws java.sql.SQLException
	{
		delegate.commit();
	}

	public final java.sql.Statement createStatement()
		throws java.sql.SQLException
	{
		return delegate.createStatement();
	}

	public final java.sql.Statement createStatement(int resultSetType,
		int resultSetConcurrency) throws java.sql.SQLException
	{
		return delegate.createStatement(resultSetType,
			resultSetConcurrency);
	}

	public final boolean getAutoCommit()
		throws java.sql.SQLException
	{
		return delegate.getAutoCommit();
	}

	public final java.lang.String getCatalog()
		throws java.sql.SQLException
	{
		return delegate.getCatalog();
	}

	public final java.sql.DatabaseMetaData getMetaData()
		throws java.sql.SQLException
	{
		return delegate.getMetaData();
	}

	public final int getTransactionIsolation()
		throws java.sql.SQLException
	{
		return delegate.getTransactionIsolation();
	}

	public final java.sql.SQLWarning getWarnings()
		throws java.sql.SQLException
	{
		return delegate.getWarnings();
	}

	public final boolean isClosed()
		throws java.sql.SQLException
	{
		return delegate.isClosed();
	}

	public final boolean isReadOnly()
		throws java.sql.SQLException
	{
		return delegate.isReadOnly();
	}

	public final java.lang.String nativeSQL(java.lang.String sql)
		throws java.sql.SQLException
	{
		return delegate.nativeSQL(sql);
	}

	public final java.sql.CallableStatement prepareCall(java.lang.String sql)
		throws java.sql.SQLException
	{
		return delegate.prepareCall(sql);
	}

	public final java.sql.CallableStatement
	prepareCall(java.lang.String sql, int resultSetType,
		int resultSetConcurrency) throws java.sql.SQLException
	{
		return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql)
		throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql);
	}

	public final java.sql.PreparedStatement
	prepareStatement(java.lang.String sql, int resultSetType,
		int resultSetConcurrency) throws java.sql.SQLException
	{
		return delegate.prepareStatement(sql, resultSetType,
			resultSetConcurrency);
	}

	public final void rollback()
		throws java.sql.SQLException
	{
		delegate.rollback();
	}

	public final void setAutoCommit(boolean autoCommit)
		throws java.sql.SQLException
	{
		delegate.setAutoCommit(autoCommit);
	}


	public final void setCatalog(java.lang.String catalog)
		throws java.sql.SQLException
	{
		delegate.setCatalog(catalog);
	}

	public final void setReadOnly(boolean readOnly)
		throws java.sql.SQLException
	{
		delegate.setReadOnly(readOnly);
	}

	public final void setTransactionIsolation(int transactionIsolation)
		throws java.sql.SQLException
	{
		delegate.setTransactionIsolation(transactionIsolation);
	}

	/**
	 * A collected wrapper is returned to the pool as if closed.
	 */
	public final void finalize()
		throws java.sql.SQLException
	{
		if(delegate != null) close();
	}

	/**
	 * Closes the physical connection. The pool uses it for shrinking, eviction and shutdown.
	 */
	protected final void closeDelegate()
		throws java.sql.SQLException
	{
		delegate.close();
	}

	public final java.util.Map getTypeMap()
		throws java.sql.SQLException
	{
		return delegate.getTypeMap();
	}

	public final void setTypeMap(java.util.Map map)
		throws java.sql.SQLException
	{
		delegate.setTypeMap(map);
	}

}
