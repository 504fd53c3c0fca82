/*
 * Runs a screen where a cat repeats what the user says. It listens on the microphone, saves each
 * loud stretch of sound to a cache file as 16-bit samples, and plays it back faster while the
 * mouth moves. onStart starts a 250 ms timer and a background task that builds four mouth frames;
 * when that task finishes it starts the Recorder loop. Recorder judges the level of each
 * microphone buffer to find where speech starts and ends, then hands the finished clip to
 * RecordPlayer, which clears talkingActive when it is done. The timer turns the shared flags into
 * frame indexes and sends messages to a Handler, which sets the image. onStop clears on and
 * running to end both audio loops, releases the wake lock and recycles the frames.
 */
package com.km.maker.cat.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.km.common.AudioClip;
import com.km.maker.cat.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TalkingCat extends Activity {
    private static final String TAG = "KM";
	
    /**
     * Four mouth frames built by ImageLoaderTask. The timer cycles currentBottom through them
     * while talkingActive is set, and onStop recycles them.
     */
    Bitmap[] talkingBMP;
    Bitmap normal, loadingImg;
    Timer talkingTiming;
    Timer soundPoller;
    
    /**
     * Static flags read by the timer, the Handler and Recorder. Recorder does not read the
     * microphone while talking, hurt, dance or danceMusicEnding is set, so sound played in those
     * states is not recorded.
     */
    public static boolean talkingActive = false;
    public static boolean talkingDone = false;
    public static boolean hurtActive = false;
    public static boolean danceActive = false;
    public static boolean boredActive = false;
    
    /**
     * Recorder also waits until 1000 ms have passed since this time before it reads the microphone
     * again.
     */
    public static long lastDancePlay = System.currentTimeMillis();
    public static boolean danceMusicEnding = false;
   
    AudioClip dance;
   	AudioClip ouch;

    int boredCurrent=0;
    
    ImageView bottomImgView;

    /**
     * Cleared by onStop. RecordPlayer checks it between chunks, so playback ends when the screen
     * stops.
     */
    volatile boolean on = true;

    int currentBottom = 0;
    int danceTimes = 0;
    
    File recordingFile;

    boolean reset = false;
    private PowerManager.WakeLock mWakeLock;

    Handler handler = null;
    
    /**
     * Recording sample rate. Playback uses twice this rate, 22050 Hz, so a clip plays in half the
     * time and about an octave higher.
     */
    int frequency = 11025;
    int outfrequency = frequency*2;
    
    int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Keeps Recorder's loop going. ImageLoaderTask sets it true once the frames exist, and onStop
     * sets it false.
     */
    volatile boolean running = false;
    /**
     * Recorder's end-of-speech state: firstRecord means only one loud buffer has been saved so
     * far, and firstMiss means one quiet buffer has followed the speech.
     */
    boolean firstMiss = false;
    boolean firstRecord = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talkingplayer);

    	bottomImgView = (ImageView) findViewById(R.id.talkingView);
    	try {
    	    // Recorder writes samples here and RecordPlayer reads them back. Each new clip
    	    // overwrites the file.
    	    recordingFile = File.createTempFile("recording", ".pcm", getCacheDir());
        }
        catch (IOException e) {
            throw new RuntimeException("Couldn't create file on SD card", e);
        }
    	
    	// Created on the main thread, so handleMessage runs there. The background tasks and the
    	// timer send empty messages, and the handler chooses the image from the flags.
    	handler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
        		// Shows the resting frame once after each onStart, even while the frames are still
        		// loading.
        		if(firstTime) {
        			if(bottomImgView.getVisibility() != View.VISIBLE)
        				bottomImgView.setVisibility(View.VISIBLE);
        			bottomImgView.setImageBitmap(normal);
        			bottomImgView.invalidate();
        			firstTime = false;
        		}
        		if(!loading) {
	        		Log.i(TAG, "currentBottom ="+currentBottom+", talkingActive="+talkingActive+", hurtActive="+hurtActive+", danceActive= "+danceActive+ " ,boredActive="+boredActive+", reset="+reset);
	        		try {
		        		// The order sets priority: a talking frame wins over the listening image,
		        		// which wins over a pending reset. The hurt, dance and bored flags are
		        		// only logged here.
		        		if(talkingActive) {
		        			bottomImgView.setImageBitmap(talkingBMP[currentBottom]);
							bottomImgView.invalidate();
		        		} else if (recording) {
		        			bottomImgView.setImageBitmap(Cat.listening);
							bottomImgView.invalidate();
		        		} else if(reset) {
		        			bottomImgView.setImageBitmap(normal);
							bottomImgView.invalidate();
							// reset is one-shot, so the resting image is set again only when
							// another step asks for it.
							reset = false;
		        		}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
        		}
            }
        };
     	// The screen-dim wake lock is acquired in onStart and released in onStop, so the screen
     	// stays on while the cat listens.
     	mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Clown Life");    
     	Toast.makeText(this, "You can start talking to your Baby.", Toast.LENGTH_LONG).show();
    } 
    
	protected AudioClip getAudioClip(int resid) {
		return new AudioClip(this, resid);
	}

    /**
     * Each onStart sets firstTime and loading to true, and loading goes false when ImageLoaderTask
     * finishes. minimumSound is the quietest level Recorder has seen, in dB; it starts at 0 and
     * only goes down.
     */
    boolean firstTime = false;
    int minimumSound = 0;
    boolean loading = true;
    public void onStart() {
    	super.onStart();   	
    	LinearLayout rLayout = (LinearLayout) findViewById(R.id.player_container);
		if (Cat.background == Player.ID_BACK1) {
			rLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background1));
		} else if (Cat.background == Player.ID_BACK2) {
			rLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background2));
		} else if (Cat.background == Player.ID_BACK3) {
			rLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background3));
		}
    	firstTime = true;
    	loading = true;
    	on = true;
    	talkingTiming = new Timer();
    	// The first run is immediate, then one every 250 ms, which sets the speed of the mouth
    	// animation.
    	talkingTiming.schedule(new TalkingThread(), new Date(), 250);

       	if(!mWakeLock.isHeld()) {
    		mWakeLock.acquire();
       	}
       	currentBottom = 0;
    	ImageLoaderTask task = new ImageLoaderTask();
    	task.execute();
    }
    
    public void onStop() {
    	super.onStop();
    	// on ends RecordPlayer and running ends Recorder, each at its next loop check, so both
    	// tasks may run briefly after onStop.
    	on = false;
    	running = false;
    	if(mWakeLock.isHeld()) {
    		mWakeLock.release();
       	}
    	// Each cleanup step is wrapped on its own, so an unset field such as soundPoller or dance
    	// throws, is ignored, and the remaining steps still run.
    	try {
    		talkingTiming.cancel();
		} catch (Throwable e) {
		}
    	try {
    		soundPoller.cancel();
		} catch (Throwable e) {
		}
    	try {
    		dance.pause();
		} catch (Throwable e) {
		}
    	try {
    		dance.stop();
		} catch (Throwable e) {
		}
    	try {
    		bottomImgView.setVisibility(View.GONE);
		} catch (Throwable e) {
		}
    	// normal is the same bitmap as talkingBMP[0], so the loop below recycles it.
    	normal =  null;
    	try {
	    	for(int i=0;i<talkingBMP.length;i++) {
	    		talkingBMP[i].recycle();
	    		talkingBMP[i] = null;
	    	}
        	} catch (Throwable e) {
    	}
	}
    
    /**
     * Builds the mouth frames off the main thread, then starts listening.
     */
    private class ImageLoaderTask extends AsyncTask<String, Void, String> {
    	protected String doInBackground(String... value) {
    		
    		
    		int[] lips = {R.drawable.lip1, R.drawable.lip2, R.drawable.lip3, R.drawable.lip4};
    		
    		Bitmap talking  = null;
    		// The blank image, scaled to the size of Cat.base, gives each frame a canvas of the
    		// right size.
    		Bitmap tempBMP = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
    		
    		talkingBMP = new Bitmap[lips.length];
    		
    		// each frame is the base image with one lip overlay drawn on top
    		for(int i=0;i<lips.length;i++) {
    			talkingBMP[i] = Bitmap.createScaledBitmap(tempBMP, Cat.base.getWidth(), Cat.base.getHeight(), false);
    			Canvas tempCanvas = new Canvas(talkingBMP[i]);
    			talking = BitmapFactory.decodeResource(getResources(), lips[i]);
        		tempCanvas.drawBitmap(Cat.base, new Matrix(), null);
        		tempCanvas.drawBitmap(talking, new Matrix(), null);
    			talking.recycle();
    		}
    		
    		// The first lip frame also serves as the resting image.
    		normal = talkingBMP[0];
    		Log.i(TAG, "Loaded Normal");

			handler.sendMessage(handler.obtainMessage());
			
			Log.i(TAG, "Loaded Talking");
			
			// running must be true before onPostExecute starts Recorder, or its loop would end at
			// once.
			running = true;
			firstMiss = false;
			firstRecord  = false;

			loading = false;
			return null;
		}
    	
    	protected void onPostExecute(String value) {
    		Recorder recordTask = new Recorder();
			// Recorder loops while the screen is shown, so it runs on the pool and leaves the serial
			// executor to RecordPlayer.
			recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }
  
    boolean recording=false;
    private long lastSoundPlay = System.currentTimeMillis();
    
    /**
     * Loops on a pool thread, reading microphone buffers and turning their levels into the start
     * and end of a clip.
     */
    private class Recorder extends AsyncTask<Void, Integer, Void> {
     
    	protected Void doInBackground(Void... arg) {
    		DataOutputStream ost = null;
    		try {
            	int bufferRead = 0;
            	final int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            	AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
            	short[] buffer = new short[bufferSize];
            	audioRecord.startRecording();
            	loop: while(running) {
            		
            		// Reads the microphone only while the cat is idle and at least one second has
            		// passed since the last playback and the last dance sound; otherwise it sleeps
            		// for a second.
            		if((!talkingActive && !hurtActive && !danceActive && !danceMusicEnding) && System.currentTimeMillis()-lastSoundPlay >= 1000 && System.currentTimeMillis()-lastDancePlay >= 1000) {
            			bufferRead = audioRecord.read(buffer, 0, bufferSize);
            			// The level is in dB and is at most 0. diff is how far it lies above the
            			// quietest level so far: with minimumSound at -60 and a buffer at -45,
            			// diff is 15, which counts as sound. A diff of exactly 10 counts as
            			// neither sound nor silence.
            			int amplVal = soundLevel(buffer, bufferRead);
	        			if(minimumSound > amplVal)
	        				minimumSound = amplVal;
	        			int diff = Math.abs(amplVal-minimumSound);
	        			boolean justStarted = false;
	        			if(danceActive)
	        				continue loop;
	        			// A loud buffer starts a new clip and truncates recordingFile.
	        			if (!recording && diff > 10) {
	        				recording = true;
	        				firstMiss = false;
	        				firstRecord = true;
	        				justStarted = true;
	        				try {
		        				ost = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFile)));
			                } catch (Exception e) {}
	        			} 
	        			// If the buffer right after the first loud one is quiet, the clip is
	        			// dropped without playback, so one lone loud buffer is ignored.
	        			if(firstRecord && diff < 10) {
	        				recording = false;
	        				firstRecord = false;
			                try {
			                	ost.close();
			                } catch (Exception e) {}
	        				reset = true;
	        				handler.sendMessage(handler.obtainMessage());
	        				continue loop;
	        			}
	        			// Only loud buffers are written. writeShort stores each sample big-endian,
	        			// which matches readShort in RecordPlayer. The second loud buffer clears
	        			// firstRecord, so later silence ends the clip instead of dropping it.
	        			if (recording && diff > 10) {
	        				if(!justStarted) {
	        					firstRecord = false;
	        				} 	    
	        				for (int i = 0; i < bufferRead; i++) {
			                    try {
			                    	ost.writeShort(buffer[i]);
			                    } catch (Exception e) {}
			                }
	        			}
	        			// The first quiet buffer after speech only sets firstMiss, and the next
	        			// quiet one ends the clip, even with loud buffers in between, because
	        			// firstMiss is cleared only when a clip starts. talkingActive is set
	        			// before RecordPlayer starts, so the check at the top of the loop stops
	        			// listening during playback.
	        			if (firstMiss && recording && diff < 10) {
	        				recording = false;
			                try {
			                	ost.close();
			                } catch (Exception e) {}
	        				talkingActive = true;
	        				RecordPlayer playerTask = new RecordPlayer();
	    					playerTask.execute();
	    					continue loop;
	        			} else if (recording && diff < 10) {
		        			firstMiss = true;
	        			}
            		} else {
            			try {
            				Thread.sleep(1000);
            			} catch (Throwable e) {
            			}
            		}
            	}
    			// A recording still open when the screen stops is closed here.
    			try {
    				ost.close();
    			} catch (Exception e) {}
    			audioRecord.stop();
    			audioRecord.release();
			} catch (Throwable t) {
				Log.e(TAG, "Recording Failed:",t);
			}
    			
			return null;
    	}
    	protected void onPostExecute(Void result) {
    	}
    }
    
    private class RecordPlayer extends AsyncTask<Void, Integer, Void> {
    	protected Void doInBackground(Void... arg) {
    		// bufferSize is in bytes; a quarter of it in 16-bit samples fills half of the track
    		// buffer on each write.
    		final int bufferSize = AudioTrack.getMinBufferSize(outfrequency, channelConfiguration, audioEncoding);
    		final short[] audiodata = new short[bufferSize / 4];

    		AudioTrack audioTrack;
			try {
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(recordingFile)));
				
				// played back at twice the recording rate
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						outfrequency, channelConfiguration,
						audioEncoding, bufferSize, AudioTrack.MODE_STREAM);
				
				audioTrack.play();
				
	            while( dis.available() > 0 && on) {
	            	int i;
	            	// Reads up to one chunk. i ends as the number of samples read, so the last,
	            	// shorter chunk is written with its true length.
	            	for(i=0;dis.available() > 0 && i<audiodata.length;i++)
	            		audiodata[i] = dis.readShort();
	            	audioTrack.write(audiodata, 0, i);
	            }

                try {
                	dis.close();
	            } catch (Exception e) {}
            	// lastSoundPlay starts Recorder's one-second pause. talkingActive is cleared only
            	// after the 200 ms sleep, so the mouth keeps moving briefly after the sound ends.
            	lastSoundPlay = System.currentTimeMillis();
            	try {
            		Thread.sleep(200);
            	} catch (Exception e) {}
	            talkingActive = false;
	            reset = true;
			} catch (Throwable t) {
				Log.e(TAG, "Playback Failed");
				return null;
			}
			
            try {
				audioTrack.stop();
				audioTrack.release();
			} catch (Throwable e) {}

    		
			return null;
    	}
    	
    }
    /**
     * Runs on the Timer's thread every 250 ms and only changes currentBottom and sends messages;
     * the drawing happens in the Handler.
     */
    private class TalkingThread extends TimerTask {
		public void run() {
			// talkingDone is consumed once and becomes a single reset to the resting image.
			if(talkingDone) {
				talkingDone = false;
				reset = true;
				handler.sendMessage(handler.obtainMessage());
			} else if (!talkingActive && !hurtActive && !danceActive && !recording && !boredActive) {
				if(currentBottom != 0) {
					Log.e(TAG, "reset in talking=");
					currentBottom = 0;
					handler.sendMessage(handler.obtainMessage());
				}
			} else {
				if(!talkingActive) {
					if(!hurtActive && !danceActive && !recording && !boredActive) {
						if(currentBottom != 0) {
							Log.e(TAG, "reset in talking=");
							currentBottom = 0;
							handler.sendMessage(handler.obtainMessage());
						}
					}
					// While recording, each tick sends a message so the handler shows the
					// listening image.
					if(recording) {
						handler.sendMessage(handler.obtainMessage());
					}
				} else {
					// Moves to the next mouth frame and wraps: with four frames, 3 goes to 4 and
					// then back to 0, so one cycle takes a second.
					currentBottom++;
					if(currentBottom == talkingBMP.length)
						currentBottom = 0;
					handler.sendMessage(handler.obtainMessage());
				}
			}
      	}
  	}


    // returns the average amplitude of the buffer in dB relative to full scale, or the baseline
    // for a silent buffer, whose level would be minus infinity
    int soundLevel(short[] data, int bufferReadResult) {
    	double lastLevel = 0;
    	double power = 0;
        for (int i = 0; i < bufferReadResult; i++) {
        	double current = Math.abs(data[i]);
        	if (current > lastLevel)
        		lastLevel = current;
            power += current;
        }
        // Also covers an empty or failed read, where bufferReadResult is zero or negative.
        // Returning minimumSound makes diff zero, so such a buffer counts as silence.
        if (power == 0)
        	return minimumSound;
        // Uses the average absolute sample over full scale: an average of 327.67 gives 20 ×
        // log10(0.01), about -40 dB.
        int amplVal = (int) (20.0 * Math.log10(power / bufferReadResult / 32767.0));
        return amplVal;
    } 
}
