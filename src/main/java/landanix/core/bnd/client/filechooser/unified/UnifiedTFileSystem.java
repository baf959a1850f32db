/*
 * Presents one file-chooser view that merges a remote S3 file system with a local mirror folder on
 * the device. Listing and "search_all" searching build a SyncImpl between the local and remote
 * folders that sit at the same path relative to the configured sync roots. They return the remote
 * entries plus the local entries that have no remote counterpart, each tagged with the current
 * alias, a mime type and icons. Mutating calls act on the local mirror and reach the remote side
 * first only when the configuration check passes. Navigation calls dispatch on the concrete TFile
 * class, and most other calls go straight to one side. setS3Conf with an AndroidS3Conf and
 * setContext must run before listing or searching, which also write the mirror-folder fields that
 * mkDir reads.
 */
package landanix.core.bnd.client.filechooser.unified;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import landanix.core.bnd.client.filechooser.CustomFileNameMap;
import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileSystem;
import landanix.core.bnd.client.filechooser.TFileSystemListener;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.s3.S3Conf;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.sync.DiffReport;
import landanix.core.bnd.client.sync.MirrorStatus;
import landanix.core.bnd.client.sync.RelativeFilenameComparator;
import landanix.core.bnd.client.sync.Sync;
import landanix.core.bnd.client.sync.SyncImpl;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Serializable, but the context is transient, so a deserialized instance needs setContext again
 * before any call that reads shared preferences or builds a sync.
 */
public class UnifiedTFileSystem implements TFileSystem, Serializable {
    private static final String TAG = UnifiedTFileSystem.class.getName();
    private TFileSystem remoteFS = null;
    private TFileSystem localFS = null;
    private CustomFileNameMap mimeTypes = null;

    /**
     * syncType and syncCriteria are passed unchanged to every SyncImpl built in listFiles and
     * searchFiles, and nothing in this class changes them.
     */
    private int syncType = 1;
    private int syncCriteria = 3;
    private S3Conf s3Conf = null;
    /**
     * The mirror pair is set by listFiles and by a "search_all" search; mkDir creates its new
     * local folder under mirrorLocalFolder, so one of those calls must come first.
     */
    private LocalTFile mirrorLocalFolder = null;
    private S3RemoteTFile mirrorRemoteFolder = null;

    private transient Context ctx = null;

    /**
     * Loads the mime map from Conf.MIMETYPES and creates default S3 and local systems; the setters
     * may replace either one afterwards.
     */
    public UnifiedTFileSystem() {
        super();
        mimeTypes = new CustomFileNameMap();
        mimeTypes.updateMap(Conf.MIMETYPES);
        remoteFS = new S3RemoteTFileSystem();
        localFS = new LocalTFileSystem();
    }

    public TFileSystem getRemoteFS() {
        return remoteFS;
    }

    public void setRemoteFS(TFileSystem remoteFS) {
        this.remoteFS = remoteFS;
    }

    public TFileSystem getLocalFS() {
        return localFS;
    }

    public void setLocalFS(TFileSystem localFS) {
        this.localFS = localFS;
    }


    public LocalTFile getMirrorLocalFolder() {
        return mirrorLocalFolder;
    }

    public S3RemoteTFile getMirrorRemoteFolder() {
        return mirrorRemoteFolder;
    }

    public void setS3Conf(S3Conf conf) {
        this.s3Conf = conf;
    }

    public S3Conf getS3Conf() {
        return s3Conf;
    }


    public Context getContext() {
        return this.ctx;
    }

    /**
     * The context is pushed into the current file systems only, so a file system swapped in
     * through setLocalFS or setRemoteFS after this call does not receive it.
     */
    public void setContext(Context context) {
        this.localFS.setContext(context);
        this.remoteFS.setContext(context);
        this.ctx = context;
    }

    /**
     * The handler is not kept here; it is only forwarded to both file systems.
     */
    public void setHandler(Handler handler) {
        this.localFS.setHandler(handler);
        this.remoteFS.setHandler(handler);
    }

    /**
     * Roots come only from the remote side, so browsing always starts from remote paths.
     */
    public List<TFile> listRoots() {
        return remoteFS.listRoots();
    }

    /**
     * Any exception from listing, including one from the sync or from a missing configuration, is
     * swallowed and the empty list is returned; listTFiles is the variant that lets errors
     * propagate.
     */
    public List<TFile> listFiles(TFile parent) {
        List<TFile> tFiles = new ArrayList<TFile>();
        try {
            tFiles = listFiles(parent, false);
        } catch (Exception e) {
            // errors yield an empty list
        }
        return tFiles;
    }

    public List<TFile> listTFiles(TFile parent) throws Exception {
        return listFiles(parent, true);
    }

    /**
     * Returns null for a null parent; a file is resolved through its parent directory, while any
     * other type is treated as a folder.
     */
    private String getRelativePath(TFile parent) {
        String relativePath = null;
        if (parent != null) {
            if (parent.getType() == TFile.FILE) {
                relativePath = getRelativeFilePath(parent);
            } else {
                relativePath = getRelativeFolderPath(parent);
            }
        }
        return relativePath;
    }


    /**
     * Example: a file named "a.txt" whose parent folder maps to "/docs" becomes "/docs/a.txt",
     * normalized with the local or remote normalizer depending on the file's class. The result is
     * null when the parent cannot be found or the parent's path lies outside the root.
     */
    private String getRelativeFilePath(TFile file) {
        String relativePath = null;
        String fileName = file.getName();
        TFile parentDirectory = getParent(file);
        if (parentDirectory != null) {
            relativePath = getRelativeFolderPath(parentDirectory);
            if (relativePath != null) {
                if (file instanceof LocalTFile) {
                    relativePath = Conf.normalizeLocalPath(relativePath + "/" + fileName);
                } else {
                    relativePath = Conf.normalizeRemotePath(relativePath + "/" + fileName);
                }
            }
        }
        return relativePath;
    }

    /**
     * Gets the path of a folder relative to its sync root, local or remote according to the class
     * of the TFile. Example, assuming normalization keeps these strings: raw path "root/docs" with
     * root "root/" gives "root/docs/", the prefix is stripped to "docs/", and this becomes
     * "/docs/" and finally "/docs".
     */
    private String getRelativeFolderPath(TFile parent) {
        String relativePath = null;
        String rawPath = parent.toPATH();
        LogHelper.d(TAG, "Raw Path:" + rawPath);
        // The cast requires setS3Conf to have received an AndroidS3Conf.
        AndroidS3Conf conf = (AndroidS3Conf) getS3Conf();
        Object ext = parent.getExt();
        // The ext of a TFile holds the alias name that listFiles and searchFiles attach, which
        // tells the method which configuration's roots apply.
        if (ext != null) {
            if (ext instanceof String) {
                String currentAlias = conf.getCurrentAlias();
                // a file of another alias uses that alias' configuration
                if (!((String) ext).equals(currentAlias)) {
                    conf = new AndroidS3Conf();
                    // The configuration of another alias is reloaded from the "landanix"
                    // preferences on every call. This needs a context, so setContext must have run
                    // first.
                    SharedPreferences sharedPrefs = getContext().getSharedPreferences("landanix", Context.MODE_PRIVATE);
                    conf.load(sharedPrefs, (String) ext);
                }
            }
        }

        if (parent instanceof LocalTFile) {
            // A "/" is appended before the prefix test so that the root folder itself, given
            // without a trailing separator, can still match a root path that ends with one.
            String currentPath = Conf.normalizeLocalPath(rawPath + "/");
            String localRootPath = localFS.convertAbsolutePathToTFile(conf.getSyncLocalDirectory()).toPATH();
            // A path outside the root leaves relativePath null here.
            if (currentPath.startsWith(localRootPath)) {
                relativePath = currentPath.substring(localRootPath.length(), currentPath.length());
            }
            LogHelper.d(TAG, "[Local] Relative path: " + relativePath);

        } else {
            String currentPath = Conf.normalizeRemotePath(rawPath + "/");
            String remoteRootPath = Conf.normalizeRemotePath(conf.getSyncRemoteDirectory());
            if (currentPath.startsWith(remoteRootPath)) {
                relativePath = currentPath.substring(remoteRootPath.length(), currentPath.length());
            }
            LogHelper.d(TAG, "[Remote] Relative path: " + relativePath);
        }

        // The root folder ends up as the empty string: "" becomes "/" and the trailing slash is
        // then removed.
        relativePath = Conf.normalizeRemotePath("/" + relativePath);
        if (relativePath.endsWith("/")) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        return relativePath;
    }


    /**
     * Builds the merged listing for one folder: it finds the matching local and remote mirror
     * folders, lets the sync compute both file lists, merges them, and then decorates each entry.
     */
    protected List<TFile> listFiles(TFile parent, boolean throwException) throws Exception {
        String localDirectory = null;
        String remoteDirectory = null;

        // Both roots are read from the current alias's configuration, unlike
        // getRelativeFolderPath, which may load another alias's configuration.
        remoteDirectory = Conf.normalizeRemotePath(((AndroidS3Conf) getS3Conf()).getSyncRemoteDirectory());
        localDirectory = ((AndroidS3Conf) getS3Conf()).getSyncLocalDirectory();

        String currentRelativePath = getRelativeFolderPath(parent);

        if (currentRelativePath != null) {
            TFile rootDir = localFS.convertAbsolutePathToTFile(localDirectory);
            String currentMirrorPath = currentRelativePath;

            // mkDirs creates the local mirror path under the local root, so opening a remote
            // folder also creates the matching local directory chain.
            mirrorLocalFolder = (LocalTFile) LocalTFileSystem.mkDirs(ctx, rootDir, currentMirrorPath);

            //Append alias as extension
            mirrorLocalFolder.setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());

            // The remote mirror folder is remote root plus relative path, and it copies the
            // parent's name, timestamp, size and type.
            currentMirrorPath = Conf.normalizeRemotePath(remoteDirectory + currentRelativePath);
            mirrorRemoteFolder = new S3RemoteTFile(currentMirrorPath, parent.getName(), parent.getLastModified(), parent.getSize(), parent.getType());
            //Append alias as extension
            mirrorRemoteFolder.setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
        }
        LogHelper.d(TAG, "Local Directory:" + this.mirrorLocalFolder.getAbsolutePath());
        LogHelper.d(TAG, "Remote Directory:" + this.mirrorRemoteFolder.getAbsolutePath());

        // These sync flags are the same ones searchFiles sets; keep the two in step so that
        // listing and searching compare files the same way.
        Sync sync = new SyncImpl(localFS, this.mirrorLocalFolder, remoteFS, this.mirrorRemoteFolder, syncType);
        ((SyncImpl) sync).setDeleteDiscrepancies(true);
        ((SyncImpl) sync).setIncludeDirectories(false);
        ((SyncImpl) sync).setSyncCriteria(syncCriteria);
        ((SyncImpl) sync).setKeepFiles(true);
        ((SyncImpl) sync).setKeepFolders(true);
        ((SyncImpl) sync).setSkipRemoteFailure(true);
        ((SyncImpl) sync).setContext(this.getContext());
        ((SyncImpl) sync).setName(TAG);
        DiffReport report = new DiffReport();
        report.setName(sync.getName());

        MirrorStatus mirrorStatus = sync.processMirrorStatus();
        ArrayList<TFile> unionFiles = new ArrayList<TFile>();

        List<TFile> remoteFiles = mirrorStatus.getRemoteFiles();
        List<TFile> localFiles = mirrorStatus.getLocalFiles();
        // Remote entries go in first, so when a file exists on both sides the remote entry is the
        // one shown.
        unionFiles.addAll(remoteFiles);

        // The merge compares every local file with every remote file. Example: 3 local and 2
        // remote files with one name in common give a union of 4.
        RelativeFilenameComparator comparator = new RelativeFilenameComparator(this.mirrorLocalFolder, this.mirrorRemoteFolder);
        //Add those local files that do not appear in the remote set
        for (TFile localFile : localFiles) {
            boolean addToUnionList = true;
            for (TFile remoteFile : remoteFiles) {
                if (comparator.compare(localFile, remoteFile) == 0) {
                    addToUnionList = false;
                    break;
                }
            }
            if (!addToUnionList) {
                continue;
            }

            unionFiles.add(localFile);
        }

        // Each entry is tagged with the current alias so that later calls to asMirrorLocalTFile
        // and getRelativeFolderPath pick this configuration and skip the preferences reload.
        for (TFile unionFile : unionFiles) {
            if (unionFile instanceof LocalTFile) {
                ((LocalTFile) unionFile).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
            } else if (unionFile instanceof S3RemoteTFile) {
                ((S3RemoteTFile) unionFile).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
            }

            // The mime type is guessed from the file name and the icon from that mime type;
            // folders instead go through the custom icon lookup below.
            if (unionFile.getType() == TFile.FILE) {
                //Files get the icon of their mime type
                if (unionFile instanceof LocalTFile) {

                    ((LocalTFile) unionFile).setMimeType(mimeTypes.getContentTypeFor(unionFile.getName()));
                    ((LocalTFile) unionFile).setIcon(mimeTypes.getIconFor(unionFile.getMimeType()));
                } else if (unionFile instanceof S3RemoteTFile) {
                    ((S3RemoteTFile) unionFile).setMimeType(mimeTypes.getContentTypeFor(unionFile.getName()));
                    ((S3RemoteTFile) unionFile).setIcon(mimeTypes.getIconFor(unionFile.getMimeType()));
                }
            } else if (unionFile.getType() == TFile.FOLDER) {
                List<TFile> iconFiles = null;
                //Directories may carry a custom folder icon
                if (s3Conf != null) {
                    // Custom folder icons are looked up only when SyncCustomIconsOverall equals
                    // "true", ignoring case.
                    if ((((AndroidS3Conf) s3Conf).getSyncCustomIconsOverall() != null) && (((AndroidS3Conf) s3Conf).getSyncCustomIconsOverall().equalsIgnoreCase("true"))) {
                        LocalTFile lFile = this.asMirrorLocalTFile(unionFile);
                        // The icon name regex is passed as the typePattern argument, with a null
                        // pattern and no deep search, into the folder's local mirror, so only icon
                        // files stored directly in that folder can match.
                        iconFiles = this.localFS.searchFiles(lFile, null, "^(.folder.png|.folder.jpg|.folder.jpeg|.folder.jpe|.folder.gif|.notext.folder.png|.notext.folder.jpg|.notext.folder.jpeg|.notext.folder.jpe|.notext.folder.gif)$", false, null, null, null);
                    }
                }
                if (iconFiles != null) {
                    // Only the first match is used, in whatever order the local search returns
                    // them.
                    if (iconFiles.size() >= 1) {
                        InputStream iconFile = this.localFS.getInputStream(iconFiles.get(0));
                        Bitmap bitmap;
                        // The stream is closed in the finally block even if decoding throws; a
                        // null bitmap from an undecodable file leaves the folder's icon unchanged.
                        try {
                            bitmap = BitmapFactory.decodeStream(iconFile);
                        } finally {
                            if (iconFile != null) {
                                iconFile.close();
                            }
                        }
                        if (bitmap != null) {
                            if (unionFile instanceof LocalTFile) {
                                ((LocalTFile) unionFile).setIconBitmap(bitmap);
                            } else {
                                ((S3RemoteTFile) unionFile).setIconBitmap(bitmap);
                            }
                        }
                        //Hide the alternate folder name whenever the "notext.folder" is selected as icon
                        if (iconFiles.get(0).getName().indexOf("notext") != -1) {
                            if (unionFile instanceof LocalTFile) {
                                ((LocalTFile) unionFile).setAlternateName("");
                                ((LocalTFile) unionFile).setAlternateLastModified(-1);
                                ((LocalTFile) unionFile).setAlternateSize(-1);
                            } else {
                                ((S3RemoteTFile) unionFile).setAlternateName("");
                                ((S3RemoteTFile) unionFile).setAlternateLastModified(-1);
                                ((S3RemoteTFile) unionFile).setAlternateSize(-1);
                            }
                        }
                    }
                }
            }
        }

        // In "online" connect mode every entry is marked SYNC_NONE. This reads s3Conf directly, so
        // a configuration must be set.
        if ("online".equals(((AndroidS3Conf) s3Conf).getSyncConnectMode())) {
            for (TFile file : unionFiles) {
                file.setSyncType(TFile.SYNC_NONE);
            }
        }

        // A TFile registered with FileChooserHelper under this class name receives the unified
        // status of the first listed entry with the same absolute path.
        TFile optionalTFile = FileChooserHelper.getInstance().getOptionalTFile(this.getClass().getName());
        if (optionalTFile != null) {
            for (TFile file : unionFiles) {
                if (file.getAbsolutePath().equals(optionalTFile.getAbsolutePath())) {
                    optionalTFile.setUnifiedStatus(file.getUnifiedStatus());

                    break;
                }
            }
        }

        return unionFiles;
    }

    /**
     * Maps any TFile to its counterpart under the local sync root of the TFile's alias, matched by
     * relative path. An empty relative path returns the root itself. Otherwise findFile resolves
     * it, so the result can be null when no local copy exists; rename checks for this case.
     */
    public LocalTFile asMirrorLocalTFile(TFile tFile) {
        TFile rootDir = null;

        AndroidS3Conf conf = (AndroidS3Conf) s3Conf;
        Object ext = tFile.getExt();
        if (ext != null) {
            if (ext instanceof String) {
                String currentAlias = conf.getCurrentAlias();
                // a file of another alias uses that alias' configuration
                if (!((String) ext).equals(currentAlias)) {
                    conf = new AndroidS3Conf();
                    SharedPreferences sharedPrefs = getContext().getSharedPreferences("landanix", Context.MODE_PRIVATE);
                    conf.load(sharedPrefs, (String) ext);
                }
            }
        }

        rootDir = localFS.convertAbsolutePathToTFile(conf.getSyncLocalDirectory());
        // Example: a remote file at relative path "/docs/a.txt" resolves to findFile(localRoot,
        // "/docs/a.txt").
        String relativePath = Conf.normalizeLocalPath(getRelativePath(tFile));
        if (relativePath != null) {
            if (relativePath.length() > 0) {
                rootDir = localFS.findFile(rootDir, relativePath);
            }
        }
        return (LocalTFile) rootDir;
    }


    public TFile findFile(TFile basePath, String getPath) {
        return localFS.findFile(basePath, getPath);
    }

    /**
     * Supports three targets: "search_all" merges the local and remote hits through a sync, while
     * "search_device" and "search_remote" search one side only. A null target means "search_all",
     * and an unknown target returns null.
     */
    public List<TFile> searchFiles(TFile parent, String pattern, String typePattern, boolean deepSearch, String dateRangeEarliest, List dateRangeLatest, String searchTarget) {
        //"search_all" "search_device" "search_remote"
        if (searchTarget == null) {
            searchTarget = "search_all";
        }

        List<TFile> results = null;

        if (searchTarget.equalsIgnoreCase("search_all")) {
            // A "search_all" search overwrites the mirror pair that listFiles set, which changes
            // the folder that a later mkDir writes into.
            this.mirrorLocalFolder = this.asMirrorLocalTFile(parent);
            if (parent instanceof S3RemoteTFile) {
                this.mirrorRemoteFolder = (S3RemoteTFile) parent;
            }

            List<TFile> unionResults = new ArrayList<TFile>();
            List<TFile> localResults = null;
            List<TFile> remoteResults = null;

            try {
                // The remote side is searched only when Conf.isAppOnline reports online; a failure
                // is logged and treated as no remote hits, so the local hits are still returned.
                if (Conf.isAppOnline((AndroidS3Conf) s3Conf, ctx)) {
                    remoteResults = this.remoteFS.searchFiles(parent, pattern, typePattern, deepSearch, dateRangeEarliest, dateRangeLatest, null);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }

            if (remoteResults == null) {
                remoteResults = new ArrayList<TFile>();
            }
            localResults = this.localFS.searchFiles(this.mirrorLocalFolder, pattern, typePattern, deepSearch, dateRangeEarliest, dateRangeLatest, null);

            if (localResults == null) {
                localResults = new ArrayList<TFile>();
            }

            // The raw hit lists are passed to the sync as its forced local and remote files, and
            // the merge below uses the lists that processMirrorStatus returns.
            Sync sync = new SyncImpl(localFS, this.mirrorLocalFolder, remoteFS, parent, syncType);
            ((SyncImpl) sync).setDeleteDiscrepancies(true);
            ((SyncImpl) sync).setIncludeDirectories(false);
            ((SyncImpl) sync).setSyncCriteria(syncCriteria);
            ((SyncImpl) sync).setKeepFiles(true);
            ((SyncImpl) sync).setKeepFolders(true);
            ((SyncImpl) sync).setSkipRemoteFailure(true);
            ((SyncImpl) sync).setContext(this.getContext());
            ((SyncImpl) sync).setName(TAG);
            ((SyncImpl) sync).setForcedLocalFiles(localResults);
            ((SyncImpl) sync).setForcedRemoteFiles(remoteResults);
            DiffReport report = new DiffReport();
            report.setName(sync.getName());

            // A failure anywhere in this block is logged, and whatever unionResults holds at that
            // point is returned.
            try {
                MirrorStatus mirrorStatus = sync.processMirrorStatus();

                remoteResults = mirrorStatus.getRemoteFiles();
                localResults = mirrorStatus.getLocalFiles();

                unionResults.addAll(remoteResults);

                // The comparator takes the searched parent as its remote base, while listFiles
                // uses mirrorRemoteFolder.
                RelativeFilenameComparator comparator = new RelativeFilenameComparator(this.asMirrorLocalTFile(parent), parent);
                //Add those local files that do not appear in the remote set
                for (TFile localFile : localResults) {
                    boolean addToUnionList = true;
                    for (TFile remoteFile : remoteResults) {
                        if (comparator.compare(localFile, remoteFile) == 0) {
                            addToUnionList = false;
                            break;
                        }
                    }
                    if (!addToUnionList) {
                        continue;
                    }

                    unionResults.add(localFile);
                }

                // Search results get the alias tag and mime icons but no custom folder icons.
                for (TFile unionFile : unionResults) {
                    if (unionFile instanceof LocalTFile) {
                        ((LocalTFile) unionFile).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
                    } else if (unionFile instanceof S3RemoteTFile) {
                        ((S3RemoteTFile) unionFile).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
                    }

                    if (unionFile.getType() == TFile.FILE) {
                        //Files get the icon of their mime type
                        if (unionFile instanceof LocalTFile) {

                            ((LocalTFile) unionFile).setMimeType(mimeTypes.getContentTypeFor(unionFile.getName()));
                            ((LocalTFile) unionFile).setIcon(mimeTypes.getIconFor(unionFile.getMimeType()));
                        } else if (unionFile instanceof S3RemoteTFile) {
                            ((S3RemoteTFile) unionFile).setMimeType(mimeTypes.getContentTypeFor(unionFile.getName()));
                            ((S3RemoteTFile) unionFile).setIcon(mimeTypes.getIconFor(unionFile.getMimeType()));
                        }
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            results = unionResults;
        } else if (searchTarget.equalsIgnoreCase("search_device")) {
            // A device-only search runs in the local mirror of the parent, not in the parent
            // itself.
            results = this.localFS.searchFiles(this.asMirrorLocalTFile(parent), pattern, typePattern, deepSearch, dateRangeEarliest, dateRangeLatest, null);
        } else if (searchTarget.equalsIgnoreCase("search_remote")) {
            results = this.remoteFS.searchFiles(parent, pattern, typePattern, deepSearch, dateRangeEarliest, dateRangeLatest, null);
        }

        // Null results, from an unknown target or a failed search, skip the online-mode marking
        // and are returned as null.
        if (results != null && "online".equals(((AndroidS3Conf) s3Conf).getSyncConnectMode())) {
            for (TFile file : results) {
                file.setSyncType(TFile.SYNC_NONE);
            }
        }

        return results;
    }

    /**
     * Both cancels share one try block, so an exception from the remote cancel skips the local
     * cancel.
     */
    public void cancelSearch() {
        try {
            remoteFS.cancelSearch();
            localFS.cancelSearch();
        } catch (Exception ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
        }
    }

    public TFile getHomeDirectory() {
        return remoteFS.getHomeDirectory();
    }

    public TFile getDefaultDirectory() {
        return remoteFS.getDefaultDirectory();
    }

    public String getSystemDisplayName(TFile f) {
        return remoteFS.getSystemDisplayName(f);
    }

    public String getSystemTypeDescription(TFile f) {
        return remoteFS.getSystemTypeDescription(f);
    }

    /**
     * The local icon takes priority; the remote one is asked only when the local one is null.
     */
    public Bitmap getCustomIcon(TFile f) {
        Bitmap bitmap = localFS.getCustomIcon(f);
        if (bitmap == null) {
            bitmap = remoteFS.getCustomIcon(f);
        }
        return bitmap;
    }

    /**
     * -1 from the local side means no local icon, so the remote side decides.
     */
    public int getSystemIcon(TFile f) {
        int iconId = localFS.getSystemIcon(f);
        if (iconId == -1) {
            iconId = remoteFS.getSystemIcon(f);
        }
        return iconId;
    }

    /**
     * The TFile goes to the local system as it is, without being mapped to its mirror, so callers
     * must pass a local file.
     */
    public InputStream getInputStream(TFile tFile) throws FileNotFoundException {
        return localFS.getInputStream(tFile);
    }

    public OutputStream getOutputStream(TFile tFile, String mode) throws FileNotFoundException {
        return localFS.getOutputStream(tFile, mode);
    }

    public TFile createEmptyFile(TFile tFile, String callerId) throws FileNotFoundException {
        return localFS.createEmptyFile(tFile, callerId);
    }

    /**
     * Any TFile that is neither local nor S3 yields null; the three methods below follow the same
     * dispatch and return null or false.
     */
    public TFile getParent(TFile f) {
        TFile result = null;
        if (f instanceof LocalTFile) {
            result = localFS.getParent(f);
        } else if (f instanceof S3RemoteTFile) {
            result = remoteFS.getParent(f);
        }

        return result;
    }

    public TFile getUpDirectory(TFile f) {
        TFile result = null;
        if (f instanceof LocalTFile) {
            result = localFS.getUpDirectory(f);
        } else if (f instanceof S3RemoteTFile) {
            result = remoteFS.getUpDirectory(f);
        }

        return result;
    }

    public boolean isTopDirectory(TFile f) {
        boolean result = false;
        if (f instanceof LocalTFile) {
            result = localFS.isTopDirectory(f);
        } else if (f instanceof S3RemoteTFile) {
            result = remoteFS.isTopDirectory(f);
        }

        return result;
    }

    public String filterTopDirectory(TFile path) {
        String result = null;
        if (path instanceof LocalTFile) {
            result = localFS.filterTopDirectory(path);
        } else if (path instanceof S3RemoteTFile) {
            result = remoteFS.filterTopDirectory(path);
        }
        return result;
    }

    /**
     * Remote creation is attempted when the configuration check passes, and its result is ignored.
     * The return value reflects only the local folder named f.getName() being created under
     * mirrorLocalFolder.
     */
    public boolean mkDir(TFile f) {
        boolean bResult = false;

        if (s3Conf != null) {
            // The check passes when extid equals the literal "o1.p2", ignoring case, or when the
            // security-manage status is "true"; rename, copy and delete use the same check.
            if ((((AndroidS3Conf) s3Conf).getExtid().equalsIgnoreCase("o1.p2") || "true".equalsIgnoreCase(((AndroidS3Conf) s3Conf).getSecurityManageStatus()))) {
                remoteFS.mkDir(f);
            }
        }

        TFile newLocalFolder = LocalTFileSystem.mkDirs(ctx, this.mirrorLocalFolder, f.getName());
        bResult = (newLocalFolder != null);
        return bResult;
    }

    /**
     * For an S3 source that passes the check, the remote rename runs first and a failure returns
     * false at once. The target then becomes the rebuilt S3 file, and the local mirror is renamed
     * to match.
     */
    public boolean rename(TFile fromFile, TFile toFile) {
        boolean bResult = false;
        boolean remoteResult = false;

        if (s3Conf != null && (((AndroidS3Conf) s3Conf).getExtid().equalsIgnoreCase("o1.p2") || "true".equalsIgnoreCase(((AndroidS3Conf) s3Conf).getSecurityManageStatus()))
                && fromFile instanceof S3RemoteTFile) {
            TFile copyTo = new S3RemoteTFile(toFile.getAbsolutePath(), toFile.getName(), toFile.getLastModified(), toFile.getSize(), toFile.getType());
            remoteResult = remoteFS.rename(fromFile, copyTo);
            if (!remoteResult) {
                return false;
            }
            toFile = copyTo;
        }

        if (fromFile instanceof S3RemoteTFile && toFile instanceof S3RemoteTFile) {
            TFile aLocalTo = this.asMirrorLocalTFile(toFile);
            // When the mirror target does not exist yet, a LocalTFile is built from the local root
            // plus the relative path, normalized, and carries the target's metadata.
            if (aLocalTo == null) {
                String exact = ((AndroidS3Conf) s3Conf).getSyncLocalDirectory() + "/" + this.getRelativePath(toFile);
                exact = Conf.normalizeLocalPath(exact);
                aLocalTo = new LocalTFile(exact, toFile.getName(), toFile.getLastModified(), toFile.getSize(), toFile.getType(), toFile.getIcon(), toFile.isExternalForm(), toFile.getMimeType());
            }
            bResult = localFS.rename(this.asMirrorLocalTFile(fromFile), aLocalTo);
        } else if (fromFile instanceof LocalTFile && toFile instanceof LocalTFile) {
            // The target is wrapped as an S3 file so that asMirrorLocalTFile resolves it through
            // remote path normalization; the source is used as it is.
            TFile rTo = new S3RemoteTFile(toFile.getAbsolutePath(), toFile.getName(), toFile.getLastModified(), toFile.getSize(), toFile.getType());
            bResult = localFS.rename(fromFile, this.asMirrorLocalTFile(rTo));
        } else if (fromFile instanceof S3RemoteTFile && toFile instanceof LocalTFile) {
            TFile rTo = new S3RemoteTFile(toFile.getAbsolutePath(), toFile.getName(), toFile.getLastModified(), toFile.getSize(), toFile.getType());
            bResult = localFS.rename(this.asMirrorLocalTFile(fromFile), this.asMirrorLocalTFile(rTo));
        } else {
            bResult = localFS.rename(this.asMirrorLocalTFile(fromFile), this.asMirrorLocalTFile(toFile));
        }
        // A non-short-circuit OR, so once the remote step has succeeded the result is true even if
        // the local mirror step fails.
        return bResult | remoteResult;
    }


    /**
     * Follows the same remote-first order as rename, but a local-to-local copy uses both files as
     * they are, without mirror mapping.
     */
    public boolean copy(TFile fromFile, TFile toFile) {
        boolean bResult = false;
        boolean remoteResult = false;

        if (s3Conf != null && (((AndroidS3Conf) s3Conf).getExtid().equalsIgnoreCase("o1.p2") || "true".equalsIgnoreCase(((AndroidS3Conf) s3Conf).getSecurityManageStatus()))
                && fromFile instanceof S3RemoteTFile) {
            TFile copyTo = new S3RemoteTFile(toFile.getAbsolutePath(), toFile.getName(), toFile.getLastModified(), toFile.getSize(), toFile.getType());
            remoteResult = remoteFS.copy(fromFile, copyTo);
            if (!remoteResult) {
                return false;
            }
            toFile = copyTo;
        }

        if (fromFile instanceof S3RemoteTFile && toFile instanceof S3RemoteTFile) {
            bResult = localFS.copy(this.asMirrorLocalTFile(fromFile), this.asMirrorLocalTFile(toFile));
        } else if (fromFile instanceof LocalTFile && toFile instanceof LocalTFile) {
            bResult = localFS.copy(fromFile, toFile);
        } else if (fromFile instanceof S3RemoteTFile && toFile instanceof LocalTFile) {
            TFile rTo = new S3RemoteTFile(toFile.getAbsolutePath(), toFile.getName(), toFile.getLastModified(), toFile.getSize(), toFile.getType());
            bResult = localFS.copy(this.asMirrorLocalTFile(fromFile), this.asMirrorLocalTFile(rTo));
        } else {
            bResult = localFS.copy(this.asMirrorLocalTFile(fromFile), this.asMirrorLocalTFile(toFile));
        }
        return bResult | remoteResult;
    }

    public boolean delete(TFile resource, boolean onlySelected, int flags) {
        boolean bResult = false;
        /*
         * A regular delete also deletes the remote copy
         **/
        if (s3Conf != null && (((AndroidS3Conf) s3Conf).getExtid().equalsIgnoreCase("o1.p2") || "true".equalsIgnoreCase(((AndroidS3Conf) s3Conf).getSecurityManageStatus()))) {
            // The remote copy is deleted only by a regular delete, and its result is ignored. The
            // returned value reflects only the local mirror delete.
            if (flags == TFile.DELETE_REGULAR) {
                remoteFS.delete(resource, onlySelected, flags);
            }
        }

        // The local mirror counterpart is deleted with the same flags on every call, whether or
        // not the remote delete ran.
        bResult = localFS.delete(this.asMirrorLocalTFile(resource), onlySelected, flags);
        return bResult;
    }

    /**
     * Permissions change only on the local mirror copy.
     */
    public boolean chmod(TFile f, Object mode) {
        boolean bResult = false;
        bResult = localFS.chmod(this.asMirrorLocalTFile(f), mode);
        return bResult;
    }

    /**
     * custom and ext pass the TFile unmapped to the local system.
     */
    public Object custom(TFile f, String customData) {
        return localFS.custom(f, customData);
    }

    public Object ext(TFile f) {
        return localFS.ext(f);
    }

    /**
     * Sharing and sync exclusion are handled by the remote side only.
     */
    public Object share(List<TFile> permittedUsers, Object args) {
        return remoteFS.share(permittedUsers, args);
    }

    public Object unshare(List<TFile> permittedUsers, Object args) {
        return remoteFS.unshare(permittedUsers, args);
    }

    public Object toggleExcludeSync(List<TFile> fileList) {
        return remoteFS.toggleExcludeSync(fileList);
    }

    public CustomFileNameMap getMimeTypes() {
        return this.mimeTypes;
    }

    /**
     * Only the remote side is aborted or disconnected; local work continues.
     */
    public boolean abort() {
        return remoteFS.abort();
    }

    public boolean disconnect() {
        return remoteFS.disconnect();
    }

    public Map<String, String> getOptions() {
        return remoteFS.getOptions();
    }

    /**
     * Listeners are registered only on the remote file system, so they get only its events.
     */
    public void addListener(TFileSystemListener l) {
        remoteFS.addListener(l);
    }

    public void removeListener(TFileSystemListener l) {
        remoteFS.removeListener(l);
    }

    /**
     * Path conversions use the remote system, so the TFiles they produce are remote ones.
     */
    public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> selectedFiles) {
        return remoteFS.convertTFileListToAbsolutePathList(selectedFiles);
    }

    public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> fileList) {
        return remoteFS.convertAbsolutePathListToTFile(fileList);
    }

    public TFile convertAbsolutePathToTFile(String urlSource) {
        return remoteFS.convertAbsolutePathToTFile(urlSource);
    }

    /**
     * Returns false for method codes 0 to 5, 7, 10, 11, 15 and 16, and true for every other value,
     * including 6, 8, 9 and 12 to 14.
     */
    public boolean isSupported(int method) {
        boolean result = true;
        switch (method) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7: {
                result = false;
                break;
            }

            case 10:
            case 11:
            case 15:
            case 16: {
                result = false;
                break;
            }
        }
        return result;
    }
}
