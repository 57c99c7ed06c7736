/*
 * Robolectric tests of the device-id helpers: they set ids through the shadow TelephonyManager,
 * settings and system properties, then check that DeviceIDUtils keeps the first IMEI and IMEI2 it
 * finds, and that Urls fills its static fields once and bounds the screen-size string.
 */
package com.game.preview.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.game.preview.coc.Application;
import com.qihoo.appstore.dllib.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Device ids: DeviceIDUtils and Urls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private ShadowTelephonyManager tm;

    @Before
    public void setUp() {
        // Fetched before each test, so every test sets its own telephony values.
        tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Urls keeps its values in static fields: leave them unset for whoever comes next. */
    @After
    public void tearDown() {
        Urls.setAndroidPhoneModel(null);
        Urls.AndroidScreen_width = 0;
    }

    @Test
    public void imeiIsStoredOnlyWhenPresent() {
        // With no device id a default string is returned; the next call reads "111", so that
        // default was not kept.
        tm.setDeviceId(null);
        assertEquals("360_DEFAULT_IMEI", DeviceIDUtils.getIMEI(app));
        tm.setDeviceId("111");
        assertEquals("111", DeviceIDUtils.getIMEI(app));
        tm.setDeviceId("222");
        // Once a real IMEI has been read, a later device id is ignored.
        assertEquals("111", DeviceIDUtils.getIMEI(app));
        tm.setSubscriberId("460001234");
        assertEquals("460001234", DeviceIDUtils.getIMSI(app));
    }

    @Test
    public void imei2IsComputedOnceAndStored() {
        tm.setDeviceId("111");
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "aid1");
        ShadowSystemProperties.override("ro.serialno", "SN1");
        assertEquals("SN1", DeviceIDUtils.getDeviceSerial());
        String androidId = Settings.System.getString(app.getContentResolver(), Settings.System.ANDROID_ID);
        String imei2 = DeviceIDUtils.getIMEI2(app);
        // IMEI2 is the lower-case MD5 of IMEI, Android id and serial joined, here "111" +
        // androidId + "SN1"; the id is read back rather than assumed.
        assertEquals(Md5Util.md5LowerCase("111" + androidId + "SN1"), imei2);
        Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "aid2");
        ShadowSystemProperties.override("ro.serialno", "SN2");
        // New Android id and serial values do not change the stored IMEI2.
        assertEquals(imei2, DeviceIDUtils.getIMEI2(app));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void androidInfoLoadsOnceAndScreenSizeIsBounded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        tm.setDeviceId("AbC");
        // The model is cleared so this setAndroidInfo call loads every field afresh.
        Urls.setAndroidPhoneModel(null);
        Urls.setAndroidInfo(activity);
        assertEquals("AbC", Urls.getAndroidImeiWithoutMD5());
        // The code hashes the lower-cased IMEI "abc", while the plain getter keeps "AbC".
        assertEquals(Md5Util.md5LowerCase("abc"), Urls.getImeiCode());
        assertEquals("aid", Urls.getAndroidID());
        assertEquals(Build.MODEL, Urls.getAndroidPhoneModel());
        assertEquals("1.0", Urls.getVersionName());
        assertEquals("&se=1280x720", Urls.getScreensize());
        assertEquals("1280x720", Urls.getScreensizeForStat());
        // All set: a later call keeps the values.
        tm.setDeviceId("other");
        Urls.setAndroidInfo(activity);
        assertEquals("AbC", Urls.getAndroidImeiWithoutMD5());

        // A width of 2000 falls outside the range Urls accepts, so both screen strings give no
        // size.
        Urls.AndroidScreen_width = 2000;
        assertEquals("&se=null", Urls.getScreensize());
        assertNull(Urls.getScreensizeForStat());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void androidInfoIsSetWhenTheImeiCannotBeRead() {
        // Without the permission the IMEI cannot be read, and the code becomes the MD5 of
        // "deviceid=null" while the screen size still loads.
        tm.setReadPhoneStatePermission(false);
        Urls.setAndroidId(app);
        assertEquals(Md5Util.md5LowerCase("deviceid=null"), Urls.getImeiCode());
        assertEquals("1280x720", Urls.getScreensizeForStat());
    }
}
