/*
 * Drives APNManager under Robolectric by faking the active network and the preferred APN row, then
 * reads back the net type and proxy it chose. The two static helpers change state on the shared
 * test application, and each test calls them before it builds the APNManager. The tests cover
 * wifi, an APN that names its own proxy, a WAP name with no proxy, and a plain mobile APN.
 */
package com.qihoo.appstore.dllib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;

import com.game.preview.coc.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class APNManagerTest {

    /** Makes type (ConnectivityManager.TYPE_*) the active network, with extraInfo as its APN. */
    public static void network(int type, String extraInfo) {
        // The network is connected and available, of the given type, with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        // the shadow leaves the type name unset; the platform names these two so
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces whatever network an earlier call installed, so after each call exactly one
        // network is active.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Answers content://telephony/carriers/preferapn with one row. */
    public static void preferredApn(String apn, String proxy, String port) {
        final MatrixCursor row = new MatrixCursor(new String[] {"apn", "proxy", "port"});
        // A single fixed row: every query on the provider returns this same cursor, whatever URI,
        // projection or selection it is asked for.
        row.addRow(new Object[] {apn, proxy, port});
        // Registering again under the same authority replaces the earlier provider, which is how
        // the second half of the WAP test swaps in a new row.
        ShadowContentResolver.registerProviderInternal("telephony", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return row; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    @Test
    public void wifiUsesNoProxy() {
        network(ConnectivityManager.TYPE_WIFI, null);
        // A WAP name with a proxy is offered, yet wifi must still report no proxy, so the network
        // type decides before the APN does.
        preferredApn("cmwap", "127.0.0.1", "8080");
        APNManager apn = new APNManager((Application) RuntimeEnvironment.getApplication());
        assertEquals(APNManager.NET_TYPE_WIFI, apn.getNetType());
        assertFalse(apn.isProxyNetwork());
    }

    @Test
    public void wapApnUsesItsProxyOrTheOneItsNameMapsTo() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_MOBILE, null);
        // A name with no special meaning still counts as a proxy network because the row carries a
        // proxy and a port.
        preferredApn("myapn", "127.0.0.1", "8080");
        APNManager apn = new APNManager(app);
        assertTrue(apn.isProxyNetwork());
        assertEquals("127.0.0.1", apn.getProxy());
        assertEquals("8080", apn.getProxyPort());

        // a WAP APN named without a proxy gets the carrier's gateway (only read here, never called)
        preferredApn("cmwap", "", "");
        apn = new APNManager(app);
        assertTrue(apn.isProxyNetwork());
        assertEquals(APNManager.NET_TYPE_WAP, apn.getNetType());
        assertEquals("10.0.0.172", apn.getProxy());
        assertEquals("80", apn.getProxyPort());
    }

    @Test
    public void plainMobileUsesNoProxy() {
        // Both the network's extra info and the APN name are a non-WAP name with no proxy, which
        // must give the plain net type.
        network(ConnectivityManager.TYPE_MOBILE, "cmnet");
        preferredApn("cmnet", "", "");
        APNManager apn = new APNManager((Application) RuntimeEnvironment.getApplication());
        assertEquals(APNManager.NET_TYPE_NET, apn.getNetType());
        assertFalse(apn.isProxyNetwork());
    }
}
