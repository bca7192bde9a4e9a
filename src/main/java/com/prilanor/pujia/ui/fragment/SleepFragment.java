/*
 * Runs a chat-style screen whose messages are shown in a list backed by `SleepAdapter`. Sending
 * hides the keyboard, appends the user's own entry at once, and posts the text to
 * `DataConest.URLSLEEP` through the inherited `executeRequest`. A successful reply is appended as
 * a second entry, and its audio file is handed to `AudioService`. A failed reply shows its errors
 * in a toast. Tapping a row whose entry has a non-empty mp3 also starts `AudioService`, and
 * `onDestroy` stops the service.
 */
package com.prilanor.pujia.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.Sleep;
import com.prilanor.pujia.service.AudioService;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.adapter.CardsAnimationAdapter;
import com.prilanor.pujia.ui.adapter.SleepAdapter;
import com.prilanor.pujia.ui.view.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;

import java.util.HashMap;
import java.util.Map;

public class SleepFragment extends BaseFragment {
    /**
     * Argument key written by `newInstance` and read in `onAttach`.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Host saved in `onAttach`; the send handler uses its window to hide the keyboard.
     */
    MainActivity activity;
    ListView mListView;
    private SleepAdapter mAdapter;
    String search;
    private FlatEditText editText;
    private FlatButton sendButton;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SleepFragment newInstance(int sectionNumber) {
        // Arguments are set before the fragment is attached, so `onAttach` can read the section
        // number.
        SleepFragment fragment = new SleepFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor for framework recreation; state comes from the arguments.
     */
    public SleepFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sleep, container, false);
        mListView = (ListView) rootView.findViewById(R.id.sleep_listView);
        // `SleepAdapter` holds the entries, and the list shows them through the animating wrapper.
        // Row data is therefore read from `mAdapter`, not from the `parent` passed to the click
        // listener.
        mAdapter = new SleepAdapter(getActivity(), mListView);
        AnimationAdapter animAdapter = new CardsAnimationAdapter(mAdapter);
        // The animation adapter is given the list it animates before being set on it.
        animAdapter.setAbsListView(mListView);
        mListView.setAdapter(animAdapter);
        editText = (FlatEditText) rootView.findViewById(R.id.sleep_send_text);
        sendButton = (FlatButton) rootView.findViewById(R.id.sleep_send_button);

        int[] colors = { ViewUtils.m700, ViewUtils.m700, ViewUtils.m500, ViewUtils.m200 };
        editText.getAttributes().setColors(colors);
        sendButton.getAttributes().setColors(colors);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null entry or an empty mp3 path skips playback, so text-only rows do nothing
                // on tap.
                Sleep feed = mAdapter.getSleep(position);
                if(feed!=null && !StringUtils.isEmpty(feed.getMp3())){
                    Intent audioIntent = new Intent(App.getContext(), AudioService.class);
                    // The service receives the audio path in the `playing` extra, the same key the
                    // reply handler uses.
                    audioIntent.putExtra("playing", feed.getMp3());
                    App.getContext().startService(audioIntent);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard using the decor view's window token; the null check
                // covers a missing system service.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                }

                // The text is taken as typed; an empty string is shown and sent like any other.
                String content = editText.getText().toString();

                Sleep mySleep;
                // A positive `userId` selects the logged-in name and avatar; otherwise the entry
                // gets a fixed local name and an empty image. User entries pass 1 as the first
                // constructor value, and replies pass 2.
                if (LoginUtils.userId > 0) {
                    mySleep = new Sleep(1, LoginUtils.name, content, "", LoginUtils.image);
                } else {
                    mySleep = new Sleep(1, "我", content, "", "");
                }
                // The entry is added before the request, so it stays in the list even if the
                // request fails.
                mAdapter.addData(mySleep);

                Map<String, String> stringParams = new HashMap<String, String>();
                stringParams.put("w", content);
                // The text goes as form field `w`; `GsonRequest` parses the response body into
                // `SleepRequestData`, with success going to `responseListener` and failure to
                // `errorListener`.
                GsonRequest<Sleep.SleepRequestData> request = new GsonRequest<Sleep.SleepRequestData>(Request.Method.POST, DataConest.URLSLEEP, Sleep.SleepRequestData.class, null, stringParams, responseListener(), errorListener());
                executeRequest(request);
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    private Response.Listener<Sleep.SleepRequestData> responseListener() {
        return new Response.Listener<Sleep.SleepRequestData>() {
            @Override
            public void onResponse(final Sleep.SleepRequestData response) {
                // `doInBackground` does nothing; all the work is in `onPostExecute`, which runs on
                // the UI thread where the list and views can be changed.
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        CLog.d("sleep success");
                        if(response.success) {
                            // The input is cleared only on success, so after an error the text
                            // stays for resending.
                            editText.setText("");
                            Sleep reply;
                            // An empty reply text produces a fixed help entry with no audio.
                            // Otherwise the entry takes the title, text and file from the
                            // response, its avatar is `DataConest.HOST` plus `avatar_url`, and the
                            // file starts playing.
                            if(StringUtils.isEmpty(response.text)){
                                reply = new Sleep(2, "扑家", "发送内容包含“陪我睡”或“跟你睡”即可进行陪睡\n用#号括起人名还可以点名哦，比如#福山润#陪我睡", "", "http://www.sleepapp.example/static/img/tx.jpg");
                            }else{
                                reply = new Sleep(2, response.title, response.text, response.file, DataConest.HOST+response.avatar_url);
                                Intent audioIntent = new Intent(App.getContext(), AudioService.class);
                                audioIntent.putExtra("playing", response.file);
                                App.getContext().startService(audioIntent);
                            }
                            mAdapter.addData(reply);
                        }else{
                            // On a failed result, the server's `errors` text is shown and no reply
                            // entry is added.
                            Toast.makeText(App.getContext(), response.errors, Toast.LENGTH_SHORT).show();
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
                // Network or parse failures are logged and shown as a generic loading-failed
                // toast.
                CLog.e("sleep " + error.toString());
                Toast.makeText(App.getContext(), R.string.loading_failed, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onDestroy() {
        // The intent only names the service class, which is enough for `stopService` to stop any
        // playback this screen started before the fragment goes away.
        Intent audioIntent = new Intent(getActivity(), AudioService.class);
        App.getContext().stopService(audioIntent);
        super.onDestroy();
    }
}
