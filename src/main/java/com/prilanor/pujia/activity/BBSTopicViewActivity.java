/*
 * Shows the topics of one forum, chosen by a positive id in the launching intent. Rows go through
 * a local store: network pages are bulk-inserted by BBSTopicDataHelper, and a cursor loader feeds
 * them to the adapter. The forum's lead post is fetched by a separate request and handed to the
 * list view through a main-thread Handler. Paging state (mMaxId, mSinceId, end) is written by
 * background response tasks and by onLoadFinished, and is read when building URLs. A picked image
 * is uploaded, and its returned URL is appended to the reply text.
 */
package com.prilanor.pujia.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.data.BBSTopicDataHelper;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BBSLord;
import com.prilanor.pujia.mobel.BBSTopic;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.BBSTopicAdapter;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.dialog.UploadDialog;
import com.prilanor.pujia.ui.listview.BBSTopicListView;
import com.prilanor.pujia.ui.view.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.ListViewUtils;
import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BBSTopicViewActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Intent extra keys. A missing or non-positive BBS_ID closes the activity in onCreate.
     */
    public static final String BBS_NAME = "bbs_name";
    public static final String BBS_ID = "bbs_id";

    private BBSTopicListView mListView;

    private BBSTopicAdapter mAdapter;
    private BBSTopicDataHelper mDataHelper;
    private SwipeRefreshLayout mSwipeLayout;
    private String bbsName;
    private int bbsId;
    /**
     * These hold the highest and lowest comment ids seen so far. The values -1 and 0 mean none
     * yet, and the URL builders then omit the query parameter.
     */
    private int mMaxId = -1;
    private int mSinceId = 0;
    private FlatEditText et;
    private FlatButton fb;
    /**
     * Receives upload results on the thread that created the activity. A "state" of 1 means
     * success, and "context" then holds the full new text. Any other state shows "context" (the
     * failure message) as a toast.
     */
    Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String now = bundle.getString("context");
            int state = bundle.getInt("state", -1);
            if(state == 1)
            {
                et.setText(now);
                // Puts the cursor after the appended URL.
                et.setSelection(now.length());
                et.setFocusable(true);
                et.setFocusableInTouchMode(true);
                et.requestFocus();
                InputMethodManager inputManager = (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                Toast.makeText(App.getContext(),"上传成功",Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(App.getContext(), now, Toast.LENGTH_SHORT).show();
            }

        }
    };
    private BBSLord bbsLord=null;
    /**
     * Runs on the main thread, after a background task has stored bbsLord, so that the list view
     * is touched only from the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mListView.setBBSLord(bbsLord, 0);
            mListView.setState(LoadingFooter.State.activity);
        }
    };
    private ImageView updateImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CLog.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_topic_view);
        mListView = (BBSTopicListView)findViewById(R.id.bbs_topic_listView);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        bbsName = getIntent().getStringExtra(BBS_NAME);
        // The default of -1 makes a missing extra fall into the finish() branch.
        bbsId = getIntent().getIntExtra(BBS_ID, -1);
        if (bbsId <= 0)
        {
            finish();
            return;
        }

        setTitle(bbsName);

        mDataHelper = new BBSTopicDataHelper(App.getContext());
        // Clearing the store makes the first cursor empty. onLoadFinished then triggers
        // refreshData(1), so the list always starts from a fresh network load.
        mDataHelper.deleteAll();
        // mDataHelper must exist before this, because the loader is created through
        // onCreateLoader, which calls it.
        getLoaderManager().initLoader(0, null, this);
        mAdapter = new BBSTopicAdapter(this,mListView);



        View headerView = new View(this);
        mListView.addHeaderView(headerView);
        AnimationAdapter animationAdapter =new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);

        mListView.setAdapter(animationAdapter);
        mListView.setLoadNextListener(new BBSTopicListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                loadNextData();
            }
        });

        et = (FlatEditText)findViewById(R.id.bbs_send_text);
        fb = (FlatButton)findViewById(R.id.bbs_send_button);
        updateImage = (ImageView)findViewById(R.id.bbs_send_image_add);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            updateImage.setBackground(ViewUtils.roundBack);
        }else{
            updateImage.setBackgroundDrawable(ViewUtils.roundBack);
        }


        LoginUtils.send(et,fb,updateImage,1,bbsId,this);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.bbs_topic_swipe_container);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);


        mSwipeLayout.setOnRefreshListener(this);

        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);

        // The lead post is fetched separately from the topic pages. Its result is applied through
        // responseLoadListener and handler.
        executeRequest(new GsonRequest<BBSLord.BBSLordRequestData>(getBBSLordUrl(), BBSLord.BBSLordRequestData.class,
                responseLoadListener(), errorListener()));

        mListView.setState(LoadingFooter.State.bind);
    }
    private String getBBSLordUrl() {
        return DataConest.URLBBSLORDJSONMAIN + bbsId;
    }
    private Response.Listener<BBSLord.BBSLordRequestData> responseLoadListener() {
        return new Response.Listener<BBSLord.BBSLordRequestData>() {
            @Override
            public void onResponse(final BBSLord.BBSLordRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // Only stores the field and signals handler; the view update happens in
                        // handler.handleMessage.
                        bbsLord = response.topic;
                        Message m = new Message();
                        handler.sendMessage(m);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object obj) {
                        super.onPostExecute(obj);
                    }
                });

            }
        };
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // requestCode is not checked, so any OK result is treated as a picked image.
        if (resultCode == (Activity.RESULT_OK)) {
            final ContentResolver resolver = getContentResolver();
            Uri uri = data.getData();

            CLog.e("uri "+uri.toString());

            String[] projection = new String[1];
            projection[0] = MediaStore.Images.Media.DATA;
            CursorLoader cursorLoader = new CursorLoader(this, uri, projection, null, null, null);
            // Reads the file-path column for the picked image. Only a non-empty path leads to an
            // upload, and bm stays null if decoding throws. No row or no column gives no path.
            Cursor cursor = cursorLoader.loadInBackground();
            boolean found = cursor.moveToFirst();
            Bitmap bm = null;
            try {
                bm = MediaStore.Images.Media.getBitmap(resolver, uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int columnIndex = cursor.getColumnIndex(projection[0]);
            String img_path = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if(img_path!=null && img_path.length()>0)
            {
                // The dialog gets bm, which is null if decoding failed.
                final UploadDialog uploadDialog = new UploadDialog(this, R.style.MyDialog,bm);
                CLog.e(img_path);
                RequestParams params = new RequestParams();
                params.addBodyParameter("filetoupload",new File(img_path));
                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST,
                        DataConest.URLIMAGEUPLOAD,
                        params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                                uploadDialog.show();
                            }

                            @Override
                            public void onLoading(long total, long current, boolean isUploading) {
                                if (isUploading) {
                                    // The percentage is an integer. For example, 512 of 2048 bytes
                                    // gives (512*100)/2048 = 25.
                                    uploadDialog.setPro((current*100)/total);
                                }
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                uploadDialog.dismiss();
                                CLog.d("success "+responseInfo.result);
                                Gson gson = new Gson();
                                User.UserUploadRequestData data =  gson.fromJson(responseInfo.result
                                        ,User.UserUploadRequestData.class);
                                // Appends the URL with a space on each side. For example, "hi"
                                // becomes "hi <url> ". mHandle then writes this text back into et.
                                String now =
                                        et.getText().toString()+" "+data.url+" ";
                                Message m = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("context", now);
                                bundle.putInt("state",1);
                                m.setData(bundle);
                                mHandle.sendMessage(m);
                            }


                            @Override
                            public void onFailure(HttpException error, String msg) {
                                uploadDialog.dismiss();
                                CLog.e("update fail");

                                Message m = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("context", msg);
                                bundle.putInt("state",0);
                                m.setData(bundle);
                                mHandle.sendMessage(m);
                            }

                        });
            }

        }
    }
    /**
     * Uses since_id with the lowest id seen. For example, forum 5 with mSinceId 120 gives
     * URLBBSTOPICJSONMAIN + "5?since_id=120".
     */
    private String getRefreshUrl() {
        String url;
        if (mSinceId > 0) {
            url = DataConest.URLBBSTOPICJSONMAIN  + bbsId + "?since_id=" + mSinceId;
            } else {
            url = DataConest.URLBBSTOPICJSONMAIN   + bbsId;
        }
        return url;
    }
    /**
     * Uses max_id with the highest id seen. With mMaxId still -1, it requests the first page, just
     * like a refresh.
     */
    private String getNextUrl() {
        String url;
        if (mMaxId > 0) {
            url = DataConest.URLBBSTOPICJSONMAIN  + bbsId + "?max_id=" + mMaxId;
        } else {
            url = DataConest.URLBBSTOPICJSONMAIN  + bbsId ;
        }
        return url;
    }
    private void loadNextData() {
        CLog.d("NExt"+getNextUrl());
        executeRequest(new GsonRequest<BBSTopic.BBSTopicRequestData>(getNextUrl(), BBSTopic.BBSTopicRequestData.class,
                responseListener(), errorListener()));
    }
    /**
     * Mode 1 is the silent first load from onLoadFinished and shows no spinner. Other modes show
     * the spinner unless it is already spinning.
     */
    private void refreshData(int mode) {
        if (!mSwipeLayout.isRefreshing()) {
            if (mode != 1) mSwipeLayout.setRefreshing(true);

        }
        CLog.d("Refresh"+getRefreshUrl());
        executeRequest(new GsonRequest<BBSTopic.BBSTopicRequestData>(getRefreshUrl(), BBSTopic.BBSTopicRequestData.class,
                responseListener(), errorListener()));
    }

    /**
     * Stays true while pages return rows. It becomes false after a non-null empty list, which
     * shows TheEnd. A null list leaves it unchanged.
     */
    boolean end = true;
    private Response.Listener<BBSTopic.BBSTopicRequestData> responseListener() {
        return new Response.Listener<BBSTopic.BBSTopicRequestData>() {
            @Override
            public void onResponse(final BBSTopic.BBSTopicRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        ArrayList<BBSTopic> feeds = response.posts_list;
                        if (feeds != null && feeds.size() > 0) {
                            end = true;
                            for(int i=0;i<feeds.size();i++)
                            {
                                // Each row is tagged with this forum's id, the same id that
                                // getCursorLoader(bbsId) receives.
                                feeds.get(i).setLink(bbsId);
                            }
                            // The list is not fed directly. The adapter only sees rows through the
                            // loader's cursor.
                            mDataHelper.bulkInsert(feeds);
                            // Both ends of the page are checked, so page order does not matter.
                            // For example, ids 130..101 with mMaxId -1 and mSinceId 0 give mMaxId
                            // 130 and mSinceId 101.
                            int firstId = feeds.get(0).getComment_id();
                            int lastId = feeds.get(feeds.size()-1).getComment_id();
                            if (firstId > mMaxId) {
                                mMaxId = firstId;
                            }
                            if (mSinceId == 0 || firstId < mSinceId) {
                                mSinceId = firstId;
                            }
                            if (lastId > mMaxId) {
                                mMaxId = lastId;
                            }
                            if (mSinceId == 0 || lastId < mSinceId) {
                                mSinceId = lastId;
                            }
                        }
                        else  if(feeds != null)
                        {
                            end = false;
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Object obj) {
                        super.onPostExecute(obj);
                        // onPostExecute runs on the main thread, so stopping the spinner and
                        // setting the footer are done here, not in doInBackground.
                        mSwipeLayout.setRefreshing(false);
                        if (end) {
                            mListView.setState(LoadingFooter.State.Idle, 3000);
                        } else {
                            mListView.setState(LoadingFooter.State.TheEnd);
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

                CLog.e("bbstopic "+error.toString());
                Toast.makeText(App.getContext(),R.string.loading_failed, Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);
                mListView.setState(LoadingFooter.State.Idle, 3000);
            }
        };
    }
    /**
     * Does nothing if the list view has not been set up.
     */
    public void scrollTopAndRefresh() {
        if (mListView != null) {
            ListViewUtils.smoothScrollListViewToTop(mListView);
            refreshData(0);
        }
    }

    @Override
    public void tag(int pos) {
        if(pos==1)
        {
            loadNextData();
        }

    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bbstopicview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CLog.e("start"+mDataHelper);
        // The query is limited to rows tagged with bbsId, matching the setLink calls in
        // responseListener.
        return mDataHelper.getCursorLoader(bbsId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);

        if (data != null && data.getCount() == 0) {
            refreshData(1);
        } else {
            int lastId = mAdapter.getItem(mAdapter.getCount()-1).getComment_id();
            int firstId = mAdapter.getItem(0).getComment_id();
            if(lastId>firstId)
            {
                mMaxId = lastId;
                mSinceId = firstId;
            }else
            {
                mMaxId = firstId;
                mSinceId = lastId;
            }
            CLog.d(lastId + "" + firstId);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page name includes the forum id and matches the onPageStart call in onResume.
        MobclickAgent.onPageEnd("bbs commit" + bbsId);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("bbs commit" + bbsId); // 统计页面
        MobclickAgent.onResume(this);
    }
}
