/*
 * Static helpers shared by the pedometer code: they convert between clock strings such as
 * "h:mm:ss" and seconds, work out pace or speed, write GPX header and footer blocks, choose
 * between two location fixes, style unit suffixes, keep a shifting window of doubles, and pick a
 * day-based file suffix. readHRData feeds each line of a heart-rate log to parseHRString, which
 * turns each gap between lines into a time interval for ForegroundService.calculateZoneTime. The
 * field date1 carries the previous line's timestamp between those calls, so lines must be parsed
 * in file order, and readHRData resets it so a new file starts fresh.
 */
package com.welmetor.pedometer;

import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.Chronometer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static class of constants used in multiple places
 */
public class Constants {

	// For debugging
	static final boolean DEBUG = false;

    /**
     * Intent action strings; every value differs, so a receiver can tell them apart by plain
     * string comparison.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.marothiatechs.foregroundservice.action.main";
        public static String INIT_ACTION = "com.marothiatechs.foregroundservice.action.init";
        public static String STARTFOREGROUND_ACTION = "com.marothiatechs.foregroundservice.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.marothiatechs.foregroundservice.action.stopforeground";
        public static String NEXT_ACTION = "com.marothiatechs.foregroundservice.action.next";
        public static String STARTGPS_ACTION = "com.marothiatechs.foregroundservice.action.startgps";
        public static String STOPGPS_ACTION = "com.marothiatechs.foregroundservice.action.stopgps";
        public static String RESTARTGPS_ACTION = "com.marothiatechs.foregroundservice.action.restartgps";
        public static String CONNECTHRM_ACTION = "com.marothiatechs.foregroundservice.action.connecthrm";
        public static String STARTACCEL_ACTION = "com.marothiatechs.foregroundservice.action.startaccel";
        public static String STOPACCEL_ACTION = "com.marothiatechs.foregroundservice.action.stopaccel";
    }

    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }
    
    /**
     * Uses the ForegroundService class name, so log lines from these helpers appear under that
     * service's tag.
     */
    private static final String TAG = ForegroundService.class.getSimpleName();
    
    /**
     * Entries 3 and 7 are placeholders that writeGPXHeader replaces with a date, time and activity
     * label, so moving lines in this array means updating those indexes too.
     */
    static String[] gpxHeader = {
  	      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
  	      "<gpx version=\"1.0\">",
  	      "<name>",
  	      "Example gpx",  // name of coordinate set: replace.
  	      "</name>",
  	      "<trk>",
  	      "<name>",
  	      "Example gpx",  // name of track: replace.
  	      "</name><number>1</number><trkseg>"
  	};

    static String[] gpxFooter = {
  	      "</trkseg>",
  	      "</trk>",
  	      "</gpx>"
    };
    
    /**
     * Fifteen seconds in milliseconds, the age gap isBetterLocation treats as decisive.
     */
    private static final int FIFTEEN_SECONDS = 1000 * 15;
    
    public static String getTodaysDateString() {
 	   Calendar cal = Calendar.getInstance();
 	   // Calendar.MONTH counts from zero, hence the +1, so March prints as 03.
 	   String date = String.format("%04d-%02d-%02d",cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
 	   return date;
     }
     
    public static String getTodaysTimeString() {
    	   Calendar cal = Calendar.getInstance();
    	   String time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    	   return time;
    }
     
    /**
     * Picks the layout by length: 7 characters is read as h:mm:ss, 8 as hh:mm:ss, anything else as
     * mm:ss. Parsing through Integer drops leading zeros, so "01:05:09" gives text + "1 Hours,5
     * Minutes, and 9 Seconds".
     */
    public static String formatTime(String etime, String text)
    {
	   String ehours = null, eminutes, eseconds, time;
		   
	   try {
		  if ( etime.length() == 7 )
		  {
			  ehours   = etime.substring(0,1);
			  eminutes = String.format("%d", Integer.valueOf(etime.substring(2,4)).intValue());
			  eseconds = String.format("%d", Integer.valueOf(etime.substring(5)).intValue());
		  }
		  else if ( etime.length() == 8 )
		  {
			  ehours   = String.format("%d", Integer.valueOf(etime.substring(0,2)).intValue());
			  eminutes = String.format("%d", Integer.valueOf(etime.substring(3,5)).intValue());
			  eseconds = String.format("%d", Integer.valueOf(etime.substring(6)).intValue());
		  }
		  else {
			  eminutes = String.format("%d", Integer.valueOf(etime.substring(0,2)).intValue());
			  eseconds = String.format("%d", Integer.valueOf(etime.substring(3)).intValue());
		  }
		  
		  if ( ehours != null )
			  time = text + ehours +" Hours,"+ eminutes +" Minutes, and "+ eseconds +" Seconds";
		  else
			  time = text + eminutes +" Minutes, and "+ eseconds +" Seconds";
	   }
	   catch ( Exception e )
	   {
		   // Any parse failure, a too-short string or a null etime ends here and yields zero
		   // minutes and zero seconds.
		   time = text + 0 +" Minutes, and "+ 0 +" Seconds";
	   }

	   return time;
    }
    
    
    /**
     * For Run or Walk this returns pace, time per distance unit, as a clock string: duration
     * "30:00" (1800 s) over distance "3.0" gives 600 s, shown as "10:00". Any other activity
     * returns speed per hour: 1800 s over "6.0" is 0.5 h, giving "12.0".
     */
    public static String calculateAverage(String activity, String distance, String duration)
    {
    	String result;
    	
    	try
    	{
    		double dist;
    		int      ave;
    		int      itime = Constants.timeToSeconds(duration);
    	  
    		if (("Run".equals(activity) || "Walk".equals(activity)))
    		{
    			dist = 0.0;
    			if ( distance != null )
    				dist = Double.valueOf(distance);
    		  
    			if ( dist > 0.0 )
    				ave = (int)(itime / dist);
    			else
    				ave = 0;
    		  
    			result = Constants.secondsToTimeString(ave);
    		}
    		else
    		{
    			// A null or non-numeric distance here throws and is caught below, giving "0.0".
    			dist = Double.valueOf(distance);
    			double hours = itime / 3600.0;
    			double mph = 0.0;
    			// A zero duration leaves the speed at 0.0 instead of dividing by zero hours.
    			if ( itime >  0 )
    				mph = (dist / hours);
    		  
    			result = String.format("%.1f", mph);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		result = "0.0";  
    	}
    	
    	return result;
    }
    
    
    /**
     * Chooses a layout by string length. The 8-, 7- and 5-character forms must have colons in the
     * expected places or the result stays 0, while the 4-, 2- and 1-character forms are parsed
     * without that check. Any other length returns 0. For example "1:02:03" gives 3600 + 120 + 3 =
     * 3723.
     */
    public static int timeToSeconds(String timestr)
    {
	   int hours, minutes, seconds, result = 0;

	   try {
		   int slen = timestr.length();
    	   
		   switch (slen)
		   {
		       case 8:  // hh:mm:ss 
				   if ( timestr.charAt(2) == ':' && timestr.charAt(5) == ':' )
				   {
				       seconds = Integer.valueOf(timestr.substring(6));
				       minutes = Integer.valueOf(timestr.substring(3,5));
				       hours   = Integer.valueOf(timestr.substring(0,2));
				       result = (hours * 3600) + (minutes * 60) + seconds;
				   }
				   break;
	
			  case 7:  // h:mm:ss
				  if ( timestr.charAt(1) == ':' && timestr.charAt(4) == ':' )
				  {
					  seconds = Integer.valueOf(timestr.substring(5));
					  minutes = Integer.valueOf(timestr.substring(2,4));
					  hours   = Integer.valueOf(timestr.substring(0,1));
					  result  = (hours * 3600) + (minutes * 60) + seconds;
				  }
				  break;
		    case 5:  // mm:ss
				if ( timestr.charAt(2) == ':')
				{
					seconds = Integer.valueOf(timestr.substring(3));
					minutes = Integer.valueOf(timestr.substring(0,2));
					result  = (minutes * 60) + seconds;
				}
				break;
		    case 4:  // m:ss
				seconds = Integer.valueOf(timestr.substring(2));
				minutes = Integer.valueOf(timestr.substring(0,1));
				result  = (minutes * 60) + seconds;
				break;
		    case 2: // ss
		    	result  = Integer.valueOf(timestr.substring(0));
		    	break;
		    case 1:   // s
		    	result  = Integer.valueOf(timestr.substring(0));
		    }
	   }
	   catch (Exception e)
	   {
		   // result is only assigned after every field parses, so a malformed or null string is
		   // logged and returns 0.
		   Log.e("Pedometer", e.getMessage() + " Invalid " + timestr);
	   }
	   
	   return result;
    }
    
    /**
     * Splits seconds into whole hours, minutes and leftover seconds: 3723 gives "01:02:03", while
     * 600 has no hours and gives "10:00". Both the 8- and 5-character outputs parse back through
     * timeToSeconds.
     */
    public static String secondsToTimeString(int sec)
    {
    	int    hours   = sec / 3600;
    	int    minutes =  (sec - (hours * 3600)) / 60;
    	int    seconds = (sec - (hours * 3600)) - (minutes * 60);
    	String time;
    	
    	if ( hours > 0 )
    		time = String.format("%02d:%02d:%02d", hours, minutes, seconds); 
    	else
    		time = String.format("%02d:%02d", minutes, seconds);
    	
    	return time;
    }

	public static void writeGPXHeader(PrintStream ofile, String activity)
	{
	      StringBuilder sb = new StringBuilder();
	      // Write gpx header information:
	      for (int ii=0; ii<gpxHeader.length; ii++) 
	      {
	    	  // Replaces the two placeholder name entries with today's date, the time and the
	    	  // activity, such as "<date>-<HH:mm> Walk".
	    	  if ( ii != 3 && ii != 7 )
	    		  sb.append(gpxHeader[ii]);
	      	  else 
	    	  	  sb.append(getTodaysDateString() + "-" + getTodaysTimeString() + " " + activity);
		 	  sb.append("\n");
	      }
		  // println adds one more newline after the trailing one already in the builder.
		  ofile.println(sb.toString());
	}

	public static void writeGPXFooter(PrintStream ofile)
	{
	      StringBuilder sb = new StringBuilder();
	      // Write gpx footer: 
	      for (int ii=0; ii<gpxFooter.length; ii++) 
	      {
	          sb.append(gpxFooter[ii]);
	          sb.append("\n");
	      }
	      ofile.println(sb.toString());
	}
	
    /**
     * Reads the chronometer's displayed text: two fields are taken as minutes and seconds, so
     * "12:34" gives 754000 ms, and three fields as hours, minutes and seconds. Any other shape
     * returns 0. Non-numeric fields throw NumberFormatException to the caller.
     */
    public static long getClockTime(Chronometer chronometer) 
    {
        int stoppedMilliseconds = 0;

        String chronoText = chronometer.getText().toString();
        String array[] = chronoText.split(":");

        if (array.length == 2) 
        {
            stoppedMilliseconds = Integer.parseInt(array[0]) * 60 * 1000
                    + Integer.parseInt(array[1]) * 1000;
        } 
        else if (array.length == 3) 
        {
            stoppedMilliseconds = Integer.parseInt(array[0]) * 60 * 60 * 1000
                    + Integer.parseInt(array[1]) * 60 * 1000
                    + Integer.parseInt(array[2]) * 1000;
        }
        return stoppedMilliseconds;
    }
    
	/**
	 * Determines whether one Location reading is better than the current Location fix.
	 *
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @return true if the new Location is better, based on recency and accuracy.
	 */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) 
    {
    	boolean result;
    	
    	// With no current fix, any new reading wins.
    	if (currentBestLocation == null) 
    	{
    		result = true;
    	}
    	else
    	{
    	    // Check whether the new location fix is newer or older
    	    long timeDelta = location.getTime() - currentBestLocation.getTime();
    	    boolean isSignificantlyNewer = timeDelta > FIFTEEN_SECONDS;
    	    boolean isSignificantlyOlder = timeDelta < -FIFTEEN_SECONDS;
    	    boolean isNewer = timeDelta > 0;

    	    // If it's been more than 15 seconds since the current location, use the new location
    	    // because the user has likely moved
    	    if (isSignificantlyNewer) 
    	    {
    	            result =  true;
    	    } 
    	    else if (isSignificantlyOlder)   // If the new location is more than 15 seconds older, it must be worse
    	    {   
    	            result = false;
    	    }
    	    else
    	    {
    		    // Check whether the new location fix is more or less accurate
    		    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    		    boolean isLessAccurate = accuracyDelta > 0;
    		    boolean isMoreAccurate = accuracyDelta < 0;
    		    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    		    // Check if the old and new location are from the same provider
    		    boolean isFromSameProvider = isSameProvider(location.getProvider(),
    		            currentBestLocation.getProvider());

    		    // Determine location quality using a combination of timeliness and accuracy
    		    if (isMoreAccurate) 
    	        {
    		        result =  true;
    		    } 
    		    else if (isNewer && !isLessAccurate) 
    		    {
    		        result =  true;
    		    } 
    		    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) 
    		    {
    		        result =  true;
    		    }
    		    else
    		    {
                    result =  false;
    		    }
    	    }
    	}

    	return result;
    }
	  
	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) 
	{
	    return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}
	
	/**
	 * Generates a SpannableString from an input text and input suffix to append.
	 * 
	 * @param intext   Input String to which a unit of measure should be appended and substyled.
	 * @param suffix   Suffix string to be appended.
	 * @return  Substyled string.
	 */
    public static SpannableString makeSpan(String intext, String suffix)
    {
        String text = intext + suffix;
    	
        // Now substyle some input fields:
        SpannableString span = new SpannableString(text);
          
        // Set the suffix to be smaller. 
        span.setSpan(new RelativeSizeSpan(0.5f),text.length() - suffix.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          
    	return span;
    }
    
    /**
     * Shifts entries 0 to nelm-2 up one slot, which drops the old value at nelm-1, then puts the
     * newest value at index 0. The array is changed in place and returned, and nelm must not
     * exceed its length. For example [a,b,c] with nelm 3 and new value d becomes [d,a,b].
     */
    public static double[] saveDouble(int nelm,double newValue, double[] accelarray)
    {
     int i;
     
       for (i=nelm-1;i>0;i--)
            accelarray[i] = accelarray[i-1];
       
       accelarray[0] = newValue;
       
       return accelarray;
    }
   
    public static double computeDoubleAve(int nelm,double[] accelarray)
    {
     int i;
     double ave = 0.0;
     
       for (i=0;i<nelm;i++)
       {
           ave += accelarray[i];
       }
       
       // Averages only the first nelm entries. A nelm of 0 gives 0.0/0, which is NaN.
       return (ave / nelm);
    }

    public static String getDaynum()
    {
    	Calendar cal = Calendar.getInstance();
    	String daynum = null;
    	
		 // Pedometer.gpxFilesToSave decides how the suffix repeats: 0 uses weekday 1 to 7, so at
		 // most seven distinct suffixes occur. 1 uses the day of the month and 2 the day of the
		 // year. Any other value returns null.
		 if ( Pedometer.gpxFilesToSave == 0 )
		 {
		     // By day of week
			 daynum = String.valueOf(cal.get(Calendar.DAY_OF_WEEK)); 
		 }
		 else if ( Pedometer.gpxFilesToSave == 1 )
		 {
		     // by date of month
			 daynum = String.valueOf(cal.get(Calendar.DATE));
		 }
		 else if ( Pedometer.gpxFilesToSave == 2 )
		 {
		     // by day of year
			 daynum = String.valueOf(cal.get(Calendar.DAY_OF_YEAR));
		 }
		 else if ( Pedometer.gpxFilesToSave == 3 )   // All files - use year & day of year & hour & minute:
		 {
		     // Unique by date and time:
			 daynum = String.valueOf(cal.get(Calendar.YEAR));
			 // Fields are zero padded, so day 1 hour 11 and day 11 hour 1 differ.
			 daynum = daynum + String.format("%03d", cal.get(Calendar.DAY_OF_YEAR));
			 // Day 45 at 09:07 appends "045", "09" and "07" after the year, so each minute gives a
			 // distinct suffix.
			 daynum = daynum + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
			 daynum = daynum + String.format("%02d", cal.get(Calendar.MINUTE));
		 }
		 
		 return daynum;
    }
    
    /**
     * Timestamp of the last line parseHRString read successfully, used as the start of the next
     * interval.
     */
    static Date date1 = null;
    
    // Each line of the file: "yyyy-MM-dd HH:mm:ss.SSS,heartRate"
    static void readHRData(File workoutFile)
    {
        FileInputStream  inputStream = null;
        BufferedReader reader = null;

            try
            {
            	String line;
            	
            	// Reset so the first line of this file opens a new interval instead of measuring
            	// from the previous file's last line.
            	date1 = null;
            	
                inputStream = new FileInputStream(workoutFile);
                reader = new BufferedReader(new InputStreamReader(inputStream));

                line = reader.readLine();
                while (line != null)
                {
                    parseHRString(line);
                    line = reader.readLine();
                }
            }
            catch (FileNotFoundException fnf)
            {
                Log.e(TAG, "File not found: " + fnf.toString());
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "File not found: " + ioe.toString());
            }
            finally
            {
                try 
                {
                    if (reader != null) 
                    {
                        reader.close();
                        // The stream is closed only inside the reader check, so it is left alone
                        // when the reader was never created.
                        inputStream.close();
                    }
                }
                catch (IOException e) 
                {
                    Log.e(TAG, "File not found: " + e.toString());
                }
            }
            
            return;
    }
    
    /**
     * Each line holds a timestamp and a heart rate separated by a comma. Once a previous timestamp
     * exists, the time since that line is passed with this line's rate to calculateZoneTime. For
     * example, two lines two seconds apart with rate 140 lead to calculateZoneTime(140, 2000,
     * false).
     */
    public static void parseHRString(String line)
    {
    	if ( line != null )
    	{
    		try 
            { 
        	String[] strings  = line.split("\\,");
        	String[] strings2 = strings[0].split("\\s+");
        	String   datestr  = strings2[0];
        	String   timestr  = strings2[1];
        	String   shr      = strings[1];
    		
        	// The pattern matches the whole part before the comma, date and time with
        	// milliseconds.
        	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		
    			Date date2 = sdf.parse(strings[0]);
    			// Long.valueOf followed by intValue narrows the rate to int before it is widened
    			// back to long.
    			long hr    = Long.valueOf(shr).intValue();
    			
    			if ( date1 != null )
    			{
    				long diffMs = date2.getTime() - date1.getTime();
                    ForegroundService.calculateZoneTime(hr, diffMs, false);
    			}
    			
    			date1 = date2;
    		}
    		catch  ( Exception e )
    		{
    			// A malformed line is skipped silently and leaves date1 unchanged, so the next
    			// good line's interval spans the skipped one too.
    			;
    		}
    	}
    }

 }
