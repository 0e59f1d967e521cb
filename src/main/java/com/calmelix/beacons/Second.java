/*
 * Reward screen for the second step: it plays a beep once, releasing the player when the sound
 * ends. The only way forward is video, which opens Player and finishes this screen.
 */
package com.calmelix.beacons;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import com.alnolix.beacons.R;

public class Second extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second_bounty);
		
		MediaPlayer mp = MediaPlayer.create(this, R.raw.beepnew);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

	public void video(View v) {
		startActivity(new Intent(this, Player.class));
		finish();
	}
	
	/**
	 * Left empty so Back does nothing here.
	 */
	@Override
	public void onBackPressed() {
	}
}
