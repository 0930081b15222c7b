package com.welmetor.pedometer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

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
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Settings
	public static boolean bWalk = true;
	public static boolean bRun = false;
	public static boolean bBike = false;
	public static boolean bUseGPS = false;
	public static boolean bUseNetwork = false;
	public static boolean bAutoPause = false;
	public static boolean bAudioFeedback = true;
	public static boolean bMetric = false;
	public static boolean bUseHRM = false;
	public static boolean bUsePace = true;
	public static boolean bNotification = true;
	public static boolean bDisplayCurrentCadence = false;
	public static boolean bGraphTime = false;
	public static boolean bStepSensor = false;
	public static boolean bSpeakTime = true;
	public static boolean bSpeakDistance = true;
	public static boolean bSpeakAverage = true;
	public static boolean bSpeakSplitAverage = false;
	public static boolean bSpeakCadence = false;
	public static boolean bSpeakSplitCadence = false;
	public static boolean bSpeakCalories = false;
	public static boolean bSpeakHR = false;
	public static boolean bSpeakSplitHR = false;
	public static boolean bSpeakisGPSReady = true;
	public static String distanceLabel = "Miles";
	// hundredths of a mile or km
	public static int speakDistanceIncrement = 25;
	// 0 week, 1 month, 2 year, 3 all
	public static int gpxFilesToSave = 0;
	public static long minGPSTime = 3000L;
	public static float minGPSDistance = 5f;
	public static float minGPSAccuracy = 20f;
	// walk and run step thresholds (m/s2) and strides (feet)
	public static double walkThreshold = 11.0;
	public static double runThreshold = 13.0;
	public static double walkStride = 2.5;
	public static double runStride = 3.5;
	public static double threshold = walkThreshold;
	public static double distance_factor = walkStride;
	public static int minTimeDiff = 250;
	public static int timerDelay = 2000;
	public static int WEIGHT = 150;
	public static int age = 40;
	public static String gender = "m";
	public static int maxHR = 180;
	public static int zone1, zone2, zone3, zone4, zone5;
	static {
		setZones();
	}
	public static int minZoneAlarm = 0;
	public static int maxZoneAlarm = 0;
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

	public static Context pedometerContext = null;
	public static Intent service = null;
	public static BluetoothDevice myDevice = null;
	public static String mDeviceName = null;
	public static BluetoothGatt mBluetoothGatt = null;
	public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	static TextToSpeech tts = null;

	// Views of the main screen, written by the service
	public static Chronometer mChronometer;
	public static Button mButtonConnect;
	public static TextView textViewSteps, textViewDistance, textViewAverage, textViewCadence,
		textViewCalories, textViewAveWatts, textViewCurAverage, textViewCurCadence,
		textViewStepTime1, textViewStepTime2, textViewAccuracy, textViewSatellites, textViewHR;
	Button buttonStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pedometer);
		pedometerContext = getApplicationContext();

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
		buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startStop();
			}
		});
		mChronometer.setText(Constants.secondsToTimeString(0));

		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		bStepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null;

		ForegroundService.setPedometer(this);
		tts = new TextToSpeech(this, null);

		service = new Intent(this, ForegroundService.class);
		service.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
		ForegroundService.IS_SERVICE_RUNNING = true;
		startService(service);
		updateTime();
	}

	// Start begins a workout; Stop saves it to the workout file and resets the totals
	void startStop() {
		if(!bStart) {
			ForegroundService.setFileNames();
			hrm_file_name = null;
			bStart = true;
			buttonStart.setText("Stop");
		} else {
			ForegroundService.saveData();
			bStart = false;
			buttonStart.setText(R.string.start);
		}
	}

	static void setZones() {
		zone1 = maxHR * 50 / 100;
		zone2 = maxHR * 65 / 100;
		zone3 = maxHR * 75 / 100;
		zone4 = maxHR * 85 / 100;
		zone5 = maxHR * 92 / 100;
	}

	public static void speak(String text) {
		if(tts != null) {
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
				textViewHR.setText(state == BluetoothProfile.STATE_CONNECTED ? "HRM connected" : "HRM disconnected");
			}
		});
	}

	public void displayData(final String data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textViewHR.setText("HR " + data + " Ave " + ForegroundService.aveHr);
			}
		});
	}
}
