/*
 * Checks MainActivity under Robolectric. The launcher entry must open it with the right tab and
 * step state. Its LE scan must follow Bluetooth being enabled and the activity's lifetime. The
 * tabs and the last task must switch views and reset Steps, and a tapped coupon must show a QR
 * code that decodes back to its code. Finally, every field of R must resolve back to its own type
 * and name.
 */
package com.calmelix.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnolix.beacons.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Resource id the view's background was created from; it tells selected tabs from unselected
	 * ones.
	 */
	static int backgroundOf(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void launcherStartsMainScreenAndScan() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Step state set on the application before launch must show in first_cb and enable cassa.
		Steps.setFirstDone(RuntimeEnvironment.getApplication());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.alnolix.beacons");
		// The activity class is taken from the launch intent's component, so the cast below fails
		// unless the launcher entry names MainActivity.
		ActivityController<? extends android.app.Activity> controller = Robolectric
				.buildActivity(Class.forName(launch.getComponent().getClassName())
						.asSubclass(android.app.Activity.class), launch).setup();
		MainActivity activity = (MainActivity) controller.get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.tasks_list).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.coupons_list_cont).getVisibility());
		assertTrue(((CheckBox) activity.findViewById(R.id.first_cb)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.second_cb)).isChecked());
		assertTrue(activity.findViewById(R.id.cassa).isEnabled());
		// With the adapter off, MainActivity asks for Bluetooth to be enabled and still registers
		// exactly one scan callback.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

		// An adapter that is off refuses the scan; once the user enables it the scan must start.
		adapter.stopLeScan(shadowOf(adapter).getSingleLeScanCallback());
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

		// Tearing the activity down must unregister the scan callback.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void tabsSwitchAndEmptyBasketClearsSteps() {
		Steps.setFirstDone(RuntimeEnvironment.getApplication());
		Steps.setSecondDone(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View basket = activity.findViewById(R.id.basket_button);
		View coupons = activity.findViewById(R.id.coupons_button);

		coupons.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.coupons_list_cont).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tasks_list).getVisibility());
		// The coupons_list_empty view is attached to the list, so ListView shows it whenever the
		// adapter holds no items.
		assertEquals(activity.findViewById(R.id.coupons_list_empty),
				((ListView) activity.findViewById(R.id.coupons_list)).getEmptyView());
		assertEquals(R.drawable.bg_tab_sel, backgroundOf(coupons));
		assertEquals(R.drawable.bg_tab_unsel, backgroundOf(basket));

		basket.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tasks_list).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.coupons_list_cont).getVisibility());
		assertEquals(R.drawable.bg_tab_sel, backgroundOf(basket));
		assertEquals(R.drawable.bg_tab_unsel, backgroundOf(coupons));

		ViewGroup tasks = (ViewGroup) activity.findViewById(R.id.tasks_list);
		// The last row of tasks_list clears both steps, unchecks both boxes and disables cassa,
		// which the launcher test shows enabled while a step is done.
		tasks.getChildAt(tasks.getChildCount() - 1).performClick();
		assertFalse(Steps.isFirstDone(activity));
		assertFalse(Steps.isSecondDone(activity));
		assertFalse(((CheckBox) activity.findViewById(R.id.first_cb)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.second_cb)).isChecked());
		assertFalse(activity.findViewById(R.id.cassa).isEnabled());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void tappedCouponShowsItsQrCode() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.coupons_list);
		((ArrayAdapter<MainActivity.Item>) list.getAdapter())
				.add(new MainActivity.Item("Coupon SCONTO10", "SCONTO10"));
		// Called directly with a null view to switch to the coupons tab before the item click.
		activity.showCoupons(null);

		shadowOf(list).performItemClick(0);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Coupon SCONTO10", shadowOf(dialog).getTitle().toString());
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView())
				.getDrawable()).getBitmap();
		// The dialog's view is an ImageView holding a square bitmap.
		assertEquals(bitmap.getWidth(), bitmap.getHeight());
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Decoding the pixels with zxing's QR reader must return the coupon field, SCONTO10, not
		// the item name.
		assertEquals("SCONTO10", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
	}

	@Test
	public void everyResourceOfRKeepsItsNumber() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// For each nested class and each of its public fields, the int id must map back through
		// the app's Resources to a type named like the class and an entry named like the field.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				assertEquals(field.getName(), res.getResourceEntryName(id));
			}
		}
	}
}
