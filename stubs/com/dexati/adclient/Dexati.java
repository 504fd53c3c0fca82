/*
 * Stand-in for the Dexati ad client, which can't be had here and is not rebuilt: it shows no ads
 * and only logs that the app initialised it.
 */
package com.dexati.adclient;

import android.content.Context;
import android.util.Log;

public class Dexati {

	public static void initialize(Context context) {
		Log.i("Dexati", "initialize " + context.getPackageName());
	}
}
