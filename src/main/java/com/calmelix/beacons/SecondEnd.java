/*
 * Final screen shown after the video; it shows the same image that First uses for value 1.
 */
package com.calmelix.beacons;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.alnolix.beacons.R;

public class SecondEnd extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_bounty);
		((ImageView) findViewById(R.id.third_bounty))
				.setImageResource(R.drawable.first_0);
	}
}
