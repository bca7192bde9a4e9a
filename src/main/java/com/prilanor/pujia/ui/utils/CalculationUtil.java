/*
 * Converts a dp length to whole pixels using the given context's display metrics, cutting off any
 * fraction.
 */
package com.prilanor.pujia.ui.utils;

import android.content.Context;
import android.util.TypedValue;

public class CalculationUtil {


        /**
	* 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	*/
	public static int convertDpToPx(float dp, Context context){
	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
         }

}
