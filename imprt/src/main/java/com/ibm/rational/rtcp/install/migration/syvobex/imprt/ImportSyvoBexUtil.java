package com.ibm.rational.rtcp.install.migration.syvobex.imprt;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportSyvoBexUtil {

	private static final String IMPORT_MAIN = "importkairosdb_130.ImportKairos";
	private static final String IMPORT_JAR = "importkairosdb_130.jar";
	private static final String CLASS_NAME = "[ImportSyvoBexUtil] ";

	private static final String SYVOBEX_DIRECTORY = "syvobex";
	private static final String DATABASE_DIRECTORY = "h2db";
	private static final String LOG_DIRECTORY = "/migration";
	
	public static final String EXPORT_FILE = "export.txt";
	public static final String NEW_DATABASE_FILE = "syvobex.mv.db";

	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SS");
	/**
	 * Computed once when the class loads, so every run in this JVM uses the same log file name.
	 */
	private static final String ts = formatter.format(new Date());

	private static PrintStream logger = null;
	private static final PrintStream existingPrintStream = System.out;
	private static final PrintStream existingErrorStream = System.err;
	/**
	 * Starts with "/" because it is appended directly to the workspace path without a separator.
	 */
	private static final String log_file = LOG_DIRECTORY + "/migration_kairos_import_" + ts + ".log";

	public static void main(String[] args) throws Exception {

		System.out.println(CLASS_NAME + "Workspace directory inside main: " + args[0]);
		new ImportSyvoBexUtil().run(args);
	}

	/**
	 * Main run method: Importing kairos database moves the old database to the
	 * new database
	 * 
	 * @param args
	 *            First argument is expected to be the path of the workspace
	 *            directory.
	 */
	public void run(String[] args) throws Exception {

		/**
		 * First argument is expected to be the path of the workspace directory
		 */
		final String workspaceDirectory = args[0];

		final String importJarFileTemp = workspaceDirectory + File.separator + IMPORT_JAR;
		// This is null when the jar is not on the classpath. It is opened before the try so the
		// finally block can close it, even after an early return.
		final InputStream importJarStream = ImportSyvoBexUtil.class.getClassLoader().getResourceAsStream(IMPORT_JAR);

		try {
			if (logger == null) {
				logger = initLogger(workspaceDirectory);
			}

			System.out.println(CLASS_NAME + "Workspace directory inside run: " + workspaceDirectory);

			// Determine if migration is required
			if (!dbMigrationRequired(workspaceDirectory)) {
				return;
			}

			// Check if old database exists
			if (Paths.get(workspaceDirectory + File.separator + EXPORT_FILE).toFile().exists() == false) {
				System.out.println(CLASS_NAME
						+ "Old database exported file does not exist in workspace directory, so there is nothing to import and exit the import program.");
				return;
			}

			// Check if new database exists
			if (Paths.get(workspaceDirectory + File.separator + SYVOBEX_DIRECTORY + File.separator + DATABASE_DIRECTORY
					+ File.separator + NEW_DATABASE_FILE).toFile().exists()) {
				System.out.println(CLASS_NAME
						+ "New H2 Database already exists in the workspace directory, so there is nothing to migrate and exit the import program.");
				return;
			}

			// Use current classloader to read importjar resource stream
			// save the importjar into workspace directory
			Files.copy(importJarStream, Paths.get(importJarFileTemp), StandardCopyOption.REPLACE_EXISTING);
			// Port the kairos db by calling ImportKairos class present in
			// Importkairosdb_130.jar file

			System.out.println(CLASS_NAME + "Calling process builder for import.. ");

			final String javapath = System.getProperty("java.home") + System.getProperty("file.separator") + "bin"
					+ System.getProperty("file.separator") + "java";

			System.out.println(CLASS_NAME + "Java path for process builder is: " + javapath);

			// Uses the same JRE as this process and runs the importer in its own JVM with only the
			// extracted jar on the classpath.
			final ProcessBuilder pb = new ProcessBuilder(javapath, "-cp", importJarFileTemp, IMPORT_MAIN , workspaceDirectory);

			// The child appends to the same log file the parent's System.out was redirected to, so
			// both outputs share one log. Sending output to a file also means nothing has to drain
			// pipes, so waitFor cannot stall on a full pipe buffer.
			pb.redirectOutput(Redirect.appendTo(new File(workspaceDirectory + log_file)));
			pb.redirectError(Redirect.appendTo(new File(workspaceDirectory + log_file)));

			final Process process = pb.start();
			// Blocks with no timeout until the child exits.
			final int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new Exception(CLASS_NAME + "Import process exitcode is " + exitCode);
			}
			System.out.println(CLASS_NAME + "Kairos database import success!");
		} catch (Exception e) {
			System.out.println(CLASS_NAME + "Error in Kairos database import!");
			// System.err points at the log file here, so the trace goes to the log.
			e.printStackTrace();
			throw e;
		} finally {
			if (importJarStream != null) {
				importJarStream.close();
			}

			Files.deleteIfExists(Paths.get(importJarFileTemp));

			// Close logger
			closeLogger(logger);
		}
	}

	/**
	 * Plugin should only migrate syvobex in case of existing workspace and
	 * current workspace's version is less than 10.2.3.0
	 * 
	 * @return boolean based on the following:
	 * 		returns false
	 * 				when .workspace file of the current workspace is missing; a new workspace is getting created or 
	 * 				current workspace version is greater or equal to 10.2.3.0
	 * 		returns true when .workspace file is present but version is less than 10.2.3.0
	 * @throws Exception Throws exception when not being able read version info from .workspace file
	 */
	public boolean dbMigrationRequired(String workspaceDirectory) throws Exception {
		final String CURRENT_WORKSPACE_VERSION = "10.2.3.0";
		
		// Check if new import
		if (Paths.get(workspaceDirectory + "/.workspace").toFile().exists() == false) {
			System.out.println(CLASS_NAME + "No current workspace present; Hence Skipping migration.");
			return false;
		}
		
		// Check if current workspace's version is less than 10.2.3.0
		if (compareVersion(CURRENT_WORKSPACE_VERSION, currentWorkspaceVersion(workspaceDirectory)) == false) {
			System.out.println(CLASS_NAME + "Current Workspace Version is greater or equal to " + 
					CURRENT_WORKSPACE_VERSION + "; Hence Skipping migration.");
			return false;
		}
		
		return true;
	}

	/**
	 * Reads the release param value from the .workspace file
	 * 
	 * @return String version read from the workspace file, if found, otherwise
	 *         returns empty string ""
	 */

	public static final String currentWorkspaceVersion(String workspaceLocation) throws Exception {

		try {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(workspaceLocation.replaceAll("/$", "") + "/.workspace")))) {
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					if (line.startsWith("release=")) {
						// Returns only the text between the first and second '='. "release=" alone
						// leaves no second element, so indexing throws.
						return line.split("=")[1];
					}
				}
			}
			return "";
		} catch (Exception e) {
			System.out.println(CLASS_NAME + "ERROR There is an error while kairos database migration: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * @return true if first version value is greater than second version
	 */
	private static boolean compareVersion(String value, String current) {
		if (value.equals(current))
			return false;

		final String[] values = value.split("\\.");
		final String[] currents = current.split("\\.");

		for (int i = 0; i < values.length; ++i) {
			// An empty version string ("" from currentWorkspaceVersion) makes parseInt throw a
			// NumberFormatException, which propagates out of run.
			final int valueElement = Integer.parseInt(values[i]);
			final int currentElement = Integer.parseInt(currents[i]);
			if (valueElement < currentElement)
				return false;
			else if (valueElement > currentElement)
				return true;
		}
		return true;
	}

	/**
	 * Set up logging to a file under the workspace migration directory
	 * 
	 * @return PrintStream
	 */
	private static PrintStream initLogger(String workspaceDirectory) throws FileNotFoundException {
		
		if (!new File(workspaceDirectory+LOG_DIRECTORY).exists()){
			// Creates only the last directory level, so the workspace directory must already
			// exist. If it fails, FileOutputStream throws FileNotFoundException.
			new File(workspaceDirectory+LOG_DIRECTORY).mkdir();
		}
		
		// Opened in append mode, as the child process appends to the same file, so neither
		// overwrites the other's lines.
		final PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(workspaceDirectory + log_file, true)),
				true);
		System.setOut(out);
		System.setErr(out);
		return out;
	}

	/**
	 * Close the logger
	 */
	private void closeLogger(final PrintStream logger) {
		// Flushes before restoring the original streams so buffered output reaches the log.
		System.out.flush();
		System.setOut(existingPrintStream);
		System.setErr(existingErrorStream);
		if (logger != null) {
			logger.flush();
			logger.close();
		}
	}
}
