package jp.brisarex.jpcommand;

/**
 * A JP command that cannot be parsed. The message names the reason and the command.
 */
public class ParsingException extends Exception {

	public ParsingException(String command, String message) {
		super(message + " : " + command);
	}

	public ParsingException(String command, String message, Throwable cause) {
		super(message + " : " + command, cause);
	}
}
