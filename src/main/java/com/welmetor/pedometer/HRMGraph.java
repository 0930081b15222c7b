/*
 * Plots heart rate from a comma-separated workout file, named by the FILE extra, as a filled line
 * graph against either elapsed minutes or distance. onCreate picks the x-axis mode, then readData
 * fills the points and the axis extremes; onCreate sets the viewport from those extremes, so
 * readData must run first. The graph is built only when at least one point was read.
 */
package com.welmetor.pedometer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HRMGraph extends Activity {
	GraphView graph = null;
	LineGraphSeries<DataPoint> series = new LineGraphSeries<DataPoint>();
	boolean graphTime = false;
	String fname = null;
	String distance = null;
	public double maxX = 0;
	/**
	 * The extremes start at opposite ends, so the first heart rate read sets both.
	 */
	public int maxY = 0;
	public int minY = 1000;
	List<DataPoint> points = new ArrayList<DataPoint>();
	// Label
	String activityDate = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hrmgraph);
		graph = (GraphView) findViewById(R.id.hrmgraph);
		  
		fname = getIntent().getExtras().getString("FILE");
		//Show distance or time graph?
     	distance = getIntent().getExtras().getString("DISTANCE");
     	// The time axis follows Pedometer.bGraphTime but is forced on when the DISTANCE extra is
     	// exactly "0.00".
     	graphTime = Pedometer.bGraphTime;
		// Distance or Time?
     	if("0.00".equals(distance)){
     		graphTime = true;
     	}
     	
		if(fname != null){
			readData();
    		if(points.size() > 0){
    			graph.setTitle("Heart Rate " + activityDate);
			graph.getGridLabelRenderer().setVerticalAxisTitle("BPM");
			if(graphTime){
				graph.getGridLabelRenderer().setHorizontalAxisTitle("Minutes");
			}else{
				graph.getGridLabelRenderer().setHorizontalAxisTitle("Distance");
			}
			graph.getViewport().setScalable(true);
			graph.getViewport().setScrollable(true);
			// The x axis ends at the last point, rounded up to a whole number.
			maxX = Math.ceil(maxX);
			graph.getViewport().setXAxisBoundsManual(true);
			graph.getViewport().setMinX(0);
			graph.getViewport().setMaxX(maxX);
    			// The heart-rate range is widened out to tens with a margin, so 83..147 becomes
    			// 70..150. A value already on a ten still gains ten, so 150 gives 160.
    			maxY = (maxY/10)*10 + 10;
    			minY = (minY/10)*10 - 10;
			graph.getViewport().setYAxisBoundsManual(true);
			graph.getViewport().setMinY(minY);
			graph.getViewport().setMaxY(maxY);
			// one decimal place on the x axis
			graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
			    @Override
			    public String formatLabel(double value, boolean isValueX) {
			        if (isValueX) {
			        	return String.format("%.1f",value);
			        }
			        // to keep the default labeling also call the super-method.
			        return super.formatLabel(value, isValueX);
			    }
			});
			// The series constructor takes an array, so the list is copied into one in read order.
			DataPoint[] dps = new DataPoint[points.size()];
			for(int i = 0; i < points.size(); i++){
				dps[i] = points.get(i);
			} 
			series = new LineGraphSeries<DataPoint>(dps); 
			series.setColor(Color.BLUE);
			series.setDrawBackground(true);
			series.setBackgroundColor(Color.BLUE);
			graph.addSeries(series);
    		}
		}
	}
	void readData() {
		FileInputStream fis = null;
		BufferedReader reader = null;
		
		try {
			File sdCard = getApplicationContext().getExternalFilesDir(null);
		    File file = new File(sdCard, fname);
		    fis = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fis));
			
			String line = reader.readLine();
			long totalTime = 0;
			while (line != null) {
				// Field 0 is the date label, 1 the heart rate, and 4 the distance text whose first
				// space-separated token is the number. Field 5 holds optional milliseconds that
				// are added to a running total.
				String[] fields = line.split(",");
				if(fields.length >= 5){
					// Overwritten on each line, so the title shows the last row's date.
					activityDate = fields[0];
					String distanceText = fields[4];
					String[] distanceParts = distanceText.split(" ");
					int hr = Integer.valueOf(fields[1]);
					// Time field may be missing
					int time = 0;
					try{
						// A missing or non-numeric time adds 0, so in time mode that point shares
						// the previous point's x.
						time = Integer.valueOf(fields[5]);
					}catch(Exception e){
						
					}
				
					totalTime += time;
					DataPoint point = null;
					if(graphTime){
						// Converts milliseconds to minutes; a running total of 90000 gives 1.5.
						point = new DataPoint((totalTime/1000.0/60.0), hr);
					}else{
						point = new DataPoint(Double.valueOf(distanceParts[0]), hr);
					}
					points.add(point);
					if(graphTime){
						// maxX ends as the x of the last point read, not the largest x.
						maxX = (totalTime/1000.0/60.0);
					}else{
						maxX = Double.valueOf(distanceParts[0]);
					}
					if(hr > maxY){
						maxY = hr;
					}
					if(hr < minY){
						minY = hr;
					}
				}
				line = reader.readLine();
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			if (reader != null) {
		            try {
		                reader.close();
		                fis.close();
		            } catch (IOException e2) {
		            }
		        }
		}
		return;
	}
}
