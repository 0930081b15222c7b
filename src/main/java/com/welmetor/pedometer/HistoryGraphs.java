/*
 * Shows workout history from a pipe-separated file as totals per period, either as a scrolling
 * text list or as a GraphView chart. onCreate reads the file name, period flags, activity filter,
 * date range and plotted field from the launching Intent. readAverageData then walks the file
 * once, grouping matching records by the day, month or year key from getDateString and flushing
 * each finished group into both workoutList and points. createGraph must run after
 * readAverageData, since it draws points and bounds the x axis with the d1 and d2 that reading
 * sets. A long click on a list row opens HistoryList for that row's date span.
 */
package com.welmetor.pedometer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;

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
import java.util.List;

public class HistoryGraphs extends Activity{

	/**
	 * Static so that getDateString, itself static, can read the period mode; each onCreate
	 * overwrites them from its own Intent, so every instance sees the latest values.
	 */
	static boolean avePerDay = false;
	static boolean avePerMonth = false;
	static boolean avePerYear = false;
	String fname;

	String activity = null;
	String startDate = null;
	String endDate = null;
	boolean doGraph = false;
	String fieldName = null;

	ListView listView;
	ListView listViewTitle;
	ArrayAdapter<String> adapter;
	Date sDate = null;
	Date eDate = null;

	/**
	 * The list adapter shows this list directly, so rows appear in the order periods are flushed
	 * from the file.
	 */
	List workoutList = new ArrayList();
	/**
	 * Dates of the first and last flushed period; createGraph uses them as the x-axis bounds and
	 * leaves a bound unset while it is null.
	 */
	public Date d1 = null;
	public Date d2 = null;
	
	/**
	 * One point per flushed period, in the same order as the rows in workoutList.
	 */
	List<DataPoint> points = new ArrayList<DataPoint>();
	GraphView graph = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each boolean flag defaults to false when its extra is absent.
		fname = getIntent().getExtras().getString("FILE");
		avePerDay = getIntent().getExtras().getBoolean("DAILYAVE", false);
		avePerMonth = getIntent().getExtras().getBoolean("MONTHLYAVE", false);
		avePerYear = getIntent().getExtras().getBoolean("YEARLYAVE", false);
		doGraph = getIntent().getExtras().getBoolean("GRAPH", false);
		activity = getIntent().getExtras().getString("ACTIVITY");
		startDate = getIntent().getExtras().getString("STARTDATE");
		endDate = getIntent().getExtras().getString("ENDDATE");
		fieldName = getIntent().getExtras().getString("FIELD");
		
		// A bound comes back null when its extra is missing or cannot be parsed as yyyy-MM-dd.
		sDate = getFullDate(startDate);
		eDate = getFullDate(endDate);
		
		setTitle(activity);

		if(doGraph) {

			setContentView(R.layout.scoregraph);
			graph = (GraphView) findViewById(R.id.scoregraph);
			readAverageData();
			createGraph();
			
		} else {

			setContentView(R.layout.score_list);
			
			// With no averaging flag, HistoryList is started on top, but this activity still
			// builds its own list, whose keys are then full yyyy-MM-dd dates.
			if(avePerDay == false && avePerMonth == false && avePerYear == false) {
				Intent intent = new Intent(HistoryGraphs.this, HistoryList.class);
				startActivity(intent);			
			} 

			workoutList = new ArrayList();
			readAverageData();
			listView = (ListView) findViewById(R.id.list);
			listViewTitle = (ListView) findViewById(R.id.listtitle);

			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, workoutList);
			listView.setAdapter(adapter);
			// Stacking from the bottom with always-scroll keeps the last rows read from the file
			// in view.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			listView.setStackFromBottom(true);
			
			adapter.notifyDataSetChanged();

			// Long click opens the workout list for the period of the selected total
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			        int itemPosition = position;
			    	String dateS1;
			    	String dateS2;
			        // Each row begins with its period key followed by a space, so the first token
			        // is the key, e.g. 2024-02 in month mode.
			        String listItem  = (String) workoutList.get(itemPosition);
			        String[] dateValue = listItem.split(" ");
			        
			        if(avePerDay) {
			        	dateS1 = dateValue[0];
			        	dateS2 = dateValue[0];
			        } else if(avePerMonth) {
			        	String[] s = dateValue[0].split("-");
			        	dateS1 = dateValue[0]+"-01";
			        	String day = "31";
			        	// Example: key 2024-02 gives 2024-02-01 to 2024-02-29 because 2024 is a
			        	// leap year; 2023-02 ends on the 28th.
			        	if(s[1].equals("02")) {
			        		int y = Integer.valueOf(s[0]);
			    			if (isLeapYear(y)) {
			    				day = "29";
			    			} else {
			    				day = "28";
			    			}
			        	} else if(s[1].equals("04") || s[1].equals("06") || s[1].equals("09") || s[1].equals("11")) {
			        		day = "30";
			        	}
			        	
			        	dateS2 = dateValue[0]+"-"+day;
			        } else {
			        	dateS1 = dateValue[0]+"-01-01";
			        	dateS2 = dateValue[0]+"-12-31";
			        }
			        
			        // All averaging flags go out as false, so HistoryList lists the single
			        // workouts inside the selected span.
			        Intent intent = new Intent(HistoryGraphs.this, HistoryList.class);
			        intent.putExtra("FILE",	fname);
			        intent.putExtra("DAILYAVE", false);
			    	intent.putExtra("MONTHLYAVE", false);
			    	intent.putExtra("YEARLYAVE", false);
			    	intent.putExtra("GRAPH", false);
			    	intent.putExtra("ACTIVITY", activity);
			    	intent.putExtra("STARTDATE", dateS1);
			    	intent.putExtra("ENDDATE", dateS2);
			        startActivity(intent);			
			        return true;
			    }
			});			
		}
		
	}

	/**
	 * Keeps running totals for the current period key; a new key flushes the finished period, and
	 * end of file flushes the last one. Read and missing-file errors are caught and ignored,
	 * leaving whatever rows and points were gathered so far.
	 */
	void readAverageData() {

		double totalDistance = 0;
		int totalSteps = 0;
		int totalCalories = 0;
		int totalDuration = 0;
		int steps;
		int calories;
		int duration;
		String PATTERN = "yyyy-MM-dd";
		if(avePerDay) {
			PATTERN = "MM-dd-yyyy";
		} else if(avePerMonth) {
			PATTERN = "MM-yyyy";
		} else if(avePerYear) {
			PATTERN = "yyyy";
		}
		SimpleDateFormat dateFormatter = new SimpleDateFormat(PATTERN);

		// npts counts the first matching record plus each flushed period; avepts counts only
		// flushes made mid-file, so it stays zero until a second key appears.
		int npts = 0;
		int avepts = 0;
		int stepPts = 0;
		String lastDate = "";

		FileInputStream fis = null;
		BufferedReader reader = null;
		try {
			// The file is looked up by the Intent's name in the app's external files directory.
			File path = getApplicationContext().getExternalFilesDir(null);
			File workoutFile = new File(path, fname);
			
			fis = new FileInputStream(workoutFile);
			reader = new BufferedReader(new InputStreamReader(fis));

			String line = reader.readLine();
			Date adate, dd;
			
			while (true) {
				if (line == null) {
					dd = null;
					// lastDate stays empty when no record passed the filters, so nothing is
					// flushed.
					if(!lastDate.equals("")) {
						dd = getDate(lastDate);
					} 
					// Nothing matched, so there is no last period to add
					if(dd == null) {
						break;
					}
					// the last period, a lone one too, is in view
					if(avepts == 0) {
						d1 = dd;
					}
					d2 = dd;
					DataPoint x = new DataPoint(dd, totalSteps);
					String elapsedTime = Constants.secondsToTimeString(totalDuration);
					String ave;
					// For ALL, the average speed uses the Bike calculation.
					if(activity.equals("ALL")) {
						ave = Constants.calculateAverage("Bike", String.valueOf(totalDistance), elapsedTime);
					} else {
						ave = Constants.calculateAverage(activity, String.valueOf(totalDistance), elapsedTime);
					}
					dateFormatter.format(dd);
					int cadence = 0;
					if(totalDuration > 0) {
						// Steps per minute: 6000 steps over 3000 seconds gives 6000*60/3000 = 120;
						// zero duration leaves cadence at 0 instead of dividing by zero.
						cadence = totalSteps * 60 / totalDuration;
					}
					workoutList.add(lastDate + " Totals: " + " Steps= "
									+ totalSteps + " Cadence= " + cadence + " Distance= " + String.format("%.1f", totalDistance) + " Ave Speed= " + ave
									+ " Time= " + elapsedTime + " Calories= " + totalCalories);
					
										
					npts++;
					// x starts as a steps point, so a fieldName matching none of these names plots
					// total steps for the final period.
					if("steps".equalsIgnoreCase(fieldName)) {
						x = new DataPoint(dd, totalSteps);
					} else if("distance".equalsIgnoreCase(fieldName)) {
						x = new DataPoint(dd, totalDistance);
					} else if("time".equalsIgnoreCase(fieldName)) {
						x = new DataPoint(dd, totalDuration);
					} else if("calories".equalsIgnoreCase(fieldName)) {
						x = new DataPoint(dd, totalCalories);
					} else if("cadence".equalsIgnoreCase(fieldName)) {
						x = new DataPoint(dd, cadence);
					} else if("speed".equalsIgnoreCase(fieldName)) {
						double speed = 0;
						if(totalDuration > 0) {
							// Distance per second times 3600 gives distance per hour, e.g. 5 over
							// 1800 seconds gives 10.
							speed = (totalDistance/totalDuration)*3600;
						}
						x = new DataPoint(dd, speed);
					}
					points.add(x);
					
					Log.d("ScoreGraph", "Ave "+dd.toString()+totalSteps);
					
					break;
				}

				// fields[1] holds the date, whose first space-separated token is yyyy-MM-dd; the
				// other values are looked up by the field name that precedes them.
				String[] fields = line.split("\\|");
				if (fields.length >= 4) {
					String activityDate = fields[1];
					String[] dateParts = activityDate.split(" ");
					
					steps = Integer.valueOf(getField(fields, "steps"));
					calories = Integer.valueOf(getField(fields, "calories"));
					double distance = Double.valueOf(getField(fields, "distance"));
					duration = Constants.timeToSeconds(getField(fields, "elapsed time"));

					Date date1 = getFullDate(dateParts[0]);

					// Records dated before startDate or after endDate are skipped; a record on
					// either bound date passes, so both ends are inclusive.
					if(date1.before(sDate) || date1.after(eDate)) {
						line = reader.readLine();
						continue;
					}
						
					String recordActivity = getField(fields, "activity");
					if(!activity.equals("ALL") && !activity.equals(recordActivity)) {
						line = reader.readLine();
						continue;
					}

					// The first matching record opens the first period and sets its key.
					if(npts == 0) {
						totalSteps = 0;
						totalCalories = 0;
						totalDistance = 0;
						totalDuration = 0;
						stepPts = 0;
						lastDate = getDateString(dateParts[0]);
						npts++;
					} 
					
					// Keys compare after getDateString, so in month mode 2024-03-02 and 2024-03-28
					// both map to 2024-03 and sum together.
					if(lastDate.equals(getDateString(dateParts[0]))) {
						totalSteps += steps;
						totalCalories += calories;
						totalDistance += distance;
						totalDuration += duration;
						stepPts++;
					} else {
						
						// getDate turns a month key into its first day, and a year key into the
						// current month and day of that year.
						adate = getDate(lastDate);
						// d1 is taken only at the first flush and d2 at every flush, so they end
						// as the first and last periods in file order.
						if(avepts == 0) {
							d1 = adate;
						}
						d2 = adate;
					
						String elapsedTime = Constants.secondsToTimeString(totalDuration);
						String ave;
						if(activity.equals("ALL")) {
							ave = Constants.calculateAverage("Bike", String.valueOf(totalDistance), elapsedTime);
						} else {
							ave = Constants.calculateAverage(activity, String.valueOf(totalDistance), elapsedTime);
						}
						dateFormatter.format(adate);
						int cadence = 0;
						if(totalDuration > 0) {
							cadence = totalSteps * 60 / totalDuration;
						}
						
						DataPoint x = null;
						if("steps".equalsIgnoreCase(fieldName)) {
							x = new DataPoint(adate, totalSteps);
						} else if("distance".equalsIgnoreCase(fieldName)) {
							x = new DataPoint(adate, totalDistance);
						} else if("time".equalsIgnoreCase(fieldName)) {
							x = new DataPoint(adate, totalDuration);
						} else if("calories".equalsIgnoreCase(fieldName)) {
							x = new DataPoint(adate, totalCalories);
						} else if("cadence".equalsIgnoreCase(fieldName)) {
							x = new DataPoint(adate, cadence);
						} else if("speed".equalsIgnoreCase(fieldName)) {
							double speed = 0;
							if(totalDuration > 0) {
								speed = (totalDistance/totalDuration)*3600;
							}
							x = new DataPoint(adate, speed);
						}
						
						npts++;
						points.add(x);
						
						workoutList.add(lastDate + " Totals: " + " Steps= "
								+ totalSteps + " Cadence= " + cadence + " Distance= " + String.format("%.1f", totalDistance) + " Ave Speed= " + ave
								+ " Time= " + elapsedTime + " Calories= " + totalCalories);
						
						// The current record starts the new period, so the totals restart from its
						// values rather than from zero.
						totalSteps = steps;
						totalCalories = calories;
						totalDistance = distance;
						totalDuration = duration;
						stepPts = 1;
						lastDate = getDateString(dateParts[0]);
						avepts++;
						Log.d("ScoreGraph", "Ave "+adate.toString()+totalSteps);
					}
				}
				line = reader.readLine();
			}

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			// reader is set just after fis opens, so a non-null reader means both streams are open
			// and need closing.
			if (reader != null){
				try {
					reader.close();
					fis.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	// Reduces a yyyy-MM-dd date to the key of its month or year when averaging per month or year
	public static String getDateString(String s) {
		
		// Example: 2024-03-15 becomes 2024-03 per month and 2024 per year; per day, or with no
		// flag set, it is returned unchanged.
		String[] parts = s.split("-");
		
		if(avePerMonth) {
			s = parts[0]+"-"+parts[1];
		} else if(avePerYear) {
			s = parts[0];
		}
		
		return s;
	
	}
	
	/**
	 * Builds a Date from a period key: yyyy, yyyy-MM or yyyy-MM-dd. A month key stands on the
	 * month's first day, so a short month does not roll over; other fields the key lacks keep the
	 * current date and time from Calendar.getInstance().
	 */
	public static Date getDate(String date) {
		
		String[] dateParts = date.split("-");
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.valueOf(dateParts[0]));
		if(dateParts.length > 1) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// Calendar months count from zero, so key month 03 becomes 2.
			calendar.set(Calendar.MONTH, Integer.valueOf(dateParts[1])-1);
		}
		if(dateParts.length > 2) {
			calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateParts[2]));
		}
		return calendar.getTime();
	
	}

	/**
	 * Parses yyyy-MM-dd to midnight local time and returns null for null or unparsable input,
	 * since any exception is caught. The lenient default parser rolls out-of-range parts over,
	 * e.g. 2024-13-01 becomes 2025-01-01.
	 */
	public static Date getFullDate(String date) {
		
		Date date1= null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			date1 = sdf.parse(date);
		} catch(Exception e) {
		}
		
		return date1;
	
	}
	
	/**
	 * Finds the first field whose lowercased text equals fieldName and returns the field after it,
	 * trimmed; e.g. "Steps" followed by " 5230 " gives "5230" for "steps". fieldName must be
	 * lowercase to match, and null is returned when no field matches.
	 */
	public String getField(String[] fields, String fieldName) {

		String s = null;
		String field;
		for (int i = 0; i < fields.length; i++) {

			field = fields[i].toLowerCase();
			if (field.equals(fieldName)) {

				s = fields[i+1].trim();
				break;
			}
		}

		return s;
	}	
	
	/**
	 * Checks the day count of the year: 2024 has 366 days, so true; 2023 has 365, so false.
	 */
	public static boolean isLeapYear(int year) {
		
		Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR,year);
	    return cal.getActualMaximum(Calendar.DAY_OF_YEAR) > 365;            
	} 	
	
	/**
	 * Draws points, which readAverageData must already have filled, as a line for daily totals and
	 * otherwise as separate dots.
	 */
	void createGraph () {
		
		DataPoint[] dps = new DataPoint[points.size()];
		
		for(int i=0; i<points.size(); i++) {
			dps[i] = points.get(i);
		}
		
		if(avePerDay) {
			graph.setTitle("Average "+ fieldName + " per Day");
		} else if(avePerMonth) {
			graph.setTitle("Average "+ fieldName + " per Month");
		} else if(avePerYear) {
			graph.setTitle("Average "+ fieldName + " per Year");
		} else {
			graph.setTitle(fieldName);
		}
		graph.getGridLabelRenderer().setVerticalAxisTitle(fieldName);
		graph.getViewport().setScalable(true);
		graph.getViewport().setScrollable(true);
		 
		// Point x values are Date times in milliseconds, which this formatter shows as dates, with
		// three horizontal labels requested.
		graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getApplicationContext()));
		graph.getGridLabelRenderer().setNumHorizontalLabels(3);

		// The bounds are set when a period was found. Manual bounds keep the graph from
		// rescaling to the data.
		if(d1 != null)
			graph.getViewport().setMinX(d1.getTime());
		if(d2 != null)
			graph.getViewport().setMaxX(d2.getTime());
        graph.getViewport().setXAxisBoundsManual(true);
		// With human rounding off, labels fall on the actual x values rather than rounded numbers.
		graph.getGridLabelRenderer().setHumanRounding(false);

		
		if(avePerDay) {
			LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>();
			series = new LineGraphSeries<DataPoint>(dps);
			series.setDrawDataPoints(true);
			series.setDataPointsRadius(10);
	
			series.setThickness(8);
			series.setColor(Color.BLUE);
			series.setDrawBackground(true);
			series.setBackgroundColor(Color.BLUE);
			graph.addSeries(series);	
		} else {
			PointsGraphSeries<DataPoint> series = new PointsGraphSeries<DataPoint>();
			series = new PointsGraphSeries<DataPoint>(dps);
			series.setColor(Color.BLUE);
			graph.addSeries(series);			
		}
			
	}
	
}
