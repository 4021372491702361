package jp.brisarex;

import java.util.HashMap;

import jp.brisarex.info.UnitInformation;
import jp.brisarex.jpcommand.JpCommand;
import jp.brisarex.jpcommand.ParsingException;

/**
 * The unit tree: each unit by its path, such as "jp.brisarex.jsu". common builds it on first use.
 */
public class JpDetailBean {
	private static JpDetailBean instance;
	final HashMap<String, UnitBaseImpl> units = new HashMap<String, UnitBaseImpl>();

	public static synchronized JpDetailBean getInstance() {
		if (instance == null) {
			instance = new JpDetailBean();
			common.getInstance();
		}
		return instance;
	}

	public static String getrootunit() {
		return "brisarex";
	}

	public static String getlocalunit() {
		return "brisarex";
	}

	public static UnitDetailBean getUnitDetail(UnitBaseImpl unit) {
		return unit.unitDetail;
	}

	public static UnitInformation getUnitInformation(UnitBaseImpl unit) {
		return unit.unitInformation;
	}

	/** Parses and runs a command and gives its result; a command that does not parse gives null. */
	public static Object JpCommandRunning(String command) {
		try {
			JpCommand jpCommand = new JpCommand(command);
			jpCommand.run();
			return jpCommand.getResult();
		} catch (ParsingException e) {
			LogPrint.setLogPrint("JpDetailBean", e.getMessage(), "E");
			return null;
		}
	}

	/** The unit at exactly that path, or the target of a proxy there; null when none. */
	public UnitBaseImpl getUnit(String path) {
		UnitBaseImpl unit = units.get(path);
		if (unit instanceof ProxyUnit) {
			unit = units.get(((ProxyUnit) unit).getUnitInformation().getTreePath());
		}
		return unit;
	}

	/** The deepest unit along the path; "jp.localunit" is the local unit. */
	public UnitBaseImpl searchUnit(String path) {
		String[] names = path.replaceFirst("^jp\\.localunit", "jp." + getlocalunit()).split("\\.");
		UnitBaseImpl found = null;
		String unitPath = names[0];
		for (int i = 1; i < names.length && units.containsKey(unitPath + "." + names[i]); i++) {
			unitPath = unitPath + "." + names[i];
			found = units.get(unitPath);
		}
		return found;
	}
}
