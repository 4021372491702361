/*
 * Starts the program's main in a child JVM, writes commands to its standard input, and checks what
 * it prints and that it exits with status 0.
 */
package jp.brisarex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class commonTest {

	/** Runs the program in a child JVM with the commands on its standard input; gives what it printed. */
	static String run(String commands) throws Exception {
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "jp.brisarex.common")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Closing the child's input ends main's readLine loop; without it the child would wait for
		// more input and never exit.
		try (OutputStream in = process.getOutputStream()) {
			in.write(commands.getBytes());
		}
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		return printed;
	}

	@Test
	void startRunsEachLineAndPrintsResults() throws Exception {
		assertEquals("red\n", run("jp.brisarex.setString('color','red');\njp.brisarex.getString('color');\n"));
	}

	@Test
	void scriptExitEndsTheProgram() throws Exception {
		// The script's jp.exit() must end the program before the color commands run, so nothing is
		// printed and the status is still 0.
		assertEquals("", run("jp.brisarex.jsu.setJavaScriptUnit('jp.brisarex','function bye(){jp.exit()}','calc');\njp.brisarex.calc.bye();\n"
				+ "jp.brisarex.setString('color','red');\njp.brisarex.getString('color');\n"));
	}
}
