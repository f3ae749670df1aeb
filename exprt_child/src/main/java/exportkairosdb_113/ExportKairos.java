/*
 * Exports an old H2 workspace database to export.txt, writing one JSON object per metric, and then
 * moves the old database files aside. main prints the workspace and calls run. run first points
 * GenOrmDataSource at <workspace>/syvobex/h2db/syvobex, then opens one thread transaction with
 * begin, walks the metric ids in order and writes exportMetric's object for each. close runs in
 * finally. The files are moved only after the export finished without an exception; a failure
 * leaves them where they are and ends the process with an exception. exportMetric uses the
 * thread's connection, so it only runs between begin and close.
 */
package exportkairosdb_113;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.jdbcx.JdbcDataSource;
import org.syvobex.datastore.h2.orm.GenOrmDataSource;
import org.syvobex.datastore.h2.orm.Metric;
import org.syvobex.datastore.h2.orm.MetricTag;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Run by ExportSyvoBexUtil with H2 1.3 on its classpath: writes every metric of the old
 * database to export.txt, one JSON object a line, then moves the old database files to h2db-old.
 */
public class ExportKairos {

	/**
	 * Every standard-output line starts with this prefix; the utility's test looks for it in the
	 * log.
	 */
	private static final String CLASS_NAME = "[ExportKairos] ";
	private static final String SYVOBEX_DIRECTORY = "syvobex";
	private static final String DATABASE_DIRECTORY = "h2db";
	private static final String OLD_DATABASE_DIRECTORY = "h2db-old";
	private static final String DATABASE_NAME = "syvobex";
	private static final String OLD_DB_FILE = "syvobex.h2.db";
	private static final String OLD_DB_TRACE_FILE = "syvobex.trace.db";
	private static final String EXPORT_FILE = "export.txt";
	/**
	 * The ids are sorted so that export.txt has a stable order: m1 comes before m2.
	 */
	private static final String SELECT_METRIC_IDS = "SELECT \"id\" FROM metric ORDER BY \"id\"";
	/**
	 * Sorting by timestamp writes a metric's points in ascending order, whatever order they were
	 * inserted in.
	 */
	private static final String SELECT_DATA_POINTS = "SELECT \"timestamp\", \"value\" FROM data_point WHERE \"metric_id\" = ? ORDER BY \"timestamp\"";

	/**
	 * Entry point; the first argument is the workspace directory. Any failure leaves main with an
	 * exception, so the process exits with a nonzero code.
	 */
	public static void main(String[] args) throws Exception {

		// This is printed before any database work, so it appears in the output even when run
		// fails.
		System.out.println(CLASS_NAME + "Workspace directory inside main: " + args[0]);
		new ExportKairos().run(args[0]);
	}

	public void run(String workspaceDirectory) throws Exception {

		Path syvobexDirectory = Paths.get(workspaceDirectory, SYVOBEX_DIRECTORY);
		Path exportFile = Paths.get(workspaceDirectory, EXPORT_FILE);
		JdbcDataSource dataSource = new JdbcDataSource();
		// The URL is absolute and has no file suffix; H2 resolves the actual files from it.
		dataSource.setURL("jdbc:h2:" + new File(syvobexDirectory.resolve(DATABASE_DIRECTORY).toFile(), DATABASE_NAME).getAbsolutePath());
		dataSource.setUser("sa");
		dataSource.setPassword("");
		// This must come before begin, because begin builds its connection from the data source
		// set here.
		GenOrmDataSource.setDataSource(dataSource);
		System.out.println(CLASS_NAME + "Exporting database " + dataSource.getURL() + " to " + exportFile);

		int count = 0;
		Gson gson = new Gson();
		// Opening the transaction first makes every statement below share one connection, instead
		// of getting one connection per statement.
		GenOrmDataSource.begin();
		// If any metric throws, the writer is still closed and close() still runs, but the
		// exception skips the move below, so the old database stays in place.
		try (BufferedWriter writer = Files.newBufferedWriter(exportFile, StandardCharsets.UTF_8)) {
			PreparedStatement statement = GenOrmDataSource.prepareStatement(SELECT_METRIC_IDS);
			ResultSet metricIds = statement.executeQuery();
			while (metricIds.next()) {
				// Gson writes a JsonObject as compact JSON on one line, which keeps the
				// one-object-per-line format.
				writer.write(gson.toJson(exportMetric(Metric.factory.find(metricIds.getString(1)))));
				writer.newLine();
				count++;
			}
			statement.close();
			GenOrmDataSource.commit();
		} finally {
			// close() runs on success and on failure alike; it clears the thread's connection so
			// that a later begin starts fresh.
			GenOrmDataSource.close();
		}
		// count equals the number of lines written; for the test database it is 2.
		System.out.println(CLASS_NAME + "Exported " + count + " metrics.");

		// H2 1.4 would open syvobex.h2.db again, so the old files go where ExportSyvoBexUtil
		// deletes them.
		Path oldDatabaseDirectory = Files.createDirectories(syvobexDirectory.resolve(OLD_DATABASE_DIRECTORY));
		// The trace file may be missing, which is why each file is checked for existence before it
		// is moved.
		for (String file : new String[] { OLD_DB_FILE, OLD_DB_TRACE_FILE }) {
			Path oldFile = syvobexDirectory.resolve(DATABASE_DIRECTORY).resolve(file);
			if (Files.exists(oldFile)) {
				// REPLACE_EXISTING lets the move succeed even when h2db-old already holds a file
				// of the same name.
				Files.move(oldFile, oldDatabaseDirectory.resolve(file), StandardCopyOption.REPLACE_EXISTING);
				System.out.println(CLASS_NAME + "Moved " + oldFile + " to " + oldDatabaseDirectory);
			}
		}
	}

	// One line of export.txt: the metric's name, its tags and its [timestamp, value] data points.
	private JsonObject exportMetric(Metric metric) throws Exception {

		// Tag names become JSON keys; if a metric had the same tag name twice, the later
		// addProperty would replace the earlier value.
		JsonObject tags = new JsonObject();
		for (MetricTag metricTag : MetricTag.factory.getByMetric(metric.getId()).getArrayList()) {
			tags.addProperty(metricTag.getTagName(), metricTag.getTagValue());
		}
		JsonArray datapoints = new JsonArray();
		PreparedStatement statement = GenOrmDataSource.prepareStatement(SELECT_DATA_POINTS);
		statement.setString(1, metric.getId());
		ResultSet resultSet = statement.executeQuery();
		while (resultSet.next()) {
			JsonArray datapoint = new JsonArray();
			datapoint.add(resultSet.getLong(1));
			// getObject cast to Double keeps a NULL value as JSON null; getDouble would turn it
			// into 0.0. ImportKairos reads a JSON null back as NULL.
			datapoint.add((Double) resultSet.getObject(2));
			datapoints.add(datapoint);
		}
		// Each metric gets its own statement, and that statement is closed before the next metric
		// is read.
		statement.close();

		// For m1 in the test this gives
		// {"name":"cpu","tags":{"dc":"x","host":"a"},"datapoints":[[1400000000000,1.5],[1400000060000,2.0]]}.
		JsonObject json = new JsonObject();
		json.addProperty("name", metric.getName());
		json.add("tags", tags);
		json.add("datapoints", datapoints);
		return json;
	}
}
