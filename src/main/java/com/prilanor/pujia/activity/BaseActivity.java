/*
 * Base for the app's activities. It applies the saved theme before the activity is created and
 * makes the status bar translucent on KitKat and later. It sends Volley requests through
 * RequestManager, tagged with the activity, and the same activity is passed to cancelAll in
 * onStop. Subclasses override errorListener and the no-op tag hook.
 */
package com.prilanor.pujia.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.tool.web.RequestManager;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.UIUtils;
import com.prilanor.pujia.util.ViewUtils;

public abstract class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before any subclass sets its content view.
        ViewUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            UIUtils.setSystemBarTintColor(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the same activity tag that executeRequest passes to addRequest, so this activity's
        // pending requests are the ones cancelled.
        RequestManager.cancelAll(this);
    }

    public void executeRequest(Request<?> request) {
        RequestManager.addRequest(request, this);
    }

    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            CLog.e("baseactivity "+error.toString());
                // Shows the raw error text. BBSTopicViewActivity replaces this with a fixed
                // string.
                Toast.makeText(App.getContext(),error.toString(), Toast.LENGTH_SHORT).show();
            }
        };
    }
    /**
     * Does nothing by default; subclasses override it.
     */
    public void tag(int pos)
    {


    };
}
