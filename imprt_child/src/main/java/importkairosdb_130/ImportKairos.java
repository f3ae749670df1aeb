package importkairosdb_130;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.h2.jdbcx.JdbcDataSource;
import org.syvobex.datastore.h2.orm.GenOrmDataSource;
import org.syvobex.datastore.h2.orm.Metric;
import org.syvobex.datastore.h2.orm.MetricTag;
import org.syvobex.datastore.h2.orm.Tag;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Run by ImportSyvoBexUtil with H2 1.4 on its classpath: creates the new database and writes
 * every metric of export.txt into it.
 */
public class ImportKairos {

	private static final String CLASS_NAME = "[ImportKairos] ";
	private static final String SYVOBEX_DIRECTORY = "syvobex";
	private static final String DATABASE_DIRECTORY = "h2db";
	private static final String DATABASE_NAME = "syvobex";
	private static final String EXPORT_FILE = "export.txt";
	private static final String INSERT_DATA_POINT = "INSERT INTO data_point (\"metric_id\", \"timestamp\", \"value\") VALUES (?, ?, ?)";

	/**
	 * Entry point; the first argument is the workspace directory. Any failure, such as a line of
	 * export.txt that is not a metric's JSON object, leaves main with an exception, so the process
	 * exits with a nonzero code.
	 */
	public static void main(String[] args) throws Exception {

		System.out.println(CLASS_NAME + "Workspace directory inside main: " + args[0]);
		new ImportKairos().run(args[0]);
	}

	public void run(String workspaceDirectory) throws Exception {

		Path exportFile = Paths.get(workspaceDirectory, EXPORT_FILE);
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:" + new File(Paths.get(workspaceDirectory, SYVOBEX_DIRECTORY, DATABASE_DIRECTORY).toFile(),
				DATABASE_NAME).getAbsolutePath());
		dataSource.setUser("sa");
		dataSource.setPassword("");
		GenOrmDataSource.setDataSource(dataSource);
		System.out.println(CLASS_NAME + "Importing " + exportFile + " into database " + dataSource.getURL());

		int count = 0;
		GenOrmDataSource.begin();
		try (BufferedReader reader = Files.newBufferedReader(exportFile, StandardCharsets.UTF_8)) {
			Statement statement = GenOrmDataSource.createStatement();
			for (String createSql : new String[] { Metric.MetricFactoryImpl.CREATE_SQL, Tag.TagFactoryImpl.CREATE_SQL,
					MetricTag.MetricTagFactoryImpl.CREATE_SQL, Metric.MetricFactoryImpl.DATA_POINT_CREATE_SQL }) {
				statement.execute(createSql);
			}
			statement.close();

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				importMetric(JsonParser.parseString(line).getAsJsonObject());
				count++;
			}
			GenOrmDataSource.commit();
		} finally {
			GenOrmDataSource.close();
		}
		System.out.println(CLASS_NAME + "Imported " + count + " metrics.");
	}

	// The metric gets a new unique id; its tags are shared with the metrics that have them too.
	private void importMetric(JsonObject json) throws Exception {

		Metric metric = Metric.factory.create(UUID.randomUUID().toString()).setName(json.get("name").getAsString());
		for (Map.Entry<String, JsonElement> tag : json.getAsJsonObject("tags").entrySet()) {
			Tag.factory.findOrCreate(tag.getKey(), tag.getValue().getAsString());
			MetricTag.factory.create(metric.getId(), tag.getKey(), tag.getValue().getAsString());
		}
		// The data points reference the metric, so its records are written first.
		GenOrmDataSource.getGenOrmConnection().flush();

		PreparedStatement statement = GenOrmDataSource.prepareStatement(INSERT_DATA_POINT);
		for (JsonElement element : json.getAsJsonArray("datapoints")) {
			JsonArray datapoint = element.getAsJsonArray();
			statement.setString(1, metric.getId());
			statement.setLong(2, datapoint.get(0).getAsLong());
			statement.setObject(3, datapoint.get(1).isJsonNull() ? null : datapoint.get(1).getAsDouble());
			statement.addBatch();
		}
		statement.executeBatch();
		statement.close();
	}
}
