/*
 * Binds a cursor of pictures to grid cells, each showing the first image and an optional title.
 * bindView keeps the bound picture in the cell's Holder, so getItemFromView can return it from a
 * view without moving the cursor.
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
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BellePicture;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.ui.view.PictureGridView;
import com.prilanor.pujia.util.StringUtils;

public class PictureAdapter extends CursorAdapter {

    private LayoutInflater mLayoutInflater;
    private PictureGridView mListView;
    /**
     * Grey fallback used as the loading and error image, and when a picture has no images.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

    public PictureAdapter(Context context, PictureGridView gridView) {
        super(context, null, false);
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        mListView = gridView;
    }

    @Override
    public BellePicture getItem(int position) {
        BellePicture picture = null;
        // Returns null with no cursor or a position past the end; moves the shared cursor.
        if (mCursor != null && mCursor.getCount() > position) {
            mCursor.moveToPosition(position);
            picture = BellePicture.fromCursor(mCursor);
        }
        return picture;
    }


    @Override
    public View newView(Context context, Cursor cursor,
                        ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.listitem_picture, null);
        Holder holder = new Holder();
        holder.caption = ((TextView) view.findViewById(R.id.iv_title));
        holder.image = (ImageView) view.findViewById(R.id.iv_normal);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        // Cancelling the previous request keeps a late image for an earlier picture from landing
        // in a recycled cell.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
        }
        BellePicture picture = BellePicture.fromCursor(cursor);
        // Only the first image URL is loaded.
        if (!picture.getImgs().isEmpty()) {
            holder.imageRequest = ImageCacheManager.loadImage(
                    (DataConest.HOST + picture.getImgs().get(0)),
                    ImageCacheManager.getImageListener(holder.image,
                            mDefaultImageDrawable, mDefaultImageDrawable, 0));
        } else {
            holder.image.setImageDrawable(mDefaultImageDrawable);
        }
        holder.bellePicture = picture;
        // Visibility is set both ways because cells are recycled.
        if (StringUtils.isEmpty(picture.getTitle())) {
            holder.caption.setVisibility(View.GONE);
        }
        else {
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setText(picture.getTitle());
        }
    }
	
	/**
	 * Returns the picture from the last bindView of this view; the view must carry this adapter's
	 * Holder as its tag.
	 */
	public BellePicture getItemFromView(View view)
	{
		Holder holder = (Holder) view.getTag();
		return holder.bellePicture;
	}

	
	static class Holder {
		BellePicture bellePicture;
		TextView caption;
		ImageView image;
		public ImageLoader.ImageContainer imageRequest;
	}
}
