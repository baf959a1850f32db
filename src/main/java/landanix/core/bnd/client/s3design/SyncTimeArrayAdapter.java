/*
 * Adapts an array of sync-period labels into rows, each labelled with a start clock, and gives
 * rows with more than one time slot a button that opens a clock chooser. The slot count for a row
 * comes from AndroidS3Conf.SYNCSCHEDULES at the same position. Shared state records which row owns
 * the chosen clock, the clock's index and its text. setDropDownView and setDropDownDialog must be
 * called first, because picking a clock dismisses that dialog and selectSyncPeriod writes into
 * that view.
 */
package landanix.core.bnd.client.s3design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.MessageFormat;

import landanix.core.bnd.R;
import landanix.core.bnd.client.util.LogHelper;

//adapter for sync timing options
 public class SyncTimeArrayAdapter extends ArrayAdapter<String>
 {
 
   private static final String TAG = SyncTimeArrayAdapter.class.getName();
    
   // members
   private int selectedTimeParentPosition = 0;
   /**
    * This index preselects the chooser for every row, not only for the row that set it.
    */
   private int selectedTimePosition = 0;
   /**
    * The clock text shown for the selected row, or null when its period offers no clock.
    */
   private String selectedTime = null;   
   private String[] periods = null;
   private String[] days = null;
   private Activity activity = null;
   private AlertDialog syncSchedulesDialog = null;
   private TextView syncSchedulesView = null;

     
   // constructor
   public SyncTimeArrayAdapter(Context context, int textViewResourceId, int textViewResourceIdDropDown, String[] periods, String[] days) 
   {
     // The periods are passed as the items, so getItem(position) returns the period label.
     super(context, textViewResourceId, textViewResourceIdDropDown, periods);
     // The context must be an Activity, or this cast throws ClassCastException.
     this.activity = (Activity)context;
     this.periods = periods;
     this.days = days;
   }
   
   // getter setter
   public void setDropDownView(TextView syncSchedulesView)
   {
	   this.syncSchedulesView = syncSchedulesView;
   }
   
   public void setDropDownDialog(AlertDialog syncSchedulesDialog)
   {
	   this.syncSchedulesDialog = syncSchedulesDialog;
   }
   
   // dropdown option view
   @Override
   public View getView(int position, View convertView, ViewGroup parent) 
   {
     return getCustomView(position, convertView, parent);
   }
 
   // custom dropdown option view
   private View getCustomView(final int position, View convertView, ViewGroup parent)
   {
     View row = convertView;
     // A recycled row is reused, and a new one is inflated only when none is given.
     if(row==null) 
     {
       LayoutInflater inflater = activity.getLayoutInflater();
       row = inflater.inflate(R.layout.syncrow, parent, false);
     }                  
     
     // find the views
     TextView syncSchedule = (TextView)row.findViewById(R.id.sync_period_id);
     Button syncDayTime = (Button)row.findViewById(R.id.sync_starton_button_id);
     
     // pull the sync value
     String syncValue = AndroidS3Conf.SYNCSCHEDULES.get(position);
     // The schedule value is the number of clock slots; null or non-numeric text yields -1.
     int syncFrequency = (int)this.getLong(syncValue);
     
     // calculate clocks to be shown from syncfrequency
     final String[] clocks = this.getClocks(syncFrequency);
     
     // show selected value only on selected parent element    
     if(position==this.getSelectedTimeParentPosition()) 
     {
       // Only the selected row shows the stored time in bold; the other rows show their first
       // clock in normal weight.
       this.setTextAtPosition(syncSchedule,periods[position],this.getSelectedTime());
       syncSchedule.setTypeface(null,Typeface.BOLD);
     } 
     // those elements will show always the first element
     else 
     {
       this.setTextAtPosition(syncSchedule,periods[position],this.getClockAt(clocks, 0));
       syncSchedule.setTypeface(null,Typeface.NORMAL);
     }
     
     // show available clock button
     if(syncFrequency>1) 
     {
       // The button appears only for more than one slot, since a single slot or an invalid value
       // leaves nothing to choose.
       syncDayTime.setVisibility(View.VISIBLE);
       // The button is kept non-focusable so that taps on the row itself still reach the list.
       syncDayTime.setFocusable(false);
       syncDayTime.setFocusableInTouchMode(false);
       syncDayTime.setOnClickListener(new View.OnClickListener()
       {
         @Override
         public void onClick(View v)
         {
           AlertDialog.Builder clockChooserBuilder = new AlertDialog.Builder(activity);
           clockChooserBuilder.setTitle(R.string.sync_settings_schedule_start_prompt);                     
           clockChooserBuilder.setSingleChoiceItems(clocks, selectedTimePosition, new DialogInterface.OnClickListener() 
           {
             public void onClick(DialogInterface dialog, int which)
             {
               // effectively close the list view
               dialog.dismiss();
               // effectively close the sync dialog
               syncSchedulesDialog.dismiss();
               // assign the select value to the view                                
               if(which>=0 && which<clocks.length) 
               {
                 // The owning row is recorded before selectSyncPeriod runs, so its reset branch is
                 // skipped and the picked clock is kept.
                 selectedTimePosition = which;
                 selectedTimeParentPosition = position;
                 selectedTime = clocks[which];
                 selectSyncPeriod(position);
               }
             }
           });                     
           clockChooserBuilder.show();                                                                              
         } 
       });  
     } 
     else 
     {
       syncDayTime.setVisibility(View.GONE);
     }
         
     // done
     return row;
   }
    
   // format values for clock or days
   public String[] getClocks(int syncFrequency) 
   {
     // Builds one label per slot, and returns null for one slot or fewer.
     String[] values = null; 
     if(syncFrequency>1) 
     {
       values = new String[syncFrequency];
       String dayCaption = "";
       String hourCaption = "";
       int cursor = 0;
       for(int c=0;c<syncFrequency;c++) 
       {
         // Up to 24 slots give hour labels only; for example, 24 gives "00:00" through "23:00",
         // and c=7 gives "07:00".
         if(syncFrequency<=24) 
         {
           if(c>=10) 
           {
             hourCaption = "";
           } 
           else 
           {
             hourCaption = "0";
           }
           values[c] = hourCaption+(c)+":00";
         } 
         else 
         {                       
           // Beyond 24 slots, each label carries a day and an hour. For example, with 168 slots,
           // c=30 gives day 1 and hour 6, which becomes days[1] + ", 06:00".
           int dayNumber = c / 24;
           // When the day index runs past the days array, the caption from the previous label is
           // reused.
           if(dayNumber<days.length) 
           {
             dayCaption = days[dayNumber];
           }
           cursor = c - (dayNumber*24);
           if(cursor>=10) 
           {
             hourCaption = "";
           } 
           else 
           {
             hourCaption = "0";
           }
           values[c] = dayCaption+", "+hourCaption+(cursor)+":00";
         }
       }
     }                
     return values;
   }
   
   public String getClockAt(String[] values, int position) 
   {
     // Returns null for a null array or an index out of range, so a period without clocks produces
     // no time.
     String value = null;
     if(values!=null) 
     {
       if(position>=0 && position<values.length) 
       {
         value = values[position];
       }
     }
     return value;
   }
   
   // format fancy presentation
   public void setTextAtPosition(TextView textview, String period, String value) 
   {
     String text = "";
     if(value!=null) 
     {
       // The value is passed to the localized template as its first argument; with a null value
       // the row shows the period followed by a space.
       String template = getContext().getString(R.string.sync_settings_schedule_start_label);
       text = text+MessageFormat.format(template, value);
     }
     // fancy text
     text = period+" "+text;
     // presentation
     textview.setText(text);
   }
   
   // getter 
   public int getSelectedTimeParentPosition() 
   {
     return selectedTimeParentPosition;
   }
   
   //setter
   public void setSelectedTimeParentPosition(int selectedTimeParentPosition) 
   {
     this.selectedTimeParentPosition = selectedTimeParentPosition;
   }

   // getter 
   public String getSelectedTime() 
   {
     return selectedTime;
   }
   
   // setter
   public void setSelectedTime(String selectedTime) 
   {
     this.selectedTime = selectedTime;
   }
   
   // getter 
   public int getSelectedTimePosition() 
   {
     return selectedTimePosition;
   }
   
   // setter
   public void setSelectedTimePosition(int selectedTimePosition) 
   {
     this.selectedTimePosition = selectedTimePosition;
   }   
   
   private long getLong(String input)
   { 
     // Returns -1 when the input is null or cannot be parsed.
     long value = -1L;
     if(input!=null) 
     {
       try 
       {
         value = Long.parseLong(input);
       } 
       catch(NumberFormatException nfe) 
       {
         // do nothing
       }
     }
     return value;
   }
   
   public void selectSyncPeriod(int position) 
   {  
     int syncFrequency = (int)this.getLong(AndroidS3Conf.SYNCSCHEDULES.get(position));
     
     // new selection, reset selected time parameters
     if(position!=this.getSelectedTimeParentPosition()) 
     {
       // Choosing a different period resets the time index to 0 and the time to that period's
       // first clock. For example, moving to a 24-slot period selects "00:00".
       this.setSelectedTimeParentPosition(0);
       this.setSelectedTimePosition(0);
       this.setSelectedTime(this.getClockAt(this.getClocks(syncFrequency), 0));
     }
     
     // clear the selected clock if the period does not offer it
     if(syncFrequency<=1) 
     {
       // A period with one slot or fewer shows no time.
       this.setSelectedTime(null);
     }
     
     // update the drop down
     this.setTextAtPosition(syncSchedulesView,this.getItem(position), this.getSelectedTime());
     // The new owner is recorded last, so calling again with the same position keeps the current
     // time.
     this.setSelectedTimeParentPosition(position);
     LogHelper.d(TAG,"Sync: "+AndroidS3Conf.SYNCSCHEDULES.get(position)+" Offset: "+this.getSelectedTimePosition());
   } 
   
 }
