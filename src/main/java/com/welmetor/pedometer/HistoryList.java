/*
 * Shows the app's workout history as a two-part table and offers per-record actions from a tap
 * menu. Each history line is a pipe-separated list of name|value pairs. readData streams the lines
 * through createHdrString (header row from the first line) and createWorkoutString (one display
 * map per line, filtered by the optional date range and activity taken from the launch extras).
 * populateList then binds the header and the records to two ListViews. workoutList (raw lines) and
 * mylist (display maps) are filled in the same order and must stay index-aligned, because a tapped
 * position is used to index both. Deleting a record or receiving a shared file sets bModified, and
 * the history file is then rewritten through saveData.
 */
package com.welmetor.pedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The list is reloaded from workoutFile in both onCreate and onResume. onPause writes workoutList
 * back only when bModified is set.
 */
public class HistoryList extends Activity {
	static final boolean DEBUG=false;
	/**
	 * Set when a record is deleted or a file arrives through a share intent. onPause then rewrites
	 * the history file.
	 */
	private boolean bModified=false;
	/**
	 * The log tag is borrowed from ForegroundService, so log lines from this screen appear under
	 * that service's name.
	 */
	private static final String TAG = ForegroundService.class.getSimpleName();
	/**
	 * listViewTitle holds only the single header row; listView holds the workout rows.
	 */
	ListView listView, listViewTitle;
	
	/**
	 * Raw record lines in the order they were read. A position in listView indexes this list and
	 * mylist alike.
	 */
	List workoutList = new ArrayList();
	ArrayAdapter<String> adapter = null;
	/**
	 * adapter2 is bound to mylist and adapter_title to mylist_title. Both are recreated on every
	 * populateList call.
	 */
	BaseAdapter adapter2, adapter_title;
	/**
	 * Written by the Yes and No buttons of buildAlertYNMessage after its dialog is shown.
	 */
	Boolean alertYes=false;
	
	/**
	 * map1 is the header map built by createHdrString. map2 is replaced on every
	 * createWorkoutString call, so it always holds the display map of the record parsed last.
	 */
	HashMap<String, String> map1, map2;
	/**
	 * Both lists are recreated at the start of each readData, so old rows never survive a reload.
	 */
	ArrayList<HashMap<String, String>> mylist = null, mylist_title=null;
	/**
	 * Inclusive date bounds from the launch extras. If either one is null, no date filtering is
	 * done.
	 */
	Date sDate=null, eDate=null;
	/**
	 * Activity filter from the extras: null or "ALL" accepts every record, otherwise the trimmed
	 * activity value must match exactly.
	 */
	String activity=null;
	/**
	 * Either the default history file in the app's external files folder or a File named after a
	 * shared URI's path.
	 */
	File workoutFile=null;
	/**
	 * Set by handleSendText. While non-null, readData opens this URI through the ContentResolver
	 * instead of workoutFile.
	 */
	Uri sharedUri=null;
	Intent intent=null;
	/**
	 * Cleared when the screen is launched with any extras at all, even if none of the three keys
	 * is present. Rows then get no tap menu.
	 */
	boolean bDeleteAllowed=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_list);
		intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		String startDate=null, endDate=null;
		if (getIntent() != null && getIntent().getExtras() != null) {
			startDate = getIntent().getExtras().getString("STARTDATE");
			endDate = getIntent().getExtras().getString("ENDDATE");
			activity = getIntent().getExtras().getString("ACTIVITY");
			bDeleteAllowed=false;  // Don't allow delete from detail report
			setTitle("Detail Report");
		}
		// getDate returns null for a null or unparsable string, which turns off the date-range
		// check in createWorkoutString.
		sDate = getDate(startDate);
		eDate = getDate(endDate);
        listView = (ListView) findViewById(R.id.list);
        listViewTitle = (ListView) findViewById(R.id.listtitle);
        
        workoutList = new ArrayList();
        // getExternalFilesDir(null) is the app-specific external folder. Every companion file
        // (map, split, HR, accel) is resolved relative to it as well.
        File path = getApplicationContext().getExternalFilesDir(null);
        String fname = Pedometer.workout_file;
        workoutFile = new File(path, fname);
        // Only a text/plain ACTION_SEND whose ClipData carries a URI switches the source. Text
        // without a link keeps the app's own history.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type) && (fname=handleSendText(intent)) != null) {
            	workoutFile = new File(fname);
            	bModified=true; // signal a new file received through a shared intent
            }	
         }
        // Fills workoutList, mylist and mylist_title from the chosen source. populateList then
        // wraps those exact list instances.
        readData(workoutFile);
        populateList();
	}
	@Override
	public void onResume() {
		super.onResume();
		workoutList = new ArrayList();
		readData(workoutFile);
		populateList();
	}
	@Override
	public void onPause() {
		// After saving, workoutList is emptied. The following onResume rebuilds it from the file
		// just written.
		super.onPause();
		// Only write if new data added
		if (bModified) {
			saveData();
			workoutList = new ArrayList();
		}
	}
    /**
     * Both ListViews use the same row layout and the same eleven keys, so header cells line up
     * with data cells. A key missing from a row's map leaves that cell blank. The tap listener is
     * attached only when deleting is allowed.
     */
    void populateList() {
        // Populate the column title listview
        adapter_title = new SimpleAdapter(
                HistoryList.this, mylist_title,
                R.layout.historyrow,
                new String[]{"date", "activity", "distance","etime", "time", "average", "steps", "cadence", "calories", "avehr", "maxhr"},
                new int[]{R.id.date, R.id.activity, R.id.distance, R.id.etime, R.id.time, R.id.ave, R.id.steps, R.id.cadence, R.id.calories, R.id.avehr, R.id.maxhr});
        listViewTitle.setAdapter(adapter_title);
        adapter_title.notifyDataSetChanged();
        listViewTitle.setBackgroundColor(Color.LTGRAY); 
        
        // Now populate the rest of the list
        adapter2 = new SimpleAdapter(
                HistoryList.this, mylist,
                R.layout.historyrow,
                new String[]{"date", "activity", "distance","etime", "time", "average", "steps", "cadence", "calories", "avehr", "maxhr"},
                new int[]{R.id.date, R.id.activity, R.id.distance, R.id.etime, R.id.time, R.id.ave, R.id.steps, R.id.cadence, R.id.calories, R.id.avehr, R.id.maxhr});
        listView.setAdapter(adapter2);
        // Change background of all rows to white - the title will be gray
        listView.setBackgroundColor(Color.WHITE); 

        //Set transcript mode to ALWAYS_SCROLL
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);
        adapter2.notifyDataSetChanged();
        if (bDeleteAllowed)
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Valid for workoutList because readData added each line and its map in the same
				// step, and deletion removes the same index from both lists.
				final int itemPosition = position;
				final String  itemValue = (String) workoutList.get(itemPosition);
				AlertDialog.Builder builder = new AlertDialog.Builder(HistoryList.this);
				builder.setTitle("History " + itemValue.substring(9, 28));
				// The HR menu items are only offered when an HRM file exists
				if (HRMFileExists(itemValue))
					builder.setItems(new CharSequence[]
									{
										"Export to MyExerciseLog",
										"View Workout",
										"Share Workout",
										"Delete Workout",
										"View Map",
										"Share Map",
										"Share History",
										"View Splits",
										"Share Splits",
										"Share HR File",
										"View HR Graph",
										"View HR Data",
										"Send Logfile",
										"Share Accel Data"
									},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											// Rebuilds the record's text with the weight appended.
											// The result is null when the record fails the date or
											// activity filter, and then nothing is sent.
											String workout=createWorkoutString(itemValue,true);
											if (workout != null)
												initShareIntent ("myexerciselog","Pedometer",workout);
											break;
										case  1:
											viewWorkout(itemValue);
											break;
										case 2:
											shareWorkout(itemValue,false);
											break;
										case 3:
											if (bDeleteAllowed)
												deleteDialog(itemPosition, itemValue.substring(0, 28));
											else
												Toast.makeText(getApplicationContext(),"Records can only be deleted from History",Toast.LENGTH_LONG).show();
											break;
										case 4:
											viewGPX(itemValue);
											break;
										case 5:
											shareGPX(itemValue);
											break;
										case 6:
											shareHistory();
											break;
										case 7:
											viewSplits(itemValue);
											break;
										case 8:
											shareSplits(itemValue);
											break;
										case 9:
											shareHRM(itemValue);
											break;
										case 10:
											viewHRM(itemValue);
											break;
										case 11:
											viewHRData(itemValue);
											break;
										case 12:
											sendLogfile();
											break;
										case 13:
											shareAccelData();
										}
									}
								}
							);
				else
					builder.setItems(new CharSequence[]
									{
										"Export to MyExerciseLog",
										"View Workout",
										"Share Workout",
										"Delete Workout",
										"View Map",
										"Share Map",
										"Share History",
										"View Splits",
										"Share Splits",
										"Send Logfile",
										"Share Accel Data"
									},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											String workout=createWorkoutString(itemValue,true);
											if (workout != null)
												initShareIntent ("myexerciselog","Pedometer",workout);
											break;
										case  1:
											viewWorkout(itemValue);
											break;
										case 2:
											shareWorkout(itemValue,false);
											break;
										case 3:
											if (bDeleteAllowed)
												deleteDialog(itemPosition, itemValue.substring(0, 28));
											else
												Toast.makeText(getApplicationContext(),"Records can only be deleted from History",Toast.LENGTH_LONG).show();
											break;
										case 4:
											viewGPX(itemValue);
											break;
										case 5:
											shareGPX(itemValue);
											break;
										case 6:
											shareHistory();
											break;
										case 7:
											viewSplits(itemValue);
											break;
										case 8:
											shareSplits(itemValue);
											break;
										case 9:
											sendLogfile();
											break;
										case 10:
											shareAccelData();
										}
									}
								}
							);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	/**
	 * The first line is passed to createHdrString for the header row and is then also processed as
	 * an ordinary record, because the loop starts with the line already read. Each line that
	 * passes the filter adds itself to workoutList and its map2 to mylist. For example, three
	 * lines with the second outside the date range give two entries in each list and one header
	 * row. A missing file is logged and leaves the lists empty.
	 */
	void readData(File workoutFile) {
		InputStream fis = null;
		BufferedReader reader = null;
		// workoutList is not reset here, because it is appended to. Every caller clears it first.
		mylist = new ArrayList<HashMap<String, String>>();
		mylist_title = new ArrayList<HashMap<String, String>>();
		try {
			// a shared link is read through its provider, content:// and file:// alike
			fis = sharedUri != null ? getContentResolver().openInputStream(sharedUri) : new FileInputStream(workoutFile);
			reader = new BufferedReader(new InputStreamReader(fis));
			String line;
			line=reader.readLine();
			// The first record supplies the column headings and is also a workout
			createHdrString(line);
			
			for (; line != null; line = reader.readLine()) {
				String workout=createWorkoutString(line,false);
				if (workout != null) {
					workoutList.add(line);
					// map2 was just rebuilt by createWorkoutString for this line. Since it is a
					// fresh map each time, no two rows share a map.
					mylist.add(map2);
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "File not found: " + e.toString());
		} finally {
			try {
				if (reader != null) {
					reader.close();
					fis.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "File not found: " + e.toString());
			}
		}
	}
	/**
	 * Rewrite updated data
	 */
	void saveData() {
		OutputStream os = null;
		PrintStream ps = null;
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			File workoutFile = new File(path,Pedometer.workout_file);
			os = new FileOutputStream(workoutFile);
			ps = new PrintStream(os);
		} catch (IOException e) {
			Log.e(TAG, "File not found: " + e.toString());
		}
		try {
			for (int i = 0; i < workoutList.size(); i++) {
				ps.println((String) workoutList.get(i));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		try {
			if (os != null)
				os.close();
			if (ps != null)
				ps.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
    /**
     * A null workout means the record was filtered out, and nothing is shared. When
     * toMyExerciseLog is set, the chooser is limited to one fixed package. If no activity is
     * found, the share is retried with an unrestricted chooser.
     */
    public void shareWorkout(String record, boolean toMyExerciseLog) {	
    	String workout=createWorkoutString(record,toMyExerciseLog);
    	if (workout != null) {
	        try { 
	                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
	                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Pedometer");
	                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, workout);
	                if (toMyExerciseLog)
	                	sharingIntent.setPackage("com.welmetor.myexerciselogpro");
	                sharingIntent.setType("text/plain"); 
	                startActivity(Intent.createChooser(sharingIntent, "Share via")); 
	        } catch (android.content.ActivityNotFoundException ex) { 
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Pedometer");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, workout.toString());
                sharingIntent.setType("text/plain"); 
                startActivity(Intent.createChooser(sharingIntent, "Share via")); 
	        } 		
    	}
    }
	/**
	 * Lists every activity that accepts a text/plain ACTION_SEND and picks the first whose
	 * lowercased package or class name contains type, so type must be lowercase to match. That app
	 * alone is then offered in the chooser. If none matches, a general chooser is shown with the
	 * same subject and text. If no activity accepts the intent at all, nothing happens.
	 */
	private void initShareIntent (String type, String subject, String extra) {
	    boolean found = false;
	    final String workout = extra;
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("text/plain");
	    // gets the list of intents that can be loaded.
	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
	    if (!resInfo.isEmpty())
	    {
	       for (ResolveInfo info : resInfo)
	       {
	          if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type))
	          {
	             share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	             share.putExtra(android.content.Intent.EXTRA_TEXT, workout);
	             share.setPackage(info.activityInfo.packageName);
	             found = true;
	             break;
	          }
	       }
	       if (!found)
	       {
	    	   Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
               sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);
               sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, workout);
               sharingIntent.setType("text/plain"); 
               startActivity(Intent.createChooser(sharingIntent, "Select")); 
	          return;
	       }
	       startActivity(Intent.createChooser(share, "Select"));
	    }
	}
	// Dialog to get delete confirmation
	public void deleteDialog(int position, String itemText) {
		// On Ok, the record's map and split files are deleted, then the same index is removed from
		// workoutList and mylist. The file is rewritten, re-read and rebound, so the screen
		// reflects exactly what was saved.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Delete?");
		adb.setMessage("Are you sure you want to delete " + itemText);
		final int positionToRemove = position;
		adb.setNegativeButton("Cancel", null);
		adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				bModified = true;
				final String itemValue = (String) workoutList.get(positionToRemove);
				deleteGPXFile(itemValue);  // Delete the GPX/map file if it exists
				deleteSplitFile(itemValue); // Delete the split file if it exists
				// Both removals use the same index to keep the two lists aligned before the
				// rewrite.
				workoutList.remove(positionToRemove);
				// mylist is the one actually feeding the listview adapter
				mylist.remove(positionToRemove);
				// Try to refresh the view.
				listView.invalidateViews();
				// Save and re-read and fill in the workoutList
				saveData();
				// Cleared because readData appends. Otherwise the re-read records would follow the
				// surviving ones.
				workoutList = new ArrayList();
				readData(workoutFile); // load the workout list
				adapter2.notifyDataSetChanged();
				adapter_title.notifyDataSetChanged();
				populateList();
				Toast.makeText(getApplicationContext(),"Record :" + positionToRemove + "  ListItem : " + itemValue.substring(0, 28) + " deleted", Toast.LENGTH_LONG).show();
			}
		});
		adb.show();
	}
	public void viewWorkout(String record) {
		// Names are matched case-insensitively at any position, and the value is always the next
		// element. So every recognised name must be followed by a value. For example,
		// "Activity|Walk|Steps|1200" sets the steps text to 1200 and the title to "null Walk",
		// because no datetime is present.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.activity_history);
		TextView textViewCalories =(TextView)dialog.findViewById(R.id.textCalories);
		TextView textViewCaloriesLabel =(TextView)dialog.findViewById(R.id.textCaloriesl);
		TextView textViewSteps = (TextView)dialog.findViewById(R.id.textSteps);
		Chronometer mChronometer =(Chronometer)dialog.findViewById(R.id.chronometer);
		TextView textViewCadence =(TextView)dialog.findViewById(R.id.textCadence);
		TextView textViewDistance =(TextView)dialog.findViewById(R.id.textDistance);
		TextView textViewAverage =(TextView)dialog.findViewById(R.id.textAverage);
		TextView textViewDistancel =(TextView)dialog.findViewById(R.id.textDistancel);
		TextView textViewAveragel =(TextView)dialog.findViewById(R.id.textAveragel);
		TextView textViewAveHR =(TextView)dialog.findViewById(R.id.textAveHR);
		TextView textViewMaxHR =(TextView)dialog.findViewById(R.id.textMaxHR);
		String [] fields = record.split("\\|");
		String activity=null, datetime=null;
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].toLowerCase();
			if (field.equals("datetime")) {
				datetime = fields[i + 1];
			} else if (field.equals("activity")) {
				activity = fields[i + 1];
			} else if (field.equals("steps")) {
				textViewSteps.setText(fields[i+1]);
			} else if (field.equals("distance")) {
				textViewDistance.setText(fields[i+1]);
				textViewDistancel.setText("Distance ("+ Pedometer.distanceLabel + ")");
			} else if (field.equals("elapsed time")) {
				mChronometer.setText(fields[i+1]);
			} else if (field.equals("average")) {
				// Expects "number unit" separated by one space. For example, "4.1 km/h" shows 4.1
				// with the label "Average (km/h)".
				String [] f=fields[i + 1].split(" ");
				textViewAverage.setText(f[0]);
				textViewAveragel.setText("Average ("+f[1]+")");
			} else if (field.equals("cadence")) {
				textViewCadence.setText(fields[i+1]);
			} else if (field.equals("calories")) {
				textViewCalories.setText(fields[i+1]);
			} else if (field.equals("avehr")) {
				textViewAveHR.setText( fields[i+1]);
			} else if (field.equals("maxhr")) {
				textViewMaxHR.setText(fields[i+1]);
			}
		}
		dialog.setTitle(datetime + " " + activity);
		Button dialogButton = (Button) dialog.findViewById(R.id.buttonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
		});
		dialog.show();
	}
	public void viewGPX(String record) {
		String [] fields = record.split("\\|");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].toLowerCase().equals("gpxfile")) {
				sb.append(fields[i+1]);
			}
         }
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + path + "/" + sb.toString()), "application/gpx");
			startActivity(intent);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}

	public void shareGPX(String record) {
		// Gathers the record's map file name and summary fields, confirms the name stays inside
		// the app folder, and shares it through FileProvider. The authority string must be the one
		// the app's FileProvider is registered under. A record without gpxfile leaves filename
		// null, and the resulting exception is caught and printed.
		String [] fields = record.split("\\|");
		String filename = null, datetime=null, activity=null, distance=null, etime=null,steps=null;
		for (int i = 0; i < fields.length;i++) {
			String field=fields[i].toLowerCase();
			if (field.equals("datetime"))
				datetime = fields[i+1];
			else if (field.equals("gpxfile"))
				filename = fields[i+1];
			else if (field.equals("activity"))
				activity = fields[i+1];
			else if (field.equals("steps"))
				steps = fields[i+1];
			else if (field.equals("distance"))
				distance = fields[i+1];
			else if (field.equals("elapsed time"))
				etime = fields[i+1];
         }
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("application/gpx");
			File imageFile = fileInFolder(path, filename);
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.welmetor.pedometer.myfiles", imageFile);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
			shareIntent.putExtra(Intent.EXTRA_TEXT, "This is a gpx file from " + datetime + " ," + activity + ", time " + etime + ", distance " + distance + " miles, " + steps + " steps");
			startActivity(Intent.createChooser(shareIntent, "Share"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void viewHRM(String record) {
		// The value "none" marks a record without heart-rate data. Any other value, including an
		// empty name when the field is absent, opens HRMGraph with the FILE and DISTANCE extras.
		String [] fields = record.split("\\|");
		StringBuilder sb=new StringBuilder();
		String distance=null;
	    	
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].toLowerCase();
			if (field.equals("hrmfile")) {
				sb.append(fields[i+1]);
			} else if (field.equals("distance")) {
				distance=fields[i+1];
			}	
		}
		try {
			if (sb.toString().equals("none")) {
				Toast.makeText(this, "No HRM Data", Toast.LENGTH_SHORT).show();
			} else {
				Intent newintent = new Intent(this, HRMGraph.class);
				newintent.putExtra("FILE", sb.toString());
				newintent.putExtra("DISTANCE", distance);
				startActivity(newintent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void shareHRM(String record) {
		// Same pair scan as shareGPX, but for the hrmfile entry, shared as application/xml. A
		// value of "none" only shows a toast.
		String [] fields = record.split("\\|");
		String filename=null, datetime=null, activity=null, distance=null, etime=null,steps=null;
		for (int i = 0; i < fields.length;i++) {
			String field=fields[i].toLowerCase();
			if (field.equals("datetime"))
				datetime = fields[i+1];
			else if (field.equals("hrmfile"))
				filename = fields[i+1];
			else if (field.equals("activity"))
				activity = fields[i+1];
			else if (field.equals("steps"))
				steps = fields[i+1];
			else if (field.equals("distance"))
				distance = fields[i+1];
			else if (field.equals("elapsed time"))
				etime = fields[i+1];
         }
		if (filename.equals("none")) {
			Toast.makeText(getApplicationContext(), "No HRM data.", Toast.LENGTH_SHORT).show();
		} else {
			try {
				File path=getApplicationContext().getExternalFilesDir(null);
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("application/xml");
				File imageFile = fileInFolder(path, filename);
				Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.welmetor.pedometer.myfiles", imageFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "This is a hrm file from " + datetime + " ," + activity + ", time " + etime + ", distance " + distance + " miles, " + steps + " steps");
				startActivity(Intent.createChooser(shareIntent, "Share"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public void deleteGPXFile(String record) {
		// An empty name resolves to the app folder itself. It then fails fileInFolder's check,
		// because the folder's canonical path lacks the trailing separator, and the resulting
		// exception is caught, so the folder is never deleted. The delete result is ignored, so a
		// missing file passes silently.
		String [] fields = record.split("\\|");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].toLowerCase().equals("gpxfile")) {
				sb.append(fields[i+1]);
			}
    	}
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			File gpxFile = fileInFolder(path, sb.toString());
			gpxFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void deleteSplitFile(String record) {
		// Same as deleteGPXFile, for the splitfile entry, including the guard against an empty
		// name.
		String [] fields = record.split("\\|");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].toLowerCase().equals("splitfile")) {
				sb.append(fields[i+1]);
			}
		}
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			File file = fileInFolder(path, sb.toString());
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void shareHistory() {
		// Shares the whole history file on disk, not the filtered rows on screen.
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("application/xml");
			File imageFile = new File(path, Pedometer.workout_file);
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.welmetor.pedometer.myfiles", imageFile);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, Pedometer.workout_file);
			shareIntent.putExtra(Intent.EXTRA_TEXT, "This is the pedometer history file");
			startActivity(Intent.createChooser(shareIntent, "Share"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void shareSplits(String record) {
		// Shares the split file named by the record through FileProvider. The name is checked by
		// fileInFolder first, so a name outside the app folder throws and is caught.
		String [] fields = record.split("\\|");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].toLowerCase().equals("splitfile")) {
				sb.append(fields[i+1]);
			}
		}
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("application/xml");
			File imageFile = fileInFolder(path, sb.toString());
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.welmetor.pedometer.myfiles", imageFile);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
			shareIntent.putExtra(Intent.EXTRA_TEXT, "This is the pedometer split file");
			startActivity(Intent.createChooser(shareIntent, "Share"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String createWorkoutString(String record, boolean toMyExerciseLog) {
		// Returns readable text for a record and, as a side effect, replaces map2 with its display
		// columns, even when the record is filtered out. The datetime value is split on
		// whitespace: the first token is both the "date" column and the date parsed for filtering,
		// and the second becomes "time". Elapsed time is stored as "etime", and average keeps only
		// its number.
		String result=null;
		String [] fields = record.split("\\|");
		StringBuilder sb = new StringBuilder();
		map2 = new HashMap<String, String>();
		sb.append("\n\nfrom Pedometer\n");
		Date dd=null;
		String currentActivity="";
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].toLowerCase();
			if (field.equals("datetime")) {
				sb.append("Datetime " + fields[i + 1] + "\n");
				String [] fields2 = fields[i + 1].split("\\s+");
				dd=getDate(fields2[0]);
				map2.put("date", fields2[0]);
				if (fields2.length > 1) map2.put("time", fields2[1]);
			} else if (field.equals("activity")) {
				sb.append("Activity " + fields[i + 1] + "\n");
				currentActivity=fields[i+1].trim();
				map2.put(field, fields[i + 1].trim());
			} else if (field.equals("steps")) {
				sb.append("Steps " + fields[i + 1] + "\n");
				map2.put(field, fields[i + 1].trim());
			} else if (field.equals("distance")) {
				sb.append("Distance " + fields[i + 1] + " " + Pedometer.distanceLabel+ "\n");
				map2.put(field, fields[i + 1].trim());
			} else if (field.equals("elapsed time")) {
				sb.append("Time " + fields[i + 1] + "\n");
				map2.put("etime", fields[i + 1].trim());  // Store as a separate field
			} else if (field.equals("average")) {
				sb.append("Average " + fields[i + 1] + "\n");
				String [] fields2 = fields[i + 1].split("\\s+");
				map2.put(field, fields2[0].trim());
			} else if (field.equals("cadence")) {
				sb.append("Cadence " + fields[i + 1] + "\n");
				map2.put(field, fields[i + 1].trim());
			} else if (field.equals("calories")) {
				sb.append("Calories " + fields[i + 1] + "\n");
				map2.put(field, fields[i + 1].trim());
			} else if (field.equals("avehr")) {
				sb.append("Ave HR " + fields[i + 1] + "\n");
				map2.put(field, fields[i + 1].trim());
			} else if (field.equals("maxhr")) {
				sb.append("Max HR " + fields[i + 1] + "\n");
				map2.put(field, fields[i + 1].trim());
			}
		}
		// Both bounds parse to midnight and before/after are strict, so a record dated on either
		// bound day is kept. When both bounds are set, a record with no parsable date is excluded.
		// Null is returned for excluded records.
		if ((sDate==null || eDate==null || (dd != null && !(dd.before(sDate) || dd.after(eDate)))) &&
			(activity==null || activity.equals("ALL") || activity.equals(currentActivity))) {
			// The weight line is added only for export, not for on-screen or plain shares.
			if (toMyExerciseLog) sb.append("Weight " + Pedometer.WEIGHT + "\n");
			 result=sb.toString();
		}
		return result;
	}
	public void createHdrString(String line) {
		// Only names present in the first line get a heading, so a column missing there stays
		// blank in the header even if later lines have it. "Time" is added only if the first
		// datetime value has a second token. A null line (empty file) adds no header row.
		if (line != null) {
			String [] fields = line.split("\\|");
			map1 = new HashMap<String, String>();
			for (int i = 0; i < fields.length; i++) {
				String field = fields[i].toLowerCase();
				if (field.equals("datetime")) {
					String [] fields2 = fields[i + 1].split("\\s+");
					map1.put("date", "Date            ");
					if (fields2.length > 1) map1.put("time", "Time        ");
				} else if (field.equals("activity")) {
					map1.put(field, "Activity");
				} else if (field.equals("steps")) {
					map1.put(field, "    Steps");
				} else if (field.equals("distance")) {
					map1.put(field, "Distance");
				} else if (field.equals("elapsed time")) {
					map1.put("etime", "Duration");  // Store as a separate field
				} else if (field.equals("average")) {
					map1.put(field, "Average");
				} else if (field.equals("cadence")) {
					map1.put(field, "Cadence");
				} else if (field.equals("calories")) {
					map1.put(field, "Calories");
				} else if (field.equals("avehr")) {
					map1.put(field, "Ave HR");
				} else if (field.equals("maxhr")) {
					map1.put(field, "Max HR");
				}
			}
			if (map1 != null) mylist_title.add(map1);
		}
	}
	public void viewSplits(String record) {
		// Opens SplitList with the split file name from the record. The name is empty when the
		// record has no splitfile field.
		String [] fields = record.split("\\|");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].toLowerCase().equals("splitfile")) {
				sb.append(fields[i+1]);
			}
		}
		try {
			Intent newintent = new Intent(this, SplitList.class);
			newintent.putExtra("FILE", sb.toString());
			startActivity(newintent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void viewHRData(String record) {
		// Shows the zone values exactly as stored in the record. The labels append the current
		// Pedometer.zone1–zone5 settings, and Zone0 has none.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.heartrate);
		TextView textViewZone0 =(TextView)dialog.findViewById(R.id.textZone0);
		TextView textViewZone1 =(TextView)dialog.findViewById(R.id.textZone1);
		TextView textViewZone2 =(TextView)dialog.findViewById(R.id.textZone2);
		TextView textViewZone3 =(TextView)dialog.findViewById(R.id.textZone3);
		TextView textViewZone4 =(TextView)dialog.findViewById(R.id.textZone4);
		TextView textViewZone5 =(TextView)dialog.findViewById(R.id.textZone5);
		TextView textViewZone0l=(TextView)dialog.findViewById(R.id.textZone0L);
		TextView textViewZone1l=(TextView)dialog.findViewById(R.id.textZone1L);
		TextView textViewZone2l=(TextView)dialog.findViewById(R.id.textZone2L);
		TextView textViewZone3l=(TextView)dialog.findViewById(R.id.textZone3L);
		TextView textViewZone4l=(TextView)dialog.findViewById(R.id.textZone4L);
		TextView textViewZone5l=(TextView)dialog.findViewById(R.id.textZone5L);
		TextView textViewAveHR =(TextView)dialog.findViewById(R.id.textAveHR);
		TextView textViewMaxHR =(TextView)dialog.findViewById(R.id.textMaxHR);
		
		String [] fields = record.split("\\|");
		String activity=null, datetime=null;
		textViewZone0l.setText("Zone0 ");
		textViewZone1l.setText("Zone1 " + Pedometer.zone1);
		textViewZone2l.setText("Zone2 " + Pedometer.zone2);
		textViewZone3l.setText("Zone3 " + Pedometer.zone3);
		textViewZone4l.setText("Zone4 " + Pedometer.zone4);
		textViewZone5l.setText("Zone5 " + Pedometer.zone5);
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].toLowerCase();
			if (field.equals("datetime")) {
				datetime = fields[i + 1];
			} else if (field.equals("activity")) {
				activity = fields[i + 1];
			} else if (field.equals("zone0")) {
				textViewZone0.setText(fields[i+1]);
			} else if (field.equals("zone1")) {
				textViewZone1.setText(fields[i+1]);
			} else if (field.equals("zone2")) {
				textViewZone2.setText(fields[i+1]);
			} else if (field.equals("zone3")) {
				textViewZone3.setText(fields[i+1]);
			} else if (field.equals("zone4")) {
				textViewZone4.setText(fields[i+1]);
			} else if (field.equals("zone5")) {
				textViewZone5.setText(fields[i+1]);
			} else if (field.equals("avehr")) {
				textViewAveHR.setText(fields[i+1]);
			} else if (field.equals("maxhr")) {
				textViewMaxHR.setText(fields[i+1]);
			} 
		}
		dialog.setTitle(datetime + " " + activity);
		Button dialogButton = (Button) dialog.findViewById(R.id.buttonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
		});
		dialog.show();
	}
	
	public void viewHRData2(String record) {
		// Unlike viewHRData, this recomputes zone times from the HR file. It stores the file name
		// in the shared Pedometer.hrm_file_name, calls ForegroundService.resetHRData, then
		// Constants.readHRData, and finally formats Pedometer.zone0t–zone5t. If the name escapes
		// the app folder, it returns before the dialog is shown.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.heartrate);
		TextView textViewZone0 =(TextView)dialog.findViewById(R.id.textZone0);
		TextView textViewZone1 =(TextView)dialog.findViewById(R.id.textZone1);
		TextView textViewZone2 =(TextView)dialog.findViewById(R.id.textZone2);
		TextView textViewZone3 =(TextView)dialog.findViewById(R.id.textZone3);
		TextView textViewZone4 =(TextView)dialog.findViewById(R.id.textZone4);
		TextView textViewZone5 =(TextView)dialog.findViewById(R.id.textZone5);
		TextView textViewZone0l=(TextView)dialog.findViewById(R.id.textZone0L);
		TextView textViewZone1l=(TextView)dialog.findViewById(R.id.textZone1L);
		TextView textViewZone2l=(TextView)dialog.findViewById(R.id.textZone2L);
		TextView textViewZone3l=(TextView)dialog.findViewById(R.id.textZone3L);
		TextView textViewZone4l=(TextView)dialog.findViewById(R.id.textZone4L);
		TextView textViewZone5l=(TextView)dialog.findViewById(R.id.textZone5L);
		TextView textViewAveHR =(TextView)dialog.findViewById(R.id.textAveHR);
		TextView textViewMaxHR =(TextView)dialog.findViewById(R.id.textMaxHR);
		
		String [] fields = record.split("\\|");
		String activity=null, datetime=null;
		textViewZone0l.setText("Zone0 ");
		textViewZone1l.setText("Zone1 " + Pedometer.zone1);
		textViewZone2l.setText("Zone2 " + Pedometer.zone2);
		textViewZone3l.setText("Zone3 " + Pedometer.zone3);
		textViewZone4l.setText("Zone4 " + Pedometer.zone4);
		textViewZone5l.setText("Zone5 " + Pedometer.zone5);
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].toLowerCase();
			if (field.equals("datetime")) {
				datetime = fields[i + 1];
			} else if (field.equals("activity")) {
				activity = fields[i + 1];
			} else if (field.equals("avehr")) {
				textViewAveHR.setText(fields[i+1]);
			} else if (field.equals("maxhr")) {
				textViewMaxHR.setText(fields[i+1]);
			} else if (field.equals("hrmfile")) {
				Pedometer.hrm_file_name=fields[i+1];
			}
		}
		ForegroundService.resetHRData();
		File path=Pedometer.pedometerContext.getExternalFilesDir(null);
		File hrFile;
		try {
			hrFile = fileInFolder(path, Pedometer.hrm_file_name);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Constants.readHRData(hrFile);

		// The zone totals are treated as milliseconds and truncated to whole seconds: 90500
		// becomes 90 seconds before formatting.
		textViewZone0.setText(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone0t)));
		textViewZone1.setText(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone1t)));
		textViewZone2.setText(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone2t)));
		textViewZone3.setText(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone3t)));
		textViewZone4.setText(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone4t)));
		textViewZone5.setText(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone5t)));

		dialog.setTitle(datetime + " " + activity);
		Button dialogButton = (Button) dialog.findViewById(R.id.buttonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
		});
		dialog.show();
	}

	File generateLog() {
		// Creates MyFolder under the external storage root if needed, then runs logcat with -d
		// (dump and exit) into a file named with the current timestamp. It returns null if the
		// command cannot be started.
		File logFolder = new File(Environment.getExternalStorageDirectory(), "MyFolder");
		if(!logFolder.exists()) {
			logFolder.mkdir();
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(Calendar.getInstance().getTime());
		String filename="pedometer_log_" + date + ".log";
		File logFile = new File(logFolder, filename);
		try {
			String[] cmd = new String[] {"logcat", "-d", "-f", logFile.getAbsolutePath(), "-v", "time", "ActivityManager:W", "myapp:D"};
			Runtime.getRuntime().exec(cmd);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			logFile=null;
		}
		return logFile;
	}
	public void sendLogfile() {
		// Attaches the generated log through FileProvider to an ACTION_SEND with a fixed
		// recipient, subject and text. FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
		File logFile=generateLog();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.welmetor.pedometer.myfiles", logFile);
		String[] to = {"support@pedometer.example"};
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, "Attached is a logfile from the pedometer app.");
		intent.putExtra(Intent.EXTRA_SUBJECT, "pedometer logfile");
		intent.setType("multipart/");
		startActivity(intent);
	}
	public void shareAccelData() {
		// Overwrites the shared Pedometer.accel_file_name with a fixed name before sharing that
		// file. The subject comes from ForegroundService.accel_file.
		try {
			File path=getApplicationContext().getExternalFilesDir(null);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("application/xml");
			Pedometer.accel_file_name="accel_data.txt";
			File logFile = new File(path, Pedometer.accel_file_name);
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.welmetor.pedometer.myfiles", logFile);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, ForegroundService.accel_file);
			startActivity(Intent.createChooser(shareIntent, "Share"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean HRMFileExists(String record) {
		// The "none" check runs after every field, so the method returns false with a toast as
		// soon as an hrmfile value of "none" is read. fname follows the collected name, which
		// stays empty until hrmfile is found. A record without that field therefore checks "",
		// which fileInFolder rejects, and the method returns false.
		boolean found=false;
		String [] fields = record.split("\\|");
		StringBuilder sb = new StringBuilder();
		String fname=null;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].toLowerCase().equals("hrmfile")) {
				sb.append(fields[i+1]);
			}
			if (sb.toString().equals("none")) {
				Toast.makeText(this, "No HRM Data", Toast.LENGTH_SHORT).show();
				return found;
			} else {
				fname=sb.toString();
			}
		}
		if (fname != null)
			try {
				File path=Pedometer.pedometerContext.getExternalFilesDir(null);
				File logFile = fileInFolder(path, fname);
				found=logFile.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return found;
	}
	/**
	 * Rejects names whose canonical path leaves base. With base /a/files, "../x.txt" resolves to
	 * /a/x.txt, which lacks the "/a/files/" prefix, so it throws. The appended separator also
	 * stops /a/files2/x from passing. A null base is checked against the current directory.
	 */
	private static File fileInFolder(File base, String name) throws IOException {
		File file = new File(base, name);
		File dir = base != null ? base : new File("");
		String basePath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid file name: " + name);
		return file;
	}
	public static Date getDate(String date) {
		// Parses yyyy-MM-dd to midnight in the default time zone. It returns null for null input
		// or any parse error, because the exception is swallowed.
		Date date1 = null;
		if (date != null)
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				date1 = sdf.parse(date);
			} catch (Exception ex1) {
			}
		return date1;
	}
	public String handleSendText(Intent intent) {
	    // Takes the URI of the first ClipData item and stores it in sharedUri, which readData then
	    // opens. The returned path only names workoutFile. A missing clip or a first item without
	    // a URI returns null.
	    intent.getData();
	    ClipData clipData = intent.getClipData();
	    // text without a file link leaves the own history in place
	    if (clipData == null || clipData.getItemAt(0).getUri() == null)
	    	return null;
	    clipData.getDescription().toString();
	    ClipData.Item item = clipData.getItemAt(0);
	    Uri curi = item.getUri();
	    sharedUri = curi;
	    String path = curi.getPath();
	    return path;
	}
	private void buildAlertYNMessage(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
        .setCancelable(false)
        .setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	alertYes = true;
                    }
                })
        .setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                         alertYes = false;
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
