/*
 * Shows one or more images full screen in a swipeable pager with a current/total counter. All
 * pages are built up front in onCreate. Each URL gets its own inflated view holding a zoomable
 * PhotoView, a PhotoViewAttacher and a ProgressWheel, and Universal Image Loader fills the image
 * while driving the wheel. The adapter only adds and removes these prebuilt views, and the dialog
 * listens to page changes to update the counter. Tapping a photo closes the dialog.
 */
package com.prilanor.pujia.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.ui.anim.ProgressWheel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoDialog extends Dialog implements ViewPager.OnPageChangeListener {
    private ArrayList<View> views;
    private ArrayList<PhotoView> photoViews;
    private ArrayList<ProgressWheel> progressWheels;
    private ArrayList<PhotoViewAttacher> mAttachers;

    Context context;
    private List<String> urls;
    private TextView tv;
    private ViewPager pager;


    /**
     * Starts with an empty list, so onCreate builds no pages and the counter reads 1/0.
     */
    public PhotoDialog(Context context) {
        super(context);
        this.urls = new ArrayList<>();
        this.context = context;
    }

    /**
     * Each entry is a path appended to DataConest.HOST; the host followed by /a.jpg becomes the
     * URL for that page.
     */
    public PhotoDialog(Context context, int theme, List<String> urls) {
        super(context, theme);
        this.urls = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            this.urls.add(DataConest.HOST + urls.get(i));
        }
        this.context = context;
    }

    /**
     * Unlike the list constructor, the single URL is used as given with no host prefix, so it must
     * already be complete.
     */
    public PhotoDialog(Context context, int theme, String url) {
        super(context, theme);
        this.urls = new ArrayList<>();
        this.urls.add(url);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_dialog);
        views = new ArrayList<View>();
        tv = (TextView) findViewById(R.id.dialog_textView);
        // The pager opens on the first page, so the counter starts at 1.
        tv.setText("1/" + urls.size());
        pager = (ViewPager) findViewById(R.id.dialog_viewpage);
        photoViews = new ArrayList<PhotoView>();
        mAttachers = new ArrayList<>();
        progressWheels = new ArrayList<>();

        for (int i = 0; i < urls.size(); i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_imageview, null);
            final PhotoView imageView = (PhotoView) view.findViewById(R.id.dialog_photoView);
            final ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.dialog_progressWheel);
            final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
            photoViews.add(imageView);
            mAttachers.add(attacher);
            progressWheels.add(progressWheel);

            attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                   dismiss();
                }
            });


            // Caches the download on disk and honours EXIF orientation.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();

            ImageLoader.getInstance().displayImage(urls.get(i), imageView,
                    options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressWheel.setVisibility(View.GONE);
                            // Lets the attacher recompute its zoom and pan state for the newly set
                            // bitmap.
                            attacher.update();
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Scales progress to the wheel's 0 to 360 range; multiplying as a long
                            // keeps large byte counts from overflowing int, e.g. 50 of 200 gives
                            // 90.
                            progressWheel.setProgress((int) (360L * current / total));
                        }
                    });
            views.add(view);
        }


        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the view itself, so identity decides the match.
                return view == object;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(views.get(position));
            }

            // Returns the prebuilt view for the position instead of creating a new one, so a page
            // keeps its loaded image when it scrolls out and back.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
        };
        pager.setAdapter(mPagerAdapter);
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so position 2 of 5 shows 3/5.
        tv.setText((position + 1) + "/" + urls.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
