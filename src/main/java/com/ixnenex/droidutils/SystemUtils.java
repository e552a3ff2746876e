/*
 * Wraps Android system services for Wi-Fi, battery optimization and package info, reaching them
 * through the AppDelegateBase application instance. changeWifiState is the blocking call: it
 * registers a connectivity receiver on its own handler thread and asks WifiManager to switch. It
 * then waits on a latch that the receiver releases once isWifiConnected matches the requested
 * state.
 */
package com.ixnenex.droidutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;

import com.ixnenex.droidutils.logging.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@SuppressWarnings( "deprecation" )
public final class SystemUtils {

	private SystemUtils()
	{
	}

	private static final String TAG = "SystemUtils";
	private static final Logger logger = AppDelegateBase.getInstance().getLogger( TAG );

	/**
	 * onStateChanged runs on the background handler thread, and onTimeout runs on the thread that
	 * called changeWifiState.
	 */
	public interface WifiStateListener {
		void onStateChanged();

		void onTimeout();
	}

	public static void changeWifiState( boolean enable, final WifiStateListener wifiStateListener )
	{
		Context context = AppDelegateBase.getInstance().getApplicationContext();
		IntentFilter intentFilter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );

		// A separate looper lets the receiver run while the calling thread is blocked in
		// latch.await.
		HandlerThread handlerThread = new HandlerThread( "wifiStateListenerThread" );
		handlerThread.start();
		Handler handler = new Handler( handlerThread.getLooper() );

		final CountDownLatch latch = new CountDownLatch( 1 );

		final boolean state = enable;
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive( Context receiverContext, Intent intent )
			{
				// Compares network connectivity, not the radio state, so enabling only counts once
				// Wi-Fi is the active network.
				if( isWifiConnected() == state )
				{
					if( wifiStateListener != null )
					{
						wifiStateListener.onStateChanged();
					}
					// Unregistering before countDown stops further callbacks once the wanted state
					// is reached.
					receiverContext.unregisterReceiver( this );
					latch.countDown();
				}
			}
		};

		// Registered before setWifiEnabled so that a broadcast sent right after the switch is not
		// missed.
		context.registerReceiver( receiver, intentFilter, null, handler );

		WifiManager wifiManager = (WifiManager) AppDelegateBase.getInstance().getApplicationContext().getSystemService( Context.WIFI_SERVICE );
		wifiManager.setWifiEnabled( enable );

		try
		{
			// Blocks the caller for up to 10 seconds.
			boolean awaited = latch.await( 10, TimeUnit.SECONDS );
			if( !awaited )
			{
				if( wifiStateListener != null )
				{
					wifiStateListener.onTimeout();
				}
				context.unregisterReceiver( receiver );
			}
		}
		catch( InterruptedException e )
		{
			logger.e( e );
			context.unregisterReceiver( receiver );
			// Restores the interrupt flag so callers can still see it.
			Thread.currentThread().interrupt();
		}
		finally
		{
			// Quitting in finally stops the handler thread on every path.
			handlerThread.quit();
		}
	}

	public static boolean isWifiConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) AppDelegateBase.getInstance().getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE );
		NetworkInfo wifiInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives false.
		return wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void requestDozeModeWhitelist(Context context ) {

		Intent intent = new Intent();
		String packageName = context.getPackageName();
		PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
		// If the package is already exempt, this opens the general battery optimization list.
		// Otherwise it asks the user to exempt this package.
		if( powerManager.isIgnoringBatteryOptimizations( packageName ) )
			intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		else {
			intent.setAction( Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + packageName));
		}
		context.startActivity(intent);

	}

	public static boolean isWhitelistedFromDoze()
	{
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + ApplicationUtils.getPackageName()));

		// If no activity handles the exemption request, the device is treated as exempt.
		boolean dozeAvailable = ( intent.resolveActivityInfo( AppDelegateBase.getInstance().getPackageManager(), 0) != null );
		if( dozeAvailable )
		{
			PowerManager powerManager = (PowerManager) AppDelegateBase.getInstance().getSystemService(Context.POWER_SERVICE);
			// Below Android M there is no check, so true is returned.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				return powerManager.isIgnoringBatteryOptimizations(ApplicationUtils.getPackageName());
			}
			return true;
		}
		return true;
	}

	public static int getAppVersion()
	{
		// Stays -1 when the package lookup fails.
		int versionCode = -1;
		PackageInfo packageInfo;
		String packageName = AppDelegateBase.getInstance().getPackageName();
		try
		{
			packageInfo = AppDelegateBase.getInstance().getPackageManager().
					getPackageInfo( packageName, 0 );
			versionCode = packageInfo.versionCode;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			logger.e( e );
		}
		return versionCode;
	}
}
