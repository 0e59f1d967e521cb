/*
 * Scans for BLE beacons, averages each beacon group's signal strength per second, and marks a step
 * done in Steps when a step beacon comes close enough, then opens that step's reward screen. When
 * the POS beacon is close, at least one step is done and the waiting dialog from gotocassa is
 * showing, it connects over GATT, enables indications, writes the ids of the completed steps, and
 * adds the reply to the list as a coupon. Tapping a coupon shows it as a QR code. The fields pd,
 * gatt, focus and connecting are shared by the UI thread, the scan callback and the GATT
 * callbacks.
 */
package com.calmelix.beacons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.calmelix.beacons.qr.QRCodeEncoder;
import com.alnolix.beacons.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

public class MainActivity extends Activity {

	/**
	 * Created by gotocassa; connect goes ahead only while this dialog is showing, and it is
	 * dismissed once a coupon arrives.
	 */
	ProgressDialog pd;
	/**
	 * Set on the worker thread in connect; closed on cancel, on a failed connection or after a
	 * coupon is received.
	 */
	BluetoothGatt gatt;

	/**
	 * Each beacon group has its own averager, so samples from different groups never mix.
	 */
	private Media first = new Media();
	private Media second = new Media();
	private Media cassa = new Media();

	/**
	 * The adapter shows name through toString, and coupon is the text encoded into the QR code.
	 */
	public static class Item {

		public Item(String n, String c) {
			name = n;
			coupon = c;
		}

		String name, coupon;

		@Override
		public String toString() {
			return name;
		}
	}

	private ArrayAdapter<Item> couponsAdapter;

	private View cassaButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ListView lv = findViewById(R.id.coupons_list);
		lv.setEmptyView(findViewById(R.id.coupons_list_empty));
		this.couponsAdapter = new ArrayAdapter<Item>(this,
				R.layout.view_coupon_item, R.id.coupon_item_text,
				new ArrayList<Item>());
		lv.setAdapter(couponsAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Item item = couponsAdapter.getItem(position);

				WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
				Display display = manager.getDefaultDisplay();

				Point point = new Point();
				display.getSize(point);
				int width = point.x;
				int height = point.y;
				// The QR side is 3/4 of the smaller screen side: a 1080x1920 screen gives 1080 * 3
				// / 4 = 810 px.
				int smallerDimension = width < height ? width : height;
				smallerDimension = smallerDimension * 3 / 4;

				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(item.coupon,
						null, "TEXT_TYPE", BarcodeFormat.QR_CODE
								.toString(), smallerDimension);
				try {
					Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();

					ImageView image = new ImageView(MainActivity.this);
					image.setImageBitmap(bitmap);
					new AlertDialog.Builder(MainActivity.this).setView(image)
							.setTitle(item.name).show();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		cassaButton = findViewById(R.id.cassa);

		// The tasks tab is shown at startup.
		showTasks(null);

		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 123 is matched again in onActivityResult.
			startActivityForResult(enableIntent, 123);
		}

		// The scan starts even while the enable request is still pending; if the adapter is off it
		// fails, and onActivityResult starts it again once the user enables Bluetooth.
		BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scan restarts only for the enable request, and only if the user accepted it.
		if (requestCode == 123 && resultCode == RESULT_OK)
			BluetoothAdapter.getDefaultAdapter().startLeScan(mLeScanCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();

		((CheckBox) findViewById(R.id.first_cb)).setChecked(Steps
				.isFirstDone(this));
		((CheckBox) findViewById(R.id.second_cb)).setChecked(Steps
				.isSecondDone(this));

		// The POS button is enabled once at least one step is done; emptyBasket applies the same
		// rule.
		cassaButton.setEnabled(Steps.isFirstDone(this)
				|| Steps.isSecondDone(this));

		// focus lets the scan callback open reward screens only while this activity is in the
		// foreground.
		focus = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		focus = false;
	}

	boolean focus;

	/**
	 * Holds the values parsed from one matching advertisement; equals ignores the UUID and the
	 * rssi.
	 */
	class IBeacon {

		String uuid;
		int major, minor, rssi;

		/**
		 * Default constructor to initialize all fields with the required
		 * information.
		 * 
		 * @param uuid
		 *            The iBeacon UUID
		 * @param major
		 *            The iBeacon major version
		 * @param minor
		 *            The iBeacon minor version
		 * @param rssi
		 *            The iBeacon RSSI value
		 */
		public IBeacon(String uuid, int major, int minor, int rssi) {
			this.uuid = uuid;
			this.major = major;
			this.minor = minor;
			this.rssi = rssi;
		}

		/**
		 * Update the RSSI value for this iBeacon.
		 * 
		 * @param rssi
		 *            The new RSSI value
		 */
		public void updateRssi(int rssi) {
			this.rssi = rssi;
		}

		/**
		 * When comparing two iBeacon objects, use the major and minor to
		 * test for equality. We don't care if the rssi is the same or not.
		 */
		@Override
		public boolean equals(Object ibeacon) {
			boolean isEqual = false;

			if (ibeacon instanceof IBeacon) {
				if (((IBeacon) ibeacon).major == this.major
						&& ((IBeacon) ibeacon).minor == this.minor) {
					isEqual = true;
				}
			}

			return isEqual;
		}
	}

	/**
	 * Compared with the 32 hex characters taken from the scan record to recognise step beacons.
	 */
	static final String BLUE_UP = "ACFD065EC3C011E39BBE1A514932AC01";

	/**
	 * Set when a GATT connection starts and cleared on cancel, on failure or after a coupon, so
	 * the scan callback never starts a second connection meanwhile.
	 */
	private boolean connecting;

	/**
	 * Only shows the waiting dialog; the connection itself starts from the scan callback once the
	 * POS beacon is close enough. If no connection was started, gatt is null on cancel and the
	 * exception is caught.
	 */
	public void gotocassa(View v) {
		pd = new ProgressDialog(this);
		pd.setTitle("Attendere prego...");
		pd.setMessage("Avvicinarsi al pos per completare l'operazione.");
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);

		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					connecting=false;
					gatt.disconnect();
					gatt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		pd.show();

	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Bytes 9 to 24 of the scan record (16 bytes) become a 32-character upper-case hex
			// string.
			String UUIDHex = convertBytesToHex(Arrays.copyOfRange(scanRecord, 9,
					25));
			if (UUIDHex.equals(BLUE_UP)) {
				// Unlike minor, neither byte is masked, so a byte of 0x80 or more sign-extends;
				// for example bytes 0x00 and 0x80 give -128. The major values matched below are
				// negative for this reason.
				final int major = scanRecord[25] << 8 | scanRecord[26] << 0;
				// Masking keeps this in 0..65535; for example bytes 0x01 and 0x02 give 258.
				final int minor = (scanRecord[27] & 0xff) << 8
						| (scanRecord[28] & 0xff) << 0;

				final IBeacon beacon = new IBeacon(UUIDHex, major, minor, rssi);

				if ((beacon.major == -24 && beacon.minor == 1000)
						|| (beacon.major == -72 && beacon.minor == 3000)) {
					// QUA VIENE RILEVATO IL PRIMO CHICLET
					int segundo = Calendar.getInstance().get(Calendar.SECOND);
					// Returns -2000 except for the first sample of a new second, when it returns
					// the previous second's average, so the threshold check below passes at most
					// once per second.
					int media = first.add(segundo, rssi);
					if (media != -2000) {
						Log.e("beacondebug",
								"(" + beacon.major + " / " + beacon.minor
										+ ") rssi: " + media);
					}

					// media>-80 vuol dire: se il segnale è più forte di -80
					if (media > -80 && !Steps.isFirstDone(MainActivity.this)
							&& focus) {
						// The step is stored before the screen opens, and the isFirstDone check
						// stops later scans from opening it again.
						Steps.setFirstDone(MainActivity.this);
						startActivity(new Intent(MainActivity.this,
								First.class));
					}
				}

				// The second step group follows the same per-second averaging and threshold rules
				// as the first.
				if ((beacon.major == -48 && beacon.minor == 2000)|| (beacon.major == -96 && beacon.minor == 4000)) {
					int segundo = Calendar.getInstance().get(Calendar.SECOND);
					int media = second.add(segundo, rssi);
					if (media != -2000) {
						Log.e("beacondebug",
								"(" + beacon.major + " / " + beacon.minor
										+ ") rssi: " + media);
					}

					// media>-80 vuol dire: se il segnale è più forte di -80
					if (media > -80 && !Steps.isSecondDone(MainActivity.this)
							&& focus) {
						Steps.setSecondDone(MainActivity.this);
						startActivity(new Intent(MainActivity.this,
								Second.class));
					}
				}

			} else if ("0965B8B3C74D5971C19615941409424C".equals(UUIDHex)) {
				// The POS beacon has its own averager, so its readings never mix with the step
				// beacons.
				int rssifinal = cassa.add(
						Calendar.getInstance().get(Calendar.SECOND), rssi);
				if (rssifinal != -2000) {
					Log.e("beacondebug", "CASSA rssi: " + rssifinal);
				}

				// connect also requires the dialog to be showing, so being near the POS starts
				// nothing until the user has tapped the POS button.
				if (!connecting && rssifinal > -80
						&& (Steps.isFirstDone(MainActivity.this)
								|| Steps.isSecondDone(MainActivity.this))) {
					connect(device);
				}
			} else {
				Log.e("beacondebug", "ignorato: " + UUIDHex + " RSSI: " + rssi);
			}

		}
	};

	private void connect(final BluetoothDevice btd) {

		// Returns without setting connecting, so later scans can try again once the dialog is
		// shown.
		if (pd == null || !pd.isShowing())
			return;

		connecting = true;

		// The beep and the dialog text are posted to the UI thread instead of running on the scan
		// callback's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MediaPlayer beep = MediaPlayer.create(MainActivity.this, R.raw.beepnew);
				beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				beep.start();
				pd.setMessage("Comunicazione con il POS in corso... Si prega di non allontanare il dispositivo.");
			}
		});

		// connectGatt runs on its own thread with autoConnect false, and the callbacks below
		// continue the exchange step by step.
		new Thread() {
			public void run() {

				gatt = btd.connectGatt(MainActivity.this, false,
						new BluetoothGattCallback() {

							@Override
							public void onServicesDiscovered(BluetoothGatt gatt,
									int status) {
								super.onServicesDiscovered(gatt, status);

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								BluetoothGattCharacteristic characteristic = gatt
										.getService(
												UUID.fromString("941596c1-7159-4dc7-b3b8-6509d75f122f"))
										.getCharacteristic(
												UUID.fromString("54ff7b49-e0f4-4539-ac30-6daeabeb6205"));

								gatt.setCharacteristicNotification(
										characteristic, true);

								// 0x2902 is the standard Client Characteristic Configuration
								// descriptor. Writing ENABLE_INDICATION_VALUE asks the POS to send
								// indications, while setCharacteristicNotification only turns on
								// local delivery.
								BluetoothGattDescriptor desc = characteristic
										.getDescriptor(UUID
												.fromString("00002902-0000-1000-8000-00805f9b34fb"));
								desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
								gatt.writeDescriptor(desc);
							};

							@Override
							public void onDescriptorWrite(BluetoothGatt gatt,
									BluetoothGattDescriptor descriptor,
									int status) {

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// The payload is "#id1", "#id2" or "#id1#id2", or empty if both
								// steps were reset meanwhile; getBytes uses the platform default
								// charset.
								String toBeSent = "";
								if (Steps.isFirstDone(MainActivity.this))
									toBeSent += "#id1";
								if (Steps.isSecondDone(MainActivity.this))
									toBeSent += "#id2";
								BluetoothGattCharacteristic characteristic = gatt
										.getService(
												UUID.fromString("941596c1-7159-4dc7-b3b8-6509d75f122f"))
										.getCharacteristic(
												UUID.fromString("54ff7b49-e0f4-4539-ac30-6daeabeb6205"));
								characteristic.setValue(toBeSent.getBytes());
								gatt.writeCharacteristic(characteristic);
							};

							@Override
							public void onConnectionStateChange(
									BluetoothGatt gatt, int status, int newState) {
								super.onConnectionStateChange(gatt, status,
										newState);

								// Service discovery starts only after a successful connect, which
								// in turn leads to onServicesDiscovered. A failed or dropped
								// connection is closed, so a later POS beacon can connect again.
								if (status == BluetoothGatt.GATT_SUCCESS
										&& newState == BluetoothProfile.STATE_CONNECTED)
									gatt.discoverServices();
								else {
									connecting = false;
									gatt.close();
								}

							};

							@Override
							public void onCharacteristicChanged(
									BluetoothGatt gatt,
									final BluetoothGattCharacteristic characteristic) {
								super.onCharacteristicChanged(gatt,
										characteristic);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The indicated value, read as a string from offset 0,
										// becomes the coupon text and the "Coupon ..." label.
										String coupon = characteristic
												.getStringValue(0);
										Item i = new Item("Coupon " + coupon,
												coupon);
										couponsAdapter.add(i);
										couponsAdapter.notifyDataSetChanged();
										showCoupons(null);
										
										// Clearing connecting and closing the connection lets a
										// later POS approach connect again while a new dialog is
										// showing.
										connecting=false;

										try {
											pd.dismiss();
										} catch (Exception e) {
											e.printStackTrace();
										}

										MainActivity.this.gatt.disconnect();
										MainActivity.this.gatt.close();
									}
								});

							};
						});
				gatt.connect();
			}
		}.start();
	}

	static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two hex digits, high nibble first; the 0xFF mask turns byte -1 into 255,
	 * giving "FF" and no negative index.
	 */
	private static String convertBytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the scan that onCreate or onActivityResult started.
		BluetoothAdapter.getDefaultAdapter().stopLeScan(mLeScanCallback);
	}

	public void showTasks(View v) {
		findViewById(R.id.tasks_list).setVisibility(View.VISIBLE);
		findViewById(R.id.basket_button).setBackgroundResource(
				R.drawable.bg_tab_sel);
		findViewById(R.id.coupons_list_cont).setVisibility(View.GONE);
		findViewById(R.id.coupons_button).setBackgroundResource(
				R.drawable.bg_tab_unsel);
	}

	public void showCoupons(View v) {
		findViewById(R.id.coupons_list_cont).setVisibility(View.VISIBLE);
		findViewById(R.id.coupons_button).setBackgroundResource(
				R.drawable.bg_tab_sel);
		findViewById(R.id.basket_button).setBackgroundResource(
				R.drawable.bg_tab_unsel);
		findViewById(R.id.tasks_list).setVisibility(View.GONE);
	}

	/**
	 * Both steps are cleared, so the checkboxes become unchecked and the POS button becomes
	 * disabled.
	 */
	public void emptyBasket(View v) {
		Steps.resetFirst(this);
		Steps.resetSecond(this);

		((CheckBox) findViewById(R.id.first_cb)).setChecked(Steps
				.isFirstDone(this));
		((CheckBox) findViewById(R.id.second_cb)).setChecked(Steps
				.isSecondDone(this));

		cassaButton.setEnabled(Steps.isFirstDone(this)
				|| Steps.isSecondDone(this));

	}

	// Collects the RSSI samples of one second and returns their average
	// when a new second starts.
	private static class Media {
		/**
		 * Samples of the current second, cleared when a new second starts.
		 */
		ArrayList<Integer> valori = new ArrayList<Integer>();

		/**
		 * 0 means no second has started yet; a sample taken at second 0 leaves it at 0, so samples
		 * of seconds 0 and 1 are averaged together.
		 */
		int secondo;

		public int add(int nuovoSecondo, int valore) {
			int res = -2000;

			if (secondo == 0) {
				secondo = nuovoSecondo;
			} else if (secondo != nuovoSecondo) {
				res = getMedia();
				secondo = nuovoSecondo;
				valori.clear();

			}

			valori.add(valore);
			return res;
		}

		/**
		 * Sums the values, subtracts the largest, divides by the count and subtracts 1. Because
		 * max starts at 0, all-negative readings subtract nothing: -70 and -80 give -150 / 2 - 1 =
		 * -76.
		 */
		public int getMedia() {
			int failed = -2000;

			try {
				int res = 0;
				int max = 0;
				for (Integer i : valori) {
					res += i;
					if (i > max)
						max = i;
				}
				res = res - max;
				// An empty list throws ArithmeticException here, which is caught and turned into
				// -2000.
				return (res / valori.size())-1;
			} catch (Exception e) {
			}
			return failed;
		}
	}
}
