/*
 * Plays short feedback sounds and vibrations through an Android SoundPool for transaction results
 * and camera events. initSounds must run first: it builds the pool, fetches the audio and vibrator
 * services, and preloads three raw resources into soundIds. The pool's load-complete callback sets
 * initialized, which playSingleSound polls before playing. playSound picks a resource and a
 * vibration for each tone, and reloadSound loads every registered resource again into the same
 * pool.
 */
package com.velderia.cellfie.entry.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.velderia.cellfie.entry.R;

import java.util.HashMap;
import java.util.Iterator;

public class SoundManager {
	protected Log log;
	public final String tag = "SoundManager";

	public static enum CellfieTones {
		ContactlessSuccess, //거래 성공
		ContactlessError,   //거래 실패
		Camera
	}

	/**
	 * Maps a raw resource id to the sample id returned by SoundPool.load, so only resources
	 * registered here by initSounds can be played.
	 */
	public final HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
	public SoundPool soundPool;
	/**
	 * Holds the stream id from the last play call; zero means the pool refused to play.
	 */
	public int streamId;
	public Context context;
	public AudioManager audioManager;
	public boolean initialized = false;
	public Vibrator vibrator;

	public SoundManager() {
	}

	public SoundManager(Log log){
	    this.log = log;
    }

	public void clearSounds() {
		soundIds.clear();
	}

	public void close() {
	    // soundPool is null until initSounds runs, and after release the pool cannot play until
	    // initSounds builds a new one.
	    this.soundPool.release();
    }

	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * 소리발생
     */

	public void playSound(final CellfieTones tones) {
		// vibrator and the sound pool are set only by initSounds, so it must run before any tone
		// is played.
		switch (tones) {
			case ContactlessSuccess:
				playSingleSound(R.raw.approval, false);
				// One pulse of 100 ms at the device's default strength.
				vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
				break;

			case ContactlessError:
				playSingleSound(R.raw.decline, false);
				// Timings alternate off and on: 60 ms off, 100 ms at amplitude 150, 100 ms off,
				// 100 ms at 150, a 360 ms pattern.
				long pattern[] = {60, 100, 100, 100};
				// A repeat index of -1 plays the waveform once instead of looping it.
				int repeat = -1;
				int amplitude[] = {0, 150, 0, 150};
				vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitude, repeat));
				break;

			case Camera:
				playSingleSound(R.raw.camera, false);
				break;
		}
	}

	/**
	 * 데이터 초기화
     */
	public void reloadSound() {
		// put only replaces the value of a key already present, which is not a structural change,
		// so iterating the key set while writing does not throw ConcurrentModificationException.
		Iterator<Integer> iterator = soundIds.keySet().iterator();

		while (iterator.hasNext()) {
			int id = iterator.next();
			soundIds.put(id, soundPool.load(context, id, 1));
		}
	}

	public void reset() {
		this.reloadSound();
	}

	public void playSingleSound(int soundId, boolean repeat) {
		// SoundPool treats -1 as loop forever and 0 as play once.
		int loop = 0;
		if (repeat) {
			loop = -1;
		}

		final int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Polls up to ten times with Utils.sleep(100) between checks, blocking the calling thread
		// while the first sample loads.
		for (int i = 0; i < 10; i++) {
			if (this.isInitialized()) {
				break;
			} else {
                Log.d(tag, "Wait SoundPool initialized n." + i);
				Utils.sleep(100);
			}
		}

		// Playback is still attempted when the pool never reported ready; the state is only
		// logged.
		if (!this.isInitialized()) {
            if(this.log != null)
                Log.e(tag, "SoundPool NOT initialized");
            else System.err.println("SoundPool NOT initialized");
        }

		// SoundPool.play returns 0 on failure, so it retries up to three times, pausing
		// Utils.sleep(300) between tries, and stops at the first positive stream id.
		for (int i = 0; i < 3; i++) {
			this.streamId = this.soundPool.play(this.soundIds.get(soundId), 1, 1, 1, loop, 1);
			if (this.streamId > 0) {
                break;
            } else {
                Utils.sleep(300);
            }
		}

		// Reached with streamId 0 only after all three tries failed; the error is logged only when
		// a Log was supplied.
		if (this.streamId == 0) {
		    if(this.log != null)
                Log.e(tag, "playSound without streamId for index :" + soundId);
        }
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * event: sound files preload
     */

	public void initSounds(Context context) {
		this.context = context;
		AudioAttributes attrs = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_GAME)
				.build();
		// At most three streams can sound at once in this pool.
		this.soundPool = new SoundPool.Builder()
				.setAudioAttributes(attrs)
				.setMaxStreams(3)
				.build();
		// Registered before any load starts so no completion is missed; the first callback for any
		// of the three samples marks the manager ready.
		this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				setInitialized(true);
			}
		});

		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

		// Each entry keys the resource id to the sample id that play needs later.
		this.soundIds.put(R.raw.approval, this.soundPool.load(this.context, R.raw.approval, 1));
		this.soundIds.put(R.raw.decline, this.soundPool.load(this.context, R.raw.decline, 1));
		this.soundIds.put(R.raw.camera, this.soundPool.load(this.context, R.raw.camera, 1));
		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
	}
}
