/*
 * Shows and refreshes one download's progress notification, keyed by gameId so each game gets its
 * own entry. The constructor prepares a custom RemoteViews layout and a PendingIntent that brings
 * MainActivity to the front, but posts nothing. The notification first appears on update(), which
 * stores the new byte counts and speed and then runs the handler's drawing code synchronously.
 * cancel() removes the entry by the same id.
 */
package com.prilanor.pujia.ui.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.util.StringUtils;

public class NotifDownload {

	DownloadService service;
	private long total;
	private long complete;
	private String name;
	private long speed;
	private int gameId;
	/**
	 * Bound to the main looper. update() runs it directly on the caller's thread (the main thread,
	 * where the download callbacks arrive), so no queued update can come after cancel().
	 */
	private Handler handler = new Handler(App.getContext().getMainLooper()) {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The percentage uses integer math, e.g. 512 of 2048 bytes gives 51200/2048 = 25;
			// total must be non-zero or the division throws.
			view.setProgressBar(R.id.notif_bar, 100,
					(int) (complete * 100 / total), false);
			// Only an exact match of complete and total adds the completion suffix to the name.
			if (complete != total) {
				view.setTextViewText(R.id.notif_name, name);
			} else {
				view.setTextViewText(R.id.notif_name, name + " 已完成");
			}
			view.setTextViewText(R.id.notif_size, StringUtils.capacity(complete)
					+ "/" + StringUtils.capacity(total));
			view.setTextViewText(R.id.notif_speech,
					StringUtils.capacity(speed) + "/s");
			notification.contentView = view;
			notification.contentIntent = pIntent;
			// Notifying again with the same gameId replaces the earlier entry rather than adding a
			// new one.
			manager.notify(gameId, notification);
		};
	};
	private Notification notification;
	private RemoteViews view = null;
	private NotificationManager manager = null;
	private Intent intent = null;
	private PendingIntent pIntent = null;

	/**
	 * The int sizes are widened into the long fields; they hold only the starting values until
	 * update() runs.
	 */
	public NotifDownload(DownloadService service, int gameId, int total,
			int complete, String name) {
		this.service = service;
		this.total = total;
		this.name = name;
		this.complete = complete;
		this.gameId = gameId;
		notification = new Notification();
		notification.icon = R.drawable.ic_notif;
		manager = (NotificationManager) service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		intent = new Intent(service, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		pIntent = PendingIntent.getActivity(service, 0, intent, 0);
		view = new RemoteViews(service.getPackageName(),
				R.layout.notification_download);
		view.setImageViewResource(R.id.notif_image, R.drawable.ic_launcher);
	}

	public void update(long length, long total, long speed) {
		this.complete = length;
		this.total = total;
		Message msg = new Message();
		this.speed = speed;
		// The handler is called directly rather than sent a message, so the view is updated before
		// update() returns; the empty Message is not read.
		handler.handleMessage(msg);
	}

	public void cancel() {
		manager.cancel(gameId);
	}
}
