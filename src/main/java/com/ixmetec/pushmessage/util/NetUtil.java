/*
 * Static network checks built on ConnectivityManager, which each method gets from the passed
 * Context. They report whether any active network is available, whether Wi-Fi or mobile data is in
 * the CONNECTED state, and whether one ping gets a reply. Another method switches mobile data
 * through reflection. No state is kept between calls.
 */
package com.ixmetec.pushmessage.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

/*
 * 网络工具类
 */
public class NetUtil {


    /**
     * 是否有网络的可用
     *
     * @param context
     * @return
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取当前活动的网络信息
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case gives
        // false here.
        if (info != null && info.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * 判断wifi网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the CONNECTED state counts, so a connection still being set up, or no Wi-Fi at all,
        // returns false.
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && NetworkInfo.State.CONNECTED == info.getState()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 判断移动网络是否已连接
     *
     * @param context
     * @return
     */
    public static boolean isMobileAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Works the same way as the Wi-Fi check, but for the mobile network type.
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && NetworkInfo.State.CONNECTED == info.getState();

    }


    /**
     * 通过 ping 判断是否有网络连接
     *
     */
    public static boolean isNetWorkAvailable(Context ctx) {
        boolean isConn = false;
        try {
            Runtime runtime = Runtime.getRuntime();
            String ping = "/system/bin/ping -c 1 www.push-check.example";
            Process process = runtime.exec(ping);
            // waitFor blocks until ping exits, and exit status 0 means a reply came back. If exec
            // fails, the wait is interrupted or any other exception occurs, isConn stays false.
            isConn = process.waitFor() == 0;
            process.destroy();
        } catch (Exception e) {
            LogUtil.e("NetUtil isNetWorkAvailable()异常： " + e.getMessage());
        }

        return isConn;
    }


    /**
     * 设置是否启动GPRS网络
     *
     * @param pContext
     * @param enabled true 为打开， false为断开
     */
    public static void setMobileData(Context pContext, boolean enabled) {

        try {

            ConnectivityManager mConnectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class ownerClass = mConnectivityManager.getClass();
            Class[] argsClass = new Class[1];
            argsClass[0] = boolean.class;

            // The method is looked up by name with one boolean parameter. If it is missing or the
            // call throws, the exception is only logged.
            Method method = ownerClass.getMethod("setMobileDataEnabled", argsClass);

            method.invoke(mConnectivityManager, enabled);
        } catch (Exception e) {
            LogUtil.e("NetUtil setMobileData 开启移动网络异常：" + e.getLocalizedMessage(), e);
        }
    }


}
