/*
 * Queues tracking events for upload through an AndroidS3Conf. While the app is offline it keeps
 * them as JSON files in an events cache folder, and once it is online it merges that backlog into
 * the next send. fireTrackEvent wraps one event and hands it to sendTrackEvents, which does the
 * online check, the caching and the upload on a new background thread. flushTrackEventsFromCache
 * sends only the backlog. buildTrackEvent turns a TFile into an event carrying its remote path,
 * size and modification time, and returns null when no user id is found.
 */
package landanix.core.bnd.client.s3design;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class TrackEventDispatcher {
    private final static String TAG = TrackEventDispatcher.class.getName();

    /**
     * synchronized covers only building the list and starting the thread; the send itself runs
     * later without the lock. A null event is ignored.
     */
    public static synchronized void fireTrackEvent(TrackEvent event, final AndroidS3Conf conf, Context context) {
        if (event != null) {
            final List<TrackEvent> events = new ArrayList<TrackEvent>();
            events.add(event);
            sendTrackEvents(events, conf, context);
        }
    }

    /**
     * Sets AppContext to "off" on every pending event before writing, so events read back from the
     * cache carry that marker. This changes the caller's event objects. Any failure is logged and
     * that batch is not stored.
     */
    private static void cacheEvents(final List<TrackEvent> pendingEvents) {
        if (pendingEvents != null && pendingEvents.size() > 0) {
            try {
                for (TrackEvent event : pendingEvents) {
                    event.setAppContext("off"); //off-line
                }
                String json = TrackEvent.toJSON(pendingEvents);

                if (json != null && json.length() > 0) {
                    // The millisecond time makes the name sort by creation time for uncacheEvents,
                    // and nanoTime keeps two writes in the same millisecond from sharing a name.
                    String fileName = "events-" + System.currentTimeMillis() + "-" + System.nanoTime() + ".json";
                    File cacheFolder = Conf.getEventsCacheFolder();
                    Conf.dumpToFile(new ByteArrayInputStream(json.getBytes("UTF-8")), new File(cacheFolder, fileName).getAbsolutePath());
                }
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Collects the events from every cache file in file-name order. listFiles returns null for a
     * missing folder, which gives an empty list. A file that cannot be read or parsed is logged
     * and skipped, leaving its events out of the result.
     */
    private static List<TrackEvent> uncacheEvents() {
        List<TrackEvent> eventsInCache = new ArrayList<TrackEvent>();

        File folder = Conf.getEventsCacheFolder();
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    String json = Conf.fileToStream(file.getAbsolutePath()).toString("UTF-8");
                    List<TrackEvent> events = TrackEvent.fromJSON(json);
                    eventsInCache.addAll(events);
                } catch (Exception e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        }
        return eventsInCache;
    }

    /**
     * Nothing happens when conf is null or there are no events. The thread copies the list, so
     * later changes the caller makes to it do not reach this send.
     */
    private static void sendTrackEvents(final List<TrackEvent> events, final AndroidS3Conf conf, final Context context) {
        if (conf != null && events != null && events.size() > 0) {
            Thread thread = new Thread() {
                public void run() {
                    final List<TrackEvent> pendingEvents = new ArrayList<TrackEvent>(events);
                    // When offline, the new events go straight to a cache file. When online, the
                    // cached backlog is appended after the new events and both are sent in one
                    // call.
                    if (!Conf.isAppOnline(conf, context)) {
                        TrackEventDispatcher.cacheEvents(pendingEvents);
                    } else {
                        List<TrackEvent> eventsInCache = uncacheEvents();
                        if (eventsInCache != null && eventsInCache.size() > 0) {
                            pendingEvents.addAll(eventsInCache);
                            // The cache is cleared before sending, so if the send fails these
                            // events are written back to the cache.
                            Conf.cleanEventsCacheFolder();
                        }
                        // After a failed send, cacheEvents receives only the events that were read
                        // from the cache. When the cache was empty that list is empty and nothing
                        // is written.
                        if (!conf.sendTrackEvents("NEMRA", pendingEvents, context, null)) {
                            TrackEventDispatcher.cacheEvents(eventsInCache);
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Checks connectivity on the calling thread and sends the backlog on a new one. The cache is
     * cleaned only after the send reports success, so after a failure the files stay for a later
     * flush.
     */
    public static void flushTrackEventsFromCache(final AndroidS3Conf conf, final Context context) {
        if (conf != null) {
            if (Conf.isAppOnline(conf, context)) {
                Thread thread = new Thread() {
                    public void run() {
                        List<TrackEvent> eventsInCache = uncacheEvents();
                        if (eventsInCache != null && eventsInCache.size() > 0) {
                            if (conf.sendTrackEvents("NEMRA", eventsInCache, context, null)) {
                                Conf.cleanEventsCacheFolder();
                            }
                        }
                    }
                };
                thread.start();
            }
        }
    }

        /**
         * Reads the app id from the file's ext value, loads that app's AndroidS3Conf from the
         * "landanix" shared preferences, and uses its extid as the user id. A null file, an empty
         * app id or an empty user id returns null.
         */
        public static synchronized TrackEvent buildTrackEvent(TFile file, String trackAction, String trackContext, Context context) {
        TrackEvent event = null;
        if (file != null) {
            String appid = (String)file.getExt();
            if (appid != null && appid.length() > 0) {
                AndroidS3Conf conf = new AndroidS3Conf();
                conf.load(context.getSharedPreferences("landanix", Context.MODE_PRIVATE), appid);
                String uid = conf.getExtid();
                if (uid != null && uid.length() > 0) {
                    event = new TrackEvent();

                    event.setTrackDateTime(new Date());

                    event.setTrackAction(trackAction);
                    event.setTrackContext(trackContext);
                    event.setUid(uid);

                    // Attribute1 stays "" when the file has no absolute path. Otherwise it is the
                    // bucket plus the file's path, passed through normalizeRemotePath.
                    String filePath = "";
                    if (file.getAbsolutePath() != null) {
                        String fullPath = file.toPATH();
                        // Local files are mapped onto the remote tree by stripping the local root
                        // and putting the sync remote directory in front. For example, local
                        // directory /sdcard/Sync, remote directory Backup and path
                        // /sdcard/Sync/a.jpg give Backup//a.jpg before the bucket is added.
                        if (file instanceof LocalTFile) {
                            String prefix = null;
                            // With a document file, only the last segment of the local relative
                            // directory is used as the prefix, so a/b/Docs becomes Docs.
                            if (((LocalTFile)file).getDocumentFile() != null) {
                                prefix = conf.getLocalRelativeDirectory();
                                int i = prefix.lastIndexOf("/");
                                if (i >= 0) {
                                    prefix = prefix.substring(i + 1);
                                }
                            } else {
                                prefix = conf.getSyncLocalDirectory();
                            }
                            if (fullPath.startsWith(prefix)) {
                                fullPath = fullPath.substring(prefix.length());
                            }
                            fullPath = conf.getSyncRemoteDirectory() + "/" + fullPath;
                        }
                        filePath = Conf.normalizeRemotePath(conf.getBucket() + "/" + fullPath);
                    }
                    event.setAttribute1(filePath);
                    // The size is recorded when it is zero or more, and the last-modified time
                    // only when it is positive. A negative size or a zero time leaves Attribute2
                    // or Attribute3 empty.
                    if (file.getSize() >= 0) {
                        event.setAttribute2(String.valueOf(file.getSize()));
                    }
                    if (file.getLastModified() > 0) {
                        event.setAttribute3(TrackEvent.format(new Date(file.getLastModified())));
                    }
                }
            }
        }
        return event;
    }
}
