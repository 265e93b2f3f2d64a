/*
 * Plays short sounds by key on a Handler bound to the creating thread's looper, through a
 * SoundPool with two streams. play sends message 2 when idle, and message 2 plays the sound and
 * marks the player busy for five seconds. While busy, a different key is retried through message 1
 * every second until the player is free, and a repeat of the key already playing is dropped. Keys
 * with no entry in soundIds are ignored.
 */
package com.melnovio.util;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class SoundPlayer extends Handler {

    private static SoundPlayer instance;

    private SoundPool soundPool;
    private HashMap<String, Integer> soundIds;
    private boolean busy = false;
    private String currentKey;

    protected SoundPlayer() {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<>();
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void play(String key) {
		if(soundIds.containsKey(key)) {
			if (busy) {
				if (!key.equals(currentKey)) {
					sendMessageDelayed(obtainMessage(1, key), 1000);
				}
			} else {
				sendMessage(obtainMessage(2, key));
			}
		}
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        String key = (String) msg.obj;
        if(key == null)
			return;
		switch (msg.what) {
			case 1:
				if(soundIds.containsKey(key)) {
					if (busy) {
						if (!key.equals(currentKey)) {
							sendMessageDelayed(obtainMessage(1, key), 1000);
						}
					} else {
						sendMessage(obtainMessage(2, key));
					}
				}
				break;
			case 2:
				if (soundIds.containsKey(key)) {
					int id = soundIds.get(key);
					// Plays at full volume on both channels, with no looping and at normal rate.
					soundPool.play(id, 1, 1, 0, 0, 1);
					busy = true;
					currentKey = key;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							busy = false;
							currentKey = null;
						}
					}, 5000);
				}
				break;
		}
    }
}
