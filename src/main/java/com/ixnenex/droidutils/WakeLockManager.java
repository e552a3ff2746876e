/*
 * Tracks partial wake locks by string id in a shared map, so code holding an id can release a lock
 * acquired elsewhere. The synchronized acquire and release keep their check-then-act steps on the
 * map together, and the id doubles as the wake lock tag.
 */
package com.ixnenex.droidutils;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.ixnenex.droidutils.logging.Logger;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final public class WakeLockManager {

	private static final String TAG = "WakeLockManager";
	private static final Logger logger = AppDelegateBase.getInstance().getLogger( TAG );

	private static final ConcurrentHashMap<String, WakeLock> wakeLocks;

	private static final PowerManager powerManager;

	public static final String EXTRA_WAKELOCK_ID = "wakelock_manager_wakelock_ID";

	private WakeLockManager()
	{
	}

	/**
	 * Runs at class load, so AppDelegateBase must already have an instance.
	 */
	static
	{
		wakeLocks = new ConcurrentHashMap<String, WakeLock>();
		powerManager = (PowerManager) AppDelegateBase.getInstance().getSystemService( Context.POWER_SERVICE );
	}

	public static String acquireWakeLock()
	{
		String lockId = UUID.randomUUID().toString();
		acquireWakeLock( lockId );
		return lockId;
	}

	public static synchronized void acquireWakeLock( String lockId )
	{
		WakeLock wakeLock;

		if( wakeLocks.containsKey( lockId ) )
		{
			wakeLock = wakeLocks.get( lockId );
		}
		else
		{
			wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, lockId );
			wakeLocks.put( lockId, wakeLock );
		}

		// Repeat acquires with one id do nothing, so a single release frees the lock.
		if( !wakeLock.isHeld() )
		{
			wakeLock.acquire();
		}
	}

	public static synchronized void releaseWakeLock( String lockId )
	{
		if( wakeLocks.containsKey( lockId ) )
		{
			WakeLock wakeLock = wakeLocks.get( lockId );
			if( wakeLock.isHeld() )
			{
				wakeLock.release();
			}
			// Removing the entry means a later acquire with this id creates a fresh lock. Unknown
			// ids are ignored.
			wakeLocks.remove( lockId );
		}
	}
}
