/*
 * Builds and caches device identifiers in private SharedPreferences named after the application
 * package. getIMEI reads the telephony device ID once and stores it under its own key. getIMEI2
 * hashes that ID together with the Android ID and the hardware serial, then stores the hash under
 * a second key. Later calls return the stored values, and sImei and sImei2 are overwritten on
 * every call.
 */
package com.game.preview.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.game.preview.coc.Application;
import com.qihoo.appstore.dllib.util.Md5Util;

import java.lang.reflect.Method;

public class DeviceIDUtils {

	/**
	 * Key for the hashed composite ID; the next constant is the key for the raw telephony ID.
	 */
	private static final String APP_STORE_IMEI = "APP_STORE_IMEI";
	private static final String APP_STORE_IMEI0 = "APP_STORE_IMEI0";
	private static String sImei2 = "";
	private static String sImei = "";
	private static final String DEFAULT_IMEI = "360_DEFAULT_IMEI";
	private static final String TAG = DeviceIDUtils.class.getName();

	public static String getIMEI2(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Application.getInstance().getPackageName(), Context.MODE_PRIVATE);
		sImei2 = settings.getString(APP_STORE_IMEI, "");
		// A non-empty stored hash wins, so the composite is computed only once per install of
		// these preferences.
		if (!TextUtils.isEmpty(sImei2)) {
			return sImei2;
		} else {
			String imei = getIMEI(context);
			String androidId = Settings.System.getString(
					context.getContentResolver(), Settings.System.ANDROID_ID);
			String serialNo = getDeviceSerial();

			// Concatenation turns a null Android ID into the text "null", and the serial is ""
			// when reflection fails, so the hash always gets a string.
			sImei2 = Md5Util.md5LowerCase(imei + androidId + serialNo);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(APP_STORE_IMEI, sImei2);
			editor.commit();
			return sImei2;
		}
	}

	public static String getIMEI(Context c) {
		// Starting from the default means any exception, such as a missing service or permission,
		// returns the default.
		String ime = DEFAULT_IMEI;
		try {
			SharedPreferences settings = c.getSharedPreferences(Application.getInstance().getPackageName(), Context.MODE_PRIVATE);
			sImei = settings.getString(APP_STORE_IMEI0, "");

			if (!TextUtils.isEmpty(sImei)) {
				ime = sImei;
			} else {
				TelephonyManager telephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
				sImei = telephonyMgr.getDeviceId();

				// Only a non-empty ID is persisted, so an empty reading is tried again on the next
				// call.
				if (!TextUtils.isEmpty(sImei)) {
					ime = sImei;
					SharedPreferences.Editor e = settings.edit();
					e.putString(APP_STORE_IMEI0, sImei);
					e.commit();
				} else
					ime = DEFAULT_IMEI;

			}

		} catch (Exception e) {
		}
		return ime;
	}

	/**
	 * IMSI，国际移动用户识别码（International Mobile Subscriber Identification Number）是区别移动用户的标志，
	 * 储存在SIM卡中，可用于区别移动用户的有效信息。IMSI由MCC、MNC组成，其中MCC为移动国家号码，由3位数字组成，
	 * 唯一地识别移动客户所属的国家，我国为460；MNC为网络id，由2位数字组成，用于识别移动客户所归属的移动网络，
	 * 中国移动为00，中国联通为01。
	 */
	public static String getIMSI(Context c) {
		String imsi = "";
		try {
			TelephonyManager telephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyMgr.getSubscriberId();
		} catch (Throwable e) {

		}
		return imsi;
	}

	public static String getDeviceSerial() {

		String serial = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			// The hidden SystemProperties.get is static, so the receiver passed to invoke does not
			// matter; any failure leaves "".
			serial = (String) get.invoke(c, "ro.serialno");
		} catch (Exception ignored) {
		}
		return serial;
	}
}
