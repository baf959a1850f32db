/*
 * Turns the XML of an S3 bucket listing into a list of TFile entries while a SAX parser walks it.
 * startElement starts a fresh text buffer and, at each Contents or CommonPrefixes entry, clears
 * the fields of the previous entry. characters fills the buffer, and endElement stores Key,
 * Prefix, Size and LastModified as raw strings. When an entry closes, endElement builds one
 * S3RemoteTFile from those strings. With simulateFolders on, keys below rootFolder collapse into
 * one virtual folder per first path segment, duplicates are dropped, and a plain file named like a
 * folder can be replaced by that folder. The setters must be called before parsing, and
 * isTruncated, getLastKey and getFiles are read after it.
 */
package landanix.core.bnd.client.filechooser.s3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import landanix.core.bnd.client.filechooser.CustomFileNameMap;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class ListBucketResultHandler extends DefaultHandler 
{
    private static final String TAG = ListBucketResultHandler.class.getName();
    
    public static final String LISTBUCKETRESULT = "ListBucketResult";
    public static final String ISTRUNCATED = "IsTruncated";

    public static final String CONTENTS = "Contents";
    public static final String COMMONPREFIXES = "CommonPrefixes";

    public static final String KEY = "Key";
    public static final String PREFIX = "Prefix";
    public static final String SIZE = "Size";
    public static final String LASTMODIFIED = "LastModified";

    /**
     * The 'Z' is a literal, so the zone is not parsed from the text; the UTC time zone set in the
     * constructor supplies it.
     */
    public static final String  DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private SimpleDateFormat format     = null;
    /**
     * True from each start tag until the next end tag, so whitespace between elements never
     * reaches the buffer.
     */
    private boolean          storeChars = false;
    private StringBuffer     content    = null;
    /**
     * Entry built when the current Contents or CommonPrefixes element closes; it is reset to null
     * when that element opens.
     */
    private S3RemoteTFile            file       = null;
    private List<TFile> files      = null;
    
    /**
     * Raw text of the current entry, kept as strings until the entry closes; size and date are
     * converted only then.
     */
    private String  name       = null;
    private String  path       = null;
    private String  size       = null;
    private String  date       = null;

    /**
     * Prefix stripped from keys in folder mode; null or empty counts as "/".
     */
    private String  rootFolder = null;

    private boolean simulateFolders  = true;
    private boolean removeInfoFiles  = true;

    private boolean truncated = false;
    /**
     * Text of the most recent Key element, so after a full parse it holds the last object key of
     * the page.
     */
    private String  lastKey   = null;
    
    private CustomFileNameMap mimeTypes = null;

    private AndroidS3Conf s3Conf = null;

    /**
     * s3MConf may be null; then no sync-folder check, allow filter or alias is applied, and every
     * entry is kept.
     */
    public ListBucketResultHandler(AndroidS3Conf s3MConf) 
    {
        format = new SimpleDateFormat(DATEFORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        files  = new ArrayList<>();

        mimeTypes = new CustomFileNameMap();
        mimeTypes.updateMap(Conf.MIMETYPES);

        s3Conf = s3MConf;
    }

    public boolean isTruncated() 
    {
        return truncated;
    }

    public String getLastKey() 
    {
        return lastKey;
    }

    /**
     * Returns the handler's own list, which fills up as the parse runs.
     */
    public List<TFile> getFiles ()
    {
    	return files;
    }

    public boolean isSimulateFolders() 
    {
        return simulateFolders;
    }

    public void setSimulateFolders(boolean sim) 
    {
        simulateFolders = sim;
    }

    public boolean isRemoveInfoFiles() 
    {
        return removeInfoFiles;
    }

    public void setRemoveInfoFiles(boolean value)
    {
        removeInfoFiles = value;
    }

    public void setRootFolder(String root)
    {
        rootFolder = root;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) 
    {
        // A new buffer at every start tag keeps each leaf element's text separate from the text of
        // the elements before it.
        content    = new StringBuffer();
        storeChars = true;

        // The name field is not cleared here, but it is always reassigned before it is used.
        if (localName.equalsIgnoreCase(CONTENTS) || localName.equalsIgnoreCase(COMMONPREFIXES))
        {
            file = null;
            path = null;
            size = null;
            date = null;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
    {
        if (localName.equalsIgnoreCase(ISTRUNCATED))
        {
            // Only "true", in any letter case, marks the listing as truncated; any other text
            // clears the flag.
            if (content != null)
            {
                if (content.toString().equalsIgnoreCase("true"))
                {
                    truncated = true;
                }
                else
                {
                    truncated = false;
                }
            }
        }
        else if (localName.equalsIgnoreCase(KEY))
        {
            if (content != null)
            {
                lastKey = path = content.toString();
            }
        }
        else if (localName.equalsIgnoreCase(PREFIX))
        {
            if (content != null)
            {
                // A Prefix inside CommonPrefixes sets only path, so lastKey keeps pointing at an
                // object key; a top-level Prefix is wiped by the next entry start.
                path = content.toString();
            }
        }
        else if (localName.equalsIgnoreCase(SIZE))
        {
            if (content != null)
            {
                size = content.toString();
            }
        }
        else if (localName.equalsIgnoreCase(LASTMODIFIED))
        {
            if (content != null)
            {
                date = content.toString();
            }
        }
        else if (localName.equalsIgnoreCase(CONTENTS) || localName.equalsIgnoreCase(COMMONPREFIXES))
        {
            boolean isFolder = false;

            // Stays -1 when LastModified is missing or cannot be parsed; getLong gives the size
            // the same -1 default.
            long lastModified = -1;

            Date dt = parseDateTimeUTC(date);

            if (dt != null)
            {
                lastModified = dt.getTime();
            }
            
            if (simulateFolders)
            {
                // The leading slash lets the path be compared with a root such as "/docs/".
                if (!path.startsWith("/"))
                {
                    path = "/" + path;
                }

                // Worked example: rootFolder "/docs/", key "docs/a/b.txt" becomes path
                // "/docs/a/b.txt" and name "a/b.txt".
                // Without a root folder, keys are taken relative to the bucket root "/".
                String root = (rootFolder != null && !rootFolder.equals("")) ? rootFolder : "/";

                // A key outside the root keeps its whole path as its name.
                if (path.startsWith(root))
                {
                    name = path.substring(root.length(), path.length());
                }
                else
                {
                    name = path;
                }

                // Continuing the example above, "a/b.txt" has a slash at index 1, so it becomes
                // name "a", path "/docs/a/" and a folder; a key equal to the root, such as
                // "docs/", gives an empty name and is skipped.
                int idx = name.indexOf("/");
                
                // Anything below the first slash is collapsed into a virtual folder
                if (idx >= 0)
                {    
                    name     = name.substring(0, idx);
                    path     = root + name + "/";
                    isFolder = true;
                }
                
                // file is always null here because the entry start reset it; the length check
                // drops the empty name of the root itself.
                if (file == null && name.length() > 0)
                {
                    // Type 1 is a folder, 0 a file
                    file = new S3RemoteTFile(path, name, lastModified, getLong(size), isFolder ? 1 : 0);
                    
                    boolean isValidFile = true;
                    // The sync-folder check and the alias stored as the extension run before the
                    // allow check decides whether the entry is listed.
                    if (s3Conf != null)
                    {
                        s3Conf.checkSyncFolder(file, null);

                    	isValidFile = s3Conf.checkAllowedFile(file);
                        file.setExt (s3Conf.getCurrentAlias());
                    }

                    // Folders get no MIME type or icon; files are looked up by name in the map
                    // loaded in the constructor.
                    if (!isFolder)
                    {
                        file.setMimeType(mimeTypes.getContentTypeFor(file.getName()));
                        file.setIcon(mimeTypes.getIconFor(file.getMimeType()));
                    }
                    
                    // Keys "a/1" and "a/2" both collapse to folder "a"; the second is found by
                    // isInList and dropped, so each folder appears once.
                    if (isInList(files, file) == null)
                    {
                        if (removeInfoFiles)
                        {
                            TFile info = checkVirtualFolderInfo(files, file);
                        
                            if (info == null)
                            {
                                if (isValidFile) files.add(file);
                            }
                            else
                            {
                                // When folder "a" arrives after a plain file "a", the folder takes
                                // the file's time and the file is removed, even when the folder
                                // itself fails the allow check.
                                file.setLastModified(info.getLastModified());

                                if (isValidFile) files.add(file);
                                
                                files.remove(info);
                            }
                        }
                        else
                        {
                            if (isValidFile) files.add(file);
                        }
                    }
                }
            }
            else
            {
                // Flat mode: every entry, including a CommonPrefixes one, becomes a type-0 entry
                // whose name is the full key.
                if (file == null)
                {
                    name = path;
                    file = new S3RemoteTFile(path, path, lastModified, getLong(size), 0);

                    boolean isValidFile = true;
                    if (s3Conf != null)
                    {
                    	s3Conf.checkSyncFolder(file, null);
                    	isValidFile = s3Conf.checkAllowedFile(file);
                        file.setExt (s3Conf.getCurrentAlias());
                    }

                    file.setMimeType(mimeTypes.getContentTypeFor(file.getName()));
                    file.setIcon(mimeTypes.getIconFor(file.getMimeType()));
                    
                    if (isValidFile) files.add(file);
                }
            }
        }

        storeChars = false;
    }
    
    /**
     * Linear search for an entry with the same name and type; it returns the first match, or null
     * when either argument is null.
     */
    private TFile isInList (List<TFile> files, TFile file)
    {
        if (file != null && files != null)
        {
            for (TFile f: files)
            {
                String n1 = file.getName();
                String n2 = f.getName();

                if (n1 != null && n2 != null && 
                    file.getType() == f.getType() &&
                    n1.equals(n2))
                {
                    return f;
                }
            }
        }
        
        return null;
    }
    
    // Finds a plain file carrying the same name as the given folder
    private TFile checkVirtualFolderInfo (List<TFile> files, TFile file)
    {
        if (file != null && files != null)
        {
            if (file.getType() == TFile.FOLDER)
            {
                for (TFile f: files)
                {
                    String n1 = file.getName();
                    String n2 = f.getName();
    
                    if (n1 != null && n2 != null && 
                        f.getType() == TFile.FILE &&
                        n1.equals(n2))
                    {
                        return f;
                    }
                }
            }
        }
        
        return null;
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may hand one element's text over several calls, so the pieces are appended.
        if (storeChars)
        {
            if (content != null)
            {
                content.append(new String(ch, start, length));
            }
        }
    }

    /**
     * Returns -1 for null or non-numeric text; a parse error is logged and not rethrown.
     */
    private long getLong(String value)
    {
        try
        {
            if (value != null)
            {
                return Long.parseLong(value);
            }
        }
        catch (NumberFormatException e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Returns null for a null or unparsable string and logs the parse error; text without a '.'
     * gets ".000" put before the Z so that it matches the fixed pattern.
     */
    public Date parseDateTimeUTC(String date)
    {
        try
        {
            if (date != null)
            {
                // ISO 8601 lets a server leave out the milliseconds
                return format.parse(date.indexOf('.') < 0 ? date.replace("Z", ".000Z") : date);
            }
        } 
        catch (ParseException e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        return null;
    }
}
