/*
 * Classifies the device's connection into coarse categories through ConnectivityManager.
 * getCurrentNetworkType looks only at the active network and maps mobile subtypes to generations,
 * and isConnectedToHighSpeedInternet builds on that mapping. isConnectedToInternet checks the
 * mobile and WiFi networks separately and records its answer in a static flag. A WiFi network that
 * is still connecting counts for isConnectedToInternet, while getCurrentNetworkType reports NONE
 * unless the active network is connected.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public enum BasicNetworkType {

    /** Network types */
    GSM_2, GSM_3, GSM_4, WIFI, OTHER, NONE;

    /**
     * Holds the result of the last isConnectedToInternet call and is false until that method first
     * runs. No other method reads or writes it.
     */
    public static boolean _isConnectedToInternet=false;

    @Override
    public String toString() {
        // The constant names are already uppercase, so this equals name(). The English locale
        // keeps the result the same under any device locale.
        return this.name().toUpperCase(Locale.ENGLISH);
    }

    /** Check if connected to 4G mobile data or WiFi */
    public static boolean isConnectedToHighSpeedInternet(Context context) {
        BasicNetworkType type = getCurrentNetworkType(context);
        // Only LTE and WiFi qualify, so 3G mobile data returns false.
        return type == GSM_4 || type == WIFI;
    }

    /** Get current network type */
    public static BasicNetworkType getCurrentNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // A missing active network and one that is not yet connected are both reported as NONE.
        if (ni == null || !ni.isConnected()) {
            return NONE;
        }
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI;
        }
        if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            // CDMA and EVDO technologies also map to the GSM_ constants: 2G-era subtypes give
            // GSM_2, 3G-era ones GSM_3 and LTE GSM_4. Unlisted subtypes give OTHER.
            switch (ni.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return GSM_2;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return GSM_3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return GSM_4;
                default:
                    return OTHER;
            }
        }
        // Active networks that are neither WiFi nor mobile, such as Ethernet, end here.
        return OTHER;
    }

    /** Check if there is any connectivity to a mobile or WiFi network */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileConnected = false;
        // isConnectedOrConnecting also counts a network that is still being set up as connected.
        if (mobile != null)
            isMobileConnected = mobile.isConnectedOrConnecting();
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiCOnnected = false;
        if (wifi != null)
            isWifiCOnnected = wifi.isConnectedOrConnecting();
        // Either network type is enough to return true and set the flag.
        if (isMobileConnected || isWifiCOnnected) {
            _isConnectedToInternet = true;
            return true;
        }

        _isConnectedToInternet = false;
        return false;
    }
}
