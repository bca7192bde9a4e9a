package com.prilanor.pujia.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.prilanor.pujia.util.CLog;

import java.io.IOException;

public class AudioService extends Service {

	private MediaPlayer mp;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart brings no intent, and so nothing to play.
		if (intent != null) {
			String playing = intent.getStringExtra("playing");
			play(playing);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public class MsgBinder extends Binder {
		public AudioService getService() {
			return AudioService.this;
		}
	}

	/**
	 * The previous player is released first, so at most one player is held at a time.
	 */
	public void play(String url) {
		if (mp != null) {
			mp.release();
		}
		CLog.i(url + " palying");
		mp = new MediaPlayer();
		try {

			mp.setDataSource(url);
			// The source is prepared off the main thread and the player starts once it is ready. On
			// an IOException the error is only logged, and mp keeps the new, unstarted player.
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					player.start();
				}
			});
			mp.prepareAsync();
		} catch (IOException e) {

			CLog.e("mp3 error " + e.toString());

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mp != null) {

			mp.release();

		}
		this.stopSelf();
	}
}
