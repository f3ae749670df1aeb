/*
 * Runs a one-off export of an old H2 database found in a workspace, using a bundled export jar in
 * a child JVM, but only when the workspace's recorded release is older than 10.2.3.0. main hands
 * the workspace directory to run, which first sends System.out and System.err to a timestamped log
 * file under the workspace. It then checks the version through dbMigrationRequired, copies the jar
 * out of the classpath and starts the child with its output appended to the same log. On success
 * it removes the h2db-old files. The finally block deletes the copied jar and puts the console
 * streams back.
 */
package com.ibm.rational.rtcp.install.migration.syvobex.exprt;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportSyvoBexUtil {

	private static final String EXPORT_MAIN = "exportkairosdb_113.ExportKairos";
	private static final String EXPORT_JAR = "exportkairosdb_113.jar";
	private static final String SYVOBEX_DIRECTORY = "syvobex";
	private static final String DATABASE_DIRECTORY = "h2db";
	public static final String OLD_DATABASE_DIRECTORY = "h2db-old";
	private static final String LOG_DIRECTORY = "/migration";
	private static final String OLD_DB_FILE = "syvobex.h2.db";
	private static final String OLD_DB_TRACE_FILE = "syvobex.trace.db";
	private static final String CLASS_NAME = "[ExportSyvoBexUtil] ";
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SS");
	/**
	 * Computed once when the class loads, so every run in the same JVM writes to the same log file
	 * name.
	 */
	private static final String timestamp = formatter.format(new Date());
	private static PrintStream logger;
	/**
	 * Captured at class load, before initLogger replaces the streams, so closeLogger can restore
	 * them.
	 */
	private static final PrintStream existingPrintStream = System.out;
	private static final PrintStream existingErrorStream = System.err;
	/**
	 * Starts with a slash and is appended straight to the workspace path, so "/ws" yields
	 * "/ws/migration/migration_kairos_export_<timestamp>.log".
	 */
	private static final String logFileName = LOG_DIRECTORY + "/migration_kairos_export_" + timestamp + ".log";

	/**
	 * Entry point; the first argument is the workspace directory.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		// args[0] must be present; with no arguments this throws before run starts.
		System.out.println(CLASS_NAME + "Workspace directory inside main: " + args[0]);
		new ExportSyvoBexUtil().run(args);
	}

	public void run(String[] args) throws Exception {

		String workspaceDirectory = args[0];
		String exportJarPath = workspaceDirectory + File.separator + EXPORT_JAR;
		// This is null when the jar is not on the classpath; the finally block checks for null
		// before closing it.
		InputStream exportJarStream = ExportSyvoBexUtil.class.getClassLoader().getResourceAsStream(EXPORT_JAR);
		String h2DatabaseDirectory = workspaceDirectory + File.separator + SYVOBEX_DIRECTORY + File.separator
				+ DATABASE_DIRECTORY;
		String oldh2DatabaseDirectory = workspaceDirectory + File.separator + SYVOBEX_DIRECTORY + File.separator
				+ OLD_DATABASE_DIRECTORY;

		try {
			if (null == logger) {
				logger = initLogger(workspaceDirectory);
			}
			System.out.println(CLASS_NAME + "Workspace directory inside run: " + workspaceDirectory);

			// An early return still passes through finally, which restores the console streams.
			if (!dbMigrationRequired(workspaceDirectory)) {
				return;
			}

			if (!Paths.get(h2DatabaseDirectory + File.separator + OLD_DB_FILE).toFile().exists()) {
				System.out.println(CLASS_NAME + "Old H2 Database doesn't exist in the workspace directory, "
						+ "so there is nothing to migrate and exit the export program.");
				return;
			}

			// copy exportkairosdb_113.jar to the workspace
			Files.copy(exportJarStream, Paths.get(exportJarPath), StandardCopyOption.REPLACE_EXISTING);

			// run the export jar in a separate java process with the workspace directory
			// as argument
			System.out.println(CLASS_NAME + "Calling process builder for export.. ");
			String javapath = System.getProperty("java.home") + System.getProperty("file.separator") + "bin"
					+ System.getProperty("file.separator") + "java";
			System.out.println(CLASS_NAME + "Java path for process builder is: " + javapath);
			// The child uses the same Java installation as this process, has only the copied jar
			// on its classpath and gets the workspace as its single argument.
			ProcessBuilder pb = new ProcessBuilder(javapath, "-cp", exportJarPath, EXPORT_MAIN, workspaceDirectory);
			// Appending lets the child's lines join this process's lines in one log file instead
			// of truncating it.
			pb.redirectOutput(
					ProcessBuilder.Redirect.appendTo(new File(workspaceDirectory + logFileName)));
			pb.redirectError(
					ProcessBuilder.Redirect.appendTo(new File(workspaceDirectory + logFileName)));
			Process process = pb.start();
			// Blocks until the child exits; a nonzero code throws and skips the h2db-old cleanup.
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new Exception(CLASS_NAME + "Export process exitcode is " + exitCode + ", Check the migration log.");
			}
			// Handle Old Directory
			try {
				// Delete syvobex.h2.db
				Files.deleteIfExists(Paths.get(oldh2DatabaseDirectory + File.separator + OLD_DB_FILE));
				// Delete syvobex.trace.db
				Files.deleteIfExists(Paths.get(oldh2DatabaseDirectory + File.separator + OLD_DB_TRACE_FILE));
				// Delete h2db-old directory
				Files.deleteIfExists(Paths.get(oldh2DatabaseDirectory));
			} catch (Exception e) {
				// Any failing delete lands here, for example when h2db-old still holds other
				// files, since a directory is removed only when empty, which is why the two files
				// go first. The export still counts as a success.
				System.out.println(CLASS_NAME + "Unable to delete the old database files/folder!");
			}
			System.out.println(CLASS_NAME + "Kairos database export success!");
		} catch (Exception e) {
			System.out.println(CLASS_NAME + "Error in Kairos database export!");
			e.printStackTrace();
			// Rethrown after logging so the caller of main sees the failure.
			throw e;
		} finally {
			if (exportJarStream != null) {
				exportJarStream.close();
			}
			// Removes the copied jar even when the export failed.
			Files.deleteIfExists(Paths.get(exportJarPath));
			closeLogger(logger);
		}
	}

	/**
	 * Returns true if migration is required. Else return false.
	 * 
	 * @param workspaceDirectory
	 * @return boolean
	 * @throws Exception
	 */
	public boolean dbMigrationRequired(String workspaceDirectory) throws Exception {

		if (!Paths.get(workspaceDirectory + "/.workspace").toFile().exists()) {
			System.out.println(CLASS_NAME + "No current workspace present; Hence Skipping migration.");
			return false;
		} else if (compareVersion("10.2.3.0", currentWorkspaceVersion(workspaceDirectory)) == false) {
			System.out.println(CLASS_NAME
					+ "Current Workspace Version is greater or equal to 10.2.3.0; Hence Skipping migration.");
			return false;
		}
		return true;
	}

	/**
	 * Method returns the workspace version.
	 * 
	 * @param workspaceLocation
	 * @return String
	 * @throws Exception
	 */
	public static final String currentWorkspaceVersion(String workspaceLocation) throws Exception {

		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(workspaceLocation.replaceAll("/$", "") + "/.workspace")))) {
			String line = br.readLine();

			while (line != null) {
				if (line.startsWith("release=")) {

					return line.split("=")[1];
				}
				line = br.readLine();
			}
			// Reached when no line starts with "release=".
			return "";
		} catch (Exception e) {
			System.out.println(CLASS_NAME + "ERROR There is an error while kairos database migration: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Compares the version with old version 10.2.3.0
	 * 
	 * @param oldVersion
	 * @param version
	 * @return boolean
	 */
	private static boolean compareVersion(String oldVersion, String version) {
		// Identical strings count as not older, without any parsing.
		if (oldVersion.equals(version)) {
			return false;
		}

		String[] compareVersion = oldVersion.split("\\.");
		String[] actualVersion = version.split("\\.");
		// Only oldVersion's parts are walked, and the first part that differs decides the result.
		for (int counter = 0; counter < compareVersion.length; counter++) {
			int oldVersionInt = Integer.parseInt(compareVersion[counter]);
			int actualVersionInt = Integer.parseInt(actualVersion[counter]);
			if (oldVersionInt < actualVersionInt) {
				return false;
			} else if (oldVersionInt > actualVersionInt) {
				return true;
			}
		}
		return true;
	}

	// Init File logger
	private static PrintStream initLogger(String workspaceLocation) throws FileNotFoundException {

		if (new File(workspaceLocation + LOG_DIRECTORY).exists() == false) {
			// mkdir creates only the last level, so the workspace directory must already exist.
			new File(workspaceLocation + LOG_DIRECTORY).mkdir();
		}
		// Opened for appending, as the child process appends to the same file, so neither
		// overwrites the other's lines.
		PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(workspaceLocation + logFileName, true)), true);
		// Both streams point at the log, so the rest of run's output and stack traces go to the
		// file.
		System.setOut(out);
		System.setErr(out);
		return out;
	}

	// Close File logger
	private static void closeLogger(PrintStream logger) {
		// Flushes the redirected stream before swapping the originals back.
		System.out.flush();
		System.setOut(existingPrintStream);
		System.setErr(existingErrorStream);
		if (null != logger) {
			logger.flush();
			logger.close();
		}
	}
}
