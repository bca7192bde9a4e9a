/*
 * Shows a login form and, on confirm, runs a two-step sign-in. First it POSTs the entered username
 * and password to the login URL. If that reply reports success, it POSTs the returned user and
 * token to fetch the profile. Both requests go through the owning MainActivity, and each reply is
 * handled inside an AsyncTask started by TaskUtils. One progress dialog, held by the confirm
 * listener, is shown once the first request is sent. Whichever handler ends the sequence dismisses
 * it: a rejected reply, a network error, or the final success, which also closes this dialog.
 */
package com.prilanor.pujia.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.fragment.NavigationDrawerFragment;
import com.prilanor.pujia.ui.view.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.cengalabs.flatui.views.FlatTextView;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructor only stores references; views are looked up and wired in onCreate, so the view
 * fields stay null until the dialog is first shown.
 */
public class LoginDialog extends Dialog {
    /**
     * Owning activity, used to send both requests, show toasts, refresh after login and host the
     * progress dialog.
     */
    MainActivity activity;
    NavigationDrawerFragment navigationFragment;

    LinearLayout linearLayout;
    FlatTextView userNameTV, passwordTV;
    FlatEditText userNameET, passwordET;
    FlatButton userConfirm, userCannal;


    /**
     * The context is cast to MainActivity, so this dialog can only be built from that activity;
     * any other context throws ClassCastException here. theme is passed on to Dialog.
     */
    public LoginDialog(final Context context, int theme, NavigationDrawerFragment navigationFragment) {
        super(context, theme);
        this.activity = (MainActivity) context;
        this.navigationFragment = navigationFragment;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog);

        linearLayout = (LinearLayout) findViewById(R.id.login_linearlayout);
        userNameTV = (FlatTextView) findViewById(R.id.username_string);
        passwordTV = (FlatTextView) findViewById(R.id.password_string);
        userNameET = (FlatEditText) findViewById(R.id.username_et);
        passwordET = (FlatEditText) findViewById(R.id.password_et);
        userConfirm = (FlatButton) findViewById(R.id.user_confirm);
        userCannal = (FlatButton) findViewById(R.id.user_cannel);

        // One four-colour palette shared by every flat label, field and button; the first two
        // entries are the same shade.
        int myColors[] = {ViewUtils.m700, ViewUtils.m700,ViewUtils.m500,ViewUtils.m200 };

        userNameTV.getAttributes().setColors(myColors);
        passwordTV.getAttributes().setColors(myColors);
        userNameET.getAttributes().setColors(myColors);
        passwordET.getAttributes().setColors(myColors);
        userConfirm.getAttributes().setColors(myColors);
        userCannal.getAttributes().setColors(myColors);

        // Cancel only closes the dialog and sends nothing.
        userCannal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });
        userConfirm.setOnClickListener(new View.OnClickListener() {
            // Kept on the listener object so the response and error callbacks built below can
            // dismiss the dialog shown for the current attempt; a second confirm click replaces
            // the reference.
            ProgressDialog mydialog;

            @Override
            public void onClick(View v) {
                // Values are sent as typed, with no trimming or empty check, so a blank field
                // reaches the server as an empty string.
                Map<String, String> parmas = new HashMap<String, String>();
                parmas.put("username", userNameET.getText().toString());
                parmas.put("password", passwordET.getText().toString());
                activity.executeRequest(new GsonRequest<>(Request.Method.POST, DataConest.URLLOGIN,
                        User.UserRequestData.class, null,
                        parmas, resLoginListener(), errorListener()));
                // Assigned after the request is handed off, while the callbacks dismiss it, so
                // they rely on this assignment having happened before they run.
                mydialog = ProgressDialog.show(activity, "请稍等...", "正在登录...", true);

            }

            private Response.Listener<User.UserRequestData> resLoginListener() {
                return new Response.Listener<User.UserRequestData>() {
                    @Override
                    public void onResponse(final User.UserRequestData response) {
                        TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {

                               // The user and token are stored through LoginUtils before the
                               // profile request is built, and the same values become that
                               // request's parameters.
                               if ( response.success){
                                   LoginUtils.settingUser(response.user,response.token);
                                   Map<String, String> parmas = new HashMap<String, String>();
                                   // The user value is sent as whatever String.valueOf makes of
                                   // it.
                                   parmas.put("user", String.valueOf(response.user));
                                   parmas.put("token", response.token);
                                   activity.executeRequest(new GsonRequest<User.UserExtraRequestData>(Request.Method.POST,
                                           DataConest.URLGETUSER, User.UserExtraRequestData.class, null,
                                           parmas, resGetUserListener(), errorListener()));
                               } else {
                                   // A rejected login shows the server's error text and closes
                                   // only the progress dialog, leaving the form open for another
                                   // try.
                                   activity.toastText(response.errors);
                                   mydialog.dismiss();
                               }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                super.onPostExecute(result);

                            }
                        });
                    }
                };
            }

            final protected Response.Listener<User.UserExtraRequestData> resGetUserListener() {
                return new Response.Listener<User.UserExtraRequestData>() {
                    @Override
                    public void onResponse(final User.UserExtraRequestData response) {
                        TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

                            @Override
                            protected Object doInBackground(Object... params) {


                                // Needs both the success flag and a state of exactly 1; any other
                                // state, even with success set, takes the failure branch.
                                if ( response.success && response.state==1){
                                    // The avatar URL in the reply is relative and is prefixed with
                                    // DataConest.HOST before being stored with the user name.
                                    LoginUtils.settingImage(DataConest.HOST+
                                                            response.user_info.getUser_avatar_url(),
                                                            response.user_info.getUser_name());
                                    LoginUtils.settingSigned(response.user_info.getUser_pp(),
                                                             response.user_info.getUser_check_in_total(),
                                                             response.user_info.getUser_check_in());
                                    // The activity is refreshed only after avatar, name and
                                    // sign-in counts are stored, so it can read the new values;
                                    // then the progress dialog and this dialog close.
                                    activity.reflash();
                                    mydialog.dismiss();
                                    dismiss();
                                } else {
                                    // The user and token stored in the first step are left in
                                    // place; only the progress dialog closes.
                                    activity.toastText("登录信息失败请重新登录");
                                    mydialog.dismiss();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                super.onPostExecute(result);

                            }
                        });
                    }
                };
            }

            // Shared by both requests: a failure at either step logs it, shows it as a short toast
            // through the application context and closes the progress dialog, leaving the form
            // open.
            protected Response.ErrorListener errorListener() {
                return new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        CLog.e("logind " + error.toString());
                        Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
                        mydialog.dismiss();
                    }
                };
            }
        });
    }
}
