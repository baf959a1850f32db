/*
 * Shows a search form for a starting folder and passes the chosen criteria to
 * SearchResultActivity. onCreate calls loadUI, which takes the folder from the launching intent's
 * data URI or from a serialized TFile extra, and closes at once if neither gives one. Otherwise it
 * loads S3 settings and builds the form. The OK handler turns spinner positions and the keyword
 * text into string extras, starts the result screen and finishes this activity, using the s3Conf
 * that loadSettings filled before the form was built.
 */
package landanix.core.bnd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Collects search criteria and starts the search result screen.
 * 
 */
public class SearchActivity extends Activity
{
    /**
     * Log tag for the LogHelper calls in each lifecycle method.
     */
    private static final String TAG = "landanix.core.bnd.SearchActivity";

    /**
     * Stays null until loadSettings runs; the OK handler reads it when the home-directory location
     * is chosen.
     */
    private AndroidS3Conf s3Conf = null;

    /**
     * Kept as a field so the OK handler can read the keyword text at click time rather than at
     * build time.
     */
    private View searchFormView = null;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        LogHelper.d(TAG, "onCreate");
        loadUI();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LogHelper.d(TAG, "onStart");
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        LogHelper.d(TAG, "onRestart");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LogHelper.d(TAG, "onResume");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LogHelper.d(TAG, "onPause");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LogHelper.d(TAG, "onStop");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }

    public void loadUI()
    {
        // A data URI wins over the serialized extra; a serialized TFile is given this activity
        // through rehydrate before it is used.
        Intent intent = getIntent();
        Uri data = intent.getData();

        TFile searchLocation = (TFile) intent.getSerializableExtra("search_location_serialized");
        String searchTitle = intent.getStringExtra("search_title");

        if (data != null)
        {
            searchLocation = LocalTFileSystem.convertUriToTFile(this, data, null);
        }
        else if (searchLocation != null)
        {
            searchLocation.rehydrate(this);
        }
        else
        {
            searchLocation = null;
        }
        // Settings are loaded before the form is built, because the OK handler relies on s3Conf.
        if (searchLocation != null)
        {
            loadSettings();
            displaySearchUI(searchLocation);
        }
        else
        {
            // With no usable folder the activity finishes without showing a form, though the title
            // below is still set.
            closeUI();
        }

        // Falls back to the search menu string when the caller sent no title.
        setTitle(searchTitle == null ? getString(R.string.browser_menu_search) : searchTitle);
    }

    protected void displaySearchUI(final TFile dir)
    {
        // The form is inflated with no parent and only becomes the content view further down, so
        // the activity-level findViewById calls for the buttons must come after setContentView.
        searchFormView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.searchform, null);
        final Spinner target = (Spinner) searchFormView.findViewById(R.id.search_target_id);
        ArrayAdapter<CharSequence> targetAdapter = ArrayAdapter.createFromResource(this, R.array.search_target,
                android.R.layout.simple_spinner_item);
        targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(targetAdapter);

        final Spinner location = (Spinner) searchFormView.findViewById(R.id.search_location_id);
        ArrayAdapter<CharSequence> locationAdapter = ArrayAdapter.createFromResource(this, R.array.search_location,
                android.R.layout.simple_spinner_item);
        locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        location.setAdapter(locationAdapter);

        final Spinner mimetype = (Spinner) searchFormView.findViewById(R.id.search_mimetype_id);
        ArrayAdapter<CharSequence> mimetypeAdapter = ArrayAdapter.createFromResource(this, R.array.search_mimetype,
                android.R.layout.simple_spinner_item);
        mimetypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mimetype.setAdapter(mimetypeAdapter);

        final CheckBox recursiveBox = (CheckBox) searchFormView.findViewById(R.id.search_recursive_id);
        // Recursive search is on by default.
        recursiveBox.setChecked(true);

        this.setContentView(searchFormView);

        final View btnOK = findViewById(R.id.search_button_ok);
        btnOK.setEnabled(true);
        btnOK.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Position 0 gives search_all, 1 search_device, 2 search_remote; any other
                // position keeps the search_device default.
                String scope = "search_device";
                int t = target.getSelectedItemPosition();
                if (t == 0) scope = "search_all";
                else if (t == 1) scope = "search_device";
                else if (t == 2) scope = "search_remote";

                TFile searchLocation = dir;
                String searchLocationScope = "search_location_current";
                // Position 1 swaps the given folder for the home directory from Conf; any other
                // position keeps dir.
                int l = location.getSelectedItemPosition();
                if (l == 0) searchLocationScope = "search_location_current";
                else if (l == 1)
                {
                    searchLocationScope = "search_location_home";
                    searchLocation = Conf.getHomeDirectory(SearchActivity.this, s3Conf);
                }

                // Position 0, or any position past 5, leaves the mimetype null, so the extra is
                // stored as null; for example, position 2 gives "image/".
                String search_mimetype = null;
                int m = mimetype.getSelectedItemPosition();
                if (m == 1) search_mimetype = "audio/";
                else if (m == 2) search_mimetype = "image/";
                else if (m == 3) search_mimetype = "video/";
                else if (m == 4) search_mimetype = "text/";
                else if (m == 5) search_mimetype = "application/";

                EditText keywordsEdit = ((EditText) searchFormView.findViewById(R.id.search_keywords_edit));
                String search_keyword = keywordsEdit.getText().toString();

                Intent intent = new Intent();
                intent.putExtra("search_location", searchLocationScope);
                // Only the absolute path is forwarded, not the TFile object itself.
                intent.putExtra("search_location_uri", searchLocation.getAbsolutePath());
                intent.putExtra("search_mimetype", search_mimetype);
                intent.putExtra("search_keyword", search_keyword);
                // The flag travels as the string "true" or "false", not as a boolean extra.
                intent.putExtra("search_recursive", recursiveBox.isChecked() ? "true" : "false");
                intent.putExtra("search_target", scope);

                // The file system choice from the launching intent is forwarded only when it is
                // non-null and non-empty.
                String fsimpl = SearchActivity.this.getIntent().getStringExtra("filesystemimpl");
                if (fsimpl != null && fsimpl.length() > 0) intent.putExtra("filesystemimpl", fsimpl);

                intent.setClass(SearchActivity.this, SearchResultActivity.class);
                startActivity(intent);
                // The form finishes after starting the result screen, so going back from the
                // results skips it.
                closeUI();
            }
        });

        View btnCancel = findViewById(R.id.search_button_cancel);
        btnCancel.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                closeUI();
            }
        });

        EditText keywords = (EditText)searchFormView.findViewById(R.id.search_keywords_edit);
        // Focus starts on the keyword field.
        keywords.requestFocus();
    }

    /**
     * Builds a fresh AndroidS3Conf from the private "landanix" preferences each time it is called;
     * loadUI calls it only when a folder was resolved.
     */
    protected void loadSettings()
    {
        s3Conf = new AndroidS3Conf();
        SharedPreferences settings = getSharedPreferences("landanix", Context.MODE_PRIVATE);
        s3Conf.load(settings);
    }

    /**
     * Shared exit for OK, Cancel and the no-folder case.
     */
    public void closeUI()
    {
        finish();
    }

}
