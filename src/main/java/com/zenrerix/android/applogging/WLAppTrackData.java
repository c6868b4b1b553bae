/*
 * Validates one tracking action and turns it, with an optional user ID and alternative app key,
 * into a payload string through WLAppTrackBaseData.makeDefaultData. The constructor rejects a bad
 * action name before storing anything.
 */
package com.zenrerix.android.applogging;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class WLAppTrackData {
	
    private String actionName;
    private String userID;
    private String alternativeAppKey;
	
	public WLAppTrackData(Context ctx, String action) throws ZenrerixAppLoggingException {
		
		this(ctx, action, null, null);
		
	}
	public WLAppTrackData(Context ctx, String action, String userid) throws ZenrerixAppLoggingException {
		
		this(ctx, action, userid, null);
		
	}
	
	public WLAppTrackData(Context ctx, String action, String userid, String alternativeAppKey) throws ZenrerixAppLoggingException {
		
		if (!checkActionName(action)) {
			throw new ZenrerixAppLoggingException("ActionName Fault!!!");
		}
		
		this.actionName = action;
		this.userID = userid;
		this.alternativeAppKey = alternativeAppKey;
		
	}
	
	/**
	 * Returns null when encoding fails or the built buffer is empty, so callers must check the
	 * result before sending it.
	 */
	public String makeRequest(WLAppTrackBaseData defaultData) {
		
		StringBuffer buf = null;
		try {
			buf = defaultData.makeDefaultData(this.actionName, this.userID, this.alternativeAppKey);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
		if (buf != null && buf.length() != 0) {
			return buf.toString();
		}
		return null;
	}
	
	/**
	 * Valid names hold at least one '/' and no whitespace or '|': "main/home" passes, while "main
	 * home" and "home" fail.
	 */
	private boolean checkActionName(String actionName) {
		
		if (actionName.indexOf('/') == -1) return false;
		
		for (int i = 0 ; i < actionName.length(); ++i) {	
			Character c = actionName.charAt(i);
			if (Character.isWhitespace(c) || c == '|') {
				return false;
			}
		}
		return true;
	}
	
	
}
