package jp.brisarex.info;

import java.util.ArrayList;

/**
 * One information entry of a unit: a key, a title and its lines.
 */
public class UnitInfoData extends ArrayList<String> {
	private final String key;
	private String title;

	public UnitInfoData(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
