package com.prilanor.pujia.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.PictureDataHelper;
import com.prilanor.pujia.mobel.BellePicture;
import com.prilanor.pujia.mobel.BellePicture.BellePictureRequestData;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.anim.ProgressWheel;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen pager of one gallery's pictures, with buttons to the previous and next gallery of the
 * same type.
 */
public class ImageViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    public static final String IMAGE_NAME = "image_name";
    public static final String IMAGE_URL = "image_url";
    public static final String IMAGE_ID = "image_id";
    public static final String IMAGE_TYPE = "image_type";

    private ViewPager pager;
    private TextView countView;
    private ArrayList<String> urls = new ArrayList<String>();
    private int imageId;
    private int imageType;
    /**
     * Chosen by image_type (0 picture, 1 belle, 2 cartoon, 3 ikon); null for any other type, and
     * then the gallery buttons are hidden.
     */
    private PictureDataHelper mDataHelper;
    private DisplayImageOptions options;
    /**
     * True while a request for more galleries is out, so a second tap sends nothing.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        pager = (ViewPager) findViewById(R.id.image_view_viewpager);
        countView = (TextView) findViewById(R.id.image_view_textView);
        pager.addOnPageChangeListener(this);
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();

        imageId = getIntent().getIntExtra(IMAGE_ID, -1);
        imageType = getIntent().getIntExtra(IMAGE_TYPE, 0);
        mDataHelper = ViewUtils.getViewDataHelper(App.getContext(), imageType);

        Button prevButton = (Button) findViewById(R.id.image_view_prev_button);
        Button nextButton = (Button) findViewById(R.id.image_view_next_button);
        if (mDataHelper == null) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(false);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                move(true);
            }
        });

        ArrayList<String> given = getIntent().getStringArrayListExtra(IMAGE_URL);
        show(getIntent().getStringExtra(IMAGE_NAME), given != null ? given : new ArrayList<String>());
    }

    /**
     * Full-size URLs of a gallery, by the rule PictureFragment uses when it starts this screen:
     * HOST + the stored path minus its last 21 characters (the thumbnail suffix).
     */
    private static ArrayList<String> toImageUrls(BellePicture feed) {
        ArrayList<String> list = new ArrayList<String>();
        if (feed.getImgs() == null) {
            return list;
        }
        for (String path : feed.getImgs()) {
            if (path != null && path.length() > 21) {
                list.add(DataConest.HOST + path.substring(0, path.length() - 21));
            }
        }
        return list;
    }

    private void show(String name, ArrayList<String> list) {
        setTitle(name);
        urls = list;
        pager.setAdapter(new ImagePagerAdapter(list));
        pager.setCurrentItem(0);
        onPageSelected(0);
    }

    private void show(BellePicture feed) {
        imageId = feed.getGallery_id();
        show(feed.getTitle(), toImageUrls(feed));
    }

    /**
     * forward takes the helper's next (the next higher gallery id), otherwise its prev. When the
     * local table has no such gallery, the gallery list is asked for more (getViewURL with max_id
     * for higher ids, since_id for lower ones), stored, and looked up again.
     */
    private void move(boolean forward) {
        if (mDataHelper == null || loading) {
            return;
        }
        BellePicture feed = forward ? mDataHelper.next(imageId) : mDataHelper.prev(imageId);
        if (feed != null) {
            show(feed);
            return;
        }
        loading = true;
        String url = ViewUtils.getViewURL(imageType) + (forward ? "?max_id=" : "?since_id=") + imageId;
        CLog.d("image more " + url);
        executeRequest(new GsonRequest<BellePictureRequestData>(url, BellePictureRequestData.class,
                responseListener(forward), errorListener()));
    }

    private Response.Listener<BellePictureRequestData> responseListener(final boolean forward) {
        return new Response.Listener<BellePictureRequestData>() {
            @Override
            public void onResponse(final BellePictureRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, BellePicture>() {
                    @Override
                    protected BellePicture doInBackground(Object... params) {
                        if (response != null && response.data != null && response.data.size() > 0) {
                            mDataHelper.bulkInsert(response.data);
                        }
                        return forward ? mDataHelper.next(imageId) : mDataHelper.prev(imageId);
                    }

                    @Override
                    protected void onPostExecute(BellePicture feed) {
                        super.onPostExecute(feed);
                        loading = false;
                        if (isFinishing()) {
                            return;
                        }
                        if (feed != null) {
                            show(feed);
                        } else {
                            Toast.makeText(App.getContext(), forward ? "已经是最新一组了" : "已经是最后一组了",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
    }

    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("imageview " + error);
                loading = false;
                Toast.makeText(App.getContext(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onStop() {
        // BaseActivity cancels the pending requests here, so their listeners never reset the flag.
        loading = false;
        super.onStop();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Zero-based, so page 0 shows "1/n"; an empty gallery shows "0/0".
        countView.setText((urls.isEmpty() ? 0 : position + 1) + "/" + urls.size());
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

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ImageView");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ImageView");
        MobclickAgent.onResume(this);
    }

    /**
     * One zoomable page per URL (layout dialog_imageview: PhotoView + ProgressWheel), built and
     * loaded when the pager asks for it.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private final ArrayList<String> list;

        ImagePagerAdapter(ArrayList<String> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(ImageViewActivity.this).inflate(R.layout.dialog_imageview, container, false);
            PhotoView photoView = (PhotoView) view.findViewById(R.id.dialog_photoView);
            final ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.dialog_progressWheel);
            ImageLoader.getInstance().displayImage(list.get(position), photoView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Hidden only on success; a failed load leaves the wheel showing.
                            progressWheel.setVisibility(View.GONE);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Loaded bytes as a 0–360 arc, in long so large files do not overflow; an unknown
                            // length shows nothing.
                            if (total > 0) {
                                progressWheel.setProgress((int) (360L * current / total));
                            }
                        }
                    });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ImageLoader.getInstance().cancelDisplayTask((PhotoView) view.findViewById(R.id.dialog_photoView));
            container.removeView(view);
        }
    }

    /**
     * The pager of activity_image_view. A pinch on a PhotoView can make ViewPager's
     * onInterceptTouchEvent throw "pointerIndex out of range" (PhotoView's README, HackyViewPager);
     * that event is just not intercepted.
     */
    public static class ImagePager extends ViewPager {

        public ImagePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
}
