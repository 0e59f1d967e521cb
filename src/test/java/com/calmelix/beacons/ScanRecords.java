package com.calmelix.beacons;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Calendar;

/** iBeacon scan records fed to the LE scan callback that MainActivity registered. */
class ScanRecords {

	static final String POS = "0965B8B3C74D5971C19615941409424C";
	static final String DEVICE = "AA:BB:CC:DD:EE:FF";

	static byte[] record(String uuidHex, int major, int minor) {
		byte[] r = new byte[30];
		for (int i = 0; i < 16; i++)
			r[9 + i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);
		r[25] = (byte) (major >> 8);
		r[26] = (byte) major;
		r[27] = (byte) (minor >> 8);
		r[28] = (byte) minor;
		return r;
	}

	static void waitForNextSecond() throws InterruptedException {
		int now = Calendar.getInstance().get(Calendar.SECOND);
		while (Calendar.getInstance().get(Calendar.SECOND) == now)
			Thread.sleep(20);
	}

	/** Feeds the record once, or again after the second changes so that Media gives an average. */
	static BluetoothDevice feed(byte[] record, int rssi, boolean acrossSecond)
			throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(DEVICE);
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
		waitForNextSecond();
		// Media takes second 0 for "no sample yet".
		if (Calendar.getInstance().get(Calendar.SECOND) == 0)
			waitForNextSecond();
		callback.onLeScan(device, rssi, record);
		if (acrossSecond) {
			waitForNextSecond();
			callback.onLeScan(device, rssi, record);
		}
		return device;
	}
}
