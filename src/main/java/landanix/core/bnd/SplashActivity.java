/*
 * Shows a splash screen with a logo, then opens SettingsActivity after a fixed 1.5 second delay.
 * onCreate calls loadUI, which sets up the views and starts a worker thread. That thread posts
 * closeUI to a UI-thread handler and meanwhile resets the file chooser selection and runs
 * cleanCache, which empties the application cache folder once it is more than a week old. closeUI
 * forwards any launch extras whose keys start with fcm_ to the next screen. The other lifecycle
 * callbacks only log.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.Set;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.TFileUIUtil;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getName();

    /**
     * One week is 604,800,000 ms, which still fits in int arithmetic before being widened to long.
     */
    private static final long CACHETTL = 1000 * 60 * 60 * 24 * 7;//One week

    /**
     * On activity create.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        LogHelper.i(TAG, "Loading Sales Corner 4.7.1 ");

        loadUI();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        LogHelper.d(TAG, "onStart");
    }


    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        super.onRestart();
        LogHelper.d(TAG, "onRestart");
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");

    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");

    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        LogHelper.d(TAG, "onStop");
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    /**
     * Loads up the UI.
     */
    public void loadUI() {

        setContentView(R.layout.splash);

        // The action bar can be absent depending on the window theme, so hide is only called when
        // there is one.
        if (getActionBar() != null)
            getActionBar().hide();

        final TextView splashText = (TextView) findViewById(R.id.splash_text);

        if (splashText != null) {
            // MessageFormat puts the product label in place of the {0} placeholder in the
            // splash_label resource.
            splashText.setText(MessageFormat.format(getResources().getString(R.string.splash_label), "Sales Corner 4.7.1"));
        }

        final float density = this.getResources().getDisplayMetrics().density;
        final int screenwidth = this.getResources().getDisplayMetrics().widthPixels;
        final int screenheight = this.getResources().getDisplayMetrics().heightPixels;
        LogHelper.i(TAG, "Density: " + density + " Screen dimensions: " + screenwidth + "x" + screenheight);

        final ImageView splashImage = (ImageView) findViewById(R.id.splash_image);

        ImageView.ScaleType imgScale = ImageView.ScaleType.CENTER_CROP;
        ImageView.ScaleType bgScale = ImageView.ScaleType.CENTER;
        final Integer color = this.getResources().getColor(R.color.amp_bg);

        imgScale = ImageView.ScaleType.CENTER;

        final Integer whiteColor = this.getResources().getColor(R.color.solid_white);

        // The layout's image must be a BitmapDrawable or this cast throws; its pixels are freed
        // here before it is replaced, so the old drawable must not be drawn again.
        final BitmapDrawable oldBitmapDrawable = (BitmapDrawable) splashImage.getDrawable();
        oldBitmapDrawable.getBitmap().recycle();

        splashImage.setImageDrawable(
                TFileUIUtil.loadImageDrawable(
                        "drawable://" + R.drawable.splashlogo, this, false, true, "center",
                        false, whiteColor, 0, 0
                )
        );

        splashText.setVisibility(View.GONE);

        splashImage.setScaleType(imgScale);

        //This Handler is
        // used to post message back onto the UI thread
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                closeUI();
            }
        };
        // A Handler built with no arguments binds to the current thread's looper, which here is
        // the UI thread because loadUI runs from onCreate; this lets the worker thread schedule
        // closeUI safely.
        final Handler handler = new Handler();

        final Thread t = new Thread() {
            @Override
            public void run() {
                // Posting before the cache work starts means navigation happens 1500 ms later
                // whether cleaning is quick, slow or fails.
                handler.postDelayed(update, 1500);
                try {
                    FileChooserHelper.getInstance().resetSelection();
                    cleanCache();

                    final File cacheFolder = Conf.getExternalApplicationCacheFolder(SplashActivity.this);
                    if (cacheFolder != null) {
                        LogHelper.d(TAG, "External cache folder: " + cacheFolder.getAbsolutePath());
                    }

                } catch (Exception e) {
                    // Failures are only logged; the already posted closeUI still runs.
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        };

        t.start();
    }


    /**
     * Cleans cache
     */
    public void cleanCache() {
        //Cleans cache
        File cacheFolder = Conf.getApplicationCacheFolder(false);
        if (cacheFolder != null && cacheFolder.exists()) {
            // Time elapsed since the cache folder was last modified.
            long lastRun = System.currentTimeMillis() - cacheFolder.lastModified();
            LogHelper.d(TAG, "Last cache cleaning interval: " + lastRun + " ms (Max is " + CACHETTL + ")");
            // For example, a folder last modified 8 days ago gives 691,200,000 ms, which exceeds
            // 604,800,000, so the cache is cleared; at 6 days nothing happens.
            if (lastRun > CACHETTL) {
                //7 days in ms
                Conf.cleanApplicationCacheFolder();
            }
        }
    }

    /**
     * Close ui.
     */
    public void closeUI() {

        final Intent browser = new Intent();
        browser.setClass(this, SettingsActivity.class);
        // The timestamp makes action_id different on every launch, for example "none-" followed by
        // the current epoch milliseconds.
        browser.putExtra("action_id", "none-" + System.currentTimeMillis());
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            Set<String> keys = this.getIntent().getExtras().keySet();
            for (String key : keys) {
                Object obj = getIntent().getExtras().get(key);
                // Only fcm_ prefixed extras are copied, and each must hold a String or the cast
                // throws ClassCastException.
                if (key.startsWith("fcm_")) {
                    browser.putExtra(key, (String) obj);
                }
            }
        }
        startActivity(browser); //launches SettingsActivity after splash
        // Finishing removes the splash from the back stack, so Back from SettingsActivity does not
        // return here.
        finish();
    }

}
