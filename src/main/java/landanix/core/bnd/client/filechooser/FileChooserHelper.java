/*
 * Process-wide singleton that keeps file chooser state per tag string and builds TFileSystem
 * instances by class name. Screens store and read their current folder, selection, optional file,
 * back stack, last transfer class and clipboard under their own tag, and the reset methods clear
 * groups of these maps. getFileSystem resolves a class name either through the shared Conf or
 * through a no-argument constructor. It then attaches the context and, on the main thread, a
 * Handler. activityStack collects activities so that resetActivites can finish them all at once.
 */
package landanix.core.bnd.client.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * App logic for file chooser GUI activity
 * 
 */
public class FileChooserHelper
{
  private static final String TAG;

  static
  {
    TAG = FileChooserHelper.class.getName();
  }

  /**
   * FILESYSTEMIMPL is the Intent extra read as the file system class name in getFileSystem(Intent,
   * Context).
   */
  public static final String FILESYSTEMIMPL          = "filesystemimpl";
  public static final String FILESYSTEMIMPL_SRC      = "filesystemimplsrc";
  public static final String FILESYSTEMIMPL_TARGET   = "filesystemimpltarget";

  /**
   * Intent extra holding a HashMap of options that is handed on to the file system being built.
   */
  public static final String FILESYSTEMPROPERTIES = "filesystemimpl.properties"; 

  public static final String TRANSFERCONTROLLERIMPL = "transfercontrollerimpl";

  /**
   * Aliases of Conf constants; FILESYSTEMIMPL_UNIFIED is the name matched against the loaded class
   * in getFileSystem.
   */
  public final static String FILESYSTEMIMPL_LOCAL                = Conf.LOCALFILESYSTEM;
  public final static String FILESYSTEMIMPL_REMOTE               = Conf.REMOTEFILESYSTEM;
  public final static String FILESYSTEMIMPL_UNIFIED              = Conf.UNIFIEDFILESYSTEM;
  public final static String TRANSFERCONTROLLERIMPL_UPLOAD       = Conf.UPLOADTRANSFERCONTROLLER;
  public final static String TRANSFERCONTROLLERIMPL_DOWNLOAD     = Conf.DOWNLOADTRANSFERCONTROLLER;

  // *** singleton instance:
  private static FileChooserHelper instance                      = null;

  // *** local:
  private Conf                     conf                          = null;

  // *** file abstractions:
  private HashMap<String, TFile>   optionalTFile                 = null;            // selected
                                                                                    // for
                                                                                    // later,
                                                                                    // on demand
  private HashMap<String, TFile>   currentFolder                 = null;

  /**
   * Per-tag multi-selection; setSelectedFiles stores the caller's list reference, so later changes
   * to that list show up here.
   */
  private HashMap<String, List<TFile>>   selectedFiles                 = null;
  
  // *** file transfer:
  private HashMap<String, String>  lastTransfer                  = null;            // last
                                                                                    // TFileSystem
                                                                                    // class
                                                                                    // name

  private HashMap<String, TFileClipBoard> clipboard              = null;

  /**
   * Per-tag history of visited folders; setBackStack stores the caller's Stack itself.
   */
  private HashMap<String, Stack<TFile>>      backStack           = null;

  // *** activity memory:

  private HashMap<Object, Long>    activityStack                 = null;            // activity
                                                                                    // stack
                                                                                    // -
                                                                                    // for
                                                                                    // reset
                                                                                    // all
  
  private boolean serviceRunning = false;

  private FileChooserHelper()
  {
    // One Conf for the singleton's lifetime; options merged into its properties by getFileSystem
    // stay there for later calls.
    conf = new Conf(null);

    optionalTFile = new HashMap<String, TFile>();
    currentFolder = new HashMap<String, TFile>();
    selectedFiles = new HashMap<String, List<TFile>>();

    lastTransfer = new HashMap<String, String>();

    clipboard = new HashMap<String, TFileClipBoard>();

    backStack = new HashMap<String, Stack<TFile>>();

    activityStack = new HashMap<Object, Long>();
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public synchronized static FileChooserHelper getInstance()
  {
    if (instance == null)
    {
      instance = new FileChooserHelper();
    }
    return (instance);
  }

  /**
   * Creates the clipboard for a tag on first request, so callers never get null and repeated calls
   * share one object.
   */
  public TFileClipBoard getClipBoard(String tag) // multi-selection
  {
    if (clipboard.get(tag) == null)
    {
      clipboard.put(tag, new TFileClipBoard());
    }

    return clipboard.get(tag);
  }

  /**
   * Returns null for a tag that has never been set, or after resetSelection.
   */
  public List<TFile> getSelectedFiles(String tag) // multi-selection
  {
    return selectedFiles.get(tag);
  }

  public void setSelectedFiles(String tag, List<TFile> table) // multi-selection
  {
    selectedFiles.put(tag, table);
  }

  public TFile getCurrentFolder(String tag)
  {
    return currentFolder.get(tag);
  }

  public void setCurrentFolder(String tag, TFile location)
  {
    currentFolder.put(tag, location);
  }

  public TFile getOptionalTFile(String tag)
  {
    return optionalTFile.get(tag);
  }

  public void setOptionalTFile(String tag, TFile selection)
  {
    optionalTFile.put(tag, selection);
  }

  /**
   * The tag is also passed as the file system class name to getFileSystem. The path is therefore
   * converted only when the tag names a loadable TFileSystem class; otherwise the current folder
   * stays unchanged.
   */
  public void setCurrentFolder(String tag, Context context, String folder)
  {
    if (folder != null)
    {
      TFileSystem fs = getFileSystem(tag, context, null);

      if (fs != null)
      {
        setCurrentFolder(tag, fs.convertAbsolutePathToTFile(folder));
      }
    }
  }

  public String getLastTransfer(String tag)
  {
    return lastTransfer.get(tag);
  }

  public void setLastTransfer(String tag, String classname)
  {
    lastTransfer.put(tag, classname);
  }

  public Stack<TFile> getBackStack(String tag)
  {
    return backStack.get(tag);
  }

  public void setBackStack(String tag, Stack<TFile> oldlocations)
  {
    backStack.put(tag, oldlocations);
  }

  public HashMap<Object, Long> getActivities()
  {
    return (activityStack);
  }

  /**
   * Finishes every key that is an Activity, logs any exception and carries on, then clears the
   * map; keys that are not Activities are simply dropped.
   */
  public void resetActivites()
  {
    LogHelper.i(TAG, "Reset activities: " + getActivities().size());

    for (Iterator<Object> it = getActivities().keySet().iterator(); it.hasNext();)
    {
      Object activity = it.next();

      if (activity != null)
      {
        try
        {
          if (activity instanceof Activity)
          {
            LogHelper.i(TAG, "Finishing Activity: " + activity);
            ((Activity) activity).finish();
          }
        }
        catch (Exception e)
        {
          LogHelper.i(TAG, e.getMessage(), e);
        }
      }
    }

    activityStack.clear();
  }

  /**
   * Clears navigation and transfer state but keeps the selections and the activity map.
   */
  public void reset()
  {
    optionalTFile.clear();
    currentFolder.clear();
    lastTransfer.clear();
    clipboard.clear();
    backStack.clear();
  }

  public void resetSelection()
  {
    selectedFiles.clear();
  }

  public void resetOptionalTFile()
  {
    optionalTFile.clear();
  }

  // reset all
  public void hardReset()
  {
    // Finishes the registered activities first, then clears the selections and every other per-tag
    // map.
    resetActivites();
    resetSelection();
    reset();
  }

  /**
   * Both flag accessors synchronize on the singleton, so the flag is always written and read under
   * the same lock.
   */
  public synchronized boolean isServiceRunning()
  {
    return serviceRunning;
  }

  public synchronized void setServiceRunning(boolean serviceRunning)
  {
    this.serviceRunning = serviceRunning;
  }

  @SuppressWarnings("unchecked")
  public TFileSystem getFileSystem(Intent data, Context context)
  {
    TFileSystem filesystem = null;

    if (data != null)
    {
      String type = data.getStringExtra(FILESYSTEMIMPL);
      // Unchecked cast: the extra must be a HashMap<String,String> or null. Any other type throws
      // a ClassCastException here, before the delegated call's try block.
      HashMap<String, String> options = (HashMap<String, String>) data
          .getSerializableExtra(FILESYSTEMPROPERTIES);
      filesystem = getFileSystem(type, context, options);
    }

    return (filesystem);
  }

  // handler
  public TFileSystem getFileSystem(String type, Context context, HashMap<String, String> options,
      Handler handler)
  {
    TFileSystem filesystem = null;

    if (type != null)
    {
      try
      {
        Class<?> fsclass = Class.forName(type);
        Class<?> base = fsclass.getSuperclass();
        // A class whose superclass is something other than Object is created through Conf rather
        // than through its own constructor. A class that extends Object directly goes through
        // getConstructor() instead.
        boolean requiresContext = base != null
            && !base.getName().equals(Object.class.getName());

        // special case:
        if (fsclass.getName().equalsIgnoreCase(Conf.UNIFIEDFILESYSTEM))
        {
          requiresContext = false;
        }
    
        if (requiresContext)
        {
          if (options != null)
          {
            // Options go into the shared Conf properties and are not removed afterwards.
            conf.getProperties().putAll(options);
          }

          filesystem = (TFileSystem) conf.getTransferController(type);
        }
        else
        {
          // The class needs a public no-argument constructor; otherwise the exception is logged
          // and null is returned.
          Constructor<?> cons = fsclass.getConstructor();
          filesystem = (TFileSystem) cons.newInstance();

          if (options != null)
          {
            filesystem.getOptions().putAll(options);
          }
        }

        // If Conf returned null, the call below throws a NullPointerException, which is caught and
        // logged, and null is returned. If the cast failed, null is returned in the same way.
        filesystem.setContext(context);

        filesystem.setHandler(handler);
      }
      catch (Exception e)
      {
        LogHelper.e(TAG, e.getMessage(), e);
      }
    }

    return filesystem;
  }

  // a Handler is only created on the UI thread
  public TFileSystem getFileSystem(String type, Context context, HashMap<String, String> options)
  {
    TFileSystem filesystem = null;

    // check for UI thread:
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      filesystem = getFileSystem(type, context, options, new Handler());
    }
    else
    {
      filesystem = getFileSystem(type, context, options, null);
    }

    return filesystem;
  }
}
