/*
 * Drives the step screens under Robolectric. Scan records fed into MainActivity's scan callback
 * must open First or Second and mark that step in Steps. Each step screen is then checked for what
 * it shows and which screen it opens next.
 */
package com.calmelix.beacons;

import static com.calmelix.beacons.MainActivity.BLUE_UP;
import static com.calmelix.beacons.ScanRecords.feed;
import static com.calmelix.beacons.ScanRecords.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alnolix.beacons.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BeaconStepsTest {

	@Before
	public void bluetoothOnAndMediaPlays() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Every media source reports a 500 ms duration and no preparation delay, so Player's
		// VideoView can prepare and be seen playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	static Class<?> startedBy(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so a later call sees only
		// activities started after it; null means nothing was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : shadowOf(next).getIntentClass();
	}

	static int imageOf(Activity activity, int id) {
		// Resource id the ImageView's drawable was created from, so it can be compared with
		// drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void stepOneBeaconOpensFirstOnce() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// A single feed within one second gives no average yet, so nothing starts.
		feed(record(BLUE_UP, 0x00E8, 1000), -60, false);
		assertNull("one second gives no average yet", startedBy(main));
		// The same record at -60, fed again after the second changes, opens First and marks step
		// one.
		feed(record(BLUE_UP, 0x00E8, 1000), -60, true);
		assertEquals(First.class, startedBy(main));
		assertTrue(Steps.isFirstDone(main));

		// Once step one is done, a further BLUE_UP record starts no activity.
		feed(record(BLUE_UP, 0x00B8, 3000), -60, true);
		assertNull("step already done", startedBy(main));
	}

	@Test
	public void weakStepTwoBeaconOpensNothing() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// At -90 the same two-second feed starts nothing, unlike the -60 feeds in the other tests.
		feed(record(BLUE_UP, 0x00D0, 2000), -90, true);
		assertNull(startedBy(main));
		assertFalse(Steps.isSecondDone(main));
	}

	@Test
	public void stepTwoBeaconOpensSecond() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		feed(record(BLUE_UP, 0x00A0, 4000), -60, true);
		assertEquals(Second.class, startedBy(main));
		assertTrue(Steps.isSecondDone(main));
		// Steps are kept apart: marking step two leaves step one not done.
		assertFalse(Steps.isFirstDone(main));
	}

	@Test
	public void firstShowsAWeightedBounty() {
		First first = Robolectric.setupActivity(First.class);
		assertTrue(Arrays.asList(R.drawable.first_0, R.drawable.first_1, R.drawable.first_2)
				.contains(imageOf(first, R.id.first_bounty)));

		int[] weight = First.weight;
		// With only the middle weight non-zero, nextRandom must return 2 every time, so its draws
		// count from 1. The static field is restored in finally even if an assertion fails.
		First.weight = new int[] { 0, 7, 0 };
		try {
			for (int i = 0; i < 20; i++)
				assertEquals(2, First.nextRandom());
		} finally {
			First.weight = weight;
		}
	}

	@Test
	public void secondIgnoresBackAndOpensPlayer() {
		Second second = Robolectric.setupActivity(Second.class);
		second.onBackPressed();
		assertFalse(second.isFinishing());

		// The clicked view is the first child of the layout root inside the content frame;
		// clicking it opens Player and finishes Second.
		ViewGroup content = (ViewGroup) second.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(Player.class, startedBy(second));
		assertTrue(second.isFinishing());
	}

	@Test
	public void playerPlaysSampleThenOpensSecondEnd() {
		Player player = Robolectric.setupActivity(Player.class);
		VideoView video = player.videoHolder;
		assertEquals("android.resource://com.alnolix.beacons/" + R.raw.sample,
				shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());

		// Calling the registered completion listener directly makes Player open SecondEnd and
		// finish.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(SecondEnd.class, startedBy(player));
		assertTrue(player.isFinishing());

		// A back press during playback also opens SecondEnd and finishes Player.
		Player back = Robolectric.setupActivity(Player.class);
		back.onBackPressed();
		assertEquals(SecondEnd.class, startedBy(back));
		assertTrue(back.isFinishing());

		SecondEnd end = Robolectric.setupActivity(SecondEnd.class);
		assertEquals(R.drawable.first_0, imageOf(end, R.id.third_bounty));
	}
}
