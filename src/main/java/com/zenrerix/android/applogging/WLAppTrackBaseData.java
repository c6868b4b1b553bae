/*
 * Collects device, app, locale, location and visit facts in init and keeps persistent device and
 * session identifiers in the default SharedPreferences. It then serializes those facts into one
 * tracking payload. Construction stores the context and app key, then calls init to fill the
 * fields. startSession later issues a fresh session and updates the visit counters.
 * makeDefaultData joins the request, cookie and agent parts built by the make*Part methods, so
 * init must have filled those fields first. Custom cookies come from the static list held by
 * WLAppTrackLogging and are read during init.
 */
package com.zenrerix.android.applogging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;

public class WLAppTrackBaseData {
	
	Context context;
	
    String versionID;                 // Platform 버전 값
    String modelName;               // Android Device 모델명
    String manufacturerName;  // Android Device 제조사
    String ipAddress;               // 단말의 IP 주소

    String sessionID;               // Random값으로 부여하는 SessionID값
    String appKey;
    String appName;
    String deviceID;

    String resolution;          // 화면 해상도 값
    String country;            // 접속 국가 값
    String locale;              // 접속 지역별 Locale 값
    Double longitude = 0.0;           // 접속시 접속 위치의 경도
    Double latitude = 0.0;            // 접속시 접속 위치의 위도

    /**
     * firstVisit is 1 only when no session was stored before, else 0; all three counters are set
     * by setSessionID.
     */
    Integer firstVisit = 0;
    Integer visitCount = 0;
    Integer visitInterval = 0;
    
    /**
     * Default cookie names; the four-argument constructor can replace them with URL-encoded custom
     * names.
     */
    String pcidName = "WL_PCID";
    String uidName = "WL_UID";
    String customCookie = null;

    /**
     * Caps applied in setSessionID: the visit count stops at 100000 and the interval in days at
     * 1095.
     */
    private static final int MAX_VISIT_COUNT = 100000;
    private static final int MAX_VISIT_INTERVAL = 1095;
	
	/**
	 * Keeps the default cookie names; init runs at once, so the object can build payloads right
	 * after construction.
	 */
	public WLAppTrackBaseData(Context ctx, String appkey) throws UnsupportedEncodingException {
		this.context = ctx;
		this.appKey = appkey;
		init();
	}
	
	public WLAppTrackBaseData(Context ctx, String appkey, String pcidName, String uidName) throws UnsupportedEncodingException {
		this.context = ctx;
		this.appKey = appkey;
		
		// Null or blank names keep the defaults; other names are URL-encoded as UTF-8, so "my id"
		// becomes "my+id".
		if (pcidName != null && !pcidName.trim().equals("")) {
			this.pcidName = URLEncoder.encode(pcidName, "UTF-8");
		}
		if (uidName != null && !uidName.trim().equals("")) {
			this.uidName = URLEncoder.encode(uidName, "UTF-8");
		}
		init();
	}
	
	/**
	 * With a null context every field keeps its initial value, and later payloads then carry the
	 * text "null" for the unset strings.
	 */
	public void init() {
		if (context == null) {
			return;
		}
		 	// Spaces and plus signs become underscores, so "Galaxy S+" is stored as "Galaxy_S_"
		 	// before it goes into the request, cookie and agent strings.
		 	this.versionID = replaceSpaceOrPlusToUnderbar(Build.VERSION.RELEASE);
		    this.modelName = replaceSpaceOrPlusToUnderbar(Build.MODEL);
		    this.manufacturerName = replaceSpaceOrPlusToUnderbar(Build.MANUFACTURER);
	        this.ipAddress = this.getLocalIpAddress();
	        // Each init call starts a new session and bumps the stored visit count, so calling
	        // init again counts another visit.
	        this.setSessionID(PreferenceManager.getDefaultSharedPreferences(context));
	        // The device ID is generated once, then reused from preferences on every later run.
	        this.deviceID = this.setPcID(PreferenceManager.getDefaultSharedPreferences(context));

	        PackageManager pm = context.getPackageManager();

	        ApplicationInfo appInfo  = context.getApplicationInfo();
	        this.appName = pm.getApplicationLabel(appInfo).toString();
	    
	        Integer width =  context.getResources().getDisplayMetrics().widthPixels;
	        Integer height = context.getResources().getDisplayMetrics().heightPixels;
	    
	        // Example: a 1080 by 1920 pixel display gives "1080x1920".
	        this.resolution = width + "x" + height;

	        Locale loc = context.getResources().getConfiguration().locale;
	        this.country = replaceSpaceOrPlusToUnderbar(loc.getCountry());
	        this.locale = replaceSpaceOrPlusToUnderbar(loc.getLanguage());
	         
	        // Location is read only when either permission is granted.
	        // Otherwise both coordinates stay 0.0.
	        if ( this.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pm, appInfo.packageName)  ||
	             this.checkPermission("android.permission.ACCESS_FINE_LOCATION"  , pm, appInfo.packageName) 
	        ) {
	        	LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	            Criteria criteria = new Criteria();
	            // No accuracy or power demands are set; getBestProvider with true considers only
	            // enabled providers and returns null when none is enabled.
	            criteria.setAccuracy(Criteria.NO_REQUIREMENT);
	            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
	            String provider = locMgr.getBestProvider(criteria, true);
	            
	            Location l = null;
	            if (provider != null) {
	                // Only the cached last fix is read and no new location request is made, so the
	                // result can be stale or null.
	                l = locMgr.getLastKnownLocation(provider);
	            }
	            
	            if (l != null) {
	                this.longitude = l.getLongitude();
	                this.latitude = l.getLatitude();    
	            }
	        }
	        
	        // Each pair becomes "key=value;", so pairs a=1 and b=2 give "a=1;b=2;". An empty list
	        // gives an empty string rather than null.
	        if (WLAppTrackLogging.getCustomCookieList() != null) {
	        	ArrayList<WLAppCustomCookieKeyValue> list = WLAppTrackLogging.getCustomCookieList();
	        	StringBuffer buf = new StringBuffer();
	        	if (list != null) {
		        	for (WLAppCustomCookieKeyValue keyValue : list) {
		        		buf.append(keyValue.toCookieString());
		        		buf.append(";");
		        	}
	        	}
	        	customCookie = buf.toString();
	        }

	}
	/**
	 * Repeats only the session step of init, using the caller's context; all other init-derived
	 * fields are left as they were.
	 */
	public void startSession(Context ctx) {
		this.setSessionID(PreferenceManager.getDefaultSharedPreferences(ctx));
	}	
	/**
	 * Shortcut for a payload with no user ID and no alternative app key.
	 */
	public StringBuffer makeDefaultData(String en) throws UnsupportedEncodingException {
		return makeDefaultData(en, null, null);
	}
	public StringBuffer makeDefaultData(String en, String uid) throws UnsupportedEncodingException {
		return makeDefaultData(en, uid, null);
	}
	
	/**
	 * Joins five fields with "%7C", the percent-encoded pipe, in the order ver, sid, r, c, a, for
	 * example "ver=13%7Csid=KEY%7Cr=...%7Cc=...%7Ca=...". When uid is null, the cookie part omits
	 * the user cookie.
	 */
	public StringBuffer makeDefaultData(String en, String uid, String alternativeAppKey) throws UnsupportedEncodingException {
		
		String request = makeRequestPart(en);
		String agent = makeAgentPart();
		
		String cookie;
		if (uid == null) {
			cookie = makeCookiePart();
		} else {
			cookie = makeCookiePart(uid);
		}
		
		String delim = "%7C";

		StringBuffer urlBuf = new StringBuffer();
		
		Boolean hasPipeValue = WLAppTrackUtils.hasPipeValue(request, cookie, agent); 
		// When WLAppTrackUtils.hasPipeValue returns true for the three parts, the payload starts
		// with "d=001" and every separator becomes "%7C%0B" instead of "%7C".
		if (hasPipeValue) {
			//d=001|ver=ver_value|sid=sid_value|r=request_data|c=cookie_data|a=agent_data
			delim = "%7C%0B";
			urlBuf.append("d=001");
			urlBuf.append(delim);
			urlBuf.append("ver=");
			urlBuf.append(this.versionID);

		} else {
			//ver=ver_value|sid=sid_value|r=request_data|c=cookie_data|a=agent_data
			urlBuf.append("ver=" + this.versionID);			
		}

		urlBuf.append(delim);
		urlBuf.append("sid=");
		// A non-empty alternative key replaces the constructor's app key in the sid field for this
		// payload only.
		if (alternativeAppKey != null && !alternativeAppKey.equals("")) {
			urlBuf.append(alternativeAppKey);
		} else {
		urlBuf.append(this.appKey);
		}
		
		urlBuf.append(delim);
		urlBuf.append("r=");
		urlBuf.append(request);
		
		urlBuf.append(delim);
		urlBuf.append("c=");
		urlBuf.append(cookie);
		
		urlBuf.append(delim);
		urlBuf.append("a=");
		urlBuf.append(agent);
		
		return urlBuf;
	
	}
	
	/**
	 * A null argument throws NullPointerException, because replaceAll is called on s.
	 */
	private String replaceSpaceOrPlusToUnderbar(String s) {		
		return s.replaceAll("\\+", "_").replaceAll(" ", "_");
	}
	
	/**
	 * Returns true only when the package manager reports PERMISSION_GRANTED for that package; any
	 * other result gives false.
	 */
	public boolean checkPermission(String permission, PackageManager pm, String packageName){
		if(pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Reads "wl_pcid" and, when it is absent, generates an ID with makeRandomID and commits it.
	 * Later calls then return the same value until preferences are cleared.
	 */
	public String setPcID(SharedPreferences pref) {
		String pcid = getSharedID(pref, "wl_pcid");
		
		if (pcid == null) {
			pcid = makeRandomID();
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("wl_pcid", pcid);
			editor.commit();
		}
		return pcid;
	}
	
	/**
	 * 새 SessionID를 발급하고 방문 횟수와 방문 간격(일)을 갱신하여 저장한다.
	 */
	public void setSessionID(SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		Calendar current = Calendar.getInstance();
		// A missing stored session ID marks the first session, so the counters start at 1 visit
		// and 0 days.
		if (getSharedID(pref, "wl_sessionid") == null) {
			// First Session
			this.firstVisit = 1;
			editor.putInt("wl_visitinterval", 1);	
			editor.putInt("wl_visitcount", 1);
			this.visitCount = 1;
			this.visitInterval = 0;
	
		} else {
			// Succeed Session
			this.visitCount = pref.getInt("wl_visitcount", 0);
			this.visitCount ++;
			this.visitCount = Math.min(this.visitCount, MAX_VISIT_COUNT);
			editor.putInt("wl_visitcount", this.visitCount);
		
			Long prevDate = pref.getLong("wl_starttime", 0); 

			// Whole days since the previous session start, truncated by integer division:
			// 302400000 ms gives 84 hours, and 84 / 24 gives 3 days.
			this.visitInterval = (int)((current.getTimeInMillis() - prevDate) / 1000 / 60 / 60 / 24 );
			this.visitInterval = Math.min(this.visitInterval, MAX_VISIT_INTERVAL);
			this.firstVisit = 0;
		}
		this.sessionID = makeRandomID();
		
		// The start time and session ID are written on every call, first visit or not, because the
		// next call compares against them.
		editor.putLong("wl_starttime", current.getTimeInMillis());
		editor.putString("wl_sessionid", this.sessionID);	
		editor.commit();
		
	}
	
	/**
	 * Returns null when the key is absent; setPcID and setSessionID use that null as their
	 * first-time test.
	 */
	public String getSharedID(SharedPreferences pref, String id) {
		return pref.getString(id, null);
	}
	
	/**
	 * Maps SDK levels 1 through 8 (BASE to FROYO) to names; any other level yields "Unknown".
	 */
	public String getVersionString() {
		String codeName = "Unknown";
		switch (Build.VERSION.SDK_INT) {
			case Build.VERSION_CODES.BASE :
				codeName = "BASE";
				break;
			case Build.VERSION_CODES.BASE_1_1 :
				codeName = "BASE 1.1";
				break;
			case Build.VERSION_CODES.CUPCAKE :
				codeName = "CUPCAKE";
				break;
			case Build.VERSION_CODES.DONUT :
				codeName = "DONUT";
				break;
			case Build.VERSION_CODES.ECLAIR :
				codeName = "ECLAIR";
				break;
			case Build.VERSION_CODES.ECLAIR_0_1 :
				codeName = "ECLAIR 0.1";
				break;
			case Build.VERSION_CODES.ECLAIR_MR1 :
				codeName = "ECLAIR MR1";
				break;
			case Build.VERSION_CODES.FROYO :
				codeName = "FROYO";
				break;
			
		}
		return codeName;
	}
	/**
	 * Returns the host address of the first non-loopback address found across all interfaces,
	 * which may be IPv4 or IPv6 depending on enumeration order. Returns null when no such address
	 * exists or enumeration throws.
	 */
	public String getLocalIpAddress() {	
		String error = null;
		
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}			
				}
			}
		} catch (SocketException ex) {
			error = ex.getMessage();
			if (error == null) {
				// Fallback text so that a non-null message is logged when the exception carries
				// none.
				error = "So/E";
			}
			Log.e("Zenrerix", error);
		}
	
		return null;
		
	}
	/**
	 * Appends device fields as query parameters, using '?' when the action has none and '&'
	 * otherwise. For example, "main/home" gives "main/home?wl_mo=..." and "main/home?x=1" gives
	 * "main/home?x=1&wl_mo=...". The whole result is then passed through
	 * WLAppTrackUtils.getEncodingString.
	 */
	public String makeRequestPart(String en) {

		StringBuffer buf = new StringBuffer();
		buf.append(en);
		
		if (en.indexOf('?') == -1) {
			buf.append("?");
		} else {
			buf.append("&");			
		}
		
		buf.append("wl_mo=");
		buf.append(modelName);
		buf.append("&wl_ma=");
		buf.append(manufacturerName);
		buf.append("&wl_sn=Android");	
		buf.append("&wl_v=");
		buf.append(versionID);
		buf.append("&wl_r=");
		buf.append(resolution);
		buf.append("&wl_l=");
		buf.append(locale);
		buf.append("&wl_c=");
		buf.append(country);
		
		return WLAppTrackUtils.getEncodingString(buf.toString());
	}
	
	/**
	 * Produces "NAME=deviceID; WL_SESSION=...; WL_VC=n; WL_VI=d", plus ";" and the custom cookies
	 * when they are set; every space then becomes "%20".
	 */
	public String makeCookiePart() {
		StringBuffer buf = new StringBuffer();	
		buf.append(pcidName);
		buf.append("=");
		buf.append(deviceID);
		buf.append("; WL_SESSION=");
		buf.append(sessionID);
		buf.append("; WL_VC=");
		buf.append(visitCount);
		buf.append("; WL_VI=");
		buf.append(visitInterval);

		if (customCookie != null) {
			buf.append(";");
			buf.append(customCookie);
		}
		
		return buf.toString().replaceAll(" ", "%20");	
	}
	
/**
 * Same layout as makeCookiePart() but inserts the user cookie after the session cookie, with the
 * uid value passed through WLAppTrackUtils.getEncodingString.
 */
public String makeCookiePart(String uid) {
		
		StringBuffer buf = new StringBuffer();	
		buf.append(pcidName);
		buf.append("=");
		buf.append(deviceID);
		buf.append("; WL_SESSION=");
		buf.append(sessionID);
		buf.append("; ");
		buf.append(uidName);
		buf.append("=");
		buf.append(WLAppTrackUtils.getEncodingString(uid));
		buf.append("; WL_VC=");
		buf.append(visitCount);
		buf.append("; WL_VI=");
		buf.append(visitInterval);
		
		if (customCookie != null) {
			buf.append(";");
			buf.append(customCookie);
		}
		
		return buf.toString().replaceAll(" ", "%20");	
	}

	/**
	 * Builds a browser-style agent string from manufacturer, model, version and resolution, each
	 * encoded separately; the spaces left between the pieces become "%20".
	 */
	public String makeAgentPart() {
		
		StringBuffer buf = new StringBuffer();
		buf.append("Mozilla/5.0 (WiseLog; ");
		buf.append(WLAppTrackUtils.getEncodingString(manufacturerName));
		buf.append("; ");
		buf.append(WLAppTrackUtils.getEncodingString(modelName));
		buf.append("; Android ");
		buf.append(WLAppTrackUtils.getEncodingString(versionID));
		buf.append("; ");
		buf.append(WLAppTrackUtils.getEncodingString(resolution));
		buf.append(")");
		
		return buf.toString().replaceAll(" ", "%20");
	}
	
	/**
	 * The ID is the current epoch milliseconds followed by a 10-digit zero-padded random number,
	 * so a time value T with random 42 gives T followed by "0000000042".
	 */
	public String makeRandomID() {
  		
  		Calendar now = Calendar.getInstance();
  		
  		Long nowLong = now.getTimeInMillis();
  		
  		Random randNum = new SecureRandom();
  		
  		Integer rand = randNum.nextInt();

  		if (rand < 0) {
  			rand = rand * -1; 
  		}

  		return String.valueOf(nowLong) + String.format("%010d", rand);
  		
  	}

}
