/*
 * Forwards every broadcast it receives to SyncServiceBackground. onReceive points the intent at
 * that service class and enqueues it as job work, so the sync runs in the background service
 * rather than inside the receiver.
 */
package landanix.core.bnd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import landanix.core.bnd.client.util.LogHelper;

public class SyncServiceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SyncServiceBroadcastReceiver.class.getName();

    /**
     * {@inheritDoc}
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // setComponent changes and returns the same intent, so its action and extras reach the
        // service unchanged.
        LogHelper.d(TAG, "onReceive");
        //Redirect to the intent service
        SyncServiceBackground.enqueueWork(
                context,
                intent.setComponent(new ComponentName(context.getPackageName(), SyncServiceBackground.class.getName()))
        );
    }

}
