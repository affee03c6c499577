/*
 * Checks NetUtil's connectivity tests against Robolectric's ConnectivityManager shadow. By default
 * the shadow reports an active, connected mobile network and no connected Wi-Fi. Each test changes
 * the shadow's network info and calls the helpers again.
 */
package com.ixmetec.pushmessage.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void netAvailableOnlyWithAnActiveNetwork() {
        assertTrue(NetUtil.isNetAvailable(context));
        // With no active network, isNetAvailable must report false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetUtil.isNetAvailable(context));
        // no /system/bin/ping on this host: the ping check fails to false
        assertFalse(NetUtil.isNetWorkAvailable(context));
    }

    @Test
    public void wifiAndMobileCountOnlyWhenConnected() {
        assertTrue(NetUtil.isMobileAvailable(context));
        assertFalse(NetUtil.isWifiAvailable(context));
        // Wi-Fi is set CONNECTED and mobile only CONNECTING, so just Wi-Fi counts as available.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(NetUtil.isWifiAvailable(context));
        assertFalse(NetUtil.isMobileAvailable(context));
        // Null info for the mobile type must give false, not an exception.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);// no mobile radio
        assertFalse(NetUtil.isMobileAvailable(context));
    }

    @Test
    public void setMobileDataOnlyLogsWhereTheMethodIsMissing() {
        // The method NetUtil looks for is not found on this platform, so the call only logs.
        // Mobile data stays available, and the log line starts with "NetUtil setMobileData".
        NetUtil.setMobileData(context, false);
        assertTrue(NetUtil.isMobileAvailable(context));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("NetUtil setMobileData")));
    }
}
