package jp.brisarex.info;

import java.util.HashMap;

/**
 * A unit's information entries by key. For a proxy, also the path it stands at and its target's.
 */
public class UnitInformation extends HashMap<String, UnitInfoData> {
	private String proxyPath;
	private String treePath;

	/** The title of the entry under key, or the key where there is none. */
	public String getTitle(String key) {
		UnitInfoData data = get(key);
		return data == null ? key : data.getTitle();
	}

	public void setUnitInfoData(UnitInfoData data) {
		put(data.getKey(), data);
	}

	public String getProxyPath() {
		return proxyPath;
	}

	public void setProxyPath(String proxyPath) {
		this.proxyPath = proxyPath;
	}

	public String getTreePath() {
		return treePath;
	}

	public void setTreePath(String treePath) {
		this.treePath = treePath;
	}
}
