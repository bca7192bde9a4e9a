/*
 * Hosts the app's main screen, where picking an item in the navigation drawer swaps the content
 * fragment and chooses the action bar menu. The back key returns to the first section before it
 * offers to exit. On creation it starts the download service, requests self-update information at
 * most once per process, and removes download records for packages that are no longer installed,
 * on a background thread. The service is bound in onResume and unbound in onPause, and
 * downloadService is set only when the connection callback runs. Two Handlers bring results back
 * to the thread that created the activity, and picked images are cropped, scaled and uploaded.
 */
package com.prilanor.pujia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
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
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.mobel.PujiaUpdate;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.web.GsonRequest;
import com.prilanor.pujia.ui.dialog.RegisterDialog;
import com.prilanor.pujia.ui.dialog.UploadDialog;
import com.prilanor.pujia.ui.fragment.BBSFragment;
import com.prilanor.pujia.ui.fragment.BaseFragment;
import com.prilanor.pujia.ui.fragment.CollectFragment;
import com.prilanor.pujia.ui.fragment.DownloadFragment;
import com.prilanor.pujia.ui.fragment.GameFragment;
import com.prilanor.pujia.ui.fragment.HomeFragment;
import com.prilanor.pujia.ui.fragment.NavigationDrawerFragment;
import com.prilanor.pujia.ui.fragment.SettingFragment;
import com.prilanor.pujia.ui.fragment.WelfareFragment;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.FileUtils;
import com.prilanor.pujia.util.StringUtils;
import com.prilanor.pujia.util.TaskUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives drawer selections through NavigationDrawerCallbacks, so every section change goes
 * through onNavigationDrawerItemSelected.
 */
public class MainActivity extends BaseActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Looked up from the layout in onCreate. Besides drawer setup, it is refreshed through
	 * mHandler state 2.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Title for the action bar. onSectionAttached sets it and restoreActionBar applies it.
	 */
	private CharSequence mTitle;
	/**
	 * The fragment currently shown. It is null until the first drawer selection, and it receives
	 * the refresh and addTag calls.
	 */
	private BaseFragment mContentFragment;
	/**
	 * Database access to download records, shared by the pruning thread, the update check and the
	 * update dialog.
	 */
	private GameDownloadDataHelper mGameDownloadHelper;
	/**
	 * Assigned only in onServiceConnected and never cleared on unbind, so after the first
	 * connection it holds the last bound instance.
	 */
	private DownloadService downloadService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_main);
        mGameDownloadHelper=new GameDownloadDataHelper(App.getContext());
        // The drawer fragment comes from the inflated layout, so this lookup has to follow
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        CLog.i("start");
        //启动下载后台服务
        final Intent intent=new Intent(this,DownloadService.class);
        // The service is started as well as bound, so it keeps running after onPause unbinds it.
        // In this class only the exit dialog's checked option stops it.
        startService(intent);

        // App.tellUpdate is static and is set to true just below whatever happens to the request,
        // so later creations in the same process, such as reflash, skip the check.
        if(!App.tellUpdate) {
            // A successful parse goes to responseListener; failures go to errorListener().
            GsonRequest<PujiaUpdate> updateJsonRequest = new GsonRequest<PujiaUpdate>(DataConest.URLPUJIAUPDATEJSONMAIN, PujiaUpdate.class, responseListener(), errorListener());
            executeRequest(updateJsonRequest);
        }
App.tellUpdate=true;
        MobclickAgent.updateOnlineConfig(MainActivity.this);
        // Removes every record returned by queryAll(4) whose package name is not among the
        // installed packages.
        Runnable task=new Runnable() {
            @Override
            public void run() {
             List<GameDownload> list=mGameDownloadHelper.queryAll(4);
                Set<String> packages=new HashSet<String>();
                // Collecting installed names into a HashSet makes each record check a
                // constant-time lookup instead of a scan of the whole package list.
                List<PackageInfo> packList= App.getContext().getPackageManager().getInstalledPackages(0);
                for(int i=0;i<packList.size();i++){
                    String packageName=packList.get(i).packageName;
                    packages.add(packageName);
                }
                for(int i=0;i<list.size();i++){
                    if(!packages.contains(list.get(i).getPack()))
                        mGameDownloadHelper.delete(list.get(i).getPack());
                }
            }
        };
        // Listing packages and touching the database would block the UI thread, so this runs on a
        // plain new thread.
        new Thread(task).start();
    }
    /**
     * Recreates the screen by finishing this instance and starting a fresh one of the same class;
     * the update check is not repeated because of App.tellUpdate.
     */
    public void reflash(){
        finish();
        Intent intent = new Intent(MainActivity.this,getClass());
        startActivity(intent);
    }
    /**
     * The version comparison and database query run in an AsyncTask. The dialog is then raised
     * through handler, because doInBackground cannot touch the UI.
     */
    private Response.Listener<PujiaUpdate> responseListener() {
        return new Response.Listener<PujiaUpdate>() {
            @Override
            public void onResponse(final PujiaUpdate response) {
                TaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // A null response ends the task without prompting or deleting anything.
                        if (response == null) return null;
                        //这里判断污，先判断是否下载过了，后判断之前的版本比新版本的低才会提示升级
                        PackageManager manager = MainActivity.this.getPackageManager();
                        PackageInfo info = null;
                        try {
                            info = manager.getPackageInfo(MainActivity.this.getPackageName(), 0);

                            // Prompts only when haveNotQuery is true for the app's own package and
                            // the installed versionName, parsed as a double, is lower than the
                            // server version. For example, installed "1.2" against server "1.3"
                            // prompts, while "1.3" against "1.3" takes the else branch.
                            if(mGameDownloadHelper.haveNotQuery("com.prilanor.pujia")&&(Double.valueOf(info.versionName)<Double.valueOf(response.getVersion()))){
                                //更新
                                Message msg=new Message();
                                Bundle data=new Bundle();
                                data.putString("path",response.getDown_link());
                                data.putString("mss",response.getMessage());
                                data.putString("version",response.getVersion());
                                msg.setData(data);
                                handler.sendMessage(msg);
                            }else{
                                // Without a prompt, any stored self-update record for the app's
                                // package is removed, so a later check can pass the haveNotQuery
                                // test again.
                                mGameDownloadHelper.delete("com.prilanor.pujia");
                            }


                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                    }
                });
            }
        };
    }
    /**
     * Written by handler from the message and read later by the dialog's positive button.
     */
    String path;
    /**
     * Shows the update offer as a dialog that cannot be cancelled, so the user has to answer yes
     * or no.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
             Bundle data= msg.getData();
            path=data.getString("path");
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("发现扑家吧最新版~请问要更新嘛？");
            builder.setMessage( data.getString("mss"));
            final String version=data.getString("version");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds a download record for the app itself with id -1. The apk path is
                    // built from the version; for example, "1.3" gives SDPATH + "/扑家1.3.apk". The
                    // record is inserted before startDownLoad, which is given only the package
                    // name.
                    GameDownload gameDownload=new GameDownload();
                    gameDownload.setId(-1);
                    gameDownload.setPack("com.prilanor.pujia");
                    gameDownload.setName("扑家吧");
                    gameDownload.setObb(0);
                    gameDownload.setApk_link(path);
                    CLog.e(path);
                    gameDownload.setObb_link("");
                    gameDownload.setApk_path(DataConest.SDPATH+"/扑家"+version+".apk");
                    gameDownload.setObb_path("");
                    gameDownload.setImage(DataConest.URLPUJIAICON);
                    gameDownload.setFinish(2);
                    // The creation time is stored as whole seconds since the epoch, cast to int.
                    gameDownload.setCreate_time((int) (System.currentTimeMillis()/1000));
                    mGameDownloadHelper.insert(gameDownload);
                    downloadService.startDownLoad("com.prilanor.pujia");
                    Toast.makeText(MainActivity.this, "正在下载最新版本~~~~", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            AlertDialog alert=builder.create();
            alert.show();
        }
    };
    /**
     * Positions 0 to 6 map to the seven sections, and each fragment gets position + 1, which
     * matches onSectionAttached's cases 1 to 7. Any other position leaves mContentFragment
     * unchanged, and that same fragment is passed to replace again.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Recorded so that the options menu and the back key know which section is showing.
        pos=position;
    if(position==0)
            mContentFragment = HomeFragment.newInstance(position + 1);
        if(position==1)
            mContentFragment = GameFragment.newInstance(position + 1);
        if(position==2)
            mContentFragment = BBSFragment.newInstance(position + 1);
        if(position==3)
            mContentFragment = DownloadFragment.newInstance(position + 1);
        if(position==4)
            mContentFragment = SettingFragment.newInstance(position + 1);
        if(position==5)
            mContentFragment = CollectFragment.newInstance(position + 1);
        if(position==6)
            mContentFragment = WelfareFragment.newInstance(position + 1);

        // commitAllowingStateLoss lets the swap go ahead even after the activity state has been
        // saved, at the cost of the change possibly not being restored.
        fragmentManager.beginTransaction()
                .replace(R.id.container, mContentFragment)
                .commitAllowingStateLoss();


    }
/**
 * 0 is the home section, and 1 selects the game menu. Any nonzero value makes the back key return
 * to 0.
 */
private int pos;
    /**
     * number is one-based, as passed to newInstance. Values outside 1 to 7 keep the old title, but
     * the action bar is still refreshed.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_nav_1);
                break;
            case 2:
                mTitle = getString(R.string.title_nav_2);
                break;
            case 3:
                mTitle = getString(R.string.title_nav_3);
                break;
            case 4:
                mTitle = getString(R.string.title_nav_4);
                break;
            case 5:
                mTitle = getString(R.string.title_nav_5);
                break;
            case 6:
                mTitle = getString(R.string.title_nav_6);
                break;
            case 7:
                mTitle = getString(R.string.title_nav_7);
                break;
        }
        restoreActionBar();
    }

    /**
     * Reapplies the standard navigation mode and mTitle to the support action bar.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is built only while the drawer is closed, and section 1 gets the game menu
    	// instead of the main one. Returning true makes it show.
    	if (!mNavigationDrawerFragment.isDrawerOpen()) {
        	// Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
    		if(pos!=1)
            getMenuInflater().inflate(R.menu.main, menu);
        else
            getMenuInflater().inflate(R.menu.game,menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Refresh is passed to the current fragment and is skipped while no fragment has been
        // chosen yet.
        if (id==R.id.action_refresh){
        	if (mContentFragment != null) {
        		mContentFragment.scrollTopAndRefresh();
        	}
        }
        else if(id==R.id.action_search){
            buildDialog(this).show();
        }
        else if(id==R.id.action_sort){

            // The sort popup is placed from the top-right corner. Its y offset is the visible
            // frame's top plus 10; for example, a frame.top of 48 puts it 58 px down and 10 px in
            // from the right.
            final View customView= getLayoutInflater().inflate(R.layout.popview_item,null,false);
            final PopupWindow popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            View rootView = getLayoutInflater().inflate(R.layout.activity_game_tag, null);
            Rect frame= new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int yOffset=frame.top+10;
            int xOffset=10;
            popupwindow.setFocusable(true);
            popupwindow.setOutsideTouchable(true);
            popupwindow.update();
            // A background drawable is what lets a PopupWindow close on outside touches and on
            // back on older Android versions.
            popupwindow.setBackgroundDrawable(new BitmapDrawable());
            popupwindow.showAtLocation(rootView, Gravity.TOP|Gravity.RIGHT, xOffset, yOffset);

           TextView t1=(TextView)customView.findViewById(R.id.popview_1);
           TextView t2=(TextView)customView.findViewById(R.id.popview_2);
           TextView t3=(TextView)customView.findViewById(R.id.popview_3);
           TextView t4=(TextView)customView.findViewById(R.id.popview_4);

            // All four entries open GameTagActivity with game_tag "所有". The first adds no
            // language, and the other three add game_lan "cn", "jp" and "en". The listeners react
            // in onTouch, so the first touch event already dismisses the popup and starts the
            // activity.
            t1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupwindow.dismiss();
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, GameTagActivity.class);
                    intent.putExtra("game_tag","所有");
                    ActivityCompat.startActivity(MainActivity.this,intent,compat.toBundle());
                    return false;
                }
            });
            t2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupwindow.dismiss();
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, GameTagActivity.class);
                    intent.putExtra("game_tag","所有");
                    intent.putExtra("game_lan","cn");
                    ActivityCompat.startActivity(MainActivity.this,intent,compat.toBundle());
                    return false;
                }
            });
            t3.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupwindow.dismiss();
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, GameTagActivity.class);
                    intent.putExtra("game_tag","所有");
                    intent.putExtra("game_lan","jp");
                    ActivityCompat.startActivity(MainActivity.this,intent,compat.toBundle());
                    return false;
                }
            });
            t4.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    popupwindow.dismiss();
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this);
                    Intent intent = new Intent(MainActivity.this, GameTagActivity.class);
                    intent.putExtra("game_tag","所有");
                    intent.putExtra("game_lan","en");
                    ActivityCompat.startActivity(MainActivity.this,intent,compat.toBundle());
                    return false;
                }
            });
        }


    	return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the search dialog. Text is trimmed, and when it is empty, confirming only closes the
     * dialog without opening SearchActivity.
     */
    private Dialog buildDialog(Context context) {

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.search_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("搜索");
        builder.setView(textEntryView);
        final EditText searchEditText = (EditText) textEntryView.findViewById(R.id.search_edittext);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = searchEditText.getText().toString().trim();
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                if (!StringUtils.isEmpty(name)) {
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this);
                    intent.putExtra("search_name", name);
                    ActivityCompat.startActivity(MainActivity.this, intent, compat.toBundle());
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }
    /**
     * Unbinds only when the bind in onResume succeeded, and resets isBind so each bindService is
     * paired with at most one unbindService.
     */
    @Override
    protected void onPause() {
        if(isBind)
        {
            unbindService(conn);
            isBind=false;
        }
        super.onPause();
        MobclickAgent.onPageEnd("Main");
        MobclickAgent.onPause(this);
    }

    private boolean isBind=false;
    @Override
    protected void onResume() {
        final Intent intent=new Intent(this,DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed. The returned flag records whether the
        // bind was requested, and onPause checks it.
        isBind=bindService(intent,conn, Context.BIND_AUTO_CREATE);
        super.onResume();
        MobclickAgent.onPageStart("Main");
        MobclickAgent.onResume(this);
    }

    /**
     * Casts the binder to DownloadService.MsgBinder to reach the service instance. A disconnect
     * leaves downloadService unchanged.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((DownloadService.MsgBinder)service).getService();
        }
    };
    /**
     * Gives other components the bound service. The result is null until the first connection
     * arrives.
     */
    public DownloadService getDownloadService() {
        return downloadService;
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * The exit dialog's checkbox state. It is seeded from App.autoClose each time the dialog
     * opens.
     */
    boolean exit=false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside the home section, back returns to section 0, restores its title and rebuilds the
        // menu. On the home section it opens the exit dialog. In both cases the key is consumed.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
          if(pos!=0){
              onNavigationDrawerItemSelected(0);
              MainActivity.this.onSectionAttached(1);
              invalidateOptionsMenu();
              return  true;
          }else {
              showExitDialog();

          }return true;

        }
        else
            return super.onKeyDown(keyCode,event);
    }

    /**
     * The checkbox starts at App.autoClose, and toggling it changes only exit, not App.autoClose.
     * Confirming stops the download service when exit is true and then finishes the activity.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("您确定要退出扑家吧吗？");
        String[] items = {"是否要退出下载器"};
          exit=App.autoClose;
        builder.setMultiChoiceItems(items, new boolean[]{ App.autoClose},new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(isChecked){
                    exit=true;
                }else {
                    exit=false;
                }
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(exit) {
                    Intent intent = new Intent(MainActivity.this, DownloadService.class);
                    MainActivity.this.stopService(intent);
                }
                MainActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
    /**
     * Carries work onto the thread that created the activity. State 1 shows the "error" string as
     * a toast, state 2 refreshes the drawer, and a missing state reads as -1 and is ignored.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int state=data.getInt("state", -1);
            if (state==1){
               String error= msg.getData().getString("error");
                Toast.makeText(App.getContext(), error, Toast.LENGTH_SHORT).show();
            }else if(state==2){
                mNavigationDrawerFragment.updateFlash();
            }
        }
    };
    /**
     * Posts a state 1 message, so callers on any thread, such as upload callbacks, can raise a
     * toast.
     */
    public void toastText(String s){
     final String errors=s;
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("state",1);
        data.putString("error",errors);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
    /**
     * Posts a state 2 message so that the drawer refresh runs on the handler's thread.
     */
    public void updateFlash(){
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("state",2);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
    /**
     * Works as a two-stage image flow. Any successful result that is not a crop is taken as a
     * picked image and sent to a square crop written to the cache file "cropped". A successful
     * crop is scaled, saved and uploaded. A SubjectActivity.GETBACK result code is handled only
     * when the code is not RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if(requestCode != Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            final Uri source = result.getData();
            Uri dest = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
            (new Crop(source)).output(dest).asSquare().start(this);
        } else if(resultCode == RESULT_OK) {
            getContentResolver();
            Uri uri = Crop.getOutput(result);
            Bitmap bitmap = null;
            String path = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                // Scales the cropped image to 80 by 80 with the FIT mode before writing it under
                // the name "portrait".
                bitmap = ViewUtils.createScaledBitmap(bitmap,80, 80, ViewUtils.FIT);
                path = FileUtils.writeImgToFile(bitmap,"portrait");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Uploads only when the image was written and a non-empty path came back; an
            // IOException above leaves path null.
            if(path != null && path.length() > 0) {
                final UploadDialog uploadDialog=new UploadDialog(this,R.style.MyDialog,bitmap);
                CLog.e(path);
                RequestParams params = new RequestParams();
                params.addBodyParameter("filetoupload", new File(path));
                params.addBodyParameter("upload_to", "avatars");
                HttpUtils http = new HttpUtils();
                // Sends a multipart POST with the file under "filetoupload" and the target
                // "avatars". The callbacks drive the progress dialog.
                http.send(HttpRequest.HttpMethod.POST, DataConest.URLIMAGEUPLOAD, params, new RequestCallBack<String>() {

                    public void onStart() {
                        uploadDialog.show();
                    }

                    public void onLoading(long total, long current, boolean isUploading) {
                        if(isUploading) {
                            // Multiplying before dividing keeps the integer percentage exact
                            // enough; for example, 512 of 2048 bytes gives 100 * 512 / 2048 = 25.
                            uploadDialog.setPro(100L * current / total);
                        }
                    }

                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        uploadDialog.dismiss();
                        CLog.d("success " + responseInfo.result);
                        // The reply is parsed as JSON into UserUploadRequestData. Its url is sent
                        // to RegisterDialog.diaogHandle with state 1 under the key "context".
                        User.UserUploadRequestData uploadData = (new Gson()).fromJson(responseInfo.result, User.UserUploadRequestData.class);
                        String url = uploadData.url;
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putString("context", url);
                        data.putInt("state", 1);
                        msg.setData(data);
                        MainActivity.this.toastText("上传成功");
                        RegisterDialog.diaogHandle.sendMessage(msg);
                    }

                    public void onFailure(HttpException e, String msg) {
                        uploadDialog.dismiss();
                        CLog.e("update fail");
                        MainActivity.this.toastText("update fail " + msg);
                    }
                });
            }
        } else if(resultCode == SubjectActivity.GETBACK) {
            toastText("发表成功");
            // After a successful post, the current fragment gets addTag(0).
            mContentFragment.addTag(0);
        }

        CLog.i("MainActivity " + requestCode);
    }

}
