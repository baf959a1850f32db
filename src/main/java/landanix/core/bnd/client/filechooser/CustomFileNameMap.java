/*
 * Maps file extensions to MIME types from a configurable list, and MIME types to drawable icon ids
 * from a fixed table, serving as the java.net.FileNameMap for the file chooser. updateMap fills
 * the extension table, which getContentTypeFor reads forward and getExtensionFor scans in reverse.
 * getIconFor only consults the icon table built in the constructor. The extension table starts
 * empty for each instance, so content-type lookups return null until updateMap has run.
 */
package landanix.core.bnd.client.filechooser;

import java.io.Serializable;
import java.net.FileNameMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import landanix.core.bnd.R;

public class CustomFileNameMap implements FileNameMap, Serializable
{

  /**
   * Keys are lower-cased extensions including the leading dot, and values are MIME types;
   * insertion order decides which extension getExtensionFor reports.
   */
  private LinkedHashMap<String, String>  custommap = null;
  /**
   * Lower-case MIME type to drawable resource id; several types share one boxed Integer, so adding
   * a type to a group means reusing that group's local.
   */
  private LinkedHashMap<String, Integer> iconmap   = null;

  public CustomFileNameMap()
  {
    custommap = new LinkedHashMap<String, String>();

    iconmap = new LinkedHashMap<String, Integer>();

    Integer image = Integer.valueOf(R.drawable.fileimage32);
    iconmap.put("image/jpeg", image);
    iconmap.put("image/gif", image);
    iconmap.put("image/png", image);
    iconmap.put("image/bmp", image);
    iconmap.put("image/tiff", image);

    Integer audio = Integer.valueOf(R.drawable.fileaudio32);
    iconmap.put("audio/mpeg", audio);
    iconmap.put("audio/x-wav", audio);
    iconmap.put("audio/x-ms-wma", audio);
    iconmap.put("application/ogg", audio);
    iconmap.put("audio/midi", audio);

    Integer video = Integer.valueOf(R.drawable.filevideo32);
    iconmap.put("video/quicktime", video);
    iconmap.put("video/mpeg", video);
    iconmap.put("video/3gpp", video);
    iconmap.put("video/mp4", video);
    iconmap.put("video/divx", video);
    iconmap.put("video/x-ms-wmv", video);
    iconmap.put("video/x-matroska", video);

    iconmap.put("application/pdf", Integer.valueOf(R.drawable.filepdf32));
    iconmap.put("application/vnd.ms-powerpoint", Integer.valueOf(R.drawable.fileppt32));

    Integer excel = Integer.valueOf(R.drawable.fileexcel32);
    iconmap.put("application/vnd.ms-excel", excel);
    iconmap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", excel);

    iconmap.put("application/msword", Integer.valueOf(R.drawable.fileword32));

    Integer doc = Integer.valueOf(R.drawable.filedoc32);
    iconmap.put("application/rtf", doc);
    iconmap.put("text/plain", doc);

    iconmap.put("text/html", Integer.valueOf(R.drawable.fileweb32));
    iconmap.put("text/xml", Integer.valueOf(R.drawable.filexml32));

    // The archive icon also covers rar and bzip2, which isSupportedArchive does not accept.
    Integer zip = Integer.valueOf(R.drawable.filearchive32);
    iconmap.put("application/zip", zip);
    iconmap.put("application/x-gzip", zip);
    iconmap.put("application/x-rar-compressed", zip);
    iconmap.put("application/java-archive", zip);
    iconmap.put("application/tar", zip);
    iconmap.put("application/x-unix-archive", zip);
    iconmap.put("application/x-cpio", zip);
    iconmap.put("application/bzip2", zip);

    iconmap.put("application/vnd.android.package-archive", Integer.valueOf(R.drawable.fileapk32));

  }

  /**
   * Case-insensitive test against six archive types; null gives false.
   */
  public static boolean isSupportedArchive(String ctype)
  {
    boolean isarchive = false;

    if (ctype != null)
    {
      if (ctype.equalsIgnoreCase("application/zip"))
        isarchive = true;
      else if (ctype.equalsIgnoreCase("application/java-archive"))
        isarchive = true;
      else if (ctype.equalsIgnoreCase("application/x-gzip"))
        isarchive = true;
      else if (ctype.equalsIgnoreCase("application/tar"))
        isarchive = true;
      else if (ctype.equalsIgnoreCase("application/x-cpio"))
        isarchive = true;
      else if (ctype.equalsIgnoreCase("application/x-unix-archive"))
        isarchive = true;
    }

    return isarchive;
  }

  /**
   * Each ';'-separated token is split at ':' into type and extension, and a token with no
   * extension part is skipped. Example: "application/pdf:.pdf;text/plain:.TXT" maps ".pdf" and
   * ".txt". A later entry for the same extension replaces the type but keeps the key's original
   * position in the map.
   */
  public void updateMap(String defaultset)
  {
    if (defaultset != null)
    {
      // e.g. application/pdf:.pdf;text/plain:.txt
      StringTokenizer st = new StringTokenizer(defaultset, ";");
      while (st != null && st.hasMoreTokens())
      {
        String token = st.nextToken();
        StringTokenizer ext = new StringTokenizer(token, ":");
        String type = ext.nextToken();
        String extension = null;

        if (ext.hasMoreTokens())
        {
          extension = ext.nextToken();
        }

        if (extension != null && type != null)
        {
          custommap.put(extension.toLowerCase(), type);
        }

      }

    }

  }

  /**
   * Returns the extension registered for the given content type or null
   */
  public String getExtensionFor(String contentType)
  {
    String extension = null;

    if (contentType != null)
    {
      // Linear scan in insertion order: if ".jpg" and ".jpeg" both map to image/jpeg, whichever
      // was added first is returned. The match ignores case.
      for (Iterator<String> it = custommap.keySet().iterator(); it.hasNext();)
      {
        String ext = it.next();
        if (contentType.equalsIgnoreCase(custommap.get(ext)))
        {
          extension = ext;
          break;
        }
      }
    }

    return extension;
  }

  @Override
  public String getContentTypeFor(String filename)
  {
    String contentTypeFor = null;

    if (filename != null)
    {
      contentTypeFor = getCustomContentTypeFor(filename);
    }

    return contentTypeFor;
  }

  private String getCustomContentTypeFor(String filename)
  {
    String contentTypeFor = null;
    // Only the text from the last dot onward is looked up, dot included, so "a.tar.gz" is matched
    // by ".gz". A name without a dot gives null.
    int idx = filename.lastIndexOf(".");
    if (idx > -1)
    {
      String ext = filename.substring(idx, filename.length());
      contentTypeFor = custommap.get(ext.toLowerCase());
    }
    return contentTypeFor;
  }

  /**
   * get the icon for a filetype or -1 if not found
   */
  public int getIconFor(String contentType)
  {
    int icon = -1;
    // The type is lower-cased before lookup, so "Image/PNG" finds the image icon; unlisted types
    // give -1.
    if (contentType != null && iconmap.containsKey(contentType.toLowerCase()))
    {
      icon = iconmap.get(contentType.toLowerCase()).intValue();
    }
    return icon;
  }

}
