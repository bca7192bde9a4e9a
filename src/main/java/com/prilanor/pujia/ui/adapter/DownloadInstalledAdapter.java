/*
 * Binds rows from a cursor of downloaded games to list items that show an icon, a name and a
 * button that hands the package name to FileUtils.open. bindView stores a pack&apk&obb string on
 * both the image and the button, and the listeners parse these tags rather than the cursor. A long
 * press asks for no confirmation: it deletes the apk and obb files and the stored record, then
 * calls FileUtils.uninstall for the package.
 */
package com.prilanor.pujia.ui.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.prilanor.pujia.util.FileUtils;

public class DownloadInstalledAdapter extends CursorAdapter{

	private LayoutInflater mLayoutInflater;
	private ListView mListView;
	/**
	 * Grey placeholder, passed as both drawables to the image listener and shown directly when a
	 * record has no image.
	 */
	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

	
	public DownloadInstalledAdapter(Context context, ListView listView) {
		super(context, null, false);
		// The context must be an Activity, or this cast throws ClassCastException.
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		mListView = listView;
	   mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
            // 删除安装包、数据包和下载记录，然后卸载
            ImageView imageview = (ImageView) itemView.findViewById(R.id.download_installed_item_image);
            // Limit -1 keeps trailing empty fields, so index 2 exists even when the tag ends in &.
            String[] tagParts = imageview.getTag().toString().split("&", -1);
            String pack = tagParts[0];
            String app_path = tagParts[1];
            FileUtils.deleteFile(app_path);
            String obb_path = tagParts[2];
            FileUtils.deleteFile(obb_path);
            GameDownloadDataHelper dh = new GameDownloadDataHelper(App.getContext());
            dh.delete(pack);
            // The files and record are removed before the uninstall call for the same package.
            FileUtils.uninstall(pack);
			// Returning false reports the long press as not consumed.
			return false;
		}
		});
	}
View.OnClickListener clickListen = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        switch (view.getId()) {    
            case R.id.download_installed_item_delete_button:
            	// No limit is given here, and only the first part, the package name, is used.
            	String[] tagParts = view.getTag().toString().split("&");
                String pack = tagParts[0];
            	FileUtils.open(pack);
                break;
        }
    }
};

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
		final View v = mLayoutInflater.inflate(R.layout.listitem_download_installed, null);
		Holder h = new Holder();
		h.image = (ImageView) v.findViewById(R.id.download_installed_item_image);
		h.name = (TextView) v.findViewById(R.id.download_installed_item_name);
		h.open = (Button) v.findViewById(R.id.download_installed_item_delete_button);
		h.open.setOnClickListener(clickListen);
		v.setTag(h);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		Holder h = (Holder) v.getTag();
		// Views are recycled, so any load still pending for this view's previous row is cancelled
		// first.
		if (h.imageRequest != null) {
			h.imageRequest.cancelRequest();
		}
		// The header count is added because ListView positions include headers; checked rows are
		// drawn disabled.
		v.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));
		GameDownload model = GameDownload.fromCursor(cursor);
		if (!model.getImage().isEmpty()) {
			h.imageRequest = ImageCacheManager.loadImage(DataConest.HOST+model.getImage(),
					ImageCacheManager.getImageListener(h.image, mDefaultImageDrawable,
							mDefaultImageDrawable, 3));
		} else {
			h.image.setImageDrawable(mDefaultImageDrawable);
		}
		h.name.setText(model.getName());
		// The button gets the same three-part tag as the image, though its listener reads only the
		// package name.
		h.open.setTag(model.getPack()+"&"+model.getApk_path()+"&"+model.getObb_path());
		h.image.setTag(model.getPack()+"&"+model.getApk_path()+"&"+model.getObb_path());
	}

	static class Holder {
		ImageView image;
		TextView name;
		Button open;
		public ImageLoader.ImageContainer imageRequest;
	}
}
