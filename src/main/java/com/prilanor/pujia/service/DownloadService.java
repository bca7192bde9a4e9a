/*
 * Bound service that keeps one Downloader per package name and one progress notification per int
 * id. Callers bind through MsgBinder, pass a Handler with setmHandler, which is handed to every
 * existing and later Downloader, and then start, pause or query transfers by package. startNotif
 * creates a notification once per id, upNotif refreshes it and cancel cancels it. showFinsh posts
 * a separate notification whose tap opens the downloaded apk file.
 */
package com.prilanor.pujia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.tool.download.Downloader;
import com.prilanor.pujia.ui.view.NotifDownload;
import com.prilanor.pujia.util.CLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadService extends Service {
    /**
     * Keyed by package name. A finished Downloader stays in the map until startDownLoad replaces
     * it, so getPackCent and haveNotDownload still see it.
     */
    private Map<String, Downloader> downloaders = new HashMap<>();
    /**
     * Keyed by notification id. cancel leaves the entry in place, so a later startNotif with that
     * id is ignored.
     */
    private Map<Integer, NotifDownload> notifDownloadMap = new HashMap<>();
    /**
     * Set through setHandlerButton; showFinsh passes it an empty Message.
     */
    private Handler handlerButton = null;

    /**
     * Given to each new Downloader and, through setmHandler, to the existing ones; it stays null
     * until setmHandler is called.
     */
    private Handler mHandler = null;

    GameDownloadDataHelper gameDownloadDataHelper;

    public void startDownLoad(String pack) {

        CLog.d("start download " + pack);

        Downloader downloader = downloaders.get(pack);

        // A new Downloader replaces the entry whenever none exists or the existing one has
        // finished. An unfinished one is reused: a transfer it still runs is cancelled first, so
        // none runs twice, and it gets the current handler if one is set.
        if (downloader == null || downloader.haveFinish) {

            downloader = new Downloader(pack, this, mHandler);
            downloaders.put(pack, downloader);

        } else {
            downloader.pause();
            if (mHandler != null) {
                downloader.setmHandler(mHandler);
            }
        }

        downloader.startDownload();

    }

    /**
     * Returns the stored Downloader's getCen value, or -1 when this service holds no Downloader
     * for the package, so -1 means no downloader rather than a progress value.
     */
    public int getPackCent(String pack) {

        if (downloaders.containsKey(pack)) {

            return downloaders.get(pack).getCen();

        }

        return -1;

    }

    /**
     * Storing the handler first means Downloaders created later also get it. Each existing
     * Downloader is given the handler and then has pauseTmp called on it.
     */
    public void setmHandler(Handler handler) {
        this.mHandler = handler;
        Iterator<String> it = downloaders.keySet().iterator();
        while (it.hasNext()) {
            Downloader downloader = downloaders.get(it.next());
            downloader.setmHandler(handler);
            downloader.pauseTmp();
        }
    }

    public void setHandlerButton(Handler handler) {
        this.handlerButton = handler;
    }

    /**
     * A package with no stored Downloader is ignored.
     */
    public void pauseDownload(String pack) {

        if (downloaders.get(pack) != null) {

            downloaders.get(pack).pause();

        }

    }

    /**
     * True only when no Downloader is stored for the package; a finished one still counts as
     * present.
     */
    public boolean haveNotDownload(String pack) {
        if (downloaders.get(pack) == null) {
            return true;
        }
        return false;
    }

    /**
     * Makes a NotifDownload only for a new id. A repeat call with the same id keeps the existing
     * one and ignores the new total, complete and name.
     */
    public void startNotif(int id, int total, int complete, String name) {
        if (!notifDownloadMap.containsKey(id)) {
            NotifDownload notifDownload = new NotifDownload(this, id, total, complete, name);
            notifDownloadMap.put(id, notifDownload);
        }
    }

    /**
     * Updates for an id that has no notification are dropped.
     */
    public void upNotif(int id, long cur, long max, long speed) {
        if (notifDownloadMap.containsKey(id)) {
            notifDownloadMap.get(id).update(cur, max, speed);
        }
    }

    public void cancel(int id) {
        if (notifDownloadMap.containsKey(id)) {
            notifDownloadMap.get(id).cancel();
        }
    }

    public void showFinsh(int id, String name, String path) {
        if(handlerButton!=null){
            Message msg = new Message();
            // handleMessage is called directly rather than sendMessage, so the handler's code runs
            // at once on the calling thread.
            handlerButton.handleMessage(msg);
        }
        NotificationManager nm = (NotificationManager) this
                .getSystemService(Service.NOTIFICATION_SERVICE);
        String ticker = name + " 下载完成";
        long when = System.currentTimeMillis();
        Intent in = new Intent(Intent.ACTION_VIEW);
        // The file uri is built from the raw path together with the apk mime type, so the view
        // action targets that apk file.
        in.setDataAndType(
                Uri.parse("file://" + path),
                "application/vnd.android.package-archive");
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                in, 0);
        Notification n = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_notif).setTicker(ticker).setWhen(when)
                .setContentTitle(name + " 下载完成").setContentText("点击安装")
                .setContentIntent(pi).setAutoCancel(true).build();
        // The id keys the notification, so a later notify with the same id replaces this one.
        nm.notify(id, n);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new MsgBinder, whose getService hands the caller this service
        // instance for direct method calls.
        return new MsgBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();


    }

    @Override
    public void onDestroy() {
        // All progress notifications are cancelled, the running transfers are paused, then the
        // helper pauses every download record, before super.onDestroy.
        Iterator<Integer> it = notifDownloadMap.keySet().iterator();
        while (it.hasNext()) {
            notifDownloadMap.get(it.next()).cancel();
        }
        for (Downloader d : downloaders.values()) if (!d.haveFinish) d.pause();
        // A new helper is created here; this class sets the field nowhere else.
        gameDownloadDataHelper =new GameDownloadDataHelper(App.getContext());
        gameDownloadDataHelper.pauseAll();
        Log.e("lyl", "destory downloadService");

        super.onDestroy();
    }

    public class MsgBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
