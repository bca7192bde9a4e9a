/*
 * Shows a page whose title and content come from the starting intent. The TITLE extra becomes the
 * action-bar title. The CONTEXT extra is passed, together with the blank_content layout, to
 * ViewUtils.setImageView, which fills that layout. An intent without a title closes the activity
 * at once. Resume and pause report a page named after the title to the MobclickAgent analytics
 * calls.
 */
package com.prilanor.pujia.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.prilanor.pujia.R;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

public class BlankActivity extends BaseActivity {
    public static final String TITLE = "title";
    public static final String CONTEXT = "Context";
    private String title;
    private String context;


    @Override
    @SuppressLint("NewApi")
    public void onCreate(final Bundle savedInstanceState) {
        CLog.i("onCreate");
        super.onCreate(savedInstanceState);
        // The translucent status and navigation flags are requested only from KitKat on, the first
        // level where these window flags exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_blank);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        title = getIntent().getStringExtra(TITLE);
        context=getIntent().getStringExtra(CONTEXT);
        // A missing or empty title ends the activity before any content is built, so the CONTEXT
        // extra is not used for such intents.
        if (StringUtils.isEmpty(title)) {
            finish();
        } else {
            setTitle(title);
            LinearLayout linearLayout=(LinearLayout)findViewById(R.id.blank_content);
            ViewUtils.setImageView(context, linearLayout, this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        // Returns true only for the Up/Home item; any other item gets the base class's answer.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                flag = true;
                finish();
                break;
            default:
            flag=super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page name is built the same way as in onResume so the start and end reports pair up.
        MobclickAgent.onPageEnd("GameBLANK "+title);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GameBLANK "+title);
        MobclickAgent.onResume(this);
    }
}
