/*
 * Tests the client side of IZhushouHelperService. The first test shows ZhushouHelper refuses
 * helper services whose package signature digest does not match, so it never binds them and
 * reports false for both calls. The second shows that Stub and Proxy carry every argument and the
 * boolean answer through parcels. Helper is the fake service both tests use; because it hides its
 * local interface, the calls go through the Proxy.
 */
package com.qihoo.appstore.zhushouhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IInterface;
import android.os.Looper;

import com.game.preview.coc.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZhushouHelperTest {

    /** A helper service that records its calls and answers with {@link #answer}. */
    static class Helper extends IZhushouHelperService.Stub {
        /**
         * Holds all arguments flattened in call order: a download call adds 9 entries and an
         * installForSilent call adds 1.
         */
        final List<Object> calls = new ArrayList<Object>();
        /**
         * Returned by every call; the tests flip it between calls.
         */
        boolean answer;

        /** Hides the local object so asInterface hands out a Proxy that parcels every call. */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        public boolean download(int startType, String from, String url, String iconUrl,
                String name, String ref, String log, boolean bg, boolean autoOpen) {
            // Primitives are boxed and null strings are stored as null.
            calls.addAll(Arrays.<Object>asList(startType, from, url, iconUrl, name, ref, log, bg, autoOpen));
            return answer;
        }

        public boolean installForSilent(String filePath) {
            calls.add(filePath);
            return answer;
        }
    }

    @Test
    public void helperWithAnotherSignatureIsRefused() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Helper helper = new Helper();
        helper.answer = true;
        // Both packages get signature bytes {1, 2, 3} and an exported service that matches the
        // interface name as an action.
        for (String pkg : new String[] {"com.qihoo.appstore", "com.qihoo360.mobilesafe"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
            pm.installPackage(pi);
            ComponentName cn = new ComponentName(pkg, pkg + ".HelperService");
            pm.addServiceIfNotPresent(cn).exported = true;
            pm.addIntentFilterForService(cn, new IntentFilter(IZhushouHelperService.class.getName()));
            // Were the check passed, binding would connect to the helper.
            shadowOf(app).setComponentNameAndServiceForBindService(cn, helper);
        }
        // The services are found; only their signature digest keeps them out.
        assertEquals(2, app.getPackageManager().queryIntentServices(
                new Intent(IZhushouHelperService.class.getName()), PackageManager.GET_RESOLVED_FILTER).size());
        // 32 characters is an MD5 digest in hex: 16 bytes at 2 digits each.
        assertEquals(32, ZhushouHelper.getPackageSignaturesMD5(app, "com.qihoo.appstore").length());

        // create(app) looks up and checks the helper services for the shared instance.
        ZhushouHelper zh = ZhushouHelper.getInstance();
        zh.create(app);
        // Slot 0 holds the download answer and slot 1 the install answer; null means no callback
        // yet.
        final Boolean[] result = new Boolean[2];
        zh.download(1, "f", "http://127.0.0.1/a.apk", null, "a", null, null, false, false,
                new ZhushouHelper.Result() {
                    public void onResult(boolean succeed) {
                        result[0] = succeed;
                    }
                });
        zh.installForSilent("/x.apk", new ZhushouHelper.Result() {
            public void onResult(boolean succeed) {
                result[1] = succeed;
            }
        });
        // Polls for up to 5 s, idling the main looper each time so that posted callbacks run.
        for (int i = 0; i < 100 && (result[0] == null || result[1] == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.FALSE, result[1]);
        assertEquals(Boolean.FALSE, result[0]);
        assertFalse(zh.isSupport());
        // Refused services are never bound, and the helper is never called.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(helper.calls.isEmpty());
    }

    @Test
    public void proxyAndStubCarryCallsAndAnswersBothWays() throws Exception {
        Helper helper = new Helper();
        // queryLocalInterface returns null, so asInterface wraps the binder in a Proxy.
        IZhushouHelperService proxy = IZhushouHelperService.Stub.asInterface(helper);
        assertNotNull(proxy);
        assertFalse(proxy instanceof Helper);
        helper.answer = true;
        // The arguments arrive intact, and the answer true comes back through the reply parcel.
        assertTrue(proxy.download(3, "from", "url", "icon", "name", "ref", "log", true, false));
        assertArrayEquals(new Object[] {3, "from", "url", "icon", "name", "ref", "log", true, false},
                helper.calls.toArray());
        assertTrue(proxy.installForSilent("/sdcard/a.apk"));
        helper.answer = false;
        assertFalse(proxy.download(0, null, null, null, null, null, null, false, true));
        assertFalse(proxy.installForSilent(null));
        // Indices 0 to 8 are the first download. Then come "/sdcard/a.apk" at 9, the second
        // download at 10 to 18 and the null path at 19: 11 entries in all, with nulls kept.
        assertEquals(Arrays.<Object>asList("/sdcard/a.apk", 0, null, null, null, null, null, null, false, true, null),
                helper.calls.subList(9, 20));
    }
}
