/*
 * Shows a list of tag strings as coloured buttons. Pressing a button opens GameTagActivity for
 * that tag, with a scene transition started from the hosting MainActivity. The list is held as
 * given and indexed directly by position, and each item id is simply its position.
 */
package com.prilanor.pujia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.GameTagActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.util.ViewUtils;

import java.util.List;

public class CollectTagAdapter extends BaseAdapter {

	public static class Holder {

		public Button button;
	}

	private Drawable mDefaultImageDrawable;

	private LayoutInflater mLayoutInflater;

	private MainActivity context;

	List<String> data;

	/**
	 * @param context
	 *            The context, a {@link MainActivity}
	 */
	public CollectTagAdapter(Context context, List<String> data) {
		this.mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
		this.mLayoutInflater = ((Activity) context).getLayoutInflater();
		this.data = data;
		// The context must be a MainActivity. It is the activity from which the transition and the
		// new activity start.
		this.context = (MainActivity) context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public String getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String tag = data.get(position);

		// Colours repeat every three positions: remainder 0 gives m500, 1 gives m700 and 2 gives
		// m200. For example, position 4 gives 4 % 3 = 1 and so m700.
		int color;
		if (position % 3 == 0) {
			color = ViewUtils.m500;
		}
		else if (position % 3 == 1) {
			color = ViewUtils.m700;
		}
		else {
			color = ViewUtils.m200;
		}

		// A fresh item is inflated on every call and convertView is not reused, so each button
		// gets its own listener bound to this position's tag.
		View view = mLayoutInflater.inflate(R.layout.listitem_collect_tag, null);
		Holder holder = new Holder();
		holder.button = (Button) view.findViewById(R.id.collect_tag_item_button);
		holder.button.setBackground(new ColorDrawable(color));
		holder.button.setText(tag);
		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context);
				Intent intent = new Intent(context, GameTagActivity.class);
				// The tag string travels to GameTagActivity under the extra key game_tag.
				intent.putExtra("game_tag", tag);
				ActivityCompat.startActivity(context, intent, options.toBundle());
			}
		});

		return view;
	}

}
