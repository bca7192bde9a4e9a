/*
 * Binds rows from a cursor of finished game downloads to list items that show an icon, a name and
 * an install button. bindView puts each row's apk path on the install button's tag and a
 * pack&apk&obb string on the image's tag. The click and long-press listeners read those tags back
 * instead of reading the cursor. A long press opens a confirmation dialog, and its positive choice
 * deletes the package's apk and obb files and its download record. The adapter starts with no
 * cursor, so rows appear only after a cursor is swapped or changed in.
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
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.FileUtils;

public class DownloadDoneAdapter extends CursorAdapter {


	private LayoutInflater mLayoutInflater;
	private ListView mListView;
	/**
	 * Grey placeholder, passed as both drawables to the image listener and shown directly when a
	 * record has no image.
	 */
	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

	
	public DownloadDoneAdapter(final Context context, ListView listView) {
		// Starts with a null cursor and auto-requery off.
		super(context, null, false);
		// The context must be an Activity, or this cast throws ClassCastException.
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		mListView = listView;
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View itemView, int position,
					long id) {
    	
				AlertDialog.Builder builder = new AlertDialog.Builder(context); 
			 	builder.setTitle("您确定要删除吗？"); 
			 		delete = false;
			 		
			 	//设置取消按钮
			 	builder.setNegativeButton("否",  new DialogInterface.OnClickListener() {

			 		public void onClick(DialogInterface dialog,   int which) {
			 			delete = false;
			 		}

			 	});
    	
			 	//设置确定按钮
			 	builder.setPositiveButton("是",   new DialogInterface.OnClickListener() {

			 		public void onClick(DialogInterface dialog,   int which) {
			 			//删除安装包、数据包和下载记录
			 			ImageView imageview = (ImageView)itemView.findViewById(R.id.download_done_item_image);
				         // The tag comes from bindView; limit -1 keeps trailing empty fields, so a
				         // tag ending in & still splits into three parts and index 2 exists.
				         String[] tagParts = imageview.getTag().toString().split("&", -1);
				         String pack = tagParts[0];
				         String app_path = tagParts[1];
				         FileUtils.deleteFile(app_path);
				         String obb_path = tagParts[2];
				         FileUtils.deleteFile(obb_path);
				         // The obb path goes to both deleteFile and deleteZip.
				         FileUtils.deleteZip(obb_path);
				         GameDownloadDataHelper dh = new GameDownloadDataHelper(App.getContext());
				         dh.delete(pack);
				         
			 		}

			 	});  //创建显示出来
			 	// Back presses and outside taps do not dismiss the dialog, so it closes only
			 	// through one of its two buttons.
			 	builder.setCancelable(false);
			 	builder.create().show();
        // This is false either way, so the long press is reported as not consumed.
        return delete?false:false;
    }
        });
	}
	/**
	 * One listener is shared by every row's install button; the apk path comes from the tag that
	 * bindView set on the button.
	 */
	View.OnClickListener clickListen = new View.OnClickListener() {
	      @Override
	      public void onClick(View view) {
	          switch (view.getId()) {    
	              case R.id.download_done_item_install_button:
	              	String apk_path = view.getTag().toString();
	              	FileUtils.install(apk_path);
	                  break;
	          }
	      }
	};
	private boolean delete;

	@Override
	public GameDownload getItem(int position) {
		// Moves the shared cursor to the row; positions at or past the count return null.
		if (mCursor != null && mCursor.getCount() > position) {
			mCursor.moveToPosition(position);
			return GameDownload.fromCursor(mCursor);
		}
		return null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = mLayoutInflater.inflate(R.layout.listitem_download_done, null);
		Holder h = new Holder();
		h.image = (ImageView) v.findViewById(R.id.download_done_item_image);
		h.name = (TextView) v.findViewById(R.id.download_done_item_name);
		h.install = (Button) v.findViewById(R.id.download_done_item_install_button);
		h.install.setOnClickListener(clickListen);
		v.setTag(h);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		Holder h = (Holder) v.getTag();
		// Views are recycled, so any load still pending for this view's previous row is cancelled
		// before a new one starts.
		if (h.imageRequest != null) {
			h.imageRequest.cancelRequest();
		}
		// ListView positions include header views, so with one header, cursor row 0 is list
		// position 1; checked rows are drawn disabled.
		v.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));
		GameDownload model = GameDownload.fromCursor(cursor);
		CLog.i( DataConest.HOST+model.getImage());
		if (!model.getImage().isEmpty()) {
			h.imageRequest = ImageCacheManager.loadImage(DataConest.HOST+model.getImage(),
					ImageCacheManager.getImageListener(h.image, mDefaultImageDrawable,
							mDefaultImageDrawable, 3));
		} else {
			h.image.setImageDrawable(mDefaultImageDrawable);
		}
		h.name.setText(model.getName());
		h.install.setTag(model.getApk_path());
		// The long-press handler splits this string on & to get the package, apk path and obb
		// path, in that order.
		h.image.setTag(model.getPack()+"&"+model.getApk_path()+"&"+model.getObb_path());
	}

	/**
	 * Caches the row's child views and its current image request, stored as the row view's tag in
	 * newView.
	 */
	static class Holder {
		ImageView image;
		TextView name;
		Button install;
		public ImageLoader.ImageContainer imageRequest;
	}
}
