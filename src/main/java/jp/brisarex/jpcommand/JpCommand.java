/*
 * Parses a text command of the form "jp.path.method(args);" or "jp.path;" into a target unit, a
 * reflective Method and typed arguments, then runs it and can send reply commands to other units.
 * All parsing happens in the constructor through JpCommandRun, which fills the unit, method, args,
 * argTypes and blnSystemCommand fields that run(), invokeCommand, invokeReply and
 * invokeUnitInterface read later. A ProxyUnit target makes the command text be rewritten and
 * parsed again from the start. A JavaScriptUnit target skips reflection, and its function name and
 * arguments are handed to the unit instead. Callers construct the command, call run(), then read
 * getResult().
 */
package jp.brisarex.jpcommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.ProxyUnit;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.info.UnitInformation;
import jp.brisarex.js.JavaScriptUnit;

/**
 * JPPathに指定されたコマンドをさす<br>
 * 指定されたコマンドを分解して、メソッドの実行を可能とする。
 * 
 */
public class JpCommand {
	private UnitBaseImpl unit; // 命令をだすunitオブジェクト
	private String strJpCommand; // 実行待ちのコマンド
	/**
	 * Looked up on UnitDetailBean for system commands or on the unit's class otherwise; it stays
	 * null for JavaScriptUnit targets.
	 */
	private Method method; // 命令からメソッドへの模写
	/**
	 * Kept parallel to argTypes: entry i of argTypes is the declared parameter type for entry i
	 * here, and both drive the exact-signature lookup in getMethod.
	 */
	private Object[] args; // 引数
	private Class[] argTypes; // 引数の型
	// システムコマンドが設定されているかどうかの判定。基本クラス以外の実行をサポートするためにフラグを立てる。
	private boolean blnSystemCommand;

	/**
	 * When false, debug and warning logs are skipped, but the error logs in parseArgument and
	 * invokeCommand are still written.
	 */
	private boolean blnLogPrint;
	/**
	 * Method name used when the command has no parentheses; invokeCommand compares a
	 * JavaScriptUnit's function name with it to choose doAction.
	 */
	public final String ACTION = "doAction";
	/**
	 * Return value of the last run(); it stays null before run(), for void methods, and when
	 * invocation failed and was only logged.
	 */
	private Object result = null;

	/**
	 * コンストラクタ。
	 * 
	 * @param command
	 *            　実行コマンド
	 * @throws ParsingException
	 *             解析に失敗した場合
	 */
	public JpCommand(String command) throws ParsingException {
		// Delegates with logging switched on.
		this(command, true);
	}

	/**
	 * コンストラクタ。
	 * 
	 * @param command
	 *            　実行コマンド
	 * @param log
	 *            ログメッセージを出すかを設定できる。
	 * @throws ParsingException
	 *             解析に失敗した場合
	 */
	protected JpCommand(String command, boolean log) throws ParsingException {
		JpCommandRun(command, log);
	}

	/**
	 * 連鎖コマンドにも対応する必要があるため独立
	 * 
	 * @param command
	 * @param log
	 * @throws ParsingException
	 */
	@SuppressWarnings("unchecked")
	protected void JpCommandRun(String command, boolean log) throws ParsingException {
		// The fields are overwritten on each call, so the recursive ProxyUnit call replaces
		// whatever the outer call had set.
		strJpCommand = command;
		blnLogPrint = log;

		// ログ出力
		String strPath = null; // 対象のIDパス
		String strMethod = null; // 対象のメソッド名
		String strArgs = null; // 対象のメソッドの引数文字列(カンマ区切りに分解されるだけの文字列)
		if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "コマンドの解析および生成を開始します。", "D");
		if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "コマンド = " + strJpCommand, "D");

		// 文字列としてコマンドが設定されていなければならない。
		try {
			// ＜コマンド例＞
			// jp.testUnit0;
			// jp.testUnit0.echo('PongString');
			// jp.testUnit0.echo('PingString');
			// jp.testUnit0.testUnit1.echo('PingString');

			// 文字列として認識させ、開始がjp.unitnameにする
			if (!strJpCommand.startsWith("jp.")) {
				throw new ParsingException(strJpCommand, "コマンドの書式が正しくありません。");
			}
		} catch (Exception e) {
			// A null command throws NullPointerException from startsWith and a missing "jp."
			// prefix throws at the line above; both land here and reach the caller wrapped in this
			// ParsingException.
			throw new ParsingException(strJpCommand, "コマンドに内容が含まれていません。", e);
		}

		// rootunitは名前を入れ替える
		if (strJpCommand.startsWith("jp.rootunit")) {
			// For example "jp.rootunit.echo('a');" has its first "jp.rootunit" replaced by "jp."
			// plus the name returned by JpDetailBean.getrootunit().
			strJpCommand = strJpCommand.replaceFirst("jp.rootunit", "jp." + JpDetailBean.getrootunit());
		}

		// str IDパス
		if (strJpCommand.indexOf('(') != -1) {
			// ＜paerse//jp.●●(args)＞
			// 実行したいunitのIDのMapにpathを指定した場合
			strPath = strJpCommand.substring(0, strJpCommand.indexOf('('));
			// Trace for "jp.testUnit0.testUnit1.echo('PingString');": the text before the first
			// '(' is "jp.testUnit0.testUnit1.echo", cutting at its last '.' gives the path
			// "jp.testUnit0.testUnit1", and the method becomes "echo".
			strPath = strPath.substring(0, strPath.lastIndexOf('.'));

			// method名を取得
			strMethod = strJpCommand.substring(strPath.length() + 1, strJpCommand.indexOf('('));

			// 引数を取得
			if (strJpCommand.lastIndexOf(')') < strJpCommand.indexOf('(')) throw new ParsingException(strJpCommand, "コマンドの書式が正しくありません。");
			// Arguments run from the first '(' to the last ')', so nested parentheses stay inside
			// strArgs; if no ')' follows the '(' the check above has already thrown.
			strArgs = strJpCommand.substring(strJpCommand.indexOf('(') + 1, strJpCommand.lastIndexOf(')'));
		} else {
			// ＜paerse//jp.●●;＞
			// 実行したいunitのIDのMapにpathがない場合

			// path名を取得
			strPath = strJpCommand.replaceFirst(";", ""); // 末尾の「;」パージ
			strMethod = ACTION; // 引数指定なしのメソッド
			strArgs = "";
		}

		// unit検索
		unit = JpDetailBean.getInstance().searchUnit(strPath);
		if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "pathStr = " + strPath, "D");
		if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "unit = " + unit, "D");

		// 存在しないunitだった場合は実行例外
		if (unit instanceof ProxyUnit) { // ProxyUnitの場合はパスを置き換えて再解析する
			ProxyUnit proxy = (ProxyUnit) unit;
			UnitInformation info = proxy.getUnitInformation();
			String strRun = strJpCommand;
			if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "ProxyUnit 変更前パス = " + info.getProxyPath(), "D");
			if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "ProxyUnit 変更後パス = " + info.getTreePath(), "D");
			// The proxy path is swapped for the tree path and the whole parse restarts on the new
			// text; the return below keeps this call from touching the fields the inner call set.
			strRun = strJpCommand.replaceAll(info.getProxyPath(), info.getTreePath());
			if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "ProxyUnit コマンド = " + strRun, "D");
			// ↓再帰
			this.JpCommandRun(strRun, blnLogPrint);
			return;
		} else if (unit == null) {
			// No unit is registered for the path.
			throw new ParsingException(strJpCommand, "対象のユニットが見つかりません。");
		}

		// 自閉モードの時、Unitへのコマンドはできない。Unitの自閉モードを有効／無効に切り替えるメソッドのみ有効。
		UnitDetailBean udb = JpDetailBean.getUnitDetail(unit);
		// Applies to reflective and JavaScriptUnit targets alike: while closed mode is on, only
		// setClosedMode is accepted.
		if (udb.isClosedMode() && !strMethod.equals("setClosedMode")) {
			throw new ParsingException(strJpCommand, "ユニットが自閉症モードです。");
		}

		// 判定したIDパスに対してkey[Method]合致メソッドを取得
		if ((unit instanceof JavaScriptUnit)) {
			// 引数文字列分解
			parseArgument(strArgs);
			// 生成したJavaScriptUnitを設定
			JavaScriptUnit jsu = (JavaScriptUnit) unit;
			// 準備段階のJavaScriptUnitはここで処理する
			jsu.setInvokeFunction(strMethod);
			// No Method is resolved here, and blnSystemCommand stays false, so run() never sends a
			// reply for a script unit.
			jsu.setArgs(args);
			jsu.setArgTypes(argTypes);

		} else {
			// メタ的な処理も可能になるように、パターンマッチを導入
			if (this.isMethodRunnable(strPath) == false) {
				// プロパティからメソッドを実行できない場合

				// 引数文字列分解
				parseArgument(strArgs);
				// method初期化
				method = this.getMethod(strMethod);
			}
		}
		// A missing ';' only produces a warning, and only when logging is on; the command is still
		// accepted.
		if (blnLogPrint == true) {
			// 最後の文字列が；で閉じられていなかったら、Warning
			if (strJpCommand.endsWith(";") == false) LogPrint.setLogPrint("JpCommand :: 解析", "コマンドの終端には終端子としてセミコロンが必要です。", "W");
			LogPrint.setLogPrint("JpCommand :: 解析", "コマンドの解析および生成に成功しました。", "D");
		}
	}

	// メタ処理対応のためprivateに対処
	private boolean isMethodRunnable(String pathStr) throws ParsingException {
		// 対象のUnitのデリゲートと一致しない場合は、メソッド     jp.JpDetailBean.getUnitDetail(unit).key  の意味で扱う。
		UnitDetailBean udb = JpDetailBean.getUnitDetail(unit);
		if (blnLogPrint == true) {
			LogPrint.setLogPrint("JpCommand :: 解析", "ユニット = jp." + udb.getString("MyJpPath") + " ( " + udb.getString("UnitName") + " )", "D"); 
		}
		// Length of the unit's own path, used below to cut "jp." plus that path plus '.' off the
		// front of the command.
		int intLength = udb.getString("MyJpPath").length();
		if(pathStr.startsWith("jp.localunit")){
			pathStr = pathStr.replaceFirst("localunit", JpDetailBean.getlocalunit());
			// The command text still contains the literal "localunit", so the offset uses that
			// word's length rather than the substituted name's.
			intLength = "localunit".length();
		}
		// Equal paths mean an ordinary command and false is returned; otherwise the rest of the
		// command is treated as "name.key" data and written through UnitDetailBean.setString.
		if (!pathStr.equals("jp." + udb.getString("MyJpPath"))) {
			// メタ的な処理 (記述したパスが一致する場合は、通常の JpCommandなので処理できない)

			if (blnLogPrint) {
				LogPrint.setLogPrint("JpCommand :: 解析", "連鎖コマンドとして解析(" + unit + ")：", "D");
			}
			try {
				// method初期化
				argTypes = new Class[2];
				argTypes[0] = String.class; // unitname
				argTypes[1] = String.class; // key[method]
				method = UnitDetailBean.class.getMethod("setString", argTypes);

				// 引数初期化
				String dataStr = strJpCommand.substring(intLength + "jp.".length() + 1); // key[Method]部分の抜き出し
				args = new Object[2];
				args[0] = dataStr.substring(0, dataStr.indexOf('.')); // unitの名前部分の抜き出し
				args[1] = dataStr.substring(dataStr.indexOf('.') + 1); // key[Method]部分の抜き出し

				// Makes invokeCommand call setString on the UnitDetailBean, and because args has
				// two entries, run() goes on to the listener and reply steps.
				blnSystemCommand = true;
				return true; // 該当したので結果を返す

			} catch (Exception e) {
				throw new ParsingException(strJpCommand, "対象のメソッドが見つかりません。", e);
			}
		}
		return false;
	}

	// UnitDetailに定義されているメソッドないしは、UnitBaseに定義されているメソッドを取得
	private Method getMethod(String methodStr) throws ParsingException {
		if (this.blnLogPrint) {
			LogPrint.setLogPrint("JpCommand :: 解析", "メソッド = " + methodStr, "D");
		}
		// メソッド名が一致するものから取得していく
		Method resultMethod = null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < argTypes.length; i++) {
			if (i != 0) {
				buf.append(" , ");
			}
			buf.append(argTypes[i].getName());
		}
		try {
			// システムコマンドとして初期化
			resultMethod = UnitDetailBean.class.getMethod(methodStr, argTypes);
			if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "システムコマンドとして初期化しました。：" + resultMethod.getName(), "D");
			this.blnSystemCommand = true;
		} catch (NoSuchMethodException ne) {
			try {
				// 通常のコマンドとして初期化
				resultMethod = unit.getClass().getMethod(methodStr, argTypes);
				if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "通常のコマンドとして初期化しました。：" + resultMethod.getName(), "D");
				this.blnSystemCommand = false;

			} catch (Exception e) {
				throw new ParsingException(strJpCommand, "対象のメソッドが見つかりません。", e);
			}
		} catch (Exception e) {
			throw new ParsingException(strJpCommand, "対象のメソッドが見つかりません。", e);
		}
		return resultMethod;
	}

	/**
	 * Splits the argument text on commas, rejoins quoted strings that contained commas, and maps
	 * each token to a value and a parameter type using the literal rules below.
	 */
	private void parseArgument(String args) throws ParsingException {
		// 引数の略字仕様が鬼畜
		if (args.trim().length() == 0) {
			// 無引数だった場合、初期化して返す
			this.args = new Object[0];
			argTypes = new Class[0];
			return;
		}

		ArrayList<Object> lstArgsObj = new ArrayList<Object>(); // 引数
		ArrayList<Class> lstTypeClass = new ArrayList<Class>(); // 引数の型

		// 分割して処理
		String[] argTokens = args.split(","); // カンマで分割
		StringBuffer strBuf = null; // 文字列の中にカンマがある対策，一つの文字列だけでなく、全体が対象であるために処理に時間を食う。そのため，複数の引数が指定された場合も予測しておく。
		try {
			for (int i = 0; i < argTokens.length; i++) {
				// 文字列の中にカンマがあって「,」で分割されてしまったところを接続する
				if (strBuf != null) {
					// Trace of "'a,b', 3": the tokens are "'a", "b'" and " 3"; the first opens a
					// buffer holding "a,", the second closes it as the String "a,b", and the third
					// becomes int 3.
					if (argTokens[i].trim().endsWith("'")) {
						// 後ろにあるべきシングルクオーテーションがあったので結合処理終了
						strBuf.append(argTokens[i].substring(0, argTokens[i].lastIndexOf('\'')));

						if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] String型 " + strBuf.toString(), "D");
						lstArgsObj.add(strBuf.toString()); // 文字列
						lstTypeClass.add(java.lang.String.class);
						strBuf = null;

					} else {
						// 後ろがシングルクオーテーションになっていなかったので文字列は単数ではなさそう
						strBuf.append(argTokens[i]).append(',');
					}
					continue;
				}

				// 引数が文字列かそれ以外か判定
				if (argTokens[i].trim().startsWith("'")) {
					// 先頭がシングルクオーテーション（これがつかなければ、文字列にはなり得ない）
					// 引数は文字列
					if (argTokens[i].trim().endsWith("'") && argTokens[i].trim().length() > 1) {
						// 後ろもシングルクオーテーションで閉じている
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = String型 " + argTokens[i].substring(argTokens[i].indexOf('\'') + 1, argTokens[i].lastIndexOf('\'')), "D");

						lstArgsObj.add(argTokens[i].substring(argTokens[i].indexOf('\'') + 1, argTokens[i].lastIndexOf('\'')));
						lstTypeClass.add(java.lang.String.class);
					} else {
						// 先頭にシングルクオーテーションがあるが、末端に無い場合は、文字列の途中にカンマがあって分調されてしまったものとみなす。
						strBuf = new StringBuffer();
						strBuf.append(argTokens[i].substring(argTokens[i].indexOf('\'') + 1)).append(',');
					}
				} else {
					// 文字列以外の場合
					String token = argTokens[i].trim();
					String cast = null;

					// 型のキャスト指定が(Class)となっているかをチェックする
					if (token.matches("\\(.*\\).*")) {
						// For "(java.lang.String)null" the cast is "java.lang.String" and the
						// token becomes "null"; Class.forName needs the fully qualified name.
						cast = token.substring(1, token.indexOf(')'));
						token = token.substring(token.indexOf(')') + 1);
					}

					// 文字列型ではないので、他の形式で表現されていないか
					if (token.matches("[+-]?[0-9]+[Ll]")) { // ロング型
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = long型 " + token, "D");
						lstArgsObj.add(new Long(token.substring(0, token.length() - 1)));
						lstTypeClass.add(Long.TYPE);

					} else if (token.matches("[+-]?[0-9]+[Ss]")) { // ショート型
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = short型 " + token, "D");
						lstArgsObj.add(new Short(token.substring(0, token.length() - 1)));
						lstTypeClass.add(Short.TYPE);

					} else if (token.matches("[+-]?[0-9]+[Bb]")) { // バイト型
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = byte型 " + token, "D");
						lstArgsObj.add(new Byte(token.substring(0, token.length() - 1)));
						lstTypeClass.add(Byte.TYPE);

					} else if (token.matches("[+-]?[0-9]+[Ii]?")) { // イント型
						// LongかShortに認識させるには、L,S指定が必要である。
						// Intは省略可能であることに救済措置を設ける
						token = token.replaceAll("[Ii]", "");
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = int型 " + token, "D");
						// Text that matches the int pattern but exceeds the int range, such as
						// "3000000000", makes the Integer constructor throw NumberFormatException,
						// which is wrapped further down.
						lstArgsObj.add(new Integer(token));
						lstTypeClass.add(Integer.TYPE);

					} else if (token.trim().matches("&.;")) { // キャラクタ型
						// A char is written as "&x;", for example "&a;" gives 'a'.
						char chr = token.charAt(1);
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = char型 '" + chr +"'", "D");
						lstArgsObj.add(new Character(chr));
						lstTypeClass.add(Character.TYPE);

					} else if (token.matches("[+-]?[0-9.]+[Ff]")) { // フロート型
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = flort型 " + token, "D");
						// A float needs the F suffix, for example "1.5f"; "1.5" without a suffix
						// becomes a double.
						lstArgsObj.add(new Float(token.substring(0, token.length() - 1)));
						lstTypeClass.add(Float.TYPE);

					} else if (token.matches("[+-]?[0-9.]+[Dd]?")) { // ダブル型
						// FloatｈOrDoubleに認識させるには、F以外指定が必要である。
						// Doubbleは省略可能であることに救済措置を設ける
						token = token.replaceAll("[Dd]", "");
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = double型 " + token, "D");
						lstArgsObj.add(new Double(token));
						lstTypeClass.add(Double.TYPE);

					} else if (token.equals("true") || token.equals("false")) {
						// ブーリアン型
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = boolean型 " + token, "D");
						// Only lowercase true and false are accepted.
						lstArgsObj.add(new Boolean(token));
						lstTypeClass.add(Boolean.TYPE);

					} else if (JpPath.PATH_SYNTAX.matcher(token).matches() && cast != null) {
						// 別のUnitのオブジェクトを取得する(キャスト指定付き)
						Class cl = Class.forName(cast);
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = キャスト付きJpPath型(" + cl.getName() + ") " + token, "D");
						try {
							// With a cast, the object stored at the path is fetched now and
							// checked with isInstance; a null object is passed as null with the
							// cast type. The ClassCastException thrown above is wrapped by the
							// outer catch.
							Object obj = new JpPath(token).getDataObject();
							if (obj != null && cl.isInstance(obj) == false) throw new ClassCastException("パス( " + token + " )に格納されたオブジェクトは、指定された型( " + cl.getName() + " )にキャスト出来ません。");
							lstArgsObj.add(obj);
							lstTypeClass.add(cl);

						} catch (ParsingException e) {
							LogPrint.setLogPrint("JpCommand :: 解析", "キャスト付きJpPath型の引数(" + token + ")の解析に失敗しました。", "E");
							LogPrint.setLogPrint("JpCommand :: 解析", "ネットワーク越しのコマンド送信の場合、ユニットの構成や状態が異なるためエラーとなることがあります。", "W");
							throw e;
						}

					} else if (JpPath.PATH_SYNTAX.matcher(token).matches()) {
						// 別のUnitのオブジェクトを取得する
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = JpPath型 " + token, "D");
						try {
							// Without a cast, the JpPath itself is passed and the parameter type
							// is JpPath, so this branch must come after the cast branch.
							lstArgsObj.add(new JpPath(token));
							lstTypeClass.add(JpPath.class);

						} catch (ParsingException e) {
							LogPrint.setLogPrint("JpCommand :: 解析", "JpPath型の引数(" + token + ")の解析に失敗しました。", "E");
							LogPrint.setLogPrint("JpCommand :: 解析", "ネットワーク越しのコマンド送信の場合、ユニットの構成や状態が異なるためエラーとなることがあります。", "W");
							throw e;
						}

					} else if (token.trim().matches("(null|)") && cast != null) {
						// nullの指定
						// 型を(String) のように、指定しなければ、受け取り側で
						// 正しくキャストされない可能性がある。
						Class cl = Class.forName(cast);
						if (blnLogPrint) LogPrint.setLogPrint("JpCommand :: 解析", "引数[" + i + "] = " + cl.getName() + "型 null", "D");
						// "(null|)" matches both "null" and an empty token, so
						// "(java.lang.String)" alone also gives a null String; without a cast,
						// null falls through to the error below.
						lstArgsObj.add(null); // nullを格納
						lstTypeClass.add(cl); // 型を格納

					} else {
						throw new ParsingException(strJpCommand, "コマンドの引数部分の書式が正しくありません。");
					}
				}
			} // for
		} catch (ParsingException e) {
			throw e;
		} catch (Exception e) {
			// Wraps NumberFormatException, ClassNotFoundException, ClassCastException and the
			// like, while ParsingException passes through unchanged above.
			throw new ParsingException(strJpCommand, "コマンドの引数部分の書式が正しくありません。", e);
		}
		if (strBuf != null) {
			// A quoted string left open, such as "'abc", leaves the buffer in use and is rejected
			// here.
			throw new ParsingException(strJpCommand, "コマンドの引数部分の書式が正しくありません。");
		}

		// 引数を設定
		this.args = lstArgsObj.toArray();
		this.argTypes = lstTypeClass.toArray(new Class[lstTypeClass.size()]);
	}

	/**
	 * コマンドを実行。
	 */
	public void run() {
		if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 実行", "コマンドの実行を開始：" + strJpCommand, "D");

		// コマンド実行
		result = this.invokeCommand();

		// リプライ
		if (this.blnSystemCommand && args.length > 0) {
			// True only when the listener flag is set, the listener ran without error and the
			// method is not setReply.
			if (invokeUnitInterface()) {
				invokeReply(result);
			}
		}

		if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 実行", "コマンドの実行を終了：" + strJpCommand, "D");
	}

	public Object getResult() {
		return result;
	}

	/**
	 * コマンド実行。
	 */
	private Object invokeCommand() {
		// コマンド実行
		Object retCommand = null;
		try {
			if ((unit instanceof JavaScriptUnit)) {
				try {
					JavaScriptUnit jsu = (JavaScriptUnit) unit;
					if (this.ACTION.equals(jsu.getInvokeFunction())) {
						// The doAction path leaves the return value null; other functions run
						// through invoke with the arguments parsed earlier, and script failures
						// are only logged.
						jsu.doAction();
					} else {
						retCommand = jsu.invoke(args);
					}

				} catch (Exception e) {
					LogPrint.setLogPrint("スクリプトの実行に失敗しました：" + e.getClass().getName() + "：" + e.getMessage(), "E");
				}
			} else {
				if (this.blnSystemCommand) {
					UnitDetailBean udb = JpDetailBean.getUnitDetail(unit);
					// System commands run against the unit's UnitDetailBean, the same class
					// getMethod found them on.
					retCommand = method.invoke(udb, args); // コマンド実行
				} else {
					retCommand = method.invoke(unit, args); // コマンド実行
				}
			}

		} catch (InvocationTargetException ite) {
			// Gets the exception thrown by the invoked method itself so its trace is logged.
			Throwable e = ite.getTargetException();
			LogPrint.setLogPrint("JpCommand :: 実行", "メソッドの実行中に例外が発生しました：" + method.getName().replaceFirst(" throws .*", "").replaceAll(".* ", "") + ";\n" + getStringErrTrace(e),
					"E");
		} catch (IllegalAccessException e) {
			LogPrint.setLogPrint("JpCommand :: 実行", "メソッドの実行時にアクセスエラーが発生しました：" + unit.getClass() + "." + method.getName() + "：" + e.getMessage() + "\n" + getStringErrTrace(e),
					"E");
		} catch (IllegalArgumentException e) {
			LogPrint.setLogPrint("JpCommand :: 実行", "メソッドの実行時に不正な引数が渡されました：" + unit.getClass() + "." + method.getName() + "：" + e.getMessage() + "\n" + getStringErrTrace(e),
					"E");
		}
		return retCommand;
	}

	/**
	 * @Reply を返す
	 */
	@SuppressWarnings("unchecked")
	private void invokeReply(Object objJpRet) {
		String strReplyTo = null;
		String strReplyKey = null;
		try {
			if (unit != null) {
				UnitDetailBean udb = JpDetailBean.getUnitDetail(unit);
				String unitName = args[0].toString();
				// Reply settings are stored per name in the unit detail: the list of reply targets
				// and a map with keys "<name>.Reply.<target>".
				LinkedList replyToLst = (LinkedList) udb.get(unitName + ".ReplyToLst");
				HashMap replyKeyHash = (HashMap) udb.get(unitName + ".ReplyKeyHash");

				if (replyToLst != null) {
					for (int intObj = 0; intObj < replyToLst.size(); intObj++) {
						strReplyTo = (String) replyToLst.get(intObj);
						strReplyKey = (String) replyKeyHash.get(unitName + ".Reply." + strReplyTo);
						if (strReplyTo != null) {
							// unitが行った処理の結果として格納されているObjectを送信する
							// unitの任意の戻り値を返す場合の対応を行う。
							if (udb.get(unitName + ".ReplyValue") != null) {
								// The parameter is overwritten here, so the value sent is
								// ReplyValue if present, otherwise the value stored under the
								// name, not the invocation result passed in.
								objJpRet = udb.get(unitName + ".ReplyValue");
							} else {
								objJpRet = udb.get(unitName);
							}

							if (strReplyKey == null) {
								// setValueは渡されたObjectをそのまま受け取って設定する
								strReplyKey = unitName;
							}
							String strExecMethod = "setValue";

							// Any method whose name starts with "set" is reused for the reply, for
							// example setString makes the target receive setString(key, value).
							if (method.getName().startsWith("set")) {
								// set命令の場合はその命令名を返す。
								strExecMethod = method.getName();
							}
							// 文字列の真偽値はBooleanに変換して送信する
							if ("true".equals(objJpRet)) {
								objJpRet = new Boolean(true);
							}
							if ("false".equals(objJpRet)) {
								objJpRet = new Boolean(false);
							}

							// command
							String strCommand = strReplyTo + "." + strExecMethod + "(" + this.getParamWord(strReplyKey) + "," + this.getParamWord(objJpRet) + ");"; // ;必要　重要
							if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 実行", "リプライの発行：" + strReplyTo + "::" + strReplyKey, "D");
							// Each reply goes through JpDetailBean as a new command and is parsed
							// again from the start.
							JpDetailBean.JpCommandRunning(strCommand);
						}
					}
				}
				strReplyTo = null;
			}
		} catch (Exception e) {
			// Reply failures are printed and not passed on to run().
			e.printStackTrace();
		}
	}

	/**
	 * Writes a value back in the literal forms parseArgument reads, so a reply keeps its type:
	 * Long 5 becomes "5l", Short "5s", Byte "5b", Float "1.5f", char "&a;", and a String is
	 * quoted. Integer, Double and Boolean are written plain, and unlisted types give "".
	 */
	private String getParamWord(Object objParam) {
		String strRet = "";

		if (objParam == null) return null;
		String strType = objParam.getClass().getName();

		// 文字列
		if ("java.lang.String".equals(strType)) {
			strRet = "'" + objParam + "'";
		}
		// 数値
		if ("java.lang.Integer".equals(strType)) {
			strRet = objParam + "";
		}
		// ショート型
		if ("java.lang.Short".equals(strType)) {
			strRet = objParam + "s";
		}
		// バイト型
		if ("java.lang.Byte".equals(strType)) {
			strRet = objParam + "b";
		}
		// キャラクタ型
		if ("java.lang.Character".equals(strType)) {
			strRet = "&" + objParam + ";";
		}
		// ロング型
		if ("java.lang.Long".equals(strType)) {
			strRet = objParam + "l";
		}
		// ダブル
		if ("java.lang.Double".equals(strType)) {
			strRet = objParam + "";
		}
		// フロート
		if ("java.lang.Float".equals(strType)) {
			strRet = objParam + "f";
		}
		// ブール
		if ("java.lang.Boolean".equals(strType)) {
			strRet = objParam + "";
		}
		return strRet;
	}

	/*
	 * UnitInterfaceListenerが設定されていた場合は、UnitInterfaceListenerが発行される。
	 * メソッドがsetReplyだった場合はリプライしない。
	 */
	private boolean invokeUnitInterface() {
		boolean boolUnitInterfaceListener = false;
		boolean isReply = false;
		UnitDetailBean udb = JpDetailBean.getUnitDetail(unit);
		// The listener flag is read from the key "<args[0]>.UnitInterfaceListener".
		boolUnitInterfaceListener = udb.getboolean(args[0] + ".UnitInterfaceListener");
		if (boolUnitInterfaceListener) {
			try {
				try {
					if (blnLogPrint == true) LogPrint.setLogPrint("JpCommand :: 実行", "リスナーを実行：" + "jp." + udb.getString("MyJpPath") + "::" + args[0].toString(), "D");
					// isReply is set only after the listener returns normally; a failure is logged
					// frame by frame at debug level and leaves it false.
					unit.UnitInterfaceListener(args[0].toString());
					isReply = true;
				} catch (Exception e1) {
					LogPrint.setLogPrint("JpCommand :: 実行", "リスナー実行が失敗しました。" + e1.toString(), "D");
					StackTraceElement[] stack = e1.getStackTrace();
					for (int i = 0; i < stack.length; i++) {
						LogPrint.setLogPrint(e1.getClass().getName(), stack[i].toString(), "D");
					}
				}
			} catch (Exception e) {
				boolUnitInterfaceListener = false;
				LogPrint.setLogPrint("JpCommand :: 実行", "ユニットのリスナー実行が失敗しました。Unitが存在しない可能性があります：" + "jp." + udb.getString("MyJpPath") + "::" + args[0].toString(),
						"E");
			}
		}

		// setReply never triggers a reply, whatever the listener did.
		if (method.getName().equals("setReply")) {
			isReply = false;
		}
		return isReply;
	}

	/**
	 * エラートレースを連鎖していくための文字列化
	 */
	protected static String getStringErrTrace(Throwable eTrace) {
		// Prints the stack trace into an in-memory buffer so it can be returned and added to a log
		// message.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			PrintStream out = new PrintStream(baos);
			eTrace.printStackTrace(out);
			return baos.toString();
		} finally {
			try {
				baos.close();
			} catch (IOException ioe) { // 無視
			}
		}
	}

	/**
	 * システムコマンドかの判定
	 * 
	 * @return
	 */
	protected boolean isSystemCommand() {
		// True when the method was found on UnitDetailBean or the command took the setString data
		// path.
		return this.blnSystemCommand;
	}
}
