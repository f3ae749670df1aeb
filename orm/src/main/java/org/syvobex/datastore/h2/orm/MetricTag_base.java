/*
 * Maps rows of the metric_tag table, which links a metric id to a tag name and value pair, to
 * MetricTag records whose three string columns together form the primary key. The nested factory
 * creates records by key, finds them first in the connection cache and then by a parameterised
 * query, and runs filtered selects that return a wrapping result set. That result set builds every
 * record through the factory's newMetricTag, so each loaded row passes through the connection's
 * getUniqueRecord, and it closes the JDBC result set and statement once a list or single record is
 * taken. Setters mark changed columns in a dirty BitSet and add the record to the connection's
 * transaction on its first change. The constructor registers the three fields and two foreign key
 * descriptions, one to metric and one to tag, that share those field objects.
 */
package org.syvobex.datastore.h2.orm;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.agileclick.genorm.runtime.GenOrmConnection;
import org.agileclick.genorm.runtime.GenOrmConstraint;
import org.agileclick.genorm.runtime.GenOrmException;
import org.agileclick.genorm.runtime.GenOrmFieldMeta;
import org.agileclick.genorm.runtime.GenOrmRecord;
import org.agileclick.genorm.runtime.GenOrmRecordFactory;
import org.agileclick.genorm.runtime.GenOrmRecordKey;
import org.agileclick.genorm.runtime.GenOrmResultSet;
import org.agileclick.genorm.runtime.GenOrmString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricTag_base extends GenOrmRecord
{
	/**
	 * The logger is named after the MetricTag subclass, so output from this base class appears
	 * under that name.
	 */
	protected static final Logger s_logger = LoggerFactory.getLogger(MetricTag.class.getName());

	public static final String COL_METRIC_ID = "metric_id";
	public static final String COL_TAG_NAME = "tag_name";
	public static final String COL_TAG_VALUE = "tag_value";

	private static final boolean WARNINGS = false;
	/**
	 * Column order here (metric_id, tag_name, tag_value) is the order initialize(ResultSet) reads
	 * by position 1 to 3, so the two must change together.
	 */
	private static final String SELECT = "SELECT this.\"metric_id\", this.\"tag_name\", this.\"tag_value\" ";
	private static final String FROM = "FROM metric_tag this ";
	private static final String WHERE = "WHERE ";
	/**
	 * Parameters are bound in this order by find: 1 is metric id, 2 is tag name, 3 is tag value.
	 */
	private static final String KEY_WHERE = "WHERE \"metric_id\" = ? AND \"tag_name\" = ? AND \"tag_value\" = ?";


	public static final String TABLE_NAME = "metric_tag";
	/**
	 * Sizes m_dirtyFlags in the constructor and matches the three column field metas.
	 */
	public static final int NUMBER_OF_COLUMNS = 3;
	private static final String s_fieldEscapeString = "\"";



	/**
	 * Each setter sets the bit given by getDirtyFlag() of its column's meta, so these objects tie
	 * a column to its dirty bit.
	 */
	public static final GenOrmFieldMeta METRIC_ID_FIELD_META = new GenOrmFieldMeta("metric_id", "string", 0, true, true);
	public static final GenOrmFieldMeta TAG_NAME_FIELD_META = new GenOrmFieldMeta("tag_name", "string", 1, true, true);
	public static final GenOrmFieldMeta TAG_VALUE_FIELD_META = new GenOrmFieldMeta("tag_value", "string", 2, true, true);

	public static MetricTagFactoryImpl factory = new MetricTagFactoryImpl();

	/**
	 * This is here simply to hide the constructor.
	 * If the constructor is public then people try
	 * to call new() directly instead of create()
	 */
	public static class MetricTagFactoryImpl implements MetricTagFactory
	{
		/**
		 * The primary key spans all three columns, so a metric holds a given tag name and value
		 * pair at most once; deleting a metric row cascades to its rows here, and the name and
		 * value pair must exist in tag.
		 */
		public static final String CREATE_SQL = "CREATE CACHED TABLE metric_tag (\n" +
					"\t\"metric_id\" VARCHAR  NOT NULL,\n" +
					"\t\"tag_name\" VARCHAR  NOT NULL,\n" +
					"\t\"tag_value\" VARCHAR  NOT NULL,\n" +
					"\tPRIMARY KEY (\"metric_id\", \"tag_name\", \"tag_value\"),\n" +
					"\tCONSTRAINT metric_tag_metric_id_fkey FOREIGN KEY (\"metric_id\")\n" +
					"\t\tREFERENCES metric (\"id\") ON DELETE CASCADE,\n" +
					"\tCONSTRAINT metric_tag_tag_name_fkey FOREIGN KEY (\"tag_name\", \"tag_value\")\n" +
					"\t\tREFERENCES tag (\"name\", \"value\") \n\t)";

		private ArrayList<GenOrmFieldMeta> m_fieldMeta = new ArrayList<GenOrmFieldMeta>();
		private ArrayList<GenOrmConstraint> m_foreignKeyConstraints;



		protected MetricTagFactoryImpl()
		{
			m_fieldMeta.add(METRIC_ID_FIELD_META);
			m_fieldMeta.add(TAG_NAME_FIELD_META);
			m_fieldMeta.add(TAG_VALUE_FIELD_META);

			m_foreignKeyConstraints = new ArrayList<GenOrmConstraint>();
			// These clauses repeat the constraint text in CREATE_SQL, so a change to one belongs
			// in the other too.
			m_foreignKeyConstraints.add(new GenOrmConstraint("metric", "metric_tag_metric_id_fkey", "CONSTRAINT metric_tag_metric_id_fkey FOREIGN KEY (\"metric_id\")\n\tREFERENCES metric (\"id\") ON DELETE CASCADE"));
			m_foreignKeyConstraints.add(new GenOrmConstraint("tag", "metric_tag_tag_name_fkey", "CONSTRAINT metric_tag_tag_name_fkey FOREIGN KEY (\"tag_name\", \"tag_value\")\n\tREFERENCES tag (\"name\", \"value\")"));
		}

		/**
		 * Creates a new MetricTag from the supplied result set.  This record
		 * will go through the GenOrmConnection to find the corresponding
		 * record that may already be in cache.
		 *
		 * @param rs ResultSet is assumed to be
		 *    positioned on a row, this method will not call
		 *    next() on the result set.
		 *
		 * @return MetricTag uniquely identified by
		 *    the information in the result set.
		 */
		protected MetricTag newMetricTag(java.sql.ResultSet rs)
		{
			MetricTag rec = new MetricTag();
			rec.initialize(rs);
			// getUniqueRecord can hand back a record already held by the connection, so callers
			// must use the returned instance rather than rec.
			return (MetricTag) GenOrmDataSource.getGenOrmConnection().getUniqueRecord(rec);
		}

		public List<GenOrmFieldMeta> getFields()
		{
			return (m_fieldMeta);
		}

		public java.util.List<GenOrmConstraint> getForeignKeyConstraints()
		{
			return m_foreignKeyConstraints;
		}

		public String getCreateStatement()
		{
			return (CREATE_SQL);
		}

		/**
		 * Creates a new MetricTag with the given key values.
		 */
		public MetricTag create(String metricId, String tagName, String tagValue)
		{
			MetricTag rec = new MetricTag();
			// The flag is set before the setters so each one also copies its value into the
			// previous value; the first setter that changes a value finds the dirty flags empty
			// and adds the record to the transaction. Example: create("m1", "host", "a") enlists
			// on setMetricId and then only sets bits 1 and 2 for the next two calls.
			rec.m_isNewRecord = true;

			rec.setMetricId(metricId);
			rec.setTagName(tagName);
			rec.setTagValue(tagValue);

			return ((MetricTag) GenOrmDataSource.getGenOrmConnection().getUniqueRecord(rec));
		}

		/**
		 * Creates a record in memory.
		 */
		public MetricTag createRecord()
		{
			// No field is set, so the dirty flags stay empty and the record is not added to the
			// transaction until its first changing setter call.
			MetricTag rec = new MetricTag();
			rec.m_isNewRecord = true;
			return ((MetricTag) GenOrmDataSource.getGenOrmConnection().getUniqueRecord(rec));
		}

		public MetricTag createWithGeneratedKey()
		{
			// The key is the three caller-supplied strings, so there is nothing to generate.
			throw new UnsupportedOperationException("MetricTag does not support a generated primary key");
		}

		/**
		 * Looks up a record by an array of its key values.
		 */
		public MetricTag findRecord(Object keys)
		{
			// keys must be an Object array of at least three Strings in key order; anything else
			// fails with a cast or index exception.
			Object kArr[] = (Object[]) keys;
			return (find((java.lang.String) kArr[0], (java.lang.String) kArr[1], (java.lang.String) kArr[2]));
		}

		public boolean delete(String metricId, String tagName, String tagValue)
		{
			boolean ret = false;
			MetricTag rec = new MetricTag();
			// This instance serves only to build the record key for the cache lookup on the cached
			// path.
			rec.initialize(metricId, tagName, tagValue);
			GenOrmConnection con =GenOrmDataSource.getGenOrmConnection();
			MetricTag cachedRec = (MetricTag) con.getCachedRecord(rec.getRecordKey());
			// On a cache hit the cached record is marked deleted and true is returned without a
			// flush here.
			if (cachedRec != null)
			{
				ret = true;
				cachedRec.delete();
			}
			else
			{
				// On a miss the record is obtained through the connection, marked deleted and
				// flushed at once, and the flush result becomes the return value.
				rec = (MetricTag) con.getUniqueRecord(rec);
				rec.delete();
				ret = rec.flush();
				rec.setIgnored(true);
			}
			return (ret);
		}

		public MetricTag find(String metricId, String tagName, String tagValue)
		{
			MetricTag rec = new MetricTag();
			rec.initialize(metricId, tagName, tagValue);
			// A cache hit returns without touching the database; a miss leaves rec null and falls
			// into the query.
			rec = (MetricTag) GenOrmDataSource.getGenOrmConnection().getCachedRecord(rec.getRecordKey());

			if (rec == null)
			{
				PreparedStatement genorm_statement = null;
				java.sql.ResultSet genorm_rs = null;
				try {
					genorm_statement = GenOrmDataSource.prepareStatement(SELECT + FROM + KEY_WHERE);

					genorm_statement.setString(1, metricId);
					genorm_statement.setString(2, tagName);
					genorm_statement.setString(3, tagValue);

					s_logger.debug(genorm_statement.toString());
					genorm_rs = genorm_statement.executeQuery();
					// Only the first row is read; with the three-column primary key there is at
					// most one, and no row leaves rec null so find returns null.
					if (genorm_rs.next())
						rec = newMetricTag(genorm_rs);
				} catch (SQLException sqle) {
					throw(new GenOrmException(sqle));
				}
				finally {
					// Runs whether or not the query succeeded, closing the result set before its
					// statement.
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

		public MetricTag findOrCreate(String metricId, String tagName, String tagValue)
		{
			// A null from find is what selects create, so a record found in the cache or table is
			// returned unchanged.
			MetricTag rec = find(metricId, tagName, tagValue);
			if (rec == null)
				rec = create(metricId, tagName, tagValue);
			return (rec);
		}

		/**
		 * @param where is the SQL following the WHERE clause.
		 */
		public ResultSet select(String where)
		{
			return select(where, null);
		}

		public ResultSet select(String where, String orderBy)
		{
			ResultSet rs = null;
			Statement stmnt = null;

			try
			{
				stmnt = GenOrmDataSource.createStatement();
				StringBuilder sb = new StringBuilder();
				sb.append(SELECT);
				sb.append(FROM);
				// where is appended verbatim after "WHERE " and orderBy after a single space, so
				// orderBy must carry its own ORDER BY keyword. Example: select("this.\"tag_name\"
				// = 'host'", "ORDER BY this.\"metric_id\"") yields SELECT ... FROM metric_tag this
				// WHERE this."tag_name" = 'host' ORDER BY this."metric_id".
				if (where != null) {
					sb.append(WHERE);
					sb.append(where);
				}
				if (orderBy != null)
				{
					sb.append(" ");
					sb.append(orderBy);
				}
				String query = sb.toString();
				// The statement stays open and is owned by the returned SQLResultSet, which closes
				// it; only on failure is it closed here.
				rs = new SQLResultSet(stmnt.executeQuery(query), query, stmnt);
			}
			catch (SQLException sqle)
			{
				try
				{
					if (stmnt != null)
						stmnt.close();
				}
				catch (SQLException sqleIgnore) {
				}
				throw(new GenOrmException(sqle));
			}

			return (rs);
		}

		public ResultSet getByTag(String tagName, String tagValue)
		{
			// Binds the tag pair as parameters; the prepared statement is handed to SQLResultSet
			// so its close releases both.
			String query = SELECT + FROM + "WHERE this.\"tag_name\" = ? AND this.\"tag_value\" = ?";

			PreparedStatement genorm_statement = null;
			try {
				genorm_statement = GenOrmDataSource.prepareStatement(query);
				genorm_statement.setString(1, tagName);
				genorm_statement.setString(2, tagValue);
				s_logger.debug(genorm_statement.toString());
				ResultSet rs = new SQLResultSet(genorm_statement.executeQuery(), query, genorm_statement);
				return rs;
			} catch (SQLException sqle) {
				try
				{
					if (genorm_statement != null)
						genorm_statement.close();
				}
				catch (SQLException sqleIgnore)
				{
				}
				// The stack trace is printed only when debug logging is on; the exception is
				// rethrown either way.
				if (s_logger.isDebugEnabled())
					sqle.printStackTrace();

				throw(new GenOrmException(sqle));
			}
		}

		public ResultSet getByMetric(String metricId)
		{
			// Same pattern as getByTag, filtering on the metric id alone.
			String query = SELECT + FROM + "WHERE this.\"metric_id\" = ?";

			PreparedStatement genorm_statement = null;
			try {
				genorm_statement = GenOrmDataSource.prepareStatement(query);
				genorm_statement.setString(1, metricId);
				s_logger.debug(genorm_statement.toString());
				ResultSet rs = new SQLResultSet(genorm_statement.executeQuery(), query, genorm_statement);
				return rs;
			} catch (SQLException sqle) {
				try
				{
					if (genorm_statement != null)
						genorm_statement.close();
				}
				catch (SQLException sqleIgnore)
				{
				}
				if (s_logger.isDebugEnabled())
					sqle.printStackTrace();

				throw(new GenOrmException(sqle));
			}
		}

		public void testQueryMethods()
		{
		}
	}

	/**
	 * Adds the key-based lookups and the two filtered queries to the generic record factory
	 * contract.
	 */
	public interface MetricTagFactory extends GenOrmRecordFactory
	{
		public boolean delete(String metricId, String tagName, String tagValue);
		public MetricTag find(String metricId, String tagName, String tagValue);
		public MetricTag findOrCreate(String metricId, String tagName, String tagValue);
		public ResultSet getByTag(String tagName, String tagValue);
		public ResultSet getByMetric(String metricId);
	}

	/**
	 * Typed view of the query results that yields MetricTag records instead of generic ones.
	 */
	public interface ResultSet extends GenOrmResultSet
	{
		ArrayList<MetricTag> getArrayList(int maxRows);
		ArrayList<MetricTag> getArrayList();
		MetricTag getRecord();
		MetricTag getOnlyRecord();
	}

	/**
	 * Wraps a JDBC result set and its statement; both are
	 * closed once the records have been read.
	 */
	private static class SQLResultSet implements ResultSet
	{
		private java.sql.ResultSet m_resultSet;
		private Statement m_statement;
		private String m_query;
		/**
		 * Set by next() when the caller advanced the cursor onto a row, so getArrayList keeps the
		 * current row instead of skipping it.
		 */
		private boolean m_onFirstResult;

		protected SQLResultSet(java.sql.ResultSet resultSet, String query, Statement statement)
		{
			m_resultSet = resultSet;
			m_statement = statement;
			m_query = query;
			m_onFirstResult = false;
		}

		public void close()
		{
			try
			{
				m_resultSet.close();
				m_statement.close();
			}
			catch (SQLException sqle)
			{
				throw(new GenOrmException(sqle));
			}
		}

		/**
		 * maxRows bounds the rows read, counting the row next() already found. Example: maxRows 2
		 * with three rows reads two, then the extra next() finds the third, closes and throws;
		 * with exactly two rows it closes and returns both.
		 */
		public ArrayList<MetricTag> getArrayList(int maxRows)
		{
			ArrayList<MetricTag> results = new ArrayList<MetricTag>();
			int count = 0;

			try
			{
				// When next() has already found a row, the row under the cursor is taken first and
				// counts toward maxRows.
				if (m_onFirstResult)
				{
					count += 1;
					results.add(factory.newMetricTag(m_resultSet));
				}

				while (count < maxRows && m_resultSet.next())
				{
					count += 1;
					results.add(factory.newMetricTag(m_resultSet));
				}

				// This check consumes a row only when the bound is exceeded, in which case the
				// list is discarded by the exception.
				if (m_resultSet.next())
				{
					close();
					throw(new GenOrmException("Bound of " + maxRows + " is too small for query ["+m_query+"]"));
				}
			}
			catch (SQLException sqle)
			{
				sqle.printStackTrace();
				throw(new GenOrmException(sqle));
			}

			close();

			return (results);
		}

		/**
		 * Reads every remaining row, including the one next() already found, then closes the
		 * result set and statement.
		 */
		public ArrayList<MetricTag> getArrayList()
		{
			ArrayList<MetricTag> results = new ArrayList<MetricTag>();

			try
			{
				if (m_onFirstResult)
				{
					results.add(factory.newMetricTag(m_resultSet));
				}

				while (m_resultSet.next())
				{
					results.add(factory.newMetricTag(m_resultSet));
				}
			}
			catch (SQLException sqle)
			{
				sqle.printStackTrace();
				throw(new GenOrmException(sqle));
			}

			close();
			return (results);
		}

		public java.sql.ResultSet getResultSet()
		{
			return (m_resultSet);
		}

		/**
		 * Reads the row under the cursor without moving it, so the caller must have called next()
		 * and got true first.
		 */
		public MetricTag getRecord()
		{
			return (factory.newMetricTag(m_resultSet));
		}

		public MetricTag getOnlyRecord()
		{
			MetricTag ret = null;
			try
			{
				// This advances the cursor itself and ignores m_onFirstResult. No row gives null,
				// and a second row closes the result set and throws.
				if (m_resultSet.next())
					ret = factory.newMetricTag(m_resultSet);

				if (m_resultSet.next())
				{
					close();
					throw(new GenOrmException("Multiple rows returned in call from MetricTag.getOnlyRecord"));
				}
			}
				catch (SQLException sqle)
			{
					throw(new GenOrmException(sqle));
			}
			close();
			return (ret);
		}


		/**
		 * m_onFirstResult takes the return value, so a false result clears it and the getArrayList
		 * methods then add no pre-read row.
		 */
		public boolean next()
		{
			boolean ret = false;
			try
			{
				ret = m_resultSet.next();
				m_onFirstResult = ret;
			}
			catch (SQLException sqle)
			{
				throw(new GenOrmException(sqle));
			}
			return(ret);
		}
	}


	// ***********************************************************
	// Private data members.
	// ***********************************************************

	private List<GenOrmRecordKey> m_foreignKeys;
	/**
	 * Each field holds a current and a previous value; initialize sets both to the same value so a
	 * loaded record starts unchanged.
	 */
	private GenOrmString m_metricId;
	private GenOrmString m_tagName;
	private GenOrmString m_tagValue;


	// ***********************************************************
	// Data method implementations.
	// ***********************************************************

	@Override
	public List<GenOrmRecordKey> getForeignKeys()
	{
		return (m_foreignKeys);
	}


	public String getMetricId()
	{
		return (m_metricId.getValue());
	}

	public MetricTag setMetricId(String data)
	{
		// The dirty flags are checked before the bit is set, so the record is added to the
		// transaction once, on its first changed column; a setter call that changes nothing
		// touches neither.
		boolean changed = m_metricId.setValue(data);
		if (changed)
		{
			if (m_dirtyFlags.isEmpty())
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(METRIC_ID_FIELD_META.getDirtyFlag());
			if (m_isNewRecord)
				m_metricId.setPrevValue(data);
		}
		return ((MetricTag) this);
	}

	public String getTagName()
	{
		return (m_tagName.getValue());
	}

	public MetricTag setTagName(String data)
	{
		boolean changed = m_tagName.setValue(data);
		if (changed)
		{
			if (m_dirtyFlags.isEmpty())
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(TAG_NAME_FIELD_META.getDirtyFlag());
			if (m_isNewRecord)
				m_tagName.setPrevValue(data);
		}
		return ((MetricTag) this);
	}

	public String getTagValue()
	{
		return (m_tagValue.getValue());
	}

	public MetricTag setTagValue(String data)
	{
		boolean changed = m_tagValue.setValue(data);
		if (changed)
		{
			if (m_dirtyFlags.isEmpty())
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(TAG_VALUE_FIELD_META.getDirtyFlag());
			if (m_isNewRecord)
				m_tagValue.setPrevValue(data);
		}
		return ((MetricTag) this);
	}

	/**
	 * The metric is looked up by the current metric id on every call rather than held.
	 */
	public Metric getMetricRef()
	{
		return (Metric.factory.find(m_metricId.getValue()));
	}

	public MetricTag setMetricRef(Metric table)
	{
		// Only the id is copied from the given metric; the record is added to the transaction only
		// when a connection is present.
		if (m_metricId.setValue(table.getId())) {
			if (m_dirtyFlags.isEmpty() && GenOrmDataSource.getGenOrmConnection() != null)
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(METRIC_ID_FIELD_META.getDirtyFlag());
		}
		return ((MetricTag) this);
	}

	public Tag getTagRef()
	{
		return (Tag.factory.find(m_tagName.getValue(), m_tagValue.getValue()));
	}

	public MetricTag setTagRef(Tag table)
	{
		// Each column sets its own bit; if the name changed, the flags are no longer empty when
		// the value is checked, so the record is enlisted once.
		if (m_tagName.setValue(table.getName())) {
			if (m_dirtyFlags.isEmpty() && GenOrmDataSource.getGenOrmConnection() != null)
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(TAG_NAME_FIELD_META.getDirtyFlag());
		}
		if (m_tagValue.setValue(table.getValue())) {
			if (m_dirtyFlags.isEmpty() && GenOrmDataSource.getGenOrmConnection() != null)
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(TAG_VALUE_FIELD_META.getDirtyFlag());
		}
		return ((MetricTag) this);
	}


	/**
	 * Sets value and previous value alike and leaves the dirty flags alone, so the record does not
	 * count as changed.
	 */
	protected void initialize(String metricId, String tagName, String tagValue) {
		m_metricId.setValue(metricId);
		m_metricId.setPrevValue(metricId);
		m_tagName.setValue(tagName);
		m_tagName.setPrevValue(tagName);
		m_tagValue.setValue(tagValue);
		m_tagValue.setPrevValue(tagValue);
	}

	protected void initialize(java.sql.ResultSet rs)
	{
		try {
			// With debug on, every column is read as a string and logged before the typed reads
			// below.
			if (s_logger.isDebugEnabled()) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int I = 1; I <= meta.getColumnCount(); I++)
					s_logger.debug("Reading - " + meta.getColumnName(I) + " : " + rs.getString(I));
			}
			// Positions 1 to 3 follow the column order of SELECT.
			m_metricId.setValue(rs, 1);
			m_tagName.setValue(rs, 2);
			m_tagValue.setValue(rs, 3);
		} catch (SQLException sqle) {
			throw(new GenOrmException(sqle));
		}
	}

	MetricTag_base() {
		super("metric_tag");
		m_logger = s_logger;
		m_foreignKeys = new ArrayList<GenOrmRecordKey>();

		// One bit per column, sized by NUMBER_OF_COLUMNS.
		m_dirtyFlags = new BitSet(NUMBER_OF_COLUMNS);

		m_metricId = new GenOrmString(METRIC_ID_FIELD_META);
		addField(COL_METRIC_ID, m_metricId);

		m_tagName = new GenOrmString(TAG_NAME_FIELD_META);
		addField(COL_TAG_NAME, m_tagName);

		m_tagValue = new GenOrmString(TAG_VALUE_FIELD_META);
		addField(COL_TAG_VALUE, m_tagValue);


		// The foreign keys hold the same GenOrmString objects as the record fields, so later
		// setter changes show in them.
		GenOrmRecordKey foreignKey;
		foreignKey = new GenOrmRecordKey("metric");
		foreignKey.addKeyField("id", m_metricId);
		m_foreignKeys.add(foreignKey);

		foreignKey = new GenOrmRecordKey("tag");
		foreignKey.addKeyField("name", m_tagName);
		foreignKey.addKeyField("value", m_tagValue);
		m_foreignKeys.add(foreignKey);

	}

	// **********************************************************************
	// Bookkeeping methods
	// **********************************************************************

	public GenOrmConnection getGenOrmConnection() {
		return (GenOrmDataSource.getGenOrmConnection());
	}

	public String getFieldEscapeString() {
		return (s_fieldEscapeString);
	}

	/**
	 * The table has no timestamp columns, and both timestamp hooks do nothing.
	 */
	public void setMTS() {
		return;
	}

	public void setCTS() {
		return;
	}

	/**
	 * Example: metric_id="m1" tag_name="host" tag_value="a", with the trailing space removed by
	 * trim.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("metric_id").append("=");
		sb.append("\"").append(m_metricId.getValue()).append("\"").append(" ");

		sb.append("tag_name").append("=");
		sb.append("\"").append(m_tagName.getValue()).append("\"").append(" ");

		sb.append("tag_value").append("=");
		sb.append("\"").append(m_tagValue.getValue()).append("\"").append(" ");

		return sb.toString().trim();
	}


}
