/*
 * Shows a table of split records read from a pipe-delimited text file in the app's external files
 * directory. onCreate takes the file name from the "FILE" intent extra, readData parses the file
 * into two lists of maps (one header row and the data rows), and populateList binds each list to
 * its own ListView through a SimpleAdapter with the same eight keys and row layout. Each line
 * holds alternating key and value fields, such as "Steps|120|Time|5:00". readData must run before
 * setTitle and populateList, because it fills splitDate and both lists.
 */
package com.welmetor.pedometer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SplitList extends Activity {
	private final static String TAG = "SplitList";
	ArrayAdapter<String> adapter = null;
	/**
	 * Set by createSplitString whenever a "date" key appears, so the last date in the file wins;
	 * stays null if none appears.
	 */
	String splitDate = null;
	/**
	 * Data rows, each a map from a lower-case field name to its value; mylist_title holds the
	 * header row.
	 */
	ArrayList<HashMap<String, String> > mylist = null;
	ArrayList<HashMap<String, String> > mylist_title = null;
	HashMap<String, String>map1, map2;
	ListView listView, listViewTitle;
	ListAdapter adapter2, adapter_title;

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.history_list);
        listView = (ListView)findViewById(R.id.list);
        listViewTitle = (ListView)findViewById(R.id.listtitle);
        Bundle extras = getIntent().getExtras();
        // The name is resolved against getExternalFilesDir(null) in readData, not used as a full
        // path.
        String fileName = extras.getString("FILE");
        readData(fileName);
        if (splitDate != null)
        	setTitle(splitDate);
        populateList();
	}
	
	void readData(String fname) {
		FileInputStream fis = null;
		BufferedReader reader = null;
		mylist = new ArrayList<HashMap<String, String> >();
		mylist_title = new ArrayList<HashMap<String, String> >();
		try {
			File sdCard = getApplicationContext().getExternalFilesDir(null);
			File file = new File(sdCard, fname);
			fis = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fis));
			// Read first line, which is the split titles
			String line = reader.readLine();
			// The first line goes to both parsers: the header parser stores its key labels, and
			// the loop below starts from that same line, so it is also added as a data row.
			if (line != null)
				createHdrString(line);
			// Read every line, starting with the first, as split values
			for (; line != null; line = reader.readLine()) {
				createSplitString(line);
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "File not found: " + e.toString());
		} finally {
			try {
				// Closing the reader also closes the wrapped streams; the check skips the case
				// where opening the file failed.
				if (reader != null) {
					reader.close();
					fis.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "File not found: " + e.toString());
			}
		}
	}
	
	void populateList() {
		// Create a row adapter for the list
		adapter_title = new SimpleAdapter(this, mylist_title, R.layout.splitrow,
				new String[] {"distance", "time", "ave", "steps", "cadence", "steptime1", "steptime2", "avehr" }, 
				new int[] {R.id.distance, R.id.time, R.id.ave, R.id.steps, R.id.cadence, R.id.steps1, R.id.steps2, R.id.avehr});
        listViewTitle.setAdapter(adapter_title);
		listViewTitle.setBackgroundColor(Color.WHITE);
		// Create a row adapter for the list
		adapter2 = new SimpleAdapter(this, mylist, R.layout.splitrow,
				new String[] {"distance", "time", "ave", "steps", "cadence", "steptime1", "steptime2", "avehr" }, 
				new int[] {R.id.distance, R.id.time, R.id.ave, R.id.steps, R.id.cadence, R.id.steps1, R.id.steps2, R.id.avehr});
	     listView.setAdapter(adapter2);
		 listView.setBackgroundColor(Color.WHITE);
	}
	
	public String createSplitString(String s) {
		// The pipe is escaped because split takes a regex, where a bare | is alternation.
		String[] items = s.split("\\|");
		StringBuilder wrkStr = new StringBuilder();
		map2 = new HashMap<String, String>();
		wrkStr = wrkStr.append(" ");
		for (int i = 0; i < items.length; i++) {
			// Every field, values included, is tested as a key. For "Steps|120|Time|5:00", i=0
			// stores steps=120, i=1 matches nothing, and i=2 stores time=5:00.
			String key = items[i].toLowerCase();
			if (key.equals("steps")) {
				// Left-justified padding to a fixed width builds a column-aligned text form of the
				// row, which is the returned string.
				wrkStr = wrkStr.append(String.format("%-6s", items[i+1]));
				map2.put(key, items[i+1]);
			}
			else if (key.equals("distance")) {
				wrkStr = wrkStr.append(String.format("%-8s", items[i+1]));
				map2.put(key, items[i+1]);
			}
			else if (key.equals("time")) {
					wrkStr = wrkStr.append(String.format("%-6s", items[i+1]));
					map2.put(key, items[i+1]);
				}
			else if (key.equals("ave")) {
					wrkStr = wrkStr.append(String.format("%-6s", items[i+1]));
					map2.put(key, items[i+1]);
				}
			else if (key.equals("cadence")) {
					wrkStr = wrkStr.append("   " + String.format("%-8s", items[i+1]));
					map2.put(key, items[i+1]);
				}
			else if (key.equals("steptime1")) {
					wrkStr = wrkStr.append("   " + String.format("%-6s", items[i+1]));
					map2.put(key, items[i+1]);
				}
			else if (key.equals("steptime2")) {
					wrkStr = wrkStr.append(String.format("%-6s", items[i+1]));
					map2.put(key, items[i+1]);
				}
			else if (key.equals("avehr")) {
				wrkStr = wrkStr.append(String.format("%-6s", items[i+1]));
				map2.put(key, items[i+1]);
			}
			else if (key.equals("date")) {
				// The date goes only to splitDate, not into the row map, so it becomes the
				// activity title rather than a column.
				splitDate = String.format("%-6s", items[i+1]);
			}
		}
		mylist.add(map2);
		return wrkStr.toString(); 
	}
	
	public String createHdrString(String s) {
		String[] items = s.split("\\|");
		StringBuilder wrkStr = new StringBuilder();
		map2 = new HashMap<String, String>();
		wrkStr = wrkStr.append(" ");
		for (int i = 0; i < items.length; i++) {
			// The map keeps the key text as written in the file, for example "Steps", under its
			// lower-case key, so the header row shows the file's own labels; the returned string
			// uses fixed labels.
			String key = items[i].toLowerCase();
			if (key.equals("steps")) {
				wrkStr = wrkStr.append(String.format("%-6s", "Steps"));
				map2.put(key, items[i]);
			}
			else if (key.equals("distance")) {
				wrkStr = wrkStr.append(String.format("%-8s", "Dist"));
				map2.put(key, items[i]);
			}
			else if (key.equals("time")) {
					wrkStr = wrkStr.append(String.format("%-6s", "Time"));
					map2.put(key, items[i]);
				}
			else if (key.equals("ave")) {
					wrkStr = wrkStr.append(String.format("%-6s", "Ave"));
					map2.put(key, items[i]);
				}
			else if (key.equals("cadence")) {
					wrkStr = wrkStr.append(String.format("%-8s", "Cadence"));
					map2.put(key, items[i]);
				}
			else if (key.equals("steptime1")) {
					wrkStr = wrkStr.append(String.format("%-6s", "Step1"));
					map2.put(key, items[i]);
				}
			else if (key.equals("steptime2")) {
					wrkStr = wrkStr.append(String.format("%-6s", "Step2"));
					map2.put(key, items[i]);
				}
			else if (key.equals("avehr")) {
				// Unlike the other keys, this one's text comes from the following field rather
				// than a fixed label.
				wrkStr = wrkStr.append(String.format("%-6s", items[i+1]));
				map2.put(key, items[i]);
			}
		}
		mylist_title.add(map2);
		return wrkStr.toString(); 
	}
	
}
