/*
 * Runs at process start: it stores the application context in a static field, then copies saved
 * settings from the "SETTING_INFOS" preferences into static fields on App, ViewUtils and
 * LoginUtils, then configures the shared ImageLoader. Other code reads those static fields
 * directly instead of reading preferences. The order matters: sContext must be set before
 * workShare runs, because workShare reads preferences through getContext().
 */
package com.prilanor.pujia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.ViewUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class App extends Application {
    public static boolean autoDelete = false;
    public static boolean autoInstall = false;
    public static boolean autoClose;
    public static int tishi = 0;
    public static boolean tellUpdate = false;
    @Override
    public void onCreate() {
        super.onCreate();
        tellUpdate = false;

        // Must come before workShare(); otherwise getContext() returns null inside it.
        sContext = getApplicationContext();

        workShare();
        initImageLoader(getApplicationContext());
    }

    public static void workShare()
    {
        // Any key that has never been saved falls back to the default given here. For example, the
        // theme falls back to 8 and userId3 to -1. autoClose is the only flag here that defaults
        // to true.
        SharedPreferences settings =getContext().getSharedPreferences("SETTING_INFOS",MODE_PRIVATE);
        ViewUtils.theme = settings.getInt("Theme", 8);
        autoDelete = settings.getBoolean("autoDelete",false);
        autoInstall = settings.getBoolean("autoInstall",false);
        autoClose = settings.getBoolean("autoClose",true);


        LoginUtils.userId = settings.getInt("userId3",-1);
        LoginUtils.token = settings.getString("token","");
        LoginUtils.image = settings.getString("image","");
        LoginUtils.name = settings.getString("name", "");
        LoginUtils.pp = settings.getInt("pp",0);
        LoginUtils.signed = settings.getInt("signed", 0);
        LoginUtils.csigned = settings.getInt("csigned", 0);
        tishi = settings.getInt("tishi",0);
    }

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /**
     * The memory cache is an LRU of 2 MB and the disk cache is capped at 50 MB, with files named
     * by MD5. Threads run at two steps below normal priority. LIFO order loads the most recently
     * requested images first. A decoded image is kept in memory at one size only.
     */
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
        .discCacheSize(50 * 1024 * 1024)
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
}
