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

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

public class HeartRateTest extends AppTestBase {

	@Test
	public void strapReadingsShowCountZonesLogAndAlarm() throws Exception {
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice strap = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(strap).setName("TICR");
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(strap, null, -50, 0));
		startApp();
		pick("Settings", 4);
		pick("Max HR Zone Alarms", 2);
		pick("Scan for HRM", 0);
		assertEquals("Connect TICR", text(Pedometer.mButtonConnect));

		click(R.id.buttonConnect);
		deliver();
		BluetoothGatt gatt = Pedometer.mBluetoothGatt;
		BluetoothGattService hrService = new BluetoothGattService(Pedometer.HEART_RATE_SERVICE_UUID, 0);
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(Pedometer.HEART_RATE_MEASUREMENT_CHAR_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(Pedometer.CLIENT_CHARACTERISTIC_CONFIG_UUID, 0);
		measurement.addDescriptor(config);
		hrService.addCharacteristic(measurement);
		shadowOf(gatt).addDiscoverableService(hrService);
		shadowOf(strap).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals("HRM connected", text(Pedometer.textViewHR));
		assertTrue(ForegroundService.hrmConnected);
		assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

		click(R.id.buttonStart);
		// the first reading names the log and resets the totals, the second sets the time base;
		// zones from 180: 90, 117, 135, 153, 165
		for(int hr : new int[] {100, 100, 120, 140}) {
			Thread.sleep(20);
			measurement.setValue(new byte[] {0, (byte) hr});
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
		}
		assertEquals("HR 140 Ave 120", text(Pedometer.textViewHR));
		assertTrue(Pedometer.zone2t >= 20 && Pedometer.zone3t >= 20);
		assertEquals(0, Pedometer.zone0t + Pedometer.zone1t + Pedometer.zone4t + Pedometer.zone5t);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		String log = Pedometer.hrm_file_name;
		assertTrue(log, log.matches("hrmlog\\d+\\.csv"));
		assertEquals(4, read(log).split("\n").length);

		click(R.id.buttonStart);
		assertTrue(read("workout_data.txt").contains("|avehr|120|maxhr|140|zone0|00:00|"));
		assertTrue(read("workout_data.txt").trim().endsWith("|hrmfile|" + log));
	}
}
