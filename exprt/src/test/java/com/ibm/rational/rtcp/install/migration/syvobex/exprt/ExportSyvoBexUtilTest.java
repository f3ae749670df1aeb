package com.ibm.rational.rtcp.install.migration.syvobex.exprt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.syvobex.datastore.h2.orm.Metric;
import org.syvobex.datastore.h2.orm.MetricTag;
import org.syvobex.datastore.h2.orm.Tag;

/**
 * The utility opens its log once per JVM, on its first run; the export runs first so that its log
 * holds both the utility's lines and the child's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ExportSyvoBexUtilTest {

	/**
	 * JUnit gives each test method a fresh directory, so workspace names such as "ws" never clash
	 * between tests.
	 */
	@TempDir
	Path tempDir;

	@Test
	@Order(1)
	public void exportsEveryMetricAndRemovesTheOldDatabase() throws Exception {

		Path workspace = workspace("ws", "10.2.2.0", true);
		new ExportSyvoBexUtil().run(new String[] { workspace.toString() });

		// Metrics come out in id order (m1, then m2), and each metric's points come out ascending
		// by timestamp even though the 1400000060000 row was inserted before the 1400000000000
		// one.
		assertEquals(Arrays.asList(
				"{\"name\":\"cpu\",\"tags\":{\"dc\":\"x\",\"host\":\"a\"},\"datapoints\":[[1400000000000,1.5],[1400000060000,2.0]]}",
				"{\"name\":\"mem\",\"tags\":{\"host\":\"b\"},\"datapoints\":[[1400000000000,3.0]]}"),
				Files.readAllLines(workspace.resolve("export.txt")));
		// The child moves syvobex.h2.db into h2db-old, and the utility must then delete that
		// folder, so neither path may remain.
		assertFalse(Files.exists(workspace.resolve("syvobex/h2db/syvobex.h2.db")));
		assertFalse(Files.exists(workspace.resolve("syvobex/h2db-old")));
		// The helper never creates the migration folder, so it is the utility that made it and
		// wrote its log there; logs[0] takes the one log file.
		File[] logs = workspace.resolve("migration").toFile().listFiles();
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// This line is printed to standard output by the child's main, so finding it in the log
		// shows that the child's output is captured.
		assertTrue(log.contains("[ExportKairos] Workspace directory inside main: " + workspace), log);
		assertTrue(log.contains("[ExportKairos] Exported 2 metrics."), log);
		assertTrue(log.contains("[ExportSyvoBexUtil] Kairos database export success!"), log);
	}

	@Test
	public void skipsWorkspacesThatNeedNoExport() throws Exception {

		for (Path workspace : new Path[] { workspace("new", null, true), workspace("current", "10.2.3.0", true),
				workspace("empty", "10.2.2.0", false) }) {
			new ExportSyvoBexUtil().run(new String[] { workspace.toString() });
			// The workspace path is the failure message, so a failing assertion names the case.
			assertFalse(Files.exists(workspace.resolve("export.txt")), workspace.toString());
		}
	}

	// A workspace folder with a .workspace file when release is given, and an old database of
	// two metrics when withDatabase is set.
	private Path workspace(String name, String release, boolean withDatabase) throws Exception {

		// createDirectories returns the folder it made and does not fail if the folder already
		// exists.
		Path workspace = Files.createDirectories(tempDir.resolve(name));
		if (release != null) {
			Files.write(workspace.resolve(".workspace"), Arrays.asList("release=" + release));
		}
		if (withDatabase) {
			// The URL names the database without a file suffix; H2 adds the suffix itself.
			try (Connection connection = DriverManager.getConnection(
					"jdbc:h2:" + workspace.resolve("syvobex/h2db/syvobex").toAbsolutePath(), "sa", "");
					Statement statement = connection.createStatement()) {
				// The tables use the ORM's own DDL, so the export reads the same schema it
				// expects. metric is created before data_point because data_point's foreign key
				// references it.
				statement.execute(Metric.MetricFactoryImpl.CREATE_SQL);
				statement.execute(Tag.TagFactoryImpl.CREATE_SQL);
				statement.execute(MetricTag.MetricTagFactoryImpl.CREATE_SQL);
				statement.execute(Metric.MetricFactoryImpl.DATA_POINT_CREATE_SQL);
				// The ids m1 and m2 fix the export order, because the export sorts metrics by id.
				statement.execute("INSERT INTO metric VALUES ('m1', 'cpu'), ('m2', 'mem')");
				statement.execute("INSERT INTO tag VALUES ('host', 'a'), ('host', 'b'), ('dc', 'x')");
				statement.execute("INSERT INTO metric_tag VALUES ('m1', 'host', 'a'), ('m1', 'dc', 'x'), ('m2', 'host', 'b')");
				// The data points are deliberately inserted out of timestamp order, to exercise
				// the export's ORDER BY.
				statement.execute("INSERT INTO data_point VALUES ('m1', 1400000060000, 2.0), ('m1', 1400000000000, 1.5), "
						+ "('m2', 1400000000000, 3.0)");
			}
		}
		return workspace;
	}
}
