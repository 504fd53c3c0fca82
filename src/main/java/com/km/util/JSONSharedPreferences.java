/*
 * Stores a JSONArray as its toString() text under one key of a private preferences file and parses
 * it back with the JSONArray constructor. The two methods therefore round-trip any array that JSON
 * text can hold.
 */
package com.km.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps a JSONArray as text in private shared preferences.
 */
public class JSONSharedPreferences {

	/**
	 * @return the array stored under key in the preferences prefName, or null when there is none
	 */
	public static JSONArray loadJSONArray(Context context, String prefName, String key)
			throws JSONException {
		String text = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, null);
		// A missing key yields null, not an empty array; stored text that is not a JSON array
		// throws JSONException.
		return (text == null) ? null : new JSONArray(text);
	}

	public static void saveJSONArray(Context context, String prefName, String key, JSONArray array) {
		// commit() writes synchronously, so a load made right after a save sees the new text.
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
				.putString(key, array.toString()).commit();
	}
}
