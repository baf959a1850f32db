/*
 * Receives a reload broadcast and turns remote-setting data into stored S3 sync profiles.
 * onReceiveURI reads an "add" link into a RemoteSetting after deciphering its fields and
 * optionally checking a CRC16 over them. addOrUpdateSettingsFromRemoteSetting reads the downloaded
 * key=value file, layers it over values taken from the RemoteSetting, and passes every field to
 * addOrUpdateSettings. That method deciphers braced values, resolves local directories, and then
 * either creates one new profile or updates every alias tied to the external id. Results are saved
 * in the private "landanix" preferences and announced with added or updated broadcasts. All map
 * keys go through normalize, so dotted names become underscored ones on both write and read.
 */
package landanix.core.bnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.CRC16;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.client.util.PBE;
import landanix.core.bnd.remotesettings.RemoteSetting;

public class SettingsMonitor extends BroadcastReceiver {
	private final static String APPPACKAGEPREFIX="landanix.nemra.child";
	
	private final static String TAG = SettingsMonitor.class.getName();
	/**
	 * Action string built from the class name; processImportOrUpdate acts only on intents whose
	 * action equals it exactly.
	 */
	public final static String ACTION_RELOADSETTINGS = SettingsMonitor.class.getName()+".action.RELOADSETTINGS";
	
	// Keys for the Intent parameter
	public static final String PARAM_UID = "param_uid";
	/**
	 * Extra keys for the added/updated broadcasts; internalNotification attaches the uid and alias
	 * under them only when those values are non-empty.
	 */
	public static final String PARAM_ALIAS = "param_alias";
	
	/**
	 * External id for which addOrUpdateSettings forces the sync connect mode to "online", whether
	 * or not a login is present.
	 */
	public static final String BUILTUID = "o11.p0";
	/**
	 * External id that triggers replacing MYFILESRFUSER in the four directory paths with the
	 * stored overall login.
	 */
	public static final String MYFILESUID = "o1.p2";
	/**
	 * Literal searched for in directory paths of the MYFILESUID profile and replaced with the
	 * trimmed, lower-cased overall login.
	 */
	public final static String MYFILESRFUSER="rfuser@domain.com";
	
	/**
	 * Defaults keyed by normalized names; each value is either a braced hex string meant for
	 * decipher, an empty string, or a plain literal.
	 */
	private static final HashMap<String, String> builtIn;

	static {
		// Keys are normalized here exactly as in addOrUpdateSettingsFromRemoteSetting, so both
		// maps use the same underscored spelling.
		builtIn = new HashMap<String, String>();
		builtIn.put(normalize("s3.alias"), "{17DA5BEA68832938}");
		builtIn.put(normalize("s3.url"), "{E5E01C09A8E924D0BFCE9F540C5B67A87A8B38573B3F2811}");
		builtIn.put(normalize("s3.keyid"), "{5CCECB704332D2408E72BA20E0180745B6C0F99A993E56F5}");
		builtIn.put(normalize("s3.key"), "{2C17BBA3D74B60853D2E22BBFA3A54AC5B1B54BD86A6042CAA0718198B02EF484A0542400C65F2898856CABF0FDE9EA2}");
		builtIn.put(normalize("s3.bucket"), "{E97EA4C2DDEA8DA6214EDE1B40753370}");
		builtIn.put(normalize("s3.acl"), "{AAB534FFA962C5A8}");
		builtIn.put(normalize("s3.localdir"), "{2BAACA6C46ACE515}");
		builtIn.put(normalize("s3.remotedir"), "{0327D9071FE0EE0E}");
		builtIn.put(normalize("s3.resume"), "{77367C66124A6A48}");
		builtIn.put(normalize("s3.sync.type"), "{52404001038472F1DA02ABE928ACF010}");
		builtIn.put(normalize("s3.sync.localdir"), "{2BAACA6C46ACE515}");
		builtIn.put(normalize("s3.sync.remotedir"), "{0327D9071FE0EE0E}");
		builtIn.put(normalize("s3.sync.includedirectories"), "{77367C66124A6A48}");
		builtIn.put(normalize("s3.sync.deletediscrepancies"), "{77367C66124A6A48}");
		builtIn.put(normalize("s3.sync.network"), "");
		builtIn.put(normalize("s3.sync.schedule"), "{5D8C5D9F3F4FEA86}");
		builtIn.put(normalize("s3.sync.schedule.offset"), "");
		builtIn.put(normalize("s3.sync.network.overall"), "");
		builtIn.put(normalize("s3.sync.schedule.overall"), "");
		builtIn.put(normalize("s3.sync.schedule.offset.overall"), "");
		builtIn.put(normalize("s3.sync.report"), "{1C4513AB4C6DDEEEE7DA71F41F1E19E6}");
		
		// AuthService
		builtIn.put(normalize("s3.auth.url"), "{0DED59BA9753291E64D0CE280322CCEF31A2ACDB5EBD558462F3DD46F61D22FE0D45B822227810DA3001BFDDCEE16E74FD4750AF4FDA6095}");
		builtIn.put(normalize("s3.auth.login"), "");
		builtIn.put(normalize("s3.auth.pwd"), "");
		// Values without braces, such as these literals, would pass through decipher unchanged.
		builtIn.put(normalize("s3.membership"), "CUSTOM");
		builtIn.put(normalize("s3.resourcesdir"), "BUILTIN");


		// security level and categories
		builtIn.put(normalize("s3.security.level"), "{F3440CDF72E33DF2}");
		builtIn.put(normalize("s3.security.categories"), "");
		builtIn.put(normalize("s3.security.authorizationstatus"), "false");
		builtIn.put(normalize("s3.security.managestatus"), "false");
		
		
		// delivery policy and install package category
		builtIn.put(normalize("s3.delivery.policy"), "{C38A9ECACFD9F049}");
		builtIn.put(normalize("s3.category.install"), "");
	}	
	
	
	public void onReceive(Context context, Intent intent) {
		// Logs the action and elapsed milliseconds; exceptions from processing are caught and
		// logged rather than thrown back to the broadcast dispatcher.
		LogHelper.i(TAG,  intent.getAction()+" starting");
		long startTM = System.currentTimeMillis();
		try {
			processImportOrUpdate(context, intent);
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		long endTM = System.currentTimeMillis();
		LogHelper.i(TAG,  intent.getAction()+" completed in "+(endTM-startTM)+"ms");
	}	

	
	/**
	 * Extract from the incoming Uri the uid, name and location of a remote setting.
	 * 
	 * @param uri
	 * @return the remote setting, or null if the Uri does not carry one or its checksum does not match
	 */
	public synchronized static RemoteSetting onReceiveURI(Uri uri) {
		// rc stays null unless the URI carries x-action=add and all three fields decipher to
		// non-null values.
		RemoteSetting rc = null;
		
		try {
			if( uri != null ) {
				// The action test is case-insensitive, so "ADD" and "Add" are accepted; any other
				// or missing x-action yields null.
				String xAction = uri.getQueryParameter("x-action");
				if (xAction != null && xAction.equalsIgnoreCase("add")) {
					// it is meant for us
					String cs    = uri.getQueryParameter("cs");
					String uid   = uri.getQueryParameter("uid");
					String name  = uri.getQueryParameter("name");
					String location = uri.getQueryParameter("location");											

					// One PBE instance serves all three fields of this URI.
					PBE pbe = new PBE(null);
					// Braced values are deciphered and unbraced ones kept as sent; a missing query
					// parameter stays null and fails the check below.
					uid = decipher(pbe, uid);
					name = decipher(pbe, name);
					location = decipher(pbe, location);
					
					if (uid != null && name != null && location != null) {
						// Verification is optional: a missing or empty cs skips it and the setting
						// is accepted.
						if (cs != null && cs.length() > 0) {
							// calculate crc
							try	{
								// The checksum covers the deciphered uid, name and location joined
								// in that order as UTF-8, so a sender must compute it over the
								// clear text.
								String str = uid+name+location;
								CRC16 ccs = new CRC16();
								String ccss = ccs.compute(str.getBytes("UTF8"));
									// A null checksum result skips the comparison and the setting
									// is still built.
									if( ccss != null ) {
										ccss = ccss.toUpperCase();
										cs = cs.toUpperCase();
										// The comparison ignores case; the upper-casing above only
										// affects the logged values.
										if (!cs.equalsIgnoreCase(ccss) ) {
											LogHelper.i(TAG,"CRC does not match "+cs+"/"+ccss);
											return null;
										} else LogHelper.i(TAG,"CRC does  match");
									}
							} catch (Exception x) {
								// An exception while computing the checksum is logged and
								// processing continues to build the setting.
								LogHelper.e(TAG, x.getMessage(), x);
							}
						}						
						
						// Settings from a link are always marked external, unauthenticated and
						// CUSTOM membership.
						RemoteSetting setting = new RemoteSetting();
						setting.setUid(uid);
						setting.setName(name);
						setting.setLocation(location);
						setting.setMembership("CUSTOM");
						setting.setAuthenticated(false);
						setting.setExternal(true);

						rc = setting;
					}
				} 
			}
		} catch (Exception x) {
			// Any exception while reading the URI leads to a null result.
			LogHelper.e(TAG, x.getMessage(), x);
		}
		return rc;
	}
	
	
	
	private synchronized void processImportOrUpdate(Context context, Intent intent) {
		
		// Only the reload action is handled; other actions return without work.
		if( ACTION_RELOADSETTINGS.equals(intent.getAction()))
		{
			processImportOrUpdate(context);
		}  
	}
	
	
	private synchronized void processImportOrUpdate(Context context) {
		
		
	}
	
	public boolean addOrUpdateSettingsFromRemoteSetting (final Context context, RemoteSetting setting) {
		// A null setting stores nothing; every path of this method returns false.
		if( setting != null) {
			{
				// use the downloaded settings data
				// the values stay encrypted and are deciphered only at the time of use
				
				final String properties = loadFile(setting.getSettingsLocalLocation());
				// A missing, unreadable or empty file leaves stored profiles untouched, because
				// loadFile returns null or "" in those cases.
				if (properties != null && properties.length() > 0) {
					// Precedence: RemoteSetting values go in first, file lines overwrite any
					// matching key, and non-empty override key id and key overwrite both. For
					// example, a line "s3.membership=GOLD" replaces setting.getMembership().
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(normalize("s3.auth.url"), setting.getAuthurl());
					map.put(normalize("s3.auth.login"), setting.getLogin());
					map.put(normalize("s3.auth.pwd"), setting.getPassword());
					map.put(normalize("s3.membership"), setting.getMembership());
					map.put(normalize("s3.resourcesdir"), setting.getLocation());
					
					map.put(normalize("s3.security.level"), String.valueOf(setting.getSecurityLevel()));
					map.put(normalize("s3.security.categories"), setting.getCategories());
					map.put(normalize("s3.security.authorizationstatus"), String.valueOf(setting.isAuthorizationStatus()));
					map.put(normalize("s3.security.managestatus"), String.valueOf(setting.isManageStatus()));

					map.put(normalize("s3.delivery.policy"), String.valueOf(setting.getDeliveryPolicy()));
					map.put(normalize("s3.category.install"), setting.getAppCategoryOnInstall());
					
					// StringTokenizer drops empty tokens, so blank lines vanish; a trailing
					// carriage return is cut so CRLF files parse like LF files.
					StringTokenizer st = new StringTokenizer(properties, "\n");
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if (token.endsWith("\r")) {
							token = token.substring(0, token.length() - 1);
						}
						int idx = token.indexOf("=");
						// Only the first '=' splits the line, so "s3.acl=a=b" gives key "s3.acl"
						// and value "a=b"; a line with no '=' or one starting with '=' is ignored.
						// Keys are not trimmed, so "s3.url =x" stores key "s3_url " and is never
						// looked up.
						if( idx > 0) {
							String k = token.substring(0, idx);
							String v = token.substring(idx + 1, token.length());
							if( k != null && v != null ) {
								map.put(normalize(k), v);
							}
						}
					}
					
					String overrideKeyId = setting.getOverrideRWKeyId();
					// An empty override is ignored and the file or setting value stays.
					if ( overrideKeyId != null && overrideKeyId.length() > 0 ) {
						map.put(normalize("s3.keyid"), setting.getOverrideRWKeyId());
					}

					String overrideAccessKey = setting.getOverrideRWAccessKey();
					if( overrideAccessKey != null && overrideAccessKey.length() > 0 ) {
						map.put(normalize("s3.key"), setting.getOverrideRWAccessKey());
					}
					

					
					// Keys absent from the map are passed as null, and addOrUpdateSettings leaves
					// the matching profile fields as they are.
					addOrUpdateSettings
					(
						context,
						setting.getUid(),
					
						map.get(normalize("s3.alias")),
						map.get(normalize("s3.url")),
						map.get(normalize("s3.keyid")),
						map.get(normalize("s3.key")),
						map.get(normalize("s3.bucket")),
						map.get(normalize("s3.acl")),
						map.get(normalize("s3.localdir")),
						map.get(normalize("s3.remotedir")),
						map.get(normalize("s3.resume")),
					
						map.get(normalize("s3.sync.type")),
						map.get(normalize("s3.sync.localdir")),
						map.get(normalize("s3.sync.remotedir")),
						map.get(normalize("s3.sync.includedirectories")),
						map.get(normalize("s3.sync.deletediscrepancies")),
					
						map.get(normalize("s3.sync.network")),
						map.get(normalize("s3.sync.schedule")),
						map.get(normalize("s3.sync.schedule.offset")),
						map.get(normalize("s3.sync.network.overall")),
						map.get(normalize("s3.sync.schedule.overall")),
						map.get(normalize("s3.sync.schedule.offset.overall")),
						map.get(normalize("s3.sync.report")),
					
						map.get(normalize("s3.auth.url")),
						map.get(normalize("s3.auth.login")),
						map.get(normalize("s3.auth.pwd")),
						map.get(normalize("s3.membership")),
						map.get(normalize("s3.resourcesdir")),
					
						map.get(normalize("s3.security.level")),
						map.get(normalize("s3.security.categories")),
						map.get(normalize("s3.security.authorizationstatus")),
						map.get(normalize("s3.security.managestatus")),
					
						map.get(normalize("s3.delivery.policy")),
						map.get(normalize("s3.category.install"))
					);
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Read a file into a string
	 * 
	 * @param filename
	 * @return contents of file or null
	 */
	private String loadFile(String filename) {
		// Reads the whole file in 1 KB chunks into memory and decodes it as UTF-8; a missing file,
		// a null filename or a read error is logged and yields null.
		String rc = null;
		byte buf[]=new byte[1024];
		ByteArrayOutputStream bis = null;
		FileInputStream fis = null;
		try {
				
				fis = new FileInputStream(filename);
	
				bis = new ByteArrayOutputStream();
				
				for (;;) {
					int l = fis.read(buf);
					if( l == -1) {
						break;
					} else {
						bis.write(buf,0,l);
					}
				}
				
				rc = new String(bis.toByteArray(),"UTF8");
		} catch(Exception x) {
			LogHelper.e(TAG, x.getMessage(), x);
		} finally {
			// Only the file stream needs closing; the in-memory stream holds no system resource.
			if( fis != null ) {
				try { 
						fis.close();
				} catch( IOException x4) { 
					LogHelper.e(TAG, x4.getMessage(), x4); 
				}
			}
		}
		return rc;
	}
	
	
	
	/**
	 * Deciphers every field, applies the MYFILESUID and BUILTUID rules, then creates a profile
	 * when the external id has no alias or updates each alias it has. Null fields never overwrite
	 * stored values; from the overall network field onward, empty strings do not either.
	 */
	private void addOrUpdateSettings
	(
		Context context, 
		String extId, 
		
		String alias,
		String url,
		String keyid,
		String key,
		String bucket,
		String acl,
		String localdir,
		String remotedir,
		String resume,
		
		String syncType,
		String syncLocalDir,
		String syncRemoteDir,
		String syncIncludeDirectories,
		String syncDeleteDiscrepancies,
		
		String syncNetwork,
		String syncSchedule,
		String syncScheduleOffset,
		String syncNetworkOverall,
		String syncScheduleOverall,
		String syncScheduleOffsetOverall,
		String syncReport,
		
		String authUrl,
		String authLogin,
		String authPwd,
		String membership,
		String resourcesDir,

		String securityLevel,
		String securityCategories,
		String securityAuthorizationStatus,
		String securityManageStatus,
		
		String deliveryPolicy,
		String categoryOnInstall
	) {
		// All values are deciphered before any path handling, so the login substitution and
		// directory checks below work on clear text.
		PBE pbe = new PBE(null);
		alias = decipher(pbe, alias);
		url = decipher(pbe, url);
		keyid = decipher(pbe, keyid);
		key = decipher(pbe, key);
		bucket = decipher(pbe, bucket);
		acl = decipher(pbe, acl);
		localdir = decipher(pbe, localdir);
		remotedir = decipher(pbe, remotedir);
		resume = decipher(pbe, resume);
	
		syncType = decipher(pbe, syncType);
		syncLocalDir = decipher(pbe, syncLocalDir);
		syncRemoteDir = decipher(pbe, syncRemoteDir);
		syncIncludeDirectories = decipher(pbe, syncIncludeDirectories);
		syncDeleteDiscrepancies = decipher(pbe, syncDeleteDiscrepancies);
		
		syncNetwork = decipher(pbe, syncNetwork);
		syncSchedule = decipher(pbe, syncSchedule);
		syncScheduleOffset = decipher(pbe, syncScheduleOffset);
		syncNetworkOverall = decipher(pbe, syncNetworkOverall);
		syncScheduleOverall = decipher(pbe, syncScheduleOverall);
		syncScheduleOffsetOverall= decipher(pbe, syncScheduleOffsetOverall);
		syncReport= decipher(pbe, syncReport);
		
		authUrl = decipher(pbe, authUrl);
		authLogin = decipher(pbe, authLogin);
		authPwd = decipher(pbe, authPwd);
		membership = decipher(pbe, membership);
		resourcesDir= decipher(pbe, resourcesDir);
		
		securityLevel= decipher(pbe, securityLevel);
		deliveryPolicy = decipher(pbe, deliveryPolicy);
		
		securityCategories = decipher(pbe, securityCategories);
		securityAuthorizationStatus = decipher(pbe, securityAuthorizationStatus);
		securityManageStatus = decipher(pbe, securityManageStatus);
		
		categoryOnInstall = decipher(pbe, categoryOnInstall);
		
		
		// Profiles live in the private "landanix" preferences; loading first makes the stored
		// overall login available for the MYFILESUID substitution.
		SharedPreferences sharedPreferences = context.getSharedPreferences("landanix", Context.MODE_PRIVATE);
		AndroidS3Conf builtin = new AndroidS3Conf();
		builtin.load(sharedPreferences);
		
		String syncConnectMode = null;
		// Example: overall login "  ABC " becomes "abc", and every MYFILESRFUSER in the four paths
		// is replaced by it. Without a non-blank login the paths keep the literal and no connect
		// mode is set.
		if (extId != null && extId.equalsIgnoreCase(MYFILESUID) ) {
			if (builtin.getAuthLoginOverall() != null && builtin.getAuthLoginOverall().trim().length() > 0) {
				String login = builtin.getAuthLoginOverall().trim().toLowerCase(Locale.US);
				// replaceAll reads the constant as a regular expression, so each dot in it matches
				// any character.
				localdir = localdir.replaceAll(MYFILESRFUSER, login);
				remotedir = remotedir.replaceAll(MYFILESRFUSER, login);
				syncLocalDir = syncLocalDir.replaceAll(MYFILESRFUSER, login);
				syncRemoteDir = syncRemoteDir.replaceAll(MYFILESRFUSER, login);				
				syncConnectMode = "online";
			} else {
				LogHelper.i(TAG,"Cannot create MyFiles for "+extId+" without login");
			}
		}
		// the built-in settings always connect online
		if (extId != null && extId.equalsIgnoreCase(BUILTUID) ) {
			syncConnectMode = "online";
		}

		
		// The alias list decides the branch: no alias means one new profile under the incoming
		// alias; otherwise each existing alias is updated and keeps its own name, and the incoming
		// alias is not used.
		List<String> aliases = builtin.getAliasesByExtId(sharedPreferences, extId);
		if (aliases == null || aliases.size() <= 0) {
			// create the settings
			builtin.resetS3Settings();
			
			builtin.setCurrentAlias(alias);
			builtin.setExtid(extId);	
			if (url != null ) builtin.setUrl(url);
			if (bucket != null ) builtin.setBucket(bucket);
			if (keyid != null ) builtin.setKeyId(keyid);
			if (key != null ) builtin.setKey(key);
			if (acl != null ) builtin.setAcl(acl);
			if (localdir != null ) {
				final String dir = localdir;
				String relativeDir = dir;
				// A path starting with "/sdcard" is used as is and created on disk if missing; any
				// other path is placed under the home directory below the fixed folder prefix.
				if (!dir.startsWith("/sdcard")) {
					// the local directory is relative
					final TFile sc = Conf.getHomeDirectory(context, builtin);
					if( sc != null ) {
						// The prefix is 14 characters long, so a path that already starts with it
						// is cut to the remainder and then re-prefixed, never doubled.
						if (localdir.startsWith("/Sales Corner/")) {
							localdir = localdir.substring(14);
						}
						relativeDir = Conf.normalizeLocalPath("/Sales Corner/"+localdir);
						final TFile absDir = LocalTFileSystem.mkDirs(context, sc, relativeDir);
						// If directory creation returns null, the stored absolute path stays the
						// raw input while the relative path is the prefixed one.
						if(absDir != null ) {
							localdir = absDir.getAbsolutePath();
						}
					} else {
						// no home directory available, keep the path as given
						relativeDir = dir;
					}
				} else {
					// leave the same local directory
					final File absDir = new File(relativeDir);
					if (!absDir.exists()) {
						absDir.mkdirs();
					}
				}
				builtin.setLocalDirectory(localdir);
				builtin.setLocalRelativeDirectory(relativeDir);
			}
			if (remotedir != null ) builtin.setRemoteDirectory(remotedir);
			if (resume != null ) builtin.setResume(resume);
			
			if (syncType != null ) builtin.setSyncType(syncType);
			if (syncLocalDir != null ) {
				final String dir = syncLocalDir;
				String relativeDir = dir;
				// Same resolution as for localdir, applied to the sync directory.
				if (!dir.startsWith("/sdcard")) {
					// the local directory is relative
					final TFile sc = Conf.getHomeDirectory(context, builtin);
					if( sc != null ) {
						if (syncLocalDir.startsWith("/Sales Corner/")) {
							syncLocalDir = syncLocalDir.substring(14);
						}
						relativeDir = Conf.normalizeLocalPath("/Sales Corner/"+syncLocalDir);
						final TFile absDir = LocalTFileSystem.mkDirs(context, sc, relativeDir);
						if(absDir != null ) {
							syncLocalDir = absDir.getAbsolutePath();
						}
					} else {
						// no home directory available, keep the path as given
						relativeDir = dir;
					}
				} else {
					// leave the same local directory
					final File absDir = new File(relativeDir);
					if (!absDir.exists()) {
						absDir.mkdirs();
					}
				}
				
				builtin.setSyncLocalDirectory(syncLocalDir);
				builtin.setSyncLocalRelativeDirectory(relativeDir);
			}
			if (syncRemoteDir != null ) builtin.setSyncRemoteDirectory(syncRemoteDir);
			if (syncIncludeDirectories != null ) builtin.setSyncIncludeDirectories(syncIncludeDirectories);
			if (syncDeleteDiscrepancies != null ) builtin.setSyncDeleteDiscrepancies(syncDeleteDiscrepancies);
			
			if (syncNetwork != null ) builtin.setSyncNetwork(syncNetwork);
			if (syncSchedule != null ) builtin.setSyncSchedule(syncSchedule);
			if (syncScheduleOffset != null ) builtin.setSyncScheduleOffset(syncScheduleOffset);
			// From here on an empty string is treated like null, so it cannot clear a stored
			// value; the fields above accept empty strings.
			if (syncNetworkOverall != null && syncNetworkOverall.length() > 0 ) builtin.setSyncNetworkOverall(syncNetworkOverall);
			if (syncScheduleOverall != null && syncScheduleOverall.length() > 0 ) builtin.setSyncScheduleOverall(syncScheduleOverall);
			if (syncScheduleOffsetOverall != null && syncScheduleOffsetOverall.length() > 0 ) builtin.setSyncScheduleOffsetOverall(syncScheduleOffsetOverall);
			if (syncReport != null && syncReport.length() > 0 ) builtin.setSyncReport(syncReport);
			
			if (authUrl != null && authUrl.length() > 0 ) builtin.setAuthUrl(authUrl);
			if (authLogin != null && authLogin.length() > 0 ) builtin.setAuthLogin(authLogin);
			if (authPwd != null && authPwd.length() > 0 ) builtin.setAuthPwd(authPwd);
			if (membership != null && membership.length() > 0 ) builtin.setMembership(membership);
			if (resourcesDir != null && resourcesDir.length() > 0 ) builtin.setResourceDirectory(resourcesDir);

			if (securityLevel != null && securityLevel.length() > 0 ) builtin.setSecurityLevel(securityLevel);
			if (deliveryPolicy != null && deliveryPolicy.length() > 0 ) builtin.setDeliveryPolicy(deliveryPolicy);

			if (securityCategories != null && securityCategories.length() > 0 ) builtin.setSecurityCategories(securityCategories);
			if (securityAuthorizationStatus != null && securityAuthorizationStatus.length() >0 ) builtin.setSecurityAuthorizationStatus(securityAuthorizationStatus);
			if (securityManageStatus != null && securityManageStatus.length() > 0 ) builtin.setSecurityManageStatus(securityManageStatus);
			
			if (categoryOnInstall != null && categoryOnInstall.length() > 0 ) builtin.setAppCategoryOnInstall(categoryOnInstall);
			
			if (syncConnectMode != null && syncConnectMode.length() > 0) builtin.setSyncConnectMode(syncConnectMode);
			
			// One save stores the whole new profile before the added broadcast carries its uid and
			// alias.
			builtin.save(sharedPreferences);
			
			LogHelper.i(TAG,"Added alias: "+alias+" for "+extId);
			internalNotification(context, new Intent(SettingsActivity.ACTION_S3SETTINGS_ADDED), extId, alias);
		} else {
			for ( String a : aliases) {
				// update the settings
				if (a == null) continue;
				
				// Loading each alias makes every update start from that profile's stored values,
				// not from the previous alias.
				builtin.load(sharedPreferences, a);
				
					if (url != null ) builtin.setUrl(url);
					if (bucket != null ) builtin.setBucket(bucket);
					if (keyid != null ) builtin.setKeyId(keyid);
					if (key != null ) builtin.setKey(key);
					if (acl != null ) builtin.setAcl(acl);
					if (localdir != null ) {
						final String dir = localdir;
						String relativeDir = dir;
						if (!dir.startsWith("/sdcard")) {
							// the local directory is relative
							final TFile sc = Conf.getHomeDirectory(context, builtin);
							if( sc != null ) {
								if (localdir.startsWith("/Sales Corner/")) {
									localdir = localdir.substring(14);
								}
								relativeDir = Conf.normalizeLocalPath("/Sales Corner/"+localdir);
								final TFile absDir = LocalTFileSystem.mkDirs(context, sc, relativeDir);
								if(absDir != null ) {
									localdir = absDir.getAbsolutePath();
								}
							} else {
								// no home directory available, keep the path as given
								relativeDir = dir;
							}
						} else {
							// leave the same local directory
							final File absDir = new File(relativeDir);
							if (!absDir.exists()) {
								absDir.mkdirs();
							}
						}
						builtin.setLocalDirectory(localdir);
						builtin.setLocalRelativeDirectory(relativeDir);
						// localdir was replaced by an absolute path above; restoring the raw input
						// lets the next alias resolve it against its own home directory.
						localdir = dir;
					}
					if (remotedir != null ) builtin.setRemoteDirectory(remotedir);
					if (resume != null ) builtin.setResume(resume);
					
					if (syncType != null ) builtin.setSyncType(syncType);
					if (syncLocalDir != null ) {
						final String dir = syncLocalDir;
						String relativeDir = dir;
						if (!dir.startsWith("/sdcard")) {
							// the local directory is relative
							final TFile sc = Conf.getHomeDirectory(context, builtin);
							if( sc != null ) {
								if (syncLocalDir.startsWith("/Sales Corner/")) {
									syncLocalDir = syncLocalDir.substring(14);
								}
								relativeDir = Conf.normalizeLocalPath("/Sales Corner/"+syncLocalDir);
								final TFile absDir = LocalTFileSystem.mkDirs(context, sc, relativeDir);
								if(absDir != null ) {
									syncLocalDir = absDir.getAbsolutePath();
								}
							} else {
								// no home directory available, keep the path as given
								relativeDir = dir;
							}
						} else {
							// leave the same local directory
							final File absDir = new File(relativeDir);
							if (!absDir.exists()) {
								absDir.mkdirs();
							}
						}
						
						builtin.setSyncLocalDirectory(syncLocalDir);
						builtin.setSyncLocalRelativeDirectory(relativeDir);
						// Restored for the same reason, so each alias resolves the raw sync path.
						syncLocalDir = dir;
					}
					if (syncRemoteDir != null ) builtin.setSyncRemoteDirectory(syncRemoteDir);
					if (syncIncludeDirectories != null ) builtin.setSyncIncludeDirectories(syncIncludeDirectories);
					if (syncDeleteDiscrepancies != null ) builtin.setSyncDeleteDiscrepancies(syncDeleteDiscrepancies);
					
					if (syncNetwork != null ) builtin.setSyncNetwork(syncNetwork);
					if (syncSchedule != null ) builtin.setSyncSchedule(syncSchedule);
					if (syncScheduleOffset != null ) builtin.setSyncScheduleOffset(syncScheduleOffset);
					if (syncNetworkOverall != null && syncNetworkOverall.length() > 0 ) builtin.setSyncNetworkOverall(syncNetworkOverall);
					if (syncScheduleOverall != null && syncScheduleOverall.length() > 0 ) builtin.setSyncScheduleOverall(syncScheduleOverall);
					if (syncScheduleOffsetOverall != null && syncScheduleOffsetOverall.length() > 0 ) builtin.setSyncScheduleOffsetOverall(syncScheduleOffsetOverall);
					if (syncReport != null && syncReport.length() > 0 ) builtin.setSyncReport(syncReport);
					
					if (authUrl != null && authUrl.length() > 0 ) builtin.setAuthUrl(authUrl);
					if (authLogin != null && authLogin.length() > 0 ) builtin.setAuthLogin(authLogin);
					if (authPwd != null && authPwd.length() > 0 ) builtin.setAuthPwd(authPwd);
					if (membership != null && membership.length() > 0 ) builtin.setMembership(membership);
					if (resourcesDir != null && resourcesDir.length() > 0 ) builtin.setResourceDirectory(resourcesDir);
	
					if (securityLevel != null && securityLevel.length() > 0 ) builtin.setSecurityLevel(securityLevel);
					if (deliveryPolicy != null && deliveryPolicy.length() > 0 ) builtin.setDeliveryPolicy(deliveryPolicy);
					
					if (securityCategories != null && securityCategories.length() > 0 ) builtin.setSecurityCategories(securityCategories);
					if (securityAuthorizationStatus != null && securityAuthorizationStatus.length() >0) builtin.setSecurityAuthorizationStatus(securityAuthorizationStatus);
					if (securityManageStatus != null && securityManageStatus.length() > 0) builtin.setSecurityManageStatus(securityManageStatus);
					
					if (categoryOnInstall != null && categoryOnInstall.length() > 0 ) builtin.setAppCategoryOnInstall(categoryOnInstall);
					
					if (syncConnectMode != null && syncConnectMode.length() > 0) builtin.setSyncConnectMode(syncConnectMode);
					
					// Each alias is saved and announced on its own, so two aliases for one uid
					// produce two updated broadcasts.
					builtin.save(sharedPreferences);
					LogHelper.i(TAG,"Updated alias: "+a+" for "+extId);
					internalNotification(context, new Intent(SettingsActivity.ACTION_S3SETTINGS_UPDATED), extId, a);
			}
		}
	}
	
	/**
	 * Decipher a value wrapped in braces; other values are returned as they are
	 * 
	 * @param pbe - the decipher engine
	 * @param password - the value to decipher
	 * @return clear value
	 */
	private static synchronized String decipher(final PBE pbe, final String password) {
		// Only values that both start with "{" and end with "}" are deciphered: the two braces are
		// removed and the inner hex goes to pbe. Any other value, including null and "", is
		// returned unchanged.
		String clear = password;
		if( clear != null && clear.startsWith("{") && clear.endsWith("}")) {
			clear = clear.substring(1, clear.length()-1);
			clear = pbe.decipherHexString(clear);
		} 
		return clear;
	}
	
	private void internalNotification(Context context, Intent intent, String extId, String alias) {
		LogHelper.d(TAG,  "Send broadcast: "+intent);
		// Extras are attached only when non-empty, so receivers must allow for a missing uid or
		// alias.
		if( extId != null && extId.length() > 0) {
			intent.putExtra(PARAM_UID, extId);
		}
		if( alias != null && alias.length() > 0 ) {
			intent.putExtra(PARAM_ALIAS, alias);
		}
		context.sendBroadcast(intent);
	}
	
	private static String normalize(String key) {
		// Example: "s3.sync.type" becomes "s3_sync_type". Applied on every put and get so lookups
		// match; a null key throws NullPointerException.
		return key.replace('.', '_');
	}

	public void forcePackageReload(final Context context, final String extId) {
		
	}
}
