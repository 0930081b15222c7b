/*
 * Checks the calculations on their own: parsing and formatting clock text, averages for each
 * activity, heart-rate zone times and alarm tones, replaying a heart-rate log, day-numbered file
 * names, calories in metric units and the next spoken split distance. These values live in shared
 * static fields, so tests that change settings put them back at the end.
 */
package com.welmetor.pedometer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

public class RulesTest extends AppTestBase {

	@Test
	public void clockTextsAndAverages() {
		// Three parts give 3600 + 120 + 3 = 3723 seconds. Two parts are minutes and seconds, and
		// text without colons gives 0.
		assertEquals(3723, Constants.timeToSeconds("01:02:03"));
		assertEquals(3723, Constants.timeToSeconds("1:02:03"));
		assertEquals(125, Constants.timeToSeconds("02:05"));
		assertEquals(0, Constants.timeToSeconds("02-05"));
		assertEquals("01:02:03", Constants.secondsToTimeString(3723));
		assertEquals("02:05", Constants.secondsToTimeString(125));
		// Run and Walk give the pace per unit, so 30 min over 3 is 10:00 and zero distance gives
		// 00:00. Bike gives speed, so 6 in half an hour is 12.0, and a null distance gives 0.0.
		assertEquals("10:00", Constants.calculateAverage("Run", "3", "30:00"));
		assertEquals("00:00", Constants.calculateAverage("Walk", "0", "30:00"));
		assertEquals("12.0", Constants.calculateAverage("Bike", "6", "30:00"));
		assertEquals("0.0", Constants.calculateAverage("Bike", null, "30:00"));
		assertEquals(" Split 1 Hours,2 Minutes, and 3 Seconds", Constants.formatTime("01:02:03", " Split "));
	}

	@Test
	public void zoneTimesAndAlarms() {
		Pedometer.maxHR = 180;
		// The zones are 50, 65, 75, 85 and 92 percent of the maximum heart rate, rounded down to
		// whole numbers: 92% of 180 is 165.6, so 165.
		Pedometer.setZones(); // 90, 117, 135, 153, 165
		Pedometer.minZoneAlarm = 3;
		Pedometer.maxZoneAlarm = 3;
		// Each rate lands in the zone whose lower bound it reaches, so 117 and 134 are both zone
		// 2. Tones sound for 89, 117 and 134, which are below zone 3, and for 170, which is above
		// it: four in all. 153 is also above, but it is replayed without an alarm.
		ForegroundService.calculateZoneTime(89, 1000, true); // below zone 1
		ForegroundService.calculateZoneTime(117, 1000, true); // below the minimum zone
		ForegroundService.calculateZoneTime(134, 1000, true);
		ForegroundService.calculateZoneTime(135, 1000, true);
		ForegroundService.calculateZoneTime(153, 1000, false); // above the maximum, replayed without alarm
		ForegroundService.calculateZoneTime(170, 1000, true);
		assertEquals("1000 0 2000 1000 1000 1000", Pedometer.zone0t + " " + Pedometer.zone1t + " " + Pedometer.zone2t
			+ " " + Pedometer.zone3t + " " + Pedometer.zone4t + " " + Pedometer.zone5t);
		assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
		// a minimum of zone 1 beeps below zone 1 only
		Pedometer.minZoneAlarm = 1;
		// 90 is exactly at zone 1, so it plays no tone; 89 is below it and adds the fifth.
		ForegroundService.calculateZoneTime(90, 1000, true);
		assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
		ForegroundService.calculateZoneTime(89, 1000, true);
		assertEquals(5, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void heartRateLogReplaysIntoZonesPastBadLines() throws Exception {
		Pedometer.maxHR = 180;
		Pedometer.setZones();
		// Earlier zone times are cleared first, so zone1t holds only this log's time.
		ForegroundService.resetHRData();
		File log = new File(app.getExternalFilesDir(null), "hrmlog1.csv");
		// Two readings 10 s apart at 100 bpm, which is zone 1, with a blank line between them that
		// is skipped; the gap between the readings gives 10000 ms.
		Files.write(log.toPath(), "2025-01-05 10:00:00.000,100\n\n2025-01-05 10:00:10.000,100\n".getBytes());
		Constants.readHRData(log);
		assertEquals(10000, Pedometer.zone1t);
	}

	@Test
	public void fileNamesFollowMapSettings() {
		Calendar cal = Calendar.getInstance();
		int[] fields = {Calendar.DAY_OF_WEEK, Calendar.DATE, Calendar.DAY_OF_YEAR};
		for(int i = 0; i < 3; i++) {
			// Values 0, 1 and 2 number the files by day of week, day of month and day of year.
			Pedometer.gpxFilesToSave = i;
			ForegroundService.setFileNames();
			assertEquals("gps_data" + cal.get(fields[i]) + ".gpx", ForegroundService.gps_file_name);
			assertEquals("split_file" + cal.get(fields[i]) + ".txt", ForegroundService.split_file_name);
			assertEquals("" + cal.get(fields[i]), Constants.getDaynum());
		}
		// Put back so that later tests see the default.
		Pedometer.gpxFilesToSave = 0;
	}

	@Test
	public void caloriesInKilometresAsInMiles() {
		Pedometer.bMetric = true;
		Pedometer.WEIGHT = 68; // 150 lb
		// 3 miles in kilometres, to match the metric setting above.
		ForegroundService.distance = 3 / 0.621371192237334;
		Pedometer.setActivity(1);
		ForegroundService.calcCalories();
		assertEquals(336, ForegroundService.caloriesBurned); // 3 mi x 0.75 x 150 lb
		Pedometer.setActivity(0);
		ForegroundService.calcCalories();
		assertEquals(255, ForegroundService.caloriesBurned);
		// 10 mph for an hour
		Pedometer.setActivity(2);
		ForegroundService.distance = 10 / 0.621371192237334;
		ForegroundService.myGPStime = 3600000;
		ForegroundService.calcCalories();
		assertEquals(176, ForegroundService.caloriesBurned);
		// 10 m before the first whole second of a ride
		ForegroundService.distance = 0.01;
		ForegroundService.myGPStime = 500;
		ForegroundService.calcCalories();
		assertEquals(0, ForegroundService.caloriesBurned);
		// Statics are put back for the tests that follow.
		ForegroundService.myGPStime = 0;
		Pedometer.bMetric = false;
		Pedometer.setActivity(0);
	}

	@Test
	public void nextSplitIsNextMultipleOfIncrement() {
		// 1.30 is 130 hundredths, and the next multiple of 25 above it is 150.
		ForegroundService.distance = 1.30;
		Pedometer.speakDistanceIncrement = 25;
		ForegroundService.updateSpeakDistance();
		assertEquals(150, Pedometer.speakDistance);
		// An increment of 0 leaves the target unchanged.
		Pedometer.speakDistanceIncrement = 0;
		ForegroundService.updateSpeakDistance();
		assertEquals(150, Pedometer.speakDistance);
		Pedometer.speakDistanceIncrement = 25;
	}
}
