/*
 * Shows the apps layout and offers two ways out: onMore starts MoreApps and closes this screen,
 * while onExit only closes it. Both take the tapped View, the signature Android requires of
 * handlers that a layout names by onClick.
 */
package com.km.maker.cat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.km.maker.cat.R;

/**
 * Shown when Back leaves the start menu: more apps, or exit.
 */
public class AppsScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps);
	}

	public void onMore(View v) {
		startActivity(new Intent(this, MoreApps.class));
		finish();
	}

	public void onExit(View v) {
		finish();
	}
}
