/*
 * Builds script-backed units and attaches them under a parent unit. setLoadUnit reads a file; the
 * overload that takes a parent path resolves that path; the overload that takes a UnitBaseImpl
 * creates the JavaScriptUnit, evaluates the bundled default commands and then the given script,
 * names the unit and hands it to the registering overload. Registration replaces any unit already
 * at the same path, publishes the script's functions in the unit information and asks the
 * navigation tree to repaint. Failures in reading, lookup or evaluation are logged, not thrown.
 */
package jp.brisarex.js;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.common;
import jp.brisarex.info.UnitInfoData;
import jp.brisarex.info.UnitInformation;

/**
 * JavaScriptUnitをStr系から生成します
 * 
 */
public class JsuFactory extends UnitBaseCtrl {

	private static final long serialVersionUID = 6874699364247430461L;

	public JsuFactory() {
		// Records this factory's own descriptive strings in its unit detail.
		UnitDetailBean myUdb = JpDetailBean.getUnitDetail(this);
		myUdb.setString("UnitName", "jsuユニットファクトリー");
		myUdb.setString("version", "1.0.5");
		myUdb.setString("creator", "星野一郎");
		myUdb.setString("since", "2009.11.01");
	}

	@Override
	public void doAction() {
	}

	@Override
	public void UnitInterfaceListener(String tmpUnitNm) {
	}

	public void setLoadUnit(String strSuperUnit, String jsuSourcePath,
			String unitName) {

		// A missing path, a directory or a read error each give null and only an error log.
		String strJavaScript = readScript(jsuSourcePath);
		if (strJavaScript != null) {
			setJavaScriptUnit(strSuperUnit, strJavaScript, unitName);
		} else {
			LogPrint.setLogPrint("ファイルの読み取りに失敗しました。", "E");
		}
	}

	public void setJavaScriptUnit(String strSuperUnit, String javaScript,
			String unitName) {
		UnitBaseImpl unitSuper = JpDetailBean.getInstance()
				.getUnit(strSuperUnit);
		if (unitSuper != null) {
			setJavaScriptUnit(unitSuper, javaScript, unitName);
		} else {
			LogPrint.setLogPrint("親となるユニットが存在しません。", "E");
		}

	}

	public void setJavaScriptUnit(UnitBaseImpl unitSuper, String javaScript,
			String unitname) {

		try {
			JavaScriptUnit jsu = new JavaScriptUnit(unitSuper);

			// Default commands are evaluated first so their definitions exist before the user
			// script runs, and because each eval replaces the function list, only the user
			// script's functions are published.
			String defaultCode = getDefaltCommand();

			if (defaultCode != null) {
				LogPrint.setLogPrint("defalucode：" + defaultCode, "D");
				defaultCode = jsu.changeJpCommandLine(defaultCode);
				jsu.eval(defaultCode);
			}
			// The whole text goes through the single-line rewriter, which splits on ";" rather
			// than on newlines.
			javaScript = jsu.changeJpCommandLine(javaScript);
			jsu.eval(javaScript);

			UnitDetailBean udbJSU = JpDetailBean.getUnitDetail(jsu);

			udbJSU.setString("UnitName", "jsu_" + unitname);
			udbJSU.setString("ThisUnitName", unitname);
			setJavaScriptUnit(unitSuper, jsu, unitname);
		} catch (Exception e) {

			// Any exception from construction, rewriting or eval aborts creation and is logged
			// with its stack, one log line per frame.
			LogPrint.setLogPrint("スクリプトの読込に失敗しました：" + e.getClass().getName()
					+ "：" + e.getMessage(), "E");
			StackTraceElement[] stack = e.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				LogPrint.setLogPrint(e.getClass().getName(), stack[i]
						.toString(), "E");
			}
		}
	}

	/**
	 * デフォルトで登録するJPコマンド郡が織り込まれているjsuユニットファイルです
	 */
	protected String getDefaltCommand() {

		try {
			// jarを参照する場合
			common cmn = common.getInstance();
			// The resource name resolves relative to the package of common's class; a missing
			// resource gives null, which skips the default step.
			InputStream in = cmn.getClass().getResourceAsStream("defaltcommand.jsu");
			if (in == null) {
				return null;
			}
			StringBuffer buf = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String str;
			while ((str = reader.readLine()) != null) {
				buf.append(str);
				buf.append("\n");
			}
			reader.close();
			return buf.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public void setJavaScriptUnit(UnitBaseImpl unitSuper,
			JavaScriptUnit jsu, String unitname) {

		common cmn = (common) JpDetailBean.getInstance().getUnit("jp.brisarex");
		UnitDetailBean superUdb = JpDetailBean.getUnitDetail(unitSuper);

		// The path is the parent's MyJpPath plus the unit name, so parent path "brisarex.tools"
		// and name "calc" give jp.brisarex.tools.calc.
		String unitPath = "jp." + superUdb.getString("MyJpPath") + "."
				+ unitname;
		// Any unit already at that path is killed first, so loading the same name again replaces
		// it.
		if (JpDetailBean.getInstance().getUnit(unitPath) != null) {
			cmn.doUnitKill(unitPath);
		}
		cmn.setUnit(unitSuper, jsu, unitname);

		UnitInformation info = JpDetailBean.getUnitInformation(jsu);
		// The Java method listing is replaced by one entry per script function, each written as a
		// command path ending in ";".
		info.remove("INFO_METHOD");

		UnitInfoData infoData = new UnitInfoData("INFO_JS_FUNCTION");
		infoData.setTitle(info.getTitle("INFO_JS_FUNCTION"));

		for (String function : jsu.getFunctionList()) {
			String strFunctionPath = unitPath + "." + function + ";";
			infoData.add(strFunctionPath);
		}
		info.setUnitInfoData(infoData);

		JpCommandRunning("jp.brisarex.navigate.setTreeRepaint();");

	}

	protected String readScript(String strFile) {

		File file = new File(strFile);
		if (file.isFile()) {
			return readScript(file);
		} else {
			return null;
		}

	}

	protected String readScript(File file) {

		StringBuffer stbScript = new StringBuffer();
		try {
			// FileReader uses the platform default charset, and each line is re-joined with "\n"
			// whatever the file's own line endings are.
			BufferedReader br = new BufferedReader(new FileReader(file));
			String strLine;

			while ((strLine = br.readLine()) != null) {
				stbScript.append(strLine + "\n");
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return stbScript.toString();

	}

}
