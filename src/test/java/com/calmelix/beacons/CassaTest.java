/*
 * Plays the POS through Robolectric's Bluetooth shadows. A GATT service with one writable,
 * indicating characteristic becomes discoverable when the app connects to DEVICE. The tests then
 * feed POS records and check what the app writes, how it handles the POS's reply and when it
 * closes the connection. The app writes from its own thread, so written polls rather than
 * asserting at once.
 */
package com.calmelix.beacons;

import static com.calmelix.beacons.ScanRecords.POS;
import static com.calmelix.beacons.ScanRecords.feed;
import static com.calmelix.beacons.ScanRecords.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alnolix.beacons.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.UUID;

/** The POS is played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class CassaTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh characteristic, and
	 * posAnswers adds exactly one descriptor to it.
	 */
	BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
			UUID.fromString("54ff7b49-e0f4-4539-ac30-6daeabeb6205"),
			BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_INDICATE,
			BluetoothGattCharacteristic.PERMISSION_WRITE);

	@Before
	public void posAnswers() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The standard Client Characteristic Configuration descriptor, which a client writes to
		// turn on indications.
		characteristic.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("941596c1-7159-4dc7-b3b8-6509d75f122f"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		// Runs when the app connects to DEVICE, the same address feed uses, and exposes the
		// service on that connection.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ScanRecords.DEVICE))
				.setGattConnectionInterceptor(
				gatt -> shadowOf(gatt).addDiscoverableService(service));
	}

	static MainActivity atCassa() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.cassa).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	/** Waits, bounded, for what the app's connection thread writes to the POS. */
	static BluetoothGatt written(BluetoothDevice device, String expected) throws Exception {
		// Up to 100 polls, 100 ms apart, check the first connection's latest write against
		// expected, decoded with the default charset.
		for (int i = 0; i < 100; i++) {
			if (!shadowOf(device).getBluetoothGatts().isEmpty()) {
				BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
				byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
				if (bytes != null && expected.equals(new String(bytes)))
					return gatt;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing written: " + expected);
	}

	@Test
	public void posBeaconSendsStepsAndAddsTheCoupon() throws Exception {
		MainActivity main = atCassa();
		// With step one done the POS receives #id1; the last test shows that with step two done it
		// receives #id2.
		Steps.setFirstDone(main);
		Dialog waiting = ShadowDialog.getLatestDialog();
		BluetoothGatt gatt = written(feed(record(POS, 0x0102, 0x0304), -60, true), "#id1");

		characteristic.setValue("ABC123");
		// An indication carrying ABC123 must become the coupon "Coupon ABC123", show the coupon
		// list, dismiss the waiting dialog and close the connection.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);

		ListView list = (ListView) main.findViewById(R.id.coupons_list);
		assertEquals(1, list.getAdapter().getCount());
		MainActivity.Item item = (MainActivity.Item) list.getAdapter().getItem(0);
		assertEquals("Coupon ABC123", item.name);
		assertEquals("ABC123", item.coupon);
		assertEquals(View.VISIBLE, main.findViewById(R.id.coupons_list_cont).getVisibility());
		assertFalse(waiting.isShowing());
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void posBeaconNeedsAStepAndTheDialog() throws Exception {
		MainActivity main = atCassa();
		BluetoothDevice device = feed(record(POS, 0x0102, 0x0304), -60, true);
		ShadowDialog.getLatestDialog().dismiss();
		Steps.setFirstDone(main);
		// A step is now done but the dialog is gone, and no connection appears within half a
		// second. So the POS connection needs both a done step and the open dialog.
		feed(record(POS, 0x0102, 0x0304), -60, true);
		Thread.sleep(500);
		assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
	}

	@Test
	public void droppedConnectionClosesAndTheNextBeaconConnectsAgain() throws Exception {
		Steps.setFirstDone(atCassa());
		BluetoothDevice device = feed(record(POS, 0x0102, 0x0304), -60, true);
		BluetoothGatt gatt = written(device, "#id1");

		// A disconnect with status 133 must close the connection, and the next POS record must
		// open a second one, polled for up to five seconds.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133,
				BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(shadowOf(gatt).isClosed());
		feed(record(POS, 0x0102, 0x0304), -60, true);
		for (int i = 0; i < 50 && shadowOf(device).getBluetoothGatts().size() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, shadowOf(device).getBluetoothGatts().size());
	}

	@Test
	public void cancellingTheDialogClosesTheConnection() throws Exception {
		Steps.setSecondDone(atCassa());
		BluetoothGatt gatt = written(feed(record(POS, 0x0102, 0x0304), -60, true), "#id2");

		ShadowDialog.getLatestDialog().cancel();
		// Dialog cancellation reaches its listener through the main looper, so the looper is idled
		// before the close is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(gatt).isClosed());
	}
}
