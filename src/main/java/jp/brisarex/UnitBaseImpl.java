package jp.brisarex;

import jp.brisarex.info.UnitInformation;

/**
 * A unit of the tree. Its properties and information are made with the unit, so its constructor
 * can already use them.
 */
public abstract class UnitBaseImpl {
	final UnitDetailBean unitDetail = new UnitDetailBean();
	final UnitInformation unitInformation = new UnitInformation();

	/** The unit's default action, run by "jp.<path>;". */
	public abstract void doAction();

	/** Called after a system command on a key whose "<key>.UnitInterfaceListener" is true. */
	public abstract void UnitInterfaceListener(String tmpUnitNm);
}
