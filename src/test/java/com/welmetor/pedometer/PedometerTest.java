package com.welmetor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class PedometerTest extends AppTestBase {

	@Test
	public void startShowsMainScreenAndRunsServiceInForeground() {
		startApp();
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertTrue(ForegroundService.IS_SERVICE_RUNNING);
		assertEquals("0 Steps", text(Pedometer.textViewSteps));
		assertEquals("0.00 Mi", text(Pedometer.textViewDistance));
		assertEquals("00:00", text(Pedometer.mChronometer));
	}

	// Accelerometer magnitudes of a walk: one peak every 500 ms, sampled every 50 ms
	static void walk(SensorManager sensorManager, Sensor accel, int steps, long startNanos) {
		for(int i = 0; i < steps * 10; i++) {
			float z = (float)(9.8 + 4 * Math.sin(2 * Math.PI * (i + 0.3) / 10));
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accel).setValues(new float[] {0, 0, z})
				.setTimestamp(startNanos + i * 50000000L).build());
		}
	}

	@Test
	public void walkFromAccelerometerCountsStepsAndStopSavesWorkout() throws Exception {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accel);
		startApp();
		click(R.id.buttonStart);
		walk(sensorManager, accel, 100, 1000000000L);

		long steps = ForegroundService.getNumSteps();
		assertTrue("steps " + steps, steps >= 99 && steps <= 100);
		assertEquals(steps + " Steps", text(Pedometer.textViewSteps));
		assertEquals(String.format("%.2f Mi", steps * 2.5 / 5280), text(Pedometer.textViewDistance));
		assertTrue(read("accel_data.txt").contains(" s " + steps));

		click(R.id.buttonStart);
		String line = read("workout_data.txt");
		assertTrue(line, line.contains("|activity|Walk|steps|" + steps + "|"));
		assertEquals("0 Steps", text(Pedometer.textViewSteps));
	}
}
