/*
 * Runs JavaScript inside a unit: the engine binds this object as "jp" and the parent unit as
 * "parent", so scripts can call back into it. Before evaluation, changeJpCommand or
 * changeJpCommandLine rewrites statements of the form "jp.<path>.<method>(...)" into
 * jp.doJpCommand calls. At run time doJpCommand rebuilds the command text and passes it to
 * JpDetailBean.JpCommandRunning. eval runs a script, then records it and the function signatures
 * found in it, and doAction replays the recorded script. invoke calls the function named by
 * setInvokeFunction with the stored arguments.
 */
package jp.brisarex.js;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitBaseImpl;

public class JavaScriptUnit extends UnitBaseCtrl {
	/**
	 * Name of the script function that invoke calls; while it is null, invoke only stores its
	 * arguments.
	 */
	private String invokeFunction = null;

	private Object[] args;
	private Class[] argTypes;

	/**
	 * Changed only by a successful eval and replayed by doAction.
	 */
	private String lastEvalScript = "";
	public JpDetailBean system;
	ScriptEngineManager manager;
	ScriptEngine engine;
	/**
	 * Signatures such as "add(a, b)" from the last successfully evaluated script, returned by
	 * getFunctionList().
	 */
	List<String> lstFunc = new ArrayList<String>();
	Bindings bindings;

	@Override
	public void UnitInterfaceListener(String tmpUnitNm) {
	}

	@Override
	public void doAction() {
		try {
			// Failures are logged at level E and not rethrown.
			eval(lastEvalScript);
		} catch (ScriptException e) {
			LogPrint.setLogPrint("スクリプトの実行に失敗しました："
					+ e.getClass().getName() + "：" + e.getMessage(), "E");
		}
	}

	public JavaScriptUnit(UnitBaseImpl unitSuper) {
		system = JpDetailBean.getInstance();
		manager = new ScriptEngineManager();
		engine = manager.getEngineByName("js");
		// Engine-scope bindings are shared by every script this engine evaluates, so "jp" and
		// "parent" stay visible to later eval calls.
		bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);

		bindings.put("jp" // エンジンの変数名(スクリプトから参照できる)
				, this // その変数に割り当てるJavaのインスタンス
		);

		setParent(unitSuper);

	}

	public void setParent(UnitBaseImpl unitSuper) {

		// A null parent leaves the "parent" binding as it was.
		if (unitSuper == null)
			return;
		bindings.put("parent" // エンジンの変数名(スクリプトから参照できる)
				, unitSuper // その変数に割り当てるJavaのインスタンス
		);

	}

	/**
	 * Rewrites each newline-separated line on its own, so a jp. call that spans lines is not
	 * recognised as one; every output line, the last included, ends with a newline.
	 */
	public String changeJpCommand(String script) {

		StringBuffer stbScript = new StringBuffer();

		String[] strLines = script.split("\n");
		for (String commandLine : strLines) {
			stbScript.append(changeJpCommandLine(commandLine) + "\n");
		}

		return stbScript.toString();
	}

	public String changeJpCommandLine(String line) {

		int iJpCom = line.indexOf("jp.");

		if (iJpCom >= 0) {

			// For jp.common.setString('a','b'); the split gives one statement, iJpFirst is 3 and
			// the last dot before "(" is at 9, so unitPath is "common" and the output is
			// jp.doJpCommand('jp.common.setString','"a"' + ',' + '"b"');. Because before keeps the
			// "jp." prefix, the call reaches this object through the "jp" binding.
			String[] jpArgs = line.split(";");
			StringBuffer stbJp = new StringBuffer();

			int count = 1;
			for (String statement : jpArgs) {

				// Statements calling getUnit, in any letter case, are not rewritten, so they still
				// return the unit object itself.
				if (statement.toLowerCase().indexOf("jp.getunit") < 0) {
					String chkCommand = statement.replaceAll(" ", "");
					int iJpFirst = statement.indexOf("jp.") + 3;
					int iJpParen = statement.indexOf("(", iJpFirst);
					int iJpLast = statement.lastIndexOf(".", iJpParen < 0 ? statement.length() : iJpParen);

					int iSinglechk = chkCommand.indexOf("'jp.");
					int iSlashchk = chkCommand.indexOf("/jp.");

					// A statement is left as is when "jp." follows a quote or slash (checked with
					// spaces removed), or when no dot follows the "jp." prefix before the call's "(".
					// For example, "jp.run" has its last dot at 2, below iJpFirst 3.
					if (iJpFirst >= 3 && iJpLast >= 0 && iJpLast >= iJpFirst
							&& iSinglechk < 0 && iSlashchk < 0) {

						String before = statement.substring(0, iJpFirst);
						String unitPath = statement.substring(iJpFirst,
								iJpLast);
						String after = statement.substring(iJpLast);
						String arg = "''";
						String commandPath = "jp." + unitPath;
						int indexBefore = after.indexOf("(");
						int indexAfter = after.indexOf(")");

						if (indexBefore >= 0) {

							// An unclosed argument list takes the rest of the statement as its
							// arguments.
							if (indexAfter < 0)
								indexAfter = after.length();
							commandPath = commandPath
									+ after.substring(0, indexBefore);
							String tmparg = after.substring(indexBefore + 1,
									indexAfter);
							String[] tmpArgs = tmparg.split(",");
							arg = "";
							int intArgCount = 0;
							for (String tmpPara : tmpArgs) {
								if (intArgCount > 0) {
									arg = arg + " + ',' + ";
								}
								// Quoted arguments become string literals holding double quotes,
								// while unquoted ones such as variables or numbers stay
								// expressions, so the script evaluates them and joins everything
								// with commas at run time.
								tmpPara = tmpPara.replaceAll("'", "\"");
								if (tmpPara.indexOf("\"") >= 0) {
									tmpPara = "'" + tmpPara + "'";
								}
								arg = arg + tmpPara;
								intArgCount++;
							}

							// Empty parentheses give an empty arg, so the path keeps "()" itself
							// and null is passed: jp.common.run() becomes
							// jp.doJpCommand('jp.common.run()',null);.
							if (arg.length() == 0) {
								commandPath = commandPath + "()";
								arg = "null";
							}
						}
						String jsJpCommand = before + "doJpCommand(" + "'"
								+ commandPath + "'" + "," + arg + ");";
						LogPrint.setLogPrint("jsJpCommand:" + jsJpCommand, "D");
						stbJp.append(jsJpCommand);
					} else {
						stbJp.append(statement);
					}
				} else {
					stbJp.append(statement);
				}

				// String.split drops trailing empty pieces, so the final ";" is put back only when
				// the original line ended with one, while ";" is always restored between pieces.
				if (jpArgs.length == count) {
					if (line.length() == line.lastIndexOf(";") + 1)
						stbJp.append(";");

				} else {
					stbJp.append(";");
				}
				count++;
			}
			return stbJp.toString();
		}
		return line;
	}

	public Object doJpCommand(String commandPath, String args) {
		LogPrint.setLogPrint("commandPath:" + commandPath, "D");
		LogPrint.setLogPrint("args\t\t:" + args, "D");

		if (commandPath == null)
			return null;

		String jpCommand = commandPath;

		// Continuing the example, the args "a","b" become 'a','b' and the command is
		// jp.common.setString('a','b');, while null or empty args add no parentheses.
		if (args != null && args.length() > 0) {
			args = args.replaceAll("\"", "'");
			String[] tmpArgs = args.split(",");
			int intArgCount = 0;
			jpCommand = jpCommand + "(";
			for (String tmpPara : tmpArgs) {
				if (intArgCount > 0)
					jpCommand = jpCommand + ",";

				// Pieces that do not start with a quote stay bare only when numeric; the rest are quoted.
				if (!tmpPara.trim().startsWith("'")) {

					// For the args 1,abc the result is (1,'abc').
					if (!isNumeric(tmpPara)) {
						jpCommand = jpCommand + "'" + tmpPara + "'";
					} else {
						jpCommand = jpCommand + tmpPara;
					}

				} else {
					jpCommand = jpCommand + tmpPara;
				}
				intArgCount++;
			}
			jpCommand = jpCommand + ")";

		}
		jpCommand = jpCommand + ";";

		// Whatever the command runner returns becomes the value of the rewritten call in the
		// script.
		return JpDetailBean.JpCommandRunning(jpCommand);
	}

	/**
	 * Accepts anything Double.parseDouble parses, which includes forms such as "1e3" and "NaN".
	 */
	private boolean isNumeric(String value) {
		try {
			// 変換可否のチェックのため、変換結果は使用していない
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean invokeFunction(String function, Object... args)
			throws Exception {
		// The function must already be defined by an earlier eval on this engine; engine failures
		// propagate, and otherwise the result is true.
		Invocable invocable = (Invocable) engine;
		invocable.invokeFunction(function, args);
		return true;
	}

	public boolean eval(String script) throws ScriptException {

		// The function list and lastEvalScript change only after eval succeeds; a throwing script
		// leaves both as they were.
		engine.eval(script);

		lstFunc = getFunctionList(script);

		lastEvalScript = script;

		return true;
	}

	/**
	 * Scans text split on "function". Each entry runs up to the first ")", so "function add(a, b)
	 * {" gives "add(a, b)". Any occurrence of the word followed by "(" and ")" counts, not only declarations.
	 */
	private List<String> getFunctionList(String strScript) {
		List<String> lstFunction = new ArrayList<String>();
		HashMap<String, String> chkMap = new HashMap<String, String>();
		String[] argsFunction = strScript.split("function");
		if (argsFunction.length > 1) {
			for (int intFunction = 1; intFunction < argsFunction.length; intFunction++) {
				String strTarget = argsFunction[intFunction];

				if (strTarget.indexOf(")") > 0 && strTarget.indexOf("(") >= 0) {

					if (strTarget.length() > 0) {
						if (strTarget.length() >= strTarget.indexOf(")") + 1) {

							// Entries are keyed by the text before "(", so a later definition with
							// the same name replaces the earlier entry and moves to the end of the
							// list.
							String strFunctionName = strTarget.substring(0,
									strTarget.indexOf(")") + 1).trim();

							String strChkName = strTarget.substring(0,
									strTarget.indexOf("(")).trim();
							String checkFunction = chkMap.get(strChkName);

							if (checkFunction != null) {

								lstFunction.remove(checkFunction);
								chkMap.remove(checkFunction);

							}

							chkMap.put(strChkName, strFunctionName);

							lstFunction.add(strFunctionName);
						}
					}
				}
			}
		}
		return lstFunction;

	}

	public List<String> getFunctionList() {

		return lstFunc;
	}

	/**
	 * getUnitと同等
	 * 
	 * @param strUnitPath
	 */
	public UnitBaseImpl getunit(String strUnitPath) {

		return getUnit(strUnitPath);
	}

	/**
	 * system.getUnitを呼び出します。
	 * 
	 * @param strUnitPath
	 */
	public UnitBaseImpl getUnit(String strUnitPath) {

		if (strUnitPath != null) {
			// The check looks for "jp." anywhere, so "common" becomes "jp.brisarex".
			if (strUnitPath.indexOf("jp.") < 0)
				strUnitPath = "jp." + strUnitPath;
		}
		return system.getUnit(strUnitPath);
	}

	public Object invoke(Object[] tmpArg) throws Exception {
		// The arguments are stored even when no function is configured, and the result is always
		// null.
		args = tmpArg;
		if (invokeFunction != null)
			invokeFunction(invokeFunction, args);
		return null;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public Class[] getArgTypes() {
		return argTypes;
	}

	public void setArgTypes(Class[] argTypes) {
		this.argTypes = argTypes;
	}

	public String getInvokeFunction() {
		return invokeFunction;
	}

	public void setInvokeFunction(String invokeFunction) {
		this.invokeFunction = invokeFunction;
	}

	/**
	 * SystemExitを呼び出します.
	 * 
	 */
	public void exit() {
		// Asks the command runner to set the string SystemExit on the common unit.
		JpDetailBean.JpCommandRunning("jp.brisarex.setString('SystemExit','common');");
	}
}
