/*
 * Uploads local files into an S3 account, started either by an intent whose type ends with
 * S3ANY_TYPE and whose data is the transfer URI, or by a share intent (ACTION_SEND or
 * ACTION_SEND_MULTIPLE). A share is first rewritten into numbered "local_file" extras. The user
 * then picks an account alias in a dialog and a remote folder in PickS3FileChooserActivity. The
 * result comes back through onActivityResult, which runs authentication and, for one profile, a
 * quota check on a worker thread before processSelection calls processTransfer. selectedAlias,
 * completedIntent, cpExtension and duplicateTargetFolderAfterTransfer carry state across these
 * steps; transferCompletedCallBack reads them again to copy each finished local file into a
 * matching folder under the account's local directory.
 */
package landanix.core.bnd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import landanix.core.bnd.client.filechooser.FileChooserHelper;
import landanix.core.bnd.client.filechooser.SizeFormatter;
import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.filechooser.TFileStats;
import landanix.core.bnd.client.filechooser.local.LocalTFile;
import landanix.core.bnd.client.filechooser.local.LocalTFileSystem;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFile;
import landanix.core.bnd.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.bnd.client.s3design.AndroidS3Conf;
import landanix.core.bnd.client.s3design.AuthStatus;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class PickS3TransferActivity extends S3TransferActivity {

	private static final String TAG = PickS3TransferActivity.class.getName();

	public static final String S3ANY_TYPE = "landanix.core.bnd.transfer.uri";
	public static final String S3ANY_PROGRESS_TITLE = "progress_title";
	public static final String S3ANY_PROGRESS_ICON = "progress_icon";

	public final String ALIAS_PREFIX = "alias://";

	/**
	 * Request code used to start the remote folder picker; onActivityResult handles no other code.
	 */
	public static final int PICK_REMOTE_DIR_REQUEST_CODE = 100;

	/**
	 * Holds the prefixed alias chosen in the dialog; while it is null, the folder picker, the
	 * selection and the completion copy all do nothing.
	 */
	private String selectedAlias = null;

	private Intent completedIntent = null;
	
	private List<String> clonedFiles = null;
	
	/**
	 * Remote folder picked by the user, set on the UI thread just before processSelection; a
	 * non-empty value makes transferCompletedCallBack mirror the transferred file locally.
	 */
	private String duplicateTargetFolderAfterTransfer = null;
	
	/**
	 * Copy extension from the alias configuration, kept so the completion callback can pass it to
	 * the local file system as the "cpextension" option.
	 */
	private String cpExtension = null;

	@Override
 	public void onCreate(Bundle icicle)
	{
	    // The helper is reset before super.onCreate, so the base setup starts from a fresh helper
	    // state; the activity is then removed from the helper's activity list, so the helper does
	    // not keep it.
	    FileChooserHelper.getInstance().hardReset();

	    super.onCreate(icicle);
	    
	    //Remove activity from the list of activities in FileChooserHelper
	    FileChooserHelper.getInstance().getActivities().remove(this);
	}

	@Override
	protected void loadUI() {

		// These base-class fields are set before super.loadUI, so the base setup already sees
		// them.
		startTransfer = false;

		notificationActivity = PickS3TransferActivity.class;
		
		super.loadUI();

		// State left from any earlier run is cleared before the current intent is read.
		completedIntent = null;
		
		selectedAlias = null;

		duplicateTargetFolderAfterTransfer = null;
		
		clonedFiles = new ArrayList<String>();
		
		completedIntent = getIntent();

		String thisType = completedIntent.getType();

		Uri data=completedIntent.getData();

		// Direct transfer path: endsWith lets a type carry any prefix before the transfer type,
		// and no alias dialog is shown.
		if (data != null && thisType != null && thisType.endsWith(S3ANY_TYPE)) {

			String customTitle = completedIntent.getStringExtra(S3ANY_PROGRESS_TITLE);
			String closeInterface = completedIntent.getStringExtra("close_ui");
			completedIntent.getIntExtra(S3ANY_PROGRESS_ICON, Conf.ICON32);
			
			if (customTitle!=null)	
				setTitle(customTitle);
			
			// Only the text "true", in any case, asks to close the UI after the transfer.
			if (closeInterface!=null && closeInterface.equalsIgnoreCase("true")) 
				closeUI = true;

			processTransfer(data.toString(),true);
						
		} else {
			
			String action = completedIntent.getAction();
			
			Bundle extras = completedIntent.getExtras();
			
			// Share path: it is taken only when the stream extra exists; any other intent closes
			// the activity at once.
			if (action!=null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_SEND_MULTIPLE)) && extras!=null && extras.get(Intent.EXTRA_STREAM)!=null) {
			
				// Marks the intent as an upload, so the later transfer treats the numbered extras
				// as local sources.
				completedIntent.putExtra("command_type", "upload");

				if (action.equals(Intent.ACTION_SEND)) {
					
					//Single file send
					Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
					// A single shared file uses index 1, the same numbering as the multiple case,
					// so the quota loop reads both the same way.
					completedIntent.putExtra("local_file"+String.valueOf(1), uri.toString());
					
				} else {
				
					//Multiple file send
					ArrayList<Uri> uris = completedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (uris!=null && uris.size() > 0) {
						Iterator<Uri> tUris = uris.iterator();
						// Indexes start at 1 and stay contiguous, because the quota loop stops at
						// the first missing "local_file" index.
						int index = 1;
						while(tUris.hasNext()) {
							Uri uri = tUris.next();
							completedIntent.putExtra("local_file"+String.valueOf(index), uri.toString());
							index++;
						}
					}
				}
				
				//List available s3 aliases
				AndroidS3Conf conf = new AndroidS3Conf();
				conf.load(this.getSharedPreferences("landanix", Context.MODE_PRIVATE));
				String currentAlias = conf.getCurrentAlias();

				List<String> installedAliasesWithManage = conf.getInstalledAliasesWithManage(this.getSharedPreferences("landanix", Context.MODE_PRIVATE), "o1.p2");

				List<String> sub = new ArrayList<String>();
				
				// An internal call drops every alias that matches the current one, ignoring case;
				// for example, current "Work" with the list [work, home] leaves [home].
				boolean isInternalCall = completedIntent.getBooleanExtra("internalCall", false);
				
				if (isInternalCall) {
					//Skip current account from the list
					Iterator<String> ti = installedAliasesWithManage.iterator();
					while(ti.hasNext()) {
						String target = ti.next();
						if (!target.equalsIgnoreCase(currentAlias))
							sub.add(target);
					}
					installedAliasesWithManage = sub;
				}
				
				final CharSequence[] aliasesS3 = new CharSequence[installedAliasesWithManage.size()];

				int checkedIndex = 0;
				boolean success = false;

				for(int i=0; i<installedAliasesWithManage.size(); i++)
					aliasesS3[i] = installedAliasesWithManage.get(i);

				// Preselects the current alias when it is in the list. This match is
				// case-sensitive, so after the internal-call filter nothing can match and the
				// first entry is chosen.
				if (installedAliasesWithManage.size()!=0) {

					//Check current conf
					String alias = conf.getCurrentAlias();
					for(int i=0; i<aliasesS3.length && !success; i++) {
						String currentAlias2 = aliasesS3[i].toString();
						if (currentAlias2.equals(alias)) {
							checkedIndex = i;
							selectedAlias = this.ALIAS_PREFIX+aliasesS3[checkedIndex].toString();
							success = true;
							break;
						}
					}

					//Take first element
					if (!success) {
						// Falls back to the first alias, so selectedAlias is never null once at
						// least one alias exists.
						selectedAlias = this.ALIAS_PREFIX+aliasesS3[0].toString();
						success = true;
					}

				} else {
					
					//No aliases
					
					checkedIndex = -1;
					success = false;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(PickS3TransferActivity.this);

				builder.setIcon(R.drawable.icon32);
				builder.setTitle(getString(R.string.settings_server_list_prompt));

				// The choice list and OK button appear only when there is at least one alias;
				// otherwise the dialog shows a message and only Cancel.
				if (success) {

					//Show list of aliases
					builder.setSingleChoiceItems(aliasesS3, checkedIndex, new DialogInterface.OnClickListener() {

						// Each tap updates selectedAlias right away, so the OK handler reads the
						// last choice.
						public void onClick(DialogInterface dialog, int which) {
							//Take which and find the alias
							selectedAlias = ALIAS_PREFIX+aliasesS3[which].toString();
						}
					});

					builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							processRemoteFolderSelection();
						}
					});
				} else {
					
					//Message that no servers exists
					builder.setMessage(getString(R.string.settings_server_list_prompt_empty)); 
				}

				// Cancel closes the activity whether or not aliases were listed; with no aliases
				// it is the only way out.
				builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						closeUI();
					}
				});

				builder.show();
			} else {
				closeUI();
			}
		}
	}
	
	/**
	 * Starts the folder picker for the chosen alias; its answer arrives in onActivityResult under
	 * PICK_REMOTE_DIR_REQUEST_CODE.
	 */
	private void processRemoteFolderSelection() {
		if (selectedAlias!=null) {
			Intent remoteDirPick = getPickRemoteFolderIntent();
			startActivityForResult(remoteDirPick, PICK_REMOTE_DIR_REQUEST_CODE);
		}
	}

	/**
	 * Builds the picker intent for the chosen alias, loading that alias's bucket and keys from the
	 * "landanix" preferences; returns null when no alias is chosen.
	 */
	private Intent getPickRemoteFolderIntent() {
		//Start remote dir pick up for this account
		
		Intent remoteDirPickUp = null;
		
		if (selectedAlias!=null) {
			remoteDirPickUp = new Intent();
			remoteDirPickUp.setAction(Intent.ACTION_PICK);
			
			String selectedS3Connection = selectedAlias.substring(ALIAS_PREFIX.length(), selectedAlias.length());

			//Load configuration
			AndroidS3Conf s3Conf = new AndroidS3Conf();
			s3Conf.load(this.getSharedPreferences("landanix", Context.MODE_PRIVATE),selectedS3Connection);

		 	s3Conf.getUrl();
		 	String s3Bucket = s3Conf.getBucket();
		 	String s3KeyId = s3Conf.getKeyId();
		 	String s3key = s3Conf.getKey();
		 	
			// The data is the prefixed alias URI, with a directory type so the picker browses that
			// account.
			remoteDirPickUp.setDataAndType(Uri.parse(selectedAlias),"vnd.android.cursor.dir/landanix.core.bnd.uri");

			remoteDirPickUp.putExtra("s3_bucket", s3Bucket);
			remoteDirPickUp.putExtra("s3_keyid", s3KeyId);
			remoteDirPickUp.putExtra("s3_key", s3key);

			remoteDirPickUp.putExtra("explorer_title", this.getString(R.string.sync_settings_remotedir_title));
			remoteDirPickUp.putExtra("typefilter", "folders_only");

			String remoteDirectory = s3Conf.getRemoteDirectory();

			// The picker opens at the alias's configured remote directory when one is set.
			if (remoteDirectory!=null && remoteDirectory.length()>0) 
				remoteDirPickUp.putExtra("remote_folder", remoteDirectory);
			
			remoteDirPickUp.setClassName(this, PickS3FileChooserActivity.class.getName());
		}
		
		return remoteDirPickUp;		
	}

	/**
	 * Merges the picked folder into completedIntent and starts the transfer. A non-empty picked
	 * folder overrides the configured remote directory; for example, configured "/docs" and picked
	 * "/docs/reports" give "/docs/reports".
	 */
	private void processSelection(String remoteDirArgument) {

		if (selectedAlias!=null && completedIntent!=null) {

			String selectedS3Connection = selectedAlias.substring(ALIAS_PREFIX.length(), selectedAlias.length());

			//Load configuration
			AndroidS3Conf s3Conf = new AndroidS3Conf();
			s3Conf.load(this.getSharedPreferences("landanix", Context.MODE_PRIVATE),selectedS3Connection);
			String remoteDirectory = s3Conf.getRemoteDirectory();
			
			if (remoteDirArgument!=null && remoteDirArgument.length()>0)
				remoteDirectory = remoteDirArgument;
			
			if (remoteDirectory!=null && remoteDirectory.length()>0)
				completedIntent.putExtra("remote_folder", remoteDirectory);

			// The copy extension goes into the field, for the completion callback, and into the
			// intent, for the transfer.
			if (s3Conf.getCpExtension()!=null && s3Conf.getCpExtension().length()>0) {
				cpExtension = s3Conf.getCpExtension();
				completedIntent.putExtra("s3_cpextension", s3Conf.getCpExtension());
			}
			
			processTransfer(selectedAlias,true);
				
		}
	}

	@Override
	protected void transferCompletedCallBack(Object transferCompletedArgument) {
		
		// Only a finished local file of the share flow is handled here; other results and the
		// direct path, which leaves selectedAlias null, are ignored.
		if (transferCompletedArgument!=null && transferCompletedArgument instanceof LocalTFile && selectedAlias!=null) {
			//Check post-process action
			
			if (duplicateTargetFolderAfterTransfer!=null && duplicateTargetFolderAfterTransfer.length()>0) {
				
				final LocalTFile targetFileObject = (LocalTFile)transferCompletedArgument; 
				
				
				String selectedS3Connection = selectedAlias.substring(ALIAS_PREFIX.length(), selectedAlias.length());

				//Load configuration
				final AndroidS3Conf s3Conf = new AndroidS3Conf();
				s3Conf.load(this.getSharedPreferences("landanix", Context.MODE_PRIVATE),selectedS3Connection);

				
				// The local file system gets the alias configuration, the MIME map, the copy
				// extension and this context before the worker thread uses it.
				final LocalTFileSystem lfs = (LocalTFileSystem)FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_LOCAL, this, null);
				
				lfs.setS3Conf(s3Conf);
				lfs.getMimeTypes().updateMap(Conf.MIMETYPES);
				
				if (cpExtension!=null) 
					lfs.getOptions().put("cpextension",cpExtension);
				
				lfs.setContext(this);
				
				// The folder creation, lookup, delete and copy run on a new thread, not the UI
				// thread.
				new Thread() {
					
					@Override
					public void run() {
						
						String duplicateFolder = duplicateTargetFolderAfterTransfer;
						
						TFile startingFileObject = null;
						
						// A leading slash is added so the prefix check and the later substring
						// work on absolute paths.
						if (!duplicateFolder.startsWith("/"))
							duplicateFolder = "/"+duplicateFolder;
						
						String syncLocalDir = s3Conf.getLocalDirectory();

						startingFileObject = lfs.convertAbsolutePathToTFile(syncLocalDir);
						
						String remoteDirectory = s3Conf.getRemoteDirectory();
						
						// Strips the configured remote directory so the mirror sits under the
						// local directory; for example, remote "/docs" and picked "/docs/reports"
						// give "/reports". A root of length 1 such as "/" is not stripped.
						if (remoteDirectory!=null && remoteDirectory.length()>1 && duplicateFolder.startsWith(remoteDirectory)) {
							duplicateFolder = duplicateFolder.substring(remoteDirectory.length(),duplicateFolder.length());
							if (!duplicateFolder.startsWith("/"))
								duplicateFolder = "/"+duplicateFolder;
						}
						
						// Creates, or finds, the mirror folder under the local directory; a null
						// result skips the copy.
						TFile sourceFolderObject = LocalTFileSystem.mkDirs(PickS3TransferActivity.this, startingFileObject, duplicateFolder);
						
						boolean clonedFile = false;
						
						//Check if cloned file necessary (do lookup of cloned files and see if there is potential match)
						if (sourceFolderObject!=null && clonedFiles!=null && clonedFiles.size()>0) {

							// Stops at the first listed folder that contains the target file.
							Iterator<String> ti = clonedFiles.iterator();

							while(ti.hasNext() && !clonedFile) {
								String path = ti.next();
								TFile clonedFiedObject = lfs.convertAbsolutePathToTFile(path);
								if (clonedFiedObject!=null && clonedFiedObject.getType()==TFile.FOLDER) {									
									if (targetFileObject.getAbsolutePath().startsWith(clonedFiedObject.getAbsolutePath())) {
										clonedFile = true;
										TFile offset = lfs.getParent(clonedFiedObject);
										if (offset!=null) {
											// Rebuilds the file's subpath inside the matched
											// folder. For folder "/sd/a/b" (parent "/sd/a") and
											// file "/sd/a/b/c/f.txt", additionalPath is
											// "b/c/f.txt", lastIndex is 4 and the subpath created
											// is "b/c".
											String additionalPath = targetFileObject.getAbsolutePath().substring(offset.getAbsolutePath().length()+1);
											if (additionalPath!=null && additionalPath.length()>0)  {
												int lastIndex = additionalPath.lastIndexOf(targetFileObject.getName());
												if (lastIndex>0) {
													String targetClonePath = additionalPath.substring(0, lastIndex-1);
													sourceFolderObject = LocalTFileSystem.mkDirs(PickS3TransferActivity.this, sourceFolderObject, targetClonePath);
												}
												
											}
										}
									}
								}
							}
						}
						
						if (sourceFolderObject!=null) {
							//See if there is a potential copy to delete first
							TFile prevCopy = lfs.findFile(sourceFolderObject, targetFileObject.getName());
							if (prevCopy!=null)
								lfs.delete(prevCopy,false,TFile.DELETE_REGULAR);
							
							lfs.copy(targetFileObject, sourceFolderObject);
						}
						
					}

				}.start();
			}
			
		}		
	}

	/**
	 * Checks the account and, for one profile, the quota before processSelection starts the
	 * transfer. Without a security-managed account the activity simply closes, and with no
	 * connection it shows an offline toast and closes.
	 */
	private void processAuthenticatedSelection(final String remoteDirArgument) {
		
		if (completedIntent!=null && selectedAlias!=null &&  selectedAlias.length()>0 ) {
			
			String selectedS3Connection = selectedAlias.substring(ALIAS_PREFIX.length(), selectedAlias.length());

			//Load configuration
			final AndroidS3Conf s3Conf = new AndroidS3Conf();
			s3Conf.load(this.getSharedPreferences("landanix", Context.MODE_PRIVATE),selectedS3Connection);

			//Authentication check here
			final String alias = selectedS3Connection;
			// The check passes when the security-manage status is "true" or the external id equals
			// "o1.p2", ignoring case.
			boolean securityManageCheck = ("true".equalsIgnoreCase(s3Conf.getSecurityManageStatus()) || "o1.p2".equalsIgnoreCase(s3Conf.getExtid()));

			if (securityManageCheck) {
				
				//The condition for online operation is to have connectivity
				
				if (Conf.isAppOnline(s3Conf, PickS3TransferActivity.this)) {

					// The Handler is created on the calling UI thread, so every Runnable posted
					// from the worker runs there.
					final Handler msgHandler = new Handler();

					new Thread() {

						public void run() {

							HashMap<String, String> mp = new HashMap<String, String>();
							mp.put("authurl", s3Conf.getMembershipUrl("CUSTOM").toString());
							mp.put("uid", s3Conf.getExtid());
							AuthStatus as = s3Conf.processAuthentication(mp,true);

							final String targetRemoteDirectory = remoteDirArgument;
							
							// Auth codes 3, 4 and 6 end the process with a sign-in failure toast;
							// any other code continues.
							if (as.getAuthCode()!=3  
									&& as.getAuthCode()!=4
									&& as.getAuthCode()!=6) {

								// Only the "o1.p2" external id gets a quota check; other profiles
								// go straight to the selection.
								if ("o1.p2".equalsIgnoreCase(s3Conf.getExtid())) {
								
									boolean quotaIsUnderTheLimit = true;

									//Before this target folder is used, check the quota
									LocalTFileSystem lfs = (LocalTFileSystem)FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_LOCAL,PickS3TransferActivity.this, null, msgHandler);
									lfs.setS3Conf(s3Conf);

									HashMap remoteFSOptions = S3FileChooserActivity.initS3Props(s3Conf, PickS3TransferActivity.this.getIntent(), PickS3TransferActivity.this.getSharedPreferences("landanix", Context.MODE_PRIVATE));

									S3RemoteTFileSystem s3FileSystem = (S3RemoteTFileSystem)FileChooserHelper.getInstance().getFileSystem(FileChooserHelper.FILESYSTEMIMPL_REMOTE, PickS3TransferActivity.this, remoteFSOptions, msgHandler);
									s3FileSystem.setS3Conf(s3Conf);

									// The whole remote sync directory is measured as the space
									// already in use.
									S3RemoteTFile resultFullBucket = new S3RemoteTFile(s3Conf.getSyncRemoteDirectory(),"/",-1L,-1L,1);

									List<TFile> children = new ArrayList<TFile>();
									
									int index = 1;
									
									// Reads "local_file1", "local_file2" and so on until the first
									// missing index; paths that cannot be converted are skipped.
									while(true) {
										String localSource = completedIntent.getStringExtra("local_file"+String.valueOf(index));
										
										if (localSource==null)
											break;
										
										TFile childTFile = lfs.convertAbsolutePathToTFile(localSource);
										
										if (childTFile!=null)
											children.add(childTFile);
										
										index++;
									}

									TFileStats source = new TFileStats(lfs);
									source.countFiles(children);
									long sourceTotal = source.getSize();

									TFileStats target = new TFileStats(s3FileSystem);
									target.countFiles(resultFullBucket);
									long targetTotal = target.getSize();            
									long maxQuota = Conf.BUCKETQUOTA;

									long authQuota = as.getAuthQuota();
									// A positive quota from the authentication result replaces the
									// default bucket quota.
									if (authQuota>0) 
										maxQuota = authQuota;

									Resources resources = getResources();

		                            // Reaching the quota exactly also blocks the upload; for
		                            // example, source 30 plus target 70 against a quota of 100
		                            // fails.
		                            if (sourceTotal+targetTotal>=maxQuota) {

		                            	quotaIsUnderTheLimit = false;

		                            	SizeFormatter formatter = new SizeFormatter(resources.getString(R.string.browser_size_b_label), resources.getString(R.string.browser_size_kb_label), 
		                                        resources.getString(R.string.browser_size_mb_label), resources.getString(R.string.browser_size_gb_label), 
		                                        new DecimalFormat(resources.getString(R.string.browser_size_format)));

		                                String sourceTotalHumanReadable  = formatter.getUnit(sourceTotal);
		                                String targetTotalHumanReadable  = formatter.getUnit(targetTotal);
		                                String maxQuotaHumanReadable = formatter.getUnit(maxQuota);

		                                final String errPrefix = resources.getString(R.string.browser_menu_upload_quota_error_title);                                
		                                // The message arguments, in order, are the alias, the
		                                // quota, the source size and the target size, all
		                                // formatted by SizeFormatter.
		                                final String message = MessageFormat.format(getString(R.string.browser_menu_upload_quota), alias,maxQuotaHumanReadable, sourceTotalHumanReadable, targetTotalHumanReadable);							
		                                
		                                msgHandler.post(new Runnable() {
		                                	public void run() {
		                                		AlertDialog.Builder builder = new AlertDialog.Builder(PickS3TransferActivity.this);
		                                		builder.setTitle(errPrefix);
		                                		builder.setMessage(message);
		                                		builder.setPositiveButton(R.string.sync_process_review_close, new DialogInterface.OnClickListener() {
		                                			public void onClick(DialogInterface dialog, int id) {
		                                				dialog.dismiss();
		                                				closeUI();
		                                			}
		                                		});
		                                		builder.show();
		                                	}
		                                });
									}

									//Continue with the selection
									if (quotaIsUnderTheLimit) {
										// Posted to the UI thread, so the field is set and
										// processTransfer starts from there rather than from the
										// worker.
										msgHandler.post(new Runnable() {
											public void run() {
												duplicateTargetFolderAfterTransfer = remoteDirArgument;
												processSelection(targetRemoteDirectory);
											}
										});
									}
									
								} else {
									
									//No quota check for other profiles
									msgHandler.post(new Runnable() {
										public void run() {
											duplicateTargetFolderAfterTransfer = remoteDirArgument;
											processSelection(targetRemoteDirectory);
										}
									});
								}
								
							} else {

								//Unable to continue with the preactions, abort process
								final String syncPreActionsMessage = MessageFormat.format(getString(R.string.options_signin_overall_failure_short), "");

								msgHandler.post(new Runnable() {

									public void run() {

										Toast.makeText(PickS3TransferActivity.this, syncPreActionsMessage, Toast.LENGTH_SHORT).show();
										
										//Jump to finish
										closeUI();
									}
								});
							}
						}

					}.start();

				} else {
					
					Toast.makeText(this, getString(R.string.sync_process_overall_offline), Toast.LENGTH_SHORT).show();
					//Jump to finish
					closeUI();
				}
				
			} else {
				closeUI();
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		LogHelper.d(TAG, "onActivityResult");

		// Only the remote folder request is handled; any other request code is ignored.
		switch (requestCode) {
		case PICK_REMOTE_DIR_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Uri uri = intent.getData();
				String type = intent.getType();
				LogHelper.i(TAG, "Remote pick completed: "+uri+" "+type);
				
				if (uri!=null) {
					String fileName = uri.toString();
					if (fileName.toLowerCase(Locale.US).startsWith("file://")) {
						URI remoteFileURI = URI.create(fileName);
						File remoteFileLocation = new File(remoteFileURI);
						fileName = remoteFileLocation.getAbsolutePath();
					}

					LogHelper.i(TAG, "Remote path: "+fileName);
					
					// The picked path becomes both the transfer folder and the later mirror
					// folder.
					processAuthenticatedSelection(fileName);
				}
				
			} else {
				//Selection cancelled, close activity
				LogHelper.i(TAG, "Back from remotedir pick with cancel status");
				// Leaving the picker without a result closes the activity, so no transfer starts.
				closeUI();
			} 	

			break;

		} //End switch

	}
	
}
