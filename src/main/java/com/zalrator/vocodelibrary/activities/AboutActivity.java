package com.zalrator.vocodelibrary.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zalrator.vocodelibrary.R;

/**
 * Shows the about texts; opened from the record screen's menu.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout holds both about texts; nothing else is set up here.
		setContentView(R.layout.about_layout);
	}
}
