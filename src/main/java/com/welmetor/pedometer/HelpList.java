/*
 * Shows a help screen for the pedometer: a list of thirteen topic titles, where tapping a title
 * opens a dialog with that topic's paragraph. onCreate inflates the layout, fills the helpText
 * array through initText, then builds the title list, adapter and click listener in populateList.
 * Titles and texts are tied only by index: the title at list position n is paired with
 * helpText[n]. The two must therefore stay in the same order and have the same count.
 */
package com.welmetor.pedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HelpList extends Activity
{
	private static final String TAG= "HelpList";
	ListView listView ;
	/**
	 * Titles shown in the list. onCreate replaces this list with a fresh one before populateList
	 * fills it, so each created activity starts from an empty list.
	 */
	List helpList= new ArrayList<String>();
	ArrayAdapter<String> adapter = null;
	/**
	 * Help paragraphs, one per list title. The fixed size of 13 matches the titles added in
	 * populateList. A click reads helpText[position] directly, so a title beyond index 12 would
	 * throw ArrayIndexOutOfBoundsException.
	 */
	String[] helpText= new String[13];
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, otherwise the lookup returns null and
        // populateList fails when it uses listView.
        setContentView(R.layout.help_list);
        listView=(ListView) findViewById(R.id.list);
        helpList=new ArrayList();
        // Texts are filled first so every index holds a paragraph before the listener can read it.
        // populateList also needs listView from the line above.
        initText();
        populateList();   
     }	
	
	/**
	 * Builds each topic's paragraph in a StringBuilder and stores it at the index of the matching
	 * title. A new builder is started for each entry so text does not carry over. Paragraph breaks
	 * use embedded blank-line newlines, which the dialog message shows as written.
	 */
	void initText()
	{
		StringBuilder sb= new StringBuilder();
		sb.append(" This pedometer app was designed for tracking your steps, cadence, pace, distance and calories burned while walking or running.");
		sb.append(" Most advice for running recommends a cadence of 180 steps per minute. This will seem quite fast.");
		sb.append(" When I started using the app, my cadence was in the upper 160s and now I am running in the lower 170s.");
		sb.append("\n\n The app has been tested by carrying the phone in an arm band for running and in a pocket for walking.");
		sb.append("The phone's built in step counter is used if available, otherwise the accelerometer is used to count steps.");
		sb.append(" For accelerometer use, any other method of carrying the phone may require an adjustment to the thresholds found in advanced settings.");
		sb.append(" It is important to make sure the correct activity is selected for the step counter and calorie calculation, to function properly.");
		sb.append("\n\n  Some phones may require the screen to stay on for the accelerometer to work properly. If you find that it is not working correctly");
		sb.append(" try leaving the screen on and clicking the Lock Screen checkbox which will disable all buttons except HOME.");
		sb.append(" The Lock Screen checkbox will dim the screen to conserve battery life.");
		sb.append("\n\n  For best GPS results, wait until the Title turns from Red to Green before starting your activity.");
		sb.append(" You can press the start button before you start your activity if you have Auto Pause set.");
		sb.append("\n\n You can connect to a bluetooth Heart Rate Monitor after performing a Scan for HRM.");
		sb.append(" This feature has been tested with the WAHOO TICR Heart Rate Monitor.");
		sb.append(" During cycling the best connection has been found using the right or left rear pocket of the cycling jersey. Avoid the center rear pocket.");
		sb.append("\n If you want to only count daily steps, turn off the gps and audio. The app will automatically save and reset your data at midnight.");
		
		// Index 0 pairs with "General Info". Keep every slot in the same order as the titles added
		// in populateList.
		helpText[0]=sb.toString();
		sb= new StringBuilder();
		sb.append("Pedometer uses a gps for measuring distance, but if it is not available such as running on a treadmill, it can be turned off.");
		sb.append(" Then it will use stride length for measuring distance. Your walking or running stride length can changed in Advanced Settings.");
		sb.append("\n\n Autopause will stop the timer whenever it doesn't detect steps.");
		sb.append(" Time will not be recorded while not moving if Auto Pause is set");
		sb.append("\n\n Audio will turn on or off the audio feedback during your activity");
		sb.append("\n\nIf you prefer metric units, select the Metric option");
		sb.append("\n\nIf you want to use a Heart Rate Monitor, click on Use HRM.");
		helpText[1]=sb.toString();
		sb= new StringBuilder();
		sb.append("The step measuring threshold is different for walking and running and so the appropriate activity should be set here.");
		sb.append("Selecting the bike activity will disable the step counting.");
		sb.append("A bike selection will set the gps to very fine, run to fine and walk to medium. They can be changed in GPS settings.");
		helpText[2]=sb.toString();
		sb= new StringBuilder();
		sb.append("Pedometer can optionally provide audio feedback while running or walking at distances of .25, .5, 1.0, 2.0 or 5.0 miles(Km) or none, which is set here.");
		helpText[3]=sb.toString();
		sb= new StringBuilder();
		sb.append("You can change which audio information is provided during your activity:");
		sb.append(" Distance, Elapsed Time, Average Speed, Cadence, Calories, Split Average Speed, Split Cadence, GPS Ready");
		
		helpText[4]=sb.toString();
		sb= new StringBuilder();
		sb.append("You can set whether you prefer your average to be Pace (minutes per mile(Km)) or Miles(Km) per Hour. Bike defaults to MPH.");
		helpText[5]=sb.toString();
		sb= new StringBuilder();
		sb.append("You can set how frequent you want GPS updates. If your activity is long and you find your battery usage too high,");
		sb.append(" you can change the frequency. Fine is the most frequent and coarse the least. You can also choose to use Network location services.");
		helpText[6]=sb.toString();
		sb= new StringBuilder();
		sb.append("How many GPX maps of your route can be set. One for every day of the week, month, year, or all.");
		sb.append(" Only one per day will be saved however for each except for all. You will need a GPX Viewer app to view the maps.");
		sb.append(" The same number of Split files will also be saved.");
		helpText[7]=sb.toString();
		sb=new StringBuilder();
		sb.append("You can view a list of your activities. Click on a day and you can export the workout to the App MyExerciseLogPro, view the workout, share the workout, delete the workout, ");
		sb.append("view a map of the workout, share the map of the workout, share all the history, view the workout splits. The share function can be used to backup ");
		sb.append("the history file or any of the map files, either by email or adding it to something like Dropbox or Google MyDrive.");
		helpText[8]=sb.toString();
		sb=new StringBuilder();
		sb.append("If bluetooth is enabled, a scan will be done for bluetooth Heart Rate Monitors. Click on the name of you HRM.");
		sb.append(" Then click on Connect [HRM device name]. Current and average heart will be displayed.");
		helpText[9]= sb.toString();
		sb=new StringBuilder();
		// The zone lines are fixed text, each ended by a newline, so the dialog shows them one per
		// line.
		sb.append("Set the max zone HR alarm. If your hr exceeds the max for the zone, the alarm will beep. \n");
		sb.append("Zone1 Max 64% Recovery\n");
   		sb.append("Zone2 Max 74% Base Aerobic\n");
   		sb.append("Zone3 Max 84% General Aerobic\n");
   		sb.append("Zone4 Max 91% Anabolic Threshold\n");
   		helpText[10]= sb.toString();
   		sb=new StringBuilder();
   		sb.append("Set the min zone HR alarm. If your HR is below the min for the zone, the alarm will beep. \n");
   		sb.append("Zone1 Min 50% Recovery\n");
   		sb.append("Zone2 Min 65% Base Aerobic\n");
   		sb.append("Zone3 Min 75% General Aerobic\n");
   		sb.append("Zone4 Min 85% Anabolic Threshold\n");
   		sb.append("Zone5 Min 92% Anabolic Threshold\n");
   		helpText[11]= sb.toString();
   		sb=new StringBuilder();
   		sb.append("You can adjust the threshold used by the step counter for run and walk here, if you phone does not have a built in step counter.");
   		sb.append(" You can also change your stride length for walk or run. The weight used for the calorie calculation is set here.");
   		sb.append(" Set your maximum heart rate here, and your training zones will be calculated accordingly.");
   		helpText[12]= sb.toString();
	
	}
	
	/**
	 * Adds the thirteen titles in the same order as helpText, then wires them to the list view
	 * through an ArrayAdapter. The adapter uses the platform's single-text row layout, whose
	 * TextView with id text1 receives each string.
	 */
	void populateList() 
	{		
    	helpList.add("General Info");
    	helpList.add("Settings");
    	helpList.add("Activity Settings");
    	helpList.add("Audio Frequency");
    	helpList.add("Audio Splits");
    	helpList.add("Average Settings");
    	helpList.add("GPS Settings");
    	helpList.add("Map Settings");
    	helpList.add("History");
    	helpList.add("Scan for HRM");
    	helpList.add("Max HR Zone Alarms");
    	helpList.add("Min HR Zone Alarms");
    	helpList.add("Advanced Settings");
	   adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, android.R.id.text1, helpList);
       listView.setAdapter(adapter);
       listView.setBackgroundColor(Color.WHITE);
        adapter.notifyDataSetChanged();
        // On a tap, the title comes from the adapter at the tapped position and the message from
        // helpText at the same position. For example, tapping the fourth row (position 3) shows
        // "Audio Frequency" with helpText[3].
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int itemPosition= position;
				final String  itemValue    = (String) listView.getItemAtPosition(itemPosition);

	    		// HelpList.this is needed because a plain this here would refer to the anonymous
	    		// listener, not to a Context.
	    		AlertDialog.Builder alert = new AlertDialog.Builder(HelpList.this);
	    		alert.setTitle(itemValue);
	    		alert.setMessage(helpText[position]);

				// The TextView is set as the dialog's custom view, shown below the message.
				final TextView input = new TextView(HelpList.this);
	    		alert.setView(input);

	    		// The Ok button closes the dialog, because AlertDialog dismisses itself after
	    		// running a standard button's listener.
	    		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	    		{
	    		  @Override
	    		  public void onClick(DialogInterface dialog, int whichButton)
	    		    {
	    		      input.setText("hi");
	    		    }
	    		  });

			    // A new dialog is built and shown on every tap, and no reference to it is kept.
			    alert.show();
			}
		});
	}		

}
