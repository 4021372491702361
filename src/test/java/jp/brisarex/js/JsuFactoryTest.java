/*
 * Tests the jsu unit, which makes JavaScript units from script text or files and places them under
 * a parent path, all through JP commands. Standard output is swapped for a buffer before all
 * tests, cleared before each test and restored after all. The load helper builds a
 * setJavaScriptUnit command with the script inside single quotes, so scripts passed to it use
 * double quotes. Each test uses its own unit names because the tree is shared.
 */
package jp.brisarex.js;

import static jp.brisarex.JpDetailBean.JpCommandRunning;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.brisarex.JpDetailBean;
import jp.brisarex.Logged;
import jp.brisarex.UnitBaseImpl;

class JsuFactoryTest {
	// A script's print goes to the System.out that was set when its unit was made.
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static PrintStream out;

	@BeforeAll
	static void capturePrint() {
		out = System.out;
		System.setOut(new PrintStream(printed, true));
	}

	@AfterAll
	static void restorePrint() {
		System.setOut(out);
	}

	@BeforeEach
	void clearPrinted() {
		printed.reset();
	}

	static UnitBaseImpl unit(String path) {
		return JpDetailBean.getInstance().getUnit(path);
	}

	static void load(String script, String name) {
		JpCommandRunning("jp.brisarex.jsu.setJavaScriptUnit('jp.brisarex','" + script + "','" + name + "');");
	}

	@Test
	void scriptFileIsLoadedAsAUnit(@TempDir Path dir) throws Exception {
		// The file prints when it is loaded and defines greet, so loading it must print "loaded"
		// and place a JavaScriptUnit at jp.brisarex.hello.
		Path file = Files.writeString(dir.resolve("hello.js"), "print('loaded');\nfunction greet(n){ print('hi ' + n); }\n");
		JpCommandRunning("jp.brisarex.jsu.setLoadUnit('jp.brisarex','" + file + "','hello');");
		assertTrue(unit("jp.brisarex.hello") instanceof JavaScriptUnit);
		assertTrue(printed.toString().contains("loaded"));

		// A file that does not exist logs an error and places no unit.
		String log = Logged.errors(() -> JpCommandRunning("jp.brisarex.jsu.setLoadUnit('jp.brisarex','" + dir.resolve("none.js") + "','none');"));
		assertTrue(log.contains("[E]"), log);
		assertNull(unit("jp.brisarex.none"));
	}

	@Test
	void scriptTextIsPlacedReplacedOrRefused() {
		// The parent may also be given as a cast path to a unit. Loading again under the same name
		// puts a new unit there, and its function list holds only the new script's sub(a,b).
		JpCommandRunning("jp.brisarex.jsu.setJavaScriptUnit((jp.brisarex.UnitBaseImpl)jp.brisarex,'function add(a,b){print(a+b)}','calc11');");
		UnitBaseImpl first = unit("jp.brisarex.calc11");
		assertNotNull(first);
		load("function sub(a,b){print(a-b)}", "calc11");
		assertNotSame(first, unit("jp.brisarex.calc11"));
		assertEquals(List.of("sub(a,b)"), ((JavaScriptUnit) unit("jp.brisarex.calc11")).getFunctionList());

		// A script that throws, and a parent path with no unit, are each refused with an error and
		// leave no unit behind.
		assertTrue(Logged.errors(() -> load("throw 1", "broken")).contains("[E]"));
		assertNull(unit("jp.brisarex.broken"));
		assertTrue(Logged.errors(() -> JpCommandRunning("jp.brisarex.jsu.setJavaScriptUnit('jp.nosuch','var a = 1','orphan');")).contains("[E]"));
		assertNull(unit("jp.nosuch.orphan"));
	}

	@Test
	void commandCallsTheScriptFunction() {
		load("function add(a,b){print(a+b)}", "calc12");
		JpCommandRunning("jp.brisarex.calc12.add(1,2);");
		assertEquals("3", printed.toString().trim());
	}

	@Test
	void pathAloneEvaluatesTheLastScriptAgain() {
		load("print(\"run\")", "again");
		JpCommandRunning("jp.brisarex.again;");
		// The path alone runs the unit's last script once more, so "run" is printed twice: once at
		// load and once here.
		assertEquals("run\nrun", printed.toString().trim());
	}

	@Test
	void scriptsRunJpCommandsAndSeeUnits() {
		load("function put(k, v){ jp.brisarex.setString(k, v); } function same(){ var s = jp.getUnit(\"brisarex\") === parent; jp.brisarex.setString(\"same\", s); } function dot(){ jp.brisarex.setString(\"dot\", \"a.b\"); }", "ops");
		JpCommandRunning("jp.brisarex.ops.put('k14','v14');");
		assertEquals("v14", JpCommandRunning("jp.brisarex.getString('k14');"));
		// The value holds a single quote inside its quotes and must reach the script whole.
		JpCommandRunning("jp.brisarex.ops.put('k14','O'Brien');");
		assertEquals("O'Brien", JpCommandRunning("jp.brisarex.getString('k14');"));
		JpCommandRunning("jp.brisarex.ops.dot();");
		assertEquals("a.b", JpCommandRunning("jp.brisarex.getString('dot');"));
		// same compares the script's parent with the unit that jp.getUnit gives for brisarex; the
		// comparison's result is read back as the text "true".
		JpCommandRunning("jp.brisarex.ops.same();");
		assertEquals("true", JpCommandRunning("jp.brisarex.getString('same');"));
	}

	@Test
	void defaultFunctionsAreCallableFromEveryScript() {
		// setString is called without any jp path, and the test expects it to act on the parent
		// unit, jp.brisarex.
		load("function paint(){ setString(\"shade15\", \"green\"); }", "painter");
		JpCommandRunning("jp.brisarex.painter.paint();");
		assertEquals("green", JpCommandRunning("jp.brisarex.getString('shade15');"));
	}

	@Test
	void placedUnitListsItsFunctionSignatures() {
		load("function add(a,b){print(a+b)}", "calc17");
		// Placing the unit records each function as a full command line under its information
		// entry INFO_JS_FUNCTION.
		assertEquals(List.of("jp.brisarex.calc17.add(a,b);"), JpDetailBean.getUnitInformation(unit("jp.brisarex.calc17")).get("INFO_JS_FUNCTION"));
	}
}
