/*
 * Binds BBS rows from a cursor to list items that show an avatar, user name, subject and creation
 * time. newView inflates an item once and caches its child views in a Holder stored as the view's
 * tag. bindView runs for new and recycled views alike: it reads that Holder back, cancels any
 * avatar request left from the view's earlier row and fills the views from the cursor's current
 * row. The adapter starts without a cursor, so no rows appear until one is supplied.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BBS;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.util.StringUtils;

/**
 * Adapter for loading {@link BBS} rows from a {@link Cursor} into a list.
 */
public class BBSAdapter extends CursorAdapter {


	/**
	 * Child views of one item plus its in-flight avatar request, kept so that a later bind of a
	 * recycled view can cancel that request.
	 */
	static class Holder {
		public ImageLoader.ImageContainer imageRequest;
		TextView userName;
		TextView subject;
		TextView createdOn;
		ImageView image;
	}

	private Drawable mDefaultImageDrawable;

	private LayoutInflater mLayoutInflater;

	private ListView mListView;


	/**
	 * Constructor that sets the cursor to null and sets {@code false} for
	 * auto-requery.
	 * 
	 * @param context
	 *            The context
	 */
	public BBSAdapter(Context context, ListView listView) {
		super(context, null, false);
		mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

		// The context must be an Activity, or this cast throws.
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		this.mListView = listView;

	}

	@Override
	public BBS getItem(int position) {
		// Move cursor to the position
		if (mCursor != null && mCursor.getCount() > position) {
			// This moves the adapter's shared cursor, so afterwards it stays on this row rather
			// than where it was before.
			mCursor.moveToPosition(position);
			return BBS.fromCursor(mCursor);
		}
		else {
			return null;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.listitem_bbs, null);// 明确指定null
		Holder holder = new Holder();
		holder.userName = (TextView) view.findViewById(R.id.bbs_item_user_name);
		holder.subject = (TextView) view.findViewById(R.id.bbs_item_subject);
		holder.createdOn = (TextView) view.findViewById(R.id.bbs_item_created_on);

		holder.image = (ImageView) view.findViewById(R.id.bbs_item_image);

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

		// ListView positions count header views, so the cursor position is shifted by them: with
		// one header, cursor row 0 is list position 1. A checked row is drawn disabled.
		view.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));
		BBS bbs = BBS.fromCursor(cursor);
		// An empty gravatar path loads nothing and shows the grey placeholder. Otherwise the path
		// is appended to DataConest.HOST, and the placeholder is passed as both of the listener's
		// drawables.
		if (!bbs.getUser_gravatar().isEmpty()) {
			holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + bbs.getUser_gravatar(),
					ImageCacheManager.getImageListener(holder.image, mDefaultImageDrawable, mDefaultImageDrawable,
							2));
		} else {
			holder.image.setImageDrawable(mDefaultImageDrawable);
		}
		// The user name is passed through StringUtils.getSubString with a limit of 24 before
		// display; the subject and date are shown as stored.
		holder.userName.setText(StringUtils.getSubString(bbs.getUser_name(), 24));
		holder.subject.setText(bbs.getSubject());
		holder.createdOn.setText(bbs.getCreated_on());
	}

}
