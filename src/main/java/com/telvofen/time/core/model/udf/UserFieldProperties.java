/*
 * Parses a compact user-field code into level, severity and type: the first character is the
 * severity, the last is the type, and the digits give the level.
 */
package com.telvofen.time.core.model.udf;

/**
 * Model for holding the level, severity and type of a user field
 *
 */
public class UserFieldProperties {
	private int level;
	private char severity;
	private char type;

	public UserFieldProperties(int level, char severity, char type) {
		this.level = level;
		this.severity = severity;
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public char getSeverity() {
		return severity;
	}

	public void setSeverity(char severity) {
		this.severity = severity;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	/**
	 * Example: "A12B" gives severity 'A', type 'B' and level 12. All digits anywhere in the string
	 * are joined, so "1x2" also gives level 12. A string with no digits makes Integer.valueOf
	 * throw NumberFormatException, an empty string throws at charAt, and any string with a slash
	 * is rejected before parsing.
	 */
	public static final UserFieldProperties fromString(String ufValueString) {
		if (ufValueString.contains("/")) {
			throw new RuntimeException("Expense links are not supported");
		}

		char severity = ufValueString.charAt(0);
		char type = ufValueString.charAt(ufValueString.length()-1);
		int level = Integer.valueOf(ufValueString.replaceAll("\\D+",""));

		return new UserFieldProperties(level, severity, type);
	}
}
