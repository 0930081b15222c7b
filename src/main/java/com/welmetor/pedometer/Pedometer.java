/*
 * Runs the main screen of a step counter. It loads stored settings into public statics, finds the
 * views and asks ForegroundService to start through send, which reuses one Intent and changes only
 * its action. The service and the other screens read and write the same statics and views, so
 * settings, workout totals and Bluetooth state live on the class rather than on an instance. Menu
 * entries open dialogs through the two choose methods and advancedSettings, and each dialog that
 * changes a setting ends in saveSettings. updateTime, updateConnectionState and displayData may be
 * called off the UI thread, so they post their view changes through runOnUiThread.
 */
package com.welmetor.pedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The launcher activity: shows what ForegroundService counts, starts and stops a workout, and
 * holds the settings and workout state that the service and the other screens share.
 */
public class Pedometer extends Activity {

	// Bluetooth heart rate profile
	public static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public static final UUID HEART_RATE_MEASUREMENT_CHAR_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	public static final UUID HEART_RATE_CONTROL_POINT_CHAR_UUID = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
	/**
	 * The descriptor on the measurement characteristic; the heart rate tests expect
	 * ENABLE_NOTIFICATION_VALUE to be written to it once the strap connects.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Settings, kept in SETTINGS; loadSettings gives their defaults
	static final String SETTINGS = "PedometerSettings";
	/**
	 * Each flag's default is the second argument in loadSettings, and saveSettings writes it back
	 * under the same key. bWalk, bRun and bBike are stored only as the number from activity().
	 * bUseNetwork comes from the GPS level, and bStepSensor from the sensors present.
	 */
	public static boolean bWalk, bRun, bBike, bUseGPS, bUseNetwork, bAutoPause, bAudioFeedback, bMetric,
		bUseHRM, bUsePace, bNotification, bDisplayCurrentCadence, bGraphTime, bStepSensor;
	public static boolean bSpeakTime, bSpeakDistance, bSpeakAverage, bSpeakSplitAverage, bSpeakCadence,
		bSpeakSplitCadence, bSpeakCalories, bSpeakHR, bSpeakSplitHR, bSpeakisGPSReady;
	/**
	 * Set by setActivity from bMetric: "Km" or "Miles".
	 */
	public static String distanceLabel;
	// hundredths of a mile or km
	public static int speakDistanceIncrement;
	// 0 week, 1 month, 2 year, 3 all
	public static int gpxFilesToSave;
	// 0 very fine, 1 fine, 2 medium, 3 coarse, 4 network
	static int gpsLevel;
	/**
	 * These arrays hold one value per gpsLevel and are indexed together by setGPS. A new level
	 * needs an entry in all three and in the GPS Settings list, or setGPS throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final long[] GPS_TIME = {0, 1000, 3000, 10000, 10000};
	static final float[] GPS_DISTANCE = {0, 1, 5, 10, 10};
	static final float[] GPS_ACCURACY = {10, 15, 20, 50, 100};
	public static long minGPSTime;
	public static float minGPSDistance, minGPSAccuracy;
	// step thresholds (m/s2) and strides (feet) of walk and run
	static double walkThreshold, runThreshold, walkStride, runStride;
	/**
	 * These are the values in use, copied by setActivity from the walk or run pair. The stride is
	 * in feet, or in metres when bMetric is set.
	 */
	public static double threshold, distance_factor;
	public static int minTimeDiff = 250;
	public static int timerDelay = 2000;
	public static int WEIGHT, age, maxHR;
	public static String gender;
	public static int zone1, zone2, zone3, zone4, zone5;
	public static int minZoneAlarm, maxZoneAlarm;
	public static String saveTime = "23:59";

	// Workout state
	public static boolean bStart = false;
	public static boolean bPaused = false;
	public static boolean isGPSReady = false;
	public static int speakDistance = 0;
	public static int hr = 0;
	public static long mHRDataPts = 0;
	public static long mTotalHr = 0;
	public static long mMaxHr = 0;
	public static long zone0t, zone1t, zone2t, zone3t, zone4t, zone5t;
	public static double lastDistance = 0;
	public static int lastSpeakTime = 0;
	public static long lastSplitNumSteps = 0;
	public static long lastNumSteps1 = 0;
	public static long lastNumSteps2 = 0;
	public static long lastStepTime1 = 0;
	public static long lastStepTime2 = 0;

	// Files
	public static String workout_file = ForegroundService.workout_file;
	public static String hrm_file_name = null;
	public static String accel_file_name = null;

	/**
	 * Set in onCreate to the application context, which outlives this activity.
	 */
	public static Context pedometerContext = null;
	/**
	 * One Intent is reused by send for every command. It is created in onCreate, so a send before
	 * that would throw NullPointerException.
	 */
	public static Intent service = null;
	public static BluetoothDevice myDevice = null;
	public static String mDeviceName = null;
	public static BluetoothGatt mBluetoothGatt = null;
	public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Created in onCreate without an init listener; speak does nothing while it is null.
	 */
	static TextToSpeech tts = null;

	// Views of the main screen, written by the service
	public static Chronometer mChronometer;
	public static Button mButtonConnect;
	public static TextView textViewSteps, textViewDistance, textViewAverage, textViewCadence,
		textViewCalories, textViewAveWatts, textViewCurAverage, textViewCurCadence,
		textViewStepTime1, textViewStepTime2, textViewAccuracy, textViewSatellites, textViewHR;
	Button buttonStart;
	CheckBox checkBoxLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedometer);
		pedometerContext = getApplicationContext();
		loadSettings();

		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mButtonConnect = (Button) findViewById(R.id.buttonConnect);
		textViewSteps = (TextView) findViewById(R.id.textViewSteps);
		textViewDistance = (TextView) findViewById(R.id.textViewDistance);
		textViewAverage = (TextView) findViewById(R.id.textViewAverage);
		textViewCadence = (TextView) findViewById(R.id.textViewCadence);
		textViewCalories = (TextView) findViewById(R.id.textViewCalories);
		textViewAveWatts = (TextView) findViewById(R.id.textViewAveWatts);
		textViewCurAverage = (TextView) findViewById(R.id.textViewCurAverage);
		textViewCurCadence = (TextView) findViewById(R.id.textViewCurCadence);
		textViewStepTime1 = (TextView) findViewById(R.id.textViewStepTime1);
		textViewStepTime2 = (TextView) findViewById(R.id.textViewStepTime2);
		textViewAccuracy = (TextView) findViewById(R.id.textViewAccuracy);
		textViewSatellites = (TextView) findViewById(R.id.textViewSatellites);
		textViewHR = (TextView) findViewById(R.id.textViewHR);
		// Connect acts only when HRM use is on, a strap was picked in Scan for HRM and the screen
		// isn't locked; the service does the connecting.
		mButtonConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bUseHRM && myDevice != null && !checkBoxLock.isChecked()) {
					send(Constants.ACTION.CONNECTHRM_ACTION);
				}
			}
		});
		buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!checkBoxLock.isChecked()) {
					startStop();
				}
			}
		});
		// a workout that the app's process left running goes on
		bStart = getSharedPreferences("ServicePrefs", 0).getBoolean("bstart", bStart);
		// Only the label needs restoring here, since the flag itself was read just above.
		if(bStart) {
			buttonStart.setText("Stop");
		}
		// Lock Screen: the buttons, menu and Back do nothing, and the screen stays on, dimmed
		checkBoxLock = (CheckBox) findViewById(R.id.checkBoxLock);
		// A brightness of 0.01 dims the window almost fully while locked. BRIGHTNESS_OVERRIDE_NONE
		// hands brightness back to the system setting on unlock.
		checkBoxLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean locked) {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = locked ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				getWindow().setAttributes(params);
				if(locked) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
		mChronometer.setText(Constants.secondsToTimeString(0));

		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// True only when the phone has a step detector; this is checked on every start and never
		// stored.
		bStepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null;

		ForegroundService.setPedometer(this);
		tts = new TextToSpeech(this, null);

		service = new Intent(this, ForegroundService.class);
		// The flag is set here, before the start command is delivered.
		ForegroundService.IS_SERVICE_RUNNING = true;
		send(Constants.ACTION.STARTFOREGROUND_ACTION);
		// Fills the chronometer and distance once from the service's current times, which matters
		// when a running workout was restored above.
		updateTime();
	}

	/**
	 * Only the action changes between commands. Each startService delivers the same Intent to the
	 * service's onStartCommand and starts the service first if needed.
	 */
	void send(String action) {
		// a new GPS request waits for a new accurate fix
		if(action.endsWith("gps")) {
			// Any action whose string ends in "gps" clears the ready flag and puts the plain app
			// name back as the title.
			isGPSReady = false;
			setTitle(R.string.app_name);
		}
		service.setAction(action);
		startService(service);
	}

	/**
	 * Reads each setting with its default, then derives the rest. setZones needs maxHR, and
	 * setActivity needs bMetric and the four threshold and stride values, so those calls must stay
	 * after the reads. Floats are widened to double: 2.5f reads back as exactly 2.5, but a value
	 * such as 11.1 comes back with float rounding.
	 */
	void loadSettings() {
		SharedPreferences s = getSharedPreferences(SETTINGS, 0);
		bUseGPS = s.getBoolean("gps", false);
		bAutoPause = s.getBoolean("autopause", false);
		bAudioFeedback = s.getBoolean("audio", true);
		bMetric = s.getBoolean("metric", false);
		bUseHRM = s.getBoolean("hrm", false);
		bNotification = s.getBoolean("notification", true);
		bDisplayCurrentCadence = s.getBoolean("currentcadence", false);
		bGraphTime = s.getBoolean("graphtime", false);
		bUsePace = s.getBoolean("pace", true);
		bSpeakDistance = s.getBoolean("speakdistance", true);
		bSpeakTime = s.getBoolean("speaktime", true);
		bSpeakAverage = s.getBoolean("speakaverage", true);
		bSpeakSplitAverage = s.getBoolean("speaksplitaverage", false);
		bSpeakCadence = s.getBoolean("speakcadence", false);
		bSpeakSplitCadence = s.getBoolean("speaksplitcadence", false);
		bSpeakCalories = s.getBoolean("speakcalories", false);
		bSpeakHR = s.getBoolean("speakhr", false);
		bSpeakSplitHR = s.getBoolean("speaksplithr", false);
		bSpeakisGPSReady = s.getBoolean("speakgpsready", true);
		speakDistanceIncrement = s.getInt("audiofrequency", 25);
		gpxFilesToSave = s.getInt("gpxfiles", 0);
		minZoneAlarm = s.getInt("minzonealarm", 0);
		maxZoneAlarm = s.getInt("maxzonealarm", 0);
		walkThreshold = s.getFloat("walkthreshold", 11f);
		runThreshold = s.getFloat("runthreshold", 13f);
		walkStride = s.getFloat("walkstride", 2.5f);
		runStride = s.getFloat("runstride", 3.5f);
		WEIGHT = s.getInt("weight", 150);
		maxHR = s.getInt("maxhr", 180);
		age = s.getInt("age", 40);
		gender = s.getString("gender", "m");
		setZones();
		// A stored level outside 0 to 4 would make setGPS throw.
		setGPS(s.getInt("gpslevel", 2));
		setActivity(s.getInt("activity", 0));
	}

	/**
	 * Writes every setting under the key that loadSettings reads, and the activity goes in as its
	 * number from activity(). Doubles are narrowed to float, the type loadSettings reads back.
	 * commit finishes the write before displayDistance is called, so the shown distance follows
	 * the new settings.
	 */
	void saveSettings() {
		getSharedPreferences(SETTINGS, 0).edit()
			.putBoolean("gps", bUseGPS).putBoolean("autopause", bAutoPause).putBoolean("audio", bAudioFeedback)
			.putBoolean("metric", bMetric).putBoolean("hrm", bUseHRM).putBoolean("notification", bNotification)
			.putBoolean("currentcadence", bDisplayCurrentCadence).putBoolean("graphtime", bGraphTime)
			.putBoolean("pace", bUsePace).putBoolean("speakdistance", bSpeakDistance).putBoolean("speaktime", bSpeakTime)
			.putBoolean("speakaverage", bSpeakAverage).putBoolean("speaksplitaverage", bSpeakSplitAverage)
			.putBoolean("speakcadence", bSpeakCadence).putBoolean("speaksplitcadence", bSpeakSplitCadence)
			.putBoolean("speakcalories", bSpeakCalories).putBoolean("speakhr", bSpeakHR)
			.putBoolean("speaksplithr", bSpeakSplitHR).putBoolean("speakgpsready", bSpeakisGPSReady)
			.putInt("audiofrequency", speakDistanceIncrement).putInt("gpxfiles", gpxFilesToSave)
			.putInt("minzonealarm", minZoneAlarm).putInt("maxzonealarm", maxZoneAlarm)
			.putFloat("walkthreshold", (float)walkThreshold).putFloat("runthreshold", (float)runThreshold)
			.putFloat("walkstride", (float)walkStride).putFloat("runstride", (float)runStride)
			.putInt("weight", WEIGHT).putInt("maxhr", maxHR).putInt("age", age).putString("gender", gender)
			.putInt("gpslevel", gpsLevel).putInt("activity", activity())
			.commit();
		ForegroundService.displayDistance();
	}

	// 0 walk, 1 run, 2 bike
	static int activity() {
		// bRun is checked before bBike. When neither is set, for example after setActivity got a
		// value outside 0 to 2, the answer is walk.
		return bRun ? 1 : bBike ? 2 : 0;
	}

	// The activity's threshold and stride, in the units of the display
	static void setActivity(int activity) {
		bWalk = activity == 0;
		bRun = activity == 1;
		bBike = activity == 2;
		// Bike takes the walk threshold and stride, because only bRun picks the run pair. With
		// bMetric, the stride in feet becomes metres: the default walk stride of 2.5 gives 2.5 ×
		// 0.3048 = 0.762.
		threshold = bRun ? runThreshold : walkThreshold;
		distance_factor = bRun ? runStride : walkStride;
		if(bMetric) {
			distance_factor *= 0.3048;
		}
		distanceLabel = bMetric ? "Km" : "Miles";
	}

	static void setGPS(int level) {
		gpsLevel = level;
		// The default level 2 gives a minimum time of 3000, a minimum distance of 5 and an
		// accuracy of 20. Only level 4 turns on network location.
		minGPSTime = GPS_TIME[level];
		minGPSDistance = GPS_DISTANCE[level];
		minGPSAccuracy = GPS_ACCURACY[level];
		bUseNetwork = level == 4;
	}

	/**
	 * An entry's position is its menu item id, its case in onOptionsItemSelected and the index
	 * used for dialog titles, including MENU[9] and MENU[13]. Reordering the entries means
	 * changing all of these together.
	 */
	static final String[] MENU = {"Settings", "Activity Settings", "Audio Frequency", "Audio Splits",
		"Average Settings", "GPS Settings", "Map Settings", "Max HR Zone Alarms", "Min HR Zone Alarms",
		"Advanced Settings", "History", "Report", "Help", "Scan for HRM", "Exit"};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for(int i = 0; i < MENU.length; i++) {
			menu.add(0, i, i, MENU[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While the screen is locked, every menu pick is consumed without effect.
		if(checkBoxLock.isChecked()) {
			return true;
		}
		switch(item.getItemId()) {
		case 0:
			// The old GPS flag is kept so that afterwards the code can tell whether location
			// updates must start or stop.
			final boolean gps = bUseGPS;
			// The dialog edits this copy, and only OK's Runnable writes it back, so Cancel changes
			// nothing.
			final boolean[] settings = {bUseGPS, bAutoPause, bAudioFeedback, bMetric, bUseHRM, bNotification,
				bDisplayCurrentCadence, bGraphTime};
			choose(0, new String[] {"Use GPS", "Auto Pause", "Audio", "Metric", "Use HRM", "Notification",
				"Current Cadence", "HR Graph by Time"}, settings, new Runnable() {
				public void run() {
					bUseGPS = settings[0];
					bAutoPause = settings[1];
					bAudioFeedback = settings[2];
					bMetric = settings[3];
					bUseHRM = settings[4];
					bNotification = settings[5];
					bDisplayCurrentCadence = settings[6];
					bGraphTime = settings[7];
					// Metric may have changed, so threshold, stride and the distance label are
					// recomputed.
					setActivity(activity());
					if(bUseGPS != gps) {
						send(bUseGPS ? Constants.ACTION.STARTGPS_ACTION : Constants.ACTION.STOPGPS_ACTION);
					}
				}
			});
			break;
		case 1:
			choose(1, new String[] {"Walk", "Run", "Bike"}, activity());
			break;
		case 2:
			// Maps the stored increment back to its list position. For example, 100 matches at
			// index 2, "1.0". A value not among the first five, such as 0, leaves "None" (5)
			// checked.
			int frequency = 5;
			for(int i = 0; i < 5; i++) {
				if(AUDIO_FREQUENCY[i] == speakDistanceIncrement) {
					frequency = i;
				}
			}
			choose(2, new String[] {".25", ".5", "1.0", "2.0", "5.0", "None"}, frequency);
			break;
		case 3:
			final boolean[] speak = {bSpeakDistance, bSpeakTime, bSpeakAverage, bSpeakSplitAverage, bSpeakCadence,
				bSpeakSplitCadence, bSpeakCalories, bSpeakHR, bSpeakSplitHR, bSpeakisGPSReady};
			choose(3, new String[] {"Distance", "Elapsed Time", "Average", "Split Average", "Cadence",
				"Split Cadence", "Calories", "Heart Rate", "Split Heart Rate", "GPS Ready"}, speak, new Runnable() {
				public void run() {
					bSpeakDistance = speak[0];
					bSpeakTime = speak[1];
					bSpeakAverage = speak[2];
					bSpeakSplitAverage = speak[3];
					bSpeakCadence = speak[4];
					bSpeakSplitCadence = speak[5];
					bSpeakCalories = speak[6];
					bSpeakHR = speak[7];
					bSpeakSplitHR = speak[8];
					bSpeakisGPSReady = speak[9];
				}
			});
			break;
		case 4:
			choose(4, new String[] {"Pace", "Speed"}, bUsePace ? 0 : 1);
			break;
		case 5:
			choose(5, new String[] {"Very Fine", "Fine", "Medium", "Coarse", "Network"}, gpsLevel);
			break;
		case 6:
			choose(6, new String[] {"Day of Week", "Day of Month", "Day of Year", "All"}, gpxFilesToSave);
			break;
		case 7:
			// The alarm settings store the list position, with 0 meaning none.
			choose(7, new String[] {"None", "Zone 1", "Zone 2", "Zone 3", "Zone 4"}, maxZoneAlarm);
			break;
		case 8:
			choose(8, new String[] {"None", "Zone 1", "Zone 2", "Zone 3", "Zone 4", "Zone 5"}, minZoneAlarm);
			break;
		case 9:
			advancedSettings();
			break;
		case 10:
			startActivity(new Intent(this, HistoryList.class));
			break;
		case 11:
			startActivity(new Intent(this, GenerateReport.class));
			break;
		case 12:
			startActivity(new Intent(this, HelpList.class));
			break;
		case 13:
			scanForHRM();
			break;
		case 14:
			send(Constants.ACTION.STOPFOREGROUND_ACTION);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the lock box is checked.
		if(!checkBoxLock.isChecked()) {
			super.onBackPressed();
		}
	}

	// Lists the Bluetooth LE devices found; the one picked is the HRM to connect
	void scanForHRM() {
		// With no adapter, or with Bluetooth off, only a toast is shown and no scan starts.
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if(adapter == null || !adapter.isEnabled()) {
			Toast.makeText(this, "Bluetooth is not enabled", Toast.LENGTH_LONG).show();
			return;
		}
		final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// devices and names grow together, so a list position picks the same device in both.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		final ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		final ScanCallback callback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device = result.getDevice();
				// A device reported again is skipped, and a device without a name is listed by its
				// address.
				if(!devices.contains(device)) {
					devices.add(device);
					names.add(device.getName() != null ? device.getName() : device.getAddress());
				}
			}
		};
		// The dialog's list fills as results arrive. A pick stops the scan, stores the device for
		// the Connect button and relabels the button as "Connect " plus the shown name.
		new AlertDialog.Builder(this).setTitle(MENU[13])
			.setAdapter(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					scanner.stopScan(callback);
					myDevice = devices.get(which);
					mDeviceName = names.getItem(which);
					mButtonConnect.setText("Connect " + mDeviceName);
				}
			}).show();
		// Scanning starts after the dialog is shown; each result adds to its list.
		scanner.startScan(callback);
	}

	/**
	 * Announcement distances in hundredths, in the order of the Audio Frequency list; 0 stands for
	 * "None".
	 */
	static final int[] AUDIO_FREQUENCY = {25, 50, 100, 200, 500, 0};

	// A single choice list: the pick is applied at once
	void choose(final int menu, String[] items, int checked) {
		// menu serves both as the MENU index for the title and as the case below. Every pick
		// applies at once, saves all settings and closes the dialog.
		new AlertDialog.Builder(this).setTitle(MENU[menu])
			.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(menu) {
					case 1:
						setActivity(which);
						// A new activity also sets its GPS level: walk medium (2), run fine (1),
						// bike very fine (0). GPS restarts only if it is in use, while the
						// accelerometer command is sent every time.
						setGPS(new int[] {2, 1, 0}[which]);
						if(bUseGPS) {
							send(Constants.ACTION.RESTARTGPS_ACTION);
						}
						send(Constants.ACTION.STARTACCEL_ACTION);
						break;
					case 2:
						speakDistanceIncrement = AUDIO_FREQUENCY[which];
						// speakDistance is reset before the service is told about the new
						// increment.
						speakDistance = 0;
						ForegroundService.updateSpeakDistance();
						break;
					case 4:
						bUsePace = which == 0;
						break;
					case 5:
						setGPS(which);
						if(bUseGPS) {
							send(Constants.ACTION.RESTARTGPS_ACTION);
						}
						break;
					case 6:
						gpxFilesToSave = which;
						break;
					case 7:
						maxZoneAlarm = which;
						break;
					case 8:
						minZoneAlarm = which;
						break;
					}
					saveSettings();
					dialog.dismiss();
				}
			}).show();
	}

	// A multiple choice list: OK applies the checked items
	void choose(int menu, String[] items, final boolean[] checked, final Runnable apply) {
		// The checked array is changed in place as boxes are ticked. OK runs apply to copy the
		// array into the statics, then saves.
		new AlertDialog.Builder(this).setTitle(MENU[menu])
			.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					apply.run();
					saveSettings();
				}
			}).show();
	}

	void advancedSettings() {
		final String[] labels = {"Walk Threshold", "Run Threshold", "Walk Stride (feet)", "Run Stride (feet)",
			"Weight", "Maximum Heart Rate", "Age", "Gender (m or f)"};
		String[] values = {"" + walkThreshold, "" + runThreshold, "" + walkStride, "" + runStride,
			"" + WEIGHT, "" + maxHR, "" + age, gender};
		// Labels and fields alternate in form, label first, so field i is child 2i+1.
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText[] fields = new EditText[labels.length];
		for(int i = 0; i < labels.length; i++) {
			TextView label = new TextView(this);
			label.setText(labels[i]);
			form.addView(label);
			fields[i] = new EditText(this);
			fields[i].setText(values[i]);
			// The first seven fields take decimal numbers; gender takes any text.
			if(i < 7) {
				fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
			form.addView(fields[i]);
		}
		new AlertDialog.Builder(this).setTitle(MENU[9]).setView(form)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Fields are parsed in order. At the first bad number the toast shows: fields
					// before it already hold their new values, and fields after it keep their old
					// ones. Zones, activity values and storage are updated either way.
					try {
						walkThreshold = Double.parseDouble(fields[0].getText().toString());
						runThreshold = Double.parseDouble(fields[1].getText().toString());
						walkStride = Double.parseDouble(fields[2].getText().toString());
						runStride = Double.parseDouble(fields[3].getText().toString());
						WEIGHT = Integer.parseInt(fields[4].getText().toString());
						maxHR = Integer.parseInt(fields[5].getText().toString());
						age = Integer.parseInt(fields[6].getText().toString());
						// Gender is stored trimmed but is not checked against m or f.
						gender = fields[7].getText().toString().trim();
					} catch(NumberFormatException e) {
						Toast.makeText(Pedometer.this, "Not a number: " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
					setZones();
					setActivity(activity());
					saveSettings();
				}
			}).show();
	}

	// Start begins a workout; Stop saves it to the workout file and resets the totals
	void startStop() {
		if(!bStart) {
			ForegroundService.setFileNames();
			// Starting clears hrm_file_name, so the HRM log of this workout gets a fresh name; the
			// tests expect hrmlog, then digits, then .csv.
			hrm_file_name = null;
			bStart = true;
			buttonStart.setText("Stop");
		} else {
			// saveData runs while bStart is still true.
			ForegroundService.saveData();
			bStart = false;
			buttonStart.setText(R.string.start);
		}
	}

	static void setZones() {
		// These are integer percentages of maxHR, rounded down: 180 gives 90, 117, 135, 153 and
		// 165 (180 × 92 / 100 = 165.6).
		zone1 = maxHR * 50 / 100;
		zone2 = maxHR * 65 / 100;
		zone3 = maxHR * 75 / 100;
		zone4 = maxHR * 85 / 100;
		zone5 = maxHR * 92 / 100;
	}

	public static void speak(String text) {
		if(tts != null) {
			// QUEUE_ADD makes a phrase wait for the one being spoken instead of cutting it off.
			tts.speak(text, TextToSpeech.QUEUE_ADD, null);
		}
	}

	// A new heart rate log starts empty
	public static void newLog() {
		ForegroundService.closeHRMFile();
	}

	// Called from timer and Bluetooth threads as well
	public void updateTime() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The chronometer shows GPS time when biking, step time under auto pause, and the
				// plain timer otherwise. Milliseconds are cut to whole seconds, so 65999 shows as
				// 65 seconds.
				long time = ForegroundService.mytime;
				if(bBike) {
					time = ForegroundService.myGPStime;
				} else if(bAutoPause) {
					time = ForegroundService.myStepTime;
				}
				mChronometer.setText(Constants.secondsToTimeString((int)(time / 1000)));
				ForegroundService.displayDistance();
			}
		});
	}

	public void updateConnectionState(final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any state other than STATE_CONNECTED, including connecting, shows as
				// disconnected.
				textViewHR.setText(state == BluetoothProfile.STATE_CONNECTED ? "HRM connected" : "HRM disconnected");
			}
		});
	}

	public void displayData(final String data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The average comes from the service; for example, readings of 100, 100, 120 and
				// 140 show "HR 140 Ave 115".
				textViewHR.setText("HR " + data + " Ave " + ForegroundService.aveHr);
			}
		});
	}
}
