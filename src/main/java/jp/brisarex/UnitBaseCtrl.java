package jp.brisarex;

/**
 * A unit that runs JP commands.
 */
public abstract class UnitBaseCtrl extends UnitBaseImpl {

	public Object JpCommandRunning(String command) {
		return JpDetailBean.JpCommandRunning(command);
	}
}
