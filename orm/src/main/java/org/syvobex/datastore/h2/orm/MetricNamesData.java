/*
 * Wraps one ResultSet row of a MetricNamesQuery as that query's inner Record.
 */
package org.syvobex.datastore.h2.orm;

import java.sql.SQLException;

public class MetricNamesData extends MetricNamesQuery.Record
{
	public MetricNamesData(MetricNamesQuery query, java.sql.ResultSet rs)
		throws SQLException
	{
		query.super(rs);
	}
}
