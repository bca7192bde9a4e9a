/*
 * Binds BBSTopic rows from a cursor to list items that show an avatar, user name, a date string
 * and the topic content. As in the other cursor adapters, newView builds an item and its Holder
 * once. bindView refills the item from the cursor's current row after cancelling any avatar
 * request still pending from the view's earlier row. The content text is passed to
 * ViewUtils.setImageView together with the item's content LinearLayout and the context kept by the
 * constructor.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BBSTopic;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.ViewUtils;

import java.text.SimpleDateFormat;

/**
 * Adapter for loading {@link BBSTopic} rows from a {@link Cursor} into a list.
 */
public class BBSTopicAdapter extends CursorAdapter {

	/**
	 * Cached child views of one item; imageRequest lets a later bind cancel the avatar load that
	 * an earlier bind started.
	 */
	static class Holder {
		public ImageLoader.ImageContainer imageRequest;
		TextView userName;
		TextView date;
		LinearLayout content;
		ImageView image;
		boolean tellLoad;
	}

	final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private Drawable mDefaultImageDrawable;

	private LayoutInflater mLayoutInflater;

	private ListView mListView;

	private Context context;

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Constructor that sets the cursor to null and sets {@code false} for
	 * auto-requery.
	 * 
	 * @param context
	 *            The context
	 */
	public BBSTopicAdapter(Context context, ListView listView) {
		super(context, null, false);
		// Kept for bindView's ViewUtils.setImageView call. The same context must also be an
		// Activity for the inflater cast below.
		this.context = context;
		mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		this.mListView = listView;

	}

	@Override
	public BBSTopic getItem(int position) {
		// Move cursor to the position
		if (mCursor != null && mCursor.getCount() > position) {
			// Returns null when no cursor is set or the position is at or past the row count.
			// Otherwise it repositions the shared cursor before reading the row, and the cursor
			// stays there.
			mCursor.moveToPosition(position);
			return BBSTopic.fromCursor(mCursor);
		}
		else {
			return null;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.listitem_bbs_topic, null);// 明确指定null
		Holder holder = new Holder();
		holder.content = (LinearLayout) view.findViewById(R.id.bbs_topic_item_content);
		holder.image = (ImageView) view.findViewById(R.id.bbs_topic_item_image);
		holder.date = (TextView) view.findViewById(R.id.bbs_topic_item_date);
		holder.userName = (TextView) view.findViewById(R.id.bbs_topic_item_user_name);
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

		// Header views are counted in ListView positions, so they are added to the cursor position
		// before the checked state is read. A checked row is drawn disabled.
		view.setEnabled(!mListView.isItemChecked(cursor.getPosition() + mListView.getHeaderViewsCount()));
		BBSTopic topic = BBSTopic.fromCursor(cursor);
		
		// An empty gravatar path shows the grey placeholder directly. Otherwise the path is
		// appended to DataConest.HOST, and the placeholder is given as both of the listener's
		// drawables.
		if (!topic.getUser_gravatar().isEmpty()) {
			holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + topic.getUser_gravatar(),
					ImageCacheManager.getImageListener(holder.image, mDefaultImageDrawable, mDefaultImageDrawable,
							2));
		} else {
			holder.image.setImageDrawable(mDefaultImageDrawable);
		}
		String text = topic.getContent();
		// The creation time is passed through StringUtils.dateDiff rather than shown as stored.
		holder.date.setText(StringUtils.dateDiff(topic.getCreated_on()));
		holder.userName.setText(topic.getUser_name());
		// This is called on every bind, so the content layout is handed this row's text even when
		// the view was recycled from another row.
		ViewUtils.setImageView(text, holder.content, context);
	}
}
