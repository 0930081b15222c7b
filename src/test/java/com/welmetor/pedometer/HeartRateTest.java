/*
 * Drives the heart rate path end to end with a simulated Bluetooth LE strap. connectStrap turns on
 * HRM use, scans, picks the strap, connects through the service and offers a heart rate service
 * for discovery. readings then feeds measurements straight to the GATT callback the service
 * registered. The tests check the shown rate and average, the zone times, the alarm tone, the HRM
 * log and the values each saved workout line carries.
 */
package com.welmetor.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.Sensor;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class HeartRateTest extends AppTestBase {
	BluetoothGatt gatt;
	BluetoothGattCharacteristic measurement;

	// Scan for HRM, pick the strap, Connect: the strap's services are discovered
	BluetoothGattDescriptor connectStrap() {
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Scan for HRM only runs with an enabled adapter.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(strap).setName("TICR");
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(strap, null, -50, 0));
		startApp();
		// Item 4 is "Use HRM"; without it, Connect does nothing.
		pick("Settings", 4);
		pick("Scan for HRM", 0);
		assertEquals("Connect TICR", text(Pedometer.mButtonConnect));

		click(R.id.buttonConnect);
		// The click only queues a command; deliver hands it to the service, which sets
		// mBluetoothGatt.
		deliver();
		gatt = Pedometer.mBluetoothGatt;
		BluetoothGattService hrService = new BluetoothGattService(Pedometer.HEART_RATE_SERVICE_UUID, 0);
		measurement = new BluetoothGattCharacteristic(Pedometer.HEART_RATE_MEASUREMENT_CHAR_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(Pedometer.CLIENT_CHARACTERISTIC_CONFIG_UUID, 0);
		measurement.addDescriptor(config);
		hrService.addCharacteristic(measurement);
		shadowOf(gatt).addDiscoverableService(hrService);
		// The connected state leads to the service discovery and notification write that the first
		// test checks.
		shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return config;
	}

	void readings(int... rates) throws Exception {
		for(int hr : rates) {
			// The 20 ms between readings gives each zone a measurable time.
			Thread.sleep(20);
			// A flags byte of 0 is followed by the rate in a single byte.
			measurement.setValue(new byte[] {0, (byte) hr});
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		}
	}

	@Test
	public void strapReadingsShowCountZonesLogAndAlarm() throws Exception {
		BluetoothGattDescriptor config = connectStrap();
		assertEquals("HRM connected", text(Pedometer.textViewHR));
		assertTrue(ForegroundService.hrmConnected);
		assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		pick("Max HR Zone Alarms", 2);

		click(R.id.buttonStart);
		// the first reading sets the time base; zones from 180: 90, 117, 135, 153, 165
		readings(100, 100, 120, 140);
		assertEquals("HR 140 Ave 115", text(Pedometer.textViewHR));
		assertTrue(Pedometer.zone1t >= 20 && Pedometer.zone2t >= 20 && Pedometer.zone3t >= 20);
		assertEquals(0, Pedometer.zone0t + Pedometer.zone4t + Pedometer.zone5t);
		// Zone 2 is the chosen maximum, and only the 140 reading lies above zone 2's range, so one
		// tone plays.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		String log = Pedometer.hrm_file_name;
		assertTrue(log, log.matches("hrmlog\\d+\\.csv"));
		// The log has one line per reading.
		assertEquals(4, read(log).split("\n").length);

		click(R.id.buttonStart);
		assertTrue(read("workout_data.txt").contains("|avehr|115|maxhr|140|zone0|00:00|"));
		assertTrue(read("workout_data.txt").trim().endsWith("|hrmfile|" + log));
	}

	@Test
	public void secondWorkoutSplitsAndSavesItsOwnValues() throws Exception {
		Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
		connectStrap();
		splitEvery50Steps();

		click(R.id.buttonStart);
		readings(170, 177);
		// 60 steps with a split every 50 give exactly one split per workout.
		walk(accel, 60, 1000000000L);
		click(R.id.buttonStart);

		click(R.id.buttonStart);
		readings(124, 128);
		// These timestamps start after the first walk, which ended near 31 s.
		walk(accel, 60, 40000000000L);
		String split = read(ForegroundService.split_file_name);
		// The split's AveHR of 126 comes only from this workout's 124 and 128, so nothing carried
		// over from the first workout.
		assertTrue(split, split.contains("|Distance|00.25|") && split.contains("|AveHR|126\n"));
		click(R.id.buttonStart);
		String[] saved = read("workout_data.txt").split("\n");
		// The second saved line has an average of 126 and a maximum of 128, not the first
		// workout's 177.
		assertTrue(saved[1], saved[1].contains("|avehr|126|maxhr|128|"));
	}
}
