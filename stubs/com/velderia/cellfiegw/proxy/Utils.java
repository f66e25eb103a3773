/*
 * Stand-in for the gateway SDK's helper (com.velderia.cellfiegw.proxy.Utils), which is not in
 * this tree: the request's current date or time as text.
 */
package com.velderia.cellfiegw.proxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
	/** @param date true: yyyyMMdd, false: HHmmss */
	public static String getDateTime(boolean date) {
		return new SimpleDateFormat(date ? "yyyyMMdd" : "HHmmss", Locale.US).format(new Date());
	}
}
