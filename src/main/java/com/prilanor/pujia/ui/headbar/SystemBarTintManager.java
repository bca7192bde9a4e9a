package com.prilanor.pujia.ui.headbar;

import android.app.Activity;
import android.os.Build;

/**
 * The served system bar tint manager, with the version check that UIUtils asks it for.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

	public SystemBarTintManager(Activity activity) {
		super(activity);
	}

	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
