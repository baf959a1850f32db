/*
 * Turns incoming Firebase Cloud Messaging messages into system tray notifications and reacts to
 * token refreshes. onMessageReceived only logs the message and hands it to sendNotification.
 * sendNotification drops messages without a notification part. Otherwise it copies data entries
 * whose keys start with "fcm_" into an intent for SettingsActivity and posts the notification on
 * the "text_notification_channel" channel. onNewToken leaves token handling to Conf: it asks Conf
 * for the messaging token and then asks it to sync registration with the server.
 */
package landanix.core.bnd.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import landanix.core.bnd.R;
import landanix.core.bnd.SettingsActivity;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class RFFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Channel ID used both when creating the channel and when building each notification.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "text_notification_channel";

	private static final String TAG=RFFirebaseMessagingService.class.getName();

	@Override
	public void onNewToken(String refreshedToken) {
		// The refreshedToken argument goes only to the super call; the two Conf calls below get
		// just this Context, in this order.
		super.onNewToken( refreshedToken );

	    LogHelper.d( TAG, "New Token received" );

		Conf.getMessagingToken( this );
		Conf.synchronizeRegistrationWithServer( this );
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LogHelper.d(TAG,"FCM Message Id: "+remoteMessage.getMessageId());
		LogHelper.d(TAG,"FCM Notification Message: "+remoteMessage.getNotification());
		LogHelper.d(TAG,"FCM Data Message: "+remoteMessage.getData());
		LogHelper.d(TAG,"From: " + remoteMessage.getFrom());

		if( remoteMessage.getData().size() > 0 ) {
			LogHelper.d(TAG,"Message data payload: " + remoteMessage.getData());
		}

		if( remoteMessage.getNotification()!=null ) {
			LogHelper.d(TAG,"Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		// Data-only messages reach this call too but post nothing, since sendNotification returns
		// when getNotification() is null.
		sendNotification(remoteMessage);
	}

	private void sendNotification(RemoteMessage remoteMessage) {

		LogHelper.d(TAG,"Send Notification to System Tray: "+remoteMessage);

		if( remoteMessage == null ) return;

		if( remoteMessage.getNotification() == null ) return;

		// Tapping the notification opens SettingsActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an
		// instance already in the task by closing the activities above it.
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Gives each tap intent an action_id made of "none-" followed by the current time in
		// milliseconds, so the value differs between messages posted at different moments.
		intent.putExtra("action_id", "none-"+System.currentTimeMillis() );

		Map<String,String> data = remoteMessage.getData();

		if( data != null ) {
			Set<String> keys = data.keySet();

			// Only keys with the "fcm_" prefix become extras; for data {"fcm_id":"7","kind":"x"}
			// the activity receives fcm_id only.
			for (String key: keys) {
		        String value = data.get( key );
		        if( key.startsWith( "fcm_" )) {
		        	intent.putExtra( key, value );
		        }
		    }
		}

		// Request code 0 is shared by all messages, so FLAG_UPDATE_CURRENT puts this message's extras
		// on it. FLAG_ONE_SHOT lets the intent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		String messageBody = remoteMessage.getNotification().getBody();
		if( messageBody == null ) messageBody = "";

		String title = remoteMessage.getNotification().getTitle();
    	// A missing or empty title falls back to the app_name string; a missing body was turned
    	// into "" just above.
    	if( title == null || title.length() == 0 ) { title = getString(R.string.app_name);  }

        NotificationManager notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );

		// Since android Oreo notification channel is needed
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			// The channel is created only once; later calls find it registered and leave its
			// existing settings alone.
			if( notificationManager.getNotificationChannel( NOTIFICATION_CHANNEL_ID ) == null ) {
				NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_ID,"Messaging", NotificationManager.IMPORTANCE_DEFAULT );
				channel.setDescription( "Message Notifications" );
				notificationManager.createNotificationChannel( channel );
			}
		}

        Uri defaultSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder( this,NOTIFICATION_CHANNEL_ID )
                        .setSmallIcon( R.drawable.icon32 )
                        .setContentTitle( title )
                        .setContentText( messageBody )
                        .setAutoCancel( true )
                        .setSound( defaultSoundUri )
                        .setContentIntent( pendingIntent );


        // The fixed ID 0 means each new message replaces the notification already shown instead of
        // adding another; setAutoCancel removes it once tapped.
        notificationManager.notify( 0 , notificationBuilder.build());
	}
}
