/*
 * Groups the inputs and outcome of a settings load into one mutable holder: the Android Context,
 * an S3 configuration, a cancel flag, a title view with its text template, a progress bar, a hard
 * timeout and a status code. It has no behavior of its own. The caller performing the load reads
 * and sets these fields, and every reference starts as null.
 */
package landanix.core.bnd.remotesettings;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import landanix.core.bnd.client.s3design.AndroidS3Conf;

public class RemoteSettingLoaderContext {
  private Context context = null;
  private boolean cancelLoad = false;
  private TextView titleView = null;
  private String titleViewTemplate = null;
  private ProgressBar progressBarView = null;
  private AndroidS3Conf s3Conf = null;
  /**
   * Starts at -1 until a caller sets a timeout value.
   */
  private long hardTimeout = -1;
  /**
   * Starts as STATUS_UNKNOWN (-1) and changes only through setStatus. The other two codes record
   * which timeout was reached.
   */
  private int status = STATUS_UNKNOWN;
  
  public static final int STATUS_UNKNOWN = -1;
  public static final int STATUS_CONNECTTIMEOUTREACHED = 0;
  public static final int STATUS_HARDTIMEOUTREACHED = 1;
  
  public Context getContext() {
    return context;
  }
  public void setContext(Context context) {
    this.context = context;
  }
  public boolean isCancelLoad() {
    return cancelLoad;
  }
  public void setCancelLoad(boolean cancelLoad) {
    this.cancelLoad = cancelLoad;
  }
  public TextView getTitleView() {
    return titleView;
  }
  public void setTitleView(TextView titleView) {
    this.titleView = titleView;
  }
  public AndroidS3Conf getS3Conf() {
    return s3Conf;
  }
  public void setS3Conf(AndroidS3Conf s3Conf) {
    this.s3Conf = s3Conf;
  }
  public long getHardTimeout() {
    return hardTimeout;
  }
  public void setHardTimeout(long hardTimeout) {
    this.hardTimeout = hardTimeout;
  }
  public int getStatus() {
    return status;
  }
  public void setStatus(int status) {
    this.status = status;
  }
  public String getTitleViewTemplate() {
    return titleViewTemplate;
  }
  public void setTitleViewTemplate(String titleViewTemplate) {
    this.titleViewTemplate = titleViewTemplate;
  }
  public ProgressBar getProgressBarView() {
    return progressBarView;
  }
  public void setProgressBarView(ProgressBar progressBarView) {
    this.progressBarView = progressBarView;
  }
}
