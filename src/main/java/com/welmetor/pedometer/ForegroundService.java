/*
 * Runs a step counter, GPS distance tracker and Bluetooth heart-rate reader as an Android service,
 * and keeps the workout totals in static fields that the Pedometer activity and this class's
 * static methods both read and write. Step-detector or accelerometer events go through
 * nativeStepper or algo4 into calcDistance, which updates distance, calories and the activity's
 * views, and into checkDistance, which writes a split line and speaks feedback each time distance
 * reaches Pedometer.speakDistance. Location updates add averaged points to gpsDistance and to a
 * GPX file, and heart-rate notifications add zone times and lines to a CSV log. A self-reposting
 * runnable advances the clock every Pedometer.timerDelay, and an end-of-day timer calls saveData,
 * which appends one workout line and then clears every total through resetData. saveState and
 * restoreState keep the totals in SharedPreferences, so a recreated service picks them up again.
 */
package com.welmetor.pedometer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The service itself is the LocationListener, so requestLocationUpdates and removeUpdates both
 * pass this. A second request with the same listener replaces the first rather than adding
 * another.
 */
public class ForegroundService extends Service implements LocationListener {

	final static String TAG = "Pedometer";
	
	static final boolean DEBUG = true;
	
	/**
	 * Both are zero, so the first request in initializeLocationManager asks for every update the
	 * provider produces. Once an update is accurate enough, onLocationChanged requests again with
	 * the user's Pedometer.minGPSTime and Pedometer.minGPSDistance.
	 */
	private static final float LOCATION_DISTANCE = 0f;
	private static final int LOCATION_INTERVAL = 0;
	
	// pedometer
	private static String PREFS_NAME = "ServicePrefs";
	/**
	 * While true, algo4 logs each smoothed accelerometer sample through writeAccelData, and
	 * resetData calls closeAccelFile.
	 */
	public static boolean ACCELFILE = true;
	/**
	 * onStatusChanged sets this before it starts the service, and the stop action clears it, so a
	 * second AVAILABLE status in one run sends no second start intent.
	 */
	public static boolean IS_SERVICE_RUNNING = false;
	public static boolean IS_GPS_RUNNING = false;
	public static boolean IS_HRM_STARTED = false;
	public static Pedometer myPedometer = null;
	private Sensor mAccel;
	/**
	 * Total steps for the workout. numStepsa and numStepsb split the counted intervals between odd
	 * and even step numbers in calcDistance, and the lastNumSteps fields hold their values at the
	 * previous split so checkDistance can average each side.
	 */
	public static long numSteps = 0;
	public static long numStepsa = 0;
	public static long numStepsb = 0;
	public static long lastNumStepsa = 0;
	public static long lastNumStepsb = 0;
	// time between steps
	public static long lastStepTime = 0;
	/**
	 * Time of the last trough that algo4 accepted, kept apart from lastStepTime so troughs get
	 * their own minimum spacing.
	 */
	public static long lastStepTime1 = 0;
	public static long lastStepTimea = 0;
	public static long lastStepTimeb = 0;
	public static long lastSplitNumSteps = 0;
	public static int lastSpeakTime = 0;
	/**
	 * Three clocks in milliseconds. mytime is total workout time: checkSteps adds to it without
	 * auto-pause, and every step gap adds to it with auto-pause. myGPStime is riding time, added
	 * between location updates in bike mode or between heart-rate readings without GPS. myStepTime
	 * adds the gaps between steps, but leaves out gaps of timerDelay or more when auto-pause is
	 * on.
	 */
	public static long mytime = 0;
	public static long myGPStime = 0;
	public static long myStepTime = 0;
	public static long currentTime = 0;
	public static long lastTime = 0;
	public static long lastNanoTime = 0;
	public static long lastHRTime = 0;
	public static long lastTime2 = 0;
	public static long lastNumSteps = 0;
	public static double distance = 0;
	public static double distance2 = 0;
	/**
	 * End-of-day save time, 23:59 until setupTimer parses Pedometer.saveTime.
	 */
	public static int hourOfDay = 23;
	public static int minutes = 59;
	public static double lastDistance = 0.0;
	public static int caloriesBurned = 0;
	public static int watts = 0;
	public static double speed = 0;
	public static Vibrator vibrator = null;
	// gps
	static Location currentLocation = null;
	public static String accel_file = "accel_data";
	public static String step_file = "step_data";
	public static String gps_file = "gps_data";
	public static String gps_file_name = null;
	public static String split_file_name = null;
	public static String split_file = "split_file";
	public static String workout_file = "workout_data.txt";
	public static long aveHr = 0;
	public static File path = null;
	public static File accelFile = null;
	public static double max = 0;
	/**
	 * Smoothed acceleration magnitudes for the current sample, the one before it and the one
	 * before that. algo4 finds a peak or a trough at acceleration1 by comparing it with its two
	 * neighbours, and max keeps the height of the last counted peak.
	 */
	public static double acceleration = 0;
	public static double acceleration1 = 0;
	public static double acceleration2 = 0;
	public static boolean peakFound = true;
	public static boolean lowPeakFound = false;
	public static long lastGPSStepTime;
	public static long lastHRDataPts;
	public static long lastTotalHR;
	public static long lastMaxHR;
	
	// GPS file
	public static PrintStream gpsFile = null; 
	public static PrintStream gpsDebugFile = null; 
	public static PrintStream splitFile = null; 
	public static boolean gpsDebug = false;
	
	// Accel data file
	public static PrintStream accelStream = null; 
	
	// Step data file
	public static File stepFile = null;	
	/**
	 * With nPoints at 1, each coordinate buffer holds one value and every location update becomes
	 * a recorded point; a larger value averages that many updates per point. The arrays are sized
	 * when the class loads and resized only in resetData.
	 */
	public static boolean smoothGPS = false;
	public static int nPoints = 1;
	public static int nGPSPoints = 0;
	public static FileOutputStream stepStream = null;
	public static double latitude[] = new double[nPoints];
	public static double longitude[] = new double[nPoints];
	public static Location lastLocation = null;
	public static Location computedLastLocation = null;
	public static Location computedLocation = null;
	public static double gpsDistance = 0.0;
	public static double gpsDistance2 = 0.0;
	/**
	 * Meters to statute miles, used in both directions by updateDistance.
	 */
	public static double metersToMiles = 0.000621371192237;
	public static float minGPSAccuracy = 20.0f;
	public static float minGPSDistance = 0f;
	public static long minGPSTime = 0L;
	public static int maxGPSSpeed = 20; // mph
	public static float mphToMetersPerSecond = 0.44705f;
	/**
	 * Computed once at class load: 20 mph × 0.44705 gives about 8.94 meters per second. A later
	 * change to maxGPSSpeed does not change it.
	 */
	public static float MAX_GPS_REASONABLE_SPEED = maxGPSSpeed * mphToMetersPerSecond;
	public static int minTimeDiff;
	
	// minimum and maximum acceleration calculation
	public static double minimum = .5;
	/**
	 * Peak threshold for step detection. algo4 overwrites it with Pedometer.threshold on every
	 * smoothed sample before comparing.
	 */
	public static double maximum = 4;
	public static boolean minfound = true;
	/**
	 * Steps per minute over the whole workout, from calcDistance; the GPX extension writes half of
	 * it.
	 */
	public static long cadence = 0;

	public static int tot_samples = 0;
	public static long steptime = 0;
	public static long steptimea = 0;
	public static long steptimeb = 0;
	/**
	 * Running sums of the peak heights passed to calcDistance, for all steps and for each side.
	 * Each addition is cast to long, so the fraction is dropped every time: 10 plus 12.7 stores
	 * 22.
	 */
	public static long impact = 0;
	public static long impact1 = 0;
	public static long impact2 = 0;
	
	// calorie calculations
	public final static float caloriesPerPoundRun = .75f;
	/**
	 * Calories per pound of body weight per mile for walking; caloriesPerPoundRun above is the
	 * running value. Both are used by calcCalories.
	 */
	public final static float caloriesPerPoundWalk = .57f;

	// Service stuff
	static Context myContext = null;
	/**
	 * Static handles set in onCreate, so static methods such as saveData can reach the context,
	 * the preferences and the notification without an instance.
	 */
	static ForegroundService myService = null;
	static Notification notification = null;
	static PendingIntent pendingIntent = null;
	static Bitmap icon = null;
	static int nicon = 0;	
	
	// GPS
	public static int mSatellites = 0;
	private static int mMinSatellites = 4;
	
	// HRM
	public static Pedometer pedometer = null;
	public static boolean hrmConnected = false;
    /**
     * Holds the measurement characteristic after service discovery, then the control point after
     * the descriptor write. onCharacteristicChanged gets its own parameter and does not read this
     * field.
     */
    public static BluetoothGattCharacteristic characteristic = null;
	
	// GATT callback
	static final BluetoothGattCallback gattCallback = 
		        new BluetoothGattCallback() {
		    // One static callback serves every GATT connection that connectHRM opens. Events
		    // arrive in order: connection change, service discovery, descriptor write, then a
		    // stream of notifications.
		    @Override
		    public void onConnectionStateChange(BluetoothGatt gatt, int status,
		            int newState) {
		    	
		        Log.v(TAG, "Gatt Callback . " + newState);
		        
				// The activity may not be attached while the service runs alone, so its connection
				// display is skipped then.
				if(myPedometer != null) {
					myPedometer.updateConnectionState(newState);	
				}
		        
		        // Discovery starts only after a connect, and its result arrives in
		        // onServicesDiscovered. Pedometer.mConnectionState and hrmConnected track the link
		        // for the activity.
		        if (newState == BluetoothProfile.STATE_CONNECTED) {
		            Pedometer.mConnectionState = BluetoothProfile.STATE_CONNECTED;
		            Log.v(TAG, "Connected to GATT server.");
		            hrmConnected = true;

		            // Attempts to discover services after successful connection.
		            gatt.discoverServices();

		        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
		            Pedometer.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		            Log.v(TAG, "Disconnected from GATT server.");
		            hrmConnected = false;
		        }
		    }

		    @Override
		    // New services discovered
		    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		    	
		    	// Turns on notifications for the heart-rate measurement in two steps.
		    	// setCharacteristicNotification enables them locally, then the enable value is
		    	// written to the client configuration descriptor on the device. The device starts
		    	// sending only after that write, which completes in onDescriptorWrite.
		    	characteristic=
		                gatt.getService(Pedometer.HEART_RATE_SERVICE_UUID)
		                            .getCharacteristic(Pedometer.HEART_RATE_MEASUREMENT_CHAR_UUID);
		    	
		       	Log.v(TAG, "HR Service.");
		    	
		        gatt.setCharacteristicNotification(characteristic,true);

		        BluetoothGattDescriptor descriptor = characteristic
		            .getDescriptor(Pedometer.CLIENT_CHARACTERISTIC_CONFIG_UUID);
		        
		        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		        gatt.writeDescriptor(descriptor);
		        
		    }

		    @Override
		    public void onDescriptorWrite(BluetoothGatt gatt,
		                                 BluetoothGattDescriptor descriptor,
		                                 int status) {
		        
		       	// Once notifications are on, writes the two-byte value {1, 1} to the control point
		       	// characteristic if the device has one. When it has none, characteristic is null
		       	// and nothing is written.
		       	characteristic=
		                gatt.getService(Pedometer.HEART_RATE_SERVICE_UUID)
		                            .getCharacteristic(Pedometer.HEART_RATE_CONTROL_POINT_CHAR_UUID);
		        if(characteristic!=null){
		            characteristic.setValue(new byte[]{1, 1});
		            gatt.writeCharacteristic(characteristic);
		        }
		    }

		    @Override
		        // Characteristic notification
		    public void onCharacteristicChanged(BluetoothGatt gatt,
		                                    BluetoothGattCharacteristic characteristic) {

		    	Log.v(TAG, "Recevied data.");

		    	// Each notification goes to processData, which reads the value and records it.
		    	ForegroundService.processData(characteristic);
		    	
		    }
		};

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The static handles are set first because restoreState and saveData, called below, reach
		// the preferences and the files through them.
		myContext = getApplicationContext();
		myService = this;
		
	    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    
	    // computedLocation gets a provider name that matches the chosen source; updateGPSDistance
	    // later replaces it with a copy of a real location.
	    if(Pedometer.bUseNetwork) {
	        computedLocation = new Location("network");
    	} else {
    		computedLocation = new Location("gps");
	    }
	    // Order matters. setFileNames builds fresh names from today's date, and restoreState then
	    // overwrites them with the stored names of a workout in progress. restoreState may itself
	    // call saveData when the stored date is not today, and displayDistance then shows the
	    // restored or reset totals.
	    setFileNames();
	    setupTimer(0); // reminder at end of today
	    restoreState();
	    displayDistance();
	}
	
	// get the user set end of day time and set timer 
	void setupTimer(int days) {
		// Pedometer.saveTime is read as hours and minutes split on a colon, so 22:30 gives 22 and
		// 30. A missing part or a non-number throws, and the catch sets both back to 23:59 even if
		// the hour had already parsed.
		try {
            String[] time = Pedometer.saveTime.split(":");
		    hourOfDay = Integer.parseInt(time[0]);
		    minutes = Integer.parseInt(time[1]);
		} catch (Exception e) {
		    hourOfDay = 23;
		    minutes = 59;
		}
		setReminder(days);		
	}
	
	/**
	 * Schedules a one-shot wake-up alarm that broadcasts to MyAlarmReceiver at the save time plus
	 * days. Unlike setReminder, it does not move a time that has already passed forward. The same
	 * intent and request code 0 give the same PendingIntent, so a later call replaces the earlier
	 * alarm rather than adding another.
	 */
	public void setAlarm(int days) {
		
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		Intent intent = new Intent(this, MyAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hourOfDay);
		time.set(Calendar.MINUTE, minutes);
		time.set(Calendar.SECOND, 0);
		time.add(Calendar.DATE, days); 
		
	    alarmMgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
		
	}


	/**
	 * Posts saveDataTask after the milliseconds between now and the save time plus days. At 21:00
	 * with a save time of 23:59 and days 0, the delay is 10,740,000 ms. A time already past gives
	 * a negative delay, which is clamped so the task runs at once. The Handler is created here, so
	 * it posts to the calling thread's looper.
	 */
	public void setDelay(int days) {
		
	    Calendar calendar = Calendar.getInstance();
	    long currentTimestamp = calendar.getTimeInMillis();
	    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	    calendar.set(Calendar.MINUTE, minutes);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.add(Calendar.DATE, days); 
	    
	    long diffTimestamp = calendar.getTimeInMillis();
	    long delay = diffTimestamp - currentTimestamp;
	    
	    // not in future, post immediately
	    if(delay < 0) {
	        delay = 0;
	    }
	    
	    new Handler().postDelayed(saveDataTask, delay);		
	    
	}
	
	public void setReminder(int days) {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hourOfDay);
		time.set(Calendar.MINUTE, minutes);
		time.set(Calendar.SECOND, 0);
		time.add(Calendar.DATE, days); 
		// A time already past today moves to tomorrow, so a service started after the save time
		// does not end the workout that is starting.
		if(!time.after(Calendar.getInstance())) {
			time.add(Calendar.DATE, 1);
		}
	    
	    Date reminderTime = time.getTime();

		// Each call starts a new Timer thread and keeps only the newest one in timer; RemindTask
		// and onDestroy cancel that one.
		timer = new Timer();
	    
	    timer.schedule(new RemindTask(), reminderTime);
	}
	
	
	/**
	 * Handles the alarm from setAlarm. During a workout it saves the workout and refreshes the
	 * notification, then schedules the next day's save through setupTimer(1), which uses the Timer
	 * path rather than another alarm.
	 */
	public class MyAlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		    Toast.makeText(context, "Alarm went off", Toast.LENGTH_LONG).show();
		    
		    if(Pedometer.bStart) {
		    	saveData();
			    if(Pedometer.bNotification) {
			    	updateNotification();
			    }
		    }
		    
		    setupTimer(1);
		}
	
	
	}


    // Task to run at end of day save time
    private Runnable saveDataTask = new Runnable()
    {
        // With no workout started nothing is saved, but the next day's save is still scheduled.
        public void run()
        {
    	    if(Pedometer.bStart) {
    	   	    saveData();
    		    if(Pedometer.bNotification) {
    		    	updateNotification();
    		    }
    	    }

    	    // reset timer for next day
    	    setupTimer(1);
        	
        }
    };
    
	// schedule a task to run at end of day
	class RemindTask extends TimerTask {
		public void run() {
			// Ends this Timer's thread first, since saveDataTask makes a fresh Timer for the same
			// time tomorrow.
			timer.cancel(); // Terminate the timer thread
			// saveData and the notification touch the views, so saveDataTask runs on the main thread
			stepHandler.post(saveDataTask);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A restarted sticky service gets a null intent, and the restart from onTaskRemoved
		// carries no action. In both cases the service stays alive without starting sensors, and
		// onCreate has already restored the totals.
		if(intent == null) {
			return START_STICKY;
		}

		if(intent.getAction() == null) {
			return START_STICKY;
		}

		// The start action turns on GPS only when the activity is attached and GPS is enabled,
		// turns on the sensors every time, and shows the foreground notification only when
		// notifications are enabled. Without notifications, startForeground is not called.
		if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startforeground")) {
			Log.d(TAG, "Received Start Foreground Intent ");
			
	 		if(myPedometer != null && Pedometer.bUseGPS) {
				initializeLocationManager();
	        }
	 		
	 		enableAccelerometerListening();
	 		
	 		if(Pedometer.bNotification) {
	 			showNotification();
	 		}
	 		
		} else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startgps")) {
			Log.d(TAG, "Clicked Start GPS");
			// The flag keeps a second start from requesting updates on top of the running ones.
			// Stopping also closes the GPX file, so its footer is written.
			if(!IS_GPS_RUNNING) {
				initializeLocationManager();
			}
		} else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.stopgps")) {
			Log.d(TAG, "Clicked Stop GPS");
			if(IS_GPS_RUNNING) {
				removeLocationManager();
				closeGPSFile();
			}		
		} else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.restartgps")) {
			Log.d(TAG, "Clicked ReStart GPS");
			// Restart always removes the updates before requesting again, which reads the provider
			// choice and the enabled providers afresh.
			removeLocationManager();
			initializeLocationManager();		
		} else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startaccel")) {
			Log.d(TAG, "Clicked Start GPS");
			enableAccelerometerListening();
		} else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.next")) {
			Log.d(TAG, "Clicked Next");
		} else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.connecthrm")) {
			Log.d(TAG, "Clicked Connecthrm");
			// Starts the GATT connection. IS_HRM_STARTED is set whether or not connectGatt returns
			// a connection.
			connectHRM();
			IS_HRM_STARTED = true;
		} else if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.stopforeground")) {
			Log.d(TAG, "Received Stop Foreground Intent");
			// The stop action tears things down: location updates, the sensor listener and the
			// clock runnable, then the notification. stopSelf leads to onDestroy, which saves the
			// workout when one is started.
			if(Pedometer.bUseGPS) {
				removeLocationManager();
			}
			if(sensorManager != null) {
				sensorManager.unregisterListener(sensorEventListener, mAccel);
			}
		    if(stepHandler != null) {
		        stepHandler.removeCallbacks(runnable);
		    }
    		IS_SERVICE_RUNNING = false;
			stopForeground(true);
			stopSelf();
		}
		return START_STICKY;
	}

	/* Used to build and start foreground service. */
    private void showNotification() {
    	
		// Tapping the notification brings up Pedometer; SINGLE_TOP with CLEAR_TOP reuses an open
		// instance instead of stacking a new one.
		Intent notificationIntent = new Intent(this, Pedometer.class);
		notificationIntent.setAction("com.marothiatechs.foregroundservice.action.main");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher); // this is the big icon
		// The small icon defaults to walking; bike wins over run when both flags are set.
		nicon = R.drawable.ic_stat_directions_walk;
		
		if(Pedometer.bBike) {
			nicon = R.drawable.ic_stat_directions_bike;
		} else if(Pedometer.bRun) {
			nicon = R.drawable.ic_stat_directions_run;
		}	        	
		
		if(Pedometer.bNotification) {	  		
    		buildNotification();		
    	}
		// Uses the same id as updateNotification, so later notify calls replace this
		// notification in place.
		startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }

    /**
     * The text comes from the activity's views, so it shows whatever displayDistance last set:
     * steps when walking, the average otherwise, then distance and calories, as in " Ave <average>
     * Dist <distance> Cal <calories>". A view that does not exist yet is left out, and only its
     * label remains.
     */
    public void buildNotification() {
    	
		StringBuilder sb = new StringBuilder();
		
		if(Pedometer.bWalk) {
			if(Pedometer.textViewSteps != null)
				sb.append(Pedometer.textViewSteps.getText());
		} else {
			sb.append(" Ave ");
	    	if(Pedometer.textViewAverage != null)
		    	sb.append(Pedometer.textViewAverage.getText());
		}
		
		sb.append(" Dist ");
    	if(Pedometer.textViewDistance != null)
    		sb.append(Pedometer.textViewDistance.getText());
		
		sb.append(" Cal ");
    	if(Pedometer.textViewCalories != null)
    		sb.append(Pedometer.textViewCalories.getText());

		// The large icon is scaled to 128 by 128 without filtering, and setOngoing keeps the user
		// from swiping the notification away.
		notification = new NotificationCompat.Builder(this)
				.setContentTitle("Pedometer")
				.setTicker("Pedometer")
				.setContentText(sb.toString()) // this is the small line
				.setSmallIcon(nicon)
				.setLargeIcon(
						Bitmap.createScaledBitmap(icon, 128, 128,
								false)).setContentIntent(pendingIntent)
				.setOngoing(true).build();
    	
    }
 
	/**
	 * Connects to Pedometer.myDevice with autoConnect set, so the system keeps trying until the
	 * device is in range, and every event goes to gattCallback. The button text only names the
	 * device; it does not show whether the connection succeeded.
	 */
	public void connectHRM() {
		
		Pedometer.mBluetoothGatt = Pedometer.myDevice.connectGatt(this, true, gattCallback);
	
		if(Pedometer.mBluetoothGatt != null ) {
			if(Pedometer.mDeviceName != null) {
				Pedometer.mButtonConnect.setText("Connect "+Pedometer.mDeviceName);
			} else {
				Pedometer.mButtonConnect.setText("Connect HRM");			
			}
		}
		
	}


	@Override
	public void onTaskRemoved(Intent rootIntent){
	    Log.d(TAG, "In onTaskRemoved");
	    // Removing the app from recent tasks schedules this service to start again 5 seconds later
	    // on the elapsed-time clock. The intent carries no action, so onStartCommand only keeps
	    // the service alive, and a recreated service restores its totals in onCreate.
	    Intent restartServiceIntent = new Intent(getApplicationContext(), ForegroundService.class);
	    PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
	    AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);

	    super.onTaskRemoved(rootIntent);
	}	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    Log.d(TAG, "In onDestroy");
	    
	    // Teardown order: the wake lock goes first, then the workout is saved if one is running,
	    // then the sensors, the location updates and the end-of-day timer are stopped.
	    releaseWakeLock();
    	
	    // if walking and user clicked stop go ahead and save data
	    if(Pedometer.bStart) {
	    	saveData();
	    }
    	
		// a service the host restarted with no intent has no listener
		if(sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener, mAccel);
		}
		removeLocationManager();
		// no end-of-day save from a service that is gone
		if(timer != null) {
			timer.cancel();
		}
	}	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// Listens to the step detector or the accelerometer, holds the wake lock and runs the step timer
	public void enableAccelerometerListening() {
		if(sensorManager == null) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
		// Unregistering from every sensor first keeps a repeated start from registering the
		// listener twice. Removing the runnable before posting it keeps a single clock chain.
		sensorManager.unregisterListener(sensorEventListener);
		// The hardware step detector sends one event per step; the accelerometer needs algo4's
		// peak detection, and SENSOR_DELAY_GAME gives it a fast sample rate.
		mAccel = sensorManager.getDefaultSensor(Pedometer.bStepSensor ? Sensor.TYPE_STEP_DETECTOR : Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(sensorEventListener, mAccel, SensorManager.SENSOR_DELAY_GAME);
		// A partial wake lock keeps the CPU running with the screen off, so sensor events and
		// clock ticks keep arriving.
		acquireWakeLock();
		stepHandler.removeCallbacks(runnable);
		stepHandler.postDelayed(runnable, Pedometer.timerDelay);
	}

	/**
	 * Releases any earlier lock before taking a new one, so repeated starts hold only one lock.
	 * The lock has no timeout and stays held until releaseWakeLock.
	 */
	public void acquireWakeLock() {
	    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    releaseWakeLock();
	    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
    	wakeLock.acquire();
	}
	
	/**
	 * A lock that is not held is left in the field, and the next acquireWakeLock replaces the
	 * reference.
	 */
	public void releaseWakeLock() {
		if(wakeLock != null) {
			if(wakeLock.isHeld()) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
		
	// task to refresh activity and verify wakelock is held
	private Handler stepHandler = new Handler();

	/**
	 * Created on first use in enableAccelerometerListening. While it is null no listener has been
	 * registered, which the stop and destroy paths check.
	 */
	SensorManager sensorManager = null;
	LocationManager locationManager = null;
	public PowerManager.WakeLock wakeLock = null;
	
	private boolean mStatusMonitor = true;

    /**
     * The current end-of-day Timer from setReminder.
     */
    Timer timer = null;

    /**
     * numData counts raw accelerometer samples. algo4 uses slots 0 to 4 of accel_data as its
     * five-sample window and starts detecting once five samples have arrived.
     */
    long numData = 0;
    double[] accel_data = new double[50];

	int cycle_count = 0;
	int total_samples = 0;
    int step_flag = 2;
    
    int latency = 4;
    int avglen = 8;
    double newavg = 0.0;
    double oldavg = 0.0;
    double newmin = 10000;
    double newmax = -10000;
    double maxavg = -10000;
    double minavg = 10000;

	
    // variables for speed
    double accel_avg = 0;
    double velocity = 0;
    double displace = 0;
    double stride = 0;
    double avgstride = 0;
    double peddistance = 0;
    double avgthresh = 1; // threshold average to accept stride
	double walkfudge = .0249;
	
	int avgconst = 1;


    @Override
    public void onLocationChanged(Location location) {
    	
        // Updates that arrive after GPS use has been switched off stop the listener instead of
        // being used.
        if(!Pedometer.bUseGPS) {
        	removeLocationManager();
        	return;
        }
    	
        currentLocation = location;
        
        float accuracy = location.getAccuracy();
    	    	
    	// The first update within Pedometer.minGPSAccuracy meters marks GPS as ready and requests
    	// updates again with the user's interval and distance, which replaces the zero-interval
    	// request because the listener is the same. An accuracy of 15 against a limit of 20
    	// passes. GPS is preferred unless bUseNetwork is set, and this block is skipped while
    	// isGPSReady stays true.
    	if(!Pedometer.isGPSReady && (accuracy) <= Pedometer.minGPSAccuracy) {
	    	
	        if(Pedometer.bAudioFeedback && Pedometer.bSpeakisGPSReady) {
	        	Pedometer.speak("GPS is ready");
	        }

	    	boolean isNetworkEnabled = locationManager
	    			.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    	boolean isGPSEnabled = locationManager
	    			.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
	    	if (isGPSEnabled && !Pedometer.bUseNetwork) {
	    		
	            locationManager.requestLocationUpdates(
	                        LocationManager.GPS_PROVIDER, Pedometer.minGPSTime, 
	                        Pedometer.minGPSDistance, this);
	            IS_GPS_RUNNING = true;

	    	} else if(isNetworkEnabled) {
	    		
			    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					Pedometer.minGPSTime, Pedometer.minGPSDistance, this);
			    IS_GPS_RUNNING = true;
	    	}
			
			Pedometer.isGPSReady = true;
	    	
	    } 
	
    	// The title turns green once GPS is ready and is red before that. Accuracy shows to one
    	// decimal, as in "GPS 12.3 meters".
    	if(myPedometer != null) {
 	       String title = "Pedometer (Bike)";
    	   if(Pedometer.bRun) {
    		   title = "Pedometer (Run)";
    	   } else if(Pedometer.bWalk) {
    		   title = "Pedometer (Walk)";
    	   }
    	   Pedometer.textViewAccuracy.setText("GPS " + String.format("%.1f", accuracy) + " meters");
    	   Pedometer.textViewSatellites.setText(String.valueOf(mSatellites) + " satellites");
           if(Pedometer.isGPSReady) {
        	   myPedometer.setTitle(Html.fromHtml("<font color='#00ff00'>"+title+"</font>"));
           } else {
        	   myPedometer.setTitle(Html.fromHtml("<font color='#ff0000'>"+title+" </font>"));
           }
    	}

        // Before the workout starts, both last locations follow the newest update, so the first
        // distance after starting is measured from where the user stands rather than from an old
        // point.
        if(!Pedometer.bStart) {
        	computedLastLocation = currentLocation;
        	lastLocation = currentLocation;
        	return;
        }

		// open file once started and gps data arrives
		if(gpsFile == null) {
			openGPSFile(gps_file_name);
		}

		// In bike mode, location updates drive the clock. Each gap between update times goes into
		// myGPStime unless auto-pause has marked the rider as stopped, so updates at 10,000 and
		// 11,500 ms add 1,500 ms. Auto-pause pauses only at a reported speed of exactly zero, and
		// because it is set first, the gap that ends at a zero-speed update is not counted.
		if(Pedometer.bBike) {
			
		    if(Pedometer.bAutoPause && location.hasSpeed()) {
		    	if(location.getSpeed() == 0.0) {
		    	    Pedometer.bPaused = true;
		    	} else {
		    	    Pedometer.bPaused = false;
		    	}
		    }
			// Elapsed-realtime nanoseconds converted to milliseconds; this clock does not jump
			// when the wall time changes.
			currentTime = TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos());
			
			long newStepTime = 0;
			if(lastGPSStepTime > 0) {
		   	    newStepTime = currentTime - lastGPSStepTime;
		   	    if(!Pedometer.bPaused) {
				    myGPStime += newStepTime;
		   	    }
			}
			
			lastGPSStepTime = currentTime;
			
			// calcDistance with zero impact refreshes the time, distance and views, and
			// checkDistance then handles a split if one is due.
			calcDistance(0.0);
		    if(Pedometer.bNotification) {
		    	updateNotification();
		    }
		    checkDistance(false);
		    
		}
		
		// Counts updates during the workout; updateGPSDistance records a point each time the count
		// reaches a multiple of nPoints.
		nGPSPoints++;
		
    	// smooth the gps data 
    	Constants.saveDouble(nPoints,location.getLatitude(),latitude);
    	// The longitude goes into its buffer just as the latitude did above; updateGPSDistance
    	// averages both buffers.
    	Constants.saveDouble(nPoints,location.getLongitude(),longitude);
    	
    	// computes distance over last n movements
    	updateGPSDistance(); 
		  
    	// raw distance between consecutive points
    	if(lastLocation != null)  {
    		// gpsDistance2 sums the raw meters between consecutive updates and is saved as
    		// distance2 next to the averaged distance.
    		gpsDistance2 += location.distanceTo(lastLocation);
    	}
	    
		// Distance, calories and the views are refreshed on every update during a workout, in
		// every mode.
		updateDistance();
		calcCalories();
		
		displayDistance();

		// lastLocation may move only after the raw distance above has been added.
		lastLocation = location;

    }

    /**
     * Every nPoints-th update builds a recorded point: a copy of currentLocation with the averaged
     * coordinates, so it keeps that update's time and altitude. Its distance in meters from the
     * previous recorded point is added to gpsDistance, and the point is written to the GPX file.
     * With nPoints 3, updates 3, 6 and 9 are recorded; in between, only the debug log gets a line,
     * and only when it is open.
     */
    public static void updateGPSDistance() {
    	
    	// record averaged point every n movements
    	if(nGPSPoints > 0 && (nGPSPoints % nPoints == 0)) {
    		// a copy, so the raw fix keeps its own coordinates
    		computedLocation = new Location(currentLocation);
	    	computedLocation.setLatitude(Constants.computeDoubleAve(nPoints, latitude));
	    	computedLocation.setLongitude(Constants.computeDoubleAve(nPoints, longitude));
	    	if(computedLastLocation != null) {
	    		gpsDistance += computedLocation.distanceTo(computedLastLocation);
	    	}		    	
	    	computedLastLocation = computedLocation;
			
	    	writeGPSFile(computedLocation, false);
	    	
		} else {
			if(gpsDebugFile != null) {
				gpsDebugFile.printf("updateGPSDistance:nGPSPoints "+nGPSPoints);			
			}
		}
    }
    
    
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

	/**
	 * When a provider reports AVAILABLE during a GPS workout and the flag says the service is not
	 * running, sends the start-foreground action, reusing Pedometer.service when it already
	 * exists.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	    if((status == LocationProvider.AVAILABLE) && Pedometer.bStart && Pedometer.bUseGPS) {
	    	if(Pedometer.service == null) {
	    		Pedometer.service = new Intent(this, ForegroundService.class);
	    	}
	    	if(!IS_SERVICE_RUNNING) {
	    		Pedometer.service.setAction("com.marothiatechs.foregroundservice.action.startforeground");
	    		IS_SERVICE_RUNNING = true;
	    		startService(Pedometer.service);
	    	}
	    }

	}
	
    // GPS status listener to count number of satellites being used for GPX point
    private GpsStatus.Listener mGPSStatusListener = new GpsStatus.Listener() {

	    // On each satellite-status event, counts the satellites that were used for the latest
	    // position; mStatusMonitor switches the count on. The status object is fetched afresh each
	    // time from locationManager.
	    synchronized public void onGpsStatusChanged(int event) {
		
		    switch (event) {
	        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				
	            if (mStatusMonitor) {
	            	
	                GpsStatus gpsStatus = null;
	                if(locationManager!= null) {
	                    gpsStatus = locationManager.getGpsStatus(null);
	                }
	                
	                mSatellites = 0;
	                
	                Iterable<GpsSatellite> satelliteList = gpsStatus.getSatellites();
	                
	                for (GpsSatellite gpssatellite : satelliteList) {
	                	if (gpssatellite.usedInFix()) {
	                		mSatellites++;
	                	}
	                }
	                
	             }
	             break;
	        default:
	             break;
		    }
	    }
	};

		
	private void initializeLocationManager() {
		
		Log.v(TAG, "initializeLocationManager");
		
		try {
	        
	    	// The manager and the satellite listener are set up once; later calls reuse them and
	    	// only request updates again.
	    	if(locationManager==null) {
		        locationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
		        locationManager.addGpsStatusListener(mGPSStatusListener);
	    	}
	    	
	    	boolean isNetworkEnabled = locationManager
	    			.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    	boolean isGPSEnabled = locationManager
	    			.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
	    	// GPS is used when it is enabled, unless the user chose the network; otherwise the
	    	// network provider is used if enabled. With neither enabled no request is made, and
	    	// IS_GPS_RUNNING keeps its value.
	    	if (isGPSEnabled && !Pedometer.bUseNetwork) {
		        locationManager.requestLocationUpdates(
		        		LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
		        		this);
		        IS_GPS_RUNNING = true;
	        } else if(isNetworkEnabled) {
		        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
		        		LOCATION_INTERVAL, LOCATION_DISTANCE, this);
		        IS_GPS_RUNNING = true;
		    }	
		    
		} catch (java.lang.SecurityException ex) {
			// A SecurityException comes from missing location permission. Both failures are
			// logged, and the service carries on without location.
			Log.e(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "gps provider does not exist " + ex.getMessage());
		}
	}
	
	private void removeLocationManager() {
		
		Log.v(TAG, "removeLocationManger");
		
		// The flag is cleared before removal, so it reads stopped even if removeUpdates throws.
		// The satellite-status listener stays attached.
		IS_GPS_RUNNING = false;
		
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception ex) {
			Log.e(TAG, "fail to remove location listners, ignore", ex);
		}
	}
		
    // timer to check for steps
    private Runnable runnable = new Runnable() {
        // The clock runs checkSteps, then reposts itself after Pedometer.timerDelay, so it keeps
        // ticking until removeCallbacks is called in the stop action or in
        // enableAccelerometerListening.
        @Override
        public void run() {
        	
        	checkSteps();
            stepHandler.postDelayed(this, Pedometer.timerDelay);
        }
    };
	
    /**
     * The activity registers itself here. With null, the UI work that is guarded by myPedometer is
     * skipped.
     */
    public static void setPedometer(Pedometer newPedometer) {
    	myPedometer = newPedometer;
    }
    
    /**
     * Pedometer.gpxFilesToSave chooses how file names repeat. 0 uses the day of the week, so seven
     * names cycle weekly; 1 uses the day of the month; 2 the day of the year; 3 uses the year, the
     * zero-padded day of year, the hour and the minute, so day 45 at 14:05 ends in 0451405 and
     * each minute gets a new name. Any other value leaves daynum null, and the names then contain
     * the text null.
     */
    public static void setFileNames(){

		Calendar cal = Calendar.getInstance();
		
		String daynum = null;
    	if(Pedometer.gpxFilesToSave == 0) {
    	    daynum = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
    	} else if(Pedometer.gpxFilesToSave == 1) {
    	    daynum = String.valueOf(cal.get(Calendar.DATE));
    	} else if(Pedometer.gpxFilesToSave == 2) {
    	    daynum = String.valueOf(cal.get(Calendar.DAY_OF_YEAR));
     	} else if(Pedometer.gpxFilesToSave == 3) {
     		daynum = String.valueOf(cal.get(Calendar.YEAR));
     	    daynum += String.format("%03d", cal.get(Calendar.DAY_OF_YEAR));
     	    daynum += String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
     	    daynum += String.format("%02d", cal.get(Calendar.MINUTE));
     	}

    	gps_file_name = gps_file + daynum + ".gpx";    	
    	split_file_name = split_file + daynum + ".txt";
    	    	
    }
    
    /**
     * Dispatches sensor events: step-detector events are used only when the step sensor is chosen,
     * and accelerometer events go to algo4 whether or not the user is walking.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
    	@Override
    	public void onSensorChanged(SensorEvent event) {

    		if(Pedometer.bStepSensor && (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR)) {
    			 
    			nativeStepper(event);

    		} else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

   			    if(Pedometer.bWalk) {
    			   algo4(event);
    			} else {
    		       algo4(event);
    			}
    			
    		}
    		
    	}

    	@Override
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}

    	// Counts one step per detector event and times it by the event's nanosecond timestamp.
    	// calcDistance runs before lastStepTime moves, so it measures the interval that ends at
    	// this step. Gaps shorter than Pedometer.timerDelay go to myStepTime; longer gaps count
    	// only without auto-pause, and with auto-pause every gap also goes to mytime. With
    	// timerDelay 2000, a 5,000 ms pause under auto-pause adds nothing to myStepTime and 5,000
    	// to mytime. The notification refreshes on every tenth step.
    	public void nativeStepper(SensorEvent event) {
    		
    		if(Pedometer.bStepSensor && (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) && Pedometer.bStart) {

    			currentTime = TimeUnit.NANOSECONDS.toMillis(event.timestamp);
    			
    			incNumSteps();
    			calcDistance(0.0);
    		    checkDistance(false);
    		    if(getNumSteps() % 10 == 0) {
    		    	if(Pedometer.bNotification) {
    		    		updateNotification();
    		    	}
    		    }
    		    
    			long newStepTime = 0;
    			if(lastStepTime > 0) {
    		   	    newStepTime = currentTime - lastStepTime;
    		   	    // if beyond timeout pause timer unless autopause enabled, if not then add gap to time
    		   	    if(newStepTime < Pedometer.timerDelay) {
    				    myStepTime += newStepTime;
    		   	    } else if(!Pedometer.bAutoPause) {
    		   	        myStepTime += newStepTime;
    		   	    }
    		   	    if(Pedometer.bAutoPause) {
    		   	        mytime += newStepTime;
    		   	    }
    			}
    			lastStepTime = currentTime;
    		}
    	}
    	
    	
    		
    	// Counts steps from the accelerometer while a workout is started. The vector length, the
    	// square root of x² + y² + z², is smoothed by a five-sample moving average. A step is a
    	// local maximum of the smoothed signal: the previous sample, acceleration1, is higher than
    	// both its neighbours, is above Pedometer.threshold, and comes more than
    	// Pedometer.minTimeDiff ms after the previous step.
    	public void algo4(SensorEvent event) {

    		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

    			// A copy, so the three axis values stay fixed while they are used.
    			float[] values =  event.values.clone();

    			float x, y, z;

        		x = values[0]; 
        		y = values[1]; 
        		z = values[2]; 

    			if(Pedometer.bStart) {

        		currentTime = TimeUnit.NANOSECONDS.toMillis(event.timestamp);

    			double z1 = values[0]*values[0]+values[1]*values[1]+values[2]*values[2];

    			double r1 = Math.sqrt(z1);

    			numData++;


    			// moving average filter
    			
    			accel_data[0]=accel_data[1];
    			accel_data[1]=accel_data[2];
    			accel_data[2]=accel_data[3];
    			accel_data[3]=accel_data[4];
    			accel_data[4]=r1;

    			// The average of the last five magnitudes: 9, 10, 11, 12 and 13 give 11. This
    			// smoothed value replaces r1 for detection and for logging.
    			r1 = (accel_data[0]+accel_data[1]+accel_data[2]+accel_data[3]+accel_data[4])/5.0;

    			if(numData >= 5) {

    		    long actualTime = currentTime;

    		    // reset threshold after reasonable values reached
    		    maximum = Pedometer.threshold;

    			// The current smoothed sample becomes the right-hand neighbour of acceleration1.
    			acceleration = r1;
    			
    			// peakFound is recomputed on every sample, but lowPeakFound, once set, stays true
    			// until a trough is accepted below.
    			if((acceleration2 < acceleration1) && (acceleration1 > acceleration)) {
    				peakFound = true;
    			} else {
    				peakFound = false;
    			}
    			
    			if((acceleration2 > acceleration1) && (acceleration1 < acceleration)) {
    				lowPeakFound = true;
    			}

    			// For example, with smoothed samples 9.8, 12.4 and 11.0, a threshold of 11, a
    			// minTimeDiff of 250 and 400 ms since the last step: 12.4 is above both neighbours
    			// and above the threshold, so one step is counted and max becomes 12.4.
    			if(peakFound && (acceleration1 > maximum) && 
    					((actualTime-lastStepTime) > Pedometer.minTimeDiff)) {

    				incNumSteps();
    				calcDistance(acceleration1);
    		        checkDistance(false);
    		        if(getNumSteps() % 10 == 0) {
    		        	if(Pedometer.bNotification) {
    		        		updateNotification();
    		        	}
    		        }    		    		
    				// Uses the same time accounting as nativeStepper, timed by the peak sample.
    				long newStepTime = 0;
    				if(lastStepTime > 0) {
    			   	    newStepTime = actualTime - lastStepTime;
    			   	    // if beyond timeout pause timer unless autopause enabled, if not then add gap to time
    			   	    if(newStepTime < Pedometer.timerDelay) {
    					    myStepTime += newStepTime;
    			   	    } else if(!Pedometer.bAutoPause) {
    			   	        myStepTime += newStepTime;
    			   	    }
    			   	    if(Pedometer.bAutoPause) {
    			   	        mytime += newStepTime;
    			   	    }
    				}

    				lastStepTime = actualTime;

    				// A counted step opens the search for the next trough.
    				minfound = false;
    				max = acceleration1;
    			}
    				
    			// A trough must fall maxadjust below the last peak: 3 when walking and 5
    			// otherwise. After a walking peak of 12.4, the trough must go under 9.4 and come
    			// at least minTimeDiff after the last accepted trough.
    			double maxadjust = 5;
        		if(Pedometer.bWalk) {
         			maxadjust = 3;
            	}

    			if( lowPeakFound && (acceleration1 < (max-maxadjust)) && !minfound
    					&& ((actualTime-lastStepTime1) > Pedometer.minTimeDiff)) {
    				minfound = true;
    				lowPeakFound = false;
    				lastStepTime1 = actualTime;
    			}
    				
    			// The window shifts left only after both checks, because both read the old
    			// neighbours.
    			acceleration2 = acceleration1;
    			acceleration1 = acceleration;	
       						
    			// The log gets the smoothed magnitude along with the raw axes.
    			if(ACCELFILE) {
    				writeAccelData(x,y,z,r1);
    			}

    			} // end numData >= 5

    			}
												
    		}

    	}
    	
    };



	
	/**
	 * Clock tick for walking and running. Without auto-pause, the wall-clock time since the last
	 * tick goes to mytime, so ticks 1,000 ms apart add 1,000; when lastTime is 0, the first tick
	 * only sets the base. With auto-pause, a tick with no new steps since the previous one pauses
	 * the workout, and any new step unpauses it. The chronometer then shows mytime, or myStepTime
	 * under auto-pause.
	 */
	private void checkSteps() {

		if(Pedometer.bStart && !Pedometer.bBike) {

			long nexttime = System.currentTimeMillis();
	         
	        long newtime = nexttime - lastTime;
	         
	        if(!Pedometer.bAutoPause && lastTime > 0) {
	            mytime += newtime;
	        }

	        lastTime = nexttime;
			
	        long steps = getNumSteps();
	        if(Pedometer.bAutoPause) {
    	        if(steps == lastNumSteps) {
	        		if(Pedometer.bAutoPause && !Pedometer.bPaused) {
	        		    Pedometer.bPaused = true;
			            // don't count gap
	        		    lastTime = 0;
	        		}
    	        } else {
	        		Pedometer.bPaused = false;
    	        }
	        }
	        lastNumSteps = steps;

	      if(Pedometer.bBike) {
		       Pedometer.mChronometer.setText(Constants.secondsToTimeString((int)(myGPStime / 1000)));
	       } else {
    	       if(!Pedometer.bAutoPause) {
    		       Pedometer.mChronometer.setText(Constants.secondsToTimeString((int)(mytime / 1000)));
    		   } else { 
		           Pedometer.mChronometer.setText(Constants.secondsToTimeString((int)(myStepTime / 1000)));
    		   }
	       }

		}

	}
 
	
	// Log acceleration data in r for debugging
	public void writeAccelData(float x, float y, float z, double r) {

        // Logs only while fewer than 500 steps have been counted. Each sample opens the file,
        // appends to it and closes it again through appendAccel.
        if(getNumSteps() < 500) {
			try {
				String msgstring = "";
				msgstring = currentTime + "x "+x+" y "+y+" z "+z+" r "+r+" s "+getNumSteps();
				appendAccel(msgstring);   
				Log.v(TAG, msgstring);   
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
        }

	}

	
	/**
	 * Rebuilds the notification and posts it under the foreground id, so it is replaced in place,
	 * then writes every total to the preferences through saveState, so the saved state is at most
	 * one refresh old. With current cadence on, it also shows figures for the stretch since the
	 * last refresh.
	 */
	public void updateNotification() { 
		
		buildNotification();
		
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);

		saveState();
		        	        		        	            		
		if(Pedometer.bDisplayCurrentCadence) {

			long avesteptime1 = 0;
			long avesteptime2 = 0;
	    	
	    	// The average step interval for each side since the last refresh: steptimea rising by
	    	// 6,000 ms over 10 odd steps gives 600 ms. With no new steps the value is 0.
	    	if((numStepsa - Pedometer.lastNumSteps1) > 0) {
	    		avesteptime1 = (steptimea - Pedometer.lastStepTime1) / (numStepsa - Pedometer.lastNumSteps1);
	    	}
	    	
	    	if((numStepsb - Pedometer.lastNumSteps2) > 0) {
	    		avesteptime2 = (steptimeb - Pedometer.lastStepTime2) / (numStepsb - Pedometer.lastNumSteps2);
	    	}
	    	
	    	Pedometer.textViewStepTime1.setText(Long.toString(avesteptime1));
	    	Pedometer.textViewStepTime2.setText(Long.toString(avesteptime2));
	    	
			int itime = Constants.timeToSeconds(Pedometer.mChronometer.getText().toString());
		
		    // Steps per minute since the last refresh, so 30 steps in 20 seconds give 90. The
		    // times are whole seconds parsed from the chronometer text.
		    int seconds = itime - Pedometer.lastSpeakTime;

		    long intSteps = getNumSteps() - Pedometer.lastSplitNumSteps;
		    
		    long intCadence = 0; // make sure not divide by zero
		    if(seconds > 0) {
		        intCadence = (60 * intSteps) / seconds;
		    }
		    
		    Pedometer.textViewCurCadence.setText(Long.toString(intCadence));

		    updateDistance();

			double intervalDist = distance - Pedometer.lastDistance;

			itime = Constants.timeToSeconds(Pedometer.mChronometer.getText().toString());

			String intervalTime = Constants.secondsToTimeString(itime - Pedometer.lastSpeakTime);

		    String distint = String.format("%05.2f", intervalDist);

			String intervalAve;

			if(Pedometer.bUsePace && !Pedometer.bBike) {
            	intervalAve = Constants.calculateAverage("Run", distint, intervalTime);
			} else {
            	intervalAve = Constants.calculateAverage("Bike", distint, intervalTime);
			}
        	
    		if(Pedometer.bUsePace && !Pedometer.bBike) {
				if(Pedometer.bMetric) {
	    	    	Pedometer.textViewCurAverage.setText(Constants.makeSpan(intervalAve," Min/Km"));
				} else {
	    	    	Pedometer.textViewCurAverage.setText(Constants.makeSpan(intervalAve," Min/Mile"));
				}
    		} else {
				if(Pedometer.bMetric) {
	    	        Pedometer.textViewCurAverage.setText(Constants.makeSpan(intervalAve," KPH"));
				} else {
	    	        Pedometer.textViewCurAverage.setText(Constants.makeSpan(intervalAve," MPH"));
				}
    		}

	    	// These baselines live in Pedometer and are separate from the split baselines in this
	    	// class, so refreshing the display does not move the next spoken split.
	    	Pedometer.lastStepTime1 = steptimea;			
	    	Pedometer.lastStepTime2 = steptimeb;			
	    	Pedometer.lastNumSteps1 = numStepsa;			
	    	Pedometer.lastNumSteps2 = numStepsb;			

	    	Pedometer.lastSplitNumSteps = getNumSteps();
		    Pedometer.lastSpeakTime = itime;
	    	Pedometer.lastDistance = distance;		
	    }
	    		

	}

	/**
	 * Refreshes the workout after a step or a location update. The chronometer text is set from
	 * the mode's clock and parsed back, and cadence is steps per minute over that time, so 150
	 * steps at 75 seconds give 120. r is the peak height of the step, and other callers pass 0.
	 */
	public static void calcDistance(double r) {
		
		// update time below
		if(Pedometer.bBike) {
			Pedometer.mChronometer.setText(Constants.secondsToTimeString((int)(myGPStime / 1000)));
		} else {
		    if(!Pedometer.bAutoPause) {
			   Pedometer.mChronometer.setText(Constants.secondsToTimeString((int)(mytime / 1000)));
		    } else { 
			  Pedometer.mChronometer.setText(Constants.secondsToTimeString((int)(myStepTime / 1000)));
		    }
		}
		
        int seconds = Constants.timeToSeconds(Pedometer.mChronometer.getText().toString());
				
		long steps = getNumSteps();
					
		if(seconds > 0) {
	        cadence = ((60 * steps) / (seconds));
		}

		
	    // Callers move lastStepTime after this call, so this is the interval that ends at the
	    // current step. Only intervals under Pedometer.timerDelay count toward the step times; odd
	    // step numbers add to side a and even ones to side b, so the two sides alternate.
	    long newStepTime = currentTime - lastStepTime;
	    
    	// Distance, calories and the views are refreshed only once a previous step time exists, so
    	// the first step after a reset leaves them unchanged.
    	if(lastStepTime > 0 ) {
    		
    	    if(newStepTime < Pedometer.timerDelay) {
    	    
    	        steptime += newStepTime;
    	    
    	        impact = (long)(impact + r);
    
    	        if(steps % 2 == 1) {
    	    	    steptimea += newStepTime;
    		        impact1 = (long)(impact1 + r);
    			    numStepsa++;
    	        } else {
    	        	steptimeb += newStepTime;
    		        impact2 = (long)(impact2 + r);
    			    numStepsb++;
    	        }
    	        
    	    }
    
            updateDistance();
            
            calcCalories();
    
            displayDistance();
        
    	}
		
	}
	
	/**
	 * Sets caloriesBurned by activity. The heart-rate estimate replaces the run or bike value, and
	 * the walking formula runs last, so walking always uses distance, even with a heart-rate
	 * monitor.
	 */
	public static void calcCalories() {
        
        if(Pedometer.bRun) {
    	    if(Pedometer.bMetric) {
        	    // Run calories = distance × 0.75 × weight in pounds. For example, 3 mi at 150 lb
        	    // gives 337. Metric distance and weight are converted to miles and pounds.
        	    caloriesBurned = (int)((distance*0.621371192237334*caloriesPerPoundRun)*Pedometer.WEIGHT*2.2);
    	    } else {
        	    caloriesBurned = (int)((distance*caloriesPerPoundRun)*Pedometer.WEIGHT);
    	    }
        }
        
		if(Pedometer.bBike) {

			// myGPStime / 1000 is integer division, so time counts in whole seconds.
			double timehr = (double)(myGPStime / 1000) / 3600; // hours
			double weight = Pedometer.WEIGHT;
			double dist = distance;
			
			// Metric totals are converted to pounds and miles, the units the formula works in.
			if(Pedometer.bMetric) {
				weight = Pedometer.WEIGHT * 2.20462;  // metric conversion
    			dist = distance * 0.621371192237334; // metric conversion
    		}
			// no speed before the first whole second
			double mph = timehr > 0 ? dist / timehr : 0; 

    		// compute calories based on rolling resistance and drag
    		double rollr = 0.008;
    		double drag = 0.01;
    		// The cost grows with rolling resistance on body weight plus 18 and with drag on speed
    		// squared, times distance. For 10 miles in half an hour at 160 pounds: (178 × 0.008 +
    		// 0.01 × 400) × 10 × 7.537 ≈ 408.
    		double hpower = (7.537 * dist * (((18+weight)*rollr) + (drag * mph * mph)));
    		caloriesBurned = (int)(hpower);
		}

		// Heart-rate estimate from the average heart rate, the weight in kilograms (pounds divided
		// by 2.2 when not metric), age and gender, over mytime. For a man at 140 bpm, 75 kg and 40
		// years for one hour: (−55.0969 + 88.33 + 14.91 + 8.07) / 4.184 × 60 ≈ 806. Any gender
		// value other than m or M takes the second formula.
		if(Pedometer.bUseHRM) {
			
		    double ahr = 0.0;
		    if(Pedometer.mHRDataPts > 0) {
		        ahr = (double)Pedometer.mTotalHr / Pedometer.mHRDataPts;
		    }

	        double weight = Pedometer.WEIGHT;
	        if(!Pedometer.bMetric) {
	            // 2.2lb = 1kg
	            weight = Pedometer.WEIGHT / 2.2;
	        }

	        double timehr = (double)(mytime / 1000) / 3600; // hours
	        double dage = Pedometer.age;

		    if("m".equalsIgnoreCase(Pedometer.gender)) {
	            caloriesBurned = (int)((-55.0969 + 0.6309 * ahr + 
	        	0.1988 * weight + 0.2017 * dage) / 4.184 * 60 * timehr);
		    } else {
	            caloriesBurned = (int)((-20.4022 + 0.4472 * ahr - 
		        0.1263 * weight + 0.074 * dage) / 4.184 * 60 * timehr);
		    }

		    // Average power from the calories: 806 over one hour gives 806 × 1000 / 3600 ≈ 223.
		    // Under one whole second of mytime, timehr is 0, so the calories come out 0, and 0 /
		    // 0.0 is NaN, which the int cast turns into 0.
		    watts = (int)(caloriesBurned / timehr * 1000 / 3600); // convert back to watts

		    double dwatts = watts;
            // Speed is derived from the watts through a square root with the constants as written,
            // then converted from meters per second to kilometers or miles per hour with a fixed
            // offset. saveData uses it for bike distance without GPS.
            if(Pedometer.bMetric) {
                
        	    // speed from power
        		speed = (Math.sqrt((2 * dwatts / (4.725046363636363) + 0.185 )) + 0.0) * 60 * 60 / 1000 - 10;
        	
            } else {
             	// speed from power
    			speed = (Math.sqrt((2 * dwatts / (9.8067 * weight * .0053) + 0.185 )) + 0.000) * 60 * 60 / 1000 * .621371192 - 6;
            }	 
        	
		}
		
		if(Pedometer.bWalk) {
    	    if(Pedometer.bMetric) {
        	    caloriesBurned = (int)((distance*0.621371192237334*caloriesPerPoundWalk)*Pedometer.WEIGHT*2.2);
    	    } else {
        	    caloriesBurned = (int)((distance*caloriesPerPoundWalk)*Pedometer.WEIGHT);
    	    }
		}
		
	}
	
	/**
	 * Sets distance in kilometers or miles. With GPS it comes from gpsDistance in meters, so 1,609
	 * m gives about 1.0 mile, and distance2 comes likewise from the raw sum. Without GPS it is
	 * steps times Pedometer.distance_factor, in meters when metric and in feet otherwise: 2,000
	 * steps at 2.5 feet give 5,000 / 5,280 ≈ 0.95 miles. gpsDistance is then set back in meters,
	 * so a switch to GPS carries on from that distance.
	 */
	public static void updateDistance() {
		
		long steps = getNumSteps();

		if(Pedometer.bUseGPS) {
			// use gpsDistance instead of length of day total
	        if(Pedometer.bMetric) {
	    	    distance = gpsDistance / 1000.0;
	        } else {
	    	    distance = gpsDistance * metersToMiles;
	        }
	        
	        if(Pedometer.bMetric) {
	    	    distance2 = gpsDistance2 / 1000.0;
	        } else {
	        	distance2 = gpsDistance2 * metersToMiles;
	        }
	        
		} else {
		    if(Pedometer.bMetric) {
    		    distance = ((double)steps*Pedometer.distance_factor) / 1000.0; // m to km
    		    gpsDistance = distance * 1000;
		    } else {
		        distance = ((double)steps*Pedometer.distance_factor) / 5280;
    		    gpsDistance = distance / metersToMiles;
		    }
		}
		
	}
	
	/**
	 * Writes the steps, cadence, distance, calories, watts and average to the activity's views.
	 * The average comes from Constants.calculateAverage on the two-decimal distance and the
	 * chronometer text, as a pace when pace is chosen and the user is not biking. Any failure,
	 * such as a view not yet created, is logged, and the rest of the update is skipped.
	 */
	public static void displayDistance() {
	
		try {
	
			String dist = String.format("%05.2f", distance);
			String currentTime = Pedometer.mChronometer.getText().toString();
			String ave;
			
			if(Pedometer.bUsePace && !Pedometer.bBike) {
	            ave = Constants.calculateAverage("Run", dist, currentTime);
			} else {
	            ave = Constants.calculateAverage("Bike", dist, currentTime);
			}
	
			Pedometer.textViewSteps.setText(Constants.makeSpan(String.valueOf(getNumSteps()), " Steps"));
	        if(!Pedometer.bDisplayCurrentCadence) {
	    	    Pedometer.textViewCadence.setText(Constants.makeSpan(String.valueOf(cadence), " /Min"));
	        }
	
        	if(Pedometer.bMetric) {
		        Pedometer.textViewDistance.setText(Constants.makeSpan(String.format("%.2f", distance)," Km"));
        	} else {
		        Pedometer.textViewDistance.setText(Constants.makeSpan(String.format("%.2f", distance)," Mi"));
        	}
    	    Pedometer.textViewCalories.setText(String.valueOf(caloriesBurned));
    	    Pedometer.textViewAveWatts.setText(String.valueOf(watts));
    	    
    		if(Pedometer.bUsePace && !Pedometer.bBike) {
				if(Pedometer.bMetric) {
	    	    	Pedometer.textViewAverage.setText(Constants.makeSpan(ave," Min/Km"));
				} else {
	    	    	Pedometer.textViewAverage.setText(Constants.makeSpan(ave," Min/Mile"));
				}
    		} else {
				if(Pedometer.bMetric) {
	    	        Pedometer.textViewAverage.setText(Constants.makeSpan(ave," KPH"));
				} else {
	    	        Pedometer.textViewAverage.setText(Constants.makeSpan(ave," MPH"));
				}
    		}
	
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	
	}
	
	
	// writes split data to file and speaks split feedback
	public static void checkDistance(boolean eof) {

		try {   	
	
			// Distance in hundredths, for comparison with Pedometer.speakDistance. The added 0.001
			// absorbs floating-point error, so 0.999999 gives 100 rather than 99.
			int iDist = (int) ((Double.valueOf(distance) + .001) * 100);
	
	        // A split is due at eof or once the target is reached. A target of zero means none has
	        // been set, and the else branch below sets the first one.
	        if(eof || (iDist >= Pedometer.speakDistance && Pedometer.speakDistance != 0)) {
	
	        	// Split figures run from the previous split's baselines: distance, chronometer
	        	// seconds, steps, the step times for each side and the heart-rate totals.
	        	double intervalDist = distance - lastDistance;
    			int itime = Constants.timeToSeconds(Pedometer.mChronometer.getText().toString());
    			String intervalTime = Constants.secondsToTimeString(itime - lastSpeakTime);
	            String distint = String.format("%05.2f", intervalDist);
	            
	            String aveint;
	            String intervalAve;
	        	if(Pedometer.bUsePace && !Pedometer.bBike) {
	        	    aveint = Constants.formatTime(Constants.calculateAverage("Run", distint, intervalTime), 
		        			" Split Pace ");
	        	    intervalAve = Constants.calculateAverage("Run", distint, intervalTime);
	        	} else {
	        	    aveint = " Split Speed "+Constants.calculateAverage("Bike", distint, intervalTime)+ " "+
	    			Pedometer.distanceLabel+" Per Hour ";
	        	    intervalAve = Constants.calculateAverage("Bike", distint, intervalTime);
	        	}
	        	
	    	    int seconds = itime - lastSpeakTime;
	    		
	    		long intSteps = getNumSteps() - lastSplitNumSteps;
	    		
	    		long intCadence = 0; // make sure not divide by zero
	    		
	    		if(seconds > 0) {
	    	        intCadence = (60 * intSteps) / seconds;
	    		}
	        	
	        	long intDataPts = Pedometer.mHRDataPts - lastHRDataPts;
	        	long intTotalHR = Pedometer.mTotalHr - lastTotalHR;
	        	long intHR = 0;
	        	long HR = 0;
	        	
	        	// The split heart rate averages only the readings since the last split, while HR
	        	// averages the whole workout.
	        	if(intDataPts > 0) {
	        		intHR = intTotalHR / intDataPts;
	        	}

	        	if(Pedometer.mHRDataPts > 0) {
	        		HR = Pedometer.mTotalHr / Pedometer.mHRDataPts;
	        	}
	        	
	            String dist = String.format("%05.2f",  distance);
	
     			// The split file is opened at the first split, not when the workout starts.
     			if(splitFile == null) {
        			openSplitFile(split_file_name);
        		}
	
            	long avesteptime1 = 0;
            	long avesteptime2 = 0;        	       	
            	
            	if((numStepsa - lastNumStepsa) > 0) {
            		avesteptime1 = (steptimea - lastStepTimea) / (numStepsa - lastNumStepsa);
            	}
            	
            	if((numStepsb - lastNumStepsb) > 0) {
            		avesteptime2 = (steptimeb - lastStepTimeb) / (numStepsb - lastNumStepsb);
            	}

            	if(splitFile != null) {
	        	    Log.v(TAG, dist + "," + intervalTime + "," + intervalAve + ","+ intSteps +","+
        		        intCadence +","+intHR);
	
            	    // One pipe-separated line per split, holding Date, Distance, Time, Ave, Steps,
            	    // Cadence, Steptime1, Steptime2 and AveHR in that order.
            	    splitFile.printf("Date|%s|Distance|%s|Time|%s|Ave|%s|Steps|%d|Cadence|%d|Steptime1|%d|Steptime2|%d|AveHR|%d\n",
	    			    new Date().toString(), dist, intervalTime, intervalAve, intSteps, intCadence, avesteptime1, avesteptime2, intHR);
            	}        

            	
	    		// The eof call from saveData writes only the last partial split. The baselines,
	    		// vibration and speech are skipped there because resetData follows.
	    		if(!eof) {
	
			        // reset data for next lap
	    			lastDistance = distance;
			        lastSpeakTime = itime;
			        lastNumStepsa = numStepsa;
			        lastNumStepsb = numStepsb;
			        lastSplitNumSteps = getNumSteps();
			        lastStepTimea = steptimea;
			        lastStepTimeb = steptimeb;
			        lastHRDataPts = Pedometer.mHRDataPts;
			        lastMaxHR = Pedometer.mMaxHr;
			        lastTotalHR = Pedometer.mTotalHr;
			       
			        
		        	String currentTime = Pedometer.mChronometer.getText().toString();
			      
		        	String ave;
		        	
					if(Pedometer.bUsePace && !Pedometer.bBike) {
		        	    ave = Constants.formatTime(Constants.calculateAverage("Run", dist, currentTime), 
			        			" Average Pace ");
		        	} else {
		        	    ave = " Average Speed "+Constants.calculateAverage("Bike", dist, currentTime)+ " "+
		    			Pedometer.distanceLabel+" Per Hour ";
		        	}
		        	
	
		    		// A 200 ms vibration marks every split, whether or not speech is on.
		    		vibrator.vibrate(200);
			
	                if(Pedometer.bAudioFeedback) {
	                	
	    			    // The spoken message is built in this order from only the parts the user
	    			    // enabled. The cadence parts are left out when biking, and the heart-rate
	    			    // parts need the monitor.
	    			    String msg = "";
	    			    
	            	    if(Pedometer.bSpeakTime) {
	                	    msg += Constants.formatTime(currentTime," Elapsed time ");
	                	}
	                	
	                	if(Pedometer.bSpeakDistance) {
	                        msg += " Total Distance "+String.format("%.2f",distance)+ " "+
	    				        Pedometer.distanceLabel+" ";
	            		}
	
	                	if(Pedometer.bSpeakAverage) {
	        	            msg += ave;
	                	}
	                	
	                	if(Pedometer.bSpeakSplitAverage) {
	        	            msg += aveint;
	                	}
	                	
	                	if(!Pedometer.bBike && Pedometer.bSpeakCadence) {
	                		msg += " Average Cadence "+cadence+" per minute";
	                	}
	                	
	                	if(!Pedometer.bBike && Pedometer.bSpeakSplitCadence) {
	                		msg += " Split Cadence "+intCadence+" per minute";
	                	}
	                	
	                	if(Pedometer.bSpeakCalories) {
	                        msg += " "+caloriesBurned+" calories";
	                	}
				    	
	                	if(Pedometer.bUseHRM && Pedometer.bSpeakHR) {
	        	            msg += " Average Heart Rate "+HR;
	                	}
	
	                	if(Pedometer.bUseHRM && Pedometer.bSpeakSplitHR) {
	        	            msg += " Split Heart Rate "+intHR;
	                	}
	                	
	                	Pedometer.speak(msg);
	    			
	    			    Log.v(TAG, msg);
			        
	                	
	                }
			
		    		// The next target is set only after a spoken split, so an eof split leaves it
		    		// where it was.
		    		updateSpeakDistance();
			
	    		}
	
            } else if(Pedometer.speakDistance == 0) {
            	// A target of zero gets its first value from the current distance.
            	updateSpeakDistance();
            }

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
	}

    /**
     * The next target is the first multiple of Pedometer.speakDistanceIncrement above the current
     * distance in hundredths. With an increment of 25, a distance of 1.03 gives 103, and 103 / 25
     * = 4, so the target is 125; a distance of exactly 1.00 also gives 125. An increment of 0
     * throws on the division, and the target stays as it was.
     */
    public static void updateSpeakDistance() {
    	
		try {
		
			String dist = String.format("%05.2f", distance);
		          	      
		    int iDist = (int) ((Double.valueOf(dist) + .001) * 100);
	
	        // determine next distance to speak
		    int inc = iDist / Pedometer.speakDistanceIncrement;
	        Pedometer.speakDistance = (Pedometer.speakDistanceIncrement * inc) + Pedometer.speakDistanceIncrement;
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    }
 	        
		
    /**
     * Writes the last location as a final point with extensions, then the GPX footer, then closes
     * the file. gpsFile returns to null, so the next update in a started workout opens a new file.
     * The split file is closed in its own try, so a failure on the GPX side still lets it close.
     */
    public static void closeGPSFile() {
    	
    	try {
 	        
    		Log.v(TAG, "closeGPSFile");
    		
    		if(gpsFile != null) {
    		    // write final point and trkseg info
    			
    		    writeGPSFile(currentLocation, true);	   
    			   			
    		    Constants.writeGPXFooter(gpsFile);
    		    
    		    gpsFile.close();
    		    gpsFile = null;
    		}
    		
    		if(gpsDebugFile != null) {
    			gpsDebugFile.close();
    		}
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	try {
    		
    		if(splitFile != null) {
    			splitFile.close();
    			splitFile = null;
    		}
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }
	
    
	/**
	 * Flushes and closes the accelerometer stream when it is open, and sets accelStream back to
	 * null.
	 */
	public static void closeAccelFile() {
        
		try {
				 
			Log.v(TAG, "closeAccelFile");
			
			if(accelStream != null) {
				accelStream.flush();
				accelStream.close();
				accelStream = null;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
			        
    
	}

	/**
	 * Appends one track point. The time is formatted in UTC, and Calendar's months 0 to 11 are
	 * shifted by one, so January is written 01. The method is synchronized on the class, like
	 * saveData and resetData, so no point is written while those run.
	 */
	public static synchronized void writeGPSFile(Location ll, boolean eof) {	

		if(gpsFile != null) {
	        long timestamp = ll.getTime();  
	        // GPX times are UTC, as their Z says
	        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));  
	        cal.setTimeInMillis(timestamp); 	        
	        
	        String date = String.format("%04d-%02d-%02d", 
		        	cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));  
	        String time = String.format("%02d:%02d:%02d", 
		        	cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
	        
			gpsFile.printf("<trkpt lat=\"%s\" lon=\"%s\"><ele>%s</ele><time>%sT%sZ</time>\n",
				ll.getLatitude(),ll.getLongitude(),ll.getAltitude(),date,time);
			    
			if(((numSteps % 1) == 0) || eof) {
				gpsFile.printf("<extensions>\n");
				// The extension holds half the steps-per-minute figure, integer-divided, and the
				// latest heart rate when heart-rate data exists.
				gpsFile.printf("<gpxdata:cadence>%d</gpxdata:cadence>\n", cadence/2);
				if(Pedometer.bUseHRM && Pedometer.mHRDataPts > 0) {
		    		gpsFile.printf("<gpxdata:hr>%d</gpxdata:hr>\n", Pedometer.hr);
				}
				gpsFile.printf("</extensions>\n");
			}
			
			gpsFile.printf("</trkpt>\n");
		}
		
	}

	/**
	 * Opens the named GPX file in the app's external files directory. A PrintStream on a File
	 * truncates an existing file, so a reused name, such as the same weekday a week later,
	 * overwrites it. The activity label follows the last flag that is set: walk over run over
	 * bike. A failure is printed and gpsFile stays null, so points are skipped.
	 */
	public static void openGPSFile(String csvfile) {
 	        
		Log.v(TAG, "openGPSFile");
		
		try {
			path = Pedometer.pedometerContext.getExternalFilesDir(null);
			File file = new File(path, csvfile);
			gpsFile = new PrintStream(file);
			
			String activity = "";
			if(Pedometer.bBike) {
			    activity = "Bike";
			}
			if(Pedometer.bRun) {
			    activity = "Run";
			}
			if(Pedometer.bWalk) {
			    activity = "Walk";
			}
			Constants.writeGPXHeader(gpsFile, activity);
			
			if(gpsDebug) {
				// When gpsDebug is set, the debug log always goes to gpsdebug.txt and replaces the
				// previous one.
				File debugFile = new File(path, "gpsdebug.txt");
				gpsDebugFile = new PrintStream(debugFile);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Opens the split file, truncating an existing file of the same name, as openGPSFile does.
	 */
	public static void openSplitFile(String splitfile) {
			 
		Log.v(TAG, "openSplitFile");
		
		try {
			path = Pedometer.pedometerContext.getExternalFilesDir(null);
			File file = new File(path, splitfile);
			splitFile = new PrintStream(file);
		} catch(Exception e) {
			e.printStackTrace();
		}	

	}
	
	/**
	 * Makes sure the accelerometer log file exists, defaulting its name. It opens no stream;
	 * writes go through appendAccel.
	 */
	public static void openAccelFile() {
		 
		Log.v(TAG, "openAccelFile");
		
		try {
		
			if(Pedometer.accel_file_name == null) {
				Pedometer.accel_file_name = "accel_data.txt";
			}
		
			File path = Pedometer.pedometerContext.getExternalFilesDir(null);
			File logFile = new File(path, Pedometer.accel_file_name);
			
	        try
	        {
	            logFile.createNewFile();
	        } 
	        catch (IOException e)
	        {
	            Log.e(TAG, "Error while creating file. ", e);
	            e.printStackTrace();
	        }
		
		} catch(Exception e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * Ends the workout: refreshes the views, writes the last split, closes the GPX file, appends
	 * one line to workout_data.txt, clears the saved preferences and resets every total. If the
	 * workout file cannot be opened, it returns before the reset, so the totals survive for a
	 * later save.
	 */
	public static synchronized void saveData() {
        
		Log.v(TAG, "saveData");
		
		FileOutputStream workoutStream = null;

        try { 
        	displayDistance();
		    checkDistance(true); // save split data at end of run while eof is true
		
			closeGPSFile();
	
			path = myContext.getExternalFilesDir(null);
			File workoutFile = new File(path, workout_file);
			workoutStream = new FileOutputStream(workoutFile, true);
			
        } catch (IOException e) {
			Log.e(TAG, "File not found: " + e.toString());
			return;
        }

        try { 

    		if(Pedometer.bBike && !Pedometer.bUseGPS && Pedometer.bUseHRM) {
    			// compute distance from speed estimated by power
    			Pedometer.textViewAverage.setText(String.format("%.1f", speed));
    			// Bike without GPS but with a monitor: distance is the power-derived speed times
    			// the riding hours, so 18 over half an hour gives 9.
    			double hrs = ((double)myGPStime / 1000.0) / 3600.0;
    			distance = speed * hrs;
    			Pedometer.textViewDistance.setText(String.format("%.1f", distance));
    		}
			
			// log file string
    	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	    // Each field is a label and a value joined by pipes and written as bytes in the
    	    // platform's default charset. Steps are written as 0 for biking.
    	    String date = df.format(Calendar.getInstance().getTime());
    	    workoutStream.write("datetime|".getBytes());
    	    workoutStream.write(date.getBytes());
    	    if(Pedometer.bUseGPS) {
    	        workoutStream.write("|gps|yes".getBytes());
    	    } else {
        	    workoutStream.write("|gps|no".getBytes());
    	    }
    	    if(Pedometer.bRun) {
                workoutStream.write("|activity|Run".getBytes());
    		} else if(Pedometer.bWalk) {
                workoutStream.write("|activity|Walk".getBytes());
    		} else {
                workoutStream.write("|activity|Bike".getBytes());
    		}
    	    workoutStream.write("|steps|".getBytes());
    	    if(!Pedometer.bBike) {
                workoutStream.write(String.valueOf(getNumSteps()).getBytes());
    	    } else {
                workoutStream.write("0".getBytes());
    	    }

    	    workoutStream.write("|distance|".getBytes());
    	    workoutStream.write(String.format("%.2f", distance).getBytes());
    	    workoutStream.write("|distance2|".getBytes());
    	    workoutStream.write(String.format("%.2f", distance2).getBytes());

    	    workoutStream.write("|elapsed time|".getBytes());
    	    workoutStream.write(Pedometer.mChronometer.getText().toString().getBytes());
    	    workoutStream.write("|total time|".getBytes());
    	    workoutStream.write(Constants.secondsToTimeString((int)(mytime / 1000)).getBytes());
    	    workoutStream.write("|average|".getBytes());
    	    workoutStream.write(Pedometer.textViewAverage.getText().toString().getBytes());
    	    workoutStream.write("|cadence|".getBytes());
    	    workoutStream.write(String.valueOf(cadence).getBytes());
    	    workoutStream.write("|calories|".getBytes());
    	    workoutStream.write(String.valueOf(caloriesBurned).getBytes());
    	    workoutStream.write("|watts|".getBytes());
    	    workoutStream.write(String.valueOf(watts).getBytes());
    	    workoutStream.write("|avehr|".getBytes());
    	    if(Pedometer.mHRDataPts > 0) {
    	        workoutStream.write((""+(Pedometer.mTotalHr / Pedometer.mHRDataPts)).getBytes());
    	    } else {
                workoutStream.write("0".getBytes());
    	    }
    	    workoutStream.write("|maxhr|".getBytes());
    	    workoutStream.write(String.valueOf(Pedometer.mMaxHr).getBytes());

    	    workoutStream.write("|zone0|".getBytes());
    	    // Zone times are kept in milliseconds and written as time strings in whole seconds.
    	    workoutStream.write(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone0t)).getBytes());
    	    workoutStream.write("|zone1|".getBytes());
    	    workoutStream.write(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone1t)).getBytes());
    	    workoutStream.write("|zone2|".getBytes());
    	    workoutStream.write(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone2t)).getBytes());
    	    workoutStream.write("|zone3|".getBytes());
    	    workoutStream.write(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone3t)).getBytes());
    	    workoutStream.write("|zone4|".getBytes());
    	    workoutStream.write(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone4t)).getBytes());
    	    workoutStream.write("|zone5|".getBytes());
    	    workoutStream.write(Constants.secondsToTimeString((int) TimeUnit.MILLISECONDS.toSeconds(Pedometer.zone5t)).getBytes());

    	    workoutStream.write("|gpxfile|".getBytes());
    	    workoutStream.write(gps_file_name.getBytes());
    	    
    	    workoutStream.write("|splitfile|".getBytes());
    	    workoutStream.write(split_file_name.getBytes());
    	    
    	    workoutStream.write("|hrmfile|".getBytes());
    	    if(Pedometer.hrm_file_name != null) {
        	    workoutStream.write(Pedometer.hrm_file_name.getBytes());
    	    } else {
        	    workoutStream.write("None".getBytes());
    	    }

    	    workoutStream.write("\n".getBytes());
			
    	    // Clearing the preferences keeps restoreState from loading this workout again on the
    	    // next start.
    	    if(myService != null) {
    	       myService.clearPrefs();
    	    }
    	    
        } catch (IOException e) {
		    Log.e("Accel", e.getMessage());
	    }

    	if(workoutStream != null) {
            try {
        		workoutStream.close();
    		} catch (IOException e) {
    			Log.e(TAG, "File not found: " + e.toString());
    		}
    	}
		
        // resetData runs after the stream is closed, and also when writing failed partway through.
        resetData();

	}
		
	public static long getNumSteps() {
		return numSteps;
	}

	public static double getGPSDistance() {
	    return gpsDistance;
	}
	
    public static void setNumSteps(long steps) {
        numSteps = steps;
    }

    public static void incNumSteps() {
        numSteps++;
    }

    /**
     * Zeros every clock and time base and wipes the saved preferences, so a restore cannot bring
     * the old times back.
     */
    protected static void resetTime() {
    	
        myStepTime = 0;
        lastTime = 0;
        lastStepTime = 0;
        lastGPSStepTime = 0;
        lastStepTime1 = 0;
        lastStepTimea= 0;
        lastStepTimeb = 0;
        steptimea = 0;
        steptimeb = 0;
        lastHRTime = 0;
        lastSpeakTime = 0;
        mytime = 0;
        myGPStime = 0;
        
        if(myService != null) {
        	myService.clearPrefs();
        }
    }
    
	public static void setGPSDistance(double value) {
        gpsDistance = value;
    }

    /**
     * Zeros the whole workout: counters, the split baselines in both classes, the clocks through
     * resetTime, the detector state, the distances, the buffers and the heart-rate totals. It also
     * closes the GPX, split and accelerometer files. With Pedometer.speakDistance at 0, the next
     * checkDistance sets a fresh first target. The chronometer is redrawn from the zeroed
     * myStepTime, and the activity, if attached, updates its time.
     */
    public static synchronized void resetData() {

        setNumSteps(0);
	    numStepsa = 0;
	    numStepsb = 0;
        lastTime = 0;
        lastNumSteps = 0;
	    lastNumStepsa = 0;
	    lastNumStepsb = 0;
        lastDistance = 0;
        lastSplitNumSteps = 0;
        resetTime();
        cadence = 0;
    	caloriesBurned = 0;
    	lastLocation = null;
    	acceleration2 = 0;
    	acceleration1 = 0;
    	acceleration = 0;
    	max = 0;
    	minfound = true;
    	peakFound = true;
    	lowPeakFound = false;
        closeGPSFile();
		if(ACCELFILE) {
		    closeAccelFile();
	    }
    	nGPSPoints = 0;
    	distance = 0;
    	computedLocation = null;
        gpsDistance = 0.0;
        gpsDistance2 = 0.0;
        distance2 = 0;
        // the next workout's splits and current averages start from zero
        Pedometer.speakDistance = 0;
        Pedometer.lastSpeakTime = 0;
        Pedometer.lastDistance = 0;
        Pedometer.lastSplitNumSteps = 0;
        // Fresh buffers, so no coordinates from the old workout enter the first average.
        latitude = new double[nPoints];
        longitude = new double[nPoints];
        resetHRData();
 		try {
 			Pedometer.mChronometer.setText(Constants.secondsToTimeString((int)(myStepTime / 1000)));	
 		} catch (Exception e) {
 			Log.e(TAG, e.getMessage());
 		}
 		
 		if(myPedometer != null) {
			myPedometer.updateTime();
		}
 		
	}
	
    /**
     * Clears the zone times and heart-rate totals but keeps the log file name.
     */
    static void resetHRData() {
    	Pedometer.zone0t = 0;
    	Pedometer.zone1t = 0;
    	Pedometer.zone2t = 0;
    	Pedometer.zone3t = 0;
    	Pedometer.zone4t = 0;
    	Pedometer.zone5t = 0;
    	lastHRTime = 0;
    	Pedometer.mHRDataPts = 0;
    	Pedometer.mTotalHr = 0;
    	Pedometer.mMaxHr = 0;
    	lastHRDataPts = 0;
    	lastTotalHR = 0;
    	lastMaxHR = 0;
    	aveHr = 0;
    }    
	
	/**
	 * Parses a heart-rate notification. The flags byte is at offset 0, and its bit 0 chooses an
	 * 8-bit or 16-bit value at offset 1: bytes {0, 72} give 72, and bytes {1, 44, 1}, read
	 * little-endian, give 300. The value goes to displayData for the totals and the log, and to
	 * the activity when it is attached.
	 */
	public static void processData(BluetoothGattCharacteristic characteristic) {
		
	    int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
	    int format = -1;
	    // Bit 0 of the first byte, the flags, selects 16-bit rather than 8-bit parsing.
	    if ((flag & 0x01) != 0) {
	        format = BluetoothGattCharacteristic.FORMAT_UINT16;
	        Log.v(TAG, "Heart rate format UINT16.");
	    } else {
	        format = BluetoothGattCharacteristic.FORMAT_UINT8;
	        Log.v(TAG, "Heart rate format UINT8.");
	    }
	    final int heartRate = characteristic.getIntValue(format, 1);
	    
	    Log.v(TAG, String.format("Received heart rate: %d", heartRate));

	    displayData(String.valueOf(heartRate));
	    if(myPedometer != null) {
	        myPedometer.displayData(""+heartRate);
	    }
		
	}
    	
    /**
     * Records one heart-rate reading during a workout. The gap since the previous reading goes to
     * zone time, but the first reading after a reset only sets the base. The totals, the integer
     * average and the maximum are updated, so readings of 140 then 151 average 145, and a CSV line
     * of time, value, average, maximum, distance and gap is appended. A value that is not a number
     * is logged and ignored.
     */
    public static void displayData(String value) {
       
    	Log.v(TAG,"DisplayData "+value);
    	
    	if (value != null) {
    		try {
    			
    			long systemTime = System.currentTimeMillis();

    			if(Pedometer.bStart) { 
        		          
        			// Measured before lastHRTime moves, so it is the interval that ends at this
        			// reading.
        			long newHRTime = systemTime - lastHRTime;
        		    Pedometer.hr = Long.valueOf(value).intValue();
        		    
            		if(lastHRTime>0) {
            			calculateZoneTime(Pedometer.hr, newHRTime, true);
            		}
            		
            		lastHRTime = systemTime;
            		
            		// create or append to log file
        		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        		    
        		    Date resultdate = new Date(systemTime);
	
	                Pedometer.mHRDataPts++;
	                Pedometer.mTotalHr += Pedometer.hr;
	                
	                if(Pedometer.mHRDataPts > 0) {
	                	aveHr = Pedometer.mTotalHr / Pedometer.mHRDataPts;
	                }
	                
	                if(Pedometer.hr > Pedometer.mMaxHr) {
	                    Pedometer.mMaxHr = Pedometer.hr;
	                }
	                
	                appendLog(sdf.format(resultdate)+","+value+","+aveHr+","+Pedometer.mMaxHr+","+distance+","+newHRTime);

    			    Log.v(TAG, String.format("%s Heart rate: %d ave %d max %d", sdf.format(resultdate), Pedometer.hr, aveHr, Pedometer.mMaxHr));
        		}
	
    		} catch (Exception e) {
    			Log.e(TAG, "Exception parsing HR: " + e.getMessage() + " " + value);
    		}
    	}
    }
	
    /// count time in zones
	public static void calculateZoneTime(long hr, long newHRTime, boolean alarm) {
		
        // without gps, heart rate updates drive the bike time
        if(Pedometer.bStart && Pedometer.bBike && !Pedometer.bUseGPS) {
    	   // Each reading's gap advances both clocks and recomputes the calories.
    	   myGPStime += newHRTime;
           mytime += newHRTime;
    	   if(myPedometer != null) {
    		  calcCalories();
			  myPedometer.updateTime();
		   }
        }
    	
        // Zone bounds are lower limits in bpm, and time goes to the highest zone reached, so zone3
        // ≤ hr < zone4 counts as zone 3. A minZoneAlarm of m beeps below zone m, and a
        // maxZoneAlarm of M above 0 beeps above zone M. With m at 2 and M at 3, readings in zones
        // 2 and 3 stay silent, while zones 0, 1, 4 and 5 beep.
        if(hr >= Pedometer.zone1 && hr < Pedometer.zone2) {
	        Pedometer.zone1t += newHRTime;
	        if(alarm && Pedometer.minZoneAlarm > 1) {
	            callBeep();
	        }
		} else if(hr >= Pedometer.zone2 && hr < Pedometer.zone3) {
	        Pedometer.zone2t += newHRTime;
	        if(alarm && Pedometer.maxZoneAlarm > 0 &&
	        		Pedometer.maxZoneAlarm < 2) {
	            callBeep();
	        }
	        if(alarm && Pedometer.minZoneAlarm > 2) {
	            callBeep();
	        }
		} else if(hr >= Pedometer.zone3 && hr < Pedometer.zone4) {
	        Pedometer.zone3t += newHRTime;
	        if(alarm && Pedometer.maxZoneAlarm > 0 &&
	        		Pedometer.maxZoneAlarm < 3) {
	            callBeep();
	        }
	        if(alarm && Pedometer.minZoneAlarm > 3) {
	            callBeep();
	        }
		} else if(hr >= Pedometer.zone4 && hr < Pedometer.zone5) {
	        Pedometer.zone4t += newHRTime;
	        if(alarm && Pedometer.maxZoneAlarm > 0 &&
	        		Pedometer.maxZoneAlarm < 4) {
	            callBeep();
	        }
	        if(alarm && Pedometer.minZoneAlarm > 4) {
	            callBeep();
	        }
		} else if(hr >= Pedometer.zone5) {
			Pedometer.zone5t += newHRTime;
	        if(alarm && Pedometer.maxZoneAlarm > 0 &&
	        		Pedometer.maxZoneAlarm < 5) {
	        	callBeep();
			}
		} else {
			Pedometer.zone0t += newHRTime;
			// below zone 1, any minimum zone alarm beeps
			if(alarm && Pedometer.minZoneAlarm > 0) {
				callBeep();
			}
		}
    }
    
		
	/**
	 * Appends one line to the heart-rate log in the app's external files directory, opening and
	 * closing the file each time.
	 */
	public static void appendLog(String text) {       

        // The first HR log line of a session names the log. The totals were cleared when the
        // last workout was saved, and this reading is counted already.
        if(Pedometer.hrm_file_name == null) {
           String daynum = Constants.getDaynum();
           Pedometer.hrm_file_name = "hrmlog"+daynum+".csv";
           Pedometer.newLog(); // start new log file name
        }

        File path = Pedometer.pedometerContext.getExternalFilesDir(null);
        File logFile = new File(path, Pedometer.hrm_file_name);

        if( !logFile.exists() )
        {
            try
            {
                logFile.createNewFile();
            } 
            catch (IOException e)
            {
                Log.e(TAG, "Error while creating file. ", e);
                e.printStackTrace();
            }
        }
        try
        {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error while writing file. ", e);
            e.printStackTrace();
        }
    }

	/**
	 * Follows the same append pattern as appendLog for the accelerometer log, defaulting its name
	 * as openAccelFile does.
	 */
	public static void appendAccel(String text) {     
	
		if(Pedometer.accel_file_name == null) {
			Pedometer.accel_file_name = "accel_data.txt";
		}
		
        File path = Pedometer.pedometerContext.getExternalFilesDir(null);
        File logFile = new File(path, Pedometer.accel_file_name);
        
        if( !logFile.exists() )
        {
            try
            {
                logFile.createNewFile();
            } 
            catch (IOException e)
            {
                Log.e(TAG, "Error while creating file. ", e);
                e.printStackTrace();
            }
        }
        try
        {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error while writing file. ", e);
            e.printStackTrace();
        }
		
	}
	
	static ToneGenerator toneGen1 = null;

	public static void callBeep() {
		
        // One generator, at volume 100 on a 0–100 scale, serves every beep, so the native audio
        // resources are not used up.
        if(toneGen1 == null) {
            toneGen1 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneGen1.startTone(ToneGenerator.TONE_PROP_BEEP);
        
    }	
    
	/**
	 * Opens the current log without append and closes it at once, which leaves an existing file
	 * empty; the name is kept.
	 */
	public static void closeHRMFile() {
		if(Pedometer.hrm_file_name != null) {
            File path = Pedometer.pedometerContext.getExternalFilesDir(null);
            File logFile = new File(path, Pedometer.hrm_file_name);

            if( logFile.exists() )
            {
                try
                {
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, false)); 
                    buf.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Error while closing hrm file. ", e);
                    e.printStackTrace();
                }
            }
		}
	}

	void saveState() {
		
		// Mode 0 makes the preferences private to the app. The date stamp lets restoreState tell
		// whether the saved workout belongs to today.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        SharedPreferences.Editor editor = settings.edit();
    	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    String date = df.format(Calendar.getInstance().getTime());

		editor.putString("datetime", date);
    
		editor.putFloat("speed", (float)speed);
        editor.putLong("lastgpstime", lastGPSStepTime);
        editor.putLong("lasttime", lastTime);
        editor.putLong("mygpstime", myGPStime);
        editor.putLong("mytime", mytime);
        editor.putLong("mysteptime", myStepTime);

	    editor.putLong("numsteps", getNumSteps());
	    // Distances are stored as floats, so a double keeps only about seven significant digits
	    // through the round trip.
	    editor.putFloat("gpsdistance", (float)gpsDistance);
        editor.putFloat("distance", (float)distance);
	    editor.putFloat("distance2", (float)distance2);
    	editor.putString("chronotime", Pedometer.mChronometer.getText().toString());
	    editor.putLong("mytime", mytime);
        editor.putString("average", Pedometer.textViewAverage.getText().toString());
        editor.putLong("cadence", cadence);
        editor.putInt("calories",caloriesBurned);
        editor.putInt("watts",watts);

    	editor.putLong("totalhr",Pedometer.mTotalHr);
    	editor.putLong("hrdatapts",Pedometer.mHRDataPts);
    	editor.putLong("maxhr",Pedometer.mMaxHr);
    	editor.putLong("zone0",Pedometer.zone0t);
    	editor.putLong("zone1",Pedometer.zone1t);
    	editor.putLong("zone2",Pedometer.zone2t);
        editor.putLong("zone3",Pedometer.zone3t);
        editor.putLong("zone4",Pedometer.zone4t);
        editor.putLong("zone5",Pedometer.zone5t);
        
        if(gps_file_name != null) {
	        editor.putString("gpxfile", gps_file_name);
	    } else {
	    	editor.putString("splitfile", "None");
	    }
	    if(split_file_name != null) {
	        editor.putString("splitfile", split_file_name);
	    } else {
	    	editor.putString("splitfile", "None");
	    }	
	    if(Pedometer.hrm_file_name != null) {
	        editor.putString("hrmfile", Pedometer.hrm_file_name);
		} else {
	    	editor.putString("hrmfile", "None");
		}
	    
	    editor.putBoolean("bstart",Pedometer.bStart);

        // Commit the edits!
        editor.commit();

    }
	
	void restoreState() {
		
		try {
			
			// Each read falls back to the current value, so a missing key leaves the field as it
			// is.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		  	speed = settings.getFloat("speed", (float)speed);
		  	myGPStime = settings.getLong("mygpstime", myGPStime);
            lastGPSStepTime = settings.getLong("lastgpstime", lastGPSStepTime);
            mytime = settings.getLong("mytime", mytime);
            lastTime = settings.getLong("lasttime", lastTime);
            myStepTime = settings.getLong("mysteptime", myStepTime);
            setNumSteps(settings.getLong("numsteps", getNumSteps()));
            gpsDistance = settings.getFloat("gpsdistance", (float)gpsDistance);
            distance = settings.getFloat("distance", (float)distance);
	        distance2 = settings.getFloat("distance2", (float)distance2);
	        mytime = settings.getLong("mytime", mytime);
            cadence = settings.getLong("cadence", cadence);
            caloriesBurned = settings.getInt("calories", caloriesBurned);
            watts = settings.getInt("watts", watts);

			Pedometer.mTotalHr = settings.getLong("totalhr", Pedometer.mTotalHr);
        	Pedometer.mHRDataPts = settings.getLong("hrdatapts", Pedometer.mHRDataPts);
        	Pedometer.mMaxHr = settings.getLong("maxhr", Pedometer.mMaxHr);
        	Pedometer.zone0t = settings.getLong("zone0", Pedometer.zone0t);
        	Pedometer.zone1t = settings.getLong("zone1", Pedometer.zone1t);
        	Pedometer.zone2t = settings.getLong("zone2", Pedometer.zone2t);
    	    Pedometer.zone3t = settings.getLong("zone3", Pedometer.zone3t);
    	    Pedometer.zone4t = settings.getLong("zone4", Pedometer.zone4t);
    	    Pedometer.zone5t = settings.getLong("zone5", Pedometer.zone5t);
            
            // The restored names point the GPX and split files back at the workout in progress.
            gps_file_name = settings.getString("gpxfile", gps_file_name);
	        split_file_name = settings.getString("splitfile", split_file_name);
	        Pedometer.hrm_file_name = settings.getString("hrmfile", Pedometer.hrm_file_name);
	         
	        if(Pedometer.mChronometer != null) {
	            Pedometer.mChronometer.setText(settings.getString("chronotime", Pedometer.mChronometer.getText().toString()));
	        }
 	         
	        if(Pedometer.textViewAverage != null) {
	            Pedometer.textViewAverage.setText(settings.getString("average", Pedometer.textViewAverage.getText().toString()));
	        }
 	        
	  	    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		    String todaysDate = df.format(Calendar.getInstance().getTime());

		    String date = settings.getString("datetime",null);

		    // A stored date other than today means the saved workout is from an earlier day, so it
		    // is saved and reset at once. A missing date, as after clearPrefs, skips this.
		    if((date != null) && !date.equals(todaysDate)) {
	        	saveData();
	        }

		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
	}
	
	/**
	 * Removes every key in the service's preferences and commits at once, so the next restoreState
	 * keeps the in-memory values and skips the date check.
	 */
	void clearPrefs() {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		
		settings.edit().clear().commit();	
			
	}
		
}
