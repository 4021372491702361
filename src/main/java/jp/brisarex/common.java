package jp.brisarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.brisarex.js.JsuFactory;

/**
 * The root unit at "jp.brisarex". It builds the tree the program starts with, and ends the program
 * when "SystemExit" is set on it.
 */
public class common extends UnitBaseCtrl {
	private static common instance;

	public static synchronized common getInstance() {
		if (instance == null) {
			instance = new common();
			JpDetailBean.getUnitDetail(instance).setString("MyJpPath", JpDetailBean.getrootunit());
			JpDetailBean.getUnitDetail(instance).setValue("SystemExit.UnitInterfaceListener", true);
			JpDetailBean tree = JpDetailBean.getInstance();
			tree.units.put("jp." + JpDetailBean.getrootunit(), instance);
			tree.units.put("jp.common", new ProxyUnit("jp.common", "jp." + JpDetailBean.getrootunit()));
			instance.setUnit(instance, new JsuFactory(), "jsu");
		}
		return instance;
	}

	/** Places unit at "jp.<super's MyJpPath>.<name>". */
	public void setUnit(UnitBaseImpl superUnit, UnitBaseImpl unit, String name) {
		String path = JpDetailBean.getUnitDetail(superUnit).getString("MyJpPath") + "." + name;
		JpDetailBean.getUnitDetail(unit).setString("MyJpPath", path);
		JpDetailBean.getInstance().units.put("jp." + path, unit);
	}

	/** Removes the unit at path and those below it. */
	public void doUnitKill(String path) {
		JpDetailBean.getInstance().units.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "."));
	}

	@Override
	public void doAction() {
	}

	@Override
	public void UnitInterfaceListener(String tmpUnitNm) {
		if ("SystemExit".equals(tmpUnitNm)) System.exit(0);
	}

	/** Runs the JP commands on standard input, one a line, and prints each result that is not null. */
	public static void main(String[] args) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null) {
			Object result = JpDetailBean.JpCommandRunning(line);
			if (result != null) System.out.println(result);
		}
	}
}
