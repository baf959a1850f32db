package landanix.core.bnd.client.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

import landanix.core.bnd.R;
import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.Monitor;
import landanix.core.bnd.client.core.TransferController;
import landanix.core.bnd.client.core.TransferFactory;
import landanix.core.bnd.client.core.TransferUI;
import landanix.core.bnd.client.core.TriggeredInputStream;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.local.saf.DocumentFile;
import landanix.core.bnd.client.filechooser.s3.S3DownloadTransfer;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.bnd.client.s3.rest.PUTUploadTransfer;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.scanner.MediaScannerConnectionWrapper;
import landanix.core.bnd.messaging.RFMessagingLocalStorage;

public class Conf {

    public static final int BUFFERSIZE = 8192;
    public static final int THUMBNAILS_DISK_CACHE_SIZE_IN_BYTES = 50 * 1024 * 1024;
    public static final int THUMBNAILS_MEMORY_CACHE_SIZE_IN_BYTES = 2 * 1024 * 1024;
    public static final int THUMBNAIL_WIDTH_DP = 120;
    public static final int THUMBNAIL_HEIGHT_DP = 72;
    public static final int ICONVIEWWIDTH = 32;
    public static final int ICONVIEWHEIGHT = 32;
    public static final int MINAPILEVELSAF = 21;
    public static final int GPL = 10;
    public static final int PROFILE = 10;
    public static final int BBA = 20;
    public static final int AMZ = 30;
    public static final int SAA = 40;
    public static final int SAATRIAL = 41;
    public static final String INNERREGISTERPAGE = "https://www.vendor.example/Home/Registration/Customer.aspx";
    public static final String REGISTERPAGE = "https://www.vendor.example/register.aspx";
    public static final String RESET_PASSWORD_URL = "https://www.vendor.example/Home/AccountLogin/tabid/199/ctl/SendPassword/Default.aspx?returnurl=%2f";
    public static final String GUESTUSER = "guest@vendor.example";
    public static final String GUESTPASSWORD = "GUEST_PASSWORD_PLACEHOLDER";
    public static final char[] KEY = {'A', 'P', 'P', '_', 'K', 'E', 'Y'};
    public static final String APPPACKAGE = "landanix.core.bnd";
    public static final String APPPACKAGEPAID = "landanix.core.bnd";
    public static final String APPPACKAGEPRO = "landanix.core.bnd";
    public static final String APPFILENAMEPRO = "BURNDY.apk";
    public static final String APKMIME = "application/vnd.android.package-archive";
    public static final String DEFAULT_ENCODING = "UTF8";
    public static final String DOWNLOAD_SERVICE = "/services/landanix/download.php";
    public static final String API_SERVICE = "/services/tk/api.php";
    public static final String EMAIL = "support@vendor.example";
    public static final String EMAIL_CONTENTREQUEST = EMAIL;
    public static final String VERSION = "4.7.1";
    public static final String BUILD = "";
    public static final String HOMEPAGE = "https://www.vendor.example";
    public static final String IOINTENT = APPPACKAGE + ".IOActivity";
    public static final String XSOURCE = "x-source";
    public static final String FILE_SCHEME = "file://";
    public static final String CONTENT_SCHEME = "content://";
    public static final String PRIVATE_FOLDER = "/private";
    public static final String SSL_FOLDER = "ssl";
    public static final String SAF_FOLDER = "saf";
    public static final String EVENTS_FOLDER = "events";
    public static final String THUMBNAILS_FOLDER = "thumbnails";
    public static final String FILESERIALIZATIONSEPARATOR = ":";
    public static final String FILESERIALIZATION_LOCALPREFIX = "localtfile://";
    public static final String FILESERIALIZATION_CONTENTPREFIX = "content//";
    public static final String FILESERIALIZATION_S3REMOTEPREFIX = "s3remotetfile://";
    public static final String CONTENT_URI_PROTOCOL = "content://";
    public static final String CONTENT_URI_SETTINGS_PATH = "/settings";
    public static final String FILE_URI_PROTOCOL = "file://";
    public static final String ASSETS_URI_PROTOCOL = "assets://";
    public static final String MARKET_SEARCH = "market://search?q=";
    public static final String AMZ_MARKET_SEARCH = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String SAA_MARKET_SEARCH = "samsungapps://ProductDetail/";
    public static final String GPL_MARKET_SEARCH = "market://search?q=";
    public static final String APPNAMEPRO = "BucketAnywherePro";
    public static final String APPDOMAIN = "landanix";
    public static final String PRODUCT = "Sales Corner";
    public static final String APPFILEIDPRO = "fileid=" + APPDOMAIN;
    public static final String DOMAIN = "vendor.example";
    public static final String UA = PRODUCT + " " + VERSION + " (Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + ")";
    public static final String SIGNATURE_ALGORITHM = "HmacSHA1";
    public static final String HTMLABOUT = "about.html";
    public static final String CHANGELOGS = "changelogs.txt";
    public static final int HARDTIMEOUT = 5000;
    public static final String PREFERENCESFILE = APPDOMAIN;
    public final static String API19_MIME_TYPE_DIR = "vnd.android.document/directory";
    public final static String API19_OPEN_DOCUMENT_TREE = "android.intent.action.OPEN_DOCUMENT_TREE";
    public static final String SDCARD = "/sdcard";
    private static final String TAG = Conf.class.getName();
    public static boolean ADENABLED = true;
    public static final String FRIENDLY_TOPIC_PRIMARY = "topic_%s_primary";
    public static final String CACHE_FOLDER = "Android/data/" + APPPACKAGE + "/cache";

    public static final long SYNCUNIT_MIN = 60000;

    private static boolean pro = false;

    public static int ICON16 = R.drawable.icon32;
    public static int ICON32 = R.drawable.icon32;
    public static int ICON64 = R.drawable.icon64;
    public static String CR = "\n";
    public static BitmapDrawable BACKGROUND_IMAGE = null;
    public static final String ADMBID = "{EABE7098C6041B4BE71516A0E1E0C91886BDC4DF9EE3D7F99D59589CE4C60FDA0924236B35712D29}";

    public static String BASE64BEGIN = "[";
    public static String BASE64END = "]";
    public static String PBEBEGIN = "{";
    public static String PBEEND = "}";

    private Properties props = null;
    private ResourceBundle bundle = null;
    private URL codebase = null;
    private URL documentbase = null;
    private HashMap uistatus = null;

    private Monitor monitor = null;

    private StringBuffer APPPACKAGE_EX = new StringBuffer(APPPACKAGE);
    private StringBuffer APPPACKAGEPRO_EX = new StringBuffer(APPPACKAGE);
    private StringBuffer APPPACKAGEPAID_EX = new StringBuffer(APPPACKAGE);
    private boolean unlockedValidity = true;

    public static final String UPLOADTRANSFERCONTROLLER = PUTUploadTransfer.class.getName();
    public static final String DOWNLOADTRANSFERCONTROLLER = S3DownloadTransfer.class.getName();

    private Base64 base64 = null;
    private HashMap shared = null;
    private Mac mac = null;
    private SecretKeySpec signingKey = null;
    private String uid = null;
    private String activationKey = null;
    private boolean unlockedChecked = false;
    private boolean unlocked = false;

    public final static String LOCALFILESYSTEM = LocalTFileSystem.class.getName();
    public final static String REMOTEFILESYSTEM = S3RemoteTFileSystem.class.getName();
    public final static String UNIFIEDFILESYSTEM = UnifiedTFileSystem.class.getName();
    public static long BUCKETQUOTA = 1024 * 1024 * 1024;

    private static final char SHARED[] = new char[]{'S', 'H', 'A', 'R', 'E', 'D', '_', 'S', 'E', 'C', 'R', 'E', 'T'};

    public static boolean ISUNIFIEDMODE = true;
    public static String SOCKSPROXYPORT = "socksProxyPort";
    public static String SOCKSPROXYHOST = "socksProxyHost";

    public static String[] PARAMS = new String[]{"base64", "hidebar", "hideprogress", "hideinfo", "resetprogressbar", "startdir", "authentication", "url", "tmpfolder", "whitelist", "maxsize", "minsize", "maxfiles", "regfile", "locale", "resources", "hiddenfile", "ziponfly", "username", "password", "source", "target", "ext", "template", "zipmaxsize", "blacklist", "zipignorelist", "zipfolder", "threaded", "freezeui", "monitor", "inputstream", "retry", "retrydelay", "filter", "filterproperties", "filterparam1", "filtervalue1", "filterparam2", "filtervalue2", "filterparam3", "filtervalue3", "filterparam4", "filtervalue4", "filterparam5", "filtervalue5", "filterparam6", "filtervalue6", "filterparam7", "filtervalue7", "filterparam8", "filtervalue8", "menu.color.foreground", "menu.color.background", "browse", "overwrite", "resume", "checksum", "transferui", "transferuiresources", "transferuiproperties", "transferuiparam1", "transferuivalue1", "transferuiparam2", "transferuivalue2", "transferuiparam3", "transferuivalue3", "transferuiparam4", "transferuivalue4", "transferuiparam5", "transferuivalue5", "transferuiparam6", "transferuivalue6", "transferuiparam7", "transferuivalue7", "transferuiparam8", "transferuivalue8", "uihelper", "uihelperresources", "uihelperparam1", "uihelpervalue1", "uihelperparam2", "uihelpervalue2", "progress.bar.color.background", "progress.bar.color.foreground", "width", "height", "progress.button.cancel.color.background", "progress.button.cancel.color.foreground", "taskoutput.color.foreground", "taskoutput.color.background", "socksproxyport", "socksproxyhost", "concurrency", "auto", "sm", "encoder", "buffersize", "cancelonstop", "paramfile", "encoding", "chunksize", "chunkmode", "post", "postparameters", "policy", "hidden", "status", "statusparameters", "mode", "splitinfo", "folderdepth", "timeout", "forward", "forwardtarget", "forwardparameters", "param1", "value1", "param2", "value2", "param3", "value3", "param4", "value4", "param5", "value5", "param6", "value6", "param7", "value7", "param8", "value8", "param9", "value9", "param10", "value10", "param11", "value11", "param12", "value12", "param13", "value13", "param14", "value14", "param15", "value15", "param16", "value16"};
    public static String MIMETYPES = "image/jpeg:.jpg;image/jpeg:.jpeg;image/jpeg:.jpe;image/gif:.gif;image/png:.png;image/bmp:.bmp;image/tiff:.tiff;audio/mpeg:.mp3;audio/x-wav:.wav;audio/x-ms-wma:.wma;application/ogg:.ogg;audio/midi:.mid;audio/amr:.amr;audio/aiff:.aiff;audio/mp4:.m4a;audio/x-mpegurl:.m3u;audio/mpeg:.m2a;audio/s3m:.s3m;audio/aac:.aac;video/quicktime:.qt;video/quicktime:.mov;video/mpeg:.mpg;video/3gpp:.3gp;video/mp4:.mp4;video/x-ms-asf:.asf;video/avi:.avi;video/x-ms-wmv:.wmv;video/divx:.divx;video/x-matroska:.mkv;application/pdf:.pdf;application/vnd.ms-powerpoint:.ppt;application/vnd.ms-powerpoint:.pptx;application/vnd.ms-excel:.xls;application/vnd.openxmlformats-officedocument.spreadsheetml.sheet:.xlsx;application/msword:.doc;application/msword:.docx;application/rtf:.rtf;text/plain:.txt;text/html:.html;text/html:.htm;text/csv:.csv;text/css:.css;text/plain:.js;text/plain:.properties;text/plain:.sh;text/plain:.ksh;text/plain:.php;text/plain:.asp;text/plain:.jsp;text/plain:.aspx;text/plain:.cfm;text/plain:.c;text/plain:.java;text/plain:.log;text/plain:.cpp;text/xml:.xml;application/vnd.google-earth.kml+xml:.kml;application/vnd.google-earth.kmz:.kmz;text/calendar:.ics;text/calendar:.ical;application/zip:.zip;application/x-gzip:.gz;application/x-rar-compressed:.rar;application/java-archive:.jar;application/tar:.tar;application/x-cpio:.cpio;application/x-unix-archive:.ar;application/bzip2:.bz2;application/vnd.android.package-archive:.apk";

    public static String REDIRECTPARAMNAME = "filename";
    public static String SIZEPARAMNAME = "filesize";
    public static String DATEPARAMNAME = "filedate";
    public static String STATUSPARAMNAME = "status";

    public static Locale CACHEDLOCALE = null;
    static public boolean FLAG_BLUR_BEHIND_ENABLED = false;

    static {
        if (PRODUCT.toLowerCase().endsWith("pro")) {
            pro = true;
        } else {
            pro = false;
        }
    }

    public Conf(String resources) {
        super();
        loadResources(resources);
        props = new Properties();
        uistatus = new HashMap();
        base64 = new Base64();
        shared = new HashMap();
        setSharedKey(new String(SHARED));
    }

    public static void updateItemStype(Context ctx, MenuItem item) {

        if (ctx != null && item != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

            SpannableString spannedTitle = new SpannableString(item.getTitle());

            spannedTitle.setSpan(
                    new ForegroundColorSpan(ctx.getResources().getColor(R.color.white)),
                    0,
                    spannedTitle.length(),
                    0);

        }

    }

    public static boolean isPro() {
        return true;
    }

    public static boolean isSignatureMatch(Context context) {
        return true;
    }

    public static HashMap<String, Boolean> checkAddToPlugin(AndroidS3Conf credentials, Context context) {
        AndroidS3Conf config = new AndroidS3Conf();

        List<String> aliases = config.getAliasesByExtId(context.getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE), "o1.p2");

        boolean changed = false;
        if (aliases != null && aliases.size() == 1) {
            if (!credentials.getExtid().equals("o1.p2")) {
                changed = true;
            }
        }

        List<String> managedAliases = config.getInstalledAliasesWithManage(context.getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE), null);
        boolean willAddTo = false;
        if (managedAliases != null && managedAliases.size() >= 1) {
            if (managedAliases.size() > 1 || !credentials.getCurrentAlias().equals(managedAliases.get(0))) {
                willAddTo = true;
            }
        }

        HashMap<String, Boolean> result = new HashMap<String, Boolean>();
        result.put("addToMyFiles", new Boolean(changed));
        result.put("addToPlugin", new Boolean(willAddTo));

        return result;
    }

    public static File getDefaultSecondaryExternalStorage(Context context) {
        File result = null;

        Map<String, File> map = ExternalStorage.getAllStorageLocations(context);
        if (map != null) {
            result = map.get("externalSdCard");
        }

        return result;
    }

    public static File getSupportedDefaultSecondaryExternalStorage(Context context) {
        File result = getDefaultSecondaryExternalStorage(context);

        if (result == null || !result.exists()) {
            result = null;
        }

        return result;
    }

    public static boolean isExternalRootSupported(Context context) {
        boolean result = false;

        if (MediaScannerConnectionWrapper.APILEVEL >= MINAPILEVELSAF && getSupportedDefaultSecondaryExternalStorage(context) != null) {
            result = true;
        }

        return result;
    }

    public static AndroidS3Conf getS3Conf(TFileSystem fileSystem) {
        AndroidS3Conf s3Conf = null;

        if (fileSystem != null) {

            if (fileSystem instanceof LocalTFileSystem) {
                s3Conf = (AndroidS3Conf) ((LocalTFileSystem) fileSystem).getS3Conf();

            } else if (fileSystem instanceof S3RemoteTFileSystem) {
                s3Conf = (AndroidS3Conf) ((S3RemoteTFileSystem) fileSystem).getS3Conf();

            } else if (fileSystem instanceof UnifiedTFileSystem) {
                s3Conf = (AndroidS3Conf) ((UnifiedTFileSystem) fileSystem).getS3Conf();
            }
        }

        return s3Conf;
    }

    public static Locale getAppLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static void updateAppLocale(Context context, String language) {

        if (language != null) {

            if (language.length() == 0) {
                language = Locale.getDefault().getLanguage();
            }

            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration conf = resources.getConfiguration();
            conf.locale = new Locale(language);
            resources.updateConfiguration(conf, dm);
            CACHEDLOCALE = conf.locale;
        }
    }

    public static String getLanguageSuffix(String language) {
        String langSuffix = "";

        if (language != null && language.length() > 0 && !language.equalsIgnoreCase("en")) {
            langSuffix = "_" + language.toUpperCase();
        }

        return langSuffix;
    }

    public static String getRegisterPage(String language) {
        String registerURL = INNERREGISTERPAGE;

        if (language != null && language.length() > 0) {
            registerURL = registerURL.replaceAll("Registration/(.*).aspx", "Registration/$1" + getLanguageSuffix(language).replaceAll("_", "") + ".aspx");
        }

        return registerURL;
    }

    public static String getAboutPageContent(AssetManager am, String language) {
        String aboutPageContent = null;

        String aboutFileName = HTMLABOUT;
        if (language != null && language.length() > 0) {
            aboutFileName = aboutFileName.replaceAll("(.*).html", "$1" + getLanguageSuffix(language) + ".html");
        }

        aboutPageContent = loadFromAssets(am, aboutFileName);

        if (aboutPageContent == null) {
            aboutPageContent = loadFromAssets(am, HTMLABOUT);
        }

        return aboutPageContent;
    }

    public static String getChangeLogsContent(AssetManager am, String language) {
        String changeLogsContent = null;

        String changeLogsName = CHANGELOGS;
        if (language != null && language.length() > 0) {
            changeLogsName = changeLogsName.replaceAll("(.*).txt", "$1" + getLanguageSuffix(language) + ".txt");
        }

        changeLogsContent = loadFromAssets(am, changeLogsName);

        if (changeLogsContent == null) {
            changeLogsContent = loadFromAssets(am, CHANGELOGS);
        }

        return changeLogsContent;
    }

    public static boolean isAppOnline(AndroidS3Conf s3conf, Context context) {
        return isOverallDataConnectionAvailable(s3conf) && isDataConnectionAvailable(context);
    }

    public static boolean isOverallDataConnectionAvailable(AndroidS3Conf s3conf) {
        boolean online = true;

        if (s3conf != null) {
            String overall = s3conf.getSyncConnectModeOverall();
            if (overall != null && "offline".equals(overall)) {
                online = false;
            }
        }

        return online;
    }

    public static void setOverallDataConnectionAvailable(AndroidS3Conf s3conf, Context c, String state) {
        try {

            if (s3conf != null && c != null && state != null) {
                s3conf.setSyncConnectModeOverall(state);
                s3conf.save(c.getSharedPreferences(Conf.PREFERENCESFILE, Context.MODE_PRIVATE));

            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    public static boolean isDataConnectionAvailable(Context context) {
        boolean dataConnectionAvailable = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                if (cm.getActiveNetworkInfo().isAvailable()
                        && cm.getActiveNetworkInfo().isConnected()) {
                    dataConnectionAvailable = true;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return dataConnectionAvailable;
    }

    public static boolean hasActiveInternetConnection(Context context) {

        boolean isOnline = false;

        if (isDataConnectionAvailable(context)) {

            HttpURLConnection connection = null;

            try {
                URL url = new URL("http://www.vendor.example");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", UA);
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(1500);
                connection.connect();

                isOnline = (connection.getResponseCode() == 200);

            } catch (Exception e) {
                LogHelper.e(TAG, "Error checking internet connection", e);
            }

        } else {
            LogHelper.e(TAG, "No network available!");
        }

        return isOnline;

    }

    public static boolean isWifiDataConnectionAvailable(Context context) {
        boolean wifiDataConnectionAvailable = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI
                        || ni.getType() == ConnectivityManager.TYPE_WIMAX) {
                    wifiDataConnectionAvailable = true;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return wifiDataConnectionAvailable;
    }

    public static boolean isPowerConnected(Context context) {
        boolean powerConnected = false;

        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            if (batteryStatus != null) {

                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                powerConnected = (chargePlug == BatteryManager.BATTERY_STATUS_CHARGING
                        || chargePlug == BatteryManager.BATTERY_STATUS_FULL);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return powerConnected;
    }

    public boolean isUnlocked(final Context context, final boolean reset) {

        if (!unlockedChecked || reset) {
            unlocked = isSignatureMatch(context);
            unlockedChecked = true;
        }

        return true;
    }

    public static String serializeTFile(TFile src) {
        String result = null;

        if (src != null) {

            if (src instanceof LocalTFile) {
                result = FILESERIALIZATION_LOCALPREFIX;

            } else if (src instanceof S3RemoteTFile) {
                result = FILESERIALIZATION_S3REMOTEPREFIX;
            }

            result += serializePath(src.getAbsolutePath()) + FILESERIALIZATIONSEPARATOR + src.getName() + FILESERIALIZATIONSEPARATOR + src.getLastModified() + FILESERIALIZATIONSEPARATOR + src.getSize() + FILESERIALIZATIONSEPARATOR + src.getType();

            if (src.getExt() != null && src.getExt() instanceof String) {

                String ext = (String) src.getExt();

                if (ext.length() > 0) {
                    result += FILESERIALIZATIONSEPARATOR + ext;
                }
            }
        }

        return result;
    }

    private static String serializePath(String pathname) {
        String path = pathname;

        if (path != null) {
            path = BASE64BEGIN + encodeBase64(new Base64(), path) + BASE64END;
        }

        return path;
    }

    private static String deserializePath(String pathname) {
        String path = pathname;

        if (path != null) {
            path = decodeBase64(new Base64(), path, null);
        }

        return path;
    }

    public static TFile deserializeTFile(Context context, String exp) {
        String selector = exp;
        TFile tfile = null;

        if (selector != null) {

            if (selector.startsWith(FILESERIALIZATION_LOCALPREFIX)) {
                selector = selector.substring(FILESERIALIZATION_LOCALPREFIX.length());
                String[] parts = selector.split(FILESERIALIZATIONSEPARATOR);

                if (parts != null) {

                    if (parts.length >= 5) {
                        String path = deserializePath(parts[0]);
                        if (path != null && path.startsWith(CONTENT_SCHEME)) {
                            LocalTFileSystem.convertUriToTFile(context, Uri.parse(path), null);
                        }
                        tfile = new LocalTFile(path, parts[1], getLong(parts[2]), getLong(parts[3]), (int) getLong(parts[4]));
                    }

                    if (parts.length >= 6) {
                        ((LocalTFile) tfile).setExt(parts[5]);
                    }
                }
            }

            if (selector.startsWith(FILESERIALIZATION_S3REMOTEPREFIX)) {
                selector = selector.substring(FILESERIALIZATION_S3REMOTEPREFIX.length());
                String[] parts = selector.split(FILESERIALIZATIONSEPARATOR);

                if (parts != null) {

                    if (parts.length >= 5) {
                        tfile = new S3RemoteTFile(deserializePath(parts[0]), parts[1], getLong(parts[2]), getLong(parts[3]), (int) getLong(parts[4]));
                    }

                    if (parts.length >= 6) {
                        ((S3RemoteTFile) tfile).setExt(parts[5]);
                    }
                }
            }
        }

        return tfile;
    }

    public static final synchronized String getUUID(Context context) {

        String suffix = null;

        try {
            suffix = APPDOMAIN;

            CRC16 crc16 = new CRC16();
            suffix = crc16.compute(suffix.getBytes("UTF8"));

            if (suffix.length() == 1) {
                suffix = "000" + suffix;

            } else if (suffix.length() == 2) {
                suffix = "00" + suffix;

            } else if (suffix.length() == 3) {
                suffix = "0" + suffix;
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return Conf.getUUID(context, suffix);
    }

    public static final synchronized String getUUID(Context context, String suffix) {

        String prefix = null;
        UUID uuid = null;

        try {

            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) {
                prefix = "B1";
                uuid = UUID.randomUUID();
            } else {
                if (!"9774d56d682e549c".equalsIgnoreCase(deviceId)) {
                    prefix = "A1";
                    uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("UTF8"));
                } else {
                    prefix = "B2";
                    uuid = UUID.randomUUID();
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);

            prefix = "B3";
            uuid = UUID.randomUUID();
        }

        if (suffix == null || suffix.length() == 0) {
            suffix = "0000";
        }

        return (prefix + "-" + uuid.toString() + "-" + suffix).toUpperCase();
    }

    public static synchronized void synchronizeRegistrationWithServer(Context context) {

        try {

            String messageTokenSynch = RFMessagingLocalStorage.load(context, "messaging_token_sync");

            AndroidS3Conf s3config = new AndroidS3Conf();
            s3config.load(context.getSharedPreferences(PREFERENCESFILE, Context.MODE_PRIVATE));

            if (messageTokenSynch != null && messageTokenSynch.equals("false")) {

                String previous = RFMessagingLocalStorage.load(context, "previous_messaging_token");
                String token = RFMessagingLocalStorage.load(context, "current_messaging_token");

                boolean success = s3config.sendMessagingTokens("NEMRA", previous, token, context, null);

                if (success) {
                    RFMessagingLocalStorage.save(context, "messaging_token_sync", "true");
                } else {
                    LogHelper.e(TAG, "Cannot sync registration to server");
                }

            }

            if (messageTokenSynch != null && messageTokenSynch.equals("true")) {
                List<String> topicsToSubscribe = new ArrayList<>();
                List<String> topicsToUnsubscribe = new ArrayList<>();

                String token = RFMessagingLocalStorage.load(context, "current_messaging_token");

                Map<String, String> topicsSubscriptionSync = RFMessagingLocalStorage.loadMap(context, "messaging_topic_subscription_sync");
                Iterator<Map.Entry<String, String>> iterator = topicsSubscriptionSync.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String topicName = entry.getKey();

                    String value = entry.getValue();
                    if (value.equalsIgnoreCase("false")) {
                        topicsToSubscribe.add(topicName);
                    }

                }

                Map<String, String> topicsUnsubscriptionSync = RFMessagingLocalStorage.loadMap(context, "messaging_topic_unsubscription_sync");
                Iterator<Map.Entry<String, String>> iterator1 = topicsUnsubscriptionSync.entrySet().iterator();
                while (iterator1.hasNext()) {
                    Map.Entry<String, String> entry = iterator1.next();
                    String topicName = entry.getKey();

                    String value = entry.getValue();
                    if (value.equalsIgnoreCase("false")) {
                        topicsToUnsubscribe.add(topicName);
                    }

                }

                subscribeTopicName(topicsToSubscribe, true, s3config, context);

                subscribeTopicName(topicsToUnsubscribe, false, s3config, context);

            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

    }

    public static synchronized void subscribeAllTopics(boolean add, Context context) {

        try {
            AndroidS3Conf s3config = new AndroidS3Conf();
            s3config.load(context.getSharedPreferences(PREFERENCESFILE, Context.MODE_PRIVATE));

            List<String> forSynchronization = new ArrayList<>();

            List<String> aliases = s3config.getAliases();

            if (aliases != null && aliases.size() > 0) {

                for (final String alias : aliases) {

                    s3config.load(context.getSharedPreferences(PREFERENCESFILE, Context.MODE_PRIVATE), alias);

                    String transfermonitor = s3config.getNotification();
                    if (transfermonitor == null) {
                        transfermonitor = "true";
                    }

                    String topic = s3config.getExtid();
                    if (topic != null && topic.length() > 0 && transfermonitor != null && !transfermonitor.equalsIgnoreCase("false")) {
                        forSynchronization.add(getTopicName(topic));
                    }

                }

            }

            subscribeTopicName(forSynchronization, add, s3config, context);

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

    }

    public static synchronized void subscribeTopic(String topicName, boolean add, Context context) {

        try {

            AndroidS3Conf s3config = new AndroidS3Conf();
            s3config.load(context.getSharedPreferences(PREFERENCESFILE, Context.MODE_PRIVATE));

            String topic = null;
            if (topicName != null && topicName.length() > 0) {
                topic = getTopicName(topicName);
            } else {
                topic = getTopicName("BURNDY");
            }

            if (topic != null && topic.length() > 0) {

                List<String> forSynchronization = new ArrayList<>();
                forSynchronization.add(topic);

                subscribeTopicName(forSynchronization, add, s3config, context);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

    }

    private static synchronized void subscribeTopicName(List<String> topicName, boolean add, AndroidS3Conf s3config, Context context) {
        try {
            String token = RFMessagingLocalStorage.load(context, "current_messaging_token");
            if (topicName != null && topicName.size() > 0 && s3config != null && token != null && token.length() > 0) {

                Map<String, String> topicsToSubscribe = RFMessagingLocalStorage.loadMap(context, "messaging_topic_subscription_sync");

                Map<String, String> topicsToUnsubscribe = RFMessagingLocalStorage.loadMap(context, "messaging_topic_unsubscription_sync");

                boolean result = s3config.sendTopicRegistration("NEMRA", topicName, token, add, context, null);

                if (result) {
                    LogHelper.i(TAG, "Topic sendTopicRegistration (" + add + ") completed: " + topicName);

                    if (add) {
                        for (String topic : topicName) {
                            topicsToSubscribe.put(topic, "true");

                            if (topicsToUnsubscribe.containsKey(topic)) {
                                topicsToUnsubscribe.remove(topic);
                            }
                        }
                    } else {
                        for (String topic : topicName) {
                            topicsToUnsubscribe.put(topic, "true");

                            if (topicsToSubscribe.containsKey(topic)) {
                                topicsToSubscribe.remove(topic);
                            }
                        }
                    }

                } else {
                    LogHelper.e(TAG, "Cannot sendTopicRegistration (" + add + ") to topic: " + topicName);

                    if (add) {
                        for (String topic : topicName) {
                            topicsToSubscribe.put(topic, "false");
                        }
                    } else {
                        for (String topic : topicName) {
                            topicsToUnsubscribe.put(topic, "false");
                        }
                    }
                }

                RFMessagingLocalStorage.saveMap(context, "messaging_topic_subscription_sync", topicsToSubscribe);
                RFMessagingLocalStorage.saveMap(context, "messaging_topic_unsubscription_sync", topicsToUnsubscribe);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    public static synchronized void subscribeTopics() {
    }

    public static synchronized void unsubscribeTopics() {
    }

    public static synchronized String getMessagingToken(Context context) {
        String currentToken = FirebaseInstanceId.getInstance().getToken();

        LogHelper.d(TAG, "FCM Token retrieved: " + (currentToken != null));

        if (currentToken != null && currentToken.length() > 0) {
            String presentStoredToken = RFMessagingLocalStorage.load(context, "current_messaging_token");
            if (presentStoredToken == null || presentStoredToken.length() == 0) {
                RFMessagingLocalStorage.save(context, "current_messaging_token", currentToken);
                RFMessagingLocalStorage.save(context, "messaging_token_sync", "false");
            } else if (!presentStoredToken.equals(currentToken)) {
                RFMessagingLocalStorage.save(context, "current_messaging_token", currentToken);
                RFMessagingLocalStorage.save(context, "previous_messaging_token", presentStoredToken);
                RFMessagingLocalStorage.save(context, "messaging_token_sync", "false");

            }
        }
        return currentToken;
    }

    public static String getTopicName(String identifier) {
        String result = null;
        if (identifier != null && identifier.length() > 0) {
            result = String.format(FRIENDLY_TOPIC_PRIMARY, identifier.replaceAll("[^a-zA-Z0-9_\\-]", "-"));
        }
        return result;
    }

    public static boolean cleanApplicationCacheFolder() {
        boolean result = false;
        try {
            result = cleanFolder(getApplicationCacheFolder(false));
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    public static boolean cleanEventsCacheFolder() {
        boolean result = false;
        try {
            result = cleanFolder(getEventsCacheFolder());
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    public static boolean cleanFolder(File folderObject) {
        boolean result = true;

        try {
            if (folderObject != null && folderObject.exists()) {

                File del = new File(folderObject.getAbsolutePath() + System.currentTimeMillis());
                boolean renamed = folderObject.renameTo(del);
                LogHelper.d(TAG, "Renamed  folder: " + del.getAbsolutePath() + " " + renamed);

                if (renamed) {
                    folderObject = del;
                }

                LocalTFile tmp = new LocalTFile(folderObject);
                result = new LocalTFileSystem().delete(tmp, true, TFile.DELETE_REGULAR);
                LogHelper.d(TAG, "Deleted folder: " + tmp.getAbsolutePath() + " " + result);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    public static boolean cleanFolder(TFile folderObject, Context context) {
        boolean result = true;

        try {
            if (folderObject != null && folderObject.exists()) {

                LocalTFileSystem fsys = new LocalTFileSystem();
                fsys.setContext(context);

                long timestamp = System.currentTimeMillis();
                String deletedName = folderObject.getName() + System.currentTimeMillis();
                TFile df = new LocalTFile(folderObject.getAbsolutePath() + timestamp, deletedName, folderObject.getLastModified(), folderObject.getSize(), folderObject.getType());
                boolean renamed = fsys.rename(folderObject, df);
                LogHelper.d(TAG, "Renamed folder: " + df.getName() + " " + renamed);

                TFile deletedFolder = fsys.findFile(fsys.getParent(folderObject), deletedName);
                if (deletedFolder != null) {
                    folderObject = deletedFolder;
                }

                String tmpath = folderObject.toPATH();
                result = fsys.delete(folderObject, true, TFile.DELETE_REGULAR);
                LogHelper.d(TAG, "Deleted folder: " + tmpath + " " + result);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    public static File getApplicationCacheFolder(boolean init) {
        File appCacheDir = null;

        String storage = getDefaultExternalStorage().getAbsolutePath();

        if (storage != null) {

            if (!storage.endsWith("/")) {
                storage += "/";
            }

            String path = storage + CACHE_FOLDER;

            appCacheDir = new File(path);

            if (!appCacheDir.exists()) {

                if (init) {
                    appCacheDir.mkdirs();
                }
            }

        }

        return appCacheDir;
    }

    public static File getSAFCacheFolder() {
        File appCacheDir = null;

        File parent = getApplicationCacheFolder(true);

        if (parent != null && parent.exists()) {

            String storage = parent.getAbsolutePath();

            if (storage != null) {

                if (!storage.endsWith("/")) {
                    storage += "/";
                }

                String path = storage + SAF_FOLDER;

                appCacheDir = new File(path);

                if (!appCacheDir.exists()) {
                    appCacheDir.mkdirs();
                }
            }
        }

        return appCacheDir;
    }

    public static File getThumbnailsCacheFolder() {
        File appCacheDir = null;

        File parent = getApplicationCacheFolder(true);

        if (parent != null && parent.exists()) {

            String storage = parent.getAbsolutePath();

            if (storage != null) {

                if (!storage.endsWith("/")) {
                    storage += "/";
                }

                String path = storage + THUMBNAILS_FOLDER;

                appCacheDir = new File(path);

                if (!appCacheDir.exists()) {
                    appCacheDir.mkdirs();
                }
            }

        }

        return appCacheDir;
    }

    public static File getEventsCacheFolder() {
        File appCacheDir = null;

        File parent = getApplicationCacheFolder(true);

        if (parent != null && parent.exists()) {

            String storage = parent.getAbsolutePath();

            if (storage != null) {

                if (!storage.endsWith("/")) {
                    storage += "/";
                }

                String path = storage + EVENTS_FOLDER;

                appCacheDir = new File(path);

                if (!appCacheDir.exists()) {
                    appCacheDir.mkdirs();
                }
            }

        }

        return appCacheDir;
    }

    public static File getSSLCacheFolder() {
        File appCacheDir = null;

        File parent = getApplicationCacheFolder(true);

        if (parent != null && parent.exists()) {

            String storage = parent.getAbsolutePath();

            if (storage != null) {

                if (!storage.endsWith("/")) {
                    storage += "/";
                }

                String path = storage + SSL_FOLDER;

                appCacheDir = new File(path);

                if (!appCacheDir.exists()) {
                    appCacheDir.mkdirs();
                }
            }
        }

        return appCacheDir;
    }

    public static boolean isWriteProtected(File pathObject, Context context) {
        boolean result = false;

        if (pathObject != null) {

            if (MediaScannerConnectionWrapper.APILEVEL >= 19) {
                String path = pathObject.getAbsolutePath();

                if (path != null && path.length() > 0) {

                    File secondaryExternal = getDefaultSecondaryExternalStorage(context);

                    if (secondaryExternal != null && secondaryExternal.getAbsolutePath().length() > 0 && path.startsWith(secondaryExternal.getAbsolutePath())) {

                        File cache = getExternalApplicationCacheFolder(context);

                        if (!(cache != null && cache.getAbsolutePath().length() > 0 && path.startsWith(cache.getAbsolutePath()))) {
                            result = true;
                        }
                    }
                }
            }

        }

        return result;
    }

    public static File getExternalApplicationCacheFolder(Context context) {
        File result = null;

        if (MediaScannerConnectionWrapper.APILEVEL >= 19) {
            result = API19.getExternalApplicationCacheFolder(context);
        }

        return result;
    }

    public static File getDefaultExternalStorage() {
        File defext = Environment.getExternalStorageDirectory();

        if (defext == null) {
            //no external storage defined
            defext = new File("/sdcard");
        } else if (!defext.exists() && android.os.Build.DEVICE.contains("Samsung")) {

            String parent = defext.getAbsolutePath();

            if (!parent.endsWith("/")) {
                parent += "/";
            }

            File externalSDCard = new File(parent + "external_sd");

            if (externalSDCard.exists()) {
                defext = externalSDCard;
            }
        }

        return defext;
    }

    public static TFile getHomeDirectory(Context context, AndroidS3Conf config) {
        TFile result = new LocalTFile(Conf.getDefaultExternalStorage());

        if (config != null) {

            String path = config.getHomeDir();

            if (path != null && path.length() > 0) {

                if (!path.startsWith(CONTENT_SCHEME)) {

                    File directory = new File(path);
                    TFile file = new LocalTFile(directory);

                    if (file.exists()) {
                        result = file;
                    }

                } else {

                    TFile file = getExternalRootDirectory(context, path);
                    if (file != null) {
                        result = file;
                    }
                }
            }
        }

        return result;
    }

    public static TFile loadLocalDirForBrowse(String startdir, Context ctx, View sourcefield, View realfield, boolean readOnly) {
        TFile browseDir = null;
        String startpath = null;

        if (startdir != null && startdir.trim().length() > 0) {

            if (!startdir.startsWith(CONTENT_SCHEME)) {
                startpath = startdir;
                browseDir = new LocalTFile(new File(startdir));

                if (!browseDir.exists()) {
                    browseDir = null;
                }

            } else {
                browseDir = getExternalRootDirectory(ctx, startdir);

                if (browseDir != null) {
                    startpath = browseDir.toPATH();
                } else {
                    startpath = startdir;
                }
            }

        } else {

            if (!readOnly && (startdir == null || startdir.trim().length() == 0)) {
                File start = Conf.getDefaultExternalStorage();
                if (start != null) {
                    browseDir = new LocalTFile(start);
                    startdir = browseDir.getAbsolutePath();
                }
            }

            startpath = startdir;
        }

        if (sourcefield != null) {
            ((TextView) sourcefield).setText(startdir);
        }

        if (realfield != null) {
            ((TextView) realfield).setText(startpath);
        }

        return browseDir;
    }

    public static void applyHomeDir(String value, AndroidS3Conf config) {

        if (value != null && value.length() > 0) {

            if (!value.startsWith(CONTENT_SCHEME)) {

                File dir = new File(value);
                if (dir.exists()) {
                    config.setHomeDir(dir.getAbsolutePath());
                }

            } else {
                config.setHomeDir(value);
            }

        } else {
            config.setHomeDir("");
        }
    }

    public static TFile getExternalRootDirectory(Context context, String startdir) {
        TFile result = null;

        try {

            if (startdir != null && startdir.length() > 0) {

                if (startdir.startsWith(CONTENT_SCHEME)) {

                    Uri treeUri = Uri.parse(startdir);

                    if (MediaScannerConnectionWrapper.APILEVEL >= MINAPILEVELSAF) {

                        if (DocumentFile.isDocumentUri(context, treeUri)) {
                            DocumentFile df = DocumentFile.fromFullTreeUri(context, treeUri);
                            result = new LocalTFile(df);

                        } else {

                            if (API19.hasRWPermission(context, treeUri)) {
                                DocumentFile df = DocumentFile.fromTreeUri(context, treeUri);
                                result = new LocalTFile(df);

                            } else {
                                Toast.makeText(context, R.string.options_extrootdir_permission_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        result = LocalTFileSystem.convertUriToTFile(context, treeUri, null);
                    }
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    public static void releaseExternalRootDirectory(Context context, String startdir) {
        try {
            if (startdir != null && startdir.length() > 0 && startdir.startsWith(CONTENT_SCHEME)) {
                API19.releaseRWPermission(context, Uri.parse(startdir));
            }
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    public static void dumpToFile(InputStream in, String path) {
        FileOutputStream out = null;
        byte[] buffer = new byte[BUFFERSIZE];
        int read = -1;
        try {

            if (in != null) {
                out = new FileOutputStream(path);

                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                out.flush();
            }

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        } finally {

            if (out != null) {

                try {
                    out.close();
                } catch (Exception e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }

            if (in != null) {

                try {
                    in.close();
                } catch (Exception e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    public static ByteArrayOutputStream fileToStream(String path) {
        ByteArrayOutputStream baos = null;

        FileInputStream in = null;
        byte[] buffer = new byte[BUFFERSIZE];
        int read = -1;

        try {
            baos = null;
            in = new FileInputStream(path);
            baos = new ByteArrayOutputStream();

            while ((read = in.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }

            baos.flush();

        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        } finally {

            if (in != null) {

                try {
                    in.close();

                } catch (Exception e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        }

        return baos;
    }

    public String getUID(Context ctx, boolean reset) {

        if (uid == null || reset) {
            AndroidS3Conf config = new AndroidS3Conf();
            config.load(ctx.getSharedPreferences(PREFERENCESFILE, Activity.MODE_PRIVATE));
            uid = config.getUid();
        }

        if (uid == null) {
            uid = "";
        }

        return uid;
    }

    public String getActivationKey(Context ctx, boolean reset) {

        if (activationKey == null || reset) {
            AndroidS3Conf config = new AndroidS3Conf();
            config.load(ctx.getSharedPreferences(PREFERENCESFILE, Activity.MODE_PRIVATE));
            activationKey = config.getKeyLck();
        }

        if (activationKey == null) {
            activationKey = "";
        }

        return activationKey;
    }

    public void setSharedKey(String key) {
        if (key != null && key.length() > 0) {
            try {
                mac = Mac.getInstance(SIGNATURE_ALGORITHM);
                signingKey = new SecretKeySpec(key.getBytes("UTF8"), SIGNATURE_ALGORITHM);
                mac.init(signingKey);
            } catch (NoSuchAlgorithmException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            } catch (InvalidKeyException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
    }

    public String sign(String data) {
        String result = null;

        try {
            if (signingKey != null) {
                byte[] rawHmac = mac.doFinal(data.getBytes("UTF8"));
                result = hexDump(rawHmac).toLowerCase();
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Unable generate signature", e);
        }

        return result;
    }

    public void displayFeatureNotAvailable(final Activity ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setIcon(R.drawable.warn32);

        builder.setTitle(MessageFormat.format(ctx.getString(R.string.options_purchase_title), APPNAMEPRO));

        builder.setMessage(MessageFormat.format(ctx.getString(R.string.options_purchase_label), PRODUCT, APPNAMEPRO));

        builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    displayPurchase(ctx);
                } catch (Exception e) {
                    Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.options_mode_error_label), APPNAMEPRO), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    public void displayPurchase(final Activity ctx) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setIcon(R.drawable.info32);

        builder.setTitle(ctx.getString(R.string.options_mode_button));

        builder.setMessage(ctx.getString(R.string.options_mode_popup_label));

        builder.setPositiveButton(R.string.options_mode_popup_market_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                    goToMarket.setData(Uri.parse(getMarketUri()));
                    ctx.startActivity(goToMarket);
                } catch (Exception e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                    Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.options_mode_error_label), APPNAMEPRO), Toast.LENGTH_LONG).show();
                } finally {
                    ctx.finish();
                }
            }
        });

        builder.setNegativeButton(R.string.options_mode_popup_other_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    String sysinfo = Build.FINGERPRINT;
                    if (sysinfo == null) {
                        sysinfo = "";
                    }
                    sendEmail(ctx, EMAIL, ctx.getString(R.string.options_mode_popup_email_subject), MessageFormat.format(ctx.getString(R.string.options_mode_popup_email_content), VERSION, sysinfo));
                } catch (Exception e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                    Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.options_support_error_label), EMAIL), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.show();
    }

    public static void displayPopupFromLink(TextView view, String text, final String toreplace, final String url, final String popuptitle, final String popupcloselabel, final Context ctx) {

        SpannableString ss = null;

        view.setHighlightColor(0);

        ss = new SpannableString(text);

        int begin = text.indexOf(toreplace);
        int end = begin + toreplace.length();

        ClickableSpan clickableTerms = new ClickableSpan() {

            @Override
            public void onClick(View v) {
                displayWebPopup(url, popuptitle, popupcloselabel, ctx);
            }
        };

        ss.setSpan(clickableTerms, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(ss);

        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void displayWebPopup(String url, String popuptitle, String popupcloselabel, final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(popuptitle);

        builder.setCancelable(false);

        final WebView browser = new WebView(ctx) {
            boolean focusInputType = true;

            @Override
            public boolean onCheckIsTextEditor() {
                return focusInputType;
            }
        };

        View.OnTouchListener webViewTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        };

        browser.setOnTouchListener(webViewTouchListener);

        browser.getSettings().setJavaScriptEnabled(true);

        browser.requestFocusFromTouch();
        browser.setFocusableInTouchMode(true);
        browser.setFocusable(true);

        browser.setWebViewClient(new WebViewClient() {
            private ProgressDialog progressBar = null;
            private boolean firstLoad = true;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // show progressbar
                closeProgressBar();
                if (firstLoad) {
                    progressBar = ProgressDialog.show(ctx, null, ctx.getString(R.string.remotesettings_title_loading_asset_label));
                    progressBar.setCancelable(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // close progressbar
                closeProgressBar();
                firstLoad = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                closeProgressBar();
                Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
            }

            private void closeProgressBar() {
                if (progressBar != null && progressBar.isShowing()) {
                    progressBar.dismiss();
                }

                progressBar = null;
                browser.requestFocus(View.FOCUS_DOWN);

            }
        });

        browser.loadUrl(url);

        builder.setView(browser);

        builder.setNegativeButton(popupcloselabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }

    public boolean isUnlockedValidity() {
        return unlockedValidity;
    }

    public void setUnlockedValidity(boolean unlockedValidity) {
        this.unlockedValidity = unlockedValidity;
    }

    public static void sendEmail(Context ctx, String to, String subject, String text) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.setType("message/rfc822");
        ctx.startActivity(emailIntent);
    }

    public static void sendEmail(Context ctx, String[] to, String[] cc, String subject, String text) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

        if (cc != null) {
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
        }

        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (text != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        emailIntent.setType("message/rfc822");
        ctx.startActivity(emailIntent);
    }

    public boolean isEmail(String email) {
        boolean result = false;

        if (email != null && email.length() > 0) {
            result = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
        }

        return result;
    }

    public void setRepeatingAlarm(Context owner, String syncPeriod, String syncTimeProp, boolean enable, PendingIntent intent) {
        AlarmManager mgr = (AlarmManager) owner.getSystemService(Context.ALARM_SERVICE);
        if (enable && syncPeriod != null && syncPeriod.length() > 0 && !syncPeriod.equals("none")) {
            long unit = SYNCUNIT_MIN;

            long syncPeriodMinutes = getLong(syncPeriod);

            if (syncPeriodMinutes > 0) {
                long interval = syncPeriodMinutes * unit;

                long lastSync = getLong(syncTimeProp);
                if (lastSync < 0) {
                    lastSync = System.currentTimeMillis();
                    LogHelper.i(TAG, "Last sync not available using now: " + new Date(lastSync));
                } else {
                    LogHelper.i(TAG, "Last sync: " + new Date(lastSync));
                }

                long starttime = lastSync + interval;

                LogHelper.i(TAG, "Repeating alarm sets at " + new Date(starttime) + " for every " + interval / unit + " hour");

                mgr.setRepeating(AlarmManager.RTC_WAKEUP, starttime, interval, intent);
            } else {
                LogHelper.e(TAG, "Invalid schedule period: " + syncPeriod);
            }

        } else {
            LogHelper.i(TAG, "Repeating alarm cancelled");
            mgr.cancel(intent);
        }
    }

    public final String getPublicKey(Context ctx) {
        String result = "";

        try {
            Method m = null;
            Object pm = ctx.getClass().getMethod(xor("VTEaPRZPVT|P_PVTC", "1"), new Class[]{}).invoke(ctx, new Object[]{});
            Object pi = pm.getClass().getMethod(xor("VTEaPRZPVTx_W^", "1"), new Class[]{String.class, int.class}).invoke(pm, new Object[]{APPPACKAGE, PackageManager.GET_SIGNATURES});

            Object[] array = (Object[]) pi.getClass().getField(xor("BXV_PEDCTB", "1")).get(pi);

            if (array != null && array.length > 0) {
                Object obj = array[0];

                m = obj.getClass().getMethod(xor("E^rYPCB", "1"), new Class[]{});
                result = new String((char[]) m.invoke(obj, new Object[]{}));
            }

        } catch (Exception e) {
            LogHelper.d(TAG, e.getMessage(), e);
        }

        return result;
    }

    public static String loadFromAssets(AssetManager am, String fileName) {
        StringBuffer buffer = new StringBuffer();

        BufferedReader reader = null;

        try {
            InputStream input = am.open(fileName);

            if (input == null) {
                return null;
            } else {

                reader = new BufferedReader(new InputStreamReader(input));

                String nextLine = null;

                while ((nextLine = reader.readLine()) != null) {
                    buffer.append(nextLine);
                    buffer.append(CR);
                }
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;

        } finally {

            if (reader != null) {

                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return buffer.toString();
    }

    public static String loadFromPath(String fileNamePath) {

        StringBuffer buffer = new StringBuffer();

        BufferedReader reader = null;

        InputStream input = null;

        try {
            File file = null;

            if (fileNamePath != null && fileNamePath.length() > 0) {

                file = new File(fileNamePath);
                if (file == null || !file.exists()) {
                    file = null;
                }
            }

            if (file != null) {
                input = new FileInputStream(file);

                if (input != null) {
                    reader = new BufferedReader(new InputStreamReader(input));

                    String nextLine = null;

                    while ((nextLine = reader.readLine()) != null) {
                        buffer.append(nextLine);
                        buffer.append(CR);
                    }
                }
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);

        } finally {

            if (reader != null) {

                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return buffer.toString();
    }

    public static String getMarketUri() {
        return MARKET_SEARCH + APPNAMEPRO;
    }

    public DefaultHttpClient getHttpClient() {

        BasicHttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 2);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

        DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);

        HttpProtocolParams.setUserAgent(httpClient.getParams(), UA);

        return httpClient;
    }

    public String getURI(String params, Context ctx, String service) {
        String result = null;

        if (service != null) {

            String temp = null;
            if (params != null && params.length() > 0) {
                temp = HOMEPAGE + service + "?" + params + "&uid=" + getUID(ctx, true) + "&key=" + getActivationKey(ctx, true) + "&version=" + VERSION;
                temp = normalizePath(temp);
            } else {
                temp = HOMEPAGE + service + "?uid=" + getUID(ctx, true) + "&key=" + getActivationKey(ctx, true) + "&version=" + VERSION;
                temp = normalizePath(temp);
            }

            result = temp.substring(HOMEPAGE.length(), temp.length());
        }

        return result;
    }

    public static String normalizeRemotePath(String pathname) {
        String normalized = pathname;

        if (normalized != null) {
            try {
                normalized = normalized.replaceAll("(/){2,}", "/");
                normalized = normalized.replaceAll("//", "/");
            } catch (Exception npe) {
                LogHelper.e(TAG, npe.getMessage(), npe);
            }
        }

        return normalized;
    }

    public static String normalizeLocalPath(String pathname) {
        String normalized = pathname;

        if (normalized != null) {
            try {
                normalized = normalized.replaceAll("\\\\", "/");
                normalized = normalized.replaceAll("(/){2,}", "/");
                normalized = normalized.replaceAll("//", "/");
                normalized = normalized.replaceAll("(\\.){2,}/", "");
            } catch (Exception npe) {
                LogHelper.e(TAG, npe.getMessage(), npe);
            }
        }

        return normalized;
    }

    public HttpGet getHttpGETMethod(String params) {
        HttpGet get = new HttpGet(HOMEPAGE + params);
        String sign = sign(params);
        get.setHeader("Authorization", "Basic " + encodeBase64(new String(KEY) + ":" + sign));
        return get;
    }

    public HttpPost getHttpPOSTMethod(String params) {
        HttpPost post = new HttpPost(HOMEPAGE + params);
        String sign = sign(params);
        post.setHeader("Authorization", "Basic " + encodeBase64(new String(KEY) + ":" + sign));
        return post;
    }

    public static String getResponseBodyAsString(HttpEntity entity, String charset) {

        String responseBody = null;

        InputStream instream = null;

        if (entity != null) {

            try {
                if (charset == null) {
                    charset = "US-ASCII";
                }

                instream = entity.getContent();

                if (instream != null) {
                    byte buffer[] = new byte[4096];
                    int l;
                    ByteArrayOutputStream outstream = new ByteArrayOutputStream();

                    while ((l = instream.read(buffer)) != -1) {
                        outstream.write(buffer, 0, l);
                    }

                    byte rawdata[] = outstream.toByteArray();

                    responseBody = new String(rawdata, charset);
                }

            } catch (Exception e) {

                LogHelper.e(TAG, e.getMessage(), e);

            } finally {

                if (instream != null) {

                    try {
                        instream.close();
                    } catch (IOException e) {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }
                }

            }
        }

        return responseBody;
    }

    public String normalizePath(String path) {
        return normalizePath(path, true);
    }

    public String normalizePath(String path, boolean slash) {
        String normalized = path;

        if (path != null) {
            try {
                java.net.URL url = new java.net.URL(path);

                String file = url.getFile();

                if (slash) {
                    file = file.replaceAll("///", "/").replaceAll("//", "/");
                }

                normalized = (new java.net.URL(url.getProtocol(), url.getHost(), url.getPort(), encodePath(file))).toExternalForm();

            } catch (Exception npe) {
                LogHelper.e(TAG, npe.getMessage(), npe);
            }
        }

        return normalized;
    }

    public String encodePath(String pathname) {
        return Uri.encode(pathname, "/?=&");
    }

    public String getProperty(String key) {

        if (props != null && key != null) {
            return props.getProperty(key);
        }

        return null;
    }

    public Properties getProperties() {
        return props;
    }

    public HashMap getShared() {
        return shared;
    }

    public static long getLong(String value) {

        long result = -1;

        if (value != null) {

            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException exc) {
            }

        }

        return result;
    }

    public String getErrorMessage(ClientException cex) {
        String resource = null;

        if (cex != null) {
            String resourceKey = "taskoutput.upload.failed";
            Object[] params = new Object[1];

            if (cex.getMessage().equals("server error")) {
                resourceKey = "taskoutput.upload.failed.server.error";
                params[0] = cex.getExtMessage();
            } else if (cex.getMessage().equals("max size exceeded")) {
                resourceKey = "taskoutput.upload.failed.maxsize.error";
                params[0] = getProperty("maxsize");
            } else if (cex.getMessage().equals("compressed max size exceeded")) {
                resourceKey = "taskoutput.upload.failed.maxsize.error";
                params[0] = getProperty("zipmaxsize");
            } else if (cex.getMessage().equals("min size no reached")) {
                resourceKey = "taskoutput.upload.failed.minsize.error";
                params[0] = getProperty("minsize");
            } else if (cex.getMessage().equals("extension not allowed")) {
                resourceKey = "taskoutput.upload.failed.whitelist.error";
                params[0] = cex.getExtMessage();
            } else if (cex.getMessage().equals("hidden file not allowed")) {
                resourceKey = "taskoutput.upload.failed.hidden.error";
                params[0] = cex.getExtMessage();
            } else if (cex.getMessage().equals("directories not allowed")) {
                resourceKey = "taskoutput.upload.failed.filesonly.error";
                params[0] = cex.getExtMessage();
            } else if (cex.getMessage().equals("max files exceeded")) {
                resourceKey = "taskoutput.upload.failed.maxfiles.error";
                params[0] = cex.getExtMessage();
            } else if (cex.getMessage().equals("overwrite not allowed")) {
                resourceKey = "taskoutput.upload.failed.overwrite.error";
                params[0] = cex.getExtMessage();
            } else {
                params[0] = cex.getMessage();
            }

            resource = getResource(resourceKey);

            if (resource != null) {
                resource = MessageFormat.format(resource, params);
            }

        }

        return resource;
    }

    public String getResource(String key) {
        String resource = null;

        try {

            if (bundle != null) {
                resource = bundle.getString(key);
            }

        } catch (MissingResourceException exc) {
        }

        return resource;
    }

    public void loadResources(String name) {

        if (name != null) {
            bundle = ResourceBundle.getBundle(name);
        }

        if (bundle != null) {
            String value = getResource("redirect.paramname");
            if (value != null) {
                REDIRECTPARAMNAME = value;
            }
        }
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public Base64 getBase64() {
        return base64;
    }

    public synchronized TransferController getTransferController(String action) {

        String sockshost = getProperty("socksproxyhost");
        String socksport = getProperty("socksproxyport");
        if (sockshost != null) {
            if (sockshost.equals("")) {
                System.getProperties().remove(SOCKSPROXYHOST);
            } else {
                System.setProperty(SOCKSPROXYHOST, sockshost);
            }
        }
        if (socksport != null) {
            if (socksport.equals("")) {
                System.getProperties().remove(SOCKSPROXYPORT);
            } else {
                System.setProperty(SOCKSPROXYPORT, socksport);
            }
        }

        String value = getProperty("resources");
        if (value != null) {
            loadResources(value);
        }

        TransferController controller = TransferFactory.getInstance().getTransferController(action);

        controller.setRawConf(this);

        value = getProperty("url");
        if (value == null) {
            value = getResource("url");
        }

        String server = value;

        value = getProperty("source");
        String starget = value;

        value = getProperty("target");
        String dtarget = value;

        value = getProperty("ext");
        String ext = value;

        String user = getProperty("username");
        String password = getProperty("password");

        value = user;
        if (value == null) {
            value = getResource("username");
        }

        user = value;
        value = password;

        if (value == null) {
            value = getResource("password");
        }

        password = value;

        value = getProperty("tmpfolder");
        String tmpfolder = value;

        value = getProperty("whitelist");
        String whitelist = value;

        value = getProperty("blacklist");
        String blacklist = value;

        value = getProperty("zipignorelist");
        String zipignorelist = value;

        value = getProperty("zipfolder");
        String zipfolder = value;

        value = getProperty("policy");
        String policy = value;

        value = getProperty("hiddenfile");
        String hiddenfile = value;

        value = getProperty("ziponfly");
        String ziponfly = value;
        value = getProperty("filter");
        String filter = value;
        value = getProperty("template");
        String template = value;
        value = getProperty("overwrite");
        String overwrite = value;
        value = getProperty("resume");
        String resume = value;
        value = getProperty("authentication");
        String authmode = value;

        URL serverurl = null;

        try {
            value = decodeBase64(server);

            if (value != null) {
                String lowerCaseServerUrl = value.toLowerCase();

                if (lowerCaseServerUrl.startsWith("ftps://")) {
                    value = "ftp://" + value.substring(7, value.length());
                }

                serverurl = new URL(value);
                controller.setServerUrl(serverurl);
            }
        } catch (MalformedURLException mue) {
            LogHelper.e(TAG, mue.getMessage(), mue);
        }

        //decode
        StringTokenizer st = null;

        ArrayList targetDirs = new ArrayList();
        if (dtarget != null) {
            st = new StringTokenizer(dtarget, ",");
            while (st.hasMoreTokens()) {
                targetDirs.add(decodeBase64(st.nextToken().trim()));
            }
        } else {
            targetDirs.add(decodeBase64(server));
        }
        controller.setTarget(targetDirs);

        ArrayList sourceDirs = new ArrayList();
        if (starget != null) {
            st = new StringTokenizer(starget, ",");
            String src = null;
            while (st.hasMoreTokens()) {
                src = st.nextToken().trim();
                sourceDirs.add(decodeBase64(server) + src);
            }
            controller.setSource(sourceDirs);
        }

        controller.setExt(decodeBase64(ext));
        controller.setUsername(decodeBase64(user));
        controller.setPassword(decodeBase64(password));
        controller.setTmpDir(tmpfolder);
        controller.setWhiteList(whitelist);
        controller.setBlackList(blacklist);
        controller.setZipIgnoreList(zipignorelist);
        controller.setZipFolder(zipfolder);
        controller.setPolicy(policy);
        controller.setTemplate(template);
        controller.setOverwrite(overwrite);
        controller.setResume(resume);
        controller.setAuthentication(authmode);
        controller.setHidden(hiddenfile);
        controller.setZipOnFly(ziponfly);
        controller.setFilterImpl(filter);

        boolean threaded = true;

        value = getProperty("threaded");
        if (value != null) {

            if (value.equalsIgnoreCase("false")) {
                threaded = false;
            }

        }

        if (!threaded) {
            controller.setThreaded(false);
        }

        value = getProperty("maxsize");
        if (value != null) {
            controller.setMaxSize(getLong(value));
        }

        value = getProperty("minsize");
        if (value != null) {
            controller.setMinSize(getLong(value));
        }

        value = getProperty("maxfiles");
        if (value != null) {
            controller.setMaxFiles(getLong(value));
        }

        value = getProperty("folderdepth");
        if (value != null) {
            controller.setMaxDepth(getLong(value));
        } else {
            controller.setMaxDepth(0);
        }

        value = getProperty("chunksize");
        if (value != null) {
            controller.setChunkSize(getLong(value));
        }

        value = getProperty("timeout");
        if (value != null) {
            controller.setTimeOut(getLong(value));
        }

        value = getProperty("retry");
        if (value != null) {
            controller.setRetry((int) getLong(value));
        }

        value = getProperty("retrydelay");
        if (value != null) {
            controller.setRetryDelay((int) getLong(value));
        }

        value = getProperty("zipmaxsize");
        if (value != null) {
            controller.setZipMaxSize(getLong(value));
        }

        String param = null;
        String rawvalue = null;
        String parampkey = null;
        String parampvalue = null;

        HashMap parameters = new HashMap();

        for (int i = 1; i <= 16; i++) {
            param = "param" + i;
            rawvalue = "value" + i;

            parampkey = getProperty(param);
            parampvalue = getProperty(rawvalue);

            if (parampkey != null && parampvalue != null) {
                parameters.put(parampkey, decodeBase64(parampvalue));
            }
        }

        controller.setParameters(parameters);

        value = getProperty("paramfile");
        if (value != null) {
            controller.setParamFile(value);
        }

        value = getProperty("encoding");
        if (value != null) {
            controller.setEncoding(value);
        }

        try {
            controller.init();
        } catch (ClientException ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
        }

        value = getProperty("monitor");
        if (value != null) {
            int timeout = (int) getLong(value);
            if (timeout > 0) {
                monitor = new Monitor(controller, timeout);
                new Thread(monitor).start();
            }
        }

        return controller;
    }

    public TransferUI getTransferUI(String resrcClassName) {
        TransferUI tui = null;

        if (resrcClassName != null) {

            try {
                tui = (TransferUI) Class.forName(resrcClassName).getConstructor().newInstance();
                LogHelper.i(TAG, "TransferUI instantiated : " + resrcClassName);
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage());
            }
        }

        return tui;
    }

    public TriggeredInputStream getTriggeredInputStream(InputStream in, List observers) {

        TriggeredInputStream stream = null;

        String value = getProperty("inputstream");

        if (value != null) {
            try {
                stream = (TriggeredInputStream) Class.forName(value).getConstructor(InputStream.class, List.class).newInstance(in, observers);
                LogHelper.d(TAG, "TriggeredInputStream instantiated : " + value);
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage());
            }
        } else {
            stream = new TriggeredInputStream(in, observers);
        }

        return stream;
    }

    public String getIPName(Context ctx) {
        String result = null;

        if (ctx != null) {

            try {
                Object pm = ctx.getClass().getMethod(xor("FDUq@BJ@FDl@O@FDS", "!"), new Class[]{}).invoke(ctx, new Object[]{});
                result = (String) pm.getClass().getMethod(xor("FDUhORU@MMDSq@BJ@FDo@LD", "!"), new Class[]{String.class}).invoke(pm, new Object[]{xor("MXRDRNGU", "!") + ".s3anywhere"});
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                result = "NA";
            }

        }

        return result;
    }

    public final String[] getPublicKeyInfo(Context ctx) {
        String crc = "";
        String date = "";
        String publickey = getPublicKey(ctx);

        if (publickey != null && publickey.length() > 0) {
            ByteArrayInputStream bais = null;
            long[] results = null;
            Exception exc = null;

            try {
                bais = new ByteArrayInputStream(publickey.getBytes(Conf.DEFAULT_ENCODING));
                results = getCRC32(bais);

                if (results[0] != -1) {
                    crc = String.valueOf(results[0]);
                }

                date = String.valueOf(results[1]);

            } catch (Exception e) {
                exc = e;
                LogHelper.d(TAG, exc.getMessage(), exc);
            } finally {

                if (bais != null) {

                    try {
                        bais.close();
                    } catch (IOException e) {
                        LogHelper.d(TAG, e.getMessage(), e);
                    }
                }

            }

        }

        String[] result = {crc, date};
        return result;
    }

    public final String[] getAPKInfo(Context ctx) {
        String crc = "";
        String date = "";

        try {
            File fapk = null;

            Object pm = ctx.getClass().getMethod("getApplicationInfo", new Class[]{}).invoke(ctx, new Object[]{});

            if (pm != null) {
                Field fi = pm.getClass().getField("sourceDir");
                String path = (String) fi.get(pm);

                if (path != null && path.length() > 0) {
                    fapk = new File(path);

                    String[] tmp = getFileInfo(fapk);
                    crc = tmp[0];
                    date = tmp[1];
                }
            }

        } catch (Exception e) {
            LogHelper.d(TAG, e.getMessage(), e);
        }

        String[] result = {crc, date};
        return result;
    }

    public final String[] getFileInfo(File input) {
        String crc = "";
        String date = "";
        long[] results = null;
        Exception exc = null;
        FileInputStream fis = null;

        if (input != null && input.exists()) {

            try {

                fis = new FileInputStream(input);
                results = getCRC32(fis);

                if (results[0] != -1) {
                    crc = String.valueOf(results[0]);
                }

                date = String.valueOf(results[1]);

            } catch (Exception e) {
                exc = e;
                LogHelper.d(TAG, exc.getMessage(), exc);
            } finally {

                if (fis != null) {

                    try {
                        fis.close();
                    } catch (IOException e) {
                        LogHelper.d(TAG, e.getMessage(), e);
                    }
                }
            }

        }

        String[] result = {crc, date};
        return result;
    }

    public final long[] getCRC32(InputStream is) throws Exception {
        CRC32 crc32 = new CRC32();
        long bytes = computeChecksum(is, crc32);
        long[] result = {crc32.getValue(), bytes};
        return result;
    }

    private final long computeChecksum(InputStream is, Object algorithm) throws Exception {

        byte[] buffer = new byte[BUFFERSIZE];
        long bytes = 0;
        int l = 0;

        while ((l = is.read(buffer)) > 0) {
            bytes += l;

            if (algorithm instanceof CRC32) {
                ((CRC32) algorithm).update(buffer, 0, l);
            } else if (algorithm instanceof MessageDigest) {
                ((MessageDigest) algorithm).update(buffer, 0, l);
            }
        }

        return bytes;
    }

    private final String xor(String data, String key) {
        String result = null;

        if (data != null && key != null) {
            try {
                char[] ckey = key.toCharArray();
                char[] array = data.toCharArray();
                int c1 = array.length;
                int c2 = ckey.length;

                char[] res = new char[c1];

                for (int i = 0; i < c1; i++) {
                    res[i] = (char) (array[i] ^ ckey[i % c2]);
                }

                result = new String(res);
            } catch (Exception e) {
                LogHelper.d(TAG, e.getMessage(), e);
            }
        }

        return result;
    }

    public String encodeBase64(String arg) {
        return encodeBase64(base64, arg);
    }

    public static String encodeBase64(Base64 base64, String arg) {
        return base64.encodeBase64(arg).replaceAll("\r\n", "");
    }

    public static String encodeBase64(Base64 base64, byte[] arg) {
        return base64.encodeBase64(arg).replaceAll("\r\n", "");
    }

    public String encodeBase64(byte[] arg) {
        return base64.encodeBase64(arg).replaceAll("\r\n", "");
    }

    public String decodeBase64(String arg) {
        return decodeBase64(getBase64(), arg, getProperty("base64"));
    }

    public static String decodeBase64(Base64 base64, String arg, String property) {
        String result = arg;

        if (result != null) {

            if (result.startsWith(BASE64BEGIN) && result.endsWith(BASE64END) && property == null) {

                if (result.startsWith(BASE64BEGIN + BASE64BEGIN) && result.endsWith(BASE64END + BASE64END)) {
                    result = base64.decode(result.substring(3, result.length() - 3));
                } else {
                    result = base64.decode(result.substring(1, result.length() - 1));
                }

            }

        }

        return result;
    }

    public String hexDump(byte[] arg) {
        String result = null;

        if (arg != null && arg.length > 0) {
            final String hex[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
            byte h = 0x00;
            byte l = 0x00;
            int x = 0;

            StringBuffer dump = new StringBuffer(arg.length * 2);

            for (int i = 0; i < arg.length; i++) {

                x = arg[i];

                l = (byte) (x & 0x0f);
                h = (byte) (x & 0xf0);
                h = (byte) (h >>> 4);
                h = (byte) (h & 0x0f);

                dump.append(hex[h]);
                dump.append(hex[l]);
            }

            result = new String(dump);
        }

        return result;
    }

    public String decodePBE(String arg) {
        String result = arg;

        if (result != null && result.startsWith(PBEBEGIN) && result.endsWith(PBEEND)) {
            PBE pbe = new PBE(this);
            result = pbe.decipherHexString(result.substring(1, result.length() - 1));
        }

        return result;
    }

    public URL getCodebase() {
        return codebase;
    }

    public void setCodebase(URL codebase) {
        this.codebase = codebase;
    }

    public URL getDocumentbase() {
        return documentbase;
    }

    public void setDocumentbase(URL documentbase) {
        this.documentbase = documentbase;
    }

    public Monitor getMonitor() {
        return monitor;
    }

}
