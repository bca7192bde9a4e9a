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

/**
 * Shows pictures from a cursor in a PictureGridView, using the first image of each entry.
 */
public class PictureAdapter extends CursorAdapter {

    private LayoutInflater mLayoutInflater;
    private PictureGridView mListView;
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

    public PictureAdapter(Context context, PictureGridView lv) {
        // No initial cursor and no auto-requery. A cursor must be supplied later.
        super(context, null, false);
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        mListView = lv;
    }

    @Override
    public BellePicture getItem(int position) {
        BellePicture News = null;
        // Positions at or past the row count return null.
        if (mCursor != null && mCursor.getCount() > position) {
            mCursor.moveToPosition(position);
            News = BellePicture.fromCursor(mCursor);
        }
        return News;
    }


    @Override
    public View newView(Context paramContext, Cursor paramCursor,
                        ViewGroup paramViewGroup) {
        View localView = mLayoutInflater.inflate(R.layout.listitem_picture, null);
        Holder holder = new Holder();
        holder.caption = ((TextView) localView.findViewById(R.id.iv_title));
        holder.image = (ImageView) localView.findViewById(R.id.iv_normal);
        localView.setTag(holder);
        return localView;
    }

    @Override
    public void bindView(View paramView, Context paramContext, Cursor paramCursor) {
        Holder holder = (Holder) paramView.getTag();
        // Cancels the pending load for the previous item before the recycled view is rebound.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
        }
        BellePicture News = BellePicture.fromCursor(paramCursor);
        // Only the first image is loaded. Entries with an empty image list send no request.
        if (!News.getImgs().isEmpty()) {
            holder.imageRequest = ImageCacheManager.loadImage(
                    (DataConest.HOST + News.getImgs().get(0)),
                    ImageCacheManager.getImageListener(holder.image,
                            mDefaultImageDrawable, mDefaultImageDrawable, 0));
        } else {
            holder.image.setImageDrawable(mDefaultImageDrawable);
        }
        // Kept on the holder so getItemFromView can return the item without moving the cursor.
        holder.bellePicture = News;
        // Both branches set visibility because recycled rows may carry the other state.
        if (StringUtils.isEmpty(News.getTitle())) {
            holder.caption.setVisibility(View.GONE);
        }
        else {
            holder.caption.setVisibility(View.VISIBLE);
            holder.caption.setText(News.getTitle());
        }
    }
	
	/**
	 * The view must come from this adapter's newView, or the tag is not a Holder.
	 */
	public BellePicture getItemFromView(View paramView)
	{
		Holder holder = (Holder) paramView.getTag();
		return holder.bellePicture;
	}

	
	static class Holder {
		BellePicture bellePicture;
		TextView caption;
		ImageView image;
		public ImageLoader.ImageContainer imageRequest;
	}
}
