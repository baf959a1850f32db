/*
 * Turns each received broadcast into an app-specific NETWORKSTATE_CHANGED broadcast that carries
 * whether Conf.isDataConnectionAvailable reports a data connection.
 */
package landanix.core.bnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class NetworkChangeHandler extends BroadcastReceiver {

    private static final String TAG = NetworkChangeHandler.class.getName();
	/**
	 * Action and boolean extra key of the rebroadcast, both prefixed with the class name.
	 */
	public static final String NETWORKSTATECHANGED = NetworkChangeHandler.class.getName() + ".action.NETWORKSTATE_CHANGED";
	public static final String NETWORKSTATECHANGED_STATUS = NetworkChangeHandler.class.getName() + ".NETWORKSTATE_CHANGED_STATUS";

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	try
		{
    		boolean connected = Conf.isDataConnectionAvailable(context);
    		Intent evIntent = new Intent();
    		evIntent.setAction(NETWORKSTATECHANGED);
			evIntent.putExtra(NETWORKSTATECHANGED_STATUS, connected);
			context.sendBroadcast(evIntent);
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so onReceive does not throw.
			LogHelper.e(TAG, e.getMessage(), e);
		}
    }
}
