/*
 * Keeps the signed-in user's id, token, name, image and sign counts in static fields, and each
 * setter mirrors its values into the "SETTING_INFOS" preferences with a synchronous commit. A
 * daily sign record is kept separately: doneSigned stores the current name with today's date, and
 * haveSigned compares against it. send wires a post form: the image opens the gallery, and the
 * button posts the text with the stored id and token. A reply with state 2 clears the login
 * through settingUser, so every later click sees a logged-out user.
 */
package com.prilanor.pujia.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prilanor.pujia.App;
import com.prilanor.pujia.activity.BaseActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.view.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoginUtils {

    /**
     * The value -1 marks a logged-out user; send's listeners and settingUser(-1, "") on a rejected
     * token both rely on it.
     */
    public static int userId;
    public static int signed;
    public static int csigned;
    public static int pp;
    public static String token;
    public static String image;
    public static String name;

    /**
     * Persists the id under the key "userId3" and the token under "token"; commit blocks until the
     * write finishes.
     */
    public static void settingUser(int newId, String newToken){
        userId = newId;
        token = newToken;
        SharedPreferences settings = App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("userId3", userId);
        editor.putString("token", token);
        editor.commit();
    }

    public static void settingImage(String newImage, String newName){
        image = newImage;
        name = newName;
        SharedPreferences settings = App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("name", name);
        editor.putString("image", image);
        editor.commit();
    }

    /**
     * Unlike the sign record used by haveSigned and doneSigned, these three counts are plain
     * values stored as given.
     */
    public static void settingSigned(int newPp, int newSigned, int newCsigned){
        pp = newPp;
        signed = newSigned;
        csigned = newCsigned;
        SharedPreferences settings = App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("pp", pp);
        editor.putInt("signed", signed);
        editor.putInt("csigned", csigned);
        editor.commit();
    }

    /**
     * Today counts as signed only if the stored sign name equals the current name and the stored
     * day is not before today. A missing record reads as -1, which is always below today, so it
     * returns false.
     */
    public static boolean haveSigned(){
        SharedPreferences settings = App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        String signname = settings.getString("signname", "");
        int signDate = settings.getInt("signInt", -1);
        boolean signedToday = false;
        if(name.equals(signname)){  
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            Date curDate = new Date(System.currentTimeMillis());
            // The date as a yyyyMMdd integer grows with each day, so comparing numbers compares
            // days; a value saved on an earlier day is smaller than now.
            int now = Integer.valueOf(formatter.format(curDate));
            if(now <= signDate){
                signedToday = true;
            }
        }
        return signedToday;
    }
    
    public static void doneSigned(){
        SharedPreferences settings = App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date(System.currentTimeMillis());
        int now = Integer.valueOf(formatter.format(curDate)); 
        // The name is saved with the day so that a different user on the same device is not
        // treated as signed.
        editor.putString("signname", name);
        editor.putInt("signInt", now);
        editor.commit();
    }

    /**
     * A type of 2 posts under "game_id" to the commit URL; any other type posts under "topic_id"
     * to the topic URL. itemId is the id sent under that key.
     */
    public static void send(final FlatEditText editText, final FlatButton button, ImageView imageView, final int type, final int itemId, final BaseActivity activity){
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userId == -1){
                    Toast.makeText(App.getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    // The picked image comes back to the activity's result handler under request
                    // code 1.
                    Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
                    activity.startActivityForResult(intent, 1);
                }
            }
        });
        final Response.Listener<User.UserSendingRequestData> resSendListener = new Response.Listener<User.UserSendingRequestData>() {
            @Override
            public void onResponse(final User.UserSendingRequestData response) {
                // The background step does nothing; the task is used so the reply is handled in
                // onPostExecute on the UI thread.
                AsyncTask<Object, Object, Object> res = new AsyncTask<Object, Object, Object>(){
                    @Override
                    protected Object doInBackground(Object... params) {
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Object result) {
                        // Success needs both the success flag and state 1; only then is the input
                        // cleared and activity.tag(1) called.
                        if(response.success && (response.state == 1)){
                            editText.setText("");
                            Toast.makeText(App.getContext(), "成功", Toast.LENGTH_SHORT).show();
                            activity.tag(1);
                        } else if(response.state == 2) {
                            // State 2 means the token was rejected, so the stored login is reset
                            // to -1 and an empty token.
                            settingUser(-1, "");
                            Toast.makeText(App.getContext(), "登录验证失败，请重新登录", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(App.getContext(), response.errors, Toast.LENGTH_SHORT).show();
                        }
                        super.onPostExecute(result);
                    }
                };
                TaskUtils.executeAsyncTask(res);
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("loginu "+error.toString());
                Toast.makeText(App.getContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        };
        final String idKey;
        if(type == 2){
            idKey = "game_id";
        } else {
            idKey = "topic_id";
        }
        final String transUrl;
        if(type == 2){
            transUrl = DataConest.URLCOMMITSEND;
        } else {
            transUrl = DataConest.URLTOPICSEND;
        }
        // The same four colors are applied to both the text field and the button.
        int[] myColors = {
                ViewUtils.m700,
                ViewUtils.m700,
                ViewUtils.m500,
                ViewUtils.m200
        };
        editText.getAttributes().setColors(myColors);
        button.getAttributes().setColors(myColors);
        // The hint is set once, here; logging in later does not clear it.
        if(LoginUtils.userId == -1){
            editText.setHint("请先登录");
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the login check, so it closes even when the post
                // is refused.
                InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);  
                if (inputManager != null) {  
                    inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0); 
                }
                if(userId == -1){
                    Toast.makeText(App.getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", String.valueOf(userId));
                    params.put("token", token);
                    params.put(idKey, String.valueOf(itemId));
                    String content = editText.getText().toString();
                    // Line breaks are sent as CRLF, so "a\nb" is sent as "a\r\nb".
                    params.put("content", content.replace("\n", "\r\n"));
                    // The reply is parsed into UserSendingRequestData, and network failures go to
                    // errorListener, which shows the error text.
                    GsonRequest<User.UserSendingRequestData> request = new GsonRequest<User.UserSendingRequestData>(Request.Method.POST, transUrl,
                            User.UserSendingRequestData.class, null, params, resSendListener, errorListener);
                    activity.executeRequest(request);
                } 
            }
        });
    }

}
