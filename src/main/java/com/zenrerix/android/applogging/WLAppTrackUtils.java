package com.zenrerix.android.applogging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String helpers for building the log payload.
 */
public class WLAppTrackUtils {

	/**
	 * URL-encodes s as UTF-8 ("|" becomes "%7C", a space "+").
	 */
	public static String getEncodingString(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when any part holds a pipe, raw or already encoded as %7C.
	 */
	public static boolean hasPipeValue(String request, String cookie, String agent) {
		for (String part : new String[] { request, cookie, agent }) {
			if (part != null && (part.indexOf('|') != -1 || part.indexOf("%7C") != -1)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.equals("");
	}
}
