/*
 * Static key-value store for messaging state, kept in the private SharedPreferences file
 * "messaging". Strings, string sets and string maps are written and read under keys the caller
 * chooses; maps are stored as a JSON object string. The key constants name the current and
 * previous token and the sync flags, whose values are the strings "true" and "false". Every method
 * is static synchronized, so calls from different threads take turns on the class lock. Each write
 * uses commit, so the data is saved when the call returns.
 */
package landanix.core.bnd.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import landanix.core.bnd.client.util.LogHelper;

public class RFMessagingLocalStorage  {

	private static final String TAG=RFMessagingLocalStorage.class.getName();

    private static final String FILENAME="messaging";

    /**
     * Keys for callers to pass to save and load; this class never reads them itself.
     */
    public static final String CURRENT_MESSAGING_TOKEN = "current_messaging_token";
    public static final String PREVIOUS_MESSAGING_TOKEN = "previous_messaging_token";

    public static final String MESSAGING_TOKEN_SYNC = "messaging_token_sync";
    public static final String MESSAGING_TOPIC_SUBSCRIPTION_SYNC = "messaging_topic_subscription_sync";
    public static final String MESSAGING_TOPIC_UNSUBSCRIPTION_SYNC = "messaging_topic_unsubscription_sync";

    /**
     * Sync flags are stored as these strings rather than as booleans, so compare the loaded value
     * with equals.
     */
    public static final String MESSAGING_SYNC_TRUE = "true";
    public static final String MESSAGING_SYNC_FALSE = "false";

	public static synchronized void save( Context ctx, String key, String content) {
		try {
			SharedPreferences settings = ctx.getSharedPreferences( FILENAME, Context.MODE_PRIVATE);

			// A null or empty key or null content makes the call a no-op, so save cannot remove a
			// key; only reset clears stored values.
			if( key == null || key.length() == 0 || content == null ) return;

            SharedPreferences.Editor editor = settings.edit();

            editor.putString( key, content );

            // commit writes synchronously; its boolean result is ignored, and any exception inside
            // the try is only logged.
            editor.commit(); // Very important
		}
		catch( Exception e ) {
			LogHelper.e(TAG, e.getMessage(),e);
		}
	}

	/**
	 * Returns null when the key is null, empty or not stored, or when the read throws.
	 */
	public static synchronized String load( Context ctx, String key ) {
		String content = null;

		try {
			SharedPreferences settings = ctx.getSharedPreferences( FILENAME, Context.MODE_PRIVATE );

            if( key == null || key.length() == 0 ) return null;

            content = settings.getString( key, null );
		}
		catch( Exception e ) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		
		return content;
	}


    /**
     * Stores the whole set under key; a null set or a null or empty key is ignored.
     */
    public static synchronized void saveSet( Context ctx, String key, Set<String> set) {

        try {
            SharedPreferences settings = ctx.getSharedPreferences( FILENAME, Context.MODE_PRIVATE);

            if( key == null || key.length() == 0 || set == null ) return;

            SharedPreferences.Editor editor = settings.edit();

            editor.putStringSet( key, set );

            editor.commit(); // Very important
        }
        catch( Exception e ) {
            LogHelper.e(TAG,e.getMessage(),e);
        }
    }

    /**
     * Returns null when nothing is stored under key, as well as for a null or empty key.
     */
    public static synchronized Set<String> loadSet( Context ctx, String key ) {
        Set<String> set= null;

        try {
            SharedPreferences settings = ctx.getSharedPreferences( FILENAME, Context.MODE_PRIVATE);

            if( key == null || key.length() == 0 ) return null;

            set = settings.getStringSet( key, null );
        }
        catch( Exception e ) {
            LogHelper.e(TAG,e.getMessage(),e);
        }

        return set;
    }

    public static synchronized void saveMap(Context ctx, String key, Map<String, String> map ) {
		try {
            SharedPreferences settings = ctx.getSharedPreferences( FILENAME, Context.MODE_PRIVATE);

			if( key == null || key.length() == 0 || map == null ) return;

			// Each entry becomes a JSON string field; e.g. a map with a→1 is stored as the text
			// {"a":"1"}.
			JSONObject json = new JSONObject( map );

            String mapJSON = json.toString();

            SharedPreferences.Editor editor = settings.edit();

            editor.putString( key, mapJSON );

            editor.commit(); // Very important
		}
		catch( Exception e ) {
            LogHelper.e(TAG,e.getMessage(),e);
		}
	}

    /**
     * Never returns null: a bad key, no stored value or unparsable text all give an empty map, and
     * if reading fails midway the entries already copied are kept.
     */
    public static synchronized Map<String, String> loadMap(Context ctx, String key ) {
		Map<String, String> map = new HashMap<String, String>();
		
		try {
            SharedPreferences settings = ctx.getSharedPreferences( FILENAME, Context.MODE_PRIVATE );

			if( key == null || key.length() == 0 ) return map;
			
			String mapJSON = settings.getString( key, null );

			if( mapJSON != null && mapJSON.length() > 0 )  {
				JSONObject json = new JSONObject( mapJSON );

				Iterator<String> it = json.keys();

				while( it.hasNext() ) {
					String k = it.next();
					// Values are cast to String, which matches what saveMap writes from a
					// Map<String,String>.
					map.put( k, (String) json.get( k ) );
				}
			}
		}
		catch( Exception e ) {
            LogHelper.e(TAG,e.getMessage(),e);
		}
		
		return map;
	}

    /**
     * Removes every key in the "messaging" file, including both tokens and all sync flags.
     */
    public static synchronized void reset(Context ctx ) {
		try {
			SharedPreferences settings = ctx.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();

            editor.clear();

            editor.commit(); // Very important
		}
		catch( Exception e ) {
            LogHelper.e(TAG,e.getMessage(),e);
		}
	}
}
