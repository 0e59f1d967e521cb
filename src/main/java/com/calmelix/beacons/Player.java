/*
 * Plays a video bundled in the app's raw resources full screen with playback controls. When the
 * video ends or Back is pressed, it opens SecondEnd and finishes itself, so Back never returns to
 * the video.
 */
package com.calmelix.beacons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alnolix.beacons.R;

public class Player extends Activity {

	VideoView videoHolder;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        videoHolder = new VideoView(this);
        
        MediaController mc = new MediaController(this);
        
        videoHolder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				startActivity(new Intent(Player.this, SecondEnd.class));
				finish();
			}
		});
        
        videoHolder.setMediaController(mc);
        
        // raw video resource id
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sample);
        videoHolder.setVideoURI(video);
        setContentView(videoHolder);
        videoHolder.start();
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Errors while stopping playback are ignored, so Back always moves on to SecondEnd.
			videoHolder.stopPlayback();
		} catch (Exception e) {
		}
		startActivity(new Intent(this, SecondEnd.class));
		finish();
	}
}
