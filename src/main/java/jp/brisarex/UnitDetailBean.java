package jp.brisarex;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A unit's properties, key to object. Every public method is a command on every unit.
 */
public class UnitDetailBean {
	private final HashMap<String, Object> properties = new HashMap<String, Object>();
	private boolean closedMode;

	public void setString(String key, String value) {
		properties.put(key, value);
	}

	public String getString(String key) {
		Object value = properties.get(key);
		return value == null ? null : value.toString();
	}

	public Object get(String key) {
		return properties.get(key);
	}

	/** True for Boolean true or the text "true". */
	public boolean getboolean(String key) {
		Object value = properties.get(key);
		return Boolean.TRUE.equals(value) || "true".equals(value);
	}

	public void setValue(String key, String value) {
		properties.put(key, value);
	}

	public void setValue(String key, boolean value) {
		properties.put(key, value);
	}

	public boolean isClosedMode() {
		return closedMode;
	}

	/** A closed unit takes no command but this one. */
	public void setClosedMode(boolean closedMode) {
		this.closedMode = closedMode;
	}

	/** After a system command on unitName, its value is sent to replyTo under unitName. */
	public void setReply(String unitName, String replyTo) {
		setReply(unitName, replyTo, null);
	}

	/** After a system command on unitName, its value is sent to replyTo under replyKey. */
	@SuppressWarnings("unchecked")
	public void setReply(String unitName, String replyTo, String replyKey) {
		LinkedList<String> replyToLst = (LinkedList<String>) properties.computeIfAbsent(unitName + ".ReplyToLst", k -> new LinkedList<String>());
		HashMap<String, String> replyKeyHash = (HashMap<String, String>) properties.computeIfAbsent(unitName + ".ReplyKeyHash", k -> new HashMap<String, String>());
		if (!replyToLst.contains(replyTo)) replyToLst.add(replyTo);
		if (replyKey != null) replyKeyHash.put(unitName + ".Reply." + replyTo, replyKey);
	}
}
