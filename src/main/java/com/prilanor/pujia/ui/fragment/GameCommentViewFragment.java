/*
 * Shows one game's comments in a swipe-to-refresh list, lets the user add comments, and can upload
 * a picked image whose URL is appended to the comment text. onCreateView finds the views, calls
 * the data helper's deleteAll, and calls lazyLoad. lazyLoad runs its setup once, when the view is
 * prepared and the fragment visible: it wires the adapter, starts a cursor loader for this game's
 * id, and registers the refresh and load-next listeners. Server responses are bulk-inserted
 * through the data helper on a background task. onLoadFinished hands each cursor to the adapter
 * and resets mMaxId and mSinceId, which shape the refresh and next-page URLs.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameCommentDataHelper;
import com.prilanor.pujia.mobel.GameComment;
import com.prilanor.pujia.mobel.GameDetail;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.GameCommentAdapter;
import com.prilanor.pujia.ui.dialog.UploadDialog;
import com.prilanor.pujia.ui.listview.GameCommentListView;
import com.prilanor.pujia.ui.view.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.ListViewUtils;
import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GameCommentViewFragment extends LazyFragment implements
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Assigned in onAttach; the cast there means the host must be a GameViewActivity.
     */
    GameViewActivity activity;
    private SwipeRefreshLayout mSwipeLayout;
    private GameCommentAdapter mAdapter;
    View contentView;
    private GameDetail gameDetail;
    private String gameName;
    /**
     * Stays -1 until lazyLoad reads it from the activity's game detail, and the loader and setLink
     * both depend on it.
     */
    private int gameId = -1;
    private String gamePack;
    private GameCommentListView mListView;
    private GameCommentDataHelper mDataHelper;
    // 请求到的数据中最大的ID
    private int mMaxId = -1;
    // 请求到的数据中最小的ID
    private int mSinceId = 0;
    /**
     * Becomes true only after every view in onCreateView has been found, so lazyLoad never touches
     * unset views.
     */
    private boolean isPrepared = false;
    private FlatEditText editText;
    private FlatButton sendButton;

    private ImageView uploadImage;

    /**
     * Receives upload outcomes as a Bundle holding "context" text and an int "state"; a missing
     * state reads as -1 and is handled as a failure.
     */
    Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String text = bundle.getString("context");
            int state = bundle.getInt("state", -1);

            // On success the text already holds the uploaded URL, so it replaces the box, puts the
            // cursor at the end and forces the soft keyboard open.
            if (state == 1) {
                editText.setText(text);
                editText.setSelection(text.length());
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                Toast.makeText(App.getContext(), "上传成功", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // On failure "context" holds the error message passed to onFailure, which is shown
                // as is.
                Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    /**
     * Stores the section number in the arguments Bundle under ARG_SECTION_NUMBER.
     */
    public static GameCommentViewFragment newInstance(int sectionNumber) {
        GameCommentViewFragment fragment = new GameCommentViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True from onCreateView until lazyLoad finishes, so lazyLoad's setup runs once per created
     * view.
     */
    private boolean once;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_game_topic_view,
                container, false);
        mListView = (GameCommentListView) contentView
                .findViewById(R.id.game_topic_listView);

        // Lets the activity's outer refresh layout take a pull only when the list is empty or its
        // first row sits fully at the top; returning false leaves normal scrolling to the list.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mListView == null) {
                    return false;
                }
                if (mListView.getCount() == 0) {
                    activity.getPujiaRefreshLayout().onPull(true);
                } else if (mListView.getFirstVisiblePosition() == 0
                        && mListView.getChildAt(0) != null
                        && mListView.getChildAt(0).getTop() >= 0) {
                    activity.getPujiaRefreshLayout().onPull(true);
                } else {
                    activity.getPujiaRefreshLayout().onPull(false);
                }
                return false;
            }
        });
        mSwipeLayout = (SwipeRefreshLayout) contentView
                .findViewById(R.id.game_topic_swipe_container);

        mDataHelper = new GameCommentDataHelper(App.getContext());
        // Called before the loader starts, so the first cursor reflects what remains after it; an
        // empty cursor makes onLoadFinished fetch from the server.
        mDataHelper.deleteAll();

        editText = (FlatEditText) contentView.findViewById(R.id.game_send_text);
        sendButton = (FlatButton) contentView.findViewById(R.id.game_send_button);

        uploadImage = (ImageView) contentView.findViewById(R.id.game_send_image_add);

        // The same color set is applied to the edit box and the send button.
        int[] colors = {ViewUtils.m700, ViewUtils.m700, ViewUtils.m500, ViewUtils.m200};
        editText.getAttributes().setColors(colors);
        sendButton.getAttributes().setColors(colors);


        // Both flags are set before calling lazyLoad so it can run now if the fragment is already
        // visible; if not, lazyLoad returns without doing anything.
        once = true;
        isPrepared = true;
        lazyLoad();

        return contentView;
    }

    @Override
    protected void lazyLoad() {
        // Any one failing condition skips all setup, including the adapter and the loader.
        if (!isPrepared || !isVisible || !once) {
            return;
        }

        mAdapter = new GameCommentAdapter(activity, mListView);
        // The empty header is added before setAdapter, which older Android versions require; it
        // also shifts list positions by one relative to adapter items.
        View header = new View(activity);
        mListView.addHeaderView(header);
        AnimationAdapter animationAdapter = new CardsAnimationAdapter(mAdapter);
        animationAdapter.setAbsListView(mListView);
        mListView.setAdapter(animationAdapter);

        // gameDetail must already be set on the activity, as its fields are read straight away.
        gameDetail = activity.getGameDetail();
        gameName = gameDetail.getTitle_cn();
        gameId = gameDetail.getId();
        gamePack = gameDetail.getPack();

        // Must come after gameId is set, because onCreateLoader builds its loader from gameId.
        getLoaderManager().initLoader(0, null, this);

        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);

        LoginUtils.send(editText, sendButton, uploadImage, 2, gameId, activity);

        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(ViewUtils.m700, ViewUtils.m500);
        // Reaching the list end requests the next page through the since_id URL.
        mListView.setLoadNextListener(new GameCommentListView.OnLoadNextListener() {
            @Override
            public void onLoadNext() {
                loadNextData();
            }
        });

        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uploadImage.setBackground(ViewUtils.roundBack);
        } else {
            uploadImage.setBackgroundDrawable(ViewUtils.roundBack);
        }

        once = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is of any other type.
        this.activity = (GameViewActivity) activity;
    }

    /**
     * Called by the host with a picked image's result; it finds the file path, decodes a preview
     * bitmap and POSTs the file, and it always ends by passing the result to
     * super.onActivityResult.
     */
    public void onResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            ContentResolver resolver = this.activity.getContentResolver();
            final Uri uri = data.getData();
            CLog.e("uri " + uri.toString());
            String[] proj = new String[]{MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(this.activity, uri, proj, null, null, null);
            // loadInBackground runs the query synchronously on the calling thread.
            Cursor cursor = loader.loadInBackground();
            // The cursor has to be moved to its first row before the DATA column can be read
            // below; no row or no column gives no path.
            boolean found = cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0;
            // Left null if decoding throws, in which case the dialog is built with a null bitmap.
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // No row or no DATA column gives a null path, and then nothing is uploaded.
            String filePath = found ? cursor.getString(cursor.getColumnIndex(proj[0])) : null;
            cursor.close();
            if (filePath != null && filePath.length() > 0) {
                final UploadDialog uploadDialog = new UploadDialog(this.activity, R.style.MyDialog, bitmap);
                CLog.e(filePath);

                RequestParams params = new RequestParams();
                params.addBodyParameter("filetoupload", new File(filePath));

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
                                // Progress is a whole percent in long arithmetic, e.g. current 500
                                // of total 2000 gives 500*100/2000 = 25.
                                if (isUploading)
                                    uploadDialog.setPro(current * 100 / total);
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                uploadDialog.dismiss();
                                CLog.d("success " + responseInfo.result);
                                Gson gson = new Gson();
                                User.UserUploadRequestData load = gson.fromJson(responseInfo.result,
                                        User.UserUploadRequestData.class);

                                // Appends the URL between spaces to the current text, e.g. "nice"
                                // becomes "nice <url> ".
                                String text = editText.getText().toString() + " " + load.url + " ";

                                // Delivered through mHandle, whose state 1 branch refills the edit
                                // box with this text.
                                Message m = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("context", text);
                                bundle.putInt("state", 1);
                                m.setData(bundle);
                                mHandle.sendMessage(m);
                            }

                            @Override
                            public void onFailure(HttpException e, String msg) {
                                uploadDialog.dismiss();
                                CLog.e("update fail");
                                Message m = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("context", msg);
                                bundle.putInt("state", 0);
                                m.setData(bundle);
                                mHandle.sendMessage(m);
                            }
                        });
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // 构造请求数据的URL
    private String getRefreshUrl() {

        String refreshUrl;


        if (mMaxId > 0) {
            refreshUrl = DataConest.URLGAMECOMMENTJSONMAIN+gamePack+"?max_id="+mMaxId;
        } else {
            refreshUrl = DataConest.URLGAMECOMMENTJSONMAIN+gamePack;
        }
        return refreshUrl;
    }


    // 构造请求数据的URL
    private String getNextUrl() {
        String nextUrl;

        if (mSinceId > 0) {
            nextUrl = DataConest.URLGAMECOMMENTJSONMAIN+gamePack+"?since_id="+mSinceId;
        } else {
            nextUrl = DataConest.URLGAMECOMMENTJSONMAIN+gamePack;
        }
        return nextUrl;

    }

    /**
     * Shares responseListener and errorListener with refreshData, so both paths store rows and
     * update the id bounds the same way.
     */
    private void loadNextData() {
        CLog.d("NExt" + getNextUrl());
        GsonRequest<GameComment.GameCommentRequestData> request = new GsonRequest<GameComment.GameCommentRequestData>(
                getNextUrl(), GameComment.GameCommentRequestData.class,
                responseListener(), errorListener());

        executeRequest(request);
    }

    /**
     * mod 1 is passed when an empty cursor starts the fetch, so no spinner is shown; any other
     * value shows it unless it is already running.
     */
    private void refreshData(int mod) {
        if (!mSwipeLayout.isRefreshing() && mod != 1)
            mSwipeLayout.setRefreshing(true);
        CLog.d("Refresh" + getRefreshUrl());
        GsonRequest<GameComment.GameCommentRequestData> request = new GsonRequest<GameComment.GameCommentRequestData>(
                getRefreshUrl(), GameComment.GameCommentRequestData.class,
                responseListener(), errorListener());

        executeRequest(request);

    }

    /**
     * Each response is handled on a background task: rows are tagged with gameId through setLink,
     * bulk-inserted, and the id bounds widened from the first and last rows.
     */
    private Response.Listener<GameComment.GameCommentRequestData> responseListener() {

        return new Response.Listener<GameComment.GameCommentRequestData>() {
            @Override
            public void onResponse(final GameComment.GameCommentRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        ArrayList<GameComment> commentList;

                        commentList = response.comments_list;

                        // A non-empty list keeps hasMore true; an empty list sets it false; a null
                        // list leaves it unchanged.
                        if (commentList != null && commentList.size() > 0) {
                            hasMore = true;
                            for (int i = 0; i < commentList.size(); i++) {
                                commentList.get(i).setLink(gameId);
                            }

                            mDataHelper.bulkInsert(commentList);

                            // Example: with mMaxId 100 and mSinceId 80, ids running 110 down to 95
                            // make mMaxId 110, while 95 is not below 80, so mSinceId stays 80.
                            int first_id = commentList.get(0).getComment_id();
                            int end_id = commentList.get(commentList.size() - 1).getComment_id();
                            if (first_id > mMaxId)
                                mMaxId = first_id;
                            // A mSinceId of 0 means no lower bound yet, so the first id seen is
                            // taken.
                            if (mSinceId == 0 || first_id < mSinceId)
                                mSinceId = first_id;
                            if (end_id > mMaxId)
                                mMaxId = end_id;
                            if (mSinceId == 0 || end_id < mSinceId)
                                mSinceId = end_id;

                        } else if (commentList != null) {
                            hasMore = false;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        mSwipeLayout.setRefreshing(false);

                        if (hasMore) {
                            mListView.setState(LoadingFooter.State.Idle,
                                    3000);
                        } else {
                            mListView.setState(LoadingFooter.State.TheEnd);
                        }
                    }
                });
            }
        };
    }
    /**
     * Written by the background task and read in onPostExecute; it starts true so the footer
     * begins idle.
     */
    boolean hasMore=true;

    /**
     * Only index 1 starts a refresh; any other index does nothing.
     */
    public void tag(int index) {
        if (index == 1) {
            refreshData(0);
        }
    }

    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("gamecomment " + error.toString());
                Toast.makeText(App.getContext(), R.string.loading_failed,
                        Toast.LENGTH_SHORT).show();
                mSwipeLayout.setRefreshing(false);

                mListView.setState(LoadingFooter.State.Idle,
                        3000);
            }
        };
    }

    @Override
    public void scrollTopAndRefresh() {
        if (mListView != null) {
            ListViewUtils.smoothScrollListViewToTop(mListView);
            refreshData(0);
        }
    }

    @Override
    public void onRefresh() {
        refreshData(0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CLog.e("start" + mDataHelper);
        return mDataHelper.getCursorLoader(gameId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        mAdapter.changeCursor(data);
        if (data != null && data.getCount() == 0)
            refreshData(1);
        else {
            int max = mAdapter.getItem(mAdapter.getCount() - 1).getComment_id();
            int since = mAdapter.getItem(0).getComment_id();
            // Items may be in either order, so the larger id becomes mMaxId: first 95 and last 120
            // give mMaxId 120 and mSinceId 95.
            if (max > since) {
                mMaxId = max;
                mSinceId = since;
            } else {
                mMaxId = since;
                mSinceId = max;
            }
            CLog.d(max + "" + since);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Clears the adapter's cursor when the loader is reset.
        mAdapter.changeCursor(null);
    }
}
