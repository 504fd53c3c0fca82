/*
 * Has no layout of its own: onCreate hands a market: search URI to whatever activity can view it
 * and finishes at once, so this screen never stays on the back stack.
 */
package com.km.maker.cat.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the app store's search for the maker's other apps, then closes.
 */
public class MoreApps extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.km.maker")));
		finish();
	}
}
