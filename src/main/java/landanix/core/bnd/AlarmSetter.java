/*
 * Turns the syncenabled switch into a repeating alarm that broadcasts to
 * SyncServiceBroadcastReceiver. The PendingIntent is identified by request code 0 and its target.
 * It is first looked up with FLAG_NO_CREATE to tell whether an alarm is already armed. It is then
 * created or updated and handed, with the enabled flag, to Conf.setRepeatingAlarm.
 */
package landanix.core.bnd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Arms or cancels the scheduler of the syncs. SettingsActivity sends it syncenabled=true while at
 * least one connection has a sync schedule, syncenabled=false otherwise.
 *
 * The armed alarm wakes SyncServiceBroadcastReceiver every hour with syncschedule=true; the sync
 * service then runs each scheduled connection whose time slot has come (SyncServiceDelegate).
 */
public class AlarmSetter extends BroadcastReceiver {

    private static final String TAG = AlarmSetter.class.getName();

    public static final String SYNCENABLED = "syncenabled";

    /**
     * Minutes between two wake-ups of the scheduler: schedules and their offsets are whole hours.
     */
    private static final String SYNCPERIOD = "60";

    /**
     * {@inheritDoc}
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the string "true", in any case, enables the schedule. A missing extra counts as
        // disabled.
        boolean enabled = "true".equalsIgnoreCase(intent.getStringExtra(SYNCENABLED));
        LogHelper.d(TAG, "onReceive: " + SYNCENABLED + "=" + enabled);

        // This intent must match the one used when arming. PendingIntent matching compares the
        // target and action, not the extras, so request code 0 and this receiver identify the
        // alarm.
        Intent scheduleIntent = new Intent(context, SyncServiceBroadcastReceiver.class);
        scheduleIntent.putExtra(SyncService.SYNCSCHEDULE, "true");

        // An alarm already armed keeps its time, so the settings screen loading again does not
        // push the next wake-up back.
        if (enabled && PendingIntent.getBroadcast(context, 0, scheduleIntent, PendingIntent.FLAG_NO_CREATE) != null) {
            LogHelper.d(TAG, "Sync schedule already armed");
            return;
        }

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same identity and replaces
        // its extras. The cancel below therefore hits the object the alarm holds.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        new Conf(null).setRepeatingAlarm(context, SYNCPERIOD, null, enabled, pendingIntent);
        if (!enabled) {
            // Dropped as well, so the next syncenabled=true arms a new alarm.
            pendingIntent.cancel();
        }
    }
}
