/*
 * Shows one gallery's pictures in a ViewPager and swaps in neighbouring galleries on demand.
 * onCreate reads the extras and picks the data helper for the gallery type. It then passes the
 * first name and URL list to show(name, list), which replaces urls, sets a fresh adapter and
 * resets the page counter. The prev and next buttons call move, which asks the local table for the
 * neighbour of imageId and, if there is none, fetches more galleries and asks again. show(feed)
 * turns the stored paths into URLs and updates imageId, so the next move starts from the gallery
 * now on screen.
 */
package com.prilanor.pujia.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.PictureDataHelper;
import com.prilanor.pujia.mobel.BellePicture;
import com.prilanor.pujia.mobel.BellePicture.BellePictureRequestData;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.anim.ProgressWheel;
import com.prilanor.pujia.util.ViewUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen pager of one gallery's pictures (extras image_name, image_url, image_id, image_type),
 * with buttons to the previous and next gallery of the same type.
 */
public class ImageViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private TextView countView;
    /**
     * Read by the adapter's getCount and by the counter; it is replaced only inside show(name,
     * list), just before a new adapter is set.
     */
    private ArrayList<String> urls;
    /**
     * Id of the gallery on screen: the anchor for prev/next lookups and for the max_id/since_id
     * query, and 0 if the extra is missing.
     */
    private int imageId;
    private int imageType;
    private PictureDataHelper mDataHelper;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = (ViewPager) findViewById(R.id.image_view_viewpager);
        countView = (TextView) findViewById(R.id.image_view_textView);
        pager.setOnPageChangeListener(this);
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();

        // image_type is numbered as getViewDataHelper and getViewURL number their galleries.
        imageId = getIntent().getIntExtra("image_id", 0);
        imageType = getIntent().getIntExtra("image_type", 0);
        mDataHelper = ViewUtils.getViewDataHelper(this, imageType);
        findViewById(R.id.image_view_prev_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(false);
            }
        });
        findViewById(R.id.image_view_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(true);
            }
        });
        show(getIntent().getStringExtra("image_name"), getIntent().getStringArrayListExtra("image_url"));
    }

    private void show(String name, ArrayList<String> list) {
        setTitle(name);
        urls = list;
        pager.setAdapter(new ImagePagerAdapter());
        // The pager does not report its first page through the listener, so the counter is set by
        // hand, e.g. "1/12" for a twelve-picture gallery.
        onPageSelected(0);
    }

    /**
     * The gallery's full-size pictures by PictureFragment's rule: HOST + the stored path minus its
     * last 21 characters.
     */
    private void show(BellePicture feed) {
        imageId = feed.getGallery_id();
        ArrayList<String> list = new ArrayList<>();
        for (String path : feed.getImgs()) {
            // Each stored path must be at least 21 characters long; a 40-character path keeps its
            // first 19 characters and gets HOST in front.
            list.add(DataConest.HOST + path.substring(0, path.length() - 21));
        }
        show(feed.getTitle(), list);
    }

    /**
     * forward takes the helper's next (the next higher gallery id), otherwise its prev. When the
     * local table has none, the galleries beyond (max_id for higher ids, since_id for lower) are
     * fetched, stored and looked up again.
     */
    private void move(final boolean forward) {
        BellePicture feed = forward ? mDataHelper.next(imageId) : mDataHelper.prev(imageId);
        if (feed != null) {
            show(feed);
            return;
        }
        // Example: with imageId 120, a forward miss requests getViewURL(imageType) + "?max_id=120"
        // and a backward miss uses "?since_id=120".
        String url = ViewUtils.getViewURL(imageType) + (forward ? "?max_id=" : "?since_id=") + imageId;
        executeRequest(new GsonRequest<>(url, BellePictureRequestData.class,
                new Response.Listener<BellePictureRequestData>() {
                    @Override
                    public void onResponse(BellePictureRequestData response) {
                        // The rows are stored before the lookup is repeated, so the neighbour is
                        // found in the table, not in the response; if it is still missing, the
                        // current gallery stays on screen.
                        mDataHelper.bulkInsert(response.data);
                        BellePicture feed = forward ? mDataHelper.next(imageId) : mDataHelper.prev(imageId);
                        if (feed != null) {
                            show(feed);
                        }
                    }
                }, errorListener()));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, hence the +1: the third page of twelve reads "3/12".
        countView.setText((position + 1) + "/" + urls.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One zoomable page per URL (layout dialog_imageview, as PhotoDialog), loaded when the pager
     * asks for it.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated page itself as its key, so an identity check
            // matches page to key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(ImageViewActivity.this).inflate(R.layout.dialog_imageview, container, false);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.dialog_photoView);
            final ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.dialog_progressWheel);
            // Loads the URL at this position into the PhotoView with disk caching and EXIF
            // orientation; the wheel follows the download and is hidden once the bitmap is in.
            ImageLoader.getInstance().displayImage(urls.get(position), photoView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressWheel.setVisibility(View.GONE);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Turns bytes read into degrees for ProgressWheel; the long keeps 360
                            // * current from overflowing int on large files, e.g. 512 of 2048
                            // gives 90.
                            progressWheel.setProgress((int) (360L * current / total));
                        }
                    });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key from instantiateItem is the view itself, so it can be removed directly.
            container.removeView((View) object);
        }
    }
}
