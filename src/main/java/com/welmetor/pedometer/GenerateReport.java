/*
 * Lets the user pick a date range, an activity and, when the graph box is checked, a data field,
 * then opens HistoryGraphs or HistoryList with those choices as intent extras. onCreate sizes the
 * controls from the screen, fills the field spinner with fixed names and the activity spinner from
 * the workout file, and seeds both date buttons. The start date, its text and the end-date text
 * are kept in static fields, so they outlive a recreated activity in the same process. Each launch
 * method reads the spinners and the button texts at the moment of the tap, so the button text is
 * what the next screen receives as dates.
 */
package com.welmetor.pedometer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GenerateReport extends Activity {
	// for manipulating date
	static Calendar startDate = null;
	static Calendar endDate = null;
	static int year = 0;
	static int month = 0;
	// date
	static int thisYear = 0;
	/**
	 * Start date as yyyy-MM-dd; null until onCreate defaults it to January 1 of the current year,
	 * then replaced by each start-date pick.
	 */
	static String my_date = null;
	/**
	 * Text shown on the end-date button; set to today only while null, then overwritten by each
	 * end-date pick.
	 */
	static String todaysDate = null;
	/**
	 * Mirrors the graph check box: detail uses it to choose between the graph and list screens,
	 * and it is sent as GRAPH to HistoryGraphs.
	 */
	boolean doGraph = false;
	CheckBox graphBox = null;
	/**
	 * Dates of the first and last workout lines with at least four fields, filled by readData.
	 */
	public Date d1 = null;
	public Date d2 = null;
	

	// Field Spinner
	Spinner fieldSpinner = null;
	// Activity Spinner
	Spinner activitySpinner = null;
	Spinner spinner2 = null;
	Spinner spinner3 = null;
	// Start Date Button
	Button startDateBtn = null;
	// End Date Button
	Button endDateBtn = null;
	
	// Logging
	String TAG = "Pedometer";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		// Need to offset for statusbar if applicable...
		int statusBarHeight = getStatusBarHeight();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Three status-bar heights come off before dividing. For example, a 1080x1920 display with
		// a 63-pixel bar leaves 1731, so each row gets 1731/8 = 216 pixels and each of the four
		// buttons 1080/4 = 270 wide.
		int height = size.y - statusBarHeight * 3;
		int quarterWidth = width/4;
		int eighthHeight = height/8;
		int tvWidth = width/4;
		int tvHeight = height/8;
		Button buttona = (Button) findViewById(R.id.buttona);
		Button buttonb = (Button) findViewById(R.id.buttonb);
		Button buttonc = (Button) findViewById(R.id.buttonc);
		Button buttond = (Button) findViewById(R.id.buttond);
		startDateBtn = (Button) findViewById(R.id.startDate);
		endDateBtn = (Button) findViewById(R.id.endDate);
		TextView startDateTV = (TextView) findViewById(R.id.startDatel);
		TextView endDateTV = (TextView) findViewById(R.id.endDatel);
		TextView activitySpinnerLabel = (TextView) findViewById(R.id.activityspinnerl);
		activitySpinner = (Spinner) findViewById(R.id.activityspinner);
		graphBox = (CheckBox)findViewById(R.id.chkGraph);
		fieldSpinner = (Spinner)findViewById(R.id.fieldSpinner);
		// Initialize graphBox
		if(doGraph){
			fieldSpinner.setVisibility(View.VISIBLE);
		}else{
			fieldSpinner.setVisibility(View.INVISIBLE);
		}
		// Manipulate sizes based on screen size and orientation:
		startDateBtn.setHeight(tvHeight);
		startDateTV.setHeight(tvHeight);
		endDateBtn.setHeight(tvHeight);
		endDateTV.setHeight(tvHeight);
		activitySpinner.setMinimumHeight(tvHeight);
		fieldSpinner.setMinimumHeight(tvHeight);
		addItemsOnFieldSpinner();
		
		buttona.setHeight(tvHeight);
		buttonb.setHeight(tvHeight);
		buttonc.setHeight(tvHeight);
		buttond.setHeight(tvHeight);
		buttona.setWidth(tvWidth);
		buttonb.setWidth(tvWidth);
		buttonc.setWidth(tvWidth);
		buttond.setWidth(tvWidth);
		// The calendars are created only when null, so after a rotation the earlier picks are
		// kept.
		if (startDate == null)
			startDate = Calendar.getInstance();
		if (endDate == null)
			endDate = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		thisYear = year;
		month = cal.get(Calendar.MONTH);
		// todaysDate and my_date are defaulted only while null, so a recreated activity shows the
		// dates already picked rather than today and January 1.
		if (todaysDate == null)
			todaysDate = getTodaysDateString();
		// Get start date and end date
		if (my_date == null)
			my_date = String.format("%04d-%02d-%02d", thisYear,1,1);
		if (my_date != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// A parse failure is ignored and leaves startDate at its previous value, which is
			// today on the first creation.
			try {
				startDate.setTime(sdf.parse(my_date));				
			} catch (Exception ex) {
				
			}
		}
		startDateBtn.setText(my_date);
		endDateBtn.setText(todaysDate);
		// Called after the field spinner is filled, and it replaces the activity spinner's
		// adapter.
		readData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies the check box state to doGraph and to the field spinner's visibility; doGraph
		// does not use its View argument, so null is fine.
		doGraph(null);		
	}
	/**
	 * A checked graph box opens HistoryGraphs with GRAPH true; otherwise HistoryList opens. Both
	 * receive the workout file name, the selected activity and field, and the two button texts as
	 * STARTDATE and ENDDATE.
	 */
	public void detail(View view){
		Intent i;
		if(doGraph){
		 i = new Intent(this, HistoryGraphs.class);
			i.putExtra("GRAPH", doGraph);
		}else{
			i = new Intent(this, HistoryList.class);
		}
		i.putExtra("FILE", Pedometer.workout_file);
		String activity = String.valueOf(activitySpinner.getSelectedItem());
		i.putExtra("ACTIVITY", activity);
		// The field is sent even while its spinner is hidden, and it then carries the current or
		// first selection.
		String field=String.valueOf(fieldSpinner.getSelectedItem());
		i.putExtra("FIELD", field);
		i.putExtra("STARTDATE", startDateBtn.getText().toString());
		i.putExtra("ENDDATE", endDateBtn.getText().toString());
		startActivity(i);
		
	}
	/**
	 * Click handler for the check box; the View argument is not used.
	 */
	public void doGraph(View view){
		if(graphBox.isChecked()){
			doGraph = true;
			fieldSpinner.setVisibility(View.VISIBLE);
		}else{
			doGraph = false;
			fieldSpinner.setVisibility(View.INVISIBLE);
		}		
	}
	/**
	 * The three AVE flags choose the averaging period, and exactly one of them is true here;
	 * monthly and yearly below set the other one.
	 */
	public void daily(View view){
		Intent i = new Intent(this, HistoryGraphs.class);
		i.putExtra("FILE", Pedometer.workout_file);
		i.putExtra("DAILYAVE", true);
		i.putExtra("MONTHLYAVE", false);
		i.putExtra("YEARLYAVE", false);
		i.putExtra("GRAPH", doGraph);
		String activity = String.valueOf(activitySpinner.getSelectedItem());
		i.putExtra("ACTIVITY", activity);
		String field=String.valueOf(fieldSpinner.getSelectedItem());
		i.putExtra("FIELD", field);
		i.putExtra("STARTDATE", startDateBtn.getText().toString());
		i.putExtra("ENDDATE", endDateBtn.getText().toString());
		startActivity(i);
		
	}
	public void monthly(View view){
		Intent i = new Intent(this, HistoryGraphs.class);
		i.putExtra("FILE", Pedometer.workout_file);
		i.putExtra("DAILYAVE", false);
		i.putExtra("MONTHLYAVE", true);
		i.putExtra("YEARLYAVE", false);
		i.putExtra("GRAPH", doGraph);
		String activity = String.valueOf(activitySpinner.getSelectedItem());
		i.putExtra("ACTIVITY", activity);
		// Only this path upper-cases the field, so Steps arrives as STEPS.
		String field=String.valueOf(fieldSpinner.getSelectedItem().toString().toUpperCase());
		i.putExtra("FIELD", field);
		i.putExtra("STARTDATE", startDateBtn.getText().toString());
		i.putExtra("ENDDATE", endDateBtn.getText().toString());
		startActivity(i);
		
	}
	public void yearly(View view){
		Intent i = new Intent(this, HistoryGraphs.class);
		i.putExtra("FILE", Pedometer.workout_file);
		i.putExtra("DAILYAVE", false);
		i.putExtra("MONTHLYAVE", false);
		i.putExtra("YEARLYAVE", true);
		i.putExtra("GRAPH", doGraph);
		String activity = String.valueOf(activitySpinner.getSelectedItem());
		i.putExtra("ACTIVITY", activity);
		String field=String.valueOf(fieldSpinner.getSelectedItem());
		i.putExtra("FIELD", field);
		i.putExtra("STARTDATE", startDateBtn.getText().toString());
		i.putExtra("ENDDATE", endDateBtn.getText().toString());
		startActivity(i);		
	}
	// Date methods
	public void startDate(View v) {
		// The dialog opens on the current startDate; Calendar.DATE is the day of the month.
		DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int mon, int day) {
				// DatePicker months start at zero, so mon 0 becomes "01". The static my_date keeps
				// the choice, so a rotation shows it again.
				my_date = String.format("%04d-%02d-%02d", year,
						mon + 1, day);
				Button startDateBtn = (Button) findViewById(R.id.startDate);
				startDateBtn.setText(my_date);
				if (my_date != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						startDate.setTime(sdf.parse(my_date));
					} catch (Exception ex) {

					}
				}
			}
		};
		Dialog mDialog = new DatePickerDialog(this, mDatesetListener,
				startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
				startDate.get(Calendar.DATE));
		mDialog.show();
	}

	/**
	 * Same flow as startDate but for the end date. The local my_date hides the static one, so only
	 * todaysDate and endDate keep the pick.
	 */
	public void endDate(View v) {
		DatePickerDialog.OnDateSetListener mDatesetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker arg0, int year, int mon, int day) {
				String my_date = String.format("%04d-%02d-%02d", year,
						mon + 1, day);
				// Despite its name, this startDateBtn is the end-date button.
				Button startDateBtn = (Button) findViewById(R.id.endDate);
				startDateBtn.setText(my_date);
				// onCreate shows the end date from todaysDate
				todaysDate = my_date;
				if (my_date != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						endDate.setTime(sdf.parse(my_date));
					} catch (Exception ex) {

					}
				}
			}
		};
		Dialog mDialog = new DatePickerDialog(this, mDatesetListener,
				endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH),
				endDate.get(Calendar.DATE));
		mDialog.show();
	}

	// Add items to Field Spinner
	public void addItemsOnFieldSpinner() {
		 Spinner spinner = (Spinner) findViewById(R.id.fieldSpinner);
		 // Fixed field names in display order; the first, Steps, is the default selection.
		 List<String> list = new ArrayList<String>();
		 list.add("Steps");
		 list.add("Distance");
		 list.add("Time");
		 list.add("Calories");
		 list.add("Cadence");
		 list.add("Speed");
		 ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				 this, android.R.layout.simple_spinner_item, list);
		 dataAdapter
		 .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinner.setAdapter(dataAdapter);
		 }
	
	// Reads the workout file and fills the activity spinner
	void readData() {
		FileInputStream fis = null;
		BufferedReader reader = null;
        activitySpinner = (Spinner) findViewById(R.id.activityspinner);
        // LinkedHashSet drops repeated activity names and keeps them in first-seen order.
        Set<String> activity = new LinkedHashSet<String> ();
		
		try {

			File sdCard = getApplicationContext().getExternalFilesDir(null);
			File file = new File(sdCard, Pedometer.workout_file);
			fis = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fis));
			String line = reader.readLine();
			String date = "";
			int npts = 0;
			// ALL is added only after the file opens, so it is first and the default choice; a
			// missing file leaves the activity spinner empty.
			activity.add("ALL");
			while (line != null) {
				// Each line holds key|value pairs. Every even-index key equal to activity, in any
				// case, adds the value after it; for example activity|Walk adds Walk.
				String[] fields = line.split("\\|");
				for(int i = 0; i < fields.length; i+=2){
					if(fields[i].equalsIgnoreCase("activity")){
						activity.add(fields[i+1]);
					}
				}
				//Parse the date
				String workoutDate = fields[1];
				String[] workdateparts = workoutDate.split(" ");
				// npts is 0 before any line and 1 after the first, then rises on each line with
				// four or more fields. d1 is set only while it is 1, so d1 gets the first such
				// line's date and d2 the last one's.
				if (npts == 0) {
					date = HistoryGraphs.getDateString(workdateparts[0]);
					npts++;
				}

				if (fields.length >= 4) {
					Date dd = HistoryGraphs.getDate(HistoryGraphs.getDateString(workdateparts[0]));
					if (npts == 1)
						d1 = dd;
					d2 = dd;
					npts++;
				}
				line = reader.readLine();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "IO Exception: " + e.toString());
		} catch (Exception e) {
			// Any other exception, such as a line too short for fields[1] or fields[i+1], ends
			// reading here; the activities gathered so far still reach the spinner.
			Log.e(TAG, "Exception: " + e.toString());
		} finally {
			if (reader != null) {
		            try {
		                reader.close();
		                fis.close();
		            } catch (IOException e2) {
		                Log.e(TAG, "File not found: " + e2.toString());
		            }
		        }
		}
		List aList = new ArrayList(activity);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, aList);
		dataAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(dataAdapter);
		
		return;
	}
	public static String getTodaysDateString(){
		 //Get current date:
	     Calendar cal = Calendar.getInstance();
	     // Calendar months count from zero, hence the +1.
	     String date = String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
	     return date;
	}
	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name; 0 is returned when it is
		// not found.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
