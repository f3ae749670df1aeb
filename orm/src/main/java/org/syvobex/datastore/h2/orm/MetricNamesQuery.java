/*
 * Runs a fixed query that reads each distinct value of the "name" column of the metric table. It
 * returns the rows either through a cursor-style ResultSet or as XML elements sent to a SAX
 * ContentHandler. runQuery prepares and executes the statement through GenOrmDataSource and wraps
 * the JDBC result and statement in SQLResultSet, which from then on owns both and closes them. The
 * m_serializable flag is shared with the inner Record type: records built while it is set also
 * keep their values as strings for the Attributes getters. serializeQuery turns that flag on for
 * its own run and restores it afterwards.
 */
package org.syvobex.datastore.h2.orm;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.agileclick.genorm.runtime.GenOrmException;
import org.agileclick.genorm.runtime.GenOrmQueryRecord;
import org.agileclick.genorm.runtime.GenOrmQueryResultSet;
import org.agileclick.genorm.runtime.SQLQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class MetricNamesQuery
	extends SQLQuery
{
	private static final Logger s_logger = LoggerFactory.getLogger(MetricNamesQuery.class.getName());

	public static final String QUERY_NAME = "metric_names";
	public static final String QUERY =
		"select distinct \"name\" from metric";
	private static final int ATTRIBUTE_COUNT = 1;
	/**
	 * Maps each attribute name to its position in s_attributeNames, so lookups by name resolve to
	 * the same index as lookups by position. It is filled once by the static block below.
	 */
	private static Map<String, Integer> s_attributeIndex;
	private static String[] s_attributeNames =
	{
		"name"
	};

	/**
	 * Checked when a record is built, not when it is read, so changing it affects only records
	 * created afterwards.
	 */
	private boolean m_serializable;

	static
	{
		s_attributeIndex = new HashMap<String, Integer>();

		// ATTRIBUTE_COUNT must match the length of s_attributeNames; with one name the map holds
		// just "name" mapped to 0.
		for (int I = 0; I < ATTRIBUTE_COUNT; I++)
			s_attributeIndex.put(s_attributeNames[I], Integer.valueOf(I));
	}

	public String getQueryName()
	{
		return QUERY_NAME;
	}

	public String getQuery()
	{
		return QUERY;
	}

	// GenOrmQueryResults Methods -------------------------------------------

	public void setSerializable(boolean serializable)
	{
		m_serializable = serializable;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(getClass().getName());

		return sb.toString();
	}

	// Run Methods ----------------------------------------------------------

	public void serializeQuery(ContentHandler ch, String tagName)
		throws SAXException
	{
		//Need to reset the serialize state so we can serialize query for Attributes interface
		boolean prevSerializeState = m_serializable;
		// Records build their attribute values only while m_serializable is set. The Attributes
		// getters handed to startElement read those values. The previous setting is put back once
		// all rows are written, or the handler fails.
		m_serializable = true;

		ResultSet rs = runQuery();

		try
		{
			// next() both advances the cursor and marks that a row is current, which getRecord
			// relies on because it reads the row under the cursor without moving it.
			while (rs.next())
			{
				MetricNamesData rec = rs.getRecord();

				// The record itself serves as the attribute list, so each row becomes one empty
				// element named by tagName that carries a single name attribute.
				ch.startElement("", tagName, tagName, rec);
				ch.endElement("", tagName, tagName);
			}
		}
		finally
		{
			// Closes both the JDBC result set and its statement.
			rs.close();
			m_serializable = prevSerializeState;
		}
	}

	/**
	 * Each call prepares and runs a new statement. The caller owns the returned set and must close
	 * it, either directly or through one of the list or single-record methods that close it
	 * themselves.
	 */
	public ResultSet runQuery()
	{
		PreparedStatement genorm_statement = null;
		try
		{
			String genorm_query = QUERY;

			genorm_statement = GenOrmDataSource.prepareStatement(genorm_query);

			// Zero doubles as "timing off": the start time is taken only when info logging is
			// enabled, and only then are the elapsed milliseconds logged after execution.
			long genorm_queryTimeStart = 0L;
			if (s_logger.isInfoEnabled())
				genorm_queryTimeStart = System.currentTimeMillis();

			java.sql.ResultSet genorm_resultSet = genorm_statement.executeQuery();

			if (genorm_queryTimeStart != 0L)
			{
				long genorm_quryTime = System.currentTimeMillis() - genorm_queryTimeStart;
				s_logger.info(String.valueOf(genorm_quryTime));
			}

			ResultSet genorm_ret = new SQLResultSet(genorm_resultSet, genorm_statement, genorm_query);

			return(genorm_ret);
		}
		catch (SQLException sqle)
		{
			// The statement is closed here because no result set will take it over. An error while
			// closing is dropped, so the original SQLException is the one wrapped and thrown.
			try
			{
				if (genorm_statement != null)
					genorm_statement.close();
			}
			catch (SQLException e)
			{
			}
			throw new GenOrmException(sqle);
		}
	}

	// ResultSet Interface --------------------------------------------------

	public static interface ResultSet
		extends GenOrmQueryResultSet<MetricNamesData>
	{
		public List<MetricNamesData> getArrayList(int maxRows);

		public List<MetricNamesData> getArrayList();

		public MetricNamesData getRecord();

		public MetricNamesData getOnlyRecord();
	}

	// SQLResultSet Class ---------------------------------------------------

	private class SQLResultSet
		implements MetricNamesQuery.ResultSet
	{
		private java.sql.ResultSet m_resultSet;
		private Statement m_statement;
		private String m_query;
		/**
		 * Set by next() to whether the cursor stands on a row. It starts false, so a set that was
		 * never advanced begins reading at the first m_resultSet.next().
		 */
		private boolean m_onFirstResult;

		protected SQLResultSet(java.sql.ResultSet resultSet, Statement statement, String query)
		{
			m_resultSet = resultSet;
			m_statement = statement;
			m_query = query;
			m_onFirstResult = false;
		}

		/**
		 * Closes the result set before its statement; an SQLException from either is rethrown
		 * unchecked as GenOrmException.
		 */
		public void close()
		{
			try
			{
				m_resultSet.close();
				m_statement.close();
			}
			catch (SQLException sqle)
			{
				throw new GenOrmException(sqle);
			}
		}

		/**
		 * Collects up to maxRows rows and then closes the set. After the limit, one more next()
		 * probes for a leftover row; if one exists, the set is closed and an exception is thrown
		 * rather than a truncated list returned. Example: maxRows 2 with three rows reads two,
		 * finds the third and throws; with exactly two rows the probe returns false and both are
		 * returned.
		 */
		public List<MetricNamesData> getArrayList(int maxRows)
		{
			ArrayList<MetricNamesData> results = new ArrayList<MetricNamesData>();

			int count = 0;
			try
			{
				// True once next() has found a row. The row already under the cursor is added
				// first and counts toward maxRows.
				if (m_onFirstResult)
				{
					++count;

					results.add(new MetricNamesData(MetricNamesQuery.this, m_resultSet));
				}

				while ((count < maxRows) && m_resultSet.next())
				{
					++count;

					results.add(new MetricNamesData(MetricNamesQuery.this, m_resultSet));
				}

				if (m_resultSet.next())
				{
					close();
					throw new GenOrmException("Bound of " + maxRows + " is too small for query [" + m_query + "]");
				}
			}
			catch (SQLException sqle)
			{
				throw new GenOrmException(sqle);
			}

			close();
			return(results);
		}

		/**
		 * Reads every remaining row, starting with the current one if next() already landed on it,
		 * then closes the set. An empty result gives an empty list.
		 */
		public List<MetricNamesData> getArrayList()
		{
			ArrayList<MetricNamesData> results = new ArrayList<MetricNamesData>();

			try
			{
				if (m_onFirstResult)
				{
					results.add(new MetricNamesData(MetricNamesQuery.this, m_resultSet));
				}

				while (m_resultSet.next())
				{
					results.add(new MetricNamesData(MetricNamesQuery.this, m_resultSet));
				}
			}
			catch (SQLException sqle)
			{
				throw new GenOrmException(sqle);
			}
			close();
			return(results);
		}

		public java.sql.ResultSet getResultSet()
		{
			return(m_resultSet);
		}

		/**
		 * Builds a record from the row under the cursor without moving it, so next() must have
		 * returned true first. The set stays open.
		 */
		public MetricNamesData getRecord()
		{
			MetricNamesData ret = null;

			try
			{
				ret = new MetricNamesData(MetricNamesQuery.this, m_resultSet);
			}
			catch (SQLException sqle)
			{
				throw new GenOrmException(sqle);
			}

			return(ret);
		}

		/**
		 * Advances on its own from the cursor's position: no row gives null, a second row closes
		 * the set and throws, and otherwise the set is closed and the single record returned.
		 */
		public MetricNamesData getOnlyRecord()
		{
			MetricNamesData ret = null;
			try
			{
				if (m_resultSet.next())
				{
					ret = new MetricNamesData(MetricNamesQuery.this, m_resultSet);
				}

				if (m_resultSet.next())
				{
					close();
					throw new GenOrmException("Multiple rows returned in call from MetricNamesQuery.ResultSet.getOnlyRecord");
				}
			}
			catch (SQLException sqle)
			{
				throw new GenOrmException(sqle);
			}

			close();
			return(ret);
		}

		public boolean next()
		{
			boolean ret = false;

			// Marks whether the cursor now sits on a row, so a later getArrayList takes that row
			// first instead of moving past it.
			try
			{
				ret = m_resultSet.next();
				m_onFirstResult = ret;
			}
			catch (SQLException sqle)
			{
				throw new GenOrmException(sqle);
			}

			return(ret);
		}
	}

	// Record Class ---------------------------------------------------------

	public class Record
		implements GenOrmQueryRecord, Attributes
	{
		/**
		 * Column 1 of the row, the only column selected.
		 */
		protected String m_name;
		/**
		 * Formatted string values for the Attributes interface, indexed like s_attributeNames. The
		 * array is allocated only when the enclosing query's m_serializable was true as this
		 * record was built, and is left null otherwise.
		 */
		protected String[] m_attrValues;

		protected Record(java.sql.ResultSet rs)
			throws SQLException
		{
			m_name = rs.getString(1);

			if (m_serializable)
			{
				m_attrValues = new String[ATTRIBUTE_COUNT];
				// The value is passed through m_formatter together with its attribute name before
				// being stored.
				m_attrValues[0] = m_formatter.toString(MetricNamesQuery.s_attributeNames[0], m_name);
			}
		}

		public String getName()
		{
			return(m_name);
		}

		// toString Method --------------------------------------------------

		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			// The text starts with a space that is trimmed at the end, so the result reads
			// name="..." with no leading blank.
			sb.append(" name=\"");
			sb.append(m_name);
			sb.append("\"");

			return(sb.toString().trim());
		}

		// Attributes Interface ---------------------------------------------

		public int getIndex(String qName)
		{
			// Unknown names give -1, which the index-based getters treat as out of range and
			// answer with null. Example: getValue("name") resolves to index 0, while
			// getValue("id") resolves to -1 and so returns null.
			Integer index = MetricNamesQuery.s_attributeIndex.get(qName);

			if (index == null)
				return(-1);

			return(index.intValue());
		}

		// -- getIndex() ------------------------------------------

		public int getIndex(String uri, String localName)
		{
			// A non-empty namespace URI never matches, since every attribute here is unqualified;
			// a null or empty URI falls through to lookup by local name.
			if (uri != null && !uri.equals(""))
				return(-1);

			return(getIndex(localName));
		}

		// -- getIndex() ------------------------------------------

		public int getLength()
		{
			return(MetricNamesQuery.ATTRIBUTE_COUNT);
		}

		// -- getLength() -----------------------------------------

		public String getLocalName(int index)
		{
			if ((index < 0) || (index >= MetricNamesQuery.ATTRIBUTE_COUNT))
				return(null);

			return(MetricNamesQuery.s_attributeNames[index]);
		}

		// -- getLocalName() --------------------------------------

		public String getQName(int index)
		{
			if ((index < 0) || (index >= MetricNamesQuery.ATTRIBUTE_COUNT))
				return(null);

			return(MetricNamesQuery.s_attributeNames[index]);
		}

		// -- getQName() ------------------------------------------

		public String getType(int index)
		{
			return("CDATA");
		}

		// -- getType() -------------------------------------------

		public String getType(String qName)
		{
			return("CDATA");
		}

		// -- getType() -------------------------------------------

		public String getType(String uri, String localName)
		{
			return("CDATA");
		}

		// -- getType() -------------------------------------------

		public String getURI(int index)
		{
			if ((index < 0) || (index >= MetricNamesQuery.ATTRIBUTE_COUNT))
				return(null);

			// Attributes carry no namespace, so any valid index reports the empty URI.
			return("");
		}

		// -- getURI() --------------------------------------------

		public String getValue(int index)
		{
			if ((index < 0) || (index >= MetricNamesQuery.ATTRIBUTE_COUNT))
				return(null);

			return(m_attrValues[index]);
		}

		// -- getValue() ------------------------------------------

		public String getValue(String qName)
		{
			return(getValue(getIndex(qName)));
		}

		// -- getValue() ------------------------------------------

		public String getValue(String uri, String localName)
		{
			return(getValue(getIndex(uri, localName)));
		}

		// -- getValue() ------------------------------------------
	}

	// Record Class ---------------------------------------------------------
}
