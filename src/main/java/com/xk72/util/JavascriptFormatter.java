package com.xk72.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JavascriptFormatter {
	private final static Logger log = Logger.getLogger("com.xk72.util.JavascriptUtils");
	private static final StringFormatter formatter = new DefaultFormatter();
	
	/**
	 * If the formatter fails, a IllegalAccess error, etc it IS propagated upwards
	 * @param jscript can be blank
	 * @return null if jscript is null
	 */
	public static String format(String jscript) {
		// A null script yields null without reaching the formatter or the timing log; a blank
		// script is still passed to the formatter.
		if (jscript == null) return null;
		
		long start = System.currentTimeMillis();
		try {
			return formatter.format(jscript);
		} finally {
			// Runs in finally so the elapsed time is logged even when the formatter throws.
			if (log.isLoggable(Level.FINER)) {
				log.finer("Formatter returned in " + (System.currentTimeMillis() - start) + " ms");
			}
		}
	}
}
