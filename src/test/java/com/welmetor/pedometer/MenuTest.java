/*
 * Drives the main screen's menu under Robolectric and checks what each choice changes: settings
 * that come back in a fresh activity, the dialog or screen each entry opens, and how the service
 * handles simulated GPS fixes and accelerometer steps. The tests share the app's static fields, so
 * some of them set statics before checking. fix() feeds one GPS location and idles the main
 * looper, so its listeners have run before the next assertion.
 */
package com.welmetor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Instant;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTestBase {

	@Test
	public void settingsSurviveRestartAndDriveTheService() {
		startApp();
		pick("Settings", 3);
		// After Settings option 3 the distance reads in kilometres, and the restart below finds
		// the same choice again.
		assertEquals("0.00 Km", text(Pedometer.textViewDistance));
		AlertDialog advanced = pick("Advanced Settings");
		((EditText) ((ViewGroup) shadowOf(advanced).getView()).getChildAt(11)).setText("200");
		ok(advanced);
		pick("Activity Settings", 1);
		deliver();

		// These statics are cleared before a new activity is built, so the assertions below can
		// pass only if the unit choice and maximum heart rate are read back from saved settings.
		Pedometer.bMetric = false;
		Pedometer.maxHR = 0;
		Robolectric.buildActivity(Pedometer.class).setup();
		assertTrue(Pedometer.bMetric && Pedometer.bRun);
		assertEquals("Km", Pedometer.distanceLabel);
		// A 3.5 ft stride in metres, 1.0668.
		assertEquals(3.5 * 0.3048, Pedometer.distance_factor, 1e-6);
		assertEquals(13.0, Pedometer.threshold, 0);
		assertEquals(1000L, Pedometer.minGPSTime);
		assertEquals(100, Pedometer.zone1);
		assertEquals(184, Pedometer.zone5);
	}

	@Test
	public void eachEntryOpensItsScreen() {
		startApp();
		// Entries 0 to 9 each open a dialog titled with the matching MENU text, and each dialog is
		// dismissed before the next entry is clicked.
		for(int i = 0; i < 10; i++) {
			shadowOf(pedometer).clickMenuItem(i);
			assertEquals(Pedometer.MENU[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		Class<?>[] screens = {HistoryList.class, GenerateReport.class, HelpList.class};
		// Entries 10 to 12 start the history, report and help screens in that order, and the test
		// checks each one by class name.
		for(int i = 0; i < 3; i++) {
			shadowOf(pedometer).clickMenuItem(10 + i);
			assertEquals(screens[i].getName(), shadowOf(pedometer).getNextStartedActivity().getComponent().getClassName());
		}
		// Entry 14 exits: the activity finishes, and once deliver() has run the service has
		// stopped itself and cleared its running flag.
		shadowOf(pedometer).clickMenuItem(14);
		assertTrue(pedometer.isFinishing());
		deliver();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(ForegroundService.IS_SERVICE_RUNNING);
	}

	/**
	 * Sends one fix at 40+north degrees latitude, fixed longitude and 5 m accuracy. The
	 * elapsed-realtime stamp comes from seconds, so the caller sets the spacing: seconds 1 and 4
	 * put two fixes 3 s apart, whatever the wall clock says.
	 */
	Location fix(double north, float speed, long seconds) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40 + north);
		location.setLongitude(-75);
		location.setAccuracy(5);
		location.setSpeed(speed);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(seconds * 1000000000L);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		// Idling runs the location callbacks now, so callers can assert as soon as fix returns.
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	@Test
	public void gpsFixesGiveReadyTitleDistanceAndTrack() throws Exception {
		// With a zone 5 hours off UTC, a local timestamp in the track would miss the 60 s
		// tolerance below, so the time check proves UTC output.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		startApp();
		// Settings option 0 turns GPS on here and, at the end of the test, off again.
		pick("Settings", 0);
		deliver();
		fix(0, 1, 1);
		Spanned title = (Spanned) pedometer.getTitle();
		assertEquals("Pedometer (Walk)", title.toString());
		// The title turns green while GPS is ready.
		assertEquals(0xff00ff00, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals("GPS is ready", shadowOf(Pedometer.tts).getLastSpokenText());
		assertEquals("GPS 5.0 meters", text(Pedometer.textViewAccuracy));

		click(R.id.buttonStart);
		for(int i = 1; i <= 10; i++) {
			fix(i * 0.001, 1, 1 + 3 * i);
		}
		// ten fixes 0.001 degree (111 m) and 3 s (medium GPS) apart
		assertEquals("0.69 Mi", text(Pedometer.textViewDistance));
		// The file name is kept while recording, and the file is read after Stop has closed it
		// with </gpx>. Ten 111 m steps make about 1110 m, shown as 0.69 Mi.
		String gpx = ForegroundService.gps_file_name;
		click(R.id.buttonStart);
		String track = read(gpx);
		// Splitting on the tag gives one more piece than there are trackpoints, so 12 pieces means
		// 11 points, one more than the ten fixes sent after Start.
		assertEquals(12, track.split("<trkpt").length);
		assertTrue(track.trim().endsWith("</gpx>"));
		Matcher time = Pattern.compile("<trkpt .*<time>(.*)</time>").matcher(track);
		assertTrue(time.find());
		// in UTC, as its Z says
		assertEquals(System.currentTimeMillis(), Instant.parse(time.group(1)).toEpochMilli(), 60000);
		assertTrue(read("workout_data.txt").contains("|gps|yes|activity|Walk|steps|0|distance|0.69|"));

		pick("Settings", 0);
		deliver();
		assertFalse(ForegroundService.IS_GPS_RUNNING);
	}

	@Test
	public void newGpsLevelIsRequestedAfterTheNextAccurateFix() {
		startApp();
		pick("Settings", 0);
		deliver();
		fix(0, 1, 1);
		// Changing the GPS level drops the ready state and the coloured title until the next
		// accurate fix.
		pick("GPS Settings", 1);
		deliver();
		assertFalse(Pedometer.isGPSReady);
		assertEquals("Pedometer", pedometer.getTitle().toString());
		fix(0, 1, 2);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix at 2 s leads to the new request, with a 1000 ms interval and a 1 m minimum
		// distance, and to the ready announcement being spoken a second time.
		LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(1000, request.getIntervalMillis());
		assertEquals(1f, request.getMinUpdateDistanceMeters(), 0);
		assertEquals(2, shadowOf(Pedometer.tts).getSpokenTextList().size());
	}

	@Test
	public void bikeTimeComesFromFixTimesAndPausesWhenStill() throws Exception {
		startApp();
		// Activity option 2 is Bike, as the saved line shows; after these choices the minimum GPS
		// time is 0.
		pick("Activity Settings", 2);
		pick("Settings", 0, 1);
		deliver();
		assertEquals(0L, Pedometer.minGPSTime);
		// This fix at 100 s comes before Start, so the ride is timed from the fix at 101 s.
		fix(0, 5, 100);
		click(R.id.buttonStart);
		for(int i = 0; i < 10; i++) {
			fix(i * 0.0001, 5, 101 + i);
		}
		// Speed 0 at 140 s pauses the ride, and the 30 s gap is not timed: the clock stays at 9 s,
		// from fix times 101 to 110.
		fix(0.001, 0, 140);
		assertEquals("00:09", text(Pedometer.mChronometer));
		assertTrue(Pedometer.bPaused);
		int calories = ForegroundService.caloriesBurned;
		assertTrue("calories " + calories, calories > 0 && calories < 100);
		click(R.id.buttonStart);
		assertTrue(read("workout_data.txt").contains("|activity|Bike|steps|0|"));
	}

	@Test
	public void splitIsWrittenSpokenAndVibrated() throws Exception {
		Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
		startApp();
		// With splits every 50 steps and Audio Splits option 4, a 60-step walk crosses one split,
		// which is written to the split file, spoken and vibrated for 200 ms.
		splitEvery50Steps();
		pick("Audio Splits", 4);
		click(R.id.buttonStart);
		walk(accel, 60, 1000000000L);

		String split = read(ForegroundService.split_file_name);
		assertTrue(split, split.contains("|Distance|00.25|"));
		String spoken = shadowOf(Pedometer.tts).getLastSpokenText();
		assertTrue(spoken, spoken.contains(" Total Distance 0.25 Miles ") && spoken.contains(" Average Cadence "));
		assertTrue(spoken, spoken.startsWith(" Elapsed time "));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
	}
}
