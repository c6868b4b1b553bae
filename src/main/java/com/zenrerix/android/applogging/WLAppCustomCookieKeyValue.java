/*
 * Holds one custom cookie pair; toCookieString joins it as key=value without encoding.
 */
package com.zenrerix.android.applogging;

public class WLAppCustomCookieKeyValue {

	String key;
	String value;
	
	public WLAppCustomCookieKeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String toCookieString() {
		return key + "=" + value;
	}

}
