/*
 * Stand-in for the gateway SDK's transaction types (com.velderia.cellfiegw.proxy.TransType), which
 * are not in this tree: maps a numeric pay type to its transaction code.
 */
package com.velderia.cellfiegw.proxy;

public enum TransType {
	APPROVAL(0, "APPROVAL"),
	CANCEL(1, "CANCEL");

	private final int number;
	private final String code;

	TransType(int number, String code) {
		this.number = number;
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static TransType valueOfNumber(int number) {
		for (TransType type : values()) {
			if (type.number == number) return type;
		}
		throw new IllegalArgumentException("Unknown pay type: " + number);
	}
}
