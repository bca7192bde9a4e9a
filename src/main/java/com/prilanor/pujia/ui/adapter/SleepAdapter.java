/*
 * Shows a chat-style list of Sleep messages, each row choosing a left or right layout by the
 * item's state and loading an avatar from the item's image URL. The list starts with one help
 * message whose state is 2, and addData appends an item and refreshes the list.
 */
package com.prilanor.pujia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.prilanor.pujia.R;
import com.prilanor.pujia.mobel.Sleep;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SleepAdapter extends BaseAdapter {

    List<Sleep> data;
    private LayoutInflater mLayoutInflater;
    private Context context;
    /**
     * Opaque light grey, used as both loading and error image for avatars.
     */
    private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));


    /**
     * The context must be an Activity for its inflater; the ListView argument is not stored.
     */
    public SleepAdapter(Context context, ListView listView) {
        mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.data = new ArrayList<>();
        this.data.add(new Sleep(2, "睡眠助手", "发送内容包含“陪我睡”或“跟你睡”即可进行陪睡\n" +
                "用#号括起人名还可以点名哦，比如#福山润#陪我睡", "", "http://www.appsite.example/static/img/tx.jpg"));
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Sleep getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Sleep sleep = data.get(position);
        // State 2 gets the left layout and every other state the right one; a new view is inflated
        // on every call, so a recycled view of the other layout is never reused.
        if (sleep.getState() == 2 ){
            view = mLayoutInflater.inflate(R.layout.listitem_sleep_left, null);
        }else {
            view = mLayoutInflater.inflate(R.layout.listitem_sleep_right, null);

        }
        final Holder holder = new Holder();
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
        }


        holder.message = (TextView) view.findViewById(R.id.sleep_item_text);
        holder.username = (TextView) view.findViewById(R.id.sleep_item_username);
        holder.userhead = (ImageView) view.findViewById(R.id.sleep_item_userhead);

        holder.message.setText(sleep.getMsg());
        holder.username.setText(sleep.getWho());
        // An empty image URL starts no request and leaves the avatar as the layout defines it.
        if (!StringUtils.isEmpty(sleep.getImage())) {
            holder.imageRequest =
                    ImageCacheManager.loadImage(sleep.getImage(),
                            ImageCacheManager.getImageListener(holder.userhead,
                                    mDefaultImageDrawable, mDefaultImageDrawable, 2));


        }
        return view;
    }
    public void addData( Sleep sleep){
        this.data.add(sleep);
        // Refreshes the list so the appended message appears.
        notifyDataSetChanged();
    }

    public Sleep getSleep(int pos){
        // Positions outside 0 to size minus one return null; with only the initial item,
        // getSleep(1) returns null.
        if (pos < this.data.size() && pos >= 0)
            return this.data.get(pos);
        else
            return null;
    }
    /**
     * Built anew for each row and never stored as the view's tag.
     */
    public static class Holder {
        public ImageLoader.ImageContainer imageRequest;
        public TextView message;
        public TextView username;
        public ImageView userhead;

    }
}
