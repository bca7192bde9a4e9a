/*
 * Base for fragments that make network requests. Each request is queued through RequestManager
 * tagged with the fragment, and everything under that tag is cancelled in onStop. Subclasses get a
 * default error listener that logs the error and shows its text, plus empty scrollTopAndRefresh
 * and addTag hooks to override.
 */
package com.prilanor.pujia.ui.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.tool.web.RequestManager;
import com.prilanor.pujia.util.CLog;

public class BaseFragment extends Fragment {
    @Override
    public void onStop() {
        super.onStop();
        RequestManager.cancelAll(this);

    }
    public void scrollTopAndRefresh() {

    }
    protected void executeRequest(Request request) {
        RequestManager.addRequest(request, this);
    }

    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("basef " + error.toString());
                Toast.makeText(App.getContext(), error.toString(), Toast
                        .LENGTH_SHORT).show();
            }
        };
    }
    public void addTag(int flag)
    {

    }
}
