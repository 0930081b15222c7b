/*
 * Tests the history screens against a known workout_data.txt: HISTORY holds five workouts, two of
 * them on the same day and one in another year. Each test writes the files the app reads, opens a
 * screen through the menu or an Intent, and checks the started intent or the list and graph
 * contents. The list tests cover row fields, the long-press menu of a workout, deletion and
 * imported shared history. The report tests cover filters by activity and date, daily, monthly and
 * yearly totals, graphs, splits and help topics.
 */
package com.welmetor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HistoryTest extends AppTestBase {

	// A workout line as ForegroundService.saveData writes it
	static String workout(String date, String activity, int steps, String distance, String time, String hrmfile) {
		// Fields are key|value pairs joined by "|", ending in a newline. Only date, activity,
		// steps, distance, time and HRM file vary.
		return "datetime|" + date + " 10:00:00|gps|yes|activity|" + activity + "|steps|" + steps + "|distance|" + distance
			+ "|distance2|0.00|elapsed time|" + time + "|total time|" + time + "|average|12:00 Min/Mile|cadence|120"
			+ "|calories|100|watts|0|avehr|0|maxhr|0|zone0|00:00|zone1|00:10|zone2|00:00|zone3|00:00|zone4|00:00|zone5|00:00"
			+ "|gpxfile|gps_data1.gpx|splitfile|split_file1.txt|hrmfile|" + hrmfile + "\n";
	}

	/**
	 * The per-day totals follow from these lines. 2025-01-05 has 3000 steps in 20:00, a cadence of
	 * 150; 2025-02-03 has 700 steps in 6:00, a cadence of 116.67, shown as 116. The 2025 year
	 * total is 4200 steps over 2.05 distance in 31:00.
	 */
	static final String HISTORY = workout("2025-01-05", "Walk", 1000, "0.50", "10:00", "hrmlog1.csv")
		+ workout("2025-01-05", "Run", 2000, "1.00", "10:00", "None")
		+ workout("2025-01-20", "Walk", 500, "0.25", "05:00", "None")
		+ workout("2025-02-03", "Walk", 700, "0.30", "06:00", "None")
		+ workout("2026-03-01", "Run", 100, "0.05", "01:00", "None");

	void write(String name, String text) throws Exception {
		// Files go to the app's external files directory, where the screens look for them.
		try (FileWriter out = new FileWriter(new File(app.getExternalFilesDir(null), name))) {
			out.write(text);
		}
	}

	// The screen that the activity started last
	<T extends Activity> T next(Activity from, Class<T> screen) {
		// Fails unless the last activity started from `from` is `screen`, then builds that screen
		// from the same Intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	HistoryList history() throws Exception {
		write("workout_data.txt", HISTORY);
		startApp();
		pick("History");
		return next(pedometer, HistoryList.class);
	}

	@Test
	public void historyListsEachWorkoutUnderTitleRow() throws Exception {
		HistoryList history = history();
		assertEquals(5, history.listView.getAdapter().getCount());
		assertEquals("Distance", ((Map<?, ?>) history.listViewTitle.getAdapter().getItem(0)).get("distance"));
		Map<?, ?> row = (Map<?, ?>) history.listView.getAdapter().getItem(2);
		assertEquals("2025-01-20", row.get("date"));
		assertEquals("05:00", row.get("etime"));
		assertEquals("12:00", row.get("average"));
	}

	static String describe(Intent intent) {
		// A chooser wraps the real Intent, so the inner one is described instead.
		if(Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		// The parts are joined into one string so each expectation can be a substring.
		return intent.getAction() + " " + intent.getDataString() + " " + intent.getType() + " " + intent.getPackage()
			+ " " + intent.getComponent() + " " + intent.getExtras();
	}

	@Test
	public void workoutMenuItemsDoTheirJobs() throws Exception {
		write("hrmlog1.csv", "2025-01-05 10:00:00.000,100,100,100,0.1,0\n");
		write("gps_data1.gpx", "<gpx/>");
		write("split_file1.txt", "Date|x|Distance|00.25|\n");
		ResolveInfo exerciseLog = new ResolveInfo();
		exerciseLog.activityInfo = new android.content.pm.ActivityInfo();
		exerciseLog.activityInfo.packageName = "com.welmetor.myexerciselogpro";
		exerciseLog.activityInfo.name = "MyExerciseLog";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), exerciseLog);
		HistoryList history = history();
		String files = "content://com.welmetor.pedometer.myfiles/files/";
		// Each entry belongs to one item of a workout's long-press menu, in order. An empty entry
		// marks an item that opens a dialog instead of an activity: item 1 shows steps, item 11
		// shows zone 1 time.
		String[] expected = {
			"com.welmetor.myexerciselogpro", "", "Steps 1000", "", "/gps_data1.gpx application/gpx", files + "gps_data1.gpx", files + "workout_data.txt",
			"SplitList", files + "split_file1.txt", files + "hrmlog1.csv", "HRMGraph", "", "content://com.welmetor.pedometer.myfiles/logs/pedometer_log_",
			files + "accel_data.txt"};
		for(int item = 0; item < expected.length; item++) {
			// Item 3 deletes the workout, so it is tested last.
			if(item == 3) {
				continue;
			}
			shadowOf(history.listView).performItemClick(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			if(expected[item].isEmpty()) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				int id = item == 1 ? R.id.textSteps : R.id.textZone1;
				assertEquals(item == 1 ? "1000" : "00:10", ((TextView) dialog.findViewById(id)).getText().toString());
				dialog.dismiss();
			} else {
				String started = describe(shadowOf(history).getNextStartedActivity());
				assertTrue(item + " " + started, started.contains(expected[item]));
			}
		}
		// stubs/logcat writes the log that Send Logfile attaches
		File[] logs = new File(Environment.getExternalStorageDirectory(), "MyFolder").listFiles();
		// The log is written in the background, so the test polls up to 50 times, 100 ms apart,
		// until it is non-empty.
		for(int wait = 0; wait < 50 && logs[0].length() == 0; wait++) {
			Thread.sleep(100);
		}
		assertEquals("--------- beginning of main\n", new String(Files.readAllBytes(logs[0].toPath())));

		shadowOf(history.listView).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// OK confirms the delete. The line goes from the list and the file, and its GPX and split
		// files are removed.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4, history.listView.getAdapter().getCount());
		assertFalse(read("workout_data.txt").contains("2025-01-05 10:00:00|gps|yes|activity|Walk"));
		assertFalse(new File(app.getExternalFilesDir(null), "gps_data1.gpx").exists());
		assertFalse(new File(app.getExternalFilesDir(null), "split_file1.txt").exists());
	}

	@Test
	public void sharedHistoryIsImportedAndSavedOnPause() throws Exception {
		startApp();
		File shared = new File(app.getExternalFilesDir(null), "shared.txt");
		// A line with no cadence field still loads; the row then has no cadence key at all.
		String lineWithoutCadence = workout("2025-03-01", "Walk", 10, "0.01", "00:10", "None").replace("|cadence|120", "");
		try (FileWriter out = new FileWriter(shared)) {
			out.write(HISTORY + lineWithoutCadence);
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// HistoryList is the activity that resolves a plain text send.
		assertEquals("com.welmetor.pedometer.HistoryList",
			app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
		Uri link = FileProvider.getUriForFile(app, "com.welmetor.pedometer.myfiles", shared);
		// The shared file arrives as a content URI in the ClipData, not as a path.
		send.setClassName(app, HistoryList.class.getName()).setClipData(ClipData.newRawUri("", link));
		ActivityController<HistoryList> controller = Robolectric.buildActivity(HistoryList.class, send).setup();
		ListView list = controller.get().listView;
		assertEquals(6, list.getAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(5);
		assertEquals("10", row.get("steps"));
		assertFalse(row.containsKey("cadence"));
		controller.pause();
		// Pausing writes the imported lines back to workout_data.txt exactly as they came.
		assertEquals(HISTORY + lineWithoutCadence, read("workout_data.txt"));

		// shared text without a file shows the own history
		send.setClipData(ClipData.newPlainText("", "a note"));
		// A text clip carries no URI, so the screen falls back to workout_data.txt, which now has
		// six lines.
		assertEquals(6, Robolectric.buildActivity(HistoryList.class, send).setup().get().listView.getCount());
	}

	GenerateReport report() throws Exception {
		write("workout_data.txt", HISTORY);
		startApp();
		pick("Report");
		return next(pedometer, GenerateReport.class);
	}

	// Picks a date in the dialog of a date button
	static void date(GenerateReport report, int button, int year, int month, int day) {
		report.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month is given 1-based and converted for the picker, which counts months from 0.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the date listener before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportDetailOpensFilteredListOrGraph() throws Exception {
		GenerateReport report = report();
		Spinner activities = (Spinner) report.findViewById(R.id.activityspinner);
		assertEquals(3, activities.getCount());
		assertEquals("Run", activities.getItemAtPosition(2));
		// Position 2 is Run; from 2025-01-01 only the runs of 2025-01-05 and 2026-03-01 match.
		activities.setSelection(2);
		date(report, R.id.startDate, 2025, 1, 1);
		report.findViewById(R.id.buttona).performClick();
		HistoryList detail = next(report, HistoryList.class);
		assertEquals("Detail Report", detail.getTitle());
		assertEquals(2, detail.listView.getAdapter().getCount());

		report.findViewById(R.id.chkGraph).performClick();
		assertEquals(View.VISIBLE, report.findViewById(R.id.fieldSpinner).getVisibility());
		report.findViewById(R.id.buttona).performClick();
		// each workout at its own date
		assertEquals(Arrays.asList("2025-01-05", "2026-03-01"), dates(next(report, HistoryGraphs.class).graph));
	}

	static List<String> dates(GraphView graph) {
		List<String> dates = new ArrayList<String>();
		// X values are times in milliseconds, formatted in the default time zone.
		Iterator<DataPoint> points = ((Series<DataPoint>) graph.getSeries().get(0)).getValues(-Double.MAX_VALUE, Double.MAX_VALUE);
		while(points.hasNext()) {
			dates.add(new SimpleDateFormat("yyyy-MM-dd").format(new Date((long) points.next().getX())));
		}
		return dates;
	}

	static List<String> rows(HistoryGraphs totals) {
		List<String> rows = new ArrayList<String>();
		for(int i = 0; i < totals.listView.getCount(); i++) {
			// The Ave Speed part is cut so that rows compare without it.
			rows.add(((String) totals.listView.getItemAtPosition(i)).replaceAll(" Ave Speed= .* Time", " Time"));
		}
		return rows;
	}

	@Test
	public void periodTotalsAsListWithLongClick() throws Exception {
		GenerateReport report = report();
		date(report, R.id.startDate, 2025, 1, 1);
		date(report, R.id.endDate, 2026, 12, 31);
		report.findViewById(R.id.buttonb).performClick();
		// Distances show one decimal: 0.25 becomes 0.3 and 2.05 becomes 2.1.
		assertEquals(Arrays.asList("2025-01-05 Totals:  Steps= 3000 Cadence= 150 Distance= 1.5 Time= 20:00 Calories= 200",
			"2025-01-20 Totals:  Steps= 500 Cadence= 100 Distance= 0.3 Time= 05:00 Calories= 100",
			"2025-02-03 Totals:  Steps= 700 Cadence= 116 Distance= 0.3 Time= 06:00 Calories= 100",
			"2026-03-01 Totals:  Steps= 100 Cadence= 100 Distance= 0.1 Time= 01:00 Calories= 100"),
			rows(next(report, HistoryGraphs.class)));
		report.findViewById(R.id.buttond).performClick();
		assertEquals(Arrays.asList("2025 Totals:  Steps= 4200 Cadence= 135 Distance= 2.1 Time= 31:00 Calories= 400",
			"2026 Totals:  Steps= 100 Cadence= 100 Distance= 0.1 Time= 01:00 Calories= 100"),
			rows(next(report, HistoryGraphs.class)));
		report.findViewById(R.id.buttonc).performClick();
		HistoryGraphs monthly = next(report, HistoryGraphs.class);
		// The months are 2025-01, 2025-02 and 2026-03; a long click on row 1 opens February 2025,
		// from its first to its last day.
		assertEquals(3, monthly.listView.getCount());
		monthly.listView.getOnItemLongClickListener().onItemLongClick(monthly.listView, null, 1, 1);
		Intent period = shadowOf(monthly).getNextStartedActivity();
		assertEquals("2025-02-01 2025-02-28", period.getStringExtra("STARTDATE") + " " + period.getStringExtra("ENDDATE"));
	}

	@Test
	public void totalsKeepTheChosenActivityAndDates() throws Exception {
		GenerateReport report = report();
		date(report, R.id.startDate, 2025, 1, 10);
		date(report, R.id.endDate, 2025, 12, 31);
		// the chosen dates stay when the screen is made again, as on a rotation
		report = Robolectric.buildActivity(GenerateReport.class).setup().get();
		// The start date of 2025-01-10 excludes both workouts of 2025-01-05.
		assertEquals("2025-01-10 2025-12-31", text(report.startDateBtn) + " " + text(report.endDateBtn));
		((Spinner) report.findViewById(R.id.activityspinner)).setSelection(1);
		report.findViewById(R.id.buttonc).performClick();
		// Only the walks of 2025-01-20 and 2025-02-03 remain, each in its own month.
		assertEquals(Arrays.asList("2025-01 Totals:  Steps= 500 Cadence= 100 Distance= 0.3 Time= 05:00 Calories= 100",
			"2025-02 Totals:  Steps= 700 Cadence= 116 Distance= 0.3 Time= 06:00 Calories= 100"),
			rows(next(report, HistoryGraphs.class)));
	}

	@Test
	public void totalsAsGraphOfChosenField() throws Exception {
		GenerateReport report = report();
		date(report, R.id.startDate, 2025, 1, 1);
		date(report, R.id.endDate, 2026, 12, 31);
		report.findViewById(R.id.chkGraph).performClick();
		((Spinner) report.findViewById(R.id.fieldSpinner)).setSelection(1);
		report.findViewById(R.id.buttond).performClick();
		HistoryGraphs graph = next(report, HistoryGraphs.class);
		assertEquals("Average Distance per Year", graph.graph.getTitle());
		List<Double> values = new ArrayList<Double>();
		Iterator<DataPoint> points = ((Series<DataPoint>) graph.graph.getSeries().get(0)).getValues(0, Double.MAX_VALUE);
		while(points.hasNext()) {
			values.add(points.next().getY());
		}
		// The points match the per-year distance sums of HISTORY: 0.5 + 1.0 + 0.25 + 0.3 = 2.05
		// for 2025, and 0.05 for 2026.
		assertEquals(Arrays.asList(2.05, 0.05), values);
		// the latest period is in view, and so is a lone one
		assertEquals(graph.graph.getSeries().get(0).getHighestValueX(), graph.graph.getViewport().getMaxX(false), 0);
		date(report, R.id.startDate, 2026, 1, 1);
		report.findViewById(R.id.buttonc).performClick();
		graph = next(report, HistoryGraphs.class);
		double x = graph.graph.getSeries().get(0).getHighestValueX();
		assertTrue(graph.graph.getViewport().getMinX(false) <= x && x <= graph.graph.getViewport().getMaxX(false));
	}

	@Test
	public void heartRateGraphByMinutesOrDistance() throws Exception {
		// Three readings 30 s apart; the fifth column is distance, ending at 0.3.
		write("hrmlog1.csv", "2025-01-05 10:00:00.000,100,100,100,0.1,0\n2025-01-05 10:00:30.000,120,110,120,0.2,30000\n"
			+ "2025-01-05 10:01:00.000,140,120,140,0.3,30000\n");
		Intent intent = new Intent(app, HRMGraph.class).putExtra("FILE", "hrmlog1.csv").putExtra("DISTANCE", "0.00");
		GraphView byTime = Robolectric.buildActivity(HRMGraph.class, intent).setup().get().graph;
		assertEquals("Minutes", byTime.getGridLabelRenderer().getHorizontalAxisTitle());
		// A DISTANCE of "0.00" plots by time: the last reading is at 1 minute.
		assertEquals(1.0, byTime.getSeries().get(0).getHighestValueX(), 1e-9);
		assertEquals(150.0, byTime.getViewport().getMaxY(false), 0);
		// Readings from 100 to 140 give a Y range of 90 to 150.
		assertEquals(90.0, byTime.getViewport().getMinY(false), 0);
		intent.putExtra("DISTANCE", "0.30");
		GraphView byDistance = Robolectric.buildActivity(HRMGraph.class, intent).setup().get().graph;
		assertEquals("Distance", byDistance.getGridLabelRenderer().getHorizontalAxisTitle());
		assertEquals(0.3, byDistance.getSeries().get(0).getHighestValueX(), 1e-9);
	}

	@Test
	public void splitsListed() throws Exception {
		String split = "Date|Wed Dec 16 10:00:00 UTC 2026|Distance|00.25|Time|03:00|Ave|12:00|Steps|300|Cadence|100|Steptime1|600|Steptime2|600|AveHR|0\n";
		write("split_file1.txt", split + split.replace("00.25", "00.50"));
		Intent intent = new Intent(app, SplitList.class).putExtra("FILE", "split_file1.txt");
		SplitList splits = Robolectric.buildActivity(SplitList.class, intent).setup().get();
		// The screen takes its title from the first split's Date field.
		assertEquals("Wed Dec 16 10:00:00 UTC 2026", splits.getTitle());
		assertEquals("Steps", ((Map<?, ?>) splits.listViewTitle.getItemAtPosition(0)).get("steps"));
		assertEquals(2, splits.listView.getCount());
		assertEquals("00.50", ((Map<?, ?>) splits.listView.getItemAtPosition(1)).get("distance"));
		// a workout without splits leaves its file empty
		write("split_file2.txt", "");
		intent.putExtra("FILE", "split_file2.txt");
		// An empty split file gives an empty list.
		assertEquals(0, Robolectric.buildActivity(SplitList.class, intent).setup().get().listView.getCount());
	}

	@Test
	public void helpTopicsOpenTheirText() {
		startApp();
		pick("Help");
		HelpList help = next(pedometer, HelpList.class);
		// The help list has 13 topics, and item 1 opens the Settings text.
		assertEquals(13, help.listView.getCount());
		shadowOf(help.listView).performItemClick(1);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Settings", dialog.getTitle());
		assertTrue(dialog.getMessage().toString().contains("Autopause will stop the timer"));
	}
}
