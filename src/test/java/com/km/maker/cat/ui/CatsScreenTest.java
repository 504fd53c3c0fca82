/*
 * Checks the saved-cats screen. Each test lays saved cats out in preferences and on external
 * storage the way the editor saves them, then reaches CatsScreen as a user would, through
 * StarterScreen's "My cats" button. The cases cover the empty list, rows built from saved names
 * and thumbnails, and a tap that loads a cat's images and background into Cat's static fields
 * before TalkingCat starts. In each case save() runs before open().
 */
package com.km.maker.cat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.km.maker.cat.R;
import com.km.util.JSONSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatsScreenTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds and fully sets up StarterScreen, taps "My cats", and passes the intent it fired to
	 * Screens.next, which checks that the intent targets CatsScreen and sets that activity up.
	 */
	private CatsScreen open() {
		StarterScreen screen = Robolectric.buildActivity(StarterScreen.class).setup().get();
		Screens.tap(screen, "My cats");
		return Screens.next(screen, CatsScreen.class).get();
	}

	/**
	 * Decodes a drawable resource into a bitmap; the same decoding serves both as fixture images
	 * and as expected pixels.
	 */
	private Bitmap drawable(int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	private static void write(Bitmap image, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality argument, so the pixels read back match the
			// resource exactly.
			image.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
	}

	/**
	 * Index k of each array supplies the thumbnail, base and listening images of the k-th saved
	 * cat, so save() accepts at most two names.
	 */
	private static final int[] THUMBNAILS = { R.drawable.sk1, R.drawable.sk2 },
			BASES = { R.drawable.skin1, R.drawable.skin2 },
			LISTENING = { R.drawable.listening1, R.drawable.listening2 };

	/** Lays out saved cats as the editor's Save writes them. */
	private void save(String... names) throws Exception {
		JSONArray cats = new JSONArray();
		for (int k = 0; k < names.length; k++) {
			// Cat k gets id k+1 and back 3-k, so "Tom" becomes id 1 with back 3 and "Kit" becomes
			// id 2 with back 2. Each cat's folder is image_path followed by the same id.
			cats.put(new JSONObject().put("id", k + 1).put("name", names[k]).put("back", 3 - k));
			File folder = new File(Environment.getExternalStorageDirectory()
					+ context.getString(R.string.image_path) + (k + 1));
			folder.mkdirs();
			write(drawable(THUMBNAILS[k]), new File(folder, "thumbnail.png"));
			write(drawable(BASES[k]), new File(folder, "base.png"));
			write(drawable(LISTENING[k]), new File(folder, "listening.png"));
		}
		// The JSON holds only ids, names and backgrounds, under preference file "cats1" and key
		// "catnames"; the images live in the numbered folders.
		JSONSharedPreferences.saveJSONArray(context, "cats1", "catnames", cats);
	}

	@Test
	public void withNoCatsTheEmptyMessageAndBackShow() {
		CatsScreen screen = open();
		// With no saved cats, the instruction text is gone and the no-cats message shows.
		assertEquals(View.GONE, screen.findViewById(R.id.txtinspick).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txtnobaby).getVisibility());
		assertEquals(0, ((ListView) screen.findViewById(R.id.allbabies)).getCount());
		Screens.tap(screen, "Back");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void savedCatsShowOneRowEachWithThumbnailAndName() throws Exception {
		save("Tom", "Kit");
		CatsScreen screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txtinspick).getVisibility());
		// Once there are cats the backbabies view is hidden, whereas the empty case relies on a
		// Back button to finish the screen.
		assertEquals(View.GONE, screen.findViewById(R.id.backbabies).getVisibility());
		ListView list = (ListView) screen.findViewById(R.id.allbabies);
		assertEquals(2, list.getCount());
		// getView with a null convertView builds a fresh row, which checks the adapter's output
		// without laying the list out.
		assertEquals("Tom", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.babyrowname)).getText().toString());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Kit", ((TextView) row.findViewById(R.id.babyrowname)).getText().toString());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.babyrowimage)).getDrawable()).getBitmap();
		// Compares the pixel at (1, 1) with sk2, showing that row 1 carries cat 2's thumbnail.
		assertEquals(drawable(R.drawable.sk2).getPixel(1, 1), thumbnail.getPixel(1, 1));
	}

	@Test
	public void tappingACatLoadsItAndOpensTheTalkingCat() throws Exception {
		save("Tom", "Kit");
		CatsScreen screen = open();
		ListView list = (ListView) screen.findViewById(R.id.allbabies);
		// Position 1 with id 1 picks the second row, Kit, who was saved with id 2 and back 2.
		list.performItemClick(null, 1, 1);
		// The tap must have decoded Kit's base.png and listening.png into Cat.base and
		// Cat.listening; the points (60, 90) and (60, 45) are compared against skin2 and
		// listening2, the images written for Kit.
		assertEquals(drawable(R.drawable.skin2).getPixel(60, 90), Cat.base.getPixel(60, 90));
		assertEquals(drawable(R.drawable.listening2).getPixel(60, 45), Cat.listening.getPixel(60, 45));
		assertEquals(2, Cat.background);
		ActivityController<TalkingCat> talking = Screens.next(screen, TalkingCat.class);
		// A back value of 2 must show as background2 behind the talking screen's container.
		assertEquals(R.drawable.background2, shadowOf(talking.get().findViewById(R.id.player_container)
				.getBackground()).getCreatedFromResId());
		talking.stop();
	}
}
