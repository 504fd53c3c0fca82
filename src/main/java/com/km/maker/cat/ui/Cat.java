/*
 * Holds the layer bitmaps of one cat and stacks them, each drawn at the origin, onto copies of a
 * blank bitmap sized to the shoes layer. createResult builds the per-instance preview. createBase
 * builds two static images that other code reads and saves: a base without the mouth and a
 * listening face with it. blank, shoes, skin, dress, hat and mouth must all be set before either
 * call.
 */
package com.km.maker.cat.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.km.maker.cat.R;

public class Cat {

	public Bitmap skin;
	public Bitmap dress;
	public Bitmap hat;
	public Bitmap shoes;
	public Bitmap blank;
	public Bitmap mouth;
	public Bitmap result;

	public static Bitmap listening;
	public static Bitmap base;

	public int skinType = 1;

	// backgrounds
	public static int background = Player.ID_BACK1;

	public void createResult() {
		if (result != null)
			result.recycle();
		// The composite takes the shoes layer's size, so a larger layer is clipped. Draw order
		// sets stacking: shoes at the bottom and mouth on top.
		result = Bitmap.createScaledBitmap(blank, shoes.getWidth(),
				shoes.getHeight(), false);
		overlay(shoes);
		overlay(skin);
		overlay(dress);
		overlay(hat);
		overlay(mouth);
	}

	public void createBase(final Context context) {
		base = Bitmap.createScaledBitmap(blank,
				shoes.getWidth(), shoes.getHeight(), false);
		overlay(base, shoes);
		overlay(base, skin);
		overlay(base, dress);
		overlay(base, hat);


		// listening face
		Resources resources = context.getResources();
		final int[] LISTENING_IDS = { R.drawable.listening1, R.drawable.listening2,
				R.drawable.listening3, R.drawable.listening4 };
		// skinType must be 0 to 3 because it indexes LISTENING_IDS. The listening face takes the
		// skin's place in this stack, and it is recycled once drawn because its pixels are already
		// on the canvas.
		Bitmap listen = BitmapFactory.decodeResource(resources,
				LISTENING_IDS[skinType]);
		listening = Bitmap.createScaledBitmap(blank, shoes.getWidth(),
				shoes.getHeight(), false);
		overlay(listening, shoes);
		overlay(listening, listen);
		listen.recycle();
		overlay(listening, mouth);
		overlay(listening, dress);
		overlay(listening, hat);
	}

	private void overlay(Bitmap bmp, Bitmap layer) {
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(layer, new Matrix(), null);

	}

	private void overlay(Bitmap b) {
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(b, new Matrix(), null);

	}

	/**
	 * Only the four swappable layers are recycled. blank, mouth, result and the static images stay
	 * usable.
	 */
	public void releaseAll() {
		skin.recycle();
		dress.recycle();
		hat.recycle();
		shoes.recycle();
	}

}
