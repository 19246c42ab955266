/*
 * Tests that the importer's worker, configured by a properties file in the working directory,
 * waits until its target database has the needed tables and columns and then inserts one
 * institution and one super user. Each test starts from a freshly dropped and recreated database
 * and a rewritten properties file. Stub tables are loaded from a shared SQL script, and all checks
 * go through root connections with table names qualified by database.
 */
package at.graz.meduni.bibbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the importer against the local MariaDB, in a database of its own.
 * The working directory is set by surefire to target/test-work.
 */
public class OpenSpecimentUserImporterTest {

	/** The test database. */
	private static final String DATABASE = "importer_test";

	/** A second database, whose tables must not end the worker's wait. */
	private static final String OTHER_DATABASE = "importer_test_other";

	/** The settings the worker reads. */
	private static final String PROPERTIES = "host=localhost\nport=3306\ndatabase=" + DATABASE + "\n"
			+ "dbusername=root\ndbpassword=%s\ndatabasedriver=com.mysql.cj.jdbc.Driver\ndatabasetype=mysql\n"
			+ "institution_name=Test Biobank\nemail_address=super@test.org\nfirst_name=Ada\nlast_name=Lovelace\n"
			+ "login_name=ada\naddress=Teststreet 1\npassword_hash=test-hash\n";

	@BeforeEach
	void createDatabase() throws Exception {
		// Dropping both databases first means no tables from an earlier test can end a worker's
		// wait early.
		sql("DROP DATABASE IF EXISTS " + DATABASE + "; DROP DATABASE IF EXISTS " + OTHER_DATABASE + "; CREATE DATABASE " + DATABASE);
		// The empty password matches the one connect() uses for root.
		writeProperties("");
	}

	@Test
	void importWaitsForTablesThenInsertsInstitutionAndSuperUser() throws Exception {
		// Stub tables in a different database must not satisfy the worker, which should keep
		// waiting for its own database.
		sql("CREATE DATABASE " + OTHER_DATABASE + "; USE " + OTHER_DATABASE + "; " + stubs());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is captured so the wait message can be checked, and it is restored in
		// the finally block even if an assertion fails.
		System.setOut(new PrintStream(out, true));
		try {
			OpenSpecimentUserImporter.main(new String[0]);
			// main returns while the import is still pending, so the test waits 2 s before
			// checking that it is waiting and not done.
			Thread.sleep(2000);
			assertTrue(out.toString().contains("Waiting for Database to be setup."), out.toString());
			assertFalse(out.toString().contains("Import done"), out.toString());
			sql("USE " + DATABASE + "; " + stubs());
			waitForUser();
		} finally {
			System.setOut(stdout);
		}
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet row = statement.executeQuery("SELECT i.name, u.email_address, u.first_name, u.last_name, u.login_name, "
						+ "u.address, u.type, u.activity_status, u.domain_name, u.password FROM " + DATABASE + ".catissue_user u JOIN "
						+ DATABASE + ".catissue_institution i ON u.institute_id = i.identifier")) {
			assertTrue(row.next());
			String[] expected = { "Test Biobank", "super@test.org", "Ada", "Lovelace", "ada", "Teststreet 1", "SUPER", "Active", "openspecimen", "test-hash" };
			for (int i = 0; i < expected.length; i++) {
				// The values follow the SELECT column order, and the index is shifted by one
				// because JDBC columns start at 1.
				assertEquals(expected[i], row.getString(i + 1));
			}
		}
		assertEquals(1, count("catissue_institution"));
	}

	@Test
	void importWaitsForMissingUserColumn() throws Exception {
		sql("USE " + DATABASE + "; " + stubs() + "ALTER TABLE catissue_user DROP COLUMN first_name");
		// The worker runs on its own thread so the test can alter the schema while the worker
		// waits.
		Thread worker = new Thread(new MySQLWorker());
		worker.start();
		Thread.sleep(2000);
		assertTrue(worker.isAlive());
		assertEquals(0, count("catissue_institution"));
		sql("ALTER TABLE " + DATABASE + ".catissue_user ADD COLUMN first_name VARCHAR(255)");
		worker.join(60000);
		assertEquals(1, count("catissue_user"));
	}

	@Test
	void errorPathsEndTheRunWithoutWaiting() throws Exception {
		sql("USE " + DATABASE + "; " + stubs());
		Files.delete(Path.of("sqlproperties.properties"));
		// With the properties file missing, then with a wrong password, each run must return
		// instead of waiting.
		new MySQLWorker().run();
		writeProperties("wrong");
		new MySQLWorker().run();
		assertEquals(0, count("catissue_institution"));

		writeProperties("");
		new MySQLWorker().run();
		// Two successful runs are expected to add two institutions but only one user.
		new MySQLWorker().run();
		assertEquals(2, count("catissue_institution"));
		assertEquals(1, count("catissue_user"));
	}

	/**
	 * Waits up to 60 s until the test database holds one user.
	 */
	private void waitForUser() throws Exception {
		// 120 polls of 500 ms give the 60 s limit.
		for (int i = 0; i < 120 && count("catissue_user") == 0; i++) {
			Thread.sleep(500);
		}
		assertEquals(1, count("catissue_user"));
	}

	private int count(String table) throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + DATABASE + "." + table)) {
			rows.next();
			return rows.getInt(1);
		}
	}

	private String stubs() throws Exception {
		// The path is relative to the working directory target/test-work, so it reaches the stubs
		// folder at the project root.
		return Files.readString(Path.of("../../stubs/catissue_tables.sql"));
	}

	private void writeProperties(String dbpassword) throws Exception {
		// %s in PROPERTIES is filled with the given dbpassword.
		Files.writeString(Path.of("sqlproperties.properties"), String.format(PROPERTIES, dbpassword));
	}

	private void sql(String statements) throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute(statements);
		}
	}

	private Connection connect() throws SQLException {
		// allowMultiQueries lets sql() send several semicolon-separated statements at once, and no
		// default database is chosen, so callers qualify or USE one.
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/?allowMultiQueries=true", "root", "");
	}
}
