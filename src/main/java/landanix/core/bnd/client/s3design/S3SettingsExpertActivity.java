/*
 * Shows a full-window screen of advanced S3 options, seeded from five intent extras, and returns
 * the edited values as extras of the same names with RESULT_OK. Virtual hosting and signature
 * version are picked through single-choice dialogs whose answers are kept in expertSettings.
 * Redundancy, server encryption and the custom key are read from checkboxes and a text field only
 * when the screen closes. Both the Up button and the Back key go through closeUI, so any exit by
 * those routes produces a result.
 */
package landanix.core.bnd.client.s3design;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import landanix.core.bnd.R;
import landanix.core.bnd.client.util.Base64;
import landanix.core.bnd.client.util.LogHelper;

// advanced settings activity
public class S3SettingsExpertActivity extends Activity
{
	private static final String TAG = S3SettingsExpertActivity.class.getName();	
	
	/**
	 * Each key names an incoming intent extra, a slot in expertSettings and the outgoing result
	 * extra, so the caller reads back the same names it sent.
	 */
	public static final String EXPERT_REDUNDANCY = "expert.redundancy";
	public static final String EXPERT_ENCRYPTION = "expert.encryption";
	public static final String EXPERT_ENCRYPTION_CUSTOM = "expert.encryption.custom";
	public static final String EXPERT_VIRTUALHOST = "expert.virtualhost";
	public static final String EXPERT_SIGNATUREV4 = "expert.signaturev4";

			
	// internal state
	private HashMap<String,String> expertSettings;
	
	/**
	 * The map is created here so it exists before onCreate runs loadUI; it holds strings only, and
	 * any value may be null or "".
	 */
	public S3SettingsExpertActivity()
	{
	  super();
	  expertSettings = new HashMap<String,String>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogHelper.d(TAG,"onCreate");
		// All setup happens in loadUI and savedInstanceState is not read, so a recreated activity
		// starts again from the launching intent's extras.
		loadUI();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
	    {
	    	// Up closes through closeUI rather than the default handling, so the caller still
	    	// receives the collected settings.
	    	case android.R.id.home:		    	
		    {
		    	closeUI();
		    	return true;
		    }		    
		    default:
		    {        
		    	return super.onOptionsItemSelected(item);
		    }
	    }
	}
	
	public void loadUI()
	{
		// The layout must contain every view id looked up below, because the results are used
		// without null checks apart from the custom key field.
		setContentView(R.layout.s3expertsettings);

		// default on fullscreen
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// MATCH_PARENT in both directions stretches the window to fill the screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		// set the actionbar "Up button"
	    ActionBar actionBar = getActionBar();
	    // The theme must supply an action bar, since getActionBar's result is used without a
	    // check.
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(true);
	    setTitle(getString(R.string.s3_settings_expert_button));
	    
	    // input data
	    Intent intent = getIntent();
	    
	    // option pickers
	    View a,b;              // dialog activators	    
	    
	    // we have just one resource array for the option choices, to respect localization
        // virtual domain hosting
	    final String[] virtualHostChoices = getResources().getStringArray(R.array.s3_expertsettings_virtualhost_options);        
        if(virtualHostChoices!=null) {                                
            // get the state and the label  
            final TextView summary = (TextView)findViewById(R.id.s3_settings_virtualhost_summary_id);            
            // get the input
            String rawInput = intent.getStringExtra(EXPERT_VIRTUALHOST);
            // A missing extra becomes "" so the comparison below never sees null and the map
            // always holds a value for this key.
            String logicInput = (rawInput!=null) ? rawInput : "";
            expertSettings.put(EXPERT_VIRTUALHOST, logicInput);
            // set the default and present
            int defaultPos = (logicInput.equalsIgnoreCase("false")) ? 1 : 0;
            summary.setText(virtualHostChoices[defaultPos]);                                
            // prepare the selection
            AlertDialog.Builder selectorBuilder = new AlertDialog.Builder(this);
            selectorBuilder.setTitle(R.string.s3_settings_virtualhost_title);
            // Relies on the array order: index 0 stores "" and index 1 stores "false"; any other
            // index leaves the map as it was.
            selectorBuilder.setSingleChoiceItems(virtualHostChoices, defaultPos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    summary.setText(virtualHostChoices[which]);
                    // analyze
                    if(which==0) {
                        expertSettings.put(EXPERT_VIRTUALHOST,"");
                    } else if(which==1) {
                        expertSettings.put(EXPERT_VIRTUALHOST,"false");
                    }
                }
            });                                        
            // The dialog is built once and reused, so reopening it shows the last choice as
            // checked.
            final AlertDialog virtualHostDialog = selectorBuilder.create();
            // activators
            a = findViewById(R.id.s3_settings_virtualhost_id);
            b = findViewById(R.id.s3_settings_virtualhost_summary_id);
            View.OnClickListener clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    virtualHostDialog.show();
                }                                                
            };
            // Both the row and its summary text open the same dialog.
            a.setOnClickListener(clickListener);
            b.setOnClickListener(clickListener);
        }
        
        // signature version
        final String[] signaturev4Choices = getResources().getStringArray(R.array.s3_expertsettings_signaturev4_options);        
        if(signaturev4Choices!=null) {                                
            // get the state and the label  
            final TextView summary = (TextView)findViewById(R.id.s3_settings_signaturev4_summary_id);            
            // get the input
            String rawInput = intent.getStringExtra(EXPERT_SIGNATUREV4);
            String logicInput = (rawInput!=null) ? rawInput : "";
            expertSettings.put(EXPERT_SIGNATUREV4, logicInput);
            // set the default and present
            int defaultPos = (logicInput.equalsIgnoreCase("true")) ? 0 : 1;
            summary.setText(signaturev4Choices[defaultPos]);                                
            // prepare the selection
            AlertDialog.Builder selectorBuilder = new AlertDialog.Builder(this);
            selectorBuilder.setTitle(R.string.s3_settings_signaturev4_title);
            selectorBuilder.setSingleChoiceItems(signaturev4Choices, defaultPos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    summary.setText(signaturev4Choices[which]);
                    // analyze
                    if(which==0) {
                        // The first choice stores "true" and the second stores "false", so any
                        // choice replaces the empty initial value.
                        expertSettings.put(EXPERT_SIGNATUREV4,"true");
                    } else if(which==1) {
                        expertSettings.put(EXPERT_SIGNATUREV4,"false");
                    }
                }
            });                                        
            final AlertDialog signaturev4Dialog = selectorBuilder.create();
            // activators
            a = findViewById(R.id.s3_settings_signaturev4_id);
            b = findViewById(R.id.s3_settings_signaturev4_summary_id);
            View.OnClickListener clickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    signaturev4Dialog.show();
                }                                                
            };
            a.setOnClickListener(clickListener);
            b.setOnClickListener(clickListener);
        }
	    
		// initialize redundancy
	    String reducedInput = intent.getStringExtra(EXPERT_REDUNDANCY);
		// This stored value may be null, but closeUI replaces it from the checkbox before
		// returning, so only the checkbox state decides the outgoing value.
		expertSettings.put(EXPERT_REDUNDANCY,reducedInput);		
		CheckBox redundancyCheckBox = (CheckBox)findViewById(R.id.s3_reducedredundancy);		  
        // Only "REDUCED_REDUNDANCY", in any letter case, checks the box; null or any other text
        // leaves it unchecked.
        if(reducedInput!=null && reducedInput.equalsIgnoreCase("REDUCED_REDUNDANCY")) {
          redundancyCheckBox.setChecked(true);
        } else {
          redundancyCheckBox.setChecked(false);
        }
        
        // initialize encryption
        String encryptionInput = intent.getStringExtra(EXPERT_ENCRYPTION);
        expertSettings.put(EXPERT_ENCRYPTION,encryptionInput);        
        final CheckBox serverEncryptionCheckBox = (CheckBox)findViewById(R.id.s3_serverencryption);          
        // Only "AES256", in any letter case, checks the box.
        if(encryptionInput!=null && encryptionInput.equalsIgnoreCase("AES256")) {
          serverEncryptionCheckBox.setChecked(true);
        } else {
          serverEncryptionCheckBox.setChecked(false);
        }        
                               
        // to test the custom encryption key
        String encryptionCustomInput = intent.getStringExtra(EXPERT_ENCRYPTION_CUSTOM);
        expertSettings.put(EXPERT_ENCRYPTION_CUSTOM,encryptionCustomInput);
        final CheckBox serverEncryptionCustomCheckBox = (CheckBox)findViewById(R.id.s3_serverencryptioncustom_checkbox);
        // The custom key box starts unchecked and becomes checked only through the watcher or
        // through the prefilled value below.
        serverEncryptionCustomCheckBox.setChecked(false);
        EditText encryptionCustomValue = (EditText)findViewById(R.id.s3_serverencryptioncustom_value);
        if(encryptionCustomValue!=null) {
          encryptionCustomValue.addTextChangedListener(new TextWatcher() {
            
            // One decoder per watcher, reused on every edit.
            Base64 b64 = new Base64();
              
            @Override
            public void afterTextChanged(Editable s) {
              if(TextUtils.isEmpty(s)) {
                serverEncryptionCustomCheckBox.setChecked(false);                
              } else {                                
                try{
                  // The box is cleared before decoding, so a decode exception or a key of the
                  // wrong length leaves it unchecked; the exception is swallowed.
                  serverEncryptionCustomCheckBox.setChecked(false);                
                  String b64Input = s.toString();
                  // a valid custom key decodes to 256 bits
                  int keyBits = b64.decodeBase64(b64Input).length;
                  keyBits = keyBits * 8;
                  if(keyBits==256) {
                    serverEncryptionCustomCheckBox.setChecked(true);
                    // A valid custom key clears the plain AES256 box, so these two options are not
                    // both ticked by this path.
                    serverEncryptionCheckBox.setChecked(false);
                  }
                } catch(Exception e) {}                                
              }                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              // do nothing                            
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              // do nothing
            }
            
          });
        }                    
        // The watcher is attached before setText, so a prefilled key first runs through the length
        // check. The box is then checked whenever the incoming value is non-empty, whatever the
        // check decided.
        if(encryptionCustomValue!=null) {
          if(encryptionCustomInput!=null && encryptionCustomInput.length()>0) {
            encryptionCustomValue.setText(encryptionCustomInput);
            serverEncryptionCustomCheckBox.setChecked(true);
          }
        }
                                           
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Only the first event of a held Back key is handled, and it is consumed so the screen
        // closes through closeUI with a result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
        {
        	closeUI();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	
	public void closeUI()
	{
	  // result
	  Intent returnIntent = new Intent();
	  
	  // virtual host
	  String virtualhost = expertSettings.get(EXPERT_VIRTUALHOST);
	  // The dialog values are null only when their option array was missing, because loadUI
	  // otherwise stores at least "".
	  if(virtualhost!=null) {
	    returnIntent.putExtra(EXPERT_VIRTUALHOST, virtualhost);
	  }

      // signature version
      String signaturev4 = expertSettings.get(EXPERT_SIGNATUREV4);
      if(signaturev4!=null) {
        returnIntent.putExtra(EXPERT_SIGNATUREV4, signaturev4);
      }
	   
	  // we store the status of the redundancy checkbox, that will be referenced by the s3conf object
      CheckBox redundancyCheckBox = (CheckBox)findViewById(R.id.s3_reducedredundancy);      
      // The checkbox state overrides whatever came in: checked gives "REDUCED_REDUNDANCY" and
      // unchecked gives "". The value is therefore never null, and the extra is always added.
      if(redundancyCheckBox.isChecked()) {
        expertSettings.put(EXPERT_REDUNDANCY,"REDUCED_REDUNDANCY");
      } else {
        expertSettings.put(EXPERT_REDUNDANCY,"");
      }
      String redundancy = expertSettings.get(EXPERT_REDUNDANCY);
      if(redundancy!=null) {
        returnIntent.putExtra(EXPERT_REDUNDANCY, redundancy);
      }              
       
      // we store the status of the encryption checkbox, that will be referenced by the s3conf object
      CheckBox serverEncryptionCheckBox = (CheckBox)findViewById(R.id.s3_serverencryption);      
      // Likewise, the encryption extra is always sent, as either "AES256" or "".
      if(serverEncryptionCheckBox.isChecked()) {
        expertSettings.put(EXPERT_ENCRYPTION,"AES256");
      } else {
        expertSettings.put(EXPERT_ENCRYPTION,"");
      }
      String serverEncryption = expertSettings.get(EXPERT_ENCRYPTION);
      if(serverEncryption!=null) {
        returnIntent.putExtra(EXPERT_ENCRYPTION, serverEncryption);
      }
      
      // we store the status of the custom encryption checkbox, that will be referenced by the s3conf object  
      CheckBox serverEncryptionCustomCheckBox = (CheckBox)findViewById(R.id.s3_serverencryptioncustom_checkbox);
      // The custom key text is returned only while its box is checked; otherwise, or when the
      // field is empty, "" is sent.
      if(serverEncryptionCustomCheckBox.isChecked()) {
        EditText serverEncryptionCustomValue = (EditText)findViewById(R.id.s3_serverencryptioncustom_value);
        String serverEncryptionCustomKey = serverEncryptionCustomValue.getText().toString();
        if(serverEncryptionCustomKey!=null && serverEncryptionCustomKey.length()>0) {
          expertSettings.put(EXPERT_ENCRYPTION_CUSTOM,serverEncryptionCustomKey);
        } else {
          expertSettings.put(EXPERT_ENCRYPTION_CUSTOM,"");
        }        
      } else {
        expertSettings.put(EXPERT_ENCRYPTION_CUSTOM,"");
      }               
      String serverEncryptionCustom = expertSettings.get(EXPERT_ENCRYPTION_CUSTOM);
      if(serverEncryptionCustom!=null) {
        returnIntent.putExtra(EXPERT_ENCRYPTION_CUSTOM, serverEncryptionCustom);
      }     
      
      // result
      setResult(Activity.RESULT_OK, returnIntent);        

	  // setResult comes before finish so that the result is delivered to the caller.
	  finish();
	}
	
}
