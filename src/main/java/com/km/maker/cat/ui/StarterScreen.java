/*
 * Start menu. New opens the dress-up screen, Open lists saved cats, More opens MoreApps and closes
 * this screen. The back key goes to AppsScreen instead of leaving, and the ad client is
 * initialized on create.
 */
package com.km.maker.cat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dexati.adclient.Dexati;
import com.km.maker.cat.R;

public class StarterScreen extends Activity {
	private static final String TAG = "KM";

	public static boolean playing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starter);
		Dexati.initialize(this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so the default back handling does not also
			// run.
			startActivity(new Intent(StarterScreen.this, AppsScreen.class));
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}

	public void onNew(View v) {
		startActivity(new Intent(this, Player.class));

	}

	public void onOpen(View v) {
		startActivity(new Intent(this, CatsScreen.class));
	}

	public void onMore(View v) {
		startActivity(new Intent(this, MoreApps.class));
		finish();
	}

}
