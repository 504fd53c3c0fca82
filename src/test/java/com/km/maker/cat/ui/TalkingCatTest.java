/*
 * Checks TalkingCat's listen-and-repeat loop end to end through Robolectric's audio shadows. A
 * scripted microphone feeds silent, quiet and loud buffers in real time, and an audio-data
 * listener captures every byte the AudioTrack plays, along with its rate. The test sets Cat's
 * static images, starts the activity, and polls the main looper while recording each bitmap shown,
 * until sound has played, talking has ended and the normal image is back. It then requires the
 * listening face, a mouth frame and the resting cat to have shown, and the played bytes to begin
 * with exactly the loud samples.
 */
package com.km.maker.cat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.ImageView;

import com.km.maker.cat.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The Config swaps in ShortWrites as the AudioTrack shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkingCatTest.ShortWrites.class)
public class TalkingCatTest {

	/** Hands short[] writes on to the byte path that audio-data listeners see, taking as long as playing them would. */
	@Implements(AudioTrack.class)
	public static class ShortWrites extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Two bytes per 16-bit sample; little-endian order matches how heard is filled, so the
			// two can be compared byte for byte.
			ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
			bytes.asShortBuffer().put(data, offset, size);
			try {
				// Sleeps for the playing time at 22050 samples per second, so 2205 samples take
				// 100 ms.
				Thread.sleep(size * 1000L / 22050);
			} catch (InterruptedException e) {
			}
			// The byte count written is halved back into the sample count that the short[] caller
			// expects.
			return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
		}
	}

	/** What the microphone heard loud, in the byte order the audio track hands on. */
	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

	/** The microphone hears silence, quiet, loud, loud, quiet, quiet, then quiet on, each buffer taking its real time. */
	private ShadowAudioRecord.AudioRecordSource microphone() {
		return new ShadowAudioRecord.AudioRecordSource() {
			// Counts reads so far and decides what the next buffer holds: read 0 is silent, read 1
			// quiet, reads 2 and 3 loud, and every later read quiet.
			int buffers;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				boolean loud = buffers == 2 || buffers == 3;
				ByteBuffer said = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < size; i++) {
					// Loud samples start at 8000 + 1000 × buffers, so read 2 gives 10000 to 10499
					// and read 3 gives 11000 to 11499; quiet samples stay between 30 and 34.
					data[offset + i] = (short) (loud ? 8000 + buffers * 1000 + i % 500 : buffers == 0 ? 0 : 30 + i % 5);
					said.putShort(data[offset + i]);
				}
				if (loud)
					heard.write(said.array(), 0, size * 2);
				buffers++;
				try {
					// Each read lasts as long as its samples would at 11025 per second; for
					// example, 1024 samples sleep 92 ms after integer division.
					Thread.sleep(size * 1000L / 11025);
				} catch (InterruptedException e) {
				}
				return size;
			}
		};
	}

	@Test
	public void catListensThenRepeatsWhatItHeardWhileItsMouthMoves() throws Exception {
		Cat.base = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.skin2);
		Cat.listening = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.listening2);
		ShadowAudioRecord.setSource(microphone());
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// A one-element array lets the lambda store the rate, because the locals it captures must
		// be effectively final.
		int[] rate = new int[1];
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			played.write(bytes, 0, bytes.length);
			rate[0] = format.getSampleRate();
		});

		ActivityController<TalkingCat> controller = Robolectric.buildActivity(TalkingCat.class).setup();
		TalkingCat cat = controller.get();
		ImageView view = (ImageView) cat.findViewById(R.id.talkingView);
		Set<Bitmap> shown = new HashSet<Bitmap>();
		Bitmap last = null;
		// Stops after 1000 rounds of at least 15 ms each, or as soon as something has played,
		// talkingActive is false, and the last image shown is cat.normal.
		for (int i = 0; i < 1000 && !(played.size() > 0 && !TalkingCat.talkingActive && last == cat.normal); i++) {
			Thread.sleep(15);
			// Running idle() lets work posted to the main thread reach the view before its
			// drawable is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (view.getDrawable() instanceof BitmapDrawable)
				shown.add(last = ((BitmapDrawable) view.getDrawable()).getBitmap());
		}
		assertTrue("listening face", shown.contains(Cat.listening));
		assertTrue("a moving mouth", shown.contains(cat.talkingBMP[1]));
		// Compares by identity, so the final image must be the activity's own normal bitmap.
		assertTrue("resting cat", last == cat.normal);
		controller.stop();
		assertEquals(22050, rate[0]);
		byte[] said = heard.toByteArray();
		assertTrue(played.size() >= said.length);
		// played may continue past the loud bytes; only its first said.length bytes must match.
		assertArrayEquals(said, Arrays.copyOf(played.toByteArray(), said.length));
	}
}
