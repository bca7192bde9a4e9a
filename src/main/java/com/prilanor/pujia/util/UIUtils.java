/*
 * Tints the status bar with the theme's dark color m700 when SystemBarTintManager.isKitKat() is
 * true. ViewUtils.onActivityCreateSetTheme should run first, or m700 may still be 0.
 */
package com.prilanor.pujia.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.prilanor.pujia.ui.headbar.SystemBarTintManager;

public class UIUtils {

    public static void setSystemBarTintColor(Activity activity) {
        if (SystemBarTintManager.isKitKat()) {
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintDrawable(new ColorDrawable(ViewUtils.m700));
        }
    }
}
