package jp.brisarex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: what LogPrint writes while a piece of code runs. */
public class Logged {

	public static String errors(Runnable action) {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return buffer.toString();
	}
}
