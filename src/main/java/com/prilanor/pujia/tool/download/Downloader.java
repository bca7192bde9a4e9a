/*
 * Downloads a game's APK and, when the stored record's obb flag is 1, a second data file in
 * parallel through xUtils HttpUtils, merging both transfers' progress into one notification and
 * optional Handler messages. The download record is loaded by package name in the constructor, and
 * its status is written as 2 on start, 1 on pause and 3 on finish. Both callbacks write the shared
 * byte counters and completion flags. Completion needs the APK done plus either the data file done
 * or no data file. Construct first, then call startDownload, or startTmp to restart the transfers.
 */
package com.prilanor.pujia.tool.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.prilanor.pujia.App;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.FileUtils;
import com.prilanor.pujia.util.ZipUtils;

import java.io.File;

public class Downloader {
	private HttpHandler apkHandler;
	private HttpHandler obbHandler;
	private DownloadService context;
	private GameDownload game;
	private GameDownloadDataHelper mGameDownloadHelper;
	public boolean haveFinish;
	private boolean apkFinish;
	private boolean obbFinish;
	private boolean apkTrans;
	private boolean obbTrans;
	/**
	 * pre and time hold the combined byte count and clock reading from the previous progress call,
	 * so trans can compute a speed.
	 */
	private long   pre;
	private long   time;
	private long   apkLen;
	private long   apkTotal;
	private long   obbLen;
	private long   obbTotal;
	private Handler mHandler;
	public Downloader(String pack, DownloadService context, Handler handler) {
		super();
		haveFinish = false;
		mGameDownloadHelper = new GameDownloadDataHelper(App.getContext());
		game = mGameDownloadHelper.query(pack);
		mHandler = handler;
		this.context = context;
		obbLen = 0;
		obbTotal = 0;
		obbTrans = false;
		obbFinish = false;
		this.haveFinish = false;
		this.obbTrans = false;
		this.obbFinish = false;
		this.apkTrans = false;
		this.obbFinish = false;
		this.time = 0;
		this.pre = 0;
	}

	
	
	
	/**
	 * Swapping the Handler redirects progress messages to a new receiver; null stops them, since
	 * trans checks for it.
	 */
	public void setmHandler(Handler handler) {
		this.mHandler = handler;
	}




	public void startDownload() {
		context.startNotif(game.getId(), 100, 0, game.getName());
		// 2 = 下载中
		mGameDownloadHelper.update(2,
				game.getPack());
		// 获得请求对象
		HttpUtils http = new HttpUtils();
		// The true flag asks HttpUtils to resume a partial file, which is why a 416 reply can mean
		// the file is already complete.
		apkHandler = http.download(game.getApk_link(), game.getApk_path(),
				true, false, apkRequest);
		if (game.getObb() == 1) {
			obbHandler = http.download(game.getObb_link(), game.getObb_path(),
					true, false, obbRequest);
		}
	}
	
	/**
	 * Returns 101 once finished, else a combined percentage, else -1. With the APK at 30 of 60
	 * bytes and the data file at 10 of 40, 40*100/100 gives 40. Before any progress both totals
	 * are 0, so len < total fails and -1 is returned without dividing by zero.
	 */
	public int getCen(){
		int cen = -1;
		if(haveFinish)return 101;
		long len = obbLen + apkLen;
		long total = obbTotal + apkTotal;
		if (len < total && (apkHandler != null || obbHandler!= null))
			cen = (int) (len * 100 / total);
		return cen;
	}

	/**
	 * Restarts both transfers without touching the notification or the stored status.
	 */
	public void startTmp() {
		HttpUtils http = new HttpUtils();
		apkHandler = http.download(game.getApk_link(), game.getApk_path(),
				true, false, apkRequest);
		if (game.getObb() == 1) {
			obbHandler = http.download(game.getObb_link(), game.getObb_path(),
					true, false, obbRequest);
		}
	}
	
	public void pauseTmp(){
		
	}
	// 回调接口 apk下载回调
	private RequestCallBack<File> apkRequest = new RequestCallBack<File>() {
		// 下载进度更新的时候调用
		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			apkLen = current;
			apkTotal = total;
			trans();
			CLog.d(total + " " + current + " " + isUploading);
		}

		// 下载成功的时候调用
		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			apkFinish = true;
			if (apkFinish && (obbFinish || game.getObb() == 0))
				finish();
		}

		// 下载失败的时候调用，416 表示文件已下载完整
		@Override
		public void onFailure(HttpException e, String msg) {
			CLog.e("apk download error " + e.getExceptionCode() + " "
					+ e.toString());
			// The data file may already be complete, so this may call finish at once.
			if (e.getExceptionCode() == 416) {
				apkFinish = true;
				if (apkFinish && (obbFinish || game.getObb() == 0))
					finish();
			} else {
				// Any other error from either file stops both transfers through pause.
				pause();
			}

		}

	};
	
	private RequestCallBack<File> obbRequest = new RequestCallBack<File>() {
		// 下载进度更新的时候调用
		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			obbLen = current;
			obbTotal = total;
			trans();
			CLog.d(total + " " + current + " " + isUploading);
		}

		// 下载成功的时候调用
		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			obbFinish = true;
			if (apkFinish && (obbFinish || game.getObb() == 0))
				finish();
		}

		// 下载失败的时候调用，416 表示文件已下载完整
		@Override
		public void onFailure(HttpException e, String msg) {
			CLog.e("obb download error " + e.getExceptionCode() + " "
					+ e.toString());
			if (e.getExceptionCode() == 416) {
				obbFinish = true;
				if (apkFinish && (obbFinish || game.getObb() == 0))
					finish();
			} else {
				pause();
				CLog.e("obb download error");
			}

		}

	};
	
	/**
	 * Speed is bytes per second since the previous call: 200000 new bytes over 400 ms gives
	 * 200000*1000/400 = 500000. The t != time guard avoids dividing by zero when two calls share a
	 * millisecond.
	 */
	private void trans() {
		long len = obbLen + apkLen;
		long total = obbTotal + apkTotal;
		long t = System.currentTimeMillis();
		long speed = 0;
		if(t != time)speed = (len - pre) * 1000 / (t-time);
		pre = len;
		time = t;
		context.upNotif(game.getId(), len, total, speed);
		CLog.d(mHandler);
		if(mHandler != null){
			Message msg = new Message();
			Bundle data = new Bundle();
			// All numbers except id are sent as strings, and the speed travels under the key
			// "speech".
			data.putInt("trans", 1);
			data.putInt("id", game.getId());
			data.putString("current", String.valueOf(len));
			data.putString("total", String.valueOf(total));
			data.putString("speech", String.valueOf(speed));
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Stops any transfer still running before the files are used.
	 */
	public void finish() {
		haveFinish = true;
		if (apkHandler != null) {
			apkHandler.cancel();
		}
		if (obbHandler != null) {
			obbHandler.cancel();
		}
		// Only a data file whose link ends in .zip is unpacked into DataConest.SDPATH and then
		// deleted; other data files stay where they were saved.
		if (game.getObb() == 1 && game.getObb_link().endsWith(".zip")) {
			CLog.i("find zip");
			ZipUtils.upZipFile(new File(game.getObb_path()), DataConest.SDPATH);
			FileUtils.deleteFile(game.getObb_path());
		}
		// 3 = 已完成
		mGameDownloadHelper.update(3, game.getPack());
		context.cancel(game.getId());
		context.showFinsh(game.getId(),game.getName(), game.getApk_path());
		// Installation starts only when the app-wide autoInstall flag is set.
		if(App.autoInstall)FileUtils.install(game.getApk_path());
	}

	/**
	 * Cancels both handlers so that a failure in one file also stops the other.
	 */
	public void pause() {
		if (apkHandler != null) {
			apkHandler.cancel();
		}
		if (obbHandler != null) {
			obbHandler.cancel();
		}
		context.cancel(game.getId());
		// 1 = 已暂停
		mGameDownloadHelper.update(1, game.getPack());
	}
}
