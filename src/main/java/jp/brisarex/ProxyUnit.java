package jp.brisarex;

import jp.brisarex.info.UnitInformation;

/**
 * Stands at one path for the unit at another. JpCommand rewrites a command to the target's path.
 */
public class ProxyUnit extends UnitBaseImpl {

	public ProxyUnit(String proxyPath, String treePath) {
		unitInformation.setProxyPath(proxyPath);
		unitInformation.setTreePath(treePath);
	}

	public UnitInformation getUnitInformation() {
		return unitInformation;
	}

	@Override
	public void doAction() {
	}

	@Override
	public void UnitInterfaceListener(String tmpUnitNm) {
	}
}
