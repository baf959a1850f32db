/*
 * Decides whether a RemoteSetting passes three criteria: a main category chosen by one of the
 * MAIN_ constants, an optional list of allowed uids, and an inversion flag applied last.
 * isAccepted sends the main category to static predicates that test security level, categories,
 * delivery policy, authorization status and manage status. Each predicate can also be called on
 * its own and returns false for a null setting. An instance keeps its criteria between calls, so
 * one filter can screen a whole list of settings.
 */
package landanix.core.bnd.remotesettings;

import java.util.Iterator;
import java.util.List;

public class RemoteSettingFilter {
  private int mainFilter = MAIN_UNDEFINED;
  private List<String> uidFilter = null;
  private boolean inverseFilter = false;
  
  static public final int MAIN_UNDEFINED = -1;
  static public final int MAIN_ALL = 0;
  static public final int MAIN_PRIVATE_SECURE = 1;
  static public final int MAIN_PUBLIC = 2;
  static public final int MAIN_PUBLIC_SECURE = 3;
  static public final int MAIN_PUBLIC_SECURE_AUTHENTICATED = 4;
  static public final int MAIN_ALL_AUTHENTICATED = 5;
  static public final int MAIN_PUBLIC_AUTODELIVERED = 6;
  static public final int MAIN_ALL_EDITABLE = 7;
  
  public int getMainFilter() {
    return mainFilter;
  }

  public void setMainFilter(int mainFilter) {
    this.mainFilter = mainFilter;
  }

  public List<String> getUidFilter() {
    return uidFilter;
  }

  public void setUidFilter(List<String> uidFilter) {
    this.uidFilter = uidFilter;
  }

  public boolean isInverseFilter() {
    return inverseFilter;
  }

  public void setInverseFilter(boolean inverseFilter) {
    this.inverseFilter = inverseFilter;
  }

  // return true if this remote setting is accepted with this filter
  public boolean isAccepted(RemoteSetting remoteSetting) {
    // Acceptance is the starting point, so MAIN_UNDEFINED accepts everything. A null setting
    // returns true without the uid list or inversion being considered.
    boolean result = true;
    if (remoteSetting != null) {
      if (mainFilter != MAIN_UNDEFINED) {
        if (mainFilter == MAIN_ALL) {
          result = true;
        } else {
          // A main value that matches no branch below, such as 8, leaves the result false.
          result = false;
          if (mainFilter == MAIN_PUBLIC) {
            result = RemoteSettingFilter.isPublic(remoteSetting);
          } else if (mainFilter == MAIN_PRIVATE_SECURE) {
            result = RemoteSettingFilter.isPrivateSecure(remoteSetting);
          } else if (mainFilter == MAIN_PUBLIC_SECURE_AUTHENTICATED) {
            result = RemoteSettingFilter.isPublicSecureAndAuthenticated(remoteSetting);
          } else if (mainFilter == MAIN_PUBLIC_SECURE) {
            result = RemoteSettingFilter.isPublicSecure(remoteSetting);
          } else if (mainFilter == MAIN_PUBLIC_AUTODELIVERED) {
            result = RemoteSettingFilter.isPublicAutoDelivered(remoteSetting);
          } else if (mainFilter == MAIN_ALL_EDITABLE) {
            result = RemoteSettingFilter.isManageSupport(remoteSetting);
          } else if (mainFilter == MAIN_ALL_AUTHENTICATED) {
            result = RemoteSettingFilter.isAuthenticated(remoteSetting);
          }
        }
      }
      // The uid list only narrows a setting that is already accepted, and a null or empty list
      // adds no limit. Matching is exact and case-sensitive. Example: MAIN_PUBLIC, level 1, list
      // ["a"], uid "b" turns true into false here.
      if ( (uidFilter != null)
        && (uidFilter.size() > 0) 
        && (result == true) ) {
        String accepted = isInList(uidFilter, remoteSetting.getUid());
        if (accepted == null) {
          result = false;
        }
      }
      // Inversion flips the combined result, so the example above ends as true. It is never
      // applied to a null setting.
      if (inverseFilter == true) {
        result = !result;
      }
    }
    return result;
  }
  
  // Filter on PRIVATE_SECURE repository files.
  static public boolean isPrivateSecure(RemoteSetting remoteSetting) {
    // Requires level DEFAULT (0) and categories equal to CUSTOM ignoring case. An unauthorized
    // DEFAULT-level CUSTOM setting satisfies both this predicate and isPublicSecure.
    boolean result = false;
    if (remoteSetting != null) {
      int securityLevel = remoteSetting.getSecurityLevel();
      if (securityLevel == RemoteSetting.SECURITYLEVEL_DEFAULT) {
        String categories = remoteSetting.getCategories();
        if ( (categories != null)
          && (categories.equalsIgnoreCase(RemoteSetting.CUSTOM_CATEGORY)) ) {
          result = true;
        }
      }
    }
    return result;
  }
  
  // filter on PUBLIC repository files.
  static public boolean isPublic(RemoteSetting remoteSetting) {
    // Only level NONE (1) counts; DEFAULT and LOW through HIGH all return false.
    boolean result = false;
    if (remoteSetting != null) {
      int securityLevel = remoteSetting.getSecurityLevel();
      if (securityLevel == RemoteSetting.SECURITYLEVEL_NONE) {
        result = true;
      }
    }
    return result;
  }
  
  // return true whether remote setting is of PUBLIC and autodeliver
  // status, will return false otherwise.
  static public boolean isPublicAutoDelivered(RemoteSetting remoteSetting) {
    // Needs level NONE and policy AUTO (1), so any setting that passes here also passes isPublic.
    boolean result = false;
    if (remoteSetting != null) {
      int securityLevel = remoteSetting.getSecurityLevel();
      if (securityLevel == RemoteSetting.SECURITYLEVEL_NONE) {
        int deliveryPolicy = remoteSetting.getDeliveryPolicy();
        if (deliveryPolicy == RemoteSetting.DELIVERYPOLICY_AUTO) {
          result = true;
        }
      }
    }
    return result;
  }
  
  // return true whether remote setting is of PUBLIC_SECURE and 
  // authentication status,
  // will return false otherwise.
  static public boolean isPublicSecureAndAuthenticated(RemoteSetting remoteSetting) {
    // This predicate and isPublicSecure split DEFAULT-level settings by authorizationStatus: true
    // goes here and false goes there. At any other level both return false.
    boolean result = false;
    if (remoteSetting != null) {
      int securityLevel = remoteSetting.getSecurityLevel();
      if (securityLevel == RemoteSetting.SECURITYLEVEL_DEFAULT) {
        boolean authorizationStatus = remoteSetting.isAuthorizationStatus();
        if (authorizationStatus == true) {
          result = true;
        }
      }
    }
    return result;
  }
  
  // return true whether remote setting is of PUBLIC_SECURE and not
  // authorized status.
  // will return false otherwise.
  static public boolean isPublicSecure(RemoteSetting remoteSetting) {
    boolean result = false;
    if (remoteSetting != null) {
      int securityLevel = remoteSetting.getSecurityLevel();
      if (securityLevel == RemoteSetting.SECURITYLEVEL_DEFAULT) {
        boolean authorizationStatus = remoteSetting.isAuthorizationStatus();
        if (authorizationStatus == false) {
          result = true;
        }
      }
    }
    return result;
  }
  
  // return true whether remote setting management is supported, 
  // will return false otherwise.
  static public boolean isManageSupport(RemoteSetting remoteSetting) {
    // Returns the flag as set, so MAIN_ALL_EDITABLE ignores security level and categories.
    boolean result = false;
    if (remoteSetting != null) {
      result = remoteSetting.isManageStatus();
    }
    return result;
  }
  
  // return true whether the remote setting match one of :
  // autoDelivered, public secure authenticated, private secure or management support status.
  static public boolean isAuthenticated(RemoteSetting remoteSetting) {
    // Combines four predicates with short-circuit or. Example: level 1 with policy AUTO is
    // accepted at the first test. Level 1 with policy REGULAR and manageStatus false fails all
    // four.
    boolean result = false;
    
    if (remoteSetting != null) {
      result = (
              RemoteSettingFilter.isPublicAutoDelivered(remoteSetting) == true ||
              RemoteSettingFilter.isPublicSecureAndAuthenticated(remoteSetting) == true ||
              RemoteSettingFilter.isPrivateSecure(remoteSetting) == true ||
              RemoteSettingFilter.isManageSupport(remoteSetting) == true
              );
    }
    
    return result;
  }
  
  /**
   * Returns the list element equal to value, or null when value is null or nothing matches.
   * isAccepted only checks the result for null.
   */
  private String isInList(List<String> list, String value) {
    String result = null;
    if (value != null) {
      Iterator<String> it = list.iterator();
      while(it.hasNext()) {
        String candidate = it.next();
        if (candidate.equals(value)) {
          result = candidate;
          break;
        }
      }
    }
    return result;
  }
}
