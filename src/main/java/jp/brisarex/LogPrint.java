package jp.brisarex;

/**
 * Writes one line a message on standard error. Level is "D", "W" or "E".
 */
public class LogPrint {

	public static void setLogPrint(String title, String message, String level) {
		setLogPrint(title + " : " + message, level);
	}

	public static void setLogPrint(String message, String level) {
		System.err.println("[" + level + "] " + message);
	}
}
