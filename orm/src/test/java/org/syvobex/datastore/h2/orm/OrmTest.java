/*
 * Tests a generated ORM layer over H2 by building a fresh in-memory database before each test and
 * checking its queries and factories against it. createStore creates the three tables, then writes
 * four metric-tag rows in one begin/commit/close transaction. Each test then reads through the
 * factories and query classes, and one test writes a second transaction. Results are sorted before
 * comparing because row order is not fixed.
 */
package org.syvobex.datastore.h2.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.agileclick.genorm.runtime.GenOrmException;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class OrmTest
{
	/**
	 * A new in-memory database with the schema and metrics m1 "cpu" (host=a, host=b), m2 "cpu"
	 * (host=a) and m3 "mem" (host=a), written through the ORM as a program does.
	 */
	@BeforeEach
	public void createStore() throws Exception
	{
		JdbcDataSource ds = new JdbcDataSource();
		// A random UUID gives each test its own database, and DB_CLOSE_DELAY=-1 keeps it open
		// after the connection closes, so the rows written here are still there when the test
		// reads them.
		ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		GenOrmDataSource.setDataSource(ds);
		Statement statement = GenOrmDataSource.createStatement();
		statement.execute(Metric.MetricFactoryImpl.CREATE_SQL);
		statement.execute(Tag.TagFactoryImpl.CREATE_SQL);
		statement.execute(MetricTag.MetricTagFactoryImpl.CREATE_SQL);
		statement.close();

		GenOrmDataSource.begin();
		for (String[] row : new String[][] { { "m1", "cpu", "a" }, { "m1", "cpu", "b" }, { "m2", "cpu", "a" }, { "m3", "mem", "a" } })
		{
			// m1 appears in two rows, so it is looked up first and created only once; tags use
			// findOrCreate because host=a is shared by three rows.
			Metric metric = Metric.factory.find(row[0]);
			if (metric == null)
				metric = Metric.factory.create(row[0]).setName(row[1]);
			Tag tag = Tag.factory.findOrCreate("host", row[2]);
			MetricTag.factory.create(metric.getId(), tag.getName(), tag.getValue());
		}
		GenOrmDataSource.commit();
		GenOrmDataSource.close();
	}

	@Test
	public void metricNamesGivesEachNameOnce() throws Exception
	{
		List<String> names = new ArrayList<String>();
		// m1 and m2 are both named cpu, so getting back just two names shows the query drops
		// duplicates.
		for (MetricNamesData data : new MetricNamesQuery().runQuery().getArrayList())
			names.add(data.getName());
		names.sort(null);
		assertEquals(Arrays.asList("cpu", "mem"), names);

		final List<String> serialized = new ArrayList<String>();
		// The handler records each element with its qName and name attribute, so each record
		// should arrive as "metric" carrying one metric name.
		new MetricNamesQuery().serializeQuery(new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{
				serialized.add(qName + ":" + attributes.getValue("name"));
			}
		}, "metric");
		serialized.sort(null);
		assertEquals(Arrays.asList("metric:cpu", "metric:mem"), serialized);
	}

	@Test
	public void tagValuesAreThoseOfOneMetric()
	{
		List<String> values = new ArrayList<String>();
		for (MetricTagValuesData data : new MetricTagValuesQuery("m1", "host").runQuery().getArrayList())
			values.add(data.getTagValue());
		values.sort(null);
		assertEquals(Arrays.asList("a", "b"), values);
	}

	@Test
	public void metricTagRecordsAreKeptAfterCommit()
	{
		MetricTag metricTag = MetricTag.factory.find("m1", "host", "b");
		assertEquals("cpu", metricTag.getMetricRef().getName());
		assertEquals("b", metricTag.getTagRef().getValue());
		assertEquals(2, MetricTag.factory.getByMetric("m1").getArrayList().size());
		assertEquals(3, MetricTag.factory.getByTag("host", "a").getArrayList().size());

		GenOrmDataSource.begin();
		// Inside a transaction, findOrCreate on an existing key returns the same instance that
		// find gave.
		assertSame(MetricTag.factory.find("m3", "host", "a"), MetricTag.factory.findOrCreate("m3", "host", "a"));
		Tag.factory.findOrCreate("host", "c");
		MetricTag.factory.findOrCreate("m3", "host", "c");
		assertTrue(MetricTag.factory.delete("m1", "host", "b"));
		GenOrmDataSource.commit();
		GenOrmDataSource.close();

		// After the commit, the new row can be read, and the deletion leaves m1 with only host=a.
		assertEquals("c", MetricTag.factory.find("m3", "host", "c").getTagValue());
		assertNull(MetricTag.factory.find("m1", "host", "b"));
		assertEquals(1, MetricTag.factory.getByMetric("m1").getArrayList().size());
	}

	@Test
	public void boundsAndOnlyRecordThrowOnAnExtraRow()
	{
		// host=a has three rows (m1, m2, m3), so a bound of 2 throws while a bound of 3 passes.
		assertThrows(GenOrmException.class, () -> MetricTag.factory.getByTag("host", "a").getArrayList(2));
		assertEquals(3, MetricTag.factory.getByTag("host", "a").getArrayList(3).size());
		// The no-argument query takes its parameters in runQuery; m1 has two host values, so a
		// bound of 1 throws, and getOnlyRecord throws for the same reason.
		assertThrows(GenOrmException.class, () -> new MetricTagValuesQuery().runQuery("m1", "host").getArrayList(1));
		assertThrows(GenOrmException.class, () -> MetricTag.factory.getByMetric("m1").getOnlyRecord());
	}
}
