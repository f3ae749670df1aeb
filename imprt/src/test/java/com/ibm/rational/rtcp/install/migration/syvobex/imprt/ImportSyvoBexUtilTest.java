package com.ibm.rational.rtcp.install.migration.syvobex.imprt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The utility opens its log once per JVM, on its first run; the import runs first so that its log
 * holds both the utility's lines and the child's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ImportSyvoBexUtilTest {

	/**
	 * These are the same two lines the export test expects, so the two tests together cover a
	 * round trip.
	 */
	private static final List<String> EXPORT = Arrays.asList(
			"{\"name\":\"cpu\",\"tags\":{\"dc\":\"x\",\"host\":\"a\"},\"datapoints\":[[1400000000000,1.5],[1400000060000,2.0]]}",
			"{\"name\":\"mem\",\"tags\":{\"host\":\"b\"},\"datapoints\":[[1400000000000,3.0]]}");

	/**
	 * JUnit gives each test method a fresh directory, so workspace names never clash between
	 * tests.
	 */
	@TempDir
	Path tempDir;

	@Test
	@Order(1)
	public void importsEveryMetricIntoTheNewDatabase() throws Exception {

		Path workspace = workspace("ws", "10.2.2.0", EXPORT);
		new ImportSyvoBexUtil().run(new String[] { workspace.toString() });

		// syvobex.mv.db is the file that H2 1.4 creates for the new database.
		assertTrue(Files.exists(workspace.resolve("syvobex/h2db/syvobex.mv.db")));
		try (Connection connection = DriverManager.getConnection(
				"jdbc:h2:" + workspace.resolve("syvobex/h2db/syvobex").toAbsolutePath(), "sa", "")) {
			// Ordering by metric name and then tag name puts "cpu dc x" before "cpu host a".
			assertEquals(Arrays.asList("cpu dc x", "cpu host a", "mem host b"), rows(connection,
					"SELECT m.\"name\", t.\"tag_name\", t.\"tag_value\" FROM metric m JOIN metric_tag t ON t.\"metric_id\" = m.\"id\" ORDER BY 1, 2"));
			assertEquals(Arrays.asList("cpu 1400000000000 1.5", "cpu 1400000060000 2.0", "mem 1400000000000 3.0"), rows(connection,
					"SELECT m.\"name\", d.\"timestamp\", d.\"value\" FROM metric m JOIN data_point d ON d.\"metric_id\" = m.\"id\" ORDER BY 1, 2"));
			// There are three distinct pairs, (dc,x), (host,a) and (host,b), so the tag table
			// holds three rows.
			assertEquals(Arrays.asList("3"), rows(connection, "SELECT COUNT(*) FROM tag"));
		}
		// The helper creates the migration folder empty, so the only file in it is the utility's
		// log.
		File[] logs = workspace.resolve("migration").toFile().listFiles();
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("[ImportKairos] Workspace directory inside main: " + workspace), log);
		assertTrue(log.contains("[ImportKairos] Imported 2 metrics."), log);
		assertTrue(log.contains("[ImportSyvoBexUtil] Kairos database import success!"), log);
	}

	@Test
	public void malformedExportFails() throws Exception {

		// The first line is cut-off JSON and the second is an array rather than an object; either
		// one makes the child throw while parsing.
		Path workspace = workspace("bad", "10.2.2.0", Arrays.asList("{\"name\":\"cpu\"", "[1, 2]"));
		Exception e = assertThrows(Exception.class, () -> new ImportSyvoBexUtil().run(new String[] { workspace.toString() }));
		// A JVM whose main throws exits with status 1, and the utility puts that status into its
		// exception message.
		assertTrue(e.getMessage().contains("Import process exitcode is 1"), e.getMessage());
	}

	@Test
	public void skipsWorkspacesThatNeedNoImport() throws Exception {

		for (Path workspace : new Path[] { workspace("new", null, EXPORT), workspace("current", "10.2.3.0", EXPORT),
				workspace("unexported", "10.2.2.0", null) }) {
			new ImportSyvoBexUtil().run(new String[] { workspace.toString() });
			assertFalse(Files.exists(workspace.resolve("syvobex/h2db/syvobex.mv.db")), workspace.toString());
		}
		// The last case already has a database file holding three marker bytes.
		Path imported = workspace("imported", "10.2.2.0", EXPORT);
		Path database = Files.createDirectories(imported.resolve("syvobex/h2db")).resolve("syvobex.mv.db");
		Files.write(database, new byte[] { 1, 2, 3 });
		new ImportSyvoBexUtil().run(new String[] { imported.toString() });
		// The bytes are unchanged, which shows the utility neither imported into this file nor
		// replaced it.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(database));
	}

	// A workspace folder with its migration log folder, a .workspace file when release is given,
	// and export.txt when its lines are given.
	private Path workspace(String name, String release, List<String> export) throws Exception {

		// createDirectories returns the migration folder; getParent gives the workspace, so one
		// call creates both folders.
		Path workspace = Files.createDirectories(tempDir.resolve(name).resolve("migration")).getParent();
		if (release != null) {
			Files.write(workspace.resolve(".workspace"), Arrays.asList("release=" + release));
		}
		if (export != null) {
			// Each list item becomes one line of the file.
			Files.write(workspace.resolve("export.txt"), export);
		}
		return workspace;
	}

	/**
	 * Each result row becomes its column values joined by single spaces, for example "cpu
	 * 1400000000000 1.5".
	 */
	private List<String> rows(Connection connection, String query) throws Exception {

		List<String> rows = new ArrayList<String>();
		try (ResultSet resultSet = connection.createStatement().executeQuery(query)) {
			while (resultSet.next()) {
				StringBuilder row = new StringBuilder(resultSet.getString(1));
				// Starting at column 2, each further column is appended, so a one-column query
				// such as COUNT(*) gives just "3".
				for (int column = 2; column <= resultSet.getMetaData().getColumnCount(); column++) {
					row.append(' ').append(resultSet.getString(column));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
