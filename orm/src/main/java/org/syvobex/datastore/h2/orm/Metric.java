/*
 * Maps rows of the metric table, keyed by id and holding a name, to records that go through the
 * current thread's GenOrmDataSource connection. The factory's create makes a new record and
 * registers it with that connection through getUniqueRecord. Its find first looks in the
 * connection's record cache and only then runs a SELECT on the id, returning null when no row
 * exists. Each setter changes a field only when the value differs: the first change adds the
 * record to the transaction and every change sets its dirty bit. The factory also holds the DDL
 * for metric and data_point; metric has to exist first, because data_point's foreign key
 * references it.
 */
package org.syvobex.datastore.h2.orm;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.agileclick.genorm.runtime.GenOrmConnection;
import org.agileclick.genorm.runtime.GenOrmException;
import org.agileclick.genorm.runtime.GenOrmFieldMeta;
import org.agileclick.genorm.runtime.GenOrmRecord;
import org.agileclick.genorm.runtime.GenOrmRecordKey;
import org.agileclick.genorm.runtime.GenOrmString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Metric extends GenOrmRecord
{
	/**
	 * find logs each lookup statement through this logger at debug level, and the constructor
	 * hands the same logger to the base record.
	 */
	protected static final Logger s_logger = LoggerFactory.getLogger(Metric.class.getName());

	public static final String COL_ID = "id";
	public static final String COL_NAME = "name";

	/**
	 * The column order here, id then name, is the order that initialize(ResultSet) reads back.
	 */
	private static final String SELECT = "SELECT this.\"id\", this.\"name\" ";
	private static final String FROM = "FROM metric this ";
	private static final String KEY_WHERE = "WHERE \"id\" = ?";

	public static final String TABLE_NAME = "metric";
	private static final String s_fieldEscapeString = "\"";

	/**
	 * id is the key column; the dirty-flag bit that setId sets comes from this meta.
	 */
	public static final GenOrmFieldMeta ID_FIELD_META = new GenOrmFieldMeta("id", "string", 0, true, false);
	public static final GenOrmFieldMeta NAME_FIELD_META = new GenOrmFieldMeta("name", "string", 1, false, false);

	/**
	 * One shared factory instance serves every caller.
	 */
	public static MetricFactoryImpl factory = new MetricFactoryImpl();

	public static class MetricFactoryImpl
	{
		/**
		 * In H2, a CACHED table keeps its rows on disk rather than holding them all in memory.
		 */
		public static final String CREATE_SQL = "CREATE CACHED TABLE metric (\n" +
					"\t\"id\" VARCHAR  NOT NULL,\n" +
					"\t\"name\" VARCHAR,\n" +
					"\tPRIMARY KEY (\"id\")\n\t)";

		/**
		 * The data points of a metric; the timestamp is in milliseconds. It has no record class:
		 * programs read and write it with prepared statements from GenOrmDataSource.
		 */
		public static final String DATA_POINT_CREATE_SQL = "CREATE CACHED TABLE data_point (\n" +
					"\t\"metric_id\" VARCHAR  NOT NULL,\n" +
					"\t\"timestamp\" BIGINT  NOT NULL,\n" +
					"\t\"value\" DOUBLE,\n" +
					"\tPRIMARY KEY (\"metric_id\", \"timestamp\"),\n" +
					"\tCONSTRAINT data_point_metric_id_fkey FOREIGN KEY (\"metric_id\")\n" +
					"\t\tREFERENCES metric (\"id\") ON DELETE CASCADE\n\t)";

		/**
		 * The constructor is protected, so other code uses the static factory field instead of
		 * making factories.
		 */
		protected MetricFactoryImpl()
		{
		}

		/**
		 * Creates a new Metric with the given key; it is inserted when the transaction is
		 * flushed or committed.
		 */
		public Metric create(String id)
		{
			// The record is marked new before setId runs, so setId also records the id as the
			// previous value.
			Metric rec = new Metric();
			rec.m_isNewRecord = true;

			rec.setId(id);

			// The caller gets whatever record getUniqueRecord returns, not necessarily rec itself.
			return ((Metric) GenOrmDataSource.getGenOrmConnection().getUniqueRecord(rec));
		}

		/**
		 * Returns null when no row has this id.
		 */
		public Metric find(String id)
		{
			Metric rec = new Metric();
			// initialize sets the key without dirty flags, so this lookup record never joins the
			// transaction.
			rec.initialize(id);
			rec = (Metric) GenOrmDataSource.getGenOrmConnection().getCachedRecord(rec.getRecordKey());

			if (rec == null)
			{
				PreparedStatement genorm_statement = null;
				java.sql.ResultSet genorm_rs = null;
				try {
					// Without an earlier begin, this statement runs on a separate connection made
					// for the data source.
					genorm_statement = GenOrmDataSource.prepareStatement(SELECT + FROM + KEY_WHERE);
					genorm_statement.setString(1, id);

					s_logger.debug(genorm_statement.toString());
					genorm_rs = genorm_statement.executeQuery();
					// id is the primary key, so the query returns at most one row.
					if (genorm_rs.next())
					{
						rec = new Metric();
						rec.initialize(genorm_rs);
						rec = (Metric) GenOrmDataSource.getGenOrmConnection().getUniqueRecord(rec);
					}
				} catch (SQLException sqle) {
					// GenOrmException escapes a method with no throws clause, so it must be
					// unchecked; callers get no checked SQLException.
					throw(new GenOrmException(sqle));
				}
				finally {
					// The result set and the statement are closed on every path; a failure while
					// closing is also wrapped in GenOrmException.
					try {
						if (genorm_rs != null)
							genorm_rs.close();
						if (genorm_statement != null)
							genorm_statement.close();
					} catch (SQLException sqle) {
						throw(new GenOrmException(sqle));
					}
				}
			}
			return (rec);
		}
	}


	// ***********************************************************
	// Private data members.
	// ***********************************************************

	private GenOrmString m_id;
	private GenOrmString m_name;


	// ***********************************************************
	// Data method implementations.
	// ***********************************************************

	@Override
	public List<GenOrmRecordKey> getForeignKeys()
	{
		// The metric table has no foreign keys.
		return (Collections.<GenOrmRecordKey>emptyList());
	}

	public String getId()
	{
		return (m_id.getValue());
	}

	public Metric setId(String data)
	{
		// setValue reports whether the value actually changed; setting the same value again leaves
		// the dirty state alone.
		boolean changed = m_id.setValue(data);
		if (changed)
		{
			// Only the first change adds the record to the transaction, so a record is added once
			// however many fields change.
			if (m_dirtyFlags.isEmpty())
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(ID_FIELD_META.getDirtyFlag());
			if (m_isNewRecord)
				m_id.setPrevValue(data);
		}
		return (this);
	}

	public String getName()
	{
		return (m_name.getValue());
	}

	public Metric setName(String data)
	{
		boolean changed = m_name.setValue(data);
		if (changed)
		{
			if (m_dirtyFlags.isEmpty())
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(NAME_FIELD_META.getDirtyFlag());
			if (m_isNewRecord)
				m_name.setPrevValue(data);
		}
		return (this);
	}


	/**
	 * Used only to build the cache key in find; no dirty flag is set here.
	 */
	protected void initialize(String id)
	{
		m_id.setValue(id);
		m_id.setPrevValue(id);
	}

	/**
	 * The column positions match the order of the SELECT.
	 */
	protected void initialize(java.sql.ResultSet rs)
	{
		try {
			m_id.setValue(rs, 1);
			m_name.setValue(rs, 2);
		} catch (SQLException sqle) {
			throw(new GenOrmException(sqle));
		}
	}

	/**
	 * The BitSet has one bit for each of the two fields.
	 */
	Metric() {
		super(TABLE_NAME);
		m_logger = s_logger;
		m_dirtyFlags = new BitSet(2);

		m_id = new GenOrmString(ID_FIELD_META);
		addField(COL_ID, m_id);

		m_name = new GenOrmString(NAME_FIELD_META);
		addField(COL_NAME, m_name);
	}

	// **********************************************************************
	// Bookkeeping methods
	// **********************************************************************

	public GenOrmConnection getGenOrmConnection() {
		return (GenOrmDataSource.getGenOrmConnection());
	}

	/**
	 * The double quote is needed because the DDL quotes lowercase names, and quoted identifiers in
	 * H2 are case-sensitive.
	 */
	public String getFieldEscapeString() {
		return (s_fieldEscapeString);
	}

	/**
	 * The table has no timestamp columns, so there is nothing to set.
	 */
	public void setMTS() {
		return;
	}

	/**
	 * Likewise, there is nothing to set here.
	 */
	public void setCTS() {
		return;
	}
}
