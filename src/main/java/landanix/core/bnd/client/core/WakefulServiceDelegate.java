package landanix.core.bnd.client.core;

import android.content.Context;
import android.os.PowerManager;

import landanix.core.bnd.client.util.LogHelper;

/**
 * Delegate logic to manage wake locks
 */
public class WakefulServiceDelegate
{
  private final static String TAG  = WakefulServiceDelegate.class
                                       .getName();

  /**
   * Lock names -> E.g.: adb shell dumpsys power
   */
  public final static String  LOCK_NAME_STATIC = WakefulServiceDelegate.class
                                                 .getName() + ".Static";

  /**
   * Wakelocks
   */
  private static PowerManager.WakeLock lockStatic = null; // notice static

  /**
   * acquire a wake lock based on the passed parameters
   */
  public static synchronized void acquireStaticLock(Context context, int level)
  {
    try
    {
      PowerManager.WakeLock wakeLock = getLock(context, level);

      // Every call acquires the reference counted lock, so each acquire needs a matching release
      // before the lock is freed.
      if (wakeLock != null)
      {
        wakeLock.acquire();
        LogHelper.i(TAG, "Wake lock acquired");
      }
      else
        LogHelper.i(TAG, "Wake lock not available");
    }
    catch (Throwable e)
    {
      // Any failure, including a null context or a missing permission, is logged and swallowed;
      // callers cannot tell whether the lock was taken.
      LogHelper.e(TAG, "Cannot acquire wake lock", e);
    }
  }

  /**
   * release a wake lock
   */
  protected static synchronized void releaseStaticLock(Context context)
  {
    try
    {
      // Level -1 never creates a lock, so releasing before any acquire just finds null and logs.
      PowerManager.WakeLock wakeLock = getLock(context, -1);

      if (wakeLock != null && wakeLock.isHeld())
      {
        wakeLock.release();
        LogHelper.i(TAG, "Wake lock released");
      }
      else
        LogHelper.i(TAG, "Wake lock is not held");

      // Once no acquire remains outstanding, dropping the reference lets the next acquire build a
      // fresh lock, possibly with a different level.
      if (wakeLock == null || !wakeLock.isHeld())
        lockStatic = null; // cede and remove the reference to the wake lock
    }
    catch (Throwable e)
    {
      LogHelper.e(TAG, "Cannot release wake lock", e);
    }
  }

  /**
   * Synchronized so two callers cannot each create a separate lock; the level is ignored once a
   * lock exists, so the first acquire decides partial or full.
   */
  protected static synchronized PowerManager.WakeLock getLock(Context context, int level)
  {
    if (lockStatic == null && level >= 0)
    {
      PowerManager mgr = (PowerManager) context
          .getSystemService(Context.POWER_SERVICE);

      if (level == PowerManager.PARTIAL_WAKE_LOCK)
      {
        LogHelper.i(TAG, "Wake Lock: Partial");
        lockStatic = mgr.newWakeLock(level, LOCK_NAME_STATIC);
        lockStatic.setReferenceCounted(true);
      }
      else if (level == PowerManager.FULL_WAKE_LOCK)
      {
        LogHelper.i(TAG, "Wake Lock: Full");
        lockStatic = mgr.newWakeLock(level, LOCK_NAME_STATIC);
        lockStatic.setReferenceCounted(true);
      }
      else
      {
        // No lock is created for other levels, so getLock returns null and acquire only logs.
        LogHelper.i(TAG, "Wake Lock: Unknown");
      }
    }

    return (lockStatic);
  }
}
