/*
 * Lets the user dress a cat through five popup menus. Each menu swaps one layer or the background,
 * rebuilds the composite and plays a swipe sound. onStart builds a fresh cat with default layers,
 * takes a dim-screen wake lock and loops music; onStop undoes all three. onDone builds the static
 * base and listening images, asks for a name and appends an entry to the saved JSON array. It then
 * writes three PNGs on a background thread to a folder named by the new id. The static cat field
 * is shared with CatsScreen, which replaces it.
 */
package com.km.maker.cat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.km.common.AudioClip;
import com.km.maker.cat.R;
import com.km.util.JSONSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends Activity {

	private static final String TAG = "KM";

	/**
	 * These ids serve as the background menu's action ids and as the values kept in Cat.background
	 * and saved as "back".
	 */
	public static final int ID_BACK1 = 1;

	public static final int ID_BACK2 = 2;
	public static final int ID_BACK3 = 3;

	private QuickAction backAction = null;
	private QuickAction colorAction = null;
	private QuickAction dressAction = null;
	private QuickAction hatAction = null;
	private QuickAction shoesAction = null;

	private ImageView resultArt;
	private ImageView sound;

	private Handler handler = new Handler();

	public static Cat cat;
	/**
	 * createBitMap reads this field. onStart does not reset it, so a background chosen earlier in
	 * the same activity instance stays.
	 */
	private int currentBackground = ID_BACK1;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * play loops as background music and swipe sounds on each change. Either stays null if
	 * creating it threw, and every use is wrapped in a try.
	 */
	AudioClip play, swipe;
	private boolean soundOn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		resultArt = (ImageView) findViewById(R.id.resultart);
		sound = (ImageView) findViewById(R.id.sound);
		// Resets the shared background so a value left by CatsScreen is not saved with a new cat.
		Cat.background = currentBackground;
		// here we set up the background button and its onclic stuff

		backAction = new QuickAction(this, LinearLayout.VERTICAL);

		backAction.addActionItem(new ActionItem(ID_BACK1, "Nursery",
				getResources().getDrawable(R.drawable.back1)));
		backAction.addActionItem(new ActionItem(ID_BACK2, "Beach",
				getResources().getDrawable(R.drawable.back2)));
		backAction.addActionItem(new ActionItem(ID_BACK3, "Bubbly",
				getResources().getDrawable(R.drawable.back3)));

		backAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = backAction.getActionItem(pos);

				// container_photo
				LinearLayout rLayout = (LinearLayout) findViewById(R.id.container_photo);
				// Both fields are set: the instance field feeds createBitMap and the static one is
				// saved in onDone.
				currentBackground = actionItem.getActionId();
				Cat.background = actionItem.getActionId();
				// Only the three known ids change the layout; any other id leaves the background
				// as it was.
				if (actionItem.getActionId() == ID_BACK1) {
					rLayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.background1));
				} else if (actionItem.getActionId() == ID_BACK2) {
					rLayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.background2));
				} else if (actionItem.getActionId() == ID_BACK3) {
					rLayout.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.background3));
				}

				swipe();
			}
		});

		// color
		colorAction = new QuickAction(this, LinearLayout.VERTICAL);
		// Action ids 0 to 3 double as indexes into SKIN_IDS, and items are added in that order, so
		// pos equals the action id.
		colorAction.addActionItem(new ActionItem(0, "Skintone 1",
				getResources().getDrawable(R.drawable.sk1)));
		colorAction.addActionItem(new ActionItem(1, "Skintone 2",
				getResources().getDrawable(R.drawable.sk2)));
		colorAction.addActionItem(new ActionItem(2, "Skintone 3",
				getResources().getDrawable(R.drawable.sk3)));
		colorAction.addActionItem(new ActionItem(3, "Skintone 4",
				getResources().getDrawable(R.drawable.sk4)));

		final int[] SKIN_IDS = { R.drawable.skin1, R.drawable.skin2, R.drawable.skin3,
				R.drawable.skin4 };
		colorAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = colorAction.getActionItem(pos);
				Log.v(TAG, "Position :" + pos);
				// Because pos equals the action id, skinType matches the chosen skin. createBase
				// later uses it to pick the matching listening face from its own four-entry table.
				cat.skinType = pos;
				// The old skin is recycled before it is replaced. createResult then recycles the
				// previous result too, so the view is given the new result at once.
				cat.skin.recycle();
				cat.skin = BitmapFactory.decodeResource(getResources(),
						SKIN_IDS[actionItem.getActionId()]);

				cat.createResult();
				resultArt.setImageBitmap(cat.result);
				swipe();

			}
		});

		// dress

		dressAction = new QuickAction(this, LinearLayout.VERTICAL);
		dressAction.addActionItem(new ActionItem(0, "Green", getResources()
				.getDrawable(R.drawable.d1)));
		dressAction.addActionItem(new ActionItem(1, "Pink", getResources()
				.getDrawable(R.drawable.d2)));
		dressAction.addActionItem(new ActionItem(2, "Orange", getResources()
				.getDrawable(R.drawable.d3)));
		dressAction.addActionItem(new ActionItem(3, "Blue", getResources()
				.getDrawable(R.drawable.d4)));

		final int[] DRESS_IDS = { R.drawable.dress1, R.drawable.dress2,
				R.drawable.dress3, R.drawable.dress4 };
		dressAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = dressAction.getActionItem(pos);

				// The dress, hat and shoes handlers follow the same steps as the skin handler,
				// each with its own four-entry table.
				cat.dress.recycle();
				cat.dress = BitmapFactory.decodeResource(getResources(),
						DRESS_IDS[actionItem.getActionId()]);

				cat.createResult();
				resultArt.setImageBitmap(cat.result);
				swipe();
			}
		});

		// hat

		hatAction = new QuickAction(this, LinearLayout.VERTICAL);
		hatAction.addActionItem(new ActionItem(0, "Hat 1", getResources()
				.getDrawable(R.drawable.h1)));
		hatAction.addActionItem(new ActionItem(1, "Hat 2", getResources()
				.getDrawable(R.drawable.h2)));
		hatAction.addActionItem(new ActionItem(2, "Hat 3", getResources()
				.getDrawable(R.drawable.h3)));
		hatAction.addActionItem(new ActionItem(3, "Hat 4", getResources()
				.getDrawable(R.drawable.h4)));

		final int[] HAT_IDS = { R.drawable.hat1, R.drawable.hat2, R.drawable.hat3,
				R.drawable.hat4 };
		hatAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = hatAction.getActionItem(pos);

				cat.hat.recycle();
				cat.hat = BitmapFactory.decodeResource(getResources(),
						HAT_IDS[actionItem.getActionId()]);

				cat.createResult();
				resultArt.setImageBitmap(cat.result);
				swipe();
			}
		});

		// shoes

		shoesAction = new QuickAction(this, LinearLayout.VERTICAL);
		shoesAction.addActionItem(new ActionItem(0, "Shoe 1", getResources()
				.getDrawable(R.drawable.s1)));
		shoesAction.addActionItem(new ActionItem(1, "Shoe 2", getResources()
				.getDrawable(R.drawable.s2)));
		shoesAction.addActionItem(new ActionItem(2, "Shoe 3", getResources()
				.getDrawable(R.drawable.s3)));
		shoesAction.addActionItem(new ActionItem(3, "Shoe 4", getResources()
				.getDrawable(R.drawable.s4)));

		final int[] SHOES_IDS = { R.drawable.shoes1, R.drawable.shoes2,
				R.drawable.shoes3, R.drawable.shoes4 };
		shoesAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = shoesAction.getActionItem(pos);

				// The shoes layer sets the composite's size, since createResult scales blank to
				// it.
				cat.shoes.recycle();
				cat.shoes = BitmapFactory.decodeResource(getResources(),
						SHOES_IDS[actionItem.getActionId()]);

				cat.createResult();
				resultArt.setImageBitmap(cat.result);
				swipe();

			}
		});

		try {
			// Throwable is caught so a sound that fails to load leaves the field null without
			// stopping the screen.
			play = getAudioClip(R.raw.play);
		} catch (final Throwable t) {
			Log.i(TAG, "Error Creating Sounds", t);
		}

		try {
			swipe = getAudioClip(R.raw.swipe);
		} catch (final Throwable t) {
			Log.i(TAG, "Error Creating Sounds", t);
		}
		// The wake lock keeps the screen dim but on while this screen is started; it is acquired
		// in onStart and released in onStop.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm
				.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK,
						"Make Cat");

	}

	public void moreApps(View v) {

		Log.v(TAG, "Select More Apps");
		startActivity(new Intent(this, MoreApps.class));
	}

	protected AudioClip getAudioClip(int soundResourceId) {
		return new AudioClip(this, soundResourceId);
	}

	@Override
	public void onStart() {

		super.onStart();
		// Wake locks are reference counted by default, so checking isHeld keeps one acquire
		// matched to one release.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		// Each start builds a fresh cat with default layers. skin2 matches the default skinType 1,
		// index 1 in SKIN_IDS.
		cat = new Cat();

		cat.blank = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
		cat.dress = BitmapFactory.decodeResource(getResources(), R.drawable.dress1);
		cat.hat = BitmapFactory.decodeResource(getResources(), R.drawable.hat1);
		cat.shoes = BitmapFactory.decodeResource(getResources(), R.drawable.shoes1);
		cat.skin = BitmapFactory.decodeResource(getResources(), R.drawable.skin2);
		cat.mouth = BitmapFactory.decodeResource(getResources(), R.drawable.lip1);
		// The first createResult finds result null and skips recycling.
		cat.createResult();
		resultArt.setImageBitmap(cat.result);

		soundOn = true;
		sound.setImageResource(R.drawable.on);
		try {
			// Exceptions are caught so a null clip does not stop onStart.
			play.loop();
		} catch (Exception e) {

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		try {
			// releaseAll recycles the four layers, and the next onStart decodes them again.
			cat.releaseAll();
		} catch (Exception e) {

		}
		try {
			play.pause();
		} catch (Exception e) {
		}
		try {
			play.stop();
		} catch (Exception e) {
		}

	}

	/**
	 * This opens the background menu; it does not navigate back.
	 */
	public void onBack(View v) {
		backAction.show(v);
	}

	public void onSkins(View v) {
		colorAction.show(v);
	}

	public void onDress(View v) {
		dressAction.show(v);
	}

	/**
	 * Opens the hat menu.
	 */
	public void onEye(View v) {
		hatAction.show(v);
	}

	public void onStyle(View v) {
		shoesAction.show(v);
	}

	public void onDone(View v) {

		// createBase overwrites the static base and listening images that saveFile writes later.
		// It needs every layer still loaded and skinType in 0 to 3.
		cat.createBase(this);

		// dialog stuff
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("Cat Name");

		dialog.setContentView(R.layout.seekbardlg);
		dialog.setCancelable(true);

		final EditText editText = (EditText) dialog.findViewById(R.id.edtInput);

		Button closeButton = (Button) dialog.findViewById(R.id.closeBarBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save the cat name
				String name = editText.getText().toString();

				// With no saved list, the first cat gets id 1.
				int newId = 1;
				JSONArray array = null;
				try {
					array = JSONSharedPreferences.loadJSONArray(Player.this,"cats1", "catnames");
					if (array == null) {
						array = new JSONArray();
					} else {
						// The new id is one more than the last entry's id, e.g. a last id of 3
						// gives 4. This assumes entries are appended in increasing id order, as
						// this method does.
						JSONObject obj = (JSONObject) array.get(array.length() - 1);
						newId = obj.getInt("id") + 1;
					}
					JSONObject obj = new JSONObject();
					obj.put("id", newId);
					obj.put("name", name);
					// Saves the currently selected background id with the name.
					obj.put("back", Cat.background);
					array.put(obj);
					JSONSharedPreferences.saveJSONArray(Player.this, "cats1", "catnames", array);

				} catch (JSONException e) {
					Log.d(TAG, "Error with json", e);
					// Without a new id the save would overwrite folder 1, so nothing is saved.
					return;
				}

				Log.d(TAG, "JSON Array:" + array.toString());

				dialog.dismiss();

				// The save runs on its own thread while the activity finishes. saveFile reads only
				// base, listening and result, none of which releaseAll recycles.
				onSave(cat, "" + newId);
				finish();
			}
		});

		dialog.show();
	}

	/**
	 * Saves the cat images in a background thread.
	 *
	 * @param cat
	 *            the cat to save
	 * @param name
	 *            the folder name
	 */

	public final void onSave(final Cat cat, final String name) {
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A failed write is only logged, and the saved list entry stays in place.
						saveFile(cat, name);
					} catch (IOException e) {
						Log.v(TAG, "error image saving", e);
					}

				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveFile(Cat cat, String name) throws IOException {

		// saving file to external storage
		String finalPath = Environment.getExternalStorageDirectory().toString()
				+ getString(R.string.image_path) + name;
		Log.v(TAG, "File Path:" + finalPath);
		File catDirectory = new File(finalPath);
		File imageName = null;

		// creating the folder if it does not exist
		catDirectory.mkdirs();

		imageName = new File(catDirectory, "base.png");
		FileOutputStream file = new FileOutputStream(imageName);

		// writting the data to the file
		Cat.base.compress(Bitmap.CompressFormat.PNG, 90, file);
		file.close();

		imageName = new File(catDirectory, "listening.png");
		file = new FileOutputStream(imageName);

		// writting the data to the file
		Cat.listening.compress(Bitmap.CompressFormat.PNG, 90, file);
		file.close();

		// The thumbnail is a quarter of each side using integer division, e.g. 400x600 becomes
		// 100x150.
		Bitmap imgThumb = Bitmap.createScaledBitmap(cat.result,
				cat.result.getWidth() / 4, cat.result.getHeight() / 4, false);
		imageName = new File(catDirectory, "thumbnail.png");
		file = new FileOutputStream(imageName);

		imgThumb.compress(Bitmap.CompressFormat.PNG, 90, file);
		file.close();

	}

	// generate a name from the current time
	public static String getCurrentImageName() {
		// Builds a file name from the current local time to the second, followed by ".png".
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = df.format(new Date());
		return date + ".png";
	}

	public Bitmap createBitMap() {

		final int[] backgrounds = { R.drawable.background1, R.drawable.background2,
				R.drawable.background3 };
		Bitmap back;
		// Any value other than ID_BACK1 or ID_BACK2 falls through to the third background.
		if (currentBackground == ID_BACK1) {
			back = BitmapFactory.decodeResource(getResources(), backgrounds[0]);

		} else if (currentBackground == ID_BACK2) {
			back = BitmapFactory.decodeResource(getResources(), backgrounds[1]);
		} else
			back = BitmapFactory.decodeResource(getResources(), backgrounds[2]);

		// A mutable copy is made because a Canvas can draw only into a mutable bitmap.
		Bitmap bmOverlay = back.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bmOverlay);
		/* Now we have our canvas, draw the cat centered on it */
		canvas.save();

		// The offsets center the cat, e.g. a 480-wide background and a 320-wide cat give x = 80. A
		// cat larger than the background gets a negative offset and is cropped on both sides.
		int x = (back.getWidth() - cat.result.getWidth()) / 2;
		int y = (back.getHeight() - cat.result.getHeight()) / 2;
		canvas.translate(x, y);
		canvas.drawBitmap(cat.result, new Matrix(), null);
		canvas.restore();
		return bmOverlay;
	}

	/**
	 * overlay the second bitmap on top of the first.
	 * @param bmp1 the base bitmap
	 * @param bmp2 the bitmap to overlay on top
	 * @return the resulting composite image, a new bitmap
	 */
	public static Bitmap overlay(final Bitmap bmp1, final Bitmap bmp2){
		// The new bitmap takes bmp1's size and config. bmp2 is drawn at the origin on top, and any
		// part outside bmp1's bounds is clipped.
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		final Canvas canvas = new Canvas(bmOverlay);
		final Matrix m = new Matrix();
		canvas.drawBitmap(bmp1, m, null);
		canvas.drawBitmap(bmp2, m, null);
		return bmOverlay;
	}

	private void swipe() {

		try {
			// Exceptions are caught so a swipe clip that failed to load does nothing.
			if (soundOn)
				swipe.play();
		} catch (Exception ex) {
		}

	}

	public void onSound(View v) {
		// Turning sound off pauses and then stops the loop. Turning it on starts the loop again,
		// and the flag flips after either branch.
		if (soundOn) {
			sound.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.off));

			try {
				play.pause();
			} catch (Exception e) {

			}
			try {
				play.stop();
			} catch (Exception e) {

			}

		} else {
			sound.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.on));

			try {
				play.loop();
			} catch (Exception e) {
			}

		}

		soundOn = !soundOn;
	}
}
