/*
 * Holds the credentials and bucket settings for an S3-style store and turns them into request
 * pieces: endpoint URLs, HMAC signatures, encoded paths, timestamps and customer-key encryption
 * headers. setKey builds one HMAC-SHA1 Mac from the secret, and sign and getS3Signature reuse that
 * one Mac, so setKey must run before any signing and again after deserialization, because the Mac
 * and its key spec are transient. Logical header keys go through getStorageProperty, which picks a
 * header table by the storage type; the GOOGLE table has no customer-key entries, which turns
 * customer-key encryption off for that type. Static helpers add SHA-256 HMACs, hex and byte
 * conversion, and the encryption headers on Apache HttpClient requests. Many methods log failures
 * through LogHelper and return null or their input unchanged rather than throw.
 */
package landanix.core.bnd.client.s3;

import android.net.Uri;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpRequestBase;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.s3.S3CopyMethod;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.util.Base64;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;
import landanix.core.bnd.client.util.PBE;

public class S3Conf implements Serializable {
  private static final String TAG = S3Conf.class.getName();
  
  /**
   * Separator between the fields of the string-to-sign built in getS3Signature.
   */
  public static final String LF = "\n";
  public static final String STORAGE_AMZ = "AMAZON";
  public static final String STORAGE_SUN = "SUN";
  public static final String STORAGE_GOOGLE = "GOOGLE";
  public static final String ACL_SUBRESOURCE = "acl";
  public static final String UPLOADS_SUBRESOURCE = "uploads";
  public static final String LOCATION_SUBRESOURCE = "location";
  public static final String MULTIPART_UPLOADID_SUBRESOURCE = "uploadId";
  public static final String MULTIPART_PARTNUMBER_SUBRESOURCE = "partNumber";
  /**
   * Query parameter names that getS3Signature keeps in the signed resource; every other parameter
   * is dropped before signing. Order here does not matter, since kept parameters are re-sorted by
   * name.
   */
  public static final String[] SUBRESOURCES = { "acl", "policy", "torrent", "logging", "location", "requestPayment", "versions", "versioning", "versionId", "uploads", "uploadId", "partNumber", "website", "notification" };

  public static final String S3AWSURL = "http://s3.amazonaws.com";
  
  public static final String S3AWSSECUREURL = "https://s3.amazonaws.com";

  public static final String S3B2EUCENTRAL3URL = "https://s3.eu-central-003.backblazeb2.com";

  public static final String S3B2USWEST0URL = "https://s3.us-west-000.backblazeb2.com";

  public static final String S3B2USWEST1URL = "https://s3.us-west-001.backblazeb2.com";

  public static final String S3B2USWEST2URL = "https://s3.us-west-002.backblazeb2.com";

  public static final String S3WASABIEUCENTRALURL = "https://s3.eu-central-1.wasabisys.com";

  public static final String S3WASABIUSEAST1URL = "https://s3.wasabisys.com";

  public static final String S3WASABIUSEAST2URL = "https://s3.us-east-2.wasabisys.com ";

  public static final String S3WASABIUSWEST1URL = "https://s3.us-west-1.wasabisys.com";

  /**
   * Region reported by getRegion when no location is set.
   */
  public static final String S3LOCATION_US_STANDARD = "us-east-1";

  public static final String S3LOCATION_US_EAST_2 = "us-east-2";
  
  public static final String S3LOCATION_CN_NORTH_WEST_1 = "cn-northwest-1";
  
  public static final String S3LOCATION_CN_NORTH_1 = "cn-north-1";
  
  public static final String S3LOCATION_AP_SOUTH_1 = "ap-south-1";
  
  public static final String S3LOCATION_AP_NORTHEAST_2 = "ap-northeast-2";
  
  public static final String S3LOCATION_AP_NORTHEAST_3 = "ap-northeast-3";
  
  public static final String S3LOCATION_AP_EAST_1 = "ap-east-1";
  
  public static final String S3LOCATION_EU_NORTH_1 = "eu-north-1";
  
  public static final String S3LOCATION_EU_WEST_3 = "eu-west-3";
  
  public static final String S3LOCATION_EU_WEST_2 = "eu-west-2";
  
  public static final String S3LOCATION_EU_CENTRAL = "eu-central-1";
  
  public static final String S3LOCATION_ME_SOUTH_1 = "me-south-1";
  
  public static final String S3LOCATION_CA_CENTRAL_1 = "ca-central-1";
  
  /**
   * Region code to display label, kept in insertion order by the LinkedHashMap. The empty key
   * stands for the default region, which getRegion reports as us-east-1. The map is public,
   * mutable and shared by all instances.
   */
  public static Map<String, String> S3LOCATIONS = new LinkedHashMap<String, String>();
  
  static {
    S3LOCATIONS.put("", "US Standard (Virginia)");
    S3LOCATIONS.put("us-east-2", "US East (Ohio)");
    S3LOCATIONS.put("us-west-1", "US West (California)");
    S3LOCATIONS.put("us-west-2", "US West (Oregon)");
    S3LOCATIONS.put("us-gov-west-1", "GovCloud (US)");
    S3LOCATIONS.put("sa-east-1", "South America (Sao Paulo)");
    S3LOCATIONS.put("ca-central-1", "Canada (Central)");
    S3LOCATIONS.put("eu-west-2", "EU (London)");
    S3LOCATIONS.put("eu-west-1", "EU (Ireland)");
    S3LOCATIONS.put("eu-central-1", "EU (Frankfurt)");
    S3LOCATIONS.put("eu-west-3", "EU (Paris)");
    S3LOCATIONS.put("eu-north-1", "EU (Stockholm)");
    S3LOCATIONS.put("ap-southeast-1", "ASIA (Singapore)");
    S3LOCATIONS.put("ap-northeast-1", "ASIA (Tokyo)");
    S3LOCATIONS.put("ap-southeast-2", "ASIA (Sydney)");
    S3LOCATIONS.put("ap-east-1", "ASIA (Hong Kong)");
    S3LOCATIONS.put("ap-northeast-3", "ASIA (Osaka-Local)");
    S3LOCATIONS.put("ap-northeast-2", "ASIA (Seoul)");
    S3LOCATIONS.put("ap-south-1", "ASIA (Mumbai)");
    S3LOCATIONS.put("cn-north-1", "China (Beijing)");
    S3LOCATIONS.put("cn-northwest-1", "China (Ningxia)");
    S3LOCATIONS.put("me-south-1", "Middle East (Bahrain)");
  }

  public static final String S3HOSTEUROPEURL = "http://cs.hosteurope.de";

  public static final String S3HOSTEUROPESECUREURL = "https://cs.hosteurope.de";

  public static final String S3STRATOSECUREURL = "https://s3.hidrive.strato.com";

  public static final String S3GOOGLEURL = "http://storage.googleapis.com";

  public static final String S3GOOGLESECUREURL = "https://storage.googleapis.com";
  
  public static final String AWSDOMAIN = "amazonaws.com";
  
  /**
   * Value that getS3URI compares against, ignoring case, to decide that the bucket goes in the URL
   * path.
   */
  public static final String VIRTUALHOST_DISABLED = "false";
  
  /**
   * These constants, down to the copy-source key-digest one, are lookup keys for
   * getStorageProperty, not header names; the real header names are the values stored in
   * amzStorage and googleStorage.
   */
  public static final String AUTH_SIGNATURE = "AUTH_SIGNATURE";
  public static final String AUTH_SIGNATURE_V4 = "AUTH_SIGNATURE_V4";
  public static final String ACL_HEADER = "ACL_HEADER";
  public static final String COPY_SOURCE_HEADER = "COPY_SOURCE_HEADER";
  public static final String USER_METADATA_PREFIX = "USER_METADATA_PREFIX";
  public static final String HEADER_PREFIX = "HEADER_PREFIX";
  public static final String AMAZON_SECURITY_HEADER = "AMAZON_SECURITY_HEADER";
  public static final String AMAZON_STORAGECLASS_HEADER = "AMAZON_STORAGECLASS_HEADER";
  public static final String ALTERNATIVE_DATE_HEADER = "ALTERNATIVE_DATE_HEADER";
  public static final String AMAZON_ENCRYPTION_HEADER = "AMAZON_ENCRYPTION_HEADER";
  public static final String AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER = "AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER";
  public static final String AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER = "AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER";
  public static final String AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER = "AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER";
  public static final String AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER = "AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER";
  public static final String AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER = "AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER";
  public static final String AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER = "AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER";
  
  public static final String AMAZON_LINK_KEY = "AWSAccessKeyId";
  public static final String AMAZON_LINK_EXPIRE_DATE = "Expires";
  public static final String AMAZON_LINK_SIGNATURE = "Signature";
  
  public static final String REDUCED_REDUNDANCY = "REDUCED_REDUNDANCY";
  
  public static final String ENCRYPTION_AES256 = "AES256";
  
  /**
   * Charset name for getBytes and URLDecoder; Java accepts UTF8 as an alias of UTF-8.
   */
  public static final String DEFAULT_ENCODING = "UTF8";
  
  /**
   * Algorithm of the Mac built in setKey and used by sign; SHA-256 HMACs go through the separate
   * static HmacSHA256 helper.
   */
  public static final String SIGNATURE_ALGORITHM = "HmacSHA1";
  
  // Minimum size of a multipart upload part (5 MB)
  public static final long MIN_PART_SIZE = 5 * 1024 * 1024;
  
  public static final String ETAG = "ETag";
  
  /**
   * Header tables filled once in the static block below; in this class they are only read
   * afterwards, by getStorageProperty.
   */
  private static HashMap<String, String> amzStorage = null;
  
  private static HashMap googleStorage = null;
  
  static {
    amzStorage = new HashMap<String, String>();
    amzStorage.put(HEADER_PREFIX, "x-amz-");
    amzStorage.put(USER_METADATA_PREFIX, "x-amz-meta-");
    amzStorage.put(ACL_HEADER, "x-amz-acl");
    amzStorage.put(COPY_SOURCE_HEADER, "x-amz-copy-source");
    amzStorage.put(AMAZON_SECURITY_HEADER, "x-amz-security-token");
    amzStorage.put(AMAZON_STORAGECLASS_HEADER, "x-amz-storage-class");
    amzStorage.put(AMAZON_ENCRYPTION_HEADER, "x-amz-server-side-encryption");
    amzStorage.put(AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER, "x-amz-server-side-encryption-customer-algorithm");
    amzStorage.put(AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER, "x-amz-server-side-encryption-customer-key");
    amzStorage.put(AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER, "x-amz-server-side-encryption-customer-key-MD5");
    amzStorage.put(AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER, "x-amz-copy-source-server-side-encryption-customer-algorithm");
    amzStorage.put(AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER, "x-amz-copy-source-server-side-encryption-customer-key");
    amzStorage.put(AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER, "x-amz-copy-source-server-side-encryption-customer-key-MD5");
    // The signature scheme words sit in the same table as the header names, so getStorageProperty
    // serves both.
    amzStorage.put(AUTH_SIGNATURE, "AWS");
    amzStorage.put(AUTH_SIGNATURE_V4, "AWS4-HMAC-SHA256");
    
    // The GOOGLE table holds only the basic entries; lookups for customer-key encryption,
    // copy-source encryption or the V4 scheme return null, and applySSEC and isSSECEnabled treat
    // that null as not supported.
    googleStorage = new HashMap<String, String>();
    googleStorage.put(HEADER_PREFIX, "x-amz-");
    googleStorage.put(USER_METADATA_PREFIX, "x-amz-meta-");
    googleStorage.put(ACL_HEADER, "x-amz-acl");
    googleStorage.put(COPY_SOURCE_HEADER, "x-amz-copy-source");
    googleStorage.put(AMAZON_SECURITY_HEADER, "x-amz-security-token");
    googleStorage.put(AMAZON_STORAGECLASS_HEADER, "x-amz-storage-class");
    googleStorage.put(AMAZON_ENCRYPTION_HEADER, "x-amz-server-side-encryption");
    googleStorage.put(AUTH_SIGNATURE, "AWS");
  }

  /**
   * Base64 helper behind both encodeBase64 overloads, created by the constructor.
   */
  private Base64 base64 = null;

  private String keyId = null;

  private String key = null;

  /**
   * Transient, so after deserialization both this and signingKey are null and sign returns null
   * until setKey runs again.
   */
  private transient Mac mac = null;

  private transient SecretKeySpec signingKey = null;

  private String acl = null;

  private String bucket = null;

  private String bucketCreation = null;

  private String location = null;

  private String contentDisposition = null;

  private String securityToken = null;

  private String storageClass = null;

  private String serverEncryption = null;

  private String serverEncryptionCustom = null;

  private String signURL = null;

  public static final String GOOGLE_FOLDER_EXT = "_$folder$";

  private String virtualHost = null;

  /**
   * Kept as text; isV4SignatureEnabled treats only "true", in any letter case, as on.
   */
  private String v4Signature = null;

  /**
   * Picks the header table in getStorageProperty: STORAGE_GOOGLE selects googleStorage, any other
   * value amzStorage. It must not be null, since the lookup calls equals on it.
   */
  private String storage = STORAGE_AMZ;
  
  public S3Conf() {
    base64 = new Base64();
  }

  public String getSignURL() {
    return this.signURL;
  }

  public void setSignURL(String signURL) {
    this.signURL = signURL;
  }

  public String getKey() {
    return key;
  }

  public String getStorageProperty(String name) {
    return (String) (storage.equals(STORAGE_GOOGLE) ? googleStorage : amzStorage).get(name);
  }

  /**
   * Stores the secret and, when it is non-empty, builds a new HMAC-SHA1 Mac keyed with its UTF-8
   * bytes; errors are only logged. A null or empty key stores the field but leaves mac and
   * signingKey as they were.
   */
  public void setKey(String key) {
    this.key = key;
    if (key != null && key.length() > 0) {
      try {
        mac = Mac.getInstance(SIGNATURE_ALGORITHM);
        signingKey = new SecretKeySpec(key.getBytes(DEFAULT_ENCODING), SIGNATURE_ALGORITHM);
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

  public String getAcl() {
    return acl;
  }

  public void setAcl(String acl) {
    this.acl = acl;
  }

  public String getKeyId() {
    return keyId;
  }

  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  public String getBucket() {
    return bucket;
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public String getBucketCreation() {
    return bucketCreation;
  }

  public void setBucketCreation(String bucketCreation) {
    this.bucketCreation = bucketCreation;
  }

  /**
   * A null or empty location maps to us-east-1, matching the empty key in S3LOCATIONS; otherwise
   * the location is returned as is.
   */
  public String getRegion() {
    String awsRegion = getLocation();

    if (awsRegion == null || awsRegion.length() == 0) {
      return S3LOCATION_US_STANDARD;
    }

    return awsRegion;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getContentDisposition() {
    return contentDisposition;
  }

  public void setContentDisposition(String contentDisposition) {
    this.contentDisposition = contentDisposition;
  }

  public String getSecurityToken() {
    return securityToken;
  }

  public void setSecurityToken(String securityToken) {
    this.securityToken = securityToken;
  }

  public String getStorageClass() {
    return storageClass;
  }

  public void setStorageClass(String storageClass) {
    this.storageClass = storageClass;
  }

  public String getServerEncryption() {
    return serverEncryption;
  }

  public void setServerEncryption(String serverEncryption) {
    this.serverEncryption = serverEncryption;
  }

  public String getServerEncryptionCustom() {
    return serverEncryptionCustom;
  }

  public void setServerEncryptionCustom(String serverEncryptionCustom) {
    this.serverEncryptionCustom = serverEncryptionCustom;
  }

  public String getVirtualHost() {
    virtualHost = VIRTUALHOST_DISABLED;
    return virtualHost;
  }

  public void setVirtualHost(String virtualHost) {
    this.virtualHost = virtualHost;
  }

  public String getV4Signature() {
    return v4Signature;
  }

  public boolean isV4SignatureEnabled() {
    return getV4Signature() != null && getV4Signature().equalsIgnoreCase("true");
  }

  public void setV4Signature(String v4Signature) {
    this.v4Signature = v4Signature;
  }

  public String getStorage() {
    return storage;
  }

  public void setStorage(String storage) {
    this.storage = storage;
  }

  /**
   * HMAC-SHA1 of data's UTF-8 bytes with the Mac from setKey, Base64-encoded with any trailing
   * CRLF removed. Returns null when no key was set or on any error. doFinal resets the Mac, so
   * each call stands alone, but the one Mac is shared and not locked, so one instance must not
   * sign from several threads at once.
   */
  public String sign(String data) {
    String signature = null;
    try {
      if (signingKey != null) {
        byte[] rawHmac = mac.doFinal(data.getBytes(DEFAULT_ENCODING));
        signature = encodeBase64(rawHmac);
      }
    } catch (Exception e) {
      LogHelper.e(TAG, "Unable generate S3 signature", e);
    }

    return signature;
  }

  /**
   * Adds customer-key encryption headers to method when a key is configured and the storage table
   * names those headers. The configured key must be Base64: it is decoded, the digest that
   * bytesMD5 makes of the raw bytes is Base64-encoded, and the key is re-encoded. Returns that
   * encoded digest, or null when nothing applies or decoding fails; a null method still gets the
   * digest back.
   */
  public static String applySSEC(S3Conf conf, HttpRequestBase method, boolean copy) {
    String md5key = null;

    if (conf != null) {
      String encryptionKey = conf.getServerEncryptionCustom();
      if (encryptionKey != null && encryptionKey.length() > 0 && conf.getStorageProperty(S3Conf.AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER) != null) {
        byte b[] = null;
        PBE aes = new PBE(null);
        Base64 b64 = new Base64();
        try {
          // A decode failure is logged and leaves b null, so no headers are set and null is
          // returned.
          b = b64.decodeBase64(encryptionKey);
        } catch (Exception e) {
          LogHelper.e(TAG, e.getMessage(), e);
        }

        if (b != null) {
          md5key = Conf.encodeBase64(b64, aes.bytesMD5(b));
          String key = Conf.encodeBase64(b64, b);
          if (method != null) {
            method.setHeader(conf.getStorageProperty(S3Conf.AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER), S3Conf.ENCRYPTION_AES256);
            method.setHeader(conf.getStorageProperty(S3Conf.AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER), key);
            method.setHeader(conf.getStorageProperty(S3Conf.AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER), md5key);
            // A copy also gets the copy-source headers with the same key, so source and target
            // must share one customer key.
            if (copy && (method instanceof S3CopyMethod)) {
              method.setHeader(conf.getStorageProperty(S3Conf.AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER), S3Conf.ENCRYPTION_AES256);
              method.setHeader(conf.getStorageProperty(S3Conf.AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER), key);
              method.setHeader(conf.getStorageProperty(S3Conf.AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER), md5key);
            }
          }
        }
      }
    }
    return md5key;
  }
  
  /**
   * True only when this config has a customer key, the storage table names the headers, and the
   * object's headers carry both the algorithm header and the key-digest header. When headers is
   * null they are fetched with fs.getInfo, so fs and path must then be usable.
   */
  public static boolean isSSECEnabled(S3Conf conf, S3RemoteTFileSystem fs, TFile path, Map headers) {
    if (conf != null) {
      String encryptionKey = conf.getServerEncryptionCustom();
      if (encryptionKey != null && encryptionKey.length() > 0 && conf.getStorageProperty(S3Conf.AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER) != null) {
        if (headers == null) {
          headers = fs.getInfo(path);
        }

        if (headers != null) {
          if (headers.get(conf.getStorageProperty(S3Conf.AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER)) != null && headers.get(conf.getStorageProperty(S3Conf.AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER)) != null) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public String getS3URI(String url) {
    return getS3URI(url, false);
  }

  /**
   * Builds the base request URL and always ends it with '/'; url must be non-null. Only the six
   * known default endpoints get region handling; any other url counts as custom and only has the
   * bucket appended.
   */
  protected String getS3URI(String url, boolean forceVirtualHost) {
    String s3url = null;
    if (!url.equalsIgnoreCase(S3Conf.S3AWSURL) && !url.equalsIgnoreCase(S3Conf.S3AWSSECUREURL) && !url.equalsIgnoreCase(S3Conf.S3HOSTEUROPEURL)
        && !url.equalsIgnoreCase(S3Conf.S3HOSTEUROPESECUREURL) && !url.equalsIgnoreCase(S3Conf.S3GOOGLEURL) && !url.equalsIgnoreCase(S3Conf.S3GOOGLESECUREURL)) {
      LogHelper.d(TAG, "Custom URL to S3: " + url);
      s3url = url;
      if (!s3url.endsWith("/")) {
        s3url += "/";
      }
      String bucket = getBucket();
      if (bucket != null && bucket.length() > 0) {
        String virtualHost = getVirtualHost();
        // The bucket goes in the path when forced or when virtual hosting reads as disabled; a
        // custom endpoint with bucket docs becomes the endpoint plus "/docs", and the final step
        // adds the closing slash.
        if (forceVirtualHost || (virtualHost != null && virtualHost.equalsIgnoreCase(VIRTUALHOST_DISABLED))) {
          s3url += bucket;
        }
      }
    } else {
      s3url = url;
      if (!s3url.endsWith("/")) {
        s3url += "/";
      }
      String bucket = getBucket();
      if (bucket != null && bucket.length() > 0) {
        String virtualHost = getVirtualHost();
        if (forceVirtualHost || (virtualHost != null && virtualHost.equalsIgnoreCase(VIRTUALHOST_DISABLED))) {
          // For the default endpoints a non-empty location rewrites the host to its regional form:
          // with location eu-west-1 and bucket photos, host s3.amazonaws.com becomes
          // s3-eu-west-1.amazonaws.com and the path becomes /photos/. Endpoint hosts without that
          // text are left as they are by replaceFirst.
          String location = getLocation();
          if (location != null && location.length() > 0) {
            s3url = s3url.replaceFirst("s3.amazonaws.com", "s3-" + location + ".amazonaws.com");
          }
          s3url += bucket;
        } else {
          try {
            URL urlv = new URL(url);
            String host = urlv.getHost();
            if (!host.startsWith(bucket)) {
              s3url = urlv.getProtocol() + "://" + bucket + "." + host + urlv.getFile();
            }
          } catch (MalformedURLException e) {
            LogHelper.e(TAG, e.getMessage(), e);
          }
        }
      }
    }
    // Also covers the branch that appended the bucket, so a URL ending in "/photos" becomes
    // "/photos/".
    if (!s3url.endsWith("/")) {
      s3url += "/";
    }
    return s3url;
  }

  /**
   * Builds the string-to-sign for the HMAC-SHA1 scheme and signs it: method, content MD5, content
   * type and date, each followed by a newline (a null MD5 or type becomes empty), then the x-amz
   * headers, then the canonical resource. The TreeMap orders headers by key before they are
   * lowercased. Returns sign's result, so null without a key.
   */
  public String getS3Signature(String method, String md5, String type, String date, String host, String path, String query, TreeMap<String, String> amzHeaders, boolean forceVirtualHost) {
    md5 = md5 == null ? "" : md5;
    type = type == null ? "" : type;

    StringBuffer buffer = new StringBuffer();
    buffer.append(method);
    buffer.append(LF);
    buffer.append(md5);
    buffer.append(LF);
    buffer.append(type);
    buffer.append(LF);
    buffer.append(date);
    buffer.append(LF);
    if (amzHeaders != null) {
      Set<String> keys = amzHeaders.keySet();
      for (String key : keys) {
        String value = amzHeaders.get(key);
        // Entries with an empty name or value are left out of the signed text.
        if (key.equals("") || value.equals("")) {
          continue;
        }
        String name = key.toLowerCase(Locale.US);
        buffer.append(name);
        buffer.append(":");
        buffer.append(value);
        buffer.append(LF);
      }
    }
    // The resource starts with "/bucket"; with no configured bucket the first dot-separated label
    // of host is used, so a host starting with "photos." yields "photos".
    String bucket = getBucket();
    if (bucket == null) {
      bucket = parseBucketName(host);
    }
    if (!bucket.startsWith("/")) {
      bucket = "/" + bucket;
    }
    // A path that already starts with the bucket is not prefixed again, and with forceVirtualHost
    // the path is signed as given.
    if (!path.startsWith(bucket) && !forceVirtualHost) {
      path = bucket + path;
    }

    // The query may come with or without its leading '?'. Only subresource parameters survive,
    // decoded and sorted by name; a parameter without '=' is appended bare. Example: query
    // "uploadId=abc&max-keys=5&partNumber=2" turns path "/photos/a.txt" into
    // "/photos/a.txt?partNumber=2&uploadId=abc".
    if (query != null) {
      if (!query.startsWith("?")) {
        query = "?" + query;
      }
      int ix = query.indexOf('?');
      if (ix >= 0) {
        List list = Arrays.asList(SUBRESOURCES);
        SortedMap<String, String> params = new TreeMap<String, String>();
        String[] queries = query.substring(ix + 1).split("&");
        for (int i = 0; i < queries.length; i++) {
          String[] p = queries[i].split("=");
          String key = decodeURL(p[0]);
          String value = null;
          if (p.length > 1) {
            value = decodeURL(p[1]);
          }
          if (list.contains(key)) {
            params.put(key, value);
          }
        }
        if (params.size() > 0) {
          path += "?";
        }
        boolean amp = false;
        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
          if (amp) {
            path += "&";
          }
          path += entry.getKey();
          if (entry.getValue() != null) {
            path += "=" + entry.getValue();
          }
          amp = true;
        }
      }
    }
    buffer.append(path);
    LogHelper.v(TAG, buffer.toString());
    return sign(buffer.toString());
  }

  /**
   * SHA-256 HMAC of data's UTF-8 bytes under raw key bytes; returns the 32-byte digest, or null
   * after logging any failure, including a null or empty key. Its output can be passed back as the
   * key of the next call to chain derivations.
   */
  public static byte[] HmacSHA256(String data, byte[] key) {
    byte[] signature = null;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      signature = mac.doFinal(data.getBytes(DEFAULT_ENCODING));
    } catch (Exception e) {
      LogHelper.e(TAG, e.getMessage(), e);
    }
    return signature;
  }

  /**
   * Lower-case hex of bytes, lowercased here whatever case bytesToHexString returns.
   */
  public static String toHex(byte[] bytes) {
    return PBE.bytesToHexString(bytes).toLowerCase(Locale.US);
  }

  /**
   * Returns null, after logging, if the charset is unsupported.
   */
  public static byte[] stringToBytes(String s) {
    byte[] b = null;
    try {
      b = s.getBytes(DEFAULT_ENCODING);
    } catch (UnsupportedEncodingException e) {
      LogHelper.e(TAG, e.getMessage(), e);
    }
    return b;
  }

  /**
   * Returns the text before the first dot; with no dot, or a dot in first place, the whole string;
   * null gives null.
   */
  public String parseBucketName(String uri) {
    String bucket = null;
    if (uri != null) {
      int index = uri.indexOf(".");
      if (index > 0) {
        bucket = uri.substring(0, index);
      } else {
        bucket = uri;
      }
    }
    return bucket;
  }

  public String normalizePath(String path) {
    return normalizePath(path, true);
  }

  /**
   * Splits the URL into protocol, host and port, and the rest (path, query and fragment),
   * optionally collapses repeated slashes, then encodes the rest and rebuilds it. Example: a URL
   * whose rest is "//a b///c" becomes "/a b/c" after the two replaceAll calls, then "/a%20b/c".
   * Any exception, such as a string that is not a URL, returns the input unchanged.
   */
  public String normalizePath(String path, boolean replacePath) {
    if (path != null) {
      try {
        URL url = new URL(path);
        String ext = url.toExternalForm();
        // An empty file part gives the URL's origin; its length is where the rest starts in the
        // external form. A port of -1, meaning none, adds no port.
        URL u = new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
        String tmp = u.toExternalForm();
        int sl = tmp.length();
        ext = ext.substring(sl, ext.length());
        if (replacePath) {
          ext = ext.replaceAll("///", "/").replaceAll("//", "/");
        }
        path = new URL(u.getProtocol(), u.getHost(), u.getPort(), encodePath(ext)).toExternalForm();
      } catch (Exception e) {
        LogHelper.e(TAG, e.getMessage(), e);
      }
    }
    return path;
  }

  /**
   * Decodes percent escapes and turns '+' into a space; null gives null. A malformed escape throws
   * IllegalArgumentException, which is not caught here.
   */
  public String decodeURL(String url) {
    String path = url;
    if (url != null) {
      try {
        path = URLDecoder.decode(url, DEFAULT_ENCODING);
      } catch (UnsupportedEncodingException e) {
        LogHelper.e(TAG, e.getMessage(), e);
      }
    }
    return path;
  }

  /**
   * Percent-encodes everything except unreserved characters and '/', '?', '=' and '&', so
   * separators and a query survive. A space becomes %20 and '%' becomes %25, so the input must not
   * be encoded already.
   */
  public String encodePath(String path) {
    return Uri.encode(path, "/?=&");
  }

  /**
   * If the helper's output ends with CRLF, those two characters are dropped so the value fits on
   * one header line; the byte[] overload below does the same.
   */
  public String encodeBase64(String data) {
    String value = base64.encodeBase64(data);
    if (value.endsWith("\r\n")) {
      value = value.substring(0, value.length() - 2);
    }
    return value;
  }

  public String encodeBase64(byte[] data) {
    String value = base64.encodeBase64(data);
    if (value.endsWith("\r\n")) {
      value = value.substring(0, value.length() - 2);
    }
    return value;
  }

  /**
   * Formats the calendar's own field values as year-month-dayThour:minute:second.millis plus "Z",
   * with no time zone conversion, so the calendar must already be in UTC for the Z to be true.
   * Month is 0-based in Calendar, hence the +1.
   */
  public String formatDateTimeZ(Calendar calendar) {
    String year = String.valueOf(calendar.get(Calendar.YEAR));
    String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
    String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    String minute = String.valueOf(calendar.get(Calendar.MINUTE));
    String second = String.valueOf(calendar.get(Calendar.SECOND));
    String millisecond = String.valueOf(calendar.get(Calendar.MILLISECOND));

    StringBuffer result = new StringBuffer(30);
    result.append(year);
    result.append("-");
    if (month.length() == 1) {
      result.append("0");
    }
    result.append(month);
    result.append("-");
    if (day.length() == 1) {
      result.append("0");
    }
    result.append(day);
    result.append("T");
    if (hour.length() == 1) {
      result.append("0");
    }
    result.append(hour);
    result.append(":");
    if (minute.length() == 1) {
      result.append("0");
    }
    result.append(minute);
    result.append(":");
    if (second.length() == 1) {
      result.append("0");
    }
    result.append(second);
    result.append(".");
    // Milliseconds are padded to three digits: 7 becomes "007", 45 becomes "045", and 123 stays.
    // The year is not padded.
    if (millisecond.length() == 1) {
      result.append("00");
    } else if (millisecond.length() == 2) {
      result.append("0");
    }
    result.append(millisecond);
    result.append("Z");

    return result.toString();
  }

  /**
   * Current time in GMT; the pattern ends with a space and the literal "GMT" is appended after it,
   * giving a day name, day, month, year, time and then GMT.
   */
  public String formatDateTimeGMT() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
    TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    dateFormat.setTimeZone(gmtZone);
    return dateFormat.format(new Date()) + "GMT";
  }

  /**
   * Compact GMT timestamp with no separators: date, 'T', time, the millisecond field, then 'Z'.
   */
  public String formatDateTimeISO8601(Date date) {
    String str = "";
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssSS'Z'", Locale.US);
    TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    dateFormat.setTimeZone(gmtZone);
    str = dateFormat.format(date);
    return str;
  }

  /**
   * Date only, as eight digits in GMT, so near midnight it can differ from the local date.
   */
  public String formatDateSimple(Date date) {
    String str = "";
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    dateFormat.setTimeZone(gmtZone);
    str = dateFormat.format(date);
    return str;
  }

  /**
   * Accepts 3 to 63 characters of lower-case letters, digits, dots and hyphens, starting with a
   * letter or digit and holding at least one letter. For example "my-bucket" passes, while "123"
   * (no letter) and "My-Bucket" (upper case) fail.
   */
  public boolean isValidBucketName(String bucketName) {
    boolean bIsValidName = false;
    if (bucketName != null) {
      if ((bucketName.length() <= 63) && (bucketName.length() >= 3)) {
        if ((Pattern.matches("^[a-z0-9][a-z0-9.-]+$", bucketName))) {
          if ((Pattern.matches(".*[a-z].*", bucketName))) {
            // Every dot-separated label must be non-empty and must not start or end with a hyphen:
            // "my..bucket" fails on its empty label and "a.-b" on "-b".
            String[] listName = bucketName.split("\\.");
            boolean bFound = false;
            for (int i = 0; i < listName.length; i++) {
              if ((Pattern.matches("^-.*", listName[i])) || (Pattern.matches(".*-$", listName[i])) || (Pattern.matches("^$", listName[i]))) {
                bFound = true;
                break;
              }
            }
            bIsValidName = !bFound;
          }
        }
      }
    }
    return bIsValidName;
  }

  public String track(String input) {
    return input;
  }
}
