/*
 * Maps rows of the tag table to records whose key is the pair of name and value; a tag has no
 * other column. The records go through the current thread's GenOrmDataSource connection. The
 * factory's create registers a new record with that connection. Its find looks in the connection's
 * record cache first and then runs a SELECT on both key columns, returning null when the pair is
 * missing. findOrCreate combines the two, so a pair that several metrics share is stored as one
 * row. The setters follow the same dirty-flag rules as Metric's.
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

public class Tag extends GenOrmRecord
{
	/**
	 * find logs each lookup statement through this logger at debug level, and the constructor
	 * hands the same logger to the base record.
	 */
	protected static final Logger s_logger = LoggerFactory.getLogger(Tag.class.getName());

	public static final String COL_NAME = "name";
	public static final String COL_VALUE = "value";

	/**
	 * The column order here, name then value, is the order that initialize(ResultSet) reads back.
	 */
	private static final String SELECT = "SELECT this.\"name\", this.\"value\" ";
	private static final String FROM = "FROM tag this ";
	/**
	 * Both parts of the key are bound, name first and then value.
	 */
	private static final String KEY_WHERE = "WHERE \"name\" = ? AND \"value\" = ?";

	public static final String TABLE_NAME = "tag";
	private static final String s_fieldEscapeString = "\"";

	/**
	 * Both fields are key columns; each field's meta supplies the dirty bit that its setter sets.
	 */
	public static final GenOrmFieldMeta NAME_FIELD_META = new GenOrmFieldMeta("name", "string", 0, true, false);
	public static final GenOrmFieldMeta VALUE_FIELD_META = new GenOrmFieldMeta("value", "string", 1, true, false);

	/**
	 * One shared factory instance serves every caller.
	 */
	public static TagFactoryImpl factory = new TagFactoryImpl();

	public static class TagFactoryImpl
	{
		/**
		 * The composite primary key rejects a second row with the same pair, so callers reuse
		 * existing pairs through findOrCreate.
		 */
		public static final String CREATE_SQL = "CREATE CACHED TABLE tag (\n" +
					"\t\"name\" VARCHAR  NOT NULL,\n" +
					"\t\"value\" VARCHAR  NOT NULL,\n" +
					"\tPRIMARY KEY (\"name\", \"value\")\n\t)";

		/**
		 * The constructor is protected, so other code uses the static factory field.
		 */
		protected TagFactoryImpl()
		{
		}

		/**
		 * Creates a new Tag with the given key values; it is inserted when the transaction is
		 * flushed or committed.
		 */
		public Tag create(String name, String value)
		{
			Tag rec = new Tag();
			// The record is marked new before the setters run, so each setter also records its
			// value as the previous value.
			rec.m_isNewRecord = true;

			rec.setName(name);
			rec.setValue(value);

			// The caller gets whatever record getUniqueRecord returns, not necessarily rec itself.
			return ((Tag) GenOrmDataSource.getGenOrmConnection().getUniqueRecord(rec));
		}

		public Tag find(String name, String value)
		{
			Tag rec = new Tag();
			// initialize sets the key without dirty flags, so this lookup record never joins the
			// transaction.
			rec.initialize(name, value);
			rec = (Tag) GenOrmDataSource.getGenOrmConnection().getCachedRecord(rec.getRecordKey());

			if (rec == null)
			{
				PreparedStatement genorm_statement = null;
				java.sql.ResultSet genorm_rs = null;
				try {
					// Without an earlier begin, this statement runs on a separate connection made
					// for the data source.
					genorm_statement = GenOrmDataSource.prepareStatement(SELECT + FROM + KEY_WHERE);
					genorm_statement.setString(1, name);
					genorm_statement.setString(2, value);

					s_logger.debug(genorm_statement.toString());
					genorm_rs = genorm_statement.executeQuery();
					// The pair is the primary key, so the query returns at most one row.
					if (genorm_rs.next())
					{
						rec = new Tag();
						rec.initialize(genorm_rs);
						rec = (Tag) GenOrmDataSource.getGenOrmConnection().getUniqueRecord(rec);
					}
				} catch (SQLException sqle) {
					// GenOrmException escapes without a throws clause, so it is unchecked.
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

		/**
		 * For example, asking for (host, a) returns the existing record when that pair exists, and
		 * otherwise creates a new one.
		 */
		public Tag findOrCreate(String name, String value)
		{
			Tag rec = find(name, value);
			if (rec == null)
				rec = create(name, value);
			return (rec);
		}
	}


	// ***********************************************************
	// Private data members.
	// ***********************************************************

	private GenOrmString m_name;
	private GenOrmString m_value;


	// ***********************************************************
	// Data method implementations.
	// ***********************************************************

	@Override
	public List<GenOrmRecordKey> getForeignKeys()
	{
		// The tag table has no foreign keys.
		return (Collections.<GenOrmRecordKey>emptyList());
	}

	public String getName()
	{
		return (m_name.getValue());
	}

	public Tag setName(String data)
	{
		// setValue reports whether the name actually changed; setting the same name again leaves
		// the dirty state alone.
		boolean changed = m_name.setValue(data);
		if (changed)
		{
			// Only the first changed field adds the record to the transaction.
			if (m_dirtyFlags.isEmpty())
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(NAME_FIELD_META.getDirtyFlag());
			if (m_isNewRecord)
				m_name.setPrevValue(data);
		}
		return (this);
	}

	public String getValue()
	{
		return (m_value.getValue());
	}

	public Tag setValue(String data)
	{
		// The value field follows the same rule: nothing happens when the value is unchanged.
		boolean changed = m_value.setValue(data);
		if (changed)
		{
			if (m_dirtyFlags.isEmpty())
				GenOrmDataSource.getGenOrmConnection().addToTransaction(this);
			m_dirtyFlags.set(VALUE_FIELD_META.getDirtyFlag());
			if (m_isNewRecord)
				m_value.setPrevValue(data);
		}
		return (this);
	}


	/**
	 * Used only to build the cache key in find; no dirty flag is set here.
	 */
	protected void initialize(String name, String value)
	{
		m_name.setValue(name);
		m_name.setPrevValue(name);
		m_value.setValue(value);
		m_value.setPrevValue(value);
	}

	/**
	 * The column positions match the order of the SELECT.
	 */
	protected void initialize(java.sql.ResultSet rs)
	{
		try {
			m_name.setValue(rs, 1);
			m_value.setValue(rs, 2);
		} catch (SQLException sqle) {
			throw(new GenOrmException(sqle));
		}
	}

	Tag() {
		super(TABLE_NAME);
		m_logger = s_logger;
		// The BitSet has one bit for each of the two fields.
		m_dirtyFlags = new BitSet(2);

		m_name = new GenOrmString(NAME_FIELD_META);
		addField(COL_NAME, m_name);

		m_value = new GenOrmString(VALUE_FIELD_META);
		addField(COL_VALUE, m_value);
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
