/*
 * Stand-in for the gateway SDK's sale data (com.velderia.cellfiegw.proxy.PayData), which is not in
 * this tree: the values PayOn.InData reads, and the terminal info sent with every request.
 */
package com.velderia.cellfiegw.proxy;

public class PayData {
	/** Terminal info; appVer goes out as the User-Agent header. */
	public static class Info {
		public static String termName = "cellfie";
		public static String termOS = "Android";
		public static String appVer = "cellfiegw";
	}

	private final String inStoreCatId;
	private final int inPayType;
	private final int inTotalAmount;
	/** Reserved fields; this stand-in leaves them unset. */
	private String rfu1, rfu2, rfu3, rfu4, rfu5;

	/** @param inPayType a TransType number */
	public PayData(String inStoreCatId, int inPayType, int inTotalAmount) {
		this.inStoreCatId = inStoreCatId;
		this.inPayType = inPayType;
		this.inTotalAmount = inTotalAmount;
	}

	public String getInStoreCatId() { return inStoreCatId; }
	public int getInPayType() { return inPayType; }
	public int getInTotalAmount() { return inTotalAmount; }

	public String getRFU1() { return rfu1; }
	public String getRFU2() { return rfu2; }
	public String getRFU3() { return rfu3; }
	public String getRFU4() { return rfu4; }
	public String getRFU5() { return rfu5; }
}
