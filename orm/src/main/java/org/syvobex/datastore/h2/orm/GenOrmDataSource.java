package org.syvobex.datastore.h2.orm;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.agileclick.genorm.runtime.GenOrmConnection;
import org.agileclick.genorm.runtime.GenOrmDSEnvelope;
import org.agileclick.genorm.runtime.GenOrmDudConnection;
import org.agileclick.genorm.runtime.GenOrmKeyGenerator;
import org.agileclick.genorm.runtime.GenOrmTransactionConnection;

/**
 * Gives the ORM classes the connection of the current thread: the one begin() opened, else a
 * connection of their own for each statement on the data source that the program set.
 */
public class GenOrmDataSource
{
	private static GenOrmDSEnvelope s_dsEnvelope;
	private static ThreadLocal<GenOrmTransactionConnection> s_tlConnection = new ThreadLocal<GenOrmTransactionConnection>();

	public static void setDataSource(final DataSource ds)
	{
		s_dsEnvelope = new GenOrmDSEnvelope()
			{
			public DataSource getDataSource()
			{
				return (ds);
			}

			public void initialize()
			{
			}

			/**
			 * No table here has a generated key.
			 */
			public GenOrmKeyGenerator getKeyGenerator(String table)
			{
				return (null);
			}
			};
	}

	/**
	 * Opens a connection for this thread; its records are written by commit() and it is given
	 * back by close(), which rolls back what was not committed.
	 */
	public static void begin()
	{
		GenOrmTransactionConnection con = new GenOrmTransactionConnection(s_dsEnvelope);
		con.begin();
		s_tlConnection.set(con);
	}

	public static void commit()
	{
		s_tlConnection.get().commit();
	}

	public static void close()
	{
		GenOrmTransactionConnection con = s_tlConnection.get();
		s_tlConnection.remove();
		con.close();
	}

	public static GenOrmConnection getGenOrmConnection()
	{
		GenOrmConnection con = s_tlConnection.get();
		if (con == null)
			con = new GenOrmDudConnection(s_dsEnvelope);
		return (con);
	}

	public static PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		return (getGenOrmConnection().prepareStatement(sql));
	}

	public static Statement createStatement()
		throws SQLException
	{
		return (getGenOrmConnection().createStatement());
	}
}
