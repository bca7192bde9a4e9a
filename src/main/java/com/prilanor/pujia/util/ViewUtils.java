/*
 * Groups shared view helpers. They render text with embedded image references into a LinearLayout,
 * convert between px and dp, store and apply color themes, map a gallery column index to its data
 * helper and JSON URL, and rescale bitmaps. Theming works through static state: changeToTheme
 * saves the choice and restarts the activity. onActivityCreateSetTheme then applies the style and
 * fills m200, m500, m700, roundBack and mblack for other UI code to read. Scaling runs
 * calculateSrcRect and calculateDstRect on the same inputs, then draws the source rectangle into
 * the destination rectangle.
 */
package com.prilanor.pujia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.BellePictureDataHelper;
import com.prilanor.pujia.data.CartoonPictureDataHelper;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.IkonPictureDataHelper;
import com.prilanor.pujia.data.PictureDataHelper;
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.ui.dialog.PhotoDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils {
    /**
     * FIT and CROP choose how createScaledBitmap maps the image; NONE, or any other value,
     * stretches the whole image to the requested size.
     */
    public static final int NONE = 0;
    public static final int FIT = 1;
    public static final int CROP = 2;
    /**
     * Light, primary and dark colors of the active theme, filled by onActivityCreateSetTheme.
     */
    public static int m200;
    public static int m500;
    public static int m700;
    public static int mblack ;
    /**
     * Oval drawable in the primary color, rebuilt on every onActivityCreateSetTheme call.
     */
    public static Drawable roundBack;
    /**
     * Theme index read by onActivityCreateSetTheme; only 1 to 12 select a style.
     */
    public static int theme;
    /**
     * Light grey drawable passed as both placeholder drawables to getImageListener for inline
     * images.
     */
    private static Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255,201,201,201));
    /**
     * One LayoutParams instance shared by every view that setImageView adds.
     */
    private  static LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    
    /**
     * Clears the layout, then splits the string at each match of DataConest.IMAGEPATTERN. For text
     * A, match M, text B, the children become TextView A, an image for M, then TextView B. With no
     * match there is a single TextView holding the whole string, and text between adjacent matches
     * becomes an empty TextView.
     */
    public static void setImageView(String string,LinearLayout layout,final Context context){
    	layout.removeAllViews();
		int start= 0;
		Pattern p = Pattern.compile(DataConest.IMAGEPATTERN);
		Matcher m = p.matcher(string);
		while(m.find()){
			TextView tv = new TextView(context);
			tv.setLayoutParams(wrapContentParams);
			tv.setText(string.substring(start, m.start()));
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(16);
			layout.addView(tv);
			// Moves start past the match so the next TextView begins after the image reference.
			start = m.end();
			String URL = m.group();
			// A match that does not begin with 'h' is treated as relative and gets DataConest.HOST
			// prefixed.
			if(URL.charAt(0)!='h'){
				URL=DataConest.HOST+URL;
			}
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(wrapContentParams);
			iv.setAdjustViewBounds(true);
            // Captured copy lets the click listener open PhotoDialog with the resolved URL.
            final String finalURL = URL;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog dialog = new PhotoDialog(context,R.style.MyDialog,finalURL);
                    dialog.show();
                }
            });
			layout.addView(iv);
			ImageCacheManager.loadImage(URL, ImageCacheManager.getImageListener(iv,mDefaultImageDrawable,mDefaultImageDrawable,0));
		}
		// Holds the trailing text after the last match, or the whole string when nothing matched.
		TextView tv = new TextView(context);
        tv.setLayoutParams(wrapContentParams);
		tv.setText(string.substring(start));
		tv.setTextSize(16);
		tv.setTextColor(Color.BLACK);
		layout.addView(tv);
	}

    /**
     * Divides by density and truncates: 31 px at density 2.0 gives 15.
     */
    public static int pxTodip(Context context, float pxValue){
        return (int) (pxValue / context.getResources().getDisplayMetrics().density);
    }

    /**
     * TypedValue multiplies by density, and the cast truncates: 10.5 dp at density 1.5 gives
     * 15.75, returned as 15.
     */
    public static int dipTopx(Context context, float dipValue){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }
    


	/**
	 * Saves the index under "Theme" in SETTING_INFOS. commit writes before returning, so the value
	 * is stored before the restart. It then sets the static field and relaunches the same activity
	 * class so the new theme is applied on creation.
	 */
	public static void changeToTheme(Activity activity, int theme){
		SharedPreferences settings=App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();
        editor.putInt("Theme", theme);
        editor.commit();
		ViewUtils.theme=theme;
		activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }
    /**
     * setTheme only affects views inflated afterwards, so this belongs before the activity sets
     * its content.
     */
    public static void onActivityCreateSetTheme(Activity activity) {

		// Values outside 1 to 12, including the default 0, skip every case. The activity then
		// keeps its declared theme, and the three colors keep whatever they held before.
		switch (ViewUtils.theme) {

		case 1:
			activity.setTheme(R.style.AppTheme_SAND);
			m500 = App.getContext().getResources().getColor(R.color.sand_primary);
			m200 = App.getContext().getResources().getColor(R.color.sand_light);
	        m700 = App.getContext().getResources().getColor(R.color.sand_dark);
			break;
		case 2:
			activity.setTheme(R.style.AppTheme_ORANGE);
			m500 = App.getContext().getResources().getColor(R.color.orange_primary);
			m200 = App.getContext().getResources().getColor(R.color.orange_light);
	        m700 = App.getContext().getResources().getColor(R.color.orange_dark);
			break;
		case 3:
			activity.setTheme(R.style.AppTheme_CANDY);
			m500 = App.getContext().getResources().getColor(R.color.candy_primary);
			m200 = App.getContext().getResources().getColor(R.color.candy_light);
	        m700 = App.getContext().getResources().getColor(R.color.candy_dark);
			break;
		case 4:
			activity.setTheme(R.style.AppTheme_BLOSSOM);
			m500 = App.getContext().getResources().getColor(R.color.blossom_primary);
			m200 = App.getContext().getResources().getColor(R.color.blossom_light);
	        m700 = App.getContext().getResources().getColor(R.color.blossom_dark);
			break;
		case 5:
			activity.setTheme(R.style.AppTheme_GRAPE);
			m500 = App.getContext().getResources().getColor(R.color.grape_primary);
			m200 = App.getContext().getResources().getColor(R.color.grape_light);
	        m700 = App.getContext().getResources().getColor(R.color.grape_dark);
			break;
		case 6:
			activity.setTheme(R.style.AppTheme_DEEP);
			m500 = App.getContext().getResources().getColor(R.color.deep_primary);
			m200 = App.getContext().getResources().getColor(R.color.deep_light);
	        m700 = App.getContext().getResources().getColor(R.color.deep_dark);
			break;
		case 7:
			activity.setTheme(R.style.AppTheme_SKY);
			m500 = App.getContext().getResources().getColor(R.color.sky_primary);
			m200 = App.getContext().getResources().getColor(R.color.sky_light);
	        m700 = App.getContext().getResources().getColor(R.color.sky_dark);
			break;
		case 8:
			activity.setTheme(R.style.AppTheme_GRASS);
			m500 = App.getContext().getResources().getColor(R.color.grass_primary);
			m200 = App.getContext().getResources().getColor(R.color.grass_light);
	        m700 = App.getContext().getResources().getColor(R.color.grass_dark);
			break;
		case 9:
			activity.setTheme(R.style.AppTheme_DARK);
			m500 = App.getContext().getResources().getColor(R.color.dark_primary);
			m200 = App.getContext().getResources().getColor(R.color.dark_light);
	        m700 = App.getContext().getResources().getColor(R.color.dark_dark);
			break;
		case 10:
			activity.setTheme(R.style.AppTheme_SNOW);
			m500 = App.getContext().getResources().getColor(R.color.snow_primary);
			m200 = App.getContext().getResources().getColor(R.color.snow_light);
	        m700 = App.getContext().getResources().getColor(R.color.snow_dark);
			break;
		case 11:
			activity.setTheme(R.style.AppTheme_SEA);
			m500 = App.getContext().getResources().getColor(R.color.sea_primary);
			m200 = App.getContext().getResources().getColor(R.color.sea_light);
	        m700 = App.getContext().getResources().getColor(R.color.sea_dark);
			break;
		case 12:
			activity.setTheme(R.style.AppTheme_BLOOD);
			m500 = App.getContext().getResources().getColor(R.color.blood_primary);
			m200 = App.getContext().getResources().getColor(R.color.blood_light);
	        m700 = App.getContext().getResources().getColor(R.color.blood_dark);
			break;
		}
		// Runs for every theme value, so roundBack always follows the current m500, which is 0 if
		// no case has ever run.
		OvalShape ovalShape = new OvalShape();
		ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
		shapeDrawable.getPaint().setColor(m500);
		ViewUtils.roundBack = shapeDrawable;
		// mblack uses the same color whichever theme is active.
		ViewUtils.mblack = App.getContext().getResources().getColor(R.color.dark_darker);
	}


	/**
	 * Columns 0 to 3 select a helper and any other value returns null. The numbering matches
	 * getViewURL.
	 */
	public static PictureDataHelper getViewDataHelper(Context context,int column){
		PictureDataHelper helper;
		CLog.d(column);
		switch (column) {
		case 0:
			helper = new PictureDataHelper(context);
			break;
		case 1:
			helper = new BellePictureDataHelper(context);
			break;
		case 2:
			helper = new CartoonPictureDataHelper(context);
			break;
		case 3:
			helper = new IkonPictureDataHelper(context);
			break;
		default:
			helper = null;
		}
		return helper;
	}

	/**
	 * Uses the same column numbering as getViewDataHelper; an unknown column returns null.
	 */
	public static String getViewURL(int column){
		String URL;
		switch (column) {
		case 0:
			URL= DataConest.URLGALLERYJSON;
			break;
		case 1:
			URL= DataConest.URLBELLEGALLERYJSON;
			break;
		case 2:
			URL= DataConest.URLCARTOONGALLERYJSON;
			break;
		case 3:
			URL= DataConest.URLIKONGALLERYJSON;
			break;
		default:
			URL=null;
		}
		return URL;
	}



	/**
	 * For CROP, keeps a centred slice of the source with the target aspect ratio; other styles
	 * keep the whole image.
	 */
	private static Rect calculateSrcRect(int cameraImageWidth, int cameraImageHeight, int reqWidth, int reqHeight,int style) {

		Rect srcRect;
		if (style == CROP) {
			final float srcAspect = (float) cameraImageWidth / (float) cameraImageHeight;
			final float dstAspect = (float) reqWidth / (float) reqHeight;
			// For a 400x200 source into 100x100, srcAspect 2 is greater than 1, so the width
			// becomes 200 and left 100, giving (100,0,300,200). A 200x400 source instead takes the
			// else branch and gives (0,100,200,300).
			if (srcAspect > dstAspect) {
				final int srcRectWidth = (int) (cameraImageHeight * dstAspect);
				final int srcRectLeft = (cameraImageWidth - srcRectWidth) / 2;
				srcRect = new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, cameraImageHeight);
			} else {
				final int srcRectHeight = (int) (cameraImageWidth / dstAspect);
				final int srcRectTop = (cameraImageHeight - srcRectHeight) / 2;
				srcRect = new Rect(0, srcRectTop, cameraImageWidth, srcRectTop + srcRectHeight);
			}
		} else {
			srcRect = new Rect(0, 0, cameraImageWidth, cameraImageHeight);
		}
		return srcRect;
	}

	/**
	 * For FIT, shrinks one side of the requested box so the whole image keeps its aspect ratio;
	 * other styles fill reqWidth by reqHeight.
	 */
	private static Rect calculateDstRect(int cameraImageWidth, int cameraImageHeight, int reqWidth, int reqHeight, int style) {

		Rect dstRect;
		if (style == FIT) {
			final float srcAspect = (float) cameraImageWidth / (float) cameraImageHeight;
			final float dstAspect = (float) reqWidth / (float) reqHeight;

			// 400x200 into 100x100 gives (0,0,100,50). 200x400 takes the else branch and gives
			// (0,0,50,100).
			if (srcAspect > dstAspect) {
				dstRect = new Rect(0, 0, reqWidth, (int) (reqWidth / srcAspect));
			} else {
				dstRect = new Rect(0, 0, (int) (reqHeight * srcAspect), reqHeight);
			}
		} else {
			dstRect = new Rect(0, 0, reqWidth, reqHeight);
		}
		return dstRect;
	}
	/**
	 * The output takes the size of dstRect, so FIT can return a bitmap smaller than requested,
	 * while CROP and NONE return exactly reqWidth by reqHeight.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int reqWidth, int reqHeight, int style) {
		final Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), reqWidth, reqHeight, style);
		final Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), reqWidth, reqHeight, style);

		final Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(scaledBitmap);
		// Bitmap filtering plus anti-aliasing smooths the resampling when drawing srcRect into
		// dstRect.
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		paint.setAntiAlias(true);
		canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, paint);
		return scaledBitmap;
	}
}
