/*
 * Checked exception that keeps its message in its own field, which getMessage returns instead of
 * the superclass message.
 */
package com.zenrerix.android.applogging;

public class ZenrerixAppLoggingException extends Exception {
	private static final long serialVersionUID = 8234233437475915140L;
	
	String message;
	
	public ZenrerixAppLoggingException(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}
}
