/*
 * Checks StarterScreen's menu: its three buttons found by their words, a single log line from the
 * ad client's initialize at start, Back leading to AppsScreen, and More apps opening the store
 * from both the menu and the editor.
 */
package com.km.maker.cat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StarterScreenTest {

	private StarterScreen start() {
		return Robolectric.buildActivity(StarterScreen.class).setup().get();
	}

	@Test
	public void startMenuShowsItsButtonsAndStartsTheAdClient() {
		StarterScreen screen = start();
		for (String word : new String[] { "New", "My cats", "More apps" })
			assertTrue(word, Screens.withText(screen.getWindow().getDecorView(), word) instanceof Button);
		// Exactly one log under the ad client's tag shows that initialize ran once during setup.
		assertEquals(1, ShadowLog.getLogsForTag("Dexati").size());
	}

	@Test
	public void backOpensAppsScreenAndClosesTheMenu() {
		StarterScreen screen = start();
		// Only the down event is sent, and it alone must finish the screen and start AppsScreen.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		AppsScreen apps = Screens.next(screen, AppsScreen.class).get();
		Screens.tap(apps, "Exit");
		assertTrue(apps.isFinishing());
	}

	@Test
	public void moreAppsOpensTheStoreFromTheMenuAndTheEditor() {
		StarterScreen screen = start();
		Screens.tap(screen, "More apps");
		assertTrue(screen.isFinishing());
		MoreApps more = Screens.next(screen, MoreApps.class).get();
		// MoreApps fired the store intent during its own onCreate, so the intent is already queued
		// when setup returns.
		Intent store = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Only the action and the scheme are checked, not the search query.
		assertEquals("market", store.getData().getScheme());
		assertTrue(more.isFinishing());

		screen = start();
		Screens.tap(screen, "New");
		Player editor = Screens.next(screen, Player.class).get();
		Screens.tap(editor, "More apps");
		// next asserts that the editor's intent targets MoreApps; the controller it returns is not
		// used.
		Screens.next(editor, MoreApps.class);
	}
}
