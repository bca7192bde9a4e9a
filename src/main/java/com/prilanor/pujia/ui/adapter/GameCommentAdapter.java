/*
 * Turns cursor rows of game comments into list rows showing the author's avatar, name, a relative
 * date and the comment content. Each row's views are cached in a Holder kept as the view's tag.
 * bindView cancels the row's earlier avatar load before starting a new one, and
 * ViewUtils.setImageView lays the content into the row's LinearLayout.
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
import com.prilanor.pujia.mobel.GameComment;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.ViewUtils;

public class GameCommentAdapter extends CursorAdapter {

    /**
     * Kept for ViewUtils.setImageView in bindView.
     */
    private Context context;
    private LayoutInflater mLayoutInflater;
    private ListView mListView;
    /**
     * Opaque light grey, used as both the placeholder and the error image for avatars.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

    public GameCommentAdapter(Context context, ListView listView) {
        super(context, null, false);
        this.context = context;
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.mListView = listView;
    }


    @Override
    public GameComment getItem(int position) {
        // Returns null when there is no cursor or the position is at or past the row count.
        if ( mCursor != null && mCursor.getCount() > position) {
            mCursor.moveToPosition(position);
            return GameComment.fromCursor(mCursor);
        } else {
            return null;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.listitem_game_topic, null);
        Holder holder = new Holder();
        holder.content = (LinearLayout) view.findViewById(R.id.game_topic_item_content);
        holder.image = (ImageView) view.findViewById(R.id.game_topic_item_image);
        holder.date = (TextView) view.findViewById(R.id.game_topic_item_date);
        holder.userName = (TextView) view.findViewById(R.id.game_topic_item_user_name);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();

        // A recycled view may still have an avatar loading for its previous comment; cancelling it
        // stops that image replacing this one.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
        }


        // Header views count in list positions, so their number is added before the checked
        // lookup.
        view.setEnabled(!mListView.isItemChecked(cursor.getPosition()
                + mListView.getHeaderViewsCount()));


        final GameComment comment = GameComment.fromCursor(cursor);

        // Avatar paths are relative to DataConest.HOST; an empty path shows the placeholder and
        // sends no request.
        if (!comment.getUser_gravatar().isEmpty()) {

            holder.imageRequest = ImageCacheManager.loadImage(DataConest.HOST + comment.getUser_gravatar(),
                    ImageCacheManager.getImageListener(
                            holder.image,
                            mDefaultImageDrawable,
                            mDefaultImageDrawable, 2)
            );
        } else {
            holder.image.setImageDrawable(mDefaultImageDrawable);
        }
        String content = comment.getContent();
        // The creation time is shown as StringUtils.dateDiff's relative form, not as a raw date.
        holder.date.setText(StringUtils.dateDiff(comment.getCreated_on()));
        holder.userName.setText(comment.getUser_name());
        // The content string is rendered into the holder's LinearLayout, using the context stored
        // by the constructor.
        ViewUtils.setImageView(content, holder.content, context);

    }


    /**
     * Filled once in newView and reused on each bind of the same view.
     */
    static class Holder {
        public ImageLoader.ImageContainer imageRequest;
        TextView date;
        TextView userName;
        LinearLayout content;
        ImageView image;
        boolean tellLoad;


    }


}
