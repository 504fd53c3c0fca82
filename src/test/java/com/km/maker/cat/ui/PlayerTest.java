/*
 * Drives the cat editor, Player, reached through StarterScreen's "New", and checks what it
 * composes, plays and saves. Before each test the media shadows give every raw sound a 500 ms
 * length, each MediaPlayer is recorded as it is made, and a fresh editor is opened. Menu picks go
 * through the popup the last button tap opened. Results are read as pixels at points inside each
 * layer's shape and compared with the same points of the source drawable. Saving taps Done, names
 * the cat and polls for the files written off the main thread.
 */
package com.km.maker.cat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.km.maker.cat.R;
import com.km.util.JSONSharedPreferences;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	// Points inside one layer's shape each: {x, y}
	private static final int[] SHOES = { 60, 172 }, SKIN = { 60, 155 }, DRESS = { 60, 120 },
			HAT = { 60, 10 }, MOUTH = { 60, 56 }, FACE = { 60, 40 };

	/** Each MediaPlayer made, with its shadow, which learns its raw sound after the player is made. */
	private final Map<MediaPlayer, ShadowMediaPlayer> players = new LinkedHashMap<MediaPlayer, ShadowMediaPlayer>();
	private ActivityController<Player> controller;
	private Player editor;

	@Before
	public void giveTheHostMedia() {
		// MediaInfo(500, 0) means a 500 ms duration and no preparation delay, so players are ready
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// players::put fits the listener's (player, shadow) callback, recording both as each
		// player is made.
		ShadowMediaPlayer.setCreateListener(players::put);
		newCat();
	}

	private void newCat() {
		StarterScreen screen = Robolectric.buildActivity(StarterScreen.class).setup().get();
		Screens.tap(screen, "New");
		// The controller is kept so a test can stop the editor and check what stopping releases.
		controller = Screens.next(screen, Player.class);
		editor = controller.get();
	}

	/** Opens the menu behind button and taps its row pos; returns the rows. */
	private LinearLayout pick(String button, int pos) {
		Screens.tap(editor, button);
		// The latest PopupWindow the application shadow has seen is the one the button tap just
		// showed; its content view is QuickAction's LinearLayout of rows.
		LinearLayout rows = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		// Clicking a row dismisses the popup and calls Player's listener with that row.
		rows.getChildAt(pos).performClick();
		return rows;
	}

	private static int pixel(int drawable, int[] at) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
				.getPixel(at[0], at[1]);
	}

	private Bitmap shown() {
		Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.resultart)).getDrawable()).getBitmap();
		// Requires the view to show the very bitmap held in Player.cat.result, so pixel checks on
		// either one agree.
		assertSame(Player.cat.result, shown);
		return shown;
	}

	/** The last MediaPlayer made for the raw sound. */
	private MediaPlayer sound(int raw) {
		// A later player for the same resource replaces an earlier one, so the newest is returned;
		// if no player was made for raw, the result is null.
		MediaPlayer last = null;
		for (Map.Entry<MediaPlayer, ShadowMediaPlayer> player : players.entrySet())
			if (player.getValue().getSourceResId() == raw)
				last = player.getKey();
		return last;
	}

	private boolean swiped() {
		MediaPlayer swipe = sound(R.raw.swipe);
		// False both when no swipe player exists yet and when the existing one is not playing.
		return swipe != null && swipe.isPlaying();
	}

	@Test
	public void newCatShowsTheDefaultCatWithMusicAndKeepsTheScreenOn() {
		Bitmap cat = shown();
		// The default cat is shoes1, skin2, dress1, hat1 and lip1 on background1.
		assertEquals(pixel(R.drawable.shoes1, SHOES), cat.getPixel(SHOES[0], SHOES[1]));
		assertEquals(pixel(R.drawable.skin2, SKIN), cat.getPixel(SKIN[0], SKIN[1]));
		assertEquals(pixel(R.drawable.dress1, DRESS), cat.getPixel(DRESS[0], DRESS[1]));
		assertEquals(pixel(R.drawable.hat1, HAT), cat.getPixel(HAT[0], HAT[1]));
		assertEquals(pixel(R.drawable.lip1, MOUTH), cat.getPixel(MOUTH[0], MOUTH[1]));
		assertEquals(R.drawable.background1,
				shadowOf(editor.findViewById(R.id.container_photo).getBackground()).getCreatedFromResId());
		assertTrue(sound(R.raw.play).isPlaying());
		assertTrue(sound(R.raw.play).isLooping());
		// The editor holds a wake lock while it runs, and stopping the controller must release it.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void backgroundMenuSetsTheBackground() {
		// Row 1 of the Background menu is "Beach", which must set background2 and ID_BACK2; every
		// row carries a left icon.
		LinearLayout rows = pick("Background", 1);
		String[] names = { "Nursery", "Beach", "Bubbly" };
		assertEquals(names.length, rows.getChildCount());
		for (int i = 0; i < names.length; i++) {
			TextView row = (TextView) rows.getChildAt(i);
			assertEquals(names[i], row.getText().toString());
			assertNotNull(row.getCompoundDrawables()[0]);
		}
		assertEquals(R.drawable.background2,
				shadowOf(editor.findViewById(R.id.container_photo).getBackground()).getCreatedFromResId());
		assertEquals(Player.ID_BACK2, Cat.background);
		// A pick plays the swipe sound while sound is on.
		assertTrue(swiped());
	}

	@Test
	public void skinMenuRecomposesTheCatAndSetsSkinType() {
		// Skin row 3 gives skin4 and skinType 3.
		assertEquals(4, pick("Skin", 3).getChildCount());
		assertEquals(pixel(R.drawable.skin4, SKIN), shown().getPixel(SKIN[0], SKIN[1]));
		assertEquals(3, Player.cat.skinType);
	}

	@Test
	public void dressMenuRecomposesTheCat() {
		// Each part menu has four rows, and row n selects drawable n+1 of that part: dress row 2
		// gives dress3, hat row 3 gives hat4, shoes row 1 gives shoes2.
		assertEquals(4, pick("Dress", 2).getChildCount());
		assertEquals(pixel(R.drawable.dress3, DRESS), shown().getPixel(DRESS[0], DRESS[1]));
	}

	@Test
	public void hatMenuRecomposesTheCat() {
		assertEquals(4, pick("Hat", 3).getChildCount());
		assertEquals(pixel(R.drawable.hat4, HAT), shown().getPixel(HAT[0], HAT[1]));
	}

	@Test
	public void shoesMenuRecomposesTheCat() {
		assertEquals(4, pick("Shoes", 1).getChildCount());
		assertEquals(pixel(R.drawable.shoes2, SHOES), shown().getPixel(SHOES[0], SHOES[1]));
	}

	@Test
	public void soundTogglesMusicIconAndSwipe() {
		ImageView icon = (ImageView) editor.findViewById(R.id.sound);
		// The first tap pauses the looping music and turns the icon to off, and later picks make
		// no swipe sound; a second tap brings back the music, the on icon and the swipe.
		icon.performClick();
		assertFalse(sound(R.raw.play).isPlaying());
		// The icon is compared with the off drawable at pixel (20, 20).
		assertEquals(pixel(R.drawable.off, new int[] { 20, 20 }),
				((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(20, 20));
		pick("Dress", 1);
		assertFalse(swiped());

		icon.performClick();
		assertTrue(sound(R.raw.play).isPlaying());
		assertEquals(pixel(R.drawable.on, new int[] { 20, 20 }),
				((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(20, 20));
		pick("Dress", 2);
		assertTrue(swiped());
	}

	/** Done, a name, Save: waits for the editor's thread to write the cat's thumbnail. */
	private File save(String name, int id) throws InterruptedException {
		// The naming dialog's closeBarBtn saves with the typed name and finishes the editor.
		Screens.tap(editor, "Done");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtInput)).setText(name);
		dialog.findViewById(R.id.closeBarBtn).performClick();
		assertTrue(editor.isFinishing());
		// The cat's folder is the external storage root, then image_path, then the cat's id: the
		// same layout CatsScreenTest writes.
		File folder = new File(Environment.getExternalStorageDirectory()
				+ editor.getString(R.string.image_path) + id);
		// Polls up to 100 times, 50 ms apart (about 5 s), until thumbnail.png decodes. The folder
		// is returned either way, so a slow write fails the later assertions rather than this one.
		for (int i = 0; i < 100 && BitmapFactory.decodeFile(folder + "/thumbnail.png") == null; i++)
			Thread.sleep(50);
		return folder;
	}

	@Test
	public void saveKeepsEachCatWithItsImages() throws Exception {
		// Background row 2 gives Tom back 3, while Kit comes from a fresh editor with the default
		// background and gets back 1. Ids count up from 1 across saves.
		pick("Background", 2);
		save("Tom", 1);
		newCat();
		File folder = save("Kit", 2);
		// The whole array is compared as text, so the key order id, name, back and the absence of
		// any other field are part of the check.
		assertEquals("[{\"id\":1,\"name\":\"Tom\",\"back\":3},{\"id\":2,\"name\":\"Kit\",\"back\":1}]",
				JSONSharedPreferences.loadJSONArray(editor, "cats1", "catnames").toString());

		Bitmap thumbnail = BitmapFactory.decodeFile(folder + "/thumbnail.png");
		// The thumbnail is the composed cat at a quarter of its size on each side.
		assertEquals(Player.cat.result.getWidth() / 4, thumbnail.getWidth());
		assertEquals(Player.cat.result.getHeight() / 4, thumbnail.getHeight());
		// base.png shows skin2 at the face point. listening.png shows listening2 there but keeps
		// dress1 at the dress point, so it is the dressed cat with the listening face.
		assertEquals(pixel(R.drawable.skin2, FACE), BitmapFactory.decodeFile(folder + "/base.png").getPixel(FACE[0], FACE[1]));
		Bitmap listening = BitmapFactory.decodeFile(folder + "/listening.png");
		assertEquals(pixel(R.drawable.listening2, FACE), listening.getPixel(FACE[0], FACE[1]));
		assertEquals(pixel(R.drawable.dress1, DRESS), listening.getPixel(DRESS[0], DRESS[1]));
	}

	@Test
	public void editorCallsComposeAndName() {
		pick("Background", 1);
		// createBitMap draws the cat centred on the chosen background, at the background's size.
		Bitmap scene = editor.createBitMap();
		Bitmap back = BitmapFactory.decodeResource(editor.getResources(), R.drawable.background2);
		assertEquals(back.getWidth(), scene.getWidth());
		assertEquals(back.getPixel(0, 0), scene.getPixel(0, 0));
		// The cat's offset is half the size difference, rounded down by integer division; for a
		// 480-wide background and a 120-wide cat, x = 180 + 60 = 240.
		int x = (back.getWidth() - Player.cat.result.getWidth()) / 2 + DRESS[0];
		int y = (back.getHeight() - Player.cat.result.getHeight()) / 2 + DRESS[1];
		assertEquals(Player.cat.result.getPixel(DRESS[0], DRESS[1]), scene.getPixel(x, y));

		// overlay draws the second bitmap at the top-left corner of the first, at the first
		// bitmap's size.
		Bitmap both = Player.overlay(back, Player.cat.result);
		assertEquals(back.getHeight(), both.getHeight());
		assertEquals(Player.cat.result.getPixel(DRESS[0], DRESS[1]), both.getPixel(DRESS[0], DRESS[1]));
		assertEquals(back.getPixel(0, 0), back.getPixel(DRESS[0], DRESS[1]));

		assertTrue(Player.getCurrentImageName().matches("\\d{14}\\.png"));
	}
}
