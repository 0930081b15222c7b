package com.welmetor.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

/**
 * Starts the app as the host does: the Pedometer activity, then the service it asked for.
 * The app keeps its state in statics, which outlive one test: they are put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
public abstract class AppTestBase {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<Pedometer> activity;
	Pedometer pedometer;
	ServiceController<ForegroundService> service;
	SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	Pedometer startApp() {
		activity = Robolectric.buildActivity(Pedometer.class).setup();
		pedometer = activity.get();
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
		return pedometer;
	}

	// A sensor of the phone, added before the service registers its listener
	Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensorManager).addSensor(sensor);
		return sensor;
	}

	// Accelerometer magnitudes of a walk: one peak every 500 ms, sampled every 50 ms
	void walk(Sensor accel, int steps, long startNanos) {
		for(int i = 0; i < steps * 10; i++) {
			float z = (float)(9.8 + 4 * Math.sin(2 * Math.PI * (i + 0.3) / 10));
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accel).setValues(new float[] {0, 0, z})
				.setTimestamp(startNanos + i * 50000000L).build());
		}
	}

	// The service gets each intent the app sent it since the last call
	void deliver() {
		Intent intent;
		while((intent = shadowOf(app).getNextStartedService()) != null) {
			service.get().onStartCommand(intent, 0, 1);
		}
	}

	// Picks a menu entry, then the given items of its dialog, then OK where it has one
	AlertDialog pick(String entry, int... items) {
		shadowOf(pedometer).clickMenuItem(Arrays.asList(Pedometer.MENU).indexOf(entry));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		for(int item : items) {
			shadowOf(dialog).clickOnItem(item);
		}
		if(dialog != null && dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
			ok(dialog);
		}
		return dialog;
	}

	// Splits every quarter mile: a stride of 26.4 feet makes 50 steps a quarter mile
	void splitEvery50Steps() {
		AlertDialog advanced = pick("Advanced Settings");
		((EditText) ((ViewGroup) shadowOf(advanced).getView()).getChildAt(5)).setText("26.4");
		ok(advanced);
		pick("Audio Frequency", 0);
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		pedometer.findViewById(id).performClick();
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), name).toPath()));
	}

	@After
	public void resetState() {
		Pedometer.bStart = false;
		ForegroundService.resetData();
		Pedometer.isGPSReady = false;
		Pedometer.speakDistance = 0;
		Pedometer.hrm_file_name = null;
		Pedometer.mMaxHr = 0;
		ForegroundService.lastNumSteps = 0;
		ForegroundService.IS_GPS_RUNNING = false;
		ForegroundService.currentLocation = null;
		ForegroundService.setPedometer(null);
		TimeZone.setDefault(null);
		GenerateReport.my_date = GenerateReport.todaysDate = null;
		// FileProvider keeps the first test's folders
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}
}
