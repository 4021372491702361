package jp.brisarex.jpcommand;

import java.util.regex.Pattern;

import jp.brisarex.JpDetailBean;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.UnitDetailBean;

/**
 * A "jp." path given as a command argument: a unit, or a value stored in a unit's properties.
 */
public class JpPath {
	public static final Pattern PATH_SYNTAX = Pattern.compile("jp(\\.\\w+)+");

	private final String path;
	private final UnitBaseImpl unit; // the deepest unit along the path

	public JpPath(String path) throws ParsingException {
		if (!PATH_SYNTAX.matcher(path).matches()) {
			throw new ParsingException(path, "パスの書式が正しくありません。");
		}
		this.path = path;
		unit = JpDetailBean.getInstance().searchUnit(path);
		if (unit == null) {
			throw new ParsingException(path, "対象のユニットが見つかりません。");
		}
	}

	/**
	 * The unit when the path names one, else the value stored under the rest of the path in the
	 * nearest unit's properties.
	 */
	public Object getDataObject() {
		UnitBaseImpl named = JpDetailBean.getInstance().getUnit(path);
		if (named != null) return named;
		UnitDetailBean udb = JpDetailBean.getUnitDetail(unit);
		int depth = udb.getString("MyJpPath").split("\\.").length;
		return udb.get(path.split("\\.", depth + 2)[depth + 1]);
	}
}
