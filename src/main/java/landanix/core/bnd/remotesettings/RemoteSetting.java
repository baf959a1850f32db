/*
 * Holds the descriptive, security and state values of one remote setting as a mutable bean. It
 * converts text forms of the security level, delivery policy and status flags into typed values,
 * and copies itself to and from an Android Intent as extras under fixed rs_ keys.
 * serializeToIntent and deserializeFromIntent use the same key constants, so adding a field to one
 * means adding it to the other. decodePBE unwraps a value held between the Conf PBE markers
 * through the PBE helper, and returns any other value as it was given.
 */
package landanix.core.bnd.remotesettings;

import android.content.Intent;

import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.client.util.PBE;

public class RemoteSetting {
  private static final String TAG = RemoteSetting.class.getName();
  
  /**
   * Sync support values. SYNCSUPPORT_DEFAULT (0) is the field's initial value and is also used
   * when an Intent has no sync extra.
   */
  static public int SYNCSUPPORT_NOSYNC = 1;
  
  static public int SYNCSUPPORT_DEFAULT = 0;
  
  /**
   * RemoteSettingFilter tests only NONE (1), which it treats as public, and DEFAULT (0), which it
   * treats as private-secure or public-secure. A setting at LOW, MEDIUM or HIGH fails every
   * level-based filter predicate.
   */
  static public int SECURITYLEVEL_NONE = 1;
  static public int SECURITYLEVEL_LOW = 2;
  static public int SECURITYLEVEL_MEDIUM = 3;
  static public int SECURITYLEVEL_HIGH = 4;
  
  static public int SECURITYLEVEL_DEFAULT = 0;

  /**
   * When this matches the categories field (ignoring case) of a DEFAULT-level setting,
   * RemoteSettingFilter.isPrivateSecure returns true.
   */
  public static final String CUSTOM_CATEGORY = "CUSTOM";
  
  /**
   * Extra keys written by serializeToIntent and read by deserializeFromIntent. Because both
   * methods refer to the same constant, changing a key's text keeps the round trip intact.
   */
  private static final String AUTHORIZATIONSTATUS_KEY = "rs_authorizationstatus";
  private static final String MANAGESTATUS_KEY = "rs_managestatus";
  private static final String SYNCSUPPORT_KEY = "rs_syncsupport";
  private static final String CACHED_KEY = "rs_cached";
  private static final String ONLINE_KEY = "rs_online";
  private static final String AUTHENTICATED_KEY = "rs_authenticated";
  private static final String EXTERNAL_KEY = "rs_external";
  private static final String UID_KEY = "rs_uid";
  private static final String NAME_KEY = "rs_name";
  private static final String LOCATION_KEY = "rs_location";
  private static final String MEMBERSHIP_KEY = "rs_membership";
  private static final String CATEGORIES_KEY = "rs_categories";
  private static final String APPCATEGORY_KEY = "rs_appcategory";
  private static final String LOGINHTML_LOCAL_LOCATION_KEY = "rs_local_loginhtml_location";
  private static final String ICON288_LOCAL_LOCATION_KEY = "rs_local_icon288_location";
  private static final String ICON72_LOCAL_LOCATION_KEY = "rs_local_icon72_location";
  private static final String ICON57_LOCAL_LOCATION_KEY = "rs_local_icon57_location";
  private static final String ICON32_LOCAL_LOCATION_KEY = "rs_local_icon32_location";
  
  private static final String SECURITYLEVEL_KEY = "rs_securitylevel";
  private static final String DELIVERYPOLICY_KEY = "rs_deliverypolicy";
  private static final String OVERRIDE_ROKEYID_KEY = "rs_override_rokeyid";
  private static final String OVERRIDE_ROACCESSKEY_KEY = "rs_override_roaccesskey";
  private static final String OVERRIDE_RWKEYID_KEY = "rs_override_rwkeyid";
  private static final String OVERRIDE_RWACCESSKEY_KEY = "rs_override_rwaccesskey";
  
  /**
   * REGULAR (0) is the initial value and the fallback for parsing. AUTO (1) together with security
   * level NONE makes RemoteSettingFilter.isPublicAutoDelivered true.
   */
  static public int DELIVERYPOLICY_REGULAR = 0;
  
  static public int DELIVERYPOLICY_AUTO = 1;
  
  private String uid;
  private String name;
  private String location;
  private String membership;
  private String categories = null;
  private String appCategoryOnInstall = null;
  
  private String loginHTMLLocalLocation;
  private String icon288LocalLocation;
  private String icon72LocalLocation;
  private String icon57LocalLocation;
  private String icon32LocalLocation;
  /**
   * Unlike the other local locations, this value is not carried through an Intent, so
   * deserializeFromIntent leaves it unchanged.
   */
  private String settingsLocalLocation;
  
  /**
   * authurl, login, password and failure are never written to or read from an Intent. They keep
   * whatever was set on this instance.
   */
  private String authurl;
  private String login;
  private String password;
  private String failure;
  
  private boolean authenticated;
  private boolean external;
  
  private String excludeFilter = null;
  
  /**
   * A new instance starts at DEFAULT (0), so it can pass the DEFAULT-level predicates in
   * RemoteSettingFilter before any level is set.
   */
  private int securityLevel = SECURITYLEVEL_DEFAULT;
  
  private int syncSupport = SYNCSUPPORT_DEFAULT;
  
  private int deliveryPolicy = DELIVERYPOLICY_REGULAR;
  
  /**
   * For DEFAULT-level settings this flag chooses the filter: true satisfies
   * isPublicSecureAndAuthenticated, and false satisfies isPublicSecure.
   */
  private boolean authorizationStatus = false;
  
  /**
   * This flag alone decides RemoteSettingFilter.isManageSupport, and so the MAIN_ALL_EDITABLE
   * filter.
   */
  private boolean manageStatus = false;
  
  /**
   * installed and overlayIcons are not carried through an Intent, so deserializeFromIntent keeps
   * their current values.
   */
  private boolean installed = false;
  private boolean cached = false;
  private boolean online = false;
  
  private boolean overlayIcons = false;
  
  /**
   * Each override value goes into an Intent only when it is non-null, and comes back as null when
   * its extra is absent.
   */
  private String overrideROKeyId = null;
  private String overrideROAccessKey = null;
  private String overrideRWKeyId = null;
  private String overrideRWAccessKey = null;
  
  public String getOverrideROKeyId() {
    return overrideROKeyId;
  }

  public void setOverrideROKeyId(String overrideROKeyId) {
    this.overrideROKeyId = overrideROKeyId;
  }

  public String getOverrideROAccessKey() {
    return overrideROAccessKey;
  }

  public void setOverrideROAccessKey(String overrideROAccessKey) {
    this.overrideROAccessKey = overrideROAccessKey;
  }

  public String getOverrideRWKeyId() {
    return overrideRWKeyId;
  }

  public void setOverrideRWKeyId(String overrideRWKeyId) {
    this.overrideRWKeyId = overrideRWKeyId;
  }

  public String getOverrideRWAccessKey() {
    return overrideRWAccessKey;
  }

  public void setOverrideRWAccessKey(String overrideRWAccessKey) {
    this.overrideRWAccessKey = overrideRWAccessKey;
  }

  public String getUid() {
    return uid;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }
  
  public String getMembership() {
    return membership;
  }

  public void setMembership(String membership) {
    this.membership = membership;
  }
  
  public String getCategories() {
    return categories;
  }

  public void setCategories(String categories) {
    this.categories = categories;
  }
  
  public String getAppCategoryOnInstall() {
    return appCategoryOnInstall;
  }

  public void setAppCategoryOnInstall(String appCategoryOnInstall) {
    this.appCategoryOnInstall = appCategoryOnInstall;
  }

  public String getLoginHTMLLocalLocation() {
    return loginHTMLLocalLocation;
  }

  public void setLoginHTMLLocalLocation(String loginHTMLLocalLocation) {
    this.loginHTMLLocalLocation = loginHTMLLocalLocation;
  }

  public String getIcon288LocalLocation() {
    return icon288LocalLocation;
  }

  public void setIcon288LocalLocation(String icon288LocalLocation) {
    this.icon288LocalLocation = icon288LocalLocation;
  }

  public String getIcon72LocalLocation() {
    return icon72LocalLocation;
  }

  public void setIcon72LocalLocation(String icon72LocalLocation) {
    this.icon72LocalLocation = icon72LocalLocation;
  }

  public String getIcon57LocalLocation() {
    return icon57LocalLocation;
  }

  public void setIcon57LocalLocation(String icon57LocalLocation) {
    this.icon57LocalLocation = icon57LocalLocation;
  }

  public String getIcon32LocalLocation() {
    return icon32LocalLocation;
  }

  public void setIcon32LocalLocation(String icon32LocalLocation) {
    this.icon32LocalLocation = icon32LocalLocation;
  }
  
  public String getSettingsLocalLocation() {
    return settingsLocalLocation;
  }

  public void setSettingsLocalLocation(String settingsLocalLocation) {
    this.settingsLocalLocation = settingsLocalLocation;
  }

  public String getAuthurl() {
    return authurl;
  }
  
  public void setAuthurl(String authurl) {
    this.authurl = authurl;
  }
  
  public String getLogin() {
    return login;
  }
  
  public void setLogin(String login) {
    this.login = login;
  }

  public String getPassword() {
    return password;
  }
  
  public void setPassword(String password) {
    this.password = password;
  }

  public String getFailure() {
    return failure;
  }

  public void setFailure(String failure) {
    this.failure = failure;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  public void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }

  public boolean isExternal() {
    return external;
  }

  public void setExternal(boolean external) {
    this.external = external;
  }
  
  public String getExcludeFilter() {
    return excludeFilter;
  }

  public void setExcludeFilter(String excludeFilter) {
    this.excludeFilter = excludeFilter;
  }
  
  public int getSecurityLevel() {
    return securityLevel;
  }

  public void setSecurityLevel(int securityLevel) {
    this.securityLevel = securityLevel;
  }
  
  public int getSyncSupport() {
    return syncSupport;
  }

  public void setSyncSupport(int syncSupport) {
    this.syncSupport = syncSupport;
  }
  
  public int getDeliveryPolicy() {
    return deliveryPolicy;
  }

  public void setDeliveryPolicy(int deliveryPolicy) {
    this.deliveryPolicy = deliveryPolicy;
  }

  public boolean isAuthorizationStatus() {
    return authorizationStatus;
  }

  public void setAuthorizationStatus(boolean authorizationStatus) {
    this.authorizationStatus = authorizationStatus;
  }

  public boolean isManageStatus() {
    return manageStatus;
  }

  public void setManageStatus(boolean manageStatus) {
    this.manageStatus = manageStatus;
  }

  public boolean isOverlayIcons() {
    return overlayIcons;
  }

  public void setOverlayIcons(boolean overlayIcons) {
    this.overlayIcons = overlayIcons;
  }

  public boolean isInstalled() {
    return installed;
  }

  public void setInstalled(boolean installed) {
    this.installed = installed;
  }

  public boolean isCached() {
    return cached;
  }

  public void setCached(boolean cached) {
    this.cached = cached;
  }
  
  public boolean isOnline() {
    return online;
  }

  public void setOnline(boolean online) {
    this.online = online;
  }

  /**
   * Returns SECURITYLEVEL_DEFAULT (0) for null or empty text without logging, and the parsed
   * integer otherwise. Text such as "high" throws NumberFormatException, which is logged and also
   * yields 0. The result is not range-checked, so "9" returns 9.
   */
  public static int parseSecurityLevel(String securityLevelString) {
    int result = RemoteSetting.SECURITYLEVEL_DEFAULT;
    try {
      if ((securityLevelString != null) && (securityLevelString.length() > 0)) {
        result = Integer.parseInt(securityLevelString);
      }
    } catch(Exception ex) {
      LogHelper.e(TAG, ex.getMessage(), ex);
    }
    return result;
  }

  /**
   * Follows the scheme of parseSecurityLevel with DELIVERYPOLICY_REGULAR (0) as the fallback. "1"
   * gives 1 (AUTO), "x" is logged and gives 0, and any other integer such as "5" passes through
   * unchanged.
   */
  public static int parseDeliveryPolicy(String deliveryPolicyString) {
    int result = RemoteSetting.DELIVERYPOLICY_REGULAR;
    try {
      if ((deliveryPolicyString != null) && (deliveryPolicyString.length() > 0)) {
        result = Integer.parseInt(deliveryPolicyString);
      }
    } catch(Exception ex) {
      LogHelper.e(TAG, ex.getMessage(), ex);
    }
    return result;
  }
  
  /**
   * Boolean.parseBoolean is true only for "true" in any letter case. So "TRUE" yields true, "yes"
   * or "1" yield false, and null or empty text yields false without parsing.
   */
  public static boolean parseSecurityAuthorizationStatus(String authorizationStatusString) {
    boolean result = false;
    try {
      if ((authorizationStatusString != null) && (authorizationStatusString.length() > 0)) {
        result = Boolean.parseBoolean(authorizationStatusString);
      }
    } catch(Exception ex) {
      LogHelper.e(TAG, ex.getMessage(), ex);
    }
    return result;
  }
  
  /**
   * Applies the rule of parseSecurityAuthorizationStatus to the manage status text: only "true" in
   * any case gives true.
   */
  public static boolean parseSecurityManageStatus(String manageStatusString) {
    boolean result = false;
    try {
      if ((manageStatusString != null) && (manageStatusString.length() > 0)) {
        result = Boolean.parseBoolean(manageStatusString);
      }
    } catch(Exception ex) {
      LogHelper.e(TAG, ex.getMessage(), ex);
    }
    return result;
  }
  
  /**
   * Returns the input unchanged unless it is non-null, starts with Conf.PBEBEGIN and ends with
   * Conf.PBEEND. In that case the wrapped hex is turned into bytes, deciphered through a PBE
   * instance built with null, and decoded as UTF-8 text.
   */
  public String decodePBE(String keyEncoded) {
    String result = keyEncoded;
    try {
      if ( (keyEncoded != null)
          && (keyEncoded.startsWith(Conf.PBEBEGIN))
          && (keyEncoded.endsWith(Conf.PBEEND)) ) {
        PBE pbe = new PBE(null);
        // Removes exactly one character from each end, so the hex payload is everything between
        // the first and last character.
        String pbeHex = keyEncoded.substring(1, keyEncoded.length() - 1);
        byte[] pbeBytes = pbe.hexStringToBytes(pbeHex);
        byte[] decipheredBytes = pbe.decipher(null, pbeBytes, 0, pbeBytes.length);
        // If deciphering returns null, the encoded input remains the return value.
        if (decipheredBytes != null) {
          result = new String(decipheredBytes, "UTF8");
        }
      }
    } catch(Exception ex) {
      // A failure in hex conversion, deciphering or text decoding is logged, not thrown, and the
      // input string is returned as it came in.
      LogHelper.e(TAG, ex.getMessage(), ex);
    }
    return result;
  }
  
  /**
   * Strings go in only when non-null, so a null field adds no extra. Every primitive field is
   * always written, so the receiver gets an explicit value for each one. Extras already on the
   * Intent under these keys are replaced.
   */
  public void serializeToIntent(Intent intent) {
    if (name != null) intent.putExtra(RemoteSetting.NAME_KEY, name);
    if (uid != null) intent.putExtra(RemoteSetting.UID_KEY, uid);
    if (location != null) intent.putExtra(RemoteSetting.LOCATION_KEY, location);
    if (categories != null) intent.putExtra(RemoteSetting.CATEGORIES_KEY, categories);
    if (appCategoryOnInstall != null) intent.putExtra(RemoteSetting.APPCATEGORY_KEY, appCategoryOnInstall);
    if (loginHTMLLocalLocation != null) intent.putExtra(RemoteSetting.LOGINHTML_LOCAL_LOCATION_KEY, loginHTMLLocalLocation);
    if (icon288LocalLocation != null) intent.putExtra(RemoteSetting.ICON288_LOCAL_LOCATION_KEY, icon288LocalLocation);
    if (icon72LocalLocation != null) intent.putExtra(RemoteSetting.ICON72_LOCAL_LOCATION_KEY, icon72LocalLocation);
    if (icon57LocalLocation != null) intent.putExtra(RemoteSetting.ICON57_LOCAL_LOCATION_KEY, icon57LocalLocation);
    if (icon32LocalLocation != null) intent.putExtra(RemoteSetting.ICON32_LOCAL_LOCATION_KEY, icon32LocalLocation);
    if (membership != null) intent.putExtra(RemoteSetting.MEMBERSHIP_KEY, membership);
    if (overrideROKeyId != null) intent.putExtra(RemoteSetting.OVERRIDE_ROKEYID_KEY, overrideROKeyId);
    if (overrideROAccessKey != null) intent.putExtra(RemoteSetting.OVERRIDE_ROACCESSKEY_KEY, overrideROAccessKey);
    if (overrideRWKeyId != null) intent.putExtra(RemoteSetting.OVERRIDE_RWKEYID_KEY, overrideRWKeyId);
    if (overrideRWAccessKey != null) intent.putExtra(RemoteSetting.OVERRIDE_RWACCESSKEY_KEY, overrideRWAccessKey);
    
    // Primitives have no null state, so each is written without a check.
    intent.putExtra(RemoteSetting.AUTHENTICATED_KEY, authenticated);
    intent.putExtra(RemoteSetting.EXTERNAL_KEY, external);
    intent.putExtra(RemoteSetting.SECURITYLEVEL_KEY, securityLevel);
    intent.putExtra(RemoteSetting.DELIVERYPOLICY_KEY, deliveryPolicy);
    intent.putExtra(RemoteSetting.SYNCSUPPORT_KEY, syncSupport);
    intent.putExtra(RemoteSetting.AUTHORIZATIONSTATUS_KEY, authorizationStatus);
    intent.putExtra(RemoteSetting.MANAGESTATUS_KEY, manageStatus);
    intent.putExtra(RemoteSetting.CACHED_KEY, cached);
    intent.putExtra(RemoteSetting.ONLINE_KEY, online);
  }
  
  /**
   * Overwrites every field that serializeToIntent writes. A string whose extra is missing becomes
   * null even if this instance already held a value. A missing boolean becomes false, and a
   * missing int takes its matching default constant.
   */
  public void deserializeFromIntent(Intent intent) {
    name = intent.getStringExtra(RemoteSetting.NAME_KEY);
    uid = intent.getStringExtra(RemoteSetting.UID_KEY);
    location = intent.getStringExtra(RemoteSetting.LOCATION_KEY);
    categories = intent.getStringExtra(RemoteSetting.CATEGORIES_KEY);
    appCategoryOnInstall = intent.getStringExtra(RemoteSetting.APPCATEGORY_KEY);
    loginHTMLLocalLocation = intent.getStringExtra(RemoteSetting.LOGINHTML_LOCAL_LOCATION_KEY);
    icon288LocalLocation = intent.getStringExtra(RemoteSetting.ICON288_LOCAL_LOCATION_KEY);
    icon72LocalLocation = intent.getStringExtra(RemoteSetting.ICON72_LOCAL_LOCATION_KEY);
    icon57LocalLocation = intent.getStringExtra(RemoteSetting.ICON57_LOCAL_LOCATION_KEY);
    icon32LocalLocation = intent.getStringExtra(RemoteSetting.ICON32_LOCAL_LOCATION_KEY);
    overrideROKeyId = intent.getStringExtra(RemoteSetting.OVERRIDE_ROKEYID_KEY);
    overrideROAccessKey = intent.getStringExtra(RemoteSetting.OVERRIDE_ROACCESSKEY_KEY);
    overrideRWKeyId = intent.getStringExtra(RemoteSetting.OVERRIDE_RWKEYID_KEY);
    overrideRWAccessKey = intent.getStringExtra(RemoteSetting.OVERRIDE_RWACCESSKEY_KEY);
    membership = intent.getStringExtra(RemoteSetting.MEMBERSHIP_KEY);
    
    authenticated = intent.getBooleanExtra(RemoteSetting.AUTHENTICATED_KEY, false);
    external = intent.getBooleanExtra(RemoteSetting.EXTERNAL_KEY, false);
    // These defaults match the field initializers, so reading an Intent without these extras gives
    // the same values as a new instance.
    securityLevel = intent.getIntExtra(RemoteSetting.SECURITYLEVEL_KEY, RemoteSetting.SECURITYLEVEL_DEFAULT);
    deliveryPolicy = intent.getIntExtra(RemoteSetting.DELIVERYPOLICY_KEY, RemoteSetting.DELIVERYPOLICY_REGULAR);
    syncSupport = intent.getIntExtra(RemoteSetting.SYNCSUPPORT_KEY, RemoteSetting.SYNCSUPPORT_DEFAULT);
    authorizationStatus = intent.getBooleanExtra(RemoteSetting.AUTHORIZATIONSTATUS_KEY, false);
    manageStatus = intent.getBooleanExtra(RemoteSetting.MANAGESTATUS_KEY, false);
    cached = intent.getBooleanExtra(RemoteSetting.CACHED_KEY, false);
    online = intent.getBooleanExtra(RemoteSetting.ONLINE_KEY, false);
  }
}
