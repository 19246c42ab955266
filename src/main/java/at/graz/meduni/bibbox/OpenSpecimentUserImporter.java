package at.graz.meduni.bibbox;

/**
 * The Class OpenSpecimentUserImporter.
 */
public class OpenSpecimentUserImporter {

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		//Start the import worker thread; it waits for the database tables
		Thread thread = new Thread(new MySQLWorker());
		// main returns at once. The JVM stays up until this non-daemon thread ends.
		thread.start();
	}
}
