/*
 * Persists one set of MMS connection values, namely the MMSC, the proxy, the proxy port and a
 * phone number, in a private SharedPreferences file named after the class. The single shared
 * Instance is created when the class loads, so AppDelegateBase must already have an instance by
 * then. Every setter and clear writes synchronously with commit and ignores its boolean result.
 */
package com.ixnenex.droidutils.phone.mms;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;

/**
 * Stores the MMS APN settings in shared preferences.
 */
public final class MMSApnSettings {
  private static final String TAG = MMSApnSettings.class.getSimpleName();

  public static final MMSApnSettings Instance = new MMSApnSettings();

  private static final String KEY_APN_MMSC = "apn_mmsc";
  private static final String KEY_APN_PROXY = "apn_proxy";
  private static final String KEY_APN_PROXY_PORT = "apn_proxy_port";
  private static final String KEY_PHONE_NUMBER = "apn_phone_number";

  private SharedPreferences mPreferences;

  private MMSApnSettings() {
    // Declare private constructor for singleton.
    mPreferences = AppDelegateBase.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
  }

  public void clear() {
    mPreferences.edit().clear().commit();
  }

  /**
   * Only the MMSC counts, so settings that hold a proxy, port or phone number but no MMSC still
   * report empty.
   */
  public boolean isEmpty() {
    return StringUtils.isBlank(getMMSC());
  }

  public String getMMSC() {
    return mPreferences.getString(KEY_APN_MMSC, null);
  }

  public void setMMSC(String MMSC) {
    mPreferences.edit().putString(KEY_APN_MMSC, MMSC).commit();
  }

  public String getProxy() {
    return mPreferences.getString(KEY_APN_PROXY, null);
  }

  public void setProxy(String proxy) {
    mPreferences.edit().putString(KEY_APN_PROXY, proxy).commit();
  }

  /**
   * Returns 0 when no port has been stored.
   */
  public int getProxyPort() {
    return mPreferences.getInt(KEY_APN_PROXY_PORT, 0);
  }

  public void setProxyPort(int proxyPort) {
    mPreferences.edit().putInt(KEY_APN_PROXY_PORT, proxyPort).commit();
  }

  public String getPhoneNumber() {
    return mPreferences.getString(KEY_PHONE_NUMBER, null);
  }

  public void setPhoneNumber(String phoneNumber) {
    mPreferences.edit().putString(KEY_PHONE_NUMBER, phoneNumber).commit();
  }

}
