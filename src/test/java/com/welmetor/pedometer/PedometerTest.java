/*
 * Runs the activity and its foreground service under Robolectric with simulated accelerometer and
 * step-detector events. It checks step counts, distance, saved workout lines, totals restored
 * after restarts, the lock checkbox and the end-of-day save. walkAfterStart adds an accelerometer,
 * starts the app, presses Start and walks. step sends one step-detector event, turning its
 * millisecond time into nanoseconds.
 */
package com.welmetor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.concurrent.Executors;

public class PedometerTest extends AppTestBase {

	@Test
	public void startShowsMainScreenAndRunsServiceInForeground() {
		startApp();
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertTrue(ForegroundService.IS_SERVICE_RUNNING);
		assertEquals("0 Steps", text(Pedometer.textViewSteps));
		assertEquals("0.00 Mi", text(Pedometer.textViewDistance));
		assertEquals("00:00", text(Pedometer.mChronometer));
		// a service that the host restarts with no intent stops cleanly
		Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).destroy();
	}

	@Test
	public void walkFromAccelerometerCountsStepsAndStopSavesWorkout() throws Exception {
		walkAfterStart(100);
		long steps = ForegroundService.getNumSteps();
		// Detection from the accelerometer may miss one step, so 99 or 100 are both accepted.
		assertTrue("steps " + steps, steps >= 99 && steps <= 100);
		assertEquals(steps + " Steps", text(Pedometer.textViewSteps));
		// Distance uses a 2.5 ft stride in miles: 100 steps are 250 ft, 0.047 mi, shown as 0.05
		// Mi.
		assertEquals(String.format("%.2f Mi", steps * 2.5 / 5280), text(Pedometer.textViewDistance));
		assertTrue(read("accel_data.txt").contains(" s " + steps));

		// Stop appends the workout line and resets the on-screen count.
		click(R.id.buttonStart);
		String line = read("workout_data.txt");
		assertTrue(line, line.contains("|activity|Walk|steps|" + steps + "|"));
		assertEquals("0 Steps", text(Pedometer.textViewSteps));
	}

	void walkAfterStart(int steps) {
		Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
		startApp();
		click(R.id.buttonStart);
		walk(accel, steps, 1000000000L);
	}

	@Test
	public void totalsRestoredOnRestartAndEarlierDaySaved() throws Exception {
		walkAfterStart(20);
		assertEquals(20, ForegroundService.getNumSteps());
		// The static count is zeroed before a new service is created, so the 20 can only come back
		// from storage.
		ForegroundService.setNumSteps(0);
		Robolectric.buildService(ForegroundService.class).create();
		assertEquals(20, ForegroundService.getNumSteps());
		assertEquals("20 Steps", text(Pedometer.textViewSteps));

		// Storing an earlier date makes the next service treat the stored totals as a finished
		// day: it writes the workout line and starts again from 0. commit writes at once, so the
		// new service reads the new date.
		app.getSharedPreferences("ServicePrefs", 0).edit().putString("datetime", "2000-01-01").commit();
		Robolectric.buildService(ForegroundService.class).create();
		assertTrue(read("workout_data.txt").contains("|activity|Walk|steps|20|"));
		assertEquals(0, ForegroundService.getNumSteps());
	}

	@Test
	public void workoutGoesOnWhenRecreatedAndWhenTheAppRestarts() {
		walkAfterStart(20);
		activity.recreate();
		pedometer = activity.get();
		assertEquals("Stop", text((TextView) pedometer.findViewById(R.id.buttonStart)));

		// a new process: the statics start over, and the old service is gone without saving
		Pedometer.bStart = false;
		service.destroy();
		ForegroundService.setNumSteps(0);
		// The restarted app must find the workout still running from saved state, and the 10 new
		// steps add to the stored 20 to make 30.
		startApp();
		assertTrue(Pedometer.bStart);
		assertEquals("Stop", text((TextView) pedometer.findViewById(R.id.buttonStart)));
		walk(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 10, 20000000000L);
		assertEquals("30 Steps", text(Pedometer.textViewSteps));
	}

	@Test
	public void lockScreenKeepsScreenOnDimmedAndButtonsDoNothing() {
		startApp();
		// While the lock is on, Start, the exit menu entry and Back are all ignored, and the
		// window stays on with its brightness between 0 and 0.1.
		click(R.id.checkBoxLock);
		click(R.id.buttonStart);
		shadowOf(pedometer).clickMenuItem(14);
		pedometer.onBackPressed();
		assertFalse(Pedometer.bStart);
		assertFalse(pedometer.isFinishing());
		WindowManager.LayoutParams params = pedometer.getWindow().getAttributes();
		assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(params.screenBrightness > 0 && params.screenBrightness < 0.1f);

		// Unlocking clears keep-screen-on, and Start works again.
		click(R.id.checkBoxLock);
		assertEquals(0, pedometer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		click(R.id.buttonStart);
		assertTrue(Pedometer.bStart);
	}

	@Test
	public void endOfDayTimerSavesTheDay() throws Exception {
		walkAfterStart(10);
		pick("Settings", 5); // no notification
		// a save time already past today waits for tomorrow
		Pedometer.saveTime = "0:00";
		// Sleeping and then idling give any save that was scheduled at once the time to run; the
		// count is still 10, so the save waits for the next day.
		service.get().setupTimer(0);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, ForegroundService.getNumSteps());
		Pedometer.saveTime = "23:59";
		// the save time comes on the timer's own thread
		Executors.newSingleThreadExecutor().submit(service.get().new RemindTask()).get();
		// Idling here runs anything the task posted to the main thread before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(read("workout_data.txt").contains("|activity|Walk|steps|10|"));
		assertEquals(0, ForegroundService.getNumSteps());
	}

	void step(Sensor detector, long millis) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(detector).setValues(new float[] {1}).setTimestamp(millis * 1000000L).build());
	}

	@Test
	public void stepDetectorCountsStepsAndAutoPauseStopsTheClock() {
		Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR);
		startApp();
		assertTrue(Pedometer.bStepSensor);
		// Settings option 1 is chosen before Start, and the auto pause is checked below.
		pick("Settings", 1);
		click(R.id.buttonStart);
		// 30 steps, one every 500 ms, from 0.5 s to 15 s.
		for(int i = 1; i <= 30; i++) {
			step(detector, i * 500);
		}
		assertEquals("30 Steps", text(Pedometer.textViewSteps));
		// The clock runs from the first step to the last, 15000 - 500 = 14500 ms, shown as 00:14.
		// The cadence of 128 fits 30 steps over 14 s, 128.6 cut to a whole number.
		assertEquals("00:14", text(Pedometer.mChronometer));
		assertEquals("128 /Min", text(Pedometer.textViewCadence));

		// Two timer periods with no steps set the paused state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * Pedometer.timerDelay));
		assertTrue(Pedometer.bPaused);
		// A step at 25 s, after the pause, leaves the step time at 14500 ms, so the 10 s paused
		// gap is not counted.
		step(detector, 25000);
		assertEquals(14500, ForegroundService.myStepTime);
	}
}
