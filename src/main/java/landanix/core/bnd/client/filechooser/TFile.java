/*
 * Contract for a file or folder entry in the chooser: comparable for sorting, and serializable so
 * that entries can be stored or passed along. It covers name, path, size, times, permissions,
 * icon, selection, sharing, sync and unified state. It also defines the int codes those methods
 * work with.
 */
package landanix.core.bnd.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

public interface TFile extends Comparable<TFile>, Serializable
{
  /**
   * Permission codes 0 to 2, used as the second argument of hasPermission.
   */
  public static final int    READ_PERMISSION     = 0;
  public static final int    WRITE_PERMISSION    = 1;
  public static final int    EXECUTE_PERMISSION  = 2;

  public static final int    OWNER_ACCESS        = 0;                // hasPermission(OWNER,
                                                                     // ...);
  public static final int    GROUP_ACCESS        = 1;
  /**
   * Access scopes 0 to 2 for the first argument of hasPermission. OWNER_ACCESS and READ_PERMISSION
   * share the value 0, so swapped arguments still compile.
   */
  public static final int    OTHER_ACCESS        = 2;

  /**
   * Entry kinds 0 to 3, with UNKNOWN set apart as -1.
   */
  public static final int    FILE                = 0;
  public static final int    FOLDER              = 1;
  public static final int    ROOTFOLDER          = 2;
  public static final int    UPFOLDER            = 3;
  public static final int    UNKNOWN             = -1;

  /**
   * Unified status values run from 0 to 3, with UNIFIED_NONE as -1 below that range.
   */
  public static final int    UNIFIED_NONE        = -1;
  public static final int    UNIFIED_MISSING_LOCAL = 0;
  public static final int    UNIFIED_MISSING_REMOTE = 1;
  public static final int    UNIFIED_SYNCED      = 2;
  public static final int    UNIFIED_NOT_SYNCED  = 3;

  public static final int    DELETE_REGULAR      = 0;
  public static final int    DELETE_LOCAL        = 1;

  /**
   * Sync type values run from 0 to 3, with SYNC_NONE as -1; setSyncType takes one of these as a
   * plain int.
   */
  public static final int    SYNC_NONE              = -1;
  public static final int    SYNC_SOURCE            = 0;
  public static final int    SYNC_TARGET            = 1;
  public static final int    SYNC_BOTH              = 2;
  public static final int    SYNC_EXCLUDE           = 3;

  boolean isLink();

  boolean isHidden();

  boolean hasPermission(int filters, int permission);

  long getSize();

  long getAlternateSize();

  boolean canWrite();

  String getMimeType();

  Object getExt();

  void updateLastModified(long time);

  long getLastModified();

  long getAlternateLastModified();

  boolean exists();

  boolean isExternalForm();

  void rehydrate(Context context);

  String getName();

  String getAlternateName();

  void setAlternateName(String newname);

  String getAbsolutePath();

  String getOwner();

  String getGroup();

  int getIcon();

  Bitmap getIconBitmap();

  String toURI(); // file URI

  int getType();

  boolean isSelected();

  void setSelected(boolean selected);

  String toPATH(); // absolute local path

  /**
   * Declared to return TFile rather than Object, so callers need no cast.
   */
  TFile asClone();

  String getShared();

  long getSharedExpiration();

  long getHits();

  int getSyncType();

  void setSyncType(int type);
  
  int getUnifiedStatus();
  
  void setUnifiedStatus(int status);
}
