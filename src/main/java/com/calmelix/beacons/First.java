/*
 * Shows a reward screen with one of three images picked by a weighted random draw, then plays a
 * beep once. nextRandom uses sum to get the total weight and returns the entry of data that
 * matches the drawn weight band. main prints ten draws to the console as a test.
 */
package com.calmelix.beacons;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageView;

import com.alnolix.beacons.R;

import java.util.Random;

public class First extends Activity {

	/**
	 * Parallel to weight: data[i] is returned with probability weight[i] divided by the sum of all
	 * weights.
	 */
	static int[] data = { 1, 2, 3 };
	/**
	 * The weights sum to 150, so 1 and 2 each come out about 1/6 of the time and 3 about 2/3 of
	 * the time.
	 */
	static int[] weight = { 25, 25, 100 };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_bounty);
		ImageView bounty = findViewById(R.id.first_bounty);
		
		
		// Each value returned by nextRandom maps to one image; the default case leaves the
		// layout's image unchanged.
		switch (nextRandom()) {
		case 1:
			bounty.setImageResource(R.drawable.first_0);
			break;
		case 2:
			bounty.setImageResource(R.drawable.first_1);
			break;
		case 3:
			bounty.setImageResource(R.drawable.first_2);
			break;
		default:
			break;
		}
		
		// The player releases itself on completion, so nothing else needs to keep a reference to
		// it.
		MediaPlayer mp = MediaPlayer.create(this, R.raw.beepnew);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

    static int nextRandom() {
        int runningTotal = 0;

        int totalWeight = sum(weight);
        int n = new Random().nextInt(totalWeight);                    
        for (int i = 0; i < weight.length; i++){
            runningTotal += weight[i];
            // Example: n = 40 is not below 25 but is below 50, so the draw returns 2.
            if (n < runningTotal) 
                return data[i];
        }
        return -1; // it never happen!
    }
		
	
	static int sum(int[] weight) {
		int sum = 0;
		for (int i = 0; i < weight.length; i++)
			sum += weight[i];
		return sum;
	}

	public static void main(String[] t) throws Exception {

        // Test area.
                
        for(int i=0;i<10;i++) {
        	System.out.print(nextRandom()+" ");
        }
    }
}
