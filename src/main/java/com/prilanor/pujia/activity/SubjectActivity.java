/*
 * Form for posting a new forum topic, with an optional uploaded picture link in its text. Three
 * chained spinners pick the forum: the first fills the second, the second sets forum_id and may
 * show a third that sets type_id. Confirm sends a POST with the user's id, token, forum, optional
 * type, subject and content, and shows a progress dialog until the reply arrives; success sets
 * result GETBACK and finishes. The add button picks a gallery image and uploads it with xUtils
 * HttpUtils, appending the returned URL to the content. Callbacks that change the UI send mHandler
 * a message whose "state" value selects the action.
 */
package com.prilanor.pujia.activity;

import android.app.ProgressDialog;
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
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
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
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.dialog.UploadDialog;
import com.prilanor.pujia.ui.view.FlatButton;
import com.cengalabs.flatui.views.FlatEditText;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SubjectActivity extends BaseActivity {
	/**
	 * Result code given to setResult after a successful post, for the caller to compare in its
	 * onActivityResult.
	 */
	public static final int GETBACK = 0x000015b4;
	FlatEditText titleEditText;
	FlatEditText contextEditText;
	Spinner spinner1;
	Spinner spinner2;
	Spinner spinner3;
	ImageView subject_add;



	FlatButton cannelSubject;
	FlatButton confirmSubject;

	/**
	 * Set by the second spinner's listener from the chosen forum name.
	 */
	int forum_id;
	/**
	 * Holds a chosen type, or -1 when the forum has none, and stays 0 until a spinner sets it;
	 * only a positive value is sent.
	 */
	int type_id;
	/**
	 * Created when a post is sent; both the response and error listeners dismiss it.
	 */
	ProgressDialog mydialog;



	@Override
    public void onCreate(Bundle savedInstanceState) {
        CLog.i("onCreate");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);
        spinner1 = (Spinner)findViewById(R.id.subject_spinner1);
        spinner2 = (Spinner)findViewById(R.id.subject_spinner2);
        spinner3 = (Spinner)findViewById(R.id.subject_spinner3);
        // Stays hidden until a forum with types is chosen in the second spinner.
        spinner3.setVisibility(View.GONE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SubjectActivity.this, R.layout.spinner_lyl_item,DataConest.title);  
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
        spinner1.setAdapter(adapter); 
        spinner1.setOnItemSelectedListener(spinnerSelectedListener1);

        titleEditText = (FlatEditText)findViewById(R.id.subject_title_text);
        contextEditText = (FlatEditText)findViewById(R.id.subject_context_text);

        subject_add = (ImageView)findViewById(R.id.subject_add);
        subject_add.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_PICK, 
										   android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Request code 1 is not checked in onActivityResult, which looks only at
					// resultCode.
					startActivityForResult(intent, 1);
				}	
			});



        cannelSubject = (FlatButton)findViewById(R.id.subject_cannel);
        cannelSubject.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v){

					finish();

				}
			});
        confirmSubject = (FlatButton)findViewById(R.id.subject_confirm);
        confirmSubject.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// Content of 9 characters or fewer is refused with a toast; 10 or more goes on
					// to send.
					if(contextEditText.getText().toString().length() < 10){
						toastText("内容必须大于10");
					}else{
						Map<String, String> map = new HashMap<String, String>();
						// User id and token are read from LoginUtils' static fields at the moment
						// of sending.
						map.put("user", String.valueOf(LoginUtils.userId));
						map.put("token", LoginUtils.token);
						map.put("forum_id" , String.valueOf(forum_id));
						// type_id of -1 or 0 leaves the "type_id" field out of the request.
						if(type_id > 0) map.put("type_id", String.valueOf(type_id));
						map.put("subject", titleEditText.getText().toString());
						// Line breaks become CRLF, so "a\nb" is sent as "a\r\nb".
						map.put("content", contextEditText.getText().toString().replace("\n","\r\n"));
						
						executeRequest(new GsonRequest<User.UserSendingRequestData>(Request.Method.POST,
								DataConest.URLSUBJECT,
								User.UserSendingRequestData.class,null,map,responseListener(),errorListener()));
						// Shown right after the request is queued; the dialog is indeterminate, as
						// its last argument is true.
						mydialog = ProgressDialog.show(SubjectActivity.this, "请稍等...", "正在上传...", true);
					}
				}
			});
		// The same four colors style both text fields and both buttons.
		int[] myColors = {ViewUtils.m700,ViewUtils.m700,ViewUtils.m500,ViewUtils.m200};

		titleEditText.getAttributes().setColors(myColors);	
		contextEditText.getAttributes().setColors(myColors);


		// setBackground exists from API 16; older devices use setBackgroundDrawable.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			subject_add.setBackground(ViewUtils.roundBack);
        }else {
			subject_add.setBackgroundDrawable(ViewUtils.roundBack);
        }

        cannelSubject.getAttributes().setColors(myColors);
        confirmSubject.getAttributes().setColors(myColors);

        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("发表主题");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns another result code, so nothing happens.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			Uri uri = data.getData();
			CLog.e("uri "+uri.toString());
			final String[] projection = new String[]{ MediaStore.Images.Media.DATA };
			CursorLoader cursorLoader = new CursorLoader(this,uri, projection, null, null,null);      
			Cursor cursor = cursorLoader.loadInBackground();      
			// Only the first row of the cursor is read, for the file path of the picked image. No row
			// or no path column leaves the path null, and nothing is sent.
			boolean found = cursor.moveToFirst() && cursor.getColumnIndex(projection[0]) >= 0;
			// The bitmap only feeds UploadDialog; an IOException leaves it null and the upload
			// still goes ahead.
			Bitmap bm = null;
			try {
				bm = MediaStore.Images.Media.getBitmap(resolver, uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
			String pathName = found ? cursor.getString(cursor.getColumnIndex(projection[0])) : null;
			cursor.close();
			if( pathName!= null && pathName.length() > 0){
				final UploadDialog uploadDialog = new UploadDialog(this,R.style.MyDialog,bm);

				CLog.e(pathName);
				RequestParams params = new RequestParams();
				// The picked file is sent as the multipart field "filetoupload".
				params.addBodyParameter("filetoupload",new File(pathName));
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST,DataConest.URLIMAGEUPLOAD,
						params,new RequestCallBack<String>(){

							@Override
							public void onStart()
							{
								uploadDialog.show();
							}

							@Override
							public void onLoading(long total, long current, boolean isUploading) {
								if(isUploading){
									// Integer percent from long math: 512 bytes of 2048 gives 25.
									uploadDialog.setPro((current*100)/total);
								}

							}
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								uploadDialog.dismiss();
								CLog.d("success " +responseInfo.result);
								// Parsed from the raw response body; the URL is added after the
								// current content with a space on each side, so "hi" becomes "hi "
								// + url + " ".
								User.UserUploadRequestData load = new Gson().fromJson(responseInfo.result, User.UserUploadRequestData.class);
								String now = contextEditText.getText().toString() +" "+ load.url + " ";
								// State 2 makes mHandler replace the content text with this
								// string.
								Message m = new Message();
								Bundle data = new Bundle();
								data.putString("context", now);
								data.putInt("state",2);
								m.setData(data);
								mHandler.sendMessage(m);
							}

							@Override
							public void onFailure(HttpException error, String msg){
								uploadDialog.dismiss();
								CLog.e("update fail");
								Message m = new Message();
								Bundle data = new Bundle();
								// State 3 makes mHandler toast the failure message.
								data.putString("context",msg);
								data.putInt("state",3);
								m.setData(data);
								mHandler.sendMessage(m);

							}});
			}

		}
	}

	/**
	 * Runs on the main thread, as it is built with the activity. State 1 toasts "error", 2 loads
	 * "context" into the content field, and 3 toasts "context"; a missing state reads as -1 and
	 * does nothing.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
			Bundle data = msg.getData();
			int state = data.getInt("state",-1);
			if(state == 1){
				String errors = msg.getData().getString("error");
				Toast.makeText(App.getContext(),errors,Toast.LENGTH_SHORT).show();
			}else if(state == 2){
				String now = data.getString("context");
				contextEditText.setText(now);
				// Puts the cursor after the appended URL, so typing continues at the end.
				contextEditText.setSelection(now.length());
				contextEditText.setFocusable(true);
				contextEditText.setFocusableInTouchMode(true);
				contextEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) contextEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard after focusing the field.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				Toast.makeText(App.getContext(),"上传成功",Toast.LENGTH_SHORT).show();
			}else if(state == 3){
				String now = data.getString("context");
				Toast.makeText(App.getContext(),now,Toast.LENGTH_SHORT).show();
			}
		}
	};



	private Response.Listener<User.UserSendingRequestData> responseListener() {
        return new Response.Listener<User.UserSendingRequestData>() {
            @Override
            public void onResponse(final User.UserSendingRequestData response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {

						@Override
						protected Object doInBackground(Object... params) {

							// On success the result and finish end the activity; otherwise the
							// server's error text is toasted through mHandler. The dialog is
							// dismissed in both cases.
							if(response.success){
								Intent intent = new Intent();
								setResult(GETBACK,intent);
								finish();
							}else{
								toastText(response.errors);
							}
							mydialog.dismiss(); 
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

    @Override
    protected Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CLog.e("register "+ error.toString());
				mydialog.dismiss();
                toastText(error.toString());
            }
        };
    }
	
	/**
	 * Sends the text as a state 1 message, so the toast is shown from mHandler rather than from
	 * the caller's thread.
	 */
	private void toastText(String text) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("state" , 1);
        data.putString("error", text);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	
	private  AdapterView.OnItemSelectedListener spinnerSelectedListener1  = new AdapterView.OnItemSelectedListener() {  
            public void onItemSelected(AdapterView<?> parent,
									   View view, int position, long id) {
					// Each new group choice rebuilds the second spinner from title1 at the same
					// position and re-attaches its listener.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(SubjectActivity.this, R.layout.spinner_lyl_item, 
																			DataConest.title1[position]);  
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
					spinner2.setAdapter(adapter);
					spinner2.setOnItemSelectedListener(spinnerSelectedListener2);
            }  
            public void onNothingSelected(AdapterView<?> parent){  
            }  
        };  
		
	private  AdapterView.OnItemSelectedListener spinnerSelectedListener2  = new AdapterView.OnItemSelectedListener() {  
            public void onItemSelected(AdapterView<?> parent,
									   View view, int position, long id) {
				String selectedValue = (String) spinner2.getSelectedItem();
				// The forum id is looked up by the visible name of the chosen item.
				forum_id = DataConest.getForum_id(selectedValue);
				// Only forums 1, 3 and 4 show a type list; any other forum hides the third spinner
				// and resets type_id to -1.
				if(forum_id == 4 || forum_id == 1 || forum_id == 3){
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(SubjectActivity.this, R.layout.spinner_lyl_item,
																			DataConest.getType_idList(forum_id));  
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
					spinner3.setAdapter(adapter);
					spinner3.setOnItemSelectedListener(spinnerSelectedListener3);
					spinner3.setVisibility(View.VISIBLE);
				}else{
					spinner3.setVisibility(View.GONE);
					type_id = -1;
				}
            }  
            public void onNothingSelected(AdapterView<?> parent){  
            }  
        }; 
		
		private  AdapterView.OnItemSelectedListener spinnerSelectedListener3  = new AdapterView.OnItemSelectedListener() {  
            public void onItemSelected(AdapterView<?> parent,
									   View view, int position, long id) {
				// The type id comes from the forum and the row position in its type list.
				type_id = DataConest.getType_id(forum_id, position);
				
            }  
            public void onNothingSelected(AdapterView<?> parent){  
            }  
        }; 


	@Override
	public void onDestroy()
	{
		
		super.onDestroy();}

@Override  
    protected void onPause() {  
		super.onPause();
        // Page "GameSubject" is ended here and started in onResume.
        MobclickAgent.onPageEnd("GameSubject");
        MobclickAgent.onPause(this);
    } 
    
	@Override
    protected void onResume() {
		super.onResume();
        MobclickAgent.onPageStart("GameSubject");
        MobclickAgent.onResume(this);
    }

}
