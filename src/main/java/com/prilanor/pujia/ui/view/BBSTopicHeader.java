/*
 * Builds the header view for a forum topic. The constructor inflates the layout, hides the post
 * block and shows a loading footer. setBBSLord later fills in the avatar, content, user name and
 * relative date, then sets the footer to idle and shows the block. getView hands out the root so
 * callers can attach it, for example as a list header.
 */
package com.prilanor.pujia.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BBSLord;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.ViewUtils;

public class BBSTopicHeader {
	
	protected RelativeLayout mBBSTopicHeader;
	
	LinearLayout lordLayout;
	
	ImageView mLoadingImage;
	
	TextView userName;
	
	TextView date;
	
	LinearLayout mLinearLayout;
	
	final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	
	/**
	 * Opaque light grey placeholder, passed to the image listener as both of its drawables.
	 */
	private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));
	
	LoadingFooter loadingFooter ;
	
	Context context ;
	
	public BBSTopicHeader(Context context){
		
		// The footer starts in the loading state so the header shows progress until setBBSLord is
		// called.
		loadingFooter = new LoadingFooter(context);
		loadingFooter.setState(LoadingFooter.State.Loading);
		
        mBBSTopicHeader = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.bbs_topic_header, null);
        // An empty listener makes the header clickable, so taps on it are consumed with no action.
        mBBSTopicHeader.setOnClickListener(new View.OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				
			}
        	
        });
        // Added as the last child of the RelativeLayout, after the inflated children.
        mBBSTopicHeader.addView(loadingFooter.getView());
        // Kept for setBBSLord, which passes it to ViewUtils when building the content views.
        this.context = context;
        lordLayout = (LinearLayout) mBBSTopicHeader.findViewById(R.id.bbs_lord_layout);
        // Hidden until data arrives, so only the loading footer shows at first.
        lordLayout.setVisibility(View.GONE);
        mLoadingImage = (ImageView) mBBSTopicHeader.findViewById(R.id.bbs_lord_item_image);
        userName = (TextView) mBBSTopicHeader.findViewById(R.id.bbs_lord_item_user_name);
        date = (TextView) mBBSTopicHeader.findViewById(R.id.bbs_lord_item_date);
        mLinearLayout = (LinearLayout) mBBSTopicHeader.findViewById(R.id.bbs_lord_item_content);
	}
	
	
	/**
	 * size is only logged. bbsLord must not be null. The avatar URL is DataConest.HOST with the
	 * gravatar path appended.
	 */
	public void setBBSLord(BBSLord bbsLord, int size){
		CLog.e("size=: "+size);
		ImageCacheManager.loadImage(DataConest.HOST+bbsLord.getUser_gravatar(), ImageCacheManager.getImageListener(mLoadingImage, mDefaultImageDrawable, mDefaultImageDrawable, 2));
		ViewUtils.setImageView(bbsLord.getContent(), mLinearLayout, context);
		userName.setText(bbsLord.getUser_name());
		date.setText(StringUtils.dateDiff(bbsLord.getCreated_on()));
		// Must come after the fields are filled, so the block is shown only with its data in
		// place.
		loadingFooter.setState(LoadingFooter.State.Idle);
		lordLayout.setVisibility(View.VISIBLE);

	}
	public View getView(){
		return mBBSTopicHeader;
	}
}
