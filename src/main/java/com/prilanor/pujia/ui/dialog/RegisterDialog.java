/*
 * Shows a registration form with username, password, repeated password, email and an avatar
 * picker, and POSTs it through the owning MainActivity. Tapping the avatar image opens the system
 * image picker for the activity. The avatar path reaches this class only through the static
 * handler, which stores it as the image view's tag and loads the picture from the host. On confirm
 * the form is checked in order: matching passwords, a username of at most 10 characters, then a
 * non-empty avatar tag. Only then is the request sent. A progress dialog held by the confirm
 * listener is closed by the reply or error handler.
 */
package com.prilanor.pujia.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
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
import com.prilanor.pujia.tool.image.ImageCacheManager;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.fragment.NavigationDrawerFragment;
import com.prilanor.pujia.ui.view.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.cengalabs.flatui.views.FlatTextView;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterDialog extends Dialog {
    MainActivity activity;
    NavigationDrawerFragment navigationFragment;

    /**
     * Static so the static handler can reach it; it holds the image view of the most recently
     * created dialog and is null until some RegisterDialog has run onCreate.
     */
    static ImageView registerImage;
    LinearLayout linearLayout;
    FlatTextView userNameTV, passwordTV, emailTV, repasswordTV, registerString;
    FlatEditText userNameET, passwordET, emailET, repasswordET;
    FlatButton userConfirm, userCannal;

    /**
     * Messages must carry a Bundle; only state 1 is acted on. Its path is stored and shown on
     * registerImage, so the message has to arrive after onCreate has set that view.
     */
    public static Handler diaogHandle = new Handler() {
        private Drawable mDefaultImageDrawable = new ColorDrawable(Color.argb(255, 201, 201, 201));

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            String path = data.getString("context");
            // A message without a state reads as -1 and is ignored.
            int state = data.getInt("state", -1);
            if (state == 1) {
                // Tagging first makes the path visible to the confirm check even before the
                // picture finishes loading.
                registerImage.setTag(path);
                // The grey drawable is passed for both the loading and the error image.
                ImageCacheManager.loadImage(DataConest.HOST + path,
                        ImageCacheManager.getImageListener(registerImage, mDefaultImageDrawable, mDefaultImageDrawable, 2));
            }
        }
    };


    /**
     * Same MainActivity requirement as LoginDialog; theme is passed on to Dialog.
     */
    public RegisterDialog(Context context, int theme, NavigationDrawerFragment navigationFragment) {
        super(context, theme);
        this.activity = (MainActivity) context;
        this.navigationFragment = navigationFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_dialog);

        linearLayout = (LinearLayout) findViewById(R.id.regist_linearlayout);
        userNameTV = (FlatTextView) findViewById(R.id.username_string);
        passwordTV = (FlatTextView) findViewById(R.id.password_string);
        emailTV = (FlatTextView) findViewById(R.id.email_string);
        repasswordTV = (FlatTextView) findViewById(R.id.repassword_string);
        userNameET = (FlatEditText) findViewById(R.id.username_et);
        passwordET = (FlatEditText) findViewById(R.id.password_et);
        emailET = (FlatEditText) findViewById(R.id.email_et);
        repasswordET = (FlatEditText) findViewById(R.id.repassword_et);
        userConfirm = (FlatButton) findViewById(R.id.user_confirm);
        userCannal = (FlatButton) findViewById(R.id.user_cannel);
        registerImage = (ImageView) findViewById(R.id.regist_image_view);
        registerString = (FlatTextView) findViewById(R.id.regist_image_text);

        int myColors[] = {ViewUtils.m700, ViewUtils.m700,
                ViewUtils.m500, ViewUtils.m200};

        userNameTV.getAttributes().setColors(myColors);
        passwordTV.getAttributes().setColors(myColors);
        emailTV.getAttributes().setColors(myColors);
        repasswordTV.getAttributes().setColors(myColors);
        registerString.getAttributes().setColors(myColors);

        userNameET.getAttributes().setColors(myColors);
        passwordET.getAttributes().setColors(myColors);
        emailET.getAttributes().setColors(myColors);
        repasswordET.getAttributes().setColors(myColors);
        userConfirm.getAttributes().setColors(myColors);
        userCannal.getAttributes().setColors(myColors);

        userCannal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // An empty tag marks no avatar yet; confirm refuses to register until the handler replaces
        // it with a path.
        registerImage.setTag("");
        registerImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1 is used, and the picker's result goes to the activity, not to
                // this dialog.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, 1);

            }
        });

        userConfirm.setOnClickListener(new View.OnClickListener() {
            ProgressDialog mydialog;

            @Override
            public void onClick(View v) {
                // Checks stop at the first failure with one toast; a mismatch is reported even
                // when the name is also too long. A name of 10 characters passes, 11 is rejected.
                if (!passwordET.getText().toString().equals(repasswordET.getText().toString())) {
                    activity.toastText("密码两次输入不一致");
                } else if (userNameET.getText().toString().length() > 10) {
                    activity.toastText("用户名不能大于10");
                } else {
                    String avatarPath = registerImage.getTag().toString();

                    if(StringUtils.isEmpty(avatarPath)){
                        activity.toastText("必须得上传头像，亲");
                    }
                    else {
                        // Email is sent as typed with no format check.
                        Map<String, String> parmas = new HashMap<String, String>();
                        parmas.put("username", userNameET.getText().toString());
                        parmas.put("password", passwordET.getText().toString());
                        parmas.put("email", emailET.getText().toString());
                        avatarPath = StringUtils.isEmpty(avatarPath) ? "/static/avatars/20141218144903_5.jpg" : avatarPath;
                        parmas.put("avatar_url", avatarPath);
                        // The reply is parsed into User.UserSendingRequestData and routed to
                        // resRegisterListener, with errors going to errorListener.
                        activity.executeRequest(new GsonRequest<>(Request.Method.POST, DataConest.URLREGISTER,
                                User.UserSendingRequestData.class, null,
                                parmas, resRegisterListener(), errorListener()));
                        // Shown after the request is handed off; the callbacks dismiss it, so they
                        // rely on this assignment having happened first.
                        mydialog = ProgressDialog.show(activity, "请稍等...", "正在注册...", true);
                    }
                }

            }

            private Response.Listener<User.UserSendingRequestData> resRegisterListener() {
                return new Response.Listener<User.UserSendingRequestData>() {
                    @Override
                    public void onResponse(final User.UserSendingRequestData response) {
                        TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                            @Override
                            protected Object doInBackground(Object... params) {
                                // Success closes the progress dialog and then the form; a
                                // rejection shows the server's error text and leaves the form open
                                // for correction.
                                if (response.success) {
                                    activity.toastText("注册成功");
                                    mydialog.dismiss();
                                    dismiss();
                                } else {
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

            // Logs the failure, shows it as a short toast through the application context and
            // closes the progress dialog, keeping the form and its values.
            protected Response.ErrorListener errorListener() {
                return new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        CLog.e("register " + error.toString());
                        Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
                        mydialog.dismiss();
                    }
                };
            }
        });
    }
}
