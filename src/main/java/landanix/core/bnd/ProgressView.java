/*
 * Shows file-transfer and compression progress in an Android layout, updated by listener
 * callbacks. transferTriggered records how many files are queued, and transferStarted resets the
 * per-file byte counters and the speed timer. dataRead then turns the running byte total into a
 * bar percentage and a formatted label with speed. The completion, failure and cancel callbacks
 * write final labels and switch the select and cancel buttons. Compression callbacks drive the
 * same bar through their own counters, and every widget change is posted to the widget's message
 * queue rather than applied directly.
 */
package landanix.core.bnd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;

import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.core.CompressListener;
import landanix.core.bnd.client.core.TransferController;
import landanix.core.bnd.client.core.TransferListener;
import landanix.core.bnd.client.filechooser.TFile;

public class ProgressView extends LinearLayout implements TransferListener,CompressListener {

	private ProgressBar progressBar = null;
	private TextView textView = null;

	private String progressOption = null;
	
	protected String fcurrentname = null;
	protected long fcurrent = 0;
	protected long flength = 0; 
	private long fcurrentzip = 0;
	private long flengthzip = 0;
	/**
	 * remaining and amount stay -1 until transferTriggered receives a non-null list;
	 * transferStarted decrements remaining only when both are positive.
	 */
	protected long remaining = -1;
	protected long amount = -1;
	protected int fchunkid = 1;

	protected String startingLabel = null;
	protected String label = null;
	protected String speedLabel = null;
	protected String doneLabel = null;
	protected String completingLabel = null;
	protected String cancelledLabel = null;
	protected String completedLabel = null;
	protected String failedLabel = null;	
	
	protected String transferSpeed = null;
	protected DecimalFormat dformat = null;

	protected Button selectButton = null;
	protected Button cancelButton = null;
	protected TransferController controller = null;

	/**
	 * tstart is the time transferStarted ran, and ttime is the last moment the speed text was
	 * recomputed; both are used only while timeInfo is true.
	 */
	private boolean timeInfo = true;
	private long tstart = 0;
	private long ttime = 0;	
	
	public ProgressView(Context context) {
		super(context);
		this.loadUI();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.loadUI();		
	}

	/**
	 * Both constructors call this. The cancel button starts disabled until a transfer begins, and
	 * the upload labels are loaded by default.
	 */
	public void loadUI() {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.progress, null, true);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		textView = (TextView) view.findViewById(R.id.progress_info);
		selectButton = (Button) view.findViewById(R.id.progress_select);
		
		cancelButton = (Button) view.findViewById(R.id.progress_cancel);
		if (cancelButton != null)
			cancelButton.setEnabled(false);

		progressBar.setProgress(0);
		textView.setText("");

		// 1 selects the upload labels
		loadResources(1);
		transferSpeed = ""; 
		dformat = new DecimalFormat("0.0"); 
		
		this.addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * Option 1 loads the upload label patterns, and any other value loads the download ones. The
	 * transfer patterns receive {0} percent, {1} file name, {2} remaining and {3} amount.
	 */
	public void loadResources(int option) {
		if (option == 1) {
			startingLabel = getResource(R.string.progress_bar_upload_starting_label);
			label = getResource(R.string.progress_bar_upload_label);
			doneLabel = getResource(R.string.progress_bar_upload_done_label);
			completingLabel = getResource(R.string.progress_bar_upload_completing_label);
			speedLabel = getResource(R.string.progress_bar_upload_speed_label);
			cancelledLabel = getResource(R.string.progress_bar_upload_cancelled_label);
			completedLabel = getResource(R.string.progress_bar_upload_completed_label);
			failedLabel = getResource(R.string.progress_bar_upload_failed_label);
		}
		else {
			startingLabel = getResource(R.string.progress_bar_download_starting_label);
			label = getResource(R.string.progress_bar_download_label);
			doneLabel = getResource(R.string.progress_bar_download_done_label);
			completingLabel = getResource(R.string.progress_bar_download_completing_label);
			speedLabel = getResource(R.string.progress_bar_download_speed_label);
			cancelledLabel = getResource(R.string.progress_bar_download_cancelled_label);
			completedLabel = getResource(R.string.progress_bar_download_completed_label);
			failedLabel = getResource(R.string.progress_bar_download_failed_label);
		}
	}
	
	public void setController(TransferController c) {
		controller = c;
	}

	/**
	 * An explicit famount wins; -1 falls back to the list size, so three files give amount 3 and
	 * remaining 3. A null list leaves both counters untouched.
	 */
	public void transferTriggered(List flist,
			int id, long famount) {
		if (flist != null) {
			if (famount != -1)
				amount = famount;
			else
				amount = flist.size();

			remaining = amount;
			fchunkid = 1;
		}
	}

	public void transferStarted(Object fobj, long bytes) {

		if (progressOption == null) {
			fcurrent = 0;
			flength = bytes;
			
			if (fobj != null && (fobj instanceof TFile)) {
				fcurrentname = ((TFile) fobj).getName();
			
				// Each started TFile counts one file off while fchunkid is 1, so the first of
				// three files already shows remaining 2.
				if (amount > 0 && remaining > 0 && fchunkid == 1)
					remaining--;
			}

			setProgressValue(0);
			setTextValue("");
			
			// Without a starting pattern, the regular progress pattern is shown at 0 percent.
			String plabel = (startingLabel != null) ? startingLabel : label; 
			
			if ( plabel != null )
				setTextValue(MessageFormat.format(
						plabel,
						String.valueOf(0), fcurrentname, String.valueOf(remaining), String.valueOf(amount)));
			
			if (timeInfo) {
				tstart = System.currentTimeMillis();
				ttime = 0;
			}
		}

		if (cancelButton != null)
			setCancelButtonEnabled(true);

		if (selectButton != null)
			setSelectButtonEnabled(false);
	}

	public void dataRead(long bytes) {
		String text = null;

		// Negative byte counts are ignored and do not reduce the total.
		if (bytes >= 0)
			fcurrent += bytes;

		// For example, 512 of 2048 bytes gives 512*100/2048 = 25.
		int percent = (int) Math.round(
				(double) fcurrent * (double) 100 / (double) flength * 1);

		setProgressValue(percent);

		if (label != null && fcurrentname != null) {
			text = MessageFormat.format(
					label,
					String.valueOf(percent),
					fcurrentname, String.valueOf(remaining),
					String.valueOf(amount));

			if (timeInfo) {
				long tnow = System.currentTimeMillis();
				// The speed is recomputed at most every 350 ms; calls in between append the cached
				// transferSpeed, which loadUI sets to an empty string.
				if (tnow - ttime >= 350) {
					ttime = tnow;

					long delta = tnow - tstart;
					long offset = 0;
					double speed = 0;
					
					// Bytes already present before a resume are subtracted so they do not inflate
					// the speed. For example, fcurrent 3000000, offset 1000000 and delta 2000 ms
					// give 1000000 B/s, shown as "976.6" after dividing by 1024.
					if (controller != null && controller.getResumeOffset() > 0)
						offset = controller.getResumeOffset();			
					
					if (delta > 0)
						speed = ((double) (fcurrent - offset) * (double) 1000 / (double) delta);
					
					if (speedLabel != null)
						transferSpeed = MessageFormat.format(speedLabel, dformat.format(speed / 1024 ));
				}
	
				text += transferSpeed;				
			}
		}
		
		// At exactly 100 percent the completing label replaces the per-file text. When label or
		// fcurrentname is null, text stays null.
		setTextValue( (completingLabel != null && percent==100) ? completingLabel : text);
		
	}

	public void transferCancelled() {
		if (cancelledLabel != null)
			setTextValue(cancelledLabel);

		if (cancelButton != null)
			setCancelButtonEnabled(false);

		if (selectButton != null)
			setSelectButtonEnabled(true);
	}

	public void transferCompleted(Object fobj, byte[] checksum) {
		if (progressOption == null) {
			if (completedLabel != null && fobj != null && (fobj instanceof TFile))
				setTextValue(MessageFormat.format(completedLabel, ((TFile) fobj).getName()));

			// Clearing the name makes dataRead skip per-file text until the next transferStarted
			// sets it again.
			fcurrentname = null;
		}
	}

	public void transferDone(List flist) {

		if (doneLabel != null)
			setTextValue(MessageFormat.format(doneLabel, (int) (amount - remaining)));

		if (selectButton != null)
			setSelectButtonEnabled(true);

		if (cancelButton != null)
			setCancelButtonEnabled(false);

	}

	public void transferFailed(ClientException ex) {

		if (failedLabel != null && ex != null) {
			String extMessage = ex.getExtMessage();
			// An empty string replaces a null extended message so that argument {1} is filled with
			// empty text.
			if (extMessage == null)
				extMessage = "";
			
			setTextValue(MessageFormat.format(failedLabel, ex.getMessage(), extMessage));
		}

		if (cancelButton != null)
			setCancelButtonEnabled(false);

		if (selectButton != null)
			setSelectButtonEnabled(true);
	}

	/**
	 * Both buttons are disabled for the whole compression run, and the byte counters are separate
	 * from the transfer ones.
	 */
	public void compressStarted(Object fobj, long size) {
		if (selectButton != null)
			setSelectButtonEnabled(false);

		if (cancelButton != null)
			setCancelButtonEnabled(false);

		fcurrentzip = 0;
		flengthzip = size;
		
		setProgressValue(0);
		
		String compressStartingLabel = getResource(R.string.progress_bar_compress_starting_label);
		
		if (compressStartingLabel != null && fobj != null && (fobj instanceof TFile)) {
			setTextValue(MessageFormat.format(compressStartingLabel, ((TFile) fobj).getName()));
		}
	}

	public void dataCompressed(long size) {
		if (size >= 0)
			fcurrentzip += size;

		// This uses the same rounding as dataRead but over the compression counters.
		int percent = (int) Math.round((double) fcurrentzip * (double) 100	/ (double) flengthzip * 1);

		setProgressValue(percent);
	}

	public void compressCompleted(Object fobj, long sent) {

		String compressCompletedLabel = getResource(R.string.progress_bar_compress_completed_label);
		if (compressCompletedLabel != null)
			setTextValue(compressCompletedLabel);
	
	}

	/**
	 * Only the select button is re-enabled here; the cancel button keeps the disabled state set by
	 * compressStarted.
	 */
	public void compressFailed(ClientException ex) {
		if (selectButton != null)
			setSelectButtonEnabled(true);

		String compressFailedLabel = getResource(R.string.progress_bar_compress_failed_label);
		if (compressFailedLabel != null)
			setTextValue(MessageFormat.format(compressFailedLabel, ex.getMessage()));

	}

	public void compressCancelled() {
		if (selectButton != null)
			setSelectButtonEnabled(true);
	}


	/**
	 * post queues the change on the view's message queue, so callbacks from a worker thread update
	 * the widget on the UI thread in the order they were posted.
	 */
	public void setTextValue(final String value) {
		textView.post(new Runnable() {
			public void run() {
				textView.setText(value);
			}
		});
	}

	private void setProgressValue(final int value) {
		progressBar.post(new Runnable() {
			public void run() {
				progressBar.setProgress(value);
			}
		});
	}

	private void setCancelButtonEnabled(final boolean value) {
		cancelButton.post(new Runnable() {
			public void run() {
				cancelButton.setEnabled(value);
			}
		});

	}

	private void setSelectButtonEnabled(final boolean value) {
		selectButton.post(new Runnable() {
			public void run() {
				selectButton.setEnabled(value);
			}
		});
	}

	/**
	 * Looks up a string resource through this view's Resources.
	 */
	private String getResource(int id) {
		return this.getResources().getString(id);
	}
}
