/*
 * Works out, once at construction, whether the active connection is Wi-Fi, a WAP link behind a
 * proxy, or a plain data link, and which proxy host and port apply. checkNetworkType settles Wi-Fi
 * directly and sends every other type to checkApn, which reads the preferred APN row from the
 * telephony provider. If that query throws, updateStateFromNetworkInfo decides from the network's
 * extra info instead. The getters just return the stored fields; with no active network they keep
 * their defaults of 0, false and null.
 */
package com.qihoo.appstore.dllib.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.qihoo.appstore.dllib.util.MyLogger;

public class APNManager {

	/**
	 * Holds one of the NET_TYPE_ constants, or 0 when no active network was found.
	 */
	private int mNetWorkType;
	private boolean mUseProxy;
	private String mApn;
	private String mProxy;
	private String mPort;
	private String TAG = "APNManager";
	public static final Uri PREFERRED_APN_URI = 
		       Uri.parse("content://telephony/carriers/preferapn");
	public static final int NET_TYPE_WIFI = 1;
	public static final int NET_TYPE_WAP = 2;
	public static final int NET_TYPE_NET = 3;
	
	public APNManager( Context context){
		checkNetworkType(context);
	}
	
	/**
	 * Sets type, proxy flag, proxy and port from the preferred APN row. A missing cursor or an
	 * empty result counts as a plain data link without proxy.
	 */
	private void checkApn( Context context){
		String[] apnProjection = new String[] { "apn", "proxy", "port" };
		Cursor cursor = null;
		try{
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(PREFERRED_APN_URI, apnProjection, null,
				null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mApn = cursor.getString(cursor.getColumnIndex("apn"));
					mProxy = cursor.getString(cursor.getColumnIndex("proxy"));
					mPort = cursor.getString(cursor.getColumnIndex("port"));
					
					if (MyLogger.DEBUG)
					{
						MyLogger.d(TAG, "Apn: " + mApn + " , Proxy: " + mProxy + " , Port: " + mPort);
					}
					
					// A proxy already given in the APN row is kept and falls through to the
					// proxy-and-port check below; only a blank proxy is matched against the known
					// WAP names.
					if (mProxy!=null && mProxy.length() > 0){
					}
					else {
						String apn = mApn.toUpperCase();
						if (apn.equals("CMWAP") || apn.equals("UNIWAP") || apn.equals("3GWAP")){
							mUseProxy = true;
							mProxy = "10.0.0.172";
							mPort = "80";
							mNetWorkType = NET_TYPE_WAP;
							return;
						}

						if (apn.equals("CTWAP"))
						{
							mUseProxy = true;
							mProxy = "10.0.0.200";
							mPort = "80";
							mNetWorkType = NET_TYPE_WAP;
							return;
						}
					}

					// With both proxy and port present, proxy use is always set to true. For a
					// mobile connection the type comes from the extra-info match, which may also
					// overwrite proxy and port with fixed values.
					if(mProxy != null && mProxy.length() > 0 && mPort != null && mPort.length() > 0)
					{
						updateStateFromNetworkInfo(context);
						mUseProxy = true;
					}
					else
					{
						mUseProxy = false;
						mNetWorkType = NET_TYPE_NET;
					}

				} else {
					// No preferred APN row is taken as no APN at all.
					mUseProxy = false;
					mNetWorkType = NET_TYPE_NET;
				}
			}
			else {
				mUseProxy = false;
				mNetWorkType = NET_TYPE_NET;
			}
		}
		catch(Exception e)
		{
			// On any exception from the provider query, the extra-info fallback decides both the
			// network type and the proxy flag.
			mUseProxy = updateStateFromNetworkInfo(context);
		}
		finally
		{
			if (cursor != null)
			{
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * For a mobile connection, matches the extra info case-insensitively against four WAP names
	 * and returns true with a fixed proxy and port 80. Any other mobile name returns false and
	 * sets NET; a non-mobile type leaves all fields unchanged.
	 */
	private boolean updateStateFromNetworkInfo(Context context)
	{
		boolean retValue = false;
		ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		String type = info.getTypeName();

		if (("mobile").equalsIgnoreCase(type)) {
			String apn = info.getExtraInfo();
			if (("cmwap").equalsIgnoreCase(apn)) {
				retValue = true;
				mNetWorkType = NET_TYPE_WAP;
				mProxy = "10.0.0.172";
				mPort = "80";
			} else if (("3gwap").equalsIgnoreCase(apn)) {
				retValue = true;
				mNetWorkType = NET_TYPE_WAP;
				mProxy = "10.0.0.172";
				mPort = "80";
			} else if (("uniwap").equalsIgnoreCase(apn)) {
				retValue = true;
				mNetWorkType = NET_TYPE_WAP;
				mProxy = "10.0.0.172";
				mPort = "80";
			} else if (("ctwap").equalsIgnoreCase(apn)) {
				retValue = true;
				mNetWorkType = NET_TYPE_WAP;
				mProxy = "10.0.0.200";
				mPort = "80";
			} else {
				retValue = false;
				mNetWorkType = NET_TYPE_NET;
			}
		}
	
		return retValue;
	}
	
	private void checkNetworkType(Context  context){
		ConnectivityManager cm = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		if (info != null){
			String type = info.getTypeName().toLowerCase();
			if ("wifi".equals(type)){
				mNetWorkType = NET_TYPE_WIFI;
				mUseProxy = false;
			}
			else {
				checkApn(context);
			}		
		}
	}
	
	/**
	 * A network that is still connecting also counts as connected; no active network gives false.
	 */
	static public boolean isNetworkConnected( Context context ){
		boolean isConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if ( networkInfo != null ){
			isConnected = networkInfo.isConnectedOrConnecting();
		}
		return isConnected;
	}
	

	public String getApn() {
		return mApn;
	}

	public String getProxy() {
		return mProxy;
	}

	public String getProxyPort() {
		return mPort;
	}
	
	public int getNetType(){
		return mNetWorkType;
	}
	
	public boolean isProxyNetwork(){
		return mUseProxy;
	}
}
