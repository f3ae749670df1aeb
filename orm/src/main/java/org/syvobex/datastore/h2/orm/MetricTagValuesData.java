/*
 * Wraps one ResultSet row of a MetricTagValuesQuery as that query's inner Record.
 */
package org.syvobex.datastore.h2.orm;

import java.sql.SQLException;

public class MetricTagValuesData extends MetricTagValuesQuery.Record
{
	public MetricTagValuesData(MetricTagValuesQuery query, java.sql.ResultSet rs)
		throws SQLException
	{
		query.super(rs);
	}
}
