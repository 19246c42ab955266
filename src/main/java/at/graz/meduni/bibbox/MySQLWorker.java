package at.graz.meduni.bibbox;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

/**
 * The Class MySQLWorker.
 */
public class MySQLWorker implements Runnable {
	
	/** The connection. */
	private Connection connection = null;
	
	/** The preparedstatement. */
	private PreparedStatement preparedstatement = null;
	
	/** The resultset. */
	private ResultSet resultset = null;
	
	/** The db url. */
	private String db_url = "";
	
	/** The dbusername. */
	private String dbusername = "";
	
	/** The dbpassword. */
	private String dbpassword = "";
	
	/** The databasedriver. */
	private String databasedriver = "";
	
	/** The institution name. */
	private String institution_name = "";
	
	/** The email address. */
	private String email_address = "";
	
	/** The first name. */
	private String first_name = "";
	
	/** The last name. */
	private String last_name = "";
	
	/** The login name. */
	private String login_name = "";
	
	/** The password hash of the super user. */
	private String password_hash = "";
	
	/** The address. */
	private String address = "";
	
	/** The port. */
	private String port = "";
	
	/** The database. */
	private String database = "";
	
	/** The databasetype. */
	private String databasetype = "";
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		System.out.println("Stating OpenSpecimen User Import");
		updateUserDatabase();
		System.out.println("OpenSpecimen User Import done");
	}
	
	/**
	 * Update user database.
	 */
	public void updateUserDatabase() {
		try {
			//Read values from SQL Properties file
			readProperties();
			
			//get connection and connect to database
			Class.forName(databasedriver);
			connection = DriverManager.getConnection("jdbc:" + databasetype + "://" + db_url + ":" + port + "/" + database,dbusername, dbpassword);
	        
			//Wait till tables exist
			testTables("catissue_institution");

			//Wait until all expected columns are in the user table
			testTablesColumns("catissue_user");
			
			//Execute statements
			//Create Standart Institution
			preparedstatement = connection.prepareStatement("INSERT INTO catissue_institution (identifier, name, activity_status) VALUES (default, ?, 'Active');");
			// The institution must be inserted before the user, because the user row finds its
			// institute_id by looking up this name.
			preparedstatement.clearParameters();
			preparedstatement.setString(1, institution_name);
			preparedstatement.execute();
			
			//Create Standart User
			preparedstatement = connection.prepareStatement("INSERT INTO catissue_user (identifier, email_address, first_name, last_name, login_name, activity_status, institute_id, password, domain_name, address, type) "
					+ "VALUES (default, ?, ?, ?, ?, 'Active', (SELECT identifier FROM catissue_institution WHERE name=?), ?, 'openspecimen', ?, 'SUPER');");
			preparedstatement.clearParameters();
			preparedstatement.setString(1, email_address);
			preparedstatement.setString(2, first_name);
			preparedstatement.setString(3, last_name);
			preparedstatement.setString(4, login_name);
			// Parameter 5 feeds the institution subquery, not a user column. It must equal the
			// name inserted above. If several institutions share that name, the subquery returns
			// more than one row and the insert fails.
			preparedstatement.setString(5, institution_name);
			preparedstatement.setString(6, password_hash);
			preparedstatement.setString(7, address);
			preparedstatement.execute();
		} catch (ClassNotFoundException e) {
			System.err.println("Error setting connection class for connection: " + databasedriver);
			e.printStackTrace();
			return;
		} catch (SQLException e) {
			System.err.println("Error executing sql.");
			e.printStackTrace();
			return;
		} finally {
			// This also runs after the returns in the catch blocks, so the connection is closed on
			// every path. If getConnection failed, connection is null and close skips it.
			close();
		}
	}
	
	/**
	 * Method used to wait till tables are created. Normal wait time is 5 seconds.
	 *
	 * @param tablename Name of the table that gets checked
	 */
	private void testTables(String tablename) {
		//Wait till tables exist
		while (!checkIfTableExists(tablename)) {
			// This waits indefinitely. A metadata error counts as "not there yet", and an
			// interrupt is only logged, so the loop keeps polling.
			System.out.println("Waiting for Database to be setup.");
			try{
				int waittime = 5000;
				Thread.sleep(waittime);
			} catch (InterruptedException e) {
				System.err.println("Error sleeping thread for table checker.");
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Method used to wait till columns of a table are there. Normal wait time is 10 seconds.
	 *
	 * @param tablename Name of the table (the check always uses catissue_user)
	 */
	private void testTablesColumns(String tablename) {
		// The table must exist before its columns are polled, otherwise every SELECT would fail.
		testTables("catissue_user");
		//Wait until all expected columns exist
		while (!checkColumnExistInTable()) {
			System.out.println("Waiting for Database Tables to be setup.");
			try{
				int waittime = 10000;
				Thread.sleep(waittime);
			} catch (InterruptedException e) {
				System.err.println("Error sleeping thread for column checker.");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Method used to check if columns exist in a table.
	 *
	 * @return true, if successful
	 */
	private boolean checkColumnExistInTable() {
		try {
			preparedstatement = connection.prepareStatement("SELECT * FROM catissue_user;");		
			resultset = preparedstatement.executeQuery();
			ResultSetMetaData resultsetmetadata = resultset.getMetaData();
			HashSet<String> columns = getColumns();
			for (int i = 1; i <= resultsetmetadata.getColumnCount(); i++) {
				// Names are lower-cased to match the lower-case expected set whatever case the
				// driver reports. Extra columns are ignored.
				columns.remove(resultsetmetadata.getColumnName(i).toLowerCase());
			}
			resultset.close();
			preparedstatement.close();
			// This is true only when every expected column was seen.
			if (columns.size() == 0) {
				return true;
			} else {
				return false;
			}			
		} catch (SQLException e) {
			System.err.println("Error checking columns from Table catissue_user.");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Method used to provide a list of all columns that should exists in a table.
	 *
	 * @return the columns as a HashSet of Strings
	 */
	private HashSet<String> getColumns() {
		HashSet<String> columns = new HashSet<String>();
		columns.add("identifier");
		columns.add("email_address");
		columns.add("first_name");
		columns.add("last_name");
		columns.add("login_name");
		columns.add("activity_status");
		columns.add("institute_id");
		columns.add("password");
		columns.add("domain_name");
		columns.add("address");
		columns.add("type");
		return columns;
	}
	
	/**
	 * Method used to check if the table exists in the database.
	 *
	 * @param tablename tablename that is checked
	 * @return true, if successful
	 */
	private boolean checkIfTableExists(String tablename) {
		try {
			DatabaseMetaData databasemetadata = connection.getMetaData();		
			// The database name is passed as catalog and schema pattern, so tables of other
			// databases do not count. The table name is matched as a pattern.
			ResultSet resultset = databasemetadata.getTables(database, database, tablename, null);
			if (!resultset.next()) {
				resultset.close();
				return false;
			} else {
				resultset.close();
				return true;
			}
		} catch (SQLException e) {
			System.err.println("Error reading metadata for table " + tablename + ".");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Method used to read the properties from the property file.
	 */
	private void readProperties()
	{
		// If the file is missing or unreadable, the fields keep their empty defaults and the
		// import still goes on.
		Properties sqlproperties = null;
		try {
			//Read properties
			sqlproperties = new Properties();
			// The path is relative to the process's working directory.
			try (InputStream is = new FileInputStream("sqlproperties.properties")) {
				sqlproperties.load(is);
			}
			
			//Read values
			db_url = sqlproperties.getProperty("host");
			dbusername = sqlproperties.getProperty("dbusername");
			dbpassword = sqlproperties.getProperty("dbpassword");
			databasedriver = sqlproperties.getProperty("databasedriver");
			institution_name = sqlproperties.getProperty("institution_name");
			email_address = sqlproperties.getProperty("email_address");
			first_name = sqlproperties.getProperty("first_name");
			last_name = sqlproperties.getProperty("last_name");
			login_name = sqlproperties.getProperty("login_name");
			address = sqlproperties.getProperty("address");
			password_hash = sqlproperties.getProperty("password_hash");
			port = sqlproperties.getProperty("port");
			database = sqlproperties.getProperty("database");
			databasetype = sqlproperties.getProperty("databasetype");
		} catch (FileNotFoundException e) {
			System.err.println("Error property file does not exist.");
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Error reading property file.");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Method used to close the result set and the connection.
	 */
	private void close() {
		// Close errors are swallowed so they cannot mask the outcome of the import.
		try {
			if (resultset != null) {
				resultset.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			System.err.println("Error closing DB connection.");
		}
	}
}
