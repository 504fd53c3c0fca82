/*
 * Test helpers that find views by their displayed text and follow intents. withText searches a
 * view tree depth-first, tap asserts that a match exists and clicks it, and next takes the intent
 * an activity started last, then builds and sets up that activity with it.
 */
package com.km.maker.cat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Finds and taps views by their words, and starts the screen an activity asked for. */
final class Screens {

	static View withText(View view, String text) {
		// contentEquals compares the text as a CharSequence, so styled text matches its plain
		// words; the first match wins, a parent before its children and children in index order.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void tap(Activity activity, String text) {
		View view = withText(activity.getWindow().getDecorView(), text);
		// Fails with the sought text as its message when no view shows it.
		assertNotNull(text, view);
		view.performClick();
	}

	/** Starts, as Android would, the activity that from asked for last. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each start can be
		// followed only once. When none is queued, the intent is null and the next line throws
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start, resume and visible, as a launch
		// would.
		return Robolectric.buildActivity(type, intent).setup();
	}
}
