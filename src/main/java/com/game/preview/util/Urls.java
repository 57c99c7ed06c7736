/*
 * Collects device facts into static fields (model, Android ID, raw and MD5 IMEI, version name,
 * screen size) and formats some as query-string fragments such as "&os=" and "&se=". setAndroidId
 * fills the fields from the application context. setAndroidInfo calls it only while the Android
 * ID, the IMEI hash or the model is still null. Until that fill, the getters return null or
 * 0-based defaults, and the screen getters report no size.
 */
package com.game.preview.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.game.preview.coc.Application;
import com.qihoo.appstore.dllib.util.Md5Util;
import com.qihoo.appstore.dllib.util.Utils;

public class Urls {
	private static final String TAG = "Urls";
	public static String SCREEN_SIZE;
	public static String START_COUNT;
	public static boolean isUseTestHost = false;

	private static final String BANNER_TYPE = "&bannertype=1";

	private static int verCode;
	private static String verName;
	// 设备系统版本
	public static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
	/**
	 * Fixed at class load, e.g. "&os=28" on API level 28.
	 */
	public static String OS = "&os=" + SDK_VERSION;
	// processor and version
	public static String CPU_AND_MODEL = "";
	private static String MID = "";
	// 设备id
	private static String AndroidID = null;
	// 设备imei 码
	private static String AndroidImei = null;
	private static String AndroidImeiWithoutMD5 = null;
	private static String AndroidVersionName = null;
	// 设备型号
	private static String AndroidModel = null;
	// 设备分辨率,屏幕宽度
	public static int AndroidScreen_width = 0;
	// 设备分辨率,屏幕高度
	private static int AndroidScreen_height = 0;

	/**
	 * get the AndroidInfo
	 */
	public static void setAndroidInfo(Activity activity) {
		// A single null among the three checked values refills every field from the application
		// context.
		if (getAndroidID() == null || getImeiCode() == null || getAndroidPhoneModel() == null) {
			setAndroidId(Application.getInstance());
		}
	}

	public static void setAndroidId(Context context) {
		try {
			AndroidModel = android.os.Build.MODEL;
			AndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// The SecurityException is caught here so a missing phone permission does not skip
				// the version and screen reads below.
				AndroidImeiWithoutMD5 = tm.getDeviceId();
			} catch (SecurityException e) {
				AndroidImeiWithoutMD5 = null;
			}
			// A fixed marker replaces a null or unreadable IMEI so toLowerCase and the hash below
			// always get a string.
			if (AndroidImeiWithoutMD5 == null) {
				AndroidImeiWithoutMD5 = "deviceid=null";
			}
			// The ID is lowercased before hashing, so one ID always gives one hash whatever the
			// case of its letters.
			AndroidImei = Md5Util.md5LowerCase(AndroidImeiWithoutMD5.toLowerCase());
			AndroidVersionName = Utils.getVersionName(context);

			// 获取设备分辨率
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display dis = wm.getDefaultDisplay();

			// If an exception is thrown before these lines, width and height keep their earlier
			// values, initially 0, which the screen getters treat as unknown.
			AndroidScreen_width = dis.getWidth();
			AndroidScreen_height = dis.getHeight();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getAndroidImeiWithoutMD5() {
		return AndroidImeiWithoutMD5;
	}

	public static String getImeiCode() {
		return AndroidImei;
	}

	public static String getVersionName() {
		return AndroidVersionName;
	}

	public static String getAndroidID() {
		return AndroidID;
	}

	public static void setAndroidID(String androidID) {
		AndroidID = androidID;
	}

	public static String getAndroidPhoneModel() {
		return AndroidModel;
	}

	public static void setAndroidPhoneModel(String androidPhoneModel) {
		AndroidModel = androidPhoneModel;
	}

	public static String getScreensize() {
		String screens = null;

		// Both dimensions must lie in 1..1999, and height comes first: a 1080-wide, 1920-high
		// screen gives "&se=1920x1080", while a 1440x2560 screen leaves screens null and yields
		// "&se=null".
		if (AndroidScreen_width > 0 && AndroidScreen_width < 2000 && AndroidScreen_height > 0 && AndroidScreen_height < 2000) {
			screens = Integer.toString(AndroidScreen_height) + "x" + Integer.toString(AndroidScreen_width);
		}
		return "&se=" + screens;
	}

	public static String getScreensizeForStat() {
		String screens = null;

		// Same range check as getScreensize, but the bare value is returned, so an out-of-range or
		// unset size gives null instead of a fragment.
		if (AndroidScreen_width > 0 && AndroidScreen_width < 2000 && AndroidScreen_height > 0 && AndroidScreen_height < 2000) {
			screens = Integer.toString(AndroidScreen_height) + "x" + Integer.toString(AndroidScreen_width);
		}
		return screens;
	}

	public static String getCpuAndModel() {
		// Starts as an empty string.
		return CPU_AND_MODEL;
	}
}
