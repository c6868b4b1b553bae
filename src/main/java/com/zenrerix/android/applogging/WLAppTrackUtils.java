package com.zenrerix.android.applogging;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/**
	 * Percent-encodes each character that a URI query can't hold as it is, such as "|", '"', "#" or
	 * a "%" that starts no escape; the rest is kept.
	 */
	public static String escapeForUri(String s) {
		Matcher m = Pattern.compile("%(?![0-9A-Fa-f]{2})|[^A-Za-z0-9_.!~*'();/?:@&=+$,\\[\\]%-]").matcher(s);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(buf, getEncodingString(m.group()).replace("+", "%20"));
		}
		m.appendTail(buf);
		return buf.toString();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.equals("");
	}
}
