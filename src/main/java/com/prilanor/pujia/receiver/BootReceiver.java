/*
 * Reacts to package install and removal broadcasts by keeping the local download records in step
 * and messaging the download list screens. On an install, a package that passes the helper's check
 * may have its apk file deleted when App.autoDelete is set, and its record is updated with state
 * 4. The package name is then sent to DownloadDoneFragment's handler. On a removal, the record is
 * deleted and DownloadInstalledFragment's handler gets an empty message.
 */
package com.prilanor.pujia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.prilanor.pujia.App;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.ui.fragment.DownloadDoneFragment;
import com.prilanor.pujia.ui.fragment.DownloadInstalledFragment;
import com.prilanor.pujia.util.CLog;
import com.prilanor.pujia.util.FileUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            Uri packageUri = intent.getData();
            // For a package broadcast the data uri has the form package:name, so the
            // scheme-specific part is the bare package name.
            String packageName = packageUri.getSchemeSpecificPart();

            GameDownloadDataHelper mDataHelper = new GameDownloadDataHelper(
                    App.getContext());
            // Only when haveNotQuery returns false does the package get its file deleted and its
            // state changed; either way the code falls through to the UI message.
            if (!mDataHelper.haveNotQuery(packageName)) {
                if (App.autoDelete) {
                    GameDownload gameDownload = mDataHelper.query(packageName);
                    FileUtils.deleteFile(gameDownload.getApk_path());
                }
                mDataHelper.update(4, packageName);
            }

            // Both static fields are checked, so a message is sent only while the fragment's
            // adapter and handler exist; the receiver itself refreshes no list.
            if (DownloadDoneFragment.mAdapter != null && DownloadDoneFragment.handler != null) {
                Message msg = new Message();
                Bundle b = new Bundle();// 存放数据
                b.putString("pack", packageName);
                msg.setData(b);
                DownloadDoneFragment.handler.sendMessage(msg);
            }
            CLog.e("install");
        }
        if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            Uri packageUri = intent.getData();
            String packageName = packageUri.getSchemeSpecificPart();
            GameDownloadDataHelper mDataHelper = new GameDownloadDataHelper(App.getContext());
            // No lookup comes before the delete, unlike the install branch.
            mDataHelper.delete(packageName);
            if (DownloadInstalledFragment.mAdapter != null && DownloadInstalledFragment.handler != null) {
                Message msg = new Message();
                // This message carries no data, unlike the install branch's message, which holds
                // the package name.
                DownloadInstalledFragment.handler.sendMessage(msg);
            }
        }

    }
}
