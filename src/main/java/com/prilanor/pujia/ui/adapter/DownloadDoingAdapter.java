/*
 * Lists game downloads from a cursor. Each row has a progress bar, size and speed text, and
 * start/pause buttons, all driven through the DownloadService that the hosting MainActivity
 * supplies at construction. bindView records in progressBars which bar belongs to which download
 * id. The Handler, exposed through getmHandler, looks a bar up by id to update it and the texts
 * beside it. A long press asks for confirmation, then cancels the download, deletes its files and
 * removes its database record, using details that bindView packs into the image view's tag.
 */
package com.prilanor.pujia.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.util.FileUtils;
import com.prilanor.pujia.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for loading {@link GameDownload} rows from a {@link Cursor} into a list.
 */
public class DownloadDoingAdapter extends CursorAdapter {

	/**
	 * Cached child views of one row. pause and start share one click listener, and only one of
	 * them is visible at a time.
	 */
	static class Holder {
		public ImageLoader.ImageContainer imageRequest;
		TextView name;
		TextView size;
		ImageView image;
		TextView speech;
		Button pause, start;
		NumberProgressBar progress;
	}

	private Drawable mDefaultImageDrawable;
	private LayoutInflater mLayoutInflater;
	private ListView mListView;
	private DownloadService downloadService;
	/**
	 * Maps each download id to the progress bar currently showing it. bindView fills the map, and
	 * mHandler reads and prunes it.
	 */
	private Map<Integer, NumberProgressBar> progressBars;
	boolean delete = true;

	// Updates the progress bar and size/speed texts of a running download
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Only messages with trans 1 are handled. They carry an int id and the strings
			// current, total and speech, which are parsed as longs, so a missing or non-numeric
			// value throws here.
			Bundle extras = msg.getData();
			int trans = extras.getInt("trans");
			if (trans == 1) {
				int id = extras.getInt("id");
				NumberProgressBar progress = progressBars.get(id);

				if (progress != null) {
					long current = Long.valueOf(extras.getString("current"));
					long total = Long.valueOf(extras.getString("total"));
					long speed = Long.valueOf(extras.getString("speech"));

					LinearLayout layout = (LinearLayout) progress.getParent();
					// The percentage of bytes received uses integer division: current 512 and
					// total 2048 give 51200 / 2048 = 25.
					progress.setProgress((int) (current * 100 / total));
					// The size and speed texts are looked up from the bar's grandparent, so the
					// row layout must nest the bar two levels inside the container that holds
					// them.
					layout = (LinearLayout) layout.getParent();
					TextView speech = (TextView) layout.findViewById(R.id.download_doing_item_speech);
					TextView size = (TextView) layout.findViewById(R.id.download_doing_item_size);
					size.setText(StringUtils.capacity(current) + "/" + StringUtils.capacity(total));
					speech.setText(StringUtils.capacity(speed) + "/s");

					// Once the bar reaches the max of 100 set in bindView, the id is dropped.
					// Later messages for that id change nothing until a bind registers a bar for
					// it again.
					if (progress.getProgress() == progress.getMax()) {
						progressBars.remove(id);
					}
				}
			}
		}

	};

	public DownloadDoingAdapter(Context context, ListView listView) {
		super(context, null, false);
		mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		this.mListView = listView;
		this.progressBars = new HashMap<Integer, NumberProgressBar>();
		// The context must be a MainActivity. Its download service is read once here, and the
		// delete dialog checks it for null before use.
		this.downloadService = ((MainActivity) context).getDownloadService();
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				// 创建对话框构建器
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// 设置参数
				builder.setTitle("您确定要删除吗？");
				delete = false;
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete = false;
					}

				});
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The image tag is pack&apk_path&obb_path&id, as built in bindView. Index
						// 0 is the package, 1 the apk path, 2 the obb path and 3 the download id.
						String[] tagParts = view.findViewById(R.id.download_doing_item_image).getTag().toString().split("&");
						String pack = tagParts[0];
						String app_path = tagParts[1];
						int downloadId = Integer.valueOf(tagParts[3]);
						if (downloadService != null) {
							// The download is cancelled by id and then paused by package before
							// its apk, obb and zip files are deleted.
							downloadService.cancel(downloadId);
						}
						if (downloadService != null) {
							downloadService.pauseDownload(pack);
						}

						FileUtils.deleteFile(app_path);

						String obb_path = tagParts[2];
						FileUtils.deleteFile(obb_path);
						FileUtils.deleteZip(obb_path);

						// The record is deleted by package. This adapter was built with
						// auto-requery off, so it does not requery its cursor itself.
						GameDownloadDataHelper gameDownloadDataHelper = new GameDownloadDataHelper(App.getContext());
						gameDownloadDataHelper.delete(pack);

					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				// Returning false leaves the long press unconsumed; the dialog is shown either
				// way.
				return false;
			}
		});

	}

	public Map<Integer, NumberProgressBar> getProgressBars() {
		return progressBars;
	}

	@Override
	public GameDownload getItem(int position) {
		// Move cursor to the position
		if (mCursor != null && mCursor.getCount() > position) {
			mCursor.moveToPosition(position);
			return GameDownload.fromCursor(mCursor);
		}
		else {
			return null;
		}
	}

	public Handler getmHandler() {
		return mHandler;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.listitem_download_doing, null);// 明确指定null
		Holder holder = new Holder();
		holder.image = (ImageView) view.findViewById(R.id.download_doing_item_image);
		holder.progress = (NumberProgressBar) view.findViewById(R.id.download_doing_item_progress_bar);
		holder.name = (TextView) view.findViewById(R.id.download_doing_item_name);
		holder.size = (TextView) view.findViewById(R.id.download_doing_item_size);
		holder.speech = (TextView) view.findViewById(R.id.download_doing_item_speech);
		holder.start = (Button) view.findViewById(R.id.download_doing_item_start_button);
		holder.pause = (Button) view.findViewById(R.id.download_doing_item_pause_button);
		holder.pause.setOnClickListener(clickListen);
		holder.start.setOnClickListener(clickListen);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Holder holder = (Holder) view.getTag();
		// Cancel any pending image request of this recycled view.
		if (holder.imageRequest != null) {
			holder.imageRequest.cancelRequest();
		}

		// Checked rows are drawn disabled. The header count is added because ListView positions
		// include header views.
		view.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));
		GameDownload gameDownload = GameDownload.fromCursor(cursor);
		if (!gameDownload.getImage().isEmpty()) {
			holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + gameDownload.getImage(),
					ImageCacheManager.getImageListener(holder.image, mDefaultImageDrawable, mDefaultImageDrawable,
							1));
		} else {
			holder.image.setImageDrawable(mDefaultImageDrawable);
		}
		holder.name.setText(gameDownload.getName());
		holder.start.setTag(gameDownload.getPack());
		holder.pause.setTag(gameDownload.getPack());
		// Packs the fields that the delete dialog needs into one '&'-joined string, since the
		// dialog only has the row's view to read from.
		holder.image.setTag(gameDownload.getPack() + "&" + gameDownload.getApk_path() + "&" + gameDownload.getObb_path() + "&" + gameDownload.getId());
		// A bar is stored when the id has none yet or another one; an id the recycled row showed
		// before loses it, so no download is drawn on another's row.
		NumberProgressBar progressBar = progressBars.get(gameDownload.getId());
		if (progressBar != holder.progress) {
			progressBars.values().remove(holder.progress);
			progressBar = holder.progress;
			// A max of 100 matches the percentage that the Handler computes.
			progressBar.setMax(100);
			progressBars.put(gameDownload.getId(), progressBar);
		}

		if (gameDownload.getFinish() == 1) {
			holder.start.setVisibility(View.VISIBLE);
			holder.pause.setVisibility(View.GONE);
		}
		else {
			// Binding an unfinished download starts it when haveNotDownload returns true for its
			// package, so a row coming into view can start its download.
			if (downloadService.haveNotDownload(gameDownload.getPack())) {
				downloadService.startDownLoad(gameDownload.getPack());
			}
			holder.start.setVisibility(View.GONE);
			holder.pause.setVisibility(View.VISIBLE);
		}

	}

	View.OnClickListener clickListen = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both buttons share one parent, so either button finds the pair through it. The
			// pressed button's tag holds the package that bindView set.
			Button btn_start = (Button) ((View) v.getParent()).findViewById(R.id.download_doing_item_start_button);
			Button btn_pause = (Button) ((View) v.getParent()).findViewById(R.id.download_doing_item_pause_button);

			switch (v.getId()) {
			case R.id.download_doing_item_start_button:
				String pack = v.getTag().toString();
				downloadService.startDownLoad(pack);
				btn_pause.setVisibility(View.VISIBLE);
				btn_start.setVisibility(View.GONE);
				break;
			case R.id.download_doing_item_pause_button:
				pack = v.getTag().toString();
				downloadService.pauseDownload(pack);
				btn_pause.setVisibility(View.GONE);
				btn_start.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

		}
	};

}
