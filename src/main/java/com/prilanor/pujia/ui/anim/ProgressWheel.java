package com.prilanor.pujia.ui.anim;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served progress wheel; the callers give the progress in degrees, 0 to 360.
 */
public class ProgressWheel extends com.pnikosis.materialishprogress.ProgressWheel {

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int degrees) {
		setProgress(degrees / 360f);
	}
}
