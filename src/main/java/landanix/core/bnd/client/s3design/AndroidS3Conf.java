/*
 * Keeps the app-wide settings and those of one S3 connection in two string maps mirrored from
 * SharedPreferences, and posts actions to the membership backend. The S3 credentials and bucket
 * options are pushed into the S3Conf parent by applyS3Fields after each load or reset, and pulled
 * back by collectS3Fields before a save. load snapshots what it read, and save writes only the
 * keys changed since then, after rereading the alias list, so callers load, edit, then save.
 * Backend actions run through postAction, which adds the account, and then post, which adds device
 * and version under an optional hard timeout.
 */
package landanix.core.bnd.client.s3design;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.TFileViewDecorator;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.bnd.client.http.OptimizedHttpClientFactory;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3.rest.S3GetMethod;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.client.util.PBE;
import landanix.core.bnd.messaging.RFMessage;
import landanix.core.bnd.messaging.RFMessages;
import landanix.core.bnd.remotesettings.RemoteSetting;
import landanix.core.bnd.remotesettings.RemoteSettingFilter;
import landanix.core.bnd.remotesettings.RemoteSettingLoaderContext;

/**
 * The settings of each S3 connection (alias) and the overall settings of the app, kept in the
 * SharedPreferences file Conf.PREFERENCESFILE, and the calls to the membership backend.
 *
 * Preferences: an overall setting is stored under its key ("s3.language"), a setting of a
 * connection under the alias, a dot and its key ("Docs.s3.url"). "s3.aliases" holds the aliases
 * separated by commas (S3SettingsActivity refuses a comma in a name), "s3.alias.current" the
 * connection last saved. A settings file (importAsFile, exportAsFile, update) is a Properties
 * file with the same keys: the overall keys as they are, each connection numbered from 1
 * ("1.s3.alias", "1.s3.url"...); the unnumbered form SettingsMonitor reads ("s3.alias",
 * "s3.url"...) is taken as one connection. A value in braces is a PBE ciphered value.
 *
 * The overall settings "membership_host" and "s3_host" (scheme://host:port) point the membership
 * backend and the default S3 endpoint of a new connection at another host; they are set only in
 * the preferences and are kept by removeAll.
 *
 * Backend calls: an HTTP POST of a form (action, login, password, device, version and the fields
 * of the action) to the membership URL, answered by a JSON object.
 */
public class AndroidS3Conf extends S3Conf {
	private static final String TAG = AndroidS3Conf.class.getName();

	/**
	 * Languages of the languages_supported array, by position; "" is the device language.
	 */
	public static final Map<Integer, String> LANGUAGES = new LinkedHashMap<Integer, String>();

	/**
	 * Sync periods in hours of the sync_schedules array, by position; "none" is no schedule.
	 */
	public static final Map<Integer, String> SYNCSCHEDULES = new LinkedHashMap<Integer, String>();

	/**
	 * Sync reports of the sync_reports array, by position: "reportbefore" shows only the review
	 * before the transfer, "reportafter" only the report after it, "reportboth" both.
	 */
	public static final Map<Integer, String> SYNCREPORTS = new LinkedHashMap<Integer, String>();

	/**
	 * Sync criteria, by position, as SyncServiceDelegate reads them.
	 */
	public static final Map<Integer, String> SYNCCRITERIA = new LinkedHashMap<Integer, String>();

	/**
	 * Ways to open a file of the storage access framework, as FileChooserActivity reads them.
	 */
	public static final Map<Integer, String> SAFOPENMODES = new LinkedHashMap<Integer, String>();

	/**
	 * Transfer retries, by spinner position; "0" is no retry.
	 */
	public static final Map<Integer, String> RETRIES = new LinkedHashMap<Integer, String>();

	/**
	 * Sync types of the sync_types array, by position (0 local to remote, 1 remote to local, 2
	 * both ways, as SyncServiceDelegate numbers them).
	 */
	public static final Map<Integer, String> SYNCTYPES = new LinkedHashMap<Integer, String>();

	/**
	 * Connect modes of the sync_connectmodes array, by position.
	 */
	public static final Map<Integer, String> SYNCCONNECTMODES = new LinkedHashMap<Integer, String>();

	static {
		LANGUAGES.put(0, "");
		LANGUAGES.put(1, "en");
		LANGUAGES.put(2, "fr");
		LANGUAGES.put(3, "es");

		// Values are hours as text, not positions: position 3 is 4 hours, and position 7 is a
		// week, 7 × 24 = 168 hours.
		SYNCSCHEDULES.put(0, "none");
		SYNCSCHEDULES.put(1, "1");
		SYNCSCHEDULES.put(2, "2");
		SYNCSCHEDULES.put(3, "4");
		SYNCSCHEDULES.put(4, "6");
		SYNCSCHEDULES.put(5, "12");
		SYNCSCHEDULES.put(6, "24");
		SYNCSCHEDULES.put(7, "168");

		// Position 0 is "reportboth", which is also the overall default, so the first spinner
		// entry matches a fresh install.
		SYNCREPORTS.put(0, "reportboth");
		SYNCREPORTS.put(1, "reportbefore");
		SYNCREPORTS.put(2, "reportafter");

		SYNCCRITERIA.put(0, "namesize");
		SYNCCRITERIA.put(1, "namesizedate");
		SYNCCRITERIA.put(2, "namesizedatenewest");

		SAFOPENMODES.put(0, "localcopy");
		SAFOPENMODES.put(1, "localmap");

		// From position 4 on, the position is not the count (4 gives 5 retries, 5 gives 10), so
		// callers must read the value.
		RETRIES.put(0, "0");
		RETRIES.put(1, "1");
		RETRIES.put(2, "2");
		RETRIES.put(3, "3");
		RETRIES.put(4, "5");
		RETRIES.put(5, "10");

		// The stored setting is the name, not the number; checkSyncFolder compares these names as
		// text.
		SYNCTYPES.put(0, "mirrorlocal");
		SYNCTYPES.put(1, "mirrorremote");
		SYNCTYPES.put(2, "mirrorboth");

		SYNCCONNECTMODES.put(0, "online");
		SYNCCONNECTMODES.put(1, "offline");
	}

	// Keys kept by the app itself
	private static final String ALIASES = "s3.aliases";
	private static final String CURRENTALIAS = "s3.alias.current";
	/**
	 * Holds a JSON array of ext ids; remove appends to it and loadOverall reads it into
	 * removedExtid.
	 */
	private static final String REMOVEDEXTID = "s3.removed.extid";
	private static final String MEMBERSHIPHOST = "membership_host";
	private static final String S3HOST = "s3_host";

	// Overall keys, device and licence state (never exported)
	private static final String UID = "s3.uid";
	private static final String KEYLCK = "s3.keylck";
	private static final String VERSION = "s3.version";
	private static final String UNLOCKVERSION = "s3.unlockversion";
	private static final String UUID = "s3.uuid";

	// Overall keys, user settings
	private static final String AUTHLOGINOVERALL = "s3.auth.login.overall";
	private static final String AUTHPWDOVERALL = "s3.auth.pwd.overall";
	private static final String SYNCNETWORKOVERALL = "s3.sync.network.overall";
	private static final String SYNCPOWEROVERALL = "s3.sync.power.overall";
	private static final String SYNCSCHEDULEOVERALL = "s3.sync.schedule.overall";
	private static final String SYNCSCHEDULEOFFSETOVERALL = "s3.sync.schedule.offset.overall";
	private static final String SYNCCONNECTMODEOVERALL = "s3.sync.connectmode.overall";
	private static final String SYNCCUSTOMICONSOVERALL = "s3.sync.customicons.overall";
	private static final String SYNCMANAGEICONSOVERALL = "s3.sync.manageicons.overall";
	private static final String SYNCREPORT = "s3.sync.report";
	private static final String SYNCCRITERIAKEY = "s3.sync.criteria";
	private static final String NOTIFICATIONOVERALL = "s3.notification.overall";
	private static final String NOTIFICATIONALL = "s3.notification.all";
	private static final String DOWNLOADPROMPTOVERALL = "s3.downloadprompt.overall";
	private static final String HOMEDIR = "s3.homedir";
	private static final String LANGUAGE = "s3.language";
	private static final String LAYOUT = "s3.layout";
	private static final String FONTSCALE = "s3.fontscale";
	private static final String FORCESSL = "s3.forcessl";
	private static final String HIDDENFILE = "s3.hiddenfile";
	private static final String TIP = "s3.tip";
	private static final String TRANSFERWAKELOCK = "s3.transfer.wakelock";
	private static final String SAFOPENMODE = "s3.safopenmode";

	// Connection keys
	private static final String ALIAS = "s3.alias";
	private static final String EXTID = "s3.extid";
	private static final String URL = "s3.url";
	private static final String KEYID = "s3.keyid";
	private static final String KEY = "s3.key";
	private static final String BUCKET = "s3.bucket";
	private static final String ACL = "s3.acl";
	private static final String BUCKETCREATION = "s3.bucketcreation";
	private static final String LOCATION = "s3.location";
	private static final String STORAGECLASS = "s3.storageclass";
	private static final String SERVERENCRYPTION = "s3.serverencryption";
	private static final String SERVERENCRYPTIONCUSTOM = "s3.serverencryption.custom";
	private static final String VIRTUALHOST = "s3.virtualhost";
	private static final String SIGNATUREV4 = "s3.signaturev4";
	private static final String STORAGE = "s3.storage";
	private static final String LOCALDIR = "s3.localdir";
	private static final String LOCALRELATIVEDIR = "s3.localdir.relative";
	private static final String REMOTEDIR = "s3.remotedir";
	private static final String RESUME = "s3.resume";
	private static final String RETRY = "s3.retry";
	private static final String NOTIFICATION = "s3.notification";
	private static final String WIDGETID = "s3.widgetid";
	private static final String CPEXTENSION = "s3.cpextension";
	private static final String UPLOADQUOTA = "s3.uploadquota";
	private static final String SYNCTYPE = "s3.sync.type";
	private static final String SYNCLOCALDIR = "s3.sync.localdir";
	private static final String SYNCLOCALRELATIVEDIR = "s3.sync.localdir.relative";
	private static final String SYNCREMOTEDIR = "s3.sync.remotedir";
	private static final String SYNCINCLUDEDIRECTORIES = "s3.sync.includedirectories";
	private static final String SYNCDELETEDISCREPANCIES = "s3.sync.deletediscrepancies";
	private static final String SYNCNETWORK = "s3.sync.network";
	private static final String SYNCSCHEDULE = "s3.sync.schedule";
	private static final String SYNCSCHEDULEOFFSET = "s3.sync.schedule.offset";
	private static final String SYNCCONNECTMODE = "s3.sync.connectmode";
	private static final String SYNCLASTDATE = "s3.sync.lastdate";
	private static final String SYNCEXCLUDELOCALDIR = "s3.sync.exclude.localdir";
	private static final String SYNCEXCLUDEREMOTEDIR = "s3.sync.exclude.remotedir";
	private static final String AUTHURL = "s3.auth.url";
	private static final String AUTHLOGIN = "s3.auth.login";
	private static final String AUTHPWD = "s3.auth.pwd";
	private static final String MEMBERSHIP = "s3.membership";
	private static final String RESOURCESDIR = "s3.resourcesdir";
	private static final String SECURITYLEVEL = "s3.security.level";
	private static final String SECURITYCATEGORIES = "s3.security.categories";
	private static final String SECURITYAUTHORIZATIONSTATUS = "s3.security.authorizationstatus";
	private static final String SECURITYMANAGESTATUS = "s3.security.managestatus";
	private static final String DELIVERYPOLICY = "s3.delivery.policy";
	private static final String CATEGORYINSTALL = "s3.category.install";

	/**
	 * Read by loadOverall together with the setting keys, but exportAsFile and update walk only
	 * SETTINGKEYS, so these keys never travel in a settings file. UID, KEYLCK and VERSION have no
	 * default, so they read as null until they are stored.
	 */
	private static final String[] DEVICEKEYS = { UID, KEYLCK, VERSION, UNLOCKVERSION, UUID };

	/**
	 * Overall keys that are read, exported and imported. A key added here also needs an
	 * OVERALLDEFAULTS entry to have a value before it is first stored.
	 */
	private static final String[] SETTINGKEYS = { AUTHLOGINOVERALL, AUTHPWDOVERALL, SYNCNETWORKOVERALL, SYNCPOWEROVERALL,
			SYNCSCHEDULEOVERALL, SYNCSCHEDULEOFFSETOVERALL, SYNCCONNECTMODEOVERALL, SYNCCUSTOMICONSOVERALL, SYNCMANAGEICONSOVERALL,
			SYNCREPORT, SYNCCRITERIAKEY, NOTIFICATIONOVERALL, NOTIFICATIONALL, DOWNLOADPROMPTOVERALL, HOMEDIR, LANGUAGE, LAYOUT,
			FONTSCALE, FORCESSL, HIDDENFILE, TIP, TRANSFERWAKELOCK, SAFOPENMODE };

	/**
	 * Every key stored under an alias prefix. save, remove, export and import all walk this array,
	 * so a connection key left out of it is neither written nor removed. ALIAS is absent because
	 * the alias is the prefix itself; exportAsFile writes it separately.
	 */
	private static final String[] CONNECTIONKEYS = { EXTID, URL, KEYID, KEY, BUCKET, ACL, BUCKETCREATION, LOCATION, STORAGECLASS,
			SERVERENCRYPTION, SERVERENCRYPTIONCUSTOM, VIRTUALHOST, SIGNATUREV4, STORAGE, LOCALDIR, LOCALRELATIVEDIR, REMOTEDIR, RESUME,
			RETRY, NOTIFICATION, WIDGETID, CPEXTENSION, UPLOADQUOTA, SYNCTYPE, SYNCLOCALDIR, SYNCLOCALRELATIVEDIR, SYNCREMOTEDIR,
			SYNCINCLUDEDIRECTORIES, SYNCDELETEDISCREPANCIES, SYNCNETWORK, SYNCSCHEDULE, SYNCSCHEDULEOFFSET, SYNCCONNECTMODE,
			SYNCLASTDATE, SYNCEXCLUDELOCALDIR, SYNCEXCLUDEREMOTEDIR, AUTHURL, AUTHLOGIN, AUTHPWD, MEMBERSHIP, RESOURCESDIR,
			SECURITYLEVEL, SECURITYCATEGORIES, SECURITYAUTHORIZATIONSTATUS, SECURITYMANAGESTATUS, DELIVERYPOLICY, CATEGORYINSTALL };

	/**
	 * Put in place before any preference is read; readKeys overwrites only the keys actually
	 * stored.
	 */
	private static final HashMap<String, String> OVERALLDEFAULTS = new HashMap<String, String>();
	/**
	 * NOTIFICATION and CPEXTENSION have no default, so a fresh connection returns null for them.
	 * URL is absent because resetS3Settings fills it from getDefaultUrl, which depends on s3Host.
	 */
	private static final HashMap<String, String> CONNECTIONDEFAULTS = new HashMap<String, String>();

	static {
		OVERALLDEFAULTS.put(UNLOCKVERSION, "");
		OVERALLDEFAULTS.put(UUID, "");
		OVERALLDEFAULTS.put(AUTHLOGINOVERALL, "");
		OVERALLDEFAULTS.put(AUTHPWDOVERALL, "");
		OVERALLDEFAULTS.put(SYNCNETWORKOVERALL, "");
		OVERALLDEFAULTS.put(SYNCPOWEROVERALL, "");
		OVERALLDEFAULTS.put(SYNCSCHEDULEOVERALL, "none");
		OVERALLDEFAULTS.put(SYNCSCHEDULEOFFSETOVERALL, "0");
		OVERALLDEFAULTS.put(SYNCCONNECTMODEOVERALL, "online");
		OVERALLDEFAULTS.put(SYNCCUSTOMICONSOVERALL, "false");
		OVERALLDEFAULTS.put(SYNCMANAGEICONSOVERALL, "true");
		OVERALLDEFAULTS.put(SYNCREPORT, "reportboth");
		OVERALLDEFAULTS.put(SYNCCRITERIAKEY, "namesizedatenewest");
		OVERALLDEFAULTS.put(NOTIFICATIONOVERALL, "true");
		OVERALLDEFAULTS.put(NOTIFICATIONALL, "true");
		OVERALLDEFAULTS.put(DOWNLOADPROMPTOVERALL, "false");
		OVERALLDEFAULTS.put(HOMEDIR, "");
		OVERALLDEFAULTS.put(LANGUAGE, "");
		OVERALLDEFAULTS.put(LAYOUT, "2");
		OVERALLDEFAULTS.put(FONTSCALE, "100%");
		OVERALLDEFAULTS.put(FORCESSL, "false");
		OVERALLDEFAULTS.put(HIDDENFILE, "false");
		OVERALLDEFAULTS.put(TIP, "true");
		OVERALLDEFAULTS.put(TRANSFERWAKELOCK, "1");
		OVERALLDEFAULTS.put(SAFOPENMODE, "localcopy");

		CONNECTIONDEFAULTS.put(EXTID, "");
		CONNECTIONDEFAULTS.put(KEYID, "");
		CONNECTIONDEFAULTS.put(KEY, "");
		CONNECTIONDEFAULTS.put(BUCKET, "");
		CONNECTIONDEFAULTS.put(ACL, "private");
		CONNECTIONDEFAULTS.put(BUCKETCREATION, "false");
		CONNECTIONDEFAULTS.put(LOCATION, "");
		CONNECTIONDEFAULTS.put(STORAGECLASS, "");
		CONNECTIONDEFAULTS.put(SERVERENCRYPTION, "");
		CONNECTIONDEFAULTS.put(SERVERENCRYPTIONCUSTOM, "");
		CONNECTIONDEFAULTS.put(VIRTUALHOST, VIRTUALHOST_DISABLED);
		CONNECTIONDEFAULTS.put(SIGNATUREV4, "false");
		CONNECTIONDEFAULTS.put(STORAGE, STORAGE_AMZ);
		CONNECTIONDEFAULTS.put(LOCALDIR, "");
		CONNECTIONDEFAULTS.put(LOCALRELATIVEDIR, "");
		CONNECTIONDEFAULTS.put(REMOTEDIR, "");
		CONNECTIONDEFAULTS.put(RESUME, "false");
		CONNECTIONDEFAULTS.put(RETRY, "0");
		CONNECTIONDEFAULTS.put(WIDGETID, "");
		CONNECTIONDEFAULTS.put(UPLOADQUOTA, "");
		CONNECTIONDEFAULTS.put(SYNCTYPE, "mirrorremote");
		CONNECTIONDEFAULTS.put(SYNCLOCALDIR, "");
		CONNECTIONDEFAULTS.put(SYNCLOCALRELATIVEDIR, "");
		CONNECTIONDEFAULTS.put(SYNCREMOTEDIR, "");
		CONNECTIONDEFAULTS.put(SYNCINCLUDEDIRECTORIES, "true");
		CONNECTIONDEFAULTS.put(SYNCDELETEDISCREPANCIES, "false");
		CONNECTIONDEFAULTS.put(SYNCNETWORK, "");
		CONNECTIONDEFAULTS.put(SYNCSCHEDULE, "");
		CONNECTIONDEFAULTS.put(SYNCSCHEDULEOFFSET, "");
		CONNECTIONDEFAULTS.put(SYNCCONNECTMODE, "offline");
		CONNECTIONDEFAULTS.put(SYNCLASTDATE, "");
		CONNECTIONDEFAULTS.put(AUTHURL, "");
		CONNECTIONDEFAULTS.put(AUTHLOGIN, "");
		CONNECTIONDEFAULTS.put(AUTHPWD, "");
		CONNECTIONDEFAULTS.put(MEMBERSHIP, "");
		CONNECTIONDEFAULTS.put(RESOURCESDIR, "");
		CONNECTIONDEFAULTS.put(SECURITYLEVEL, "");
		CONNECTIONDEFAULTS.put(SECURITYCATEGORIES, "");
		CONNECTIONDEFAULTS.put(SECURITYAUTHORIZATIONSTATUS, "false");
		CONNECTIONDEFAULTS.put(SECURITYMANAGESTATUS, "false");
		CONNECTIONDEFAULTS.put(DELIVERYPOLICY, "");
		CONNECTIONDEFAULTS.put(CATEGORYINSTALL, "");
	}

	/**
	 * Default endpoint of a new connection, unless the "s3_host" setting points it elsewhere.
	 */
	private static final String DEFAULTURL = S3AWSSECUREURL;

	/**
	 * Control files of the file lists: the layout of a folder and its custom icons.
	 */
	private static final String CONTROLFILES = "^(\\.layout\\.txt|\\.folder\\.(png|jpg|jpeg|jpe|gif)|\\.notext\\.folder\\.(png|jpg|jpeg|jpe|gif))$";

	/**
	 * Used by loadMessages, which builds a new formatter per call; a date that does not parse is
	 * logged and the message keeps no date.
	 */
	private static final String MESSAGEDATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * overall holds the app-wide keys without a prefix. connection holds the keys of the current
	 * alias, stored without the "alias." prefix.
	 */
	private HashMap<String, String> overall = new HashMap<String, String>();
	private HashMap<String, String> connection = new HashMap<String, String>();

	/**
	 * What load read, so that save writes only what changed here and keeps the changes other
	 * screens and services saved meanwhile.
	 */
	private HashMap<String, String> storedOverall = new HashMap<String, String>();
	/**
	 * Paired with storedAlias, the alias whose stored values this map holds; it is null when the
	 * values are defaults not yet written under any alias.
	 */
	private HashMap<String, String> storedConnection = new HashMap<String, String>();
	private String storedAlias = null;

	/**
	 * Null after resetS3Settings. save writes the connection only when this is non-empty.
	 */
	private String currentAlias = null;
	private ArrayList<String> aliases = new ArrayList<String>();
	/**
	 * As last loaded or removed; getRemovedExtid hands out copies, so callers cannot change it.
	 */
	private ArrayList<String> removedExtid = new ArrayList<String>();
	/**
	 * Live lists between load and save; getters hand out these very lists, and collectS3Fields
	 * turns them into JSON under the SYNCEXCLUDE keys when saving.
	 */
	private ArrayList<String> syncExcludeLocalDirectory = new ArrayList<String>();
	private ArrayList<String> syncExcludeRemoteDirectory = new ArrayList<String>();

	/**
	 * Both are read from the preferences by loadOverall; null or empty keeps the ExternalKeys URLs
	 * and DEFAULTURL.
	 */
	private String membershipHost = null;
	private String s3Host = null;

	/**
	 * transient, so it is skipped if the conf is serialized; save never writes it either.
	 */
	private transient TFileViewDecorator tmpDecorator = null;

	/**
	 * Starts from the defaults with no alias. storedOverall is set equal to overall, so a save
	 * before any load writes no overall key.
	 */
	public AndroidS3Conf() {
		super();
		overall.putAll(OVERALLDEFAULTS);
		storedOverall.putAll(overall);
		resetS3Settings();
	}

	/*
	 * Load, save and remove
	 */

	/**
	 * Loads the overall settings and the connection last saved (defaults when there is none).
	 */
	public void load(SharedPreferences prefs) {
		// Overall first: both branches test the alias against the list loadOverall has just read.
		loadOverall(prefs);
		String alias = prefs.getString(CURRENTALIAS, null);
		// A last-saved alias that is no longer in the list, removed by another screen, falls back
		// to the defaults instead of reading leftover keys.
		if (alias != null && aliases.contains(alias)) {
			loadConnection(prefs, alias);
		} else {
			resetS3Settings();
			// The defaults become the snapshot so an untouched new connection shows no change,
			// while storedAlias null still makes a later named save write every key.
			storedConnection = new HashMap<String, String>(connection);
			storedAlias = null;
		}
	}

	/**
	 * Loads the overall settings and the connection of the alias; an unknown alias gets the
	 * defaults of a new connection under that name.
	 */
	public void load(SharedPreferences prefs, String alias) {
		loadOverall(prefs);
		loadConnection(prefs, alias);
	}

	private void loadOverall(SharedPreferences prefs) {
		// Cleared and refilled from the defaults so a key removed from the preferences does not
		// keep the value of an earlier load.
		overall.clear();
		overall.putAll(OVERALLDEFAULTS);
		readKeys(prefs, "", DEVICEKEYS, overall);
		readKeys(prefs, "", SETTINGKEYS, overall);
		// Snapshot taken after reading and before any setter runs, so save sees only later edits.
		storedOverall = new HashMap<String, String>(overall);

		// Both host settings are read again on every load, so a change to them takes effect from
		// the next load.
		aliases = splitAliases(prefs.getString(ALIASES, null));
		removedExtid = jsonToList(prefs.getString(REMOVEDEXTID, null));
		membershipHost = prefs.getString(MEMBERSHIPHOST, null);
		s3Host = prefs.getString(S3HOST, null);
	}

	private void loadConnection(SharedPreferences prefs, String alias) {
		// resetS3Settings clears currentAlias, which is then set again. An alias that is not in
		// the list keeps the defaults under that name, which is how a new connection is started.
		resetS3Settings();
		currentAlias = alias;
		if (alias != null && aliases.contains(alias)) {
			readKeys(prefs, alias + ".", CONNECTIONKEYS, connection);
			// The exclude lists are JSON text in the connection map; a missing or malformed value
			// gives an empty list.
			syncExcludeLocalDirectory = jsonToList(connection.get(SYNCEXCLUDELOCALDIR));
			syncExcludeRemoteDirectory = jsonToList(connection.get(SYNCEXCLUDEREMOTEDIR));
			// Pushes the loaded S3 keys into the parent's fields, which the S3Conf getters return
			// from then on.
			applyS3Fields();
			storedAlias = alias;
		} else {
			storedAlias = null;
		}
		storedConnection = new HashMap<String, String>(connection);
	}

	/**
	 * Only keys present in the preferences overwrite values, so a missing key keeps its default.
	 * The prefix is "" for overall keys and "alias." for connection keys.
	 */
	private static void readKeys(SharedPreferences prefs, String prefix, String[] keys, Map<String, String> values) {
		for (String key : keys) {
			String value = prefs.getString(prefix + key, null);
			if (value != null) {
				values.put(key, value);
			}
		}
	}

	/**
	 * Saves the overall settings changed since the load and, when a connection is named, its
	 * settings; the connection becomes the current one and joins the alias list.
	 *
	 * @return true when the preferences were written
	 */
	public boolean save(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();

		// Only overall values that differ from the load snapshot are written, so an overall key
		// changed meanwhile by another screen is not overwritten with a stale value. A value set
		// to null removes the key.
		for (Map.Entry<String, String> entry : overall.entrySet()) {
			if (!same(entry.getValue(), storedOverall.get(entry.getKey()))) {
				putOrRemove(editor, entry.getKey(), entry.getValue());
			}
		}

		// The list is read again: another screen or service may have added a connection meanwhile
		ArrayList<String> storedAliases = splitAliases(prefs.getString(ALIASES, null));
		if (currentAlias != null && currentAlias.length() > 0) {
			// The parent's S3 fields and the exclude lists are pulled into the map first, or their
			// edits would be neither compared nor written.
			collectS3Fields();
			boolean known = storedAliases.contains(currentAlias);
			// Every key is written when the alias is missing from the stored list or differs from
			// the one loaded. For example, after load(prefs, "Docs") and then
			// setCurrentAlias("Work"), all keys go under "Work.".
			boolean all = !known || !currentAlias.equals(storedAlias);
			for (String key : CONNECTIONKEYS) {
				String value = connection.get(key);
				// Otherwise only the keys changed since the load are written, keeping edits made
				// elsewhere to other keys of the same connection.
				if (all || !same(value, storedConnection.get(key))) {
					putOrRemove(editor, currentAlias + "." + key, value);
				}
			}
			if (!known) {
				storedAliases.add(currentAlias);
			}
			editor.putString(CURRENTALIAS, currentAlias);
		}
		// Always rewritten, even with no current alias; joinAliases writes back the list without
		// the duplicates splitAliases dropped.
		editor.putString(ALIASES, joinAliases(storedAliases));

		// The snapshots and the alias list move forward only on success, so after a failed commit
		// the next save compares against the same snapshot and writes the same changes again.
		boolean result = editor.commit();
		if (result) {
			aliases = storedAliases;
			storedOverall = new HashMap<String, String>(overall);
			storedConnection = new HashMap<String, String>(connection);
			storedAlias = currentAlias;
		} else {
			LogHelper.e(TAG, "Cannot save settings of " + currentAlias);
		}
		return result;
	}

	/**
	 * Removes the current connection. A connection the user removes (not from the managed
	 * settings) has its ext id kept in getRemovedExtid. The cached assets of the connection are
	 * deleted when no other connection uses them. The conf then holds the defaults of a new
	 * connection under the removed alias, which callers still name (SettingsActivity.processConnect).
	 */
	public boolean remove(SharedPreferences prefs, boolean fromManageSettings, Context context) {
		boolean result = false;
		// The alias, ext id and resource folder are captured first, because they are needed after
		// the keys are gone and the conf is reset.
		String alias = currentAlias;
		if (alias != null && alias.length() > 0) {
			String extId = getExtid();
			String resourceDirectory = getResourceDirectory();

			SharedPreferences.Editor editor = prefs.edit();
			for (String key : CONNECTIONKEYS) {
				editor.remove(alias + "." + key);
			}
			ArrayList<String> storedAliases = splitAliases(prefs.getString(ALIASES, null));
			storedAliases.remove(alias);
			editor.putString(ALIASES, joinAliases(storedAliases));
			// CURRENTALIAS is cleared only when it names this alias, so removing another
			// connection keeps the last-saved one.
			if (alias.equals(prefs.getString(CURRENTALIAS, null))) {
				editor.remove(CURRENTALIAS);
			}
			ArrayList<String> removed = jsonToList(prefs.getString(REMOVEDEXTID, null));
			// Connections removed from the managed settings are not recorded, and each ext id is
			// recorded once.
			if (!fromManageSettings && extId != null && extId.length() > 0 && !removed.contains(extId)) {
				removed.add(extId);
				editor.putString(REMOVEDEXTID, listToJson(removed));
			}
			result = editor.commit();

			if (result) {
				aliases = storedAliases;
				removedExtid = removed;
				LogHelper.i(TAG, "Removed alias: " + alias + " (" + extId + ")");

				// The cache is left alone without a Context, with no resource folder, or when the
				// folder is "BUILTIN" in any letter case.
				if (context != null && resourceDirectory != null && resourceDirectory.length() > 0 && !resourceDirectory.equalsIgnoreCase("BUILTIN")) {
					boolean shared = false;
					// The other aliases are read after the commit, so the removed alias is no
					// longer among them; any remaining alias with the same folder keeps the cache.
					for (String other : storedAliases) {
						if (resourceDirectory.equals(prefs.getString(other + "." + RESOURCESDIR, null))) {
							shared = true;
							break;
						}
					}
					if (!shared) {
						File cache = new File(context.getCacheDir().getAbsolutePath() + Conf.PRIVATE_FOLDER + resourceDirectory + ExternalKeys.REMOTE_PATH);
						Conf.cleanFolder(cache);
					}
				}
				// resetS3Settings clears currentAlias, so it is put back. storedAlias null makes a
				// later save write the whole connection again.
				resetS3Settings();
				currentAlias = alias;
				storedConnection = new HashMap<String, String>(connection);
				storedAlias = null;
			} else {
				LogHelper.e(TAG, "Cannot remove alias: " + alias);
			}
		}
		return result;
	}

	/**
	 * Removes every connection and overall setting; only the host settings are kept.
	 */
	public boolean removeAll(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		// getAll lists every stored key, including keys no array names; only the two host keys are
		// kept.
		for (String key : prefs.getAll().keySet()) {
			if (!MEMBERSHIPHOST.equals(key) && !S3HOST.equals(key)) {
				editor.remove(key);
			}
		}
		boolean result = editor.commit();
		// Reload so the in-memory overall map returns to the defaults, the alias list is read back
		// from the preferences and the host settings stay as stored.
		loadOverall(prefs);
		resetS3Settings();
		storedConnection = new HashMap<String, String>(connection);
		storedAlias = null;
		LogHelper.i(TAG, "Removed all settings: " + result);
		return result;
	}

	/**
	 * Empties the local sync folder of the connection, keeping the folder.
	 */
	public boolean removeContent(Context context) {
		boolean result = false;
		// An empty or unset sync folder does nothing and returns false; a missing folder also
		// returns false.
		String path = getSyncLocalDirectory();
		if (path != null && path.length() > 0) {
			LocalTFileSystem fs = new LocalTFileSystem();
			fs.setContext(context);
			TFile folder = LocalTFileSystem.convertAbsolutePathToTFile(path, context, null, null);
			if (folder != null && folder.exists()) {
				result = true;
				List<TFile> children = fs.listFiles(folder);
				if (children != null) {
					for (TFile child : children) {
						// The delete call comes first in the && so it runs for every child even
						// after a failure; the result is false if any child was not deleted.
						result = fs.delete(child, true, TFile.DELETE_REGULAR) && result;
					}
				}
			}
			LogHelper.i(TAG, "Removed content of " + path + " for " + currentAlias + ": " + result);
		}
		return result;
	}

	/**
	 * Puts the defaults of a new connection in place of the current one (no alias).
	 */
	public void resetS3Settings() {
		currentAlias = null;
		connection.clear();
		connection.putAll(CONNECTIONDEFAULTS);
		// The default endpoint depends on s3Host, so a change to s3_host reaches only connections
		// reset after the next load.
		connection.put(URL, getDefaultUrl());
		syncExcludeLocalDirectory = new ArrayList<String>();
		syncExcludeRemoteDirectory = new ArrayList<String>();
		applyS3Fields();
	}

	private String getDefaultUrl() {
		String url = DEFAULTURL;
		if (s3Host != null && s3Host.length() > 0) {
			url = s3Host;
		}
		return url;
	}

	/**
	 * The S3 settings of a connection live in S3Conf's fields.
	 */
	private void applyS3Fields() {
		setKeyId(connection.get(KEYID));
		setKey(connection.get(KEY));
		setBucket(connection.get(BUCKET));
		setAcl(connection.get(ACL));
		setBucketCreation(connection.get(BUCKETCREATION));
		setLocation(connection.get(LOCATION));
		setStorageClass(connection.get(STORAGECLASS));
		setServerEncryption(connection.get(SERVERENCRYPTION));
		setServerEncryptionCustom(connection.get(SERVERENCRYPTIONCUSTOM));
		setVirtualHost(connection.get(VIRTUALHOST));
		setV4Signature(connection.get(SIGNATUREV4));
		setStorage(connection.get(STORAGE));
	}

	/**
	 * Must cover the same S3 keys as applyS3Fields: a key only applied would never be saved, and a
	 * key only collected would never be restored.
	 */
	private void collectS3Fields() {
		connection.put(KEYID, getKeyId());
		connection.put(KEY, getKey());
		connection.put(BUCKET, getBucket());
		connection.put(ACL, getAcl());
		connection.put(BUCKETCREATION, getBucketCreation());
		connection.put(LOCATION, getLocation());
		connection.put(STORAGECLASS, getStorageClass());
		connection.put(SERVERENCRYPTION, getServerEncryption());
		connection.put(SERVERENCRYPTIONCUSTOM, getServerEncryptionCustom());
		connection.put(VIRTUALHOST, getVirtualHost());
		connection.put(SIGNATUREV4, getV4Signature());
		connection.put(STORAGE, getStorage());
		connection.put(SYNCEXCLUDELOCALDIR, listToJson(syncExcludeLocalDirectory));
		connection.put(SYNCEXCLUDEREMOTEDIR, listToJson(syncExcludeRemoteDirectory));
	}

	/*
	 * Alias lists
	 */

	/**
	 * The aliases of the last load or save, never null; the list is the caller's own.
	 */
	public List<String> getAliases() {
		return new ArrayList<String>(aliases);
	}

	/**
	 * @return the alias as it is known, or null when no connection has that name
	 */
	public String isAliasAvailable(String alias) {
		// Compares with equals, so "docs" does not find "Docs". The list is the one read by the
		// last load, save or remove, not the preferences.
		String result = null;
		if (alias != null) {
			for (String a : aliases) {
				if (a.equals(alias)) {
					result = a;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the preferences directly, so it sees connections saved since this conf was loaded. The
	 * ext id match ignores case, and a null ext id gives an empty list.
	 */
	public List<String> getAliasesByExtId(SharedPreferences prefs, String extId) {
		List<String> result = new ArrayList<String>();
		if (extId != null) {
			for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
				if (extId.equalsIgnoreCase(prefs.getString(alias + "." + EXTID, ""))) {
					result.add(alias);
				}
			}
		}
		return result;
	}

	public List<String> getAliasesByWidgetId(SharedPreferences prefs, String widgetId) {
		List<String> result = new ArrayList<String>();
		// Unlike the ext id search, the match is exact, and an empty id matches nothing even
		// though new connections store "" as widget id.
		if (widgetId != null && widgetId.length() > 0) {
			for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
				if (widgetId.equals(prefs.getString(alias + "." + WIDGETID, ""))) {
					result.add(alias);
				}
			}
		}
		return result;
	}

	/**
	 * The connections installed from the catalogue (those with an ext id).
	 */
	public List<String> getInstalledAliases(SharedPreferences prefs) {
		List<String> result = new ArrayList<String>();
		for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
			String extId = prefs.getString(alias + "." + EXTID, "");
			if (extId.length() > 0) {
				result.add(alias);
			}
		}
		return result;
	}

	/**
	 * The ext ids of the installed connections, each once.
	 */
	public List<String> getInstalledExtId(SharedPreferences prefs) {
		List<String> result = new ArrayList<String>();
		for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
			String extId = prefs.getString(alias + "." + EXTID, "");
			if (extId.length() > 0 && !result.contains(extId)) {
				result.add(extId);
			}
		}
		return result;
	}

	/**
	 * The installed connections the account may manage, and those of the ext id given (which are
	 * writable whatever their manage status, e.g. the user's own files), when not null.
	 */
	public List<String> getInstalledAliasesWithManage(SharedPreferences prefs, String extId) {
		List<String> result = new ArrayList<String>();
		for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
			String aliasExtId = prefs.getString(alias + "." + EXTID, "");
			if (aliasExtId.length() > 0) {
				String manage = prefs.getString(alias + "." + SECURITYMANAGESTATUS, "");
				// The manage status is compared to "true" ignoring case; any other stored text, or
				// none, gives no manage right.
				if ("true".equalsIgnoreCase(manage) || (extId != null && extId.equalsIgnoreCase(aliasExtId))) {
					result.add(alias);
				}
			}
		}
		return result;
	}

	/**
	 * The connections the sync scheduler runs: those with a local and a remote sync folder, while
	 * an overall schedule is set. With checkConditions, none while the overall network or power
	 * condition does not hold.
	 */
	public List<String> getScheduledAliases(SharedPreferences prefs, Context context, boolean checkConditions) {
		List<String> result = new ArrayList<String>();
		// The overall schedule gates every connection: "none", the default, or an empty value
		// returns no alias. The per-connection schedule keys are not read here.
		String schedule = prefs.getString(SYNCSCHEDULEOVERALL, OVERALLDEFAULTS.get(SYNCSCHEDULEOVERALL));
		if (schedule.length() > 0 && !schedule.equals("none")) {
			if (checkConditions && context != null) {
				// Conditions are tested only when asked and a Context is given. Only "wifi" and
				// "powerconnected" impose a condition; any other stored value imposes none.
				if ("wifi".equals(prefs.getString(SYNCNETWORKOVERALL, "")) && !Conf.isWifiDataConnectionAvailable(context)) {
					return result;
				}
				if ("powerconnected".equals(prefs.getString(SYNCPOWEROVERALL, "")) && !Conf.isPowerConnected(context)) {
					return result;
				}
			}
			for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
				String local = prefs.getString(alias + "." + SYNCLOCALDIR, "");
				String remote = prefs.getString(alias + "." + SYNCREMOTEDIR, "");
				// Both sync folders must be set for a connection to run; its sync type is not
				// checked.
				if (local.length() > 0 && remote.length() > 0) {
					result.add(alias);
				}
			}
		}
		return result;
	}

	/**
	 * The ext ids of the connections the user removed.
	 */
	public List<String> getRemovedExtid() {
		return new ArrayList<String>(removedExtid);
	}

	/**
	 * Splits on commas, dropping empty pieces and repeats while keeping the first order: "A,,B,A"
	 * gives [A, B], which joinAliases writes back as "A,B".
	 */
	private static ArrayList<String> splitAliases(String value) {
		ArrayList<String> result = new ArrayList<String>();
		if (value != null && value.length() > 0) {
			for (String alias : value.split(",")) {
				if (alias.length() > 0 && !result.contains(alias)) {
					result.add(alias);
				}
			}
		}
		return result;
	}

	private static String joinAliases(List<String> list) {
		StringBuilder result = new StringBuilder();
		for (String alias : list) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(alias);
		}
		return result.toString();
	}

	/**
	 * Null or empty text gives an empty list; malformed JSON is logged and gives the items read
	 * before the error.
	 */
	private static ArrayList<String> jsonToList(String value) {
		ArrayList<String> result = new ArrayList<String>();
		if (value != null && value.length() > 0) {
			try {
				JSONArray array = new JSONArray(value);
				for (int i = 0; i < array.length(); i++) {
					result.add(array.getString(i));
				}
			} catch (JSONException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
		return result;
	}

	private static String listToJson(List<String> list) {
		JSONArray array = new JSONArray();
		for (String value : list) {
			array.put(value);
		}
		return array.toString();
	}

	/**
	 * Null-safe equality: two nulls are the same, but null and "" are not, so clearing a value to
	 * "" counts as a change.
	 */
	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * A null value deletes the key instead of storing it, so later reads get their fallback.
	 */
	private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
		if (value != null) {
			editor.putString(key, value);
		} else {
			editor.remove(key);
		}
	}

	/*
	 * Settings files
	 */

	/**
	 * Imports a settings file (Properties, see the class comment).
	 *
	 * @return the number of connections imported
	 */
	public int importAsFile(SharedPreferences prefs, File file) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			// The stream is closed even when loading fails, and the IOException reaches the caller
			// before any preference is touched.
			in.close();
		}
		LogHelper.i(TAG, "Import from " + file.getAbsolutePath());
		return update(prefs, props);
	}

	/**
	 * Exports the overall settings and every connection into a settings file.
	 *
	 * @param mode 1 writes each value PBE ciphered in braces, as in s3.cipher.properties; 0 in clear
	 * @param excluded keys holding this text are left out (e.g. "pwd" for the passwords)
	 * @return the number of connections exported
	 */
	public int exportAsFile(SharedPreferences prefs, File file, int mode, String excluded) throws Exception {
		Properties props = new Properties();
		PBE pbe = new PBE(null);
		for (String key : SETTINGKEYS) {
			String value = prefs.getString(key, null);
			if (value != null && isExported(key, excluded)) {
				props.setProperty(key, exportValue(pbe, value, mode));
			}
		}
		int count = 0;
		// The count both numbers the prefixes and is returned, so it counts every alias, even one
		// whose other keys were all left out.
		for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
			count++;
			String prefix = count + ".";
			// The alias is always written, whatever the exclusion text, because update recognizes
			// a connection only by its numbered alias key.
			props.setProperty(prefix + ALIAS, exportValue(pbe, alias, mode));
			for (String key : CONNECTIONKEYS) {
				String value = prefs.getString(alias + "." + key, null);
				if (value != null && isExported(key, excluded)) {
					props.setProperty(prefix + key, exportValue(pbe, value, mode));
				}
			}
		}
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, Conf.PRODUCT + " " + Conf.VERSION + " settings");
		} finally {
			out.close();
		}
		LogHelper.i(TAG, "Exported " + count + " connections to " + file.getAbsolutePath());
		return count;
	}

	/**
	 * A plain substring test on the key: "pwd" drops "s3.auth.pwd" and "s3.auth.pwd.overall",
	 * while a null or empty text exports every key.
	 */
	private static boolean isExported(String key, String excluded) {
		return excluded == null || excluded.length() == 0 || key.indexOf(excluded) == -1;
	}

	private static String exportValue(PBE pbe, String value, int mode) throws Exception {
		String result = value;
		// Empty values stay empty instead of being ciphered. Other values become their UTF-8
		// bytes, ciphered, written as hex and wrapped between PBEBEGIN and PBEEND, which decrypt
		// reverses.
		if (mode == 1 && value.length() > 0) {
			byte[] clear = value.getBytes("UTF8");
			result = Conf.PBEBEGIN + PBE.bytesToHexString(pbe.cipher(null, clear, 0, clear.length)) + Conf.PBEEND;
		}
		return result;
	}

	/**
	 * Writes the settings of a settings file into the preferences: the overall settings it holds
	 * and each connection it names (added, or updated key by key), then reloads this conf.
	 *
	 * @return the number of connections imported
	 */
	public int update(SharedPreferences prefs, Properties props) {
		SharedPreferences.Editor editor = prefs.edit();
		// Only SETTINGKEYS are taken, so device and licence keys in a file are ignored; each value
		// is deciphered when it is in braces.
		for (String key : SETTINGKEYS) {
			String value = props.getProperty(key);
			if (value != null) {
				editor.putString(key, decrypt(value));
			}
		}

		List<String> prefixes = new ArrayList<String>();
		// The unnumbered form has the prefix "", so its keys are read as "s3.url" and so on.
		if (props.getProperty(ALIAS) != null) {
			prefixes.add("");
		}
		for (String name : props.stringPropertyNames()) {
			// Example: "12.s3.alias" minus ".s3.alias" (the 8 characters of ALIAS plus the dot)
			// leaves "12", which passes the digit test and gives prefix "12."; "x.s3.alias" fails
			// it. stringPropertyNames has no fixed order, so new aliases join the list in no set
			// order.
			if (name.endsWith("." + ALIAS)) {
				String number = name.substring(0, name.length() - ALIAS.length() - 1);
				if (number.matches("[0-9]+")) {
					prefixes.add(number + ".");
				}
			}
		}

		ArrayList<String> storedAliases = splitAliases(prefs.getString(ALIASES, null));
		int count = 0;
		for (String prefix : prefixes) {
			String alias = decrypt(props.getProperty(prefix + ALIAS));
			// A comma is refused because the stored list is comma-separated: "A,B" would read back
			// as two connections without settings. Blank aliases are refused too, and surrounding
			// spaces are trimmed.
			if (alias == null || alias.trim().length() == 0 || alias.indexOf(",") != -1) {
				LogHelper.e(TAG, "Invalid alias in settings: " + alias);
				continue;
			}
			alias = alias.trim();
			// Keys are written one by one, so a key missing from the file keeps its stored value;
			// an import never clears a setting.
			for (String key : CONNECTIONKEYS) {
				String value = props.getProperty(prefix + key);
				if (value != null) {
					editor.putString(alias + "." + key, decrypt(value));
				}
			}
			if (!storedAliases.contains(alias)) {
				storedAliases.add(alias);
			}
			count++;
			LogHelper.i(TAG, "Imported alias: " + alias);
		}
		editor.putString(ALIASES, joinAliases(storedAliases));
		editor.commit();

		String alias = currentAlias;
		// The current connection is reloaded if it still exists, otherwise the last-saved one;
		// either way, edits not yet saved in this conf are dropped by the reload.
		if (alias != null && storedAliases.contains(alias)) {
			load(prefs, alias);
		} else {
			load(prefs);
		}
		return count;
	}

	/**
	 * Moves the local folders of the connections that lie in the old home folder into the new
	 * one, keeping their place relative to the home folder.
	 *
	 * @return the number of connections changed
	 */
	public int replaceHomeFolder(SharedPreferences prefs, TFile oldHomeFolder, TFile newHomeFolder, Context context) {
		int count = 0;
		if (oldHomeFolder != null && newHomeFolder != null) {
			String oldPath = oldHomeFolder.getAbsolutePath();
			SharedPreferences.Editor editor = prefs.edit();
			for (String alias : splitAliases(prefs.getString(ALIASES, null))) {
				// Both the plain local folder and the sync local folder move, each with its own
				// stored relative path.
				String localDir = replaceHomeFolder(prefs.getString(alias + "." + LOCALDIR, ""), prefs.getString(alias + "." + LOCALRELATIVEDIR, ""), oldPath, newHomeFolder, context);
				String syncLocalDir = replaceHomeFolder(prefs.getString(alias + "." + SYNCLOCALDIR, ""), prefs.getString(alias + "." + SYNCLOCALRELATIVEDIR, ""), oldPath, newHomeFolder, context);
				if (localDir != null) {
					editor.putString(alias + "." + LOCALDIR, localDir);
				}
				if (syncLocalDir != null) {
					editor.putString(alias + "." + SYNCLOCALDIR, syncLocalDir);
				}
				if (localDir != null || syncLocalDir != null) {
					count++;
					LogHelper.i(TAG, "Home folder of " + alias + " moved to " + newHomeFolder.getAbsolutePath());
				}
			}
			// One commit for every alias, then a reload that drops edits of this conf not yet
			// saved.
			editor.commit();

			String alias = currentAlias;
			if (alias != null && aliases.contains(alias)) {
				load(prefs, alias);
			} else {
				load(prefs);
			}
		}
		return count;
	}

	/**
	 * @return the folder in the new home folder, or null when the folder is not in the old one
	 */
	private static String replaceHomeFolder(String folder, String relativeFolder, String oldPath, TFile newHomeFolder, Context context) {
		String result = null;
		// The slash in the prefix test keeps "/sdcard/Home2" from being taken as inside
		// "/sdcard/Home"; the old home itself matches and maps to the new home.
		if (folder.length() > 0 && oldPath != null && (folder.equals(oldPath) || folder.startsWith(oldPath + "/"))) {
			String relative = relativeFolder;
			// Without a stored relative path, the rest of the absolute path is used: folder
			// "/sdcard/Home/Docs" under old home "/sdcard/Home" gives "/Docs".
			if (relative.length() == 0) {
				relative = folder.substring(oldPath.length());
			}
			// mkDirs creates the folder in the new home; when it returns null, the path is still
			// built and normalized, so the setting moves even though the folder was not made.
			TFile moved = LocalTFileSystem.mkDirs(context, newHomeFolder, relative);
			if (moved != null) {
				result = moved.getAbsolutePath();
			} else {
				result = Conf.normalizeLocalPath(newHomeFolder.getAbsolutePath() + "/" + relative);
			}
		}
		return result;
	}

	/**
	 * Deciphers a PBE value in braces; any other value, or one that does not decipher, is given
	 * back as written.
	 */
	public String decrypt(String value) {
		String result = value;
		// length > 1 keeps a lone brace from counting as both ends; the text between the first and
		// last character is deciphered, e.g. "{ab12}" passes "ab12".
		if (value != null && value.length() > 1 && value.startsWith(Conf.PBEBEGIN) && value.endsWith(Conf.PBEEND)) {
			String clear = new PBE(null).decipherHexString(value.substring(1, value.length() - 1));
			if (clear != null) {
				result = clear;
			}
		}
		return result;
	}

	/*
	 * Files of the lists
	 */

	/**
	 * @return false for the control files of a folder (its layout and custom icons), which the
	 *         lists do not show
	 */
	public boolean checkAllowedFile(TFile file) {
		boolean allowed = true;
		if (file != null && file.getType() == TFile.FILE && file.getName() != null) {
			// Lower-cased with Locale.US so ".Layout.TXT" and ".FOLDER.PNG" are caught and the
			// result does not depend on the device locale; folders are never filtered.
			allowed = !file.getName().toLowerCase(Locale.US).matches(CONTROLFILES);
		}
		return allowed;
	}

	/**
	 * Marks the sync folders of the connection with their side of the sync (source, target or
	 * both) and the items excluded from the sync.
	 */
	public void checkSyncFolder(TFile file, Context context) {
		String localRoot = getSyncLocalDirectory();
		String remoteRoot = getSyncRemoteDirectory();
		// Nothing is marked unless both sync folders are set and the file has a path.
		if (file == null || file.getAbsolutePath() == null || localRoot == null || localRoot.length() == 0 || remoteRoot == null || remoteRoot.length() == 0) {
			return;
		}
		String syncType = getSyncType();
		if (file instanceof S3RemoteTFile) {
			// Both sides get the same slash wrapping and normalization before the comparison.
			if (toRemoteFolder(file.getAbsolutePath()).equals(toRemoteFolder(remoteRoot))) {
				// The remote root is the target when the local side mirrors onto it and the source
				// when the remote side mirrors down; the local branch gives the opposite roles. An
				// unknown sync type leaves the mark unchanged.
				if ("mirrorlocal".equals(syncType)) {
					file.setSyncType(TFile.SYNC_TARGET);
				} else if ("mirrorremote".equals(syncType)) {
					file.setSyncType(TFile.SYNC_SOURCE);
				} else if ("mirrorboth".equals(syncType)) {
					file.setSyncType(TFile.SYNC_BOTH);
				}
			} else if (isInList(syncExcludeRemoteDirectory, file.getAbsolutePath())) {
				file.setSyncType(TFile.SYNC_EXCLUDE);
			}
		} else {
			// The stored root goes through getLocalPath so it is compared in the same toPATH form
			// as the file.
			if (toLocalFolder(file.toPATH()).equals(toLocalFolder(getLocalPath(localRoot, context)))) {
				if ("mirrorlocal".equals(syncType)) {
					file.setSyncType(TFile.SYNC_SOURCE);
				} else if ("mirrorremote".equals(syncType)) {
					file.setSyncType(TFile.SYNC_TARGET);
				} else if ("mirrorboth".equals(syncType)) {
					file.setSyncType(TFile.SYNC_BOTH);
				}
			} else if (isInList(syncExcludeLocalDirectory, file.getAbsolutePath())) {
				file.setSyncType(TFile.SYNC_EXCLUDE);
			}
		}
	}

	/**
	 * @return true when every item lies inside a sync folder of the connection (local items in
	 *         the local one, remote items in the remote one)
	 */
	public boolean canExcludeFromSync(List<TFile> selection, TFileSystem fs) {
		String localRoot = getSyncLocalDirectory();
		String remoteRoot = getSyncRemoteDirectory();
		if (fs == null || selection == null || selection.size() == 0 || localRoot == null || localRoot.length() == 0 || remoteRoot == null || remoteRoot.length() == 0) {
			return false;
		}
		Context context = null;
		// The Context comes from whichever of the three file systems is given; with any other kind
		// it stays null and a content-scheme root is compared as stored.
		if (fs instanceof LocalTFileSystem) {
			context = ((LocalTFileSystem) fs).getContext();
		} else if (fs instanceof UnifiedTFileSystem) {
			context = ((UnifiedTFileSystem) fs).getContext();
		} else if (fs instanceof S3RemoteTFileSystem) {
			context = ((S3RemoteTFileSystem) fs).getContext();
		}
		String localFolder = toLocalFolder(getLocalPath(localRoot, context));
		String remoteFolder = toRemoteFolder(remoteRoot);
		for (TFile item : selection) {
			if (item == null || item.getAbsolutePath() == null) {
				return false;
			}
			if (item instanceof S3RemoteTFile) {
				String path = toRemoteFolder(item.getAbsolutePath());
				// Each item must lie strictly inside the root: with root "/docs/", "/docs/a/"
				// passes while "/docs/" and "/other/" fail, and the trailing slash keeps "/docs2/"
				// out. One failing item refuses the whole selection.
				if (!path.startsWith(remoteFolder) || path.equals(remoteFolder)) {
					return false;
				}
			} else {
				String path = toLocalFolder(item.toPATH());
				if (!path.startsWith(localFolder) || path.equals(localFolder)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Adds the path to the exclusion list, or takes it out when it is in.
	 *
	 * @return true when the path is now excluded
	 */
	public boolean toogleExcludeSync(Collection<String> excluded, String path) {
		boolean result = false;
		if (excluded != null && path != null) {
			boolean removed = false;
			Iterator<String> it = excluded.iterator();
			while (it.hasNext()) {
				// Matching ignores one trailing slash, so "/a/b/" removes "/a/b"; every equal
				// entry is removed, and a path already present is removed rather than added again.
				if (withoutSlash(it.next()).equals(withoutSlash(path))) {
					it.remove();
					removed = true;
				}
			}
			if (!removed) {
				// The path is added as given, trailing slash included.
				excluded.add(path);
				result = true;
			}
			LogHelper.d(TAG, "Exclude from sync " + path + ": " + result);
		}
		return result;
	}

	private String getLocalPath(String path, Context context) {
		String result = path;
		// A content-scheme path needs a Context to resolve, so without one it is returned as
		// stored; any other path is converted even without a Context.
		if (context != null || !path.toLowerCase(Locale.US).startsWith(Conf.CONTENT_SCHEME)) {
			TFile folder = LocalTFileSystem.convertAbsolutePathToTFile(path, context, null, null);
			if (folder != null && folder.toPATH() != null) {
				result = folder.toPATH();
			}
		}
		return result;
	}

	private static boolean isInList(List<String> list, String path) {
		for (String item : list) {
			if (withoutSlash(item).equals(withoutSlash(path))) {
				return true;
			}
		}
		return false;
	}

	private static String withoutSlash(String path) {
		// Only one slash is removed: "/a//" becomes "/a/".
		return (path.endsWith("/")) ? path.substring(0, path.length() - 1) : path;
	}

	private static String toRemoteFolder(String path) {
		return Conf.normalizeRemotePath("/" + path + "/");
	}

	private static String toLocalFolder(String path) {
		return Conf.normalizeLocalPath(path + "/");
	}

	/*
	 * Connection settings
	 */

	public String getCurrentAlias() {
		return currentAlias;
	}

	public void setCurrentAlias(String currentAlias) {
		this.currentAlias = currentAlias;
	}

	public String getExtid() {
		return connection.get(EXTID);
	}

	public void setExtid(String extid) {
		connection.put(EXTID, extid);
	}

	/**
	 * With the force SSL option, an http endpoint is given as https.
	 */
	public String getUrl() {
		String url = connection.get(URL);
		// Only the returned value changes; the stored URL stays http, so turning the option off
		// restores it. Host, port and path are kept as they are.
		if (url != null && "true".equalsIgnoreCase(getForceSSL()) && url.toLowerCase(Locale.US).startsWith("http://")) {
			url = "https://" + url.substring("http://".length());
		}
		return url;
	}

	/**
	 * Keeps the endpoint only when it is an http or https URL with a host.
	 *
	 * @return true when the endpoint is valid
	 */
	public boolean setUrl(String url) {
		boolean valid = false;
		if (url != null) {
			try {
				// An unknown scheme throws MalformedURLException; known schemes other than http
				// and https are refused by the test below. An invalid value leaves the stored
				// endpoint unchanged.
				URL endpoint = new URL(url);
				String protocol = endpoint.getProtocol();
				valid = (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) && endpoint.getHost() != null && endpoint.getHost().length() > 0;
			} catch (MalformedURLException e) {
				LogHelper.d(TAG, "Invalid endpoint: " + url);
			}
		}
		if (valid) {
			connection.put(URL, url);
		}
		return valid;
	}

	public String getLocalDirectory() {
		return connection.get(LOCALDIR);
	}

	public void setLocalDirectory(String localDirectory) {
		connection.put(LOCALDIR, localDirectory);
	}

	public String getLocalRelativeDirectory() {
		return connection.get(LOCALRELATIVEDIR);
	}

	public void setLocalRelativeDirectory(String localRelativeDirectory) {
		connection.put(LOCALRELATIVEDIR, localRelativeDirectory);
	}

	public String getRemoteDirectory() {
		return connection.get(REMOTEDIR);
	}

	public void setRemoteDirectory(String remoteDirectory) {
		connection.put(REMOTEDIR, remoteDirectory);
	}

	public String getResume() {
		return connection.get(RESUME);
	}

	public void setResume(String resume) {
		connection.put(RESUME, resume);
	}

	public String getRetry() {
		return connection.get(RETRY);
	}

	public void setRetry(String retry) {
		connection.put(RETRY, retry);
	}

	/**
	 * Null until set, which counts as on.
	 */
	public String getNotification() {
		return connection.get(NOTIFICATION);
	}

	public void setNotification(String notification) {
		connection.put(NOTIFICATION, notification);
	}

	public String getWidgetid() {
		return connection.get(WIDGETID);
	}

	public void setWidgetid(String widgetid) {
		connection.put(WIDGETID, widgetid);
	}

	public String getCpExtension() {
		return connection.get(CPEXTENSION);
	}

	public String getUploadQuota() {
		return connection.get(UPLOADQUOTA);
	}

	public void setUploadQuota(String uploadQuota) {
		connection.put(UPLOADQUOTA, uploadQuota);
	}

	public String getSyncType() {
		return connection.get(SYNCTYPE);
	}

	public void setSyncType(String syncType) {
		connection.put(SYNCTYPE, syncType);
	}

	public String getSyncLocalDirectory() {
		return connection.get(SYNCLOCALDIR);
	}

	public void setSyncLocalDirectory(String syncLocalDirectory) {
		connection.put(SYNCLOCALDIR, syncLocalDirectory);
	}

	public String getSyncLocalRelativeDirectory() {
		return connection.get(SYNCLOCALRELATIVEDIR);
	}

	public void setSyncLocalRelativeDirectory(String syncLocalRelativeDirectory) {
		connection.put(SYNCLOCALRELATIVEDIR, syncLocalRelativeDirectory);
	}

	public String getSyncRemoteDirectory() {
		return connection.get(SYNCREMOTEDIR);
	}

	public void setSyncRemoteDirectory(String syncRemoteDirectory) {
		connection.put(SYNCREMOTEDIR, syncRemoteDirectory);
	}

	public String getSyncIncludeDirectories() {
		return connection.get(SYNCINCLUDEDIRECTORIES);
	}

	public void setSyncIncludeDirectories(String syncIncludeDirectories) {
		connection.put(SYNCINCLUDEDIRECTORIES, syncIncludeDirectories);
	}

	public String getSyncDeleteDiscrepancies() {
		return connection.get(SYNCDELETEDISCREPANCIES);
	}

	public void setSyncDeleteDiscrepancies(String syncDeleteDiscrepancies) {
		connection.put(SYNCDELETEDISCREPANCIES, syncDeleteDiscrepancies);
	}

	public void setSyncNetwork(String syncNetwork) {
		connection.put(SYNCNETWORK, syncNetwork);
	}

	public void setSyncSchedule(String syncSchedule) {
		connection.put(SYNCSCHEDULE, syncSchedule);
	}

	public void setSyncScheduleOffset(String syncScheduleOffset) {
		connection.put(SYNCSCHEDULEOFFSET, syncScheduleOffset);
	}

	public String getSyncConnectMode() {
		return connection.get(SYNCCONNECTMODE);
	}

	public void setSyncConnectMode(String syncConnectMode) {
		connection.put(SYNCCONNECTMODE, syncConnectMode);
	}

	public String getSyncLastDate() {
		return connection.get(SYNCLASTDATE);
	}

	public void setSyncLastDate(String syncLastDate) {
		connection.put(SYNCLASTDATE, syncLastDate);
	}

	/**
	 * The local paths excluded from the sync; changes to the collection are saved with the conf.
	 */
	public Collection<String> getSyncExcludeLocalDirectory() {
		return syncExcludeLocalDirectory;
	}

	/**
	 * The remote paths excluded from the sync; changes to the collection are saved with the conf.
	 */
	public Collection<String> getSyncExcludeRemoteDirectory() {
		return syncExcludeRemoteDirectory;
	}

	public String getAuthUrl() {
		return connection.get(AUTHURL);
	}

	public void setAuthUrl(String authUrl) {
		connection.put(AUTHURL, authUrl);
	}

	public String getAuthLogin() {
		return connection.get(AUTHLOGIN);
	}

	public void setAuthLogin(String authLogin) {
		connection.put(AUTHLOGIN, authLogin);
	}

	public String getAuthPwd() {
		return connection.get(AUTHPWD);
	}

	public void setAuthPwd(String authPwd) {
		connection.put(AUTHPWD, authPwd);
	}

	public void setMembership(String membership) {
		connection.put(MEMBERSHIP, membership);
	}

	public String getResourceDirectory() {
		return connection.get(RESOURCESDIR);
	}

	public void setResourceDirectory(String resourceDirectory) {
		connection.put(RESOURCESDIR, resourceDirectory);
	}

	public String getSecurityLevel() {
		return connection.get(SECURITYLEVEL);
	}

	public void setSecurityLevel(String securityLevel) {
		connection.put(SECURITYLEVEL, securityLevel);
	}

	public String getSecurityCategories() {
		return connection.get(SECURITYCATEGORIES);
	}

	public void setSecurityCategories(String securityCategories) {
		connection.put(SECURITYCATEGORIES, securityCategories);
	}

	public String getSecurityAuthorizationStatus() {
		return connection.get(SECURITYAUTHORIZATIONSTATUS);
	}

	public void setSecurityAuthorizationStatus(String securityAuthorizationStatus) {
		connection.put(SECURITYAUTHORIZATIONSTATUS, securityAuthorizationStatus);
	}

	public String getSecurityManageStatus() {
		return connection.get(SECURITYMANAGESTATUS);
	}

	public void setSecurityManageStatus(String securityManageStatus) {
		connection.put(SECURITYMANAGESTATUS, securityManageStatus);
	}

	public String getDeliveryPolicy() {
		return connection.get(DELIVERYPOLICY);
	}

	public void setDeliveryPolicy(String deliveryPolicy) {
		connection.put(DELIVERYPOLICY, deliveryPolicy);
	}

	public String getAppCategoryOnInstall() {
		return connection.get(CATEGORYINSTALL);
	}

	public void setAppCategoryOnInstall(String appCategoryOnInstall) {
		connection.put(CATEGORYINSTALL, appCategoryOnInstall);
	}

	/**
	 * The category of this app; a connection installed by another variant of the app carries
	 * another one (getAppCategoryOnInstall).
	 */
	public String getAppCategory() {
		return ExternalKeys.APPCATEGORY;
	}

	/**
	 * The layout found in the folder listed last (not saved).
	 */
	public TFileViewDecorator getTmpDecorator() {
		return tmpDecorator;
	}

	public void setTmpDecorator(TFileViewDecorator tmpDecorator) {
		this.tmpDecorator = tmpDecorator;
	}

	/*
	 * Overall settings
	 */

	public String getUid() {
		return overall.get(UID);
	}

	public void setUid(String uid) {
		overall.put(UID, uid);
	}

	public String getKeyLck() {
		return overall.get(KEYLCK);
	}

	public void setKeyLck(String keyLck) {
		overall.put(KEYLCK, keyLck);
	}

	public void setVersion(String version) {
		overall.put(VERSION, version);
	}

	/**
	 * The app version the settings were last saved with; "" on the first run.
	 */
	public String getUnlockVersion() {
		return overall.get(UNLOCKVERSION);
	}

	public void setUnlockVersion(String unlockVersion) {
		overall.put(UNLOCKVERSION, unlockVersion);
	}

	public String getUuid() {
		return overall.get(UUID);
	}

	public void setUuid(String uuid) {
		overall.put(UUID, uuid);
	}

	public String getAuthLoginOverall() {
		return overall.get(AUTHLOGINOVERALL);
	}

	public void setAuthLoginOverall(String authLoginOverall) {
		overall.put(AUTHLOGINOVERALL, authLoginOverall);
	}

	public String getAuthPwdOverall() {
		return overall.get(AUTHPWDOVERALL);
	}

	public void setAuthPwdOverall(String authPwdOverall) {
		overall.put(AUTHPWDOVERALL, authPwdOverall);
	}

	public String getSyncNetworkOverall() {
		return overall.get(SYNCNETWORKOVERALL);
	}

	public void setSyncNetworkOverall(String syncNetworkOverall) {
		overall.put(SYNCNETWORKOVERALL, syncNetworkOverall);
	}

	public String getSyncPowerOverall() {
		return overall.get(SYNCPOWEROVERALL);
	}

	public void setSyncPowerOverall(String syncPowerOverall) {
		overall.put(SYNCPOWEROVERALL, syncPowerOverall);
	}

	public String getSyncScheduleOverall() {
		return overall.get(SYNCSCHEDULEOVERALL);
	}

	public void setSyncScheduleOverall(String syncScheduleOverall) {
		overall.put(SYNCSCHEDULEOVERALL, syncScheduleOverall);
	}

	public String getSyncScheduleOffsetOverall() {
		return overall.get(SYNCSCHEDULEOFFSETOVERALL);
	}

	public void setSyncScheduleOffsetOverall(String syncScheduleOffsetOverall) {
		overall.put(SYNCSCHEDULEOFFSETOVERALL, syncScheduleOffsetOverall);
	}

	public String getSyncConnectModeOverall() {
		return overall.get(SYNCCONNECTMODEOVERALL);
	}

	public void setSyncConnectModeOverall(String syncConnectModeOverall) {
		overall.put(SYNCCONNECTMODEOVERALL, syncConnectModeOverall);
	}

	public String getSyncCustomIconsOverall() {
		return overall.get(SYNCCUSTOMICONSOVERALL);
	}

	public void setSyncCustomIconsOverall(String syncCustomIconsOverall) {
		overall.put(SYNCCUSTOMICONSOVERALL, syncCustomIconsOverall);
	}

	public String getSyncManageIconsOverall() {
		return overall.get(SYNCMANAGEICONSOVERALL);
	}

	public void setSyncManageIconsOverall(String syncManageIconsOverall) {
		overall.put(SYNCMANAGEICONSOVERALL, syncManageIconsOverall);
	}

	public String getSyncReport() {
		return overall.get(SYNCREPORT);
	}

	public void setSyncReport(String syncReport) {
		overall.put(SYNCREPORT, syncReport);
	}

	public String getSyncCriteria() {
		return overall.get(SYNCCRITERIAKEY);
	}

	public void setSyncCriteria(String syncCriteria) {
		overall.put(SYNCCRITERIAKEY, syncCriteria);
	}

	public String getNotificationOverall() {
		return overall.get(NOTIFICATIONOVERALL);
	}

	public void setNotificationOverall(String notificationOverall) {
		overall.put(NOTIFICATIONOVERALL, notificationOverall);
	}

	public String getNotificationAll() {
		return overall.get(NOTIFICATIONALL);
	}

	public void setNotificationAll(String notificationAll) {
		overall.put(NOTIFICATIONALL, notificationAll);
	}

	public String getDownloadPromptOverall() {
		return overall.get(DOWNLOADPROMPTOVERALL);
	}

	public void setDownloadPromptOverall(String downloadPromptOverall) {
		overall.put(DOWNLOADPROMPTOVERALL, downloadPromptOverall);
	}

	public String getHomeDir() {
		return overall.get(HOMEDIR);
	}

	public void setHomeDir(String homeDir) {
		overall.put(HOMEDIR, homeDir);
	}

	public String getLanguage() {
		return overall.get(LANGUAGE);
	}

	public void setLanguage(String language) {
		overall.put(LANGUAGE, language);
	}

	public String getLayout() {
		return overall.get(LAYOUT);
	}

	public void setLayout(String layout) {
		overall.put(LAYOUT, layout);
	}

	public String getFontscale() {
		return overall.get(FONTSCALE);
	}

	public void setFontscale(String fontscale) {
		overall.put(FONTSCALE, fontscale);
	}

	public String getForceSSL() {
		return overall.get(FORCESSL);
	}

	public void setForceSSL(String forceSSL) {
		overall.put(FORCESSL, forceSSL);
	}

	public String getHiddenFile() {
		return overall.get(HIDDENFILE);
	}

	public void setHiddenFile(String hiddenFile) {
		overall.put(HIDDENFILE, hiddenFile);
	}

	public String getTip() {
		return overall.get(TIP);
	}

	public void setTip(String tip) {
		overall.put(TIP, tip);
	}

	public String getTransferWakeLock() {
		return overall.get(TRANSFERWAKELOCK);
	}

	public void setTransferWakeLock(String transferWakeLock) {
		overall.put(TRANSFERWAKELOCK, transferWakeLock);
	}

	public String getSAFOpenMode() {
		return overall.get(SAFOPENMODE);
	}

	public void setSAFOpenMode(String SAFOpenMode) {
		overall.put(SAFOPENMODE, SAFOpenMode);
	}

	/**
	 * @return the versionName of the installed package, or null when unknown
	 */
	public String getPackageVersion(Context context) {
		String version = null;
		try {
			// Any failure, including a null Context, is logged and gives null.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		return version;
	}

	/**
	 * Drops the pooled connections of the backend and download calls; the next call opens new
	 * ones.
	 */
	public void resetHttpClient() {
		OptimizedHttpClientFactory.getInstance().reset();
	}

	/*
	 * Membership backend
	 */

	/**
	 * The backend URL of the membership ("NEMRA", otherwise the custom one), at the
	 * "membership_host" when that setting is set.
	 */
	public URL getMembershipUrl(String membership) {
		URL result = null;
		try {
			// A malformed host setting keeps the original URL; a URL that still does not parse is
			// logged and gives null.
			result = new URL(getMembershipUrl(membership, membershipHost));
		} catch (MalformedURLException e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	private static String getMembershipUrl(String membership, String host) {
		String url = ExternalKeys.CUSTOMAUTHURL;
		// Only the NEMRA membership, in any letter case, gets its own URL; any other value, null
		// included, gets the custom one.
		if (ExternalKeys.NEMRAMEMBERSHIP.equalsIgnoreCase(membership)) {
			url = ExternalKeys.NEMRAAUTHURL;
		}
		return toMembershipHost(url, host);
	}

	/**
	 * Keeps the path of the URL and takes the scheme, host and port of the host setting, if any.
	 */
	private static String toMembershipHost(String url, String host) {
		String result = url;
		if (url != null && host != null && host.length() > 0) {
			try {
				URL target = new URL(host);
				URL source = new URL(url);
				// Scheme, host and port come from the setting, and the path with its query
				// (getFile) from the original; a setting without a port gives -1, which URL leaves
				// out of the result.
				result = new URL(target.getProtocol(), target.getHost(), target.getPort(), source.getFile()).toExternalForm();
			} catch (MalformedURLException e) {
				LogHelper.e(TAG, "Invalid membership host: " + host, e);
			}
		}
		return result;
	}

	/**
	 * Checks the account, or its access to a connection, on the backend. The account is the login
	 * and password of the parameters when given, else the overall account (overallAccount) or the
	 * account of the connection, else the other one. The uid is the parameter's, else the ext id
	 * of the connection; "" checks the account alone. The URL is the "authurl" parameter, else the
	 * connection's auth URL, else the custom membership URL.
	 *
	 * @return the status, never null: code 2 (network) until the backend answers
	 */
	public AuthStatus processAuthentication(Map<String, ?> params, boolean overallAccount) {
		AuthStatus status = new AuthStatus();

		HashMap<String, String> fields = new HashMap<String, String>();
		if (params != null) {
			// Null keys and values are dropped; other values go in through String.valueOf, so a
			// Boolean becomes "true".
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					fields.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		// Removed from the fields so it is not posted as form data.
		String url = fields.remove("authurl");
		if (url == null || url.length() == 0) {
			url = getAuthUrl();
			// A connection auth URL that is empty or not http falls back to the custom membership
			// URL; a null URL becomes the text "null", which post cannot open, so the status stays
			// at its network default.
			if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
				url = String.valueOf(getMembershipUrl(ExternalKeys.CUSTOMMEMBERSHIP));
			}
		}
		// An explicit uid, even "", wins; otherwise the ext id of the connection, or "" for a
		// check of the account alone.
		if (fields.get("uid") == null) {
			fields.put("uid", getExtid() != null ? getExtid() : "");
		}
		// Login and password are taken as a pair: if either is missing both are replaced, so a
		// lone login parameter is ignored.
		if (fields.get("login") == null || fields.get("password") == null) {
			// No Context is given here, so an empty overall account in this conf is not looked up
			// in the preferences.
			String[] account = getAccount(null, overallAccount);
			fields.put("login", account[0]);
			fields.put("password", account[1]);
		}
		// Set last so a caller's "action" parameter cannot change it.
		fields.put("action", "auth");

		BackendAnswer answer = post(url, fields, null, null);
		if (answer != null) {
			status.setHTTPCode(answer.httpCode);
			if (answer.httpCode == HttpStatus.SC_OK && answer.json != null) {
				// A 200 reply without a code field gets code 5, the same as any reply other than
				// 200 or 403; 403 gives 4.
				status.setAuthCode(answer.json.optInt("code", 5));
				status.setAuthAction(answer.json.optInt("action", AuthStatus.AUTH_ACTION_NONE));
				status.setAuthQuota(answer.json.optLong("quota", 0L));
				status.setAuthVersion(optString(answer.json, "version"));
				status.setAuthReason(optString(answer.json, "reason"));
				status.setAuthROKeyId(optString(answer.json, "rokeyid"));
				status.setAuthROAccessKey(optString(answer.json, "roaccesskey"));
				status.setAuthRWKeyId(optString(answer.json, "rwkeyid"));
				status.setAuthRWAccessKey(optString(answer.json, "rwaccesskey"));
			} else if (answer.httpCode == HttpStatus.SC_FORBIDDEN) {
				status.setAuthCode(4);
			} else {
				status.setAuthCode(5);
			}
		}
		LogHelper.i(TAG, "Authentication of " + fields.get("login") + " for " + fields.get("uid") + ": " + status.asDump());
		return status;
	}

	/**
	 * Asks for access to a connection of the catalogue.
	 *
	 * @return 1 when the request is recorded, 2 when it was already made or access is granted, 0
	 *         on failure
	 */
	public int requestAccess(String membership, String uid, Context context, RemoteSettingLoaderContext loaderContext) {
		int result = 0;
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("action", "requestaccess");
		fields.put("uid", uid != null ? uid : "");
		BackendAnswer answer = postAction(membership, fields, context, loaderContext);
		// Any failure, whether no answer, a reply other than 200, no JSON or no result field,
		// gives 0.
		if (answer != null && answer.httpCode == HttpStatus.SC_OK && answer.json != null) {
			result = answer.json.optInt("result", 0);
		}
		LogHelper.i(TAG, "Access request for " + uid + ": " + result);
		return result;
	}

	/**
	 * Loads the catalogue of connections, as the account sees it, and keeps those the filter
	 * accepts. With a hard timeout in the loader context, the request is aborted when it is
	 * reached: the status of the context tells it and the list is empty.
	 *
	 * @return the connections, or null when the backend could not be read
	 */
	public List<RemoteSetting> loadRemoteSettings(String membership, RemoteSettingFilter filter, Context context, RemoteSettingLoaderContext loaderContext) {
		List<RemoteSetting> result = null;
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("action", "settings");
		BackendAnswer answer = postAction(membership, fields, context, loaderContext);
		if (answer != null) {
			// Items that are not objects are skipped, and the filter sees each setting after
			// conversion; a reply other than 200 leaves the result null.
			if (answer.httpCode == HttpStatus.SC_OK && answer.json != null) {
				result = new ArrayList<RemoteSetting>();
				JSONArray settings = answer.json.optJSONArray("settings");
				for (int i = 0; settings != null && i < settings.length(); i++) {
					JSONObject item = settings.optJSONObject(i);
					if (item != null) {
						RemoteSetting setting = toRemoteSetting(item, membership);
						if (filter == null || filter.isAccepted(setting)) {
							result.add(setting);
						}
					}
				}
				LogHelper.i(TAG, "Remote settings loaded: " + result.size());
			} else {
				LogHelper.e(TAG, "Cannot load remote settings (" + answer.httpCode + ")");
			}
		} else if (loaderContext != null && loaderContext.getStatus() == RemoteSettingLoaderContext.STATUS_HARDTIMEOUTREACHED) {
			result = new ArrayList<RemoteSetting>();
		}
		return result;
	}

	private static RemoteSetting toRemoteSetting(JSONObject item, String membership) {
		RemoteSetting setting = new RemoteSetting();
		setting.setUid(optString(item, "uid"));
		setting.setName(optString(item, "name"));
		setting.setLocation(optString(item, "location"));
		String itemMembership = optString(item, "membership");
		// An item without its own membership takes the one asked for.
		setting.setMembership((itemMembership != null && itemMembership.length() > 0) ? itemMembership : membership);
		setting.setCategories(optString(item, "categories"));
		setting.setSecurityLevel(RemoteSetting.parseSecurityLevel(optString(item, "securitylevel")));
		String syncSupport = optString(item, "syncsupport");
		// A value that is not an integer is logged and leaves the setting's sync support unset.
		if (syncSupport != null && syncSupport.length() > 0) {
			try {
				setting.setSyncSupport(Integer.parseInt(syncSupport));
			} catch (NumberFormatException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
		setting.setDeliveryPolicy(RemoteSetting.parseDeliveryPolicy(optString(item, "deliverypolicy")));
		setting.setAuthorizationStatus(RemoteSetting.parseSecurityAuthorizationStatus(optString(item, "authorizationstatus")));
		setting.setManageStatus(RemoteSetting.parseSecurityManageStatus(optString(item, "managestatus")));
		// Boolean.parseBoolean is true only for "true" in any case; a missing value (null) gives
		// false.
		setting.setOverlayIcons(Boolean.parseBoolean(optString(item, "overlayicons")));
		setting.setExcludeFilter(optString(item, "excludefilter"));
		String authurl = optString(item, "authurl");
		if (authurl != null && authurl.length() > 0) {
			setting.setAuthurl(authurl);
		}
		return setting;
	}

	/**
	 * Loads the messages of the connections (all of the account's when uids is empty).
	 *
	 * @return the messages by connection uid with the counts "UNREAD" and "READ", and the HTTP
	 *         status (403 when the account needs updating); null when the backend could not be
	 *         reached
	 */
	public RFMessages loadMessages(String membership, List<String> uids, Context context, RemoteSettingLoaderContext loaderContext) {
		RFMessages result = null;
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("action", "messages");
		// joinList drops null and empty uids, so an empty or null list posts "" and asks for every
		// message of the account.
		fields.put("uids", joinList(uids));
		BackendAnswer answer = postAction(membership, fields, context, loaderContext);
		if (answer != null) {
			// Any answer yields an RFMessages carrying its status code; the map and stats stay
			// empty unless the reply is 200 with JSON.
			result = new RFMessages();
			result.setStatusCode(answer.httpCode);
			Map<String, List<RFMessage>> messagesMap = new LinkedHashMap<String, List<RFMessage>>();
			Map<String, Integer> stats = new HashMap<String, Integer>();
			int unread = 0;
			int read = 0;
			if (answer.httpCode == HttpStatus.SC_OK && answer.json != null) {
				// SimpleDateFormat is not thread-safe, so one instance is made per call.
				SimpleDateFormat dateFormat = new SimpleDateFormat(MESSAGEDATEFORMAT, Locale.US);
				JSONArray messages = answer.json.optJSONArray("messages");
				for (int i = 0; messages != null && i < messages.length(); i++) {
					JSONObject item = messages.optJSONObject(i);
					if (item == null) {
						continue;
					}
					RFMessage message = new RFMessage();
					message.setMsgId(item.optInt("id", -1));
					message.setCategory(item.optInt("category", RFMessage.CATEGORY_MESSAGE));
					// Messages without a status count as unread; statuses other than read and
					// unread are counted in neither total.
					message.setUserStatus(item.optInt("status", RFMessage.USERSTATUS_UNREAD));
					String date = optString(item, "date");
					if (date != null && date.length() > 0) {
						try {
							message.setDateTime(dateFormat.parse(date));
						} catch (Exception e) {
							LogHelper.e(TAG, "Invalid message date: " + date);
						}
					}
					message.setSubject(optString(item, "subject"));
					message.setBody(optString(item, "body"));
					String trigger = optString(item, "trigger");
					if (trigger != null && trigger.length() > 0) {
						message.setTrigger(trigger);
					}
					JSONArray links = item.optJSONArray("links");
					for (int j = 0; links != null && j < links.length(); j++) {
						message.getLinks().add(links.optString(j));
					}
					message.setParentId(optString(item, "parentid"));
					message.setTitleLeft(optString(item, "titleleft"));
					message.setTitleRight(optString(item, "titleright"));
					message.setMType(item.optInt("mtype", RFMessage.TYPE_CONTENT));

					String uid = optString(item, "uid");
					// Messages without a uid are grouped under ""; the LinkedHashMap keeps the
					// uids in the order first seen.
					if (uid == null) {
						uid = "";
					}
					List<RFMessage> list = messagesMap.get(uid);
					if (list == null) {
						list = new ArrayList<RFMessage>();
						messagesMap.put(uid, list);
					}
					list.add(message);

					if (message.getUserStatus() == RFMessage.USERSTATUS_UNREAD) {
						unread++;
					} else if (message.getUserStatus() == RFMessage.USERSTATUS_READ) {
						read++;
					}
				}
				stats.put("UNREAD", Integer.valueOf(unread));
				stats.put("READ", Integer.valueOf(read));
			}
			result.setMessagesMap(messagesMap);
			result.setStats(stats);
			LogHelper.i(TAG, "Messages loaded (" + answer.httpCode + "): " + unread + " unread, " + read + " read");
		}
		return result;
	}

	/**
	 * Sets the account's status of the messages.
	 *
	 * @return true when the backend stored it
	 */
	public boolean setMessagesStatus(String membership, List<String> messageIds, int status, String trigger, Context context, RemoteSettingLoaderContext loaderContext) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("action", "messagestatus");
		fields.put("ids", joinList(messageIds));
		fields.put("status", String.valueOf(status));
		// A null trigger is posted as "", so the field is always present.
		fields.put("trigger", trigger != null ? trigger : "");
		return isResultTrue(postAction(membership, fields, context, loaderContext));
	}

	/**
	 * @return the e-mail addresses of the product managers of the connection, or null when the
	 *         backend could not be read
	 */
	public List<String> loadPMEmails(String membership, String uid, Context context, RemoteSettingLoaderContext loaderContext) {
		List<String> result = null;
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("action", "pmemails");
		fields.put("uid", uid != null ? uid : "");
		BackendAnswer answer = postAction(membership, fields, context, loaderContext);
		// Empty entries are skipped; a 200 reply without an emails array gives an empty list,
		// while a failure gives null.
		if (answer != null && answer.httpCode == HttpStatus.SC_OK && answer.json != null) {
			result = new ArrayList<String>();
			JSONArray emails = answer.json.optJSONArray("emails");
			for (int i = 0; emails != null && i < emails.length(); i++) {
				String email = emails.optString(i);
				if (email != null && email.length() > 0) {
					result.add(email);
				}
			}
		}
		return result;
	}

	/**
	 * Registers the messaging token of this device, in place of the previous one.
	 */
	public boolean sendMessagingTokens(String membership, String previousToken, String token, Context context, RemoteSettingLoaderContext loaderContext) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("action", "tokens");
		// Null tokens are posted as "", so both fields are always present.
		fields.put("previous", previousToken != null ? previousToken : "");
		fields.put("token", token != null ? token : "");
		return isResultTrue(postAction(membership, fields, context, loaderContext));
	}

	/**
	 * Subscribes the messaging token to the topics (add), or unsubscribes it.
	 */
	public boolean sendTopicRegistration(String membership, List<String> topics, String token, boolean add, Context context, RemoteSettingLoaderContext loaderContext) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("action", "topic");
		fields.put("topic", joinList(topics));
		fields.put("token", token != null ? token : "");
		// Posted as the text "true" or "false".
		fields.put("add", String.valueOf(add));
		return isResultTrue(postAction(membership, fields, context, loaderContext));
	}

	/**
	 * Sends the track events.
	 *
	 * @return true when the backend took them
	 */
	public boolean sendTrackEvents(String membership, List<TrackEvent> events, Context context, RemoteSettingLoaderContext loaderContext) {
		boolean result = false;
		// With no events nothing is posted and false is returned.
		if (events != null && events.size() > 0) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("action", "track");
			fields.put("events", TrackEvent.toJSON(events));
			result = isResultTrue(postAction(membership, fields, context, loaderContext));
			LogHelper.i(TAG, "Track events sent (" + events.size() + "): " + result);
		}
		return result;
	}

	private static boolean isResultTrue(BackendAnswer answer) {
		// Success needs a 200, a JSON body and a true result; anything else, no answer included,
		// is false.
		return answer != null && answer.httpCode == HttpStatus.SC_OK && answer.json != null && answer.json.optBoolean("result", false);
	}

	/**
	 * Null and empty values are dropped: [a, null, "", b] gives "a,b". Values are not escaped, so
	 * one holding a comma reads as two.
	 */
	private static String joinList(List<String> list) {
		StringBuilder result = new StringBuilder();
		if (list != null) {
			for (String value : list) {
				if (value != null && value.length() > 0) {
					if (result.length() > 0) {
						result.append(",");
					}
					result.append(value);
				}
			}
		}
		return result.toString();
	}

	private static String optString(JSONObject json, String name) {
		// Null for a missing key or a JSON null, where optString would give "" for a missing key.
		return (json.has(name) && !json.isNull(name)) ? json.optString(name) : null;
	}

	/**
	 * @return login and password: the overall account or the connection's (the other one when
	 *         empty); an overall account is read from the preferences of the context when this
	 *         conf holds none
	 */
	private String[] getAccount(Context context, boolean overallAccount) {
		String overallLogin = getAuthLoginOverall();
		String overallPwd = getAuthPwdOverall();
		// The preferences are read only when this conf has no overall login and a Context is
		// given; the stored overall password then replaces the in-memory one too.
		if ((overallLogin == null || overallLogin.length() == 0) && context != null) {
			SharedPreferences prefs = context.getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE);
			overallLogin = prefs.getString(AUTHLOGINOVERALL, "");
			overallPwd = prefs.getString(AUTHPWDOVERALL, "");
		}
		String[] overallAccountValues = { nonNull(overallLogin), nonNull(overallPwd) };
		String[] connectionAccountValues = { nonNull(getAuthLogin()), nonNull(getAuthPwd()) };
		String[] first = overallAccount ? overallAccountValues : connectionAccountValues;
		String[] second = overallAccount ? connectionAccountValues : overallAccountValues;
		// The first account wins only if its login is non-empty; with overallAccount true, an
		// empty overall login and connection login "u", the pair of the connection is returned. An
		// empty password does not matter.
		return (first[0].length() > 0) ? first : second;
	}

	private static String nonNull(String value) {
		return (value != null) ? value : "";
	}

	/**
	 * Status code and parsed body of one backend reply; json stays null when the body is empty or
	 * not a JSON object.
	 */
	private static final class BackendAnswer {
		int httpCode = 0;
		JSONObject json = null;
	}

	/**
	 * Posts an action of the account to the backend of the membership.
	 */
	private BackendAnswer postAction(String membership, HashMap<String, String> fields, Context context, RemoteSettingLoaderContext loaderContext) {
		String host = membershipHost;
		// Read from the preferences when this conf holds none, such as before any load.
		if ((host == null || host.length() == 0) && context != null) {
			host = context.getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE).getString(MEMBERSHIPHOST, null);
		}
		// Backend actions always try the overall account first, then the account of the
		// connection.
		String[] account = getAccount(context, true);
		fields.put("login", account[0]);
		fields.put("password", account[1]);
		return post(getMembershipUrl(membership, host), fields, context, loaderContext);
	}

	/**
	 * Posts the form to the URL (at the "membership_host" when set) and reads the JSON answer.
	 * The response is always consumed or the request aborted.
	 *
	 * @return the answer, or null when none came (network, abort, timeout)
	 */
	private BackendAnswer post(String url, HashMap<String, String> fields, Context context, RemoteSettingLoaderContext loaderContext) {
		BackendAnswer answer = null;
		// The host rewrite is applied here too, so the URLs of processAuthentication also follow
		// membership_host.
		String target = toMembershipHost(url, membershipHost);

		// The device id comes from this conf, then the stored preferences, then Conf.getUUID;
		// without a Context the in-memory value is sent, possibly empty.
		String device = getUuid();
		String version = getUnlockVersion();
		if (context != null) {
			if (device == null || device.length() == 0) {
				device = context.getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE).getString(UUID, "");
			}
			if (device.length() == 0) {
				device = Conf.getUUID(context);
			}
			// The installed package version replaces the stored unlock version when it can be
			// read.
			String packageVersion = getPackageVersion(context);
			if (packageVersion != null) {
				version = packageVersion;
			}
		}
		fields.put("device", nonNull(device));
		fields.put("version", nonNull(version));

		HttpPost post = null;
		Timer timer = null;
		try {
			URL endpoint = new URL(target);
			// The request carries the app's signature of the path, as Conf's requests do
			post = new Conf(null).getHttpPOSTMethod(endpoint.getFile());
			// The full target URI is set after creation, so the request goes to the rewritten
			// host.
			post.setURI(endpoint.toURI());

			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			// Fields are UTF-8 encoded; they come from a HashMap, so their order is not fixed.
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));

			if (loaderContext != null && loaderContext.getHardTimeout() > 0) {
				// A daemon timer, so a pending abort never keeps the process alive; finally
				// cancels it whether the call ended first or not.
				timer = new Timer(true);
				timer.schedule(new PostAbortTask(this, post), loaderContext.getHardTimeout());
			}

			HttpResponse response = OptimizedHttpClientFactory.getInstance().getClient().execute(post);
			answer = new BackendAnswer();
			answer.httpCode = response.getStatusLine().getStatusCode();
			String body = Conf.getResponseBodyAsString(response.getEntity(), "UTF-8");
			// If the timer fired while the body was read, the answer is dropped through the
			// exception path and the hard-timeout status is set.
			if (post.isAborted()) {
				throw new IOException("Request aborted");
			}
			if (body != null && body.trim().length() > 0) {
				try {
					answer.json = new JSONObject(body);
				} catch (JSONException e) {
					LogHelper.e(TAG, "Invalid answer of " + target + ": " + e.getMessage());
				}
			}
			LogHelper.d(TAG, fields.get("action") + " on " + target + ": " + answer.httpCode);
		} catch (Exception e) {
			answer = null;
			// Captured before abort() is called here, because that call makes isAborted true for
			// every failure; only the abort of the timer counts as a hard timeout.
			boolean aborted = (post != null && post.isAborted());
			if (post != null) {
				post.abort();
			}
			if (loaderContext != null) {
				// A hard timeout takes precedence; a connect timeout is flagged only when the
				// timer did not fire, and other failures leave the status as it is.
				if (aborted && loaderContext.getHardTimeout() > 0) {
					loaderContext.setStatus(RemoteSettingLoaderContext.STATUS_HARDTIMEOUTREACHED);
				} else if (e instanceof ConnectTimeoutException) {
					loaderContext.setStatus(RemoteSettingLoaderContext.STATUS_CONNECTTIMEOUTREACHED);
				}
			}
			LogHelper.e(TAG, fields.get("action") + " on " + target + " failed: " + e.getMessage(), e);
		} finally {
			if (timer != null) {
				timer.cancel();
			}
		}
		return answer;
	}

	/*
	 * S3
	 */

	/**
	 * Downloads the object of the connection's bucket (at its URL, signed with its keys) into
	 * the local file.
	 *
	 * @return the bytes written, or -1 when the object could not be read
	 */
	public long downloadFile(String s3Key, String localPath) {
		long result = -1;
		S3GetMethod method = null;
		File target = new File(localPath);
		boolean writing = false;
		try {
			// The object key is appended to the base URI built from getUrl, so the force SSL
			// option applies to downloads too.
			String url = normalizePath(getS3URI(getUrl()) + s3Key);
			method = new S3GetMethod(url);
			method.setS3Conf(this);
			applySSEC(this, method, false);
			method.addRequestHeaders();

			HttpResponse response = OptimizedHttpClientFactory.getInstance().getClient().execute(method);
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (statusCode == HttpStatus.SC_OK && entity != null) {
				InputStream in = entity.getContent();
				OutputStream out = null;
				long written = 0;
				try {
					// Set before the file is opened, so a failure from here on deletes the local
					// file in the catch.
					writing = true;
					out = new FileOutputStream(target);
					byte[] buffer = new byte[Conf.BUFFERSIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						written += read;
					}
					out.flush();
				} finally {
					if (out != null) {
						out.close();
					}
					in.close();
				}
				result = written;
				LogHelper.d(TAG, "Downloaded " + url + " (" + written + " bytes)");
			} else {
				// A reply other than 200 has its body consumed and returns -1 without creating the
				// file.
				EntityUtils.consume(entity);
				LogHelper.d(TAG, "Cannot download " + url + " (" + statusCode + ")");
			}
		} catch (Exception e) {
			if (method != null) {
				method.abort();
			}
			if (writing && target.exists()) {
				target.delete();
			}
			result = -1;
			LogHelper.e(TAG, "Cannot download " + s3Key + ": " + e.getMessage(), e);
		} finally {
			if (method != null) {
				// Runs on every path, after the abort when the download failed.
				method.releaseConnection();
			}
		}
		return result;
	}
}
