/*
 * Tests command parsing and dispatch through JpDetailBean.JpCommandRunning, using a Probe unit
 * placed at jp.brisarex.probe and the root unit. Probe records the arguments its take method got,
 * counts doAction calls and keeps the key its listener last heard. Units and properties live in
 * the shared singleton tree, so each test uses its own keys. Bad commands are checked by capturing
 * the "[E]" lines LogPrint writes.
 */
package jp.brisarex.jpcommand;

import static jp.brisarex.JpDetailBean.JpCommandRunning;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisarex.Logged;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.common;

class JpCommandTest {

	public static class Probe extends UnitBaseImpl {
		Object[] taken;
		int actions;
		String heard;

		/**
		 * Has one parameter for each argument form the parser must convert: a quoted string
		 * holding a comma, an int, suffixed long, short and byte, a &x; char, a float, a double, a
		 * boolean, a path, a cast path and a cast null. The path is read here through
		 * getDataObject.
		 */
		public void take(String s, int i, long l, short sh, byte b, char c, float f, double d, boolean t, JpPath path, UnitBaseImpl unit, String none) {
			taken = new Object[] { s, i, l, sh, b, c, f, d, t, path.getDataObject(), unit, none };
		}

		@Override
		public void doAction() {
			actions++;
		}

		@Override
		public void UnitInterfaceListener(String tmpUnitNm) {
			heard = tmpUnitNm;
		}
	}

	static final Probe probe = new Probe();

	@BeforeAll
	static void placeProbe() {
		// The root's MyJpPath is "brisarex", so the probe's path becomes jp.brisarex.probe.
		common.getInstance().setUnit(common.getInstance(), probe, "probe");
	}

	@Test
	void typedArgumentsReachThePublicMethod() {
		JpCommandRunning("jp.brisarex.probe.take('a,b',7,5L,5S,5B,&x;,1.5F,2.5,true,jp.brisarex,(jp.brisarex.UnitBaseImpl)jp.brisarex,(java.lang.String)null);");
		assertArrayEquals(new Object[] { "a,b", 7, 5L, (short) 5, (byte) 5, 'x', 1.5F, 2.5, true, common.getInstance(), common.getInstance(), null }, probe.taken);
	}

	@Test
	void pathAloneRunsDoAction() {
		int before = probe.actions;
		JpCommandRunning("jp.brisarex.probe;");
		assertEquals(before + 1, probe.actions);
	}

	@Test
	void propertySetIsReadBack() {
		JpCommandRunning("jp.brisarex.setString('color','red');");
		assertEquals("red", JpCommandRunning("jp.brisarex.getString('color');"));
	}

	@Test
	void chainedCommandStoresTheRestUnderTheKey() {
		// The path runs past the last unit, so the rest of the text, "hello;" with its semicolon,
		// is stored under the first name after the unit.
		JpCommandRunning("jp.brisarex.note.hello;");
		assertEquals("hello;", JpCommandRunning("jp.brisarex.getString('note');"));
		// a cast path argument reads what was stored there
		JpCommandRunning("jp.brisarex.setString('copy',(java.lang.String)jp.brisarex.note);");
		assertEquals("hello;", JpCommandRunning("jp.brisarex.getString('copy');"));
	}

	@Test
	void rootunitLocalunitAndProxyReachTheRoot() {
		// rootunit, localunit and the jp.common proxy all reach the same root unit, so a value set
		// through one is read through the others.
		JpCommandRunning("jp.rootunit.setString('where','root');");
		assertEquals("root", JpCommandRunning("jp.localunit.getString('where');"));
		assertEquals("root", JpCommandRunning("jp.common.getString('where');"));
		JpCommandRunning("jp.localunit.spot.here;");
		assertEquals("here;", JpCommandRunning("jp.brisarex.getString('spot');"));
	}

	@Test
	void closedUnitTakesOnlySetClosedMode() {
		JpCommandRunning("jp.brisarex.probe.setString('door','open');");
		JpCommandRunning("jp.brisarex.probe.setClosedMode(true);");
		// While the unit is closed, the read is refused: it returns null and logs an error line.
		assertTrue(Logged.errors(() -> assertNull(JpCommandRunning("jp.brisarex.probe.getString('door');"))).contains("[E]"));
		JpCommandRunning("jp.brisarex.probe.setClosedMode(false);");
		assertEquals("open", JpCommandRunning("jp.brisarex.probe.getString('door');"));
		// a system command without arguments has no key to listen or reply under
		assertEquals(false, JpCommandRunning("jp.brisarex.probe.isClosedMode();"));
	}

	@Test
	void listenerRunsAndValueIsRepliedToTheOtherUnit() {
		// After the listener flag and the reply target are set, setting color must call the
		// probe's listener with "color" and copy "blue" to jsu.
		JpCommandRunning("jp.brisarex.probe.setString('color.UnitInterfaceListener','true');");
		JpCommandRunning("jp.brisarex.probe.setReply('color','jp.brisarex.jsu');");
		JpCommandRunning("jp.brisarex.probe.setString('color','blue');");
		assertEquals("color", probe.heard);
		assertEquals("blue", JpCommandRunning("jp.brisarex.jsu.getString('color');"));

		JpCommandRunning("jp.brisarex.probe.setString('shade.UnitInterfaceListener','true');");
		JpCommandRunning("jp.brisarex.probe.setReply('shade','jp.brisarex.jsu','tint');");
		JpCommandRunning("jp.brisarex.probe.setReply('shade','jp.brisarex');");
		JpCommandRunning("jp.brisarex.probe.setString('shade','dark');");
		assertEquals("dark", JpCommandRunning("jp.brisarex.jsu.getString('tint');"));
		// a key given for one target is not used for the next
		assertEquals("dark", JpCommandRunning("jp.brisarex.getString('shade');"));
	}

	@Test
	void badCommandsAreLoggedAndTheNextOneRuns() {
		// There is one bad command of each kind: no jp path, an unknown unit, arguments that do
		// not parse, and an unknown method. Each must return null and log itself.
		for (String command : new String[] { "hello", "jp.nosuch.run();", "jp.brisarex.getString(x y);", "jp.brisarex.nosuch();" }) {
			String log = Logged.errors(() -> assertNull(JpCommandRunning(command)));
			assertTrue(log.contains("[E]") && log.contains(command), log);
		}
		JpCommandRunning("jp.brisarex.setString('after','ok');");
		assertEquals("ok", JpCommandRunning("jp.brisarex.getString('after');"));
	}

	@Test
	void badArgumentsAreRefused() {
		// Each argument is malformed or cannot become a String, so setString must not run and the
		// key must stay unset.
		for (String argument : new String[] { "'a,b", "(java.lang.String)jp.brisarex", "(java.lang.String)jp.nosuch", "(no.such.Type)null" }) {
			String command = "jp.brisarex.setString('refused'," + argument + ");";
			assertTrue(Logged.errors(() -> JpCommandRunning(command)).contains("[E]"), command);
		}
		assertNull(JpCommandRunning("jp.brisarex.getString('refused');"));
	}
}
