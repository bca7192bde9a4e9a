/*
 * Formats strings for display: emptiness checks, truncation with an ellipsis, whitespace
 * stripping, turning a "yyyy-MM-dd HH:mm:ss" timestamp into a relative "ago" label with Chinese
 * unit words, and turning byte counts into B/K/M/G sizes. All callers share the two static
 * formatters.
 */
package com.prilanor.pujia.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static DecimalFormat df = new DecimalFormat("0.0");

	public static boolean isEmpty(String string) {
		return string == null || "".equals(string);
	}

    public static boolean isNotEmpty(String string) {
        return string != null && !"".equals(string);
    }

	/**
	 * The ellipsis is added as soon as the length is reached, so a string exactly that long still
	 * gets it: "abcde" with 5 gives "abcde...".
	 */
	public static String getSubString(String desc, int length) {
		if (desc.length() >= length) {
			desc = desc.substring(0, length) + "...";
		}
		return desc;
	}
	
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// The \s* alternative also matches empty runs, and replacing those with "" changes
			// nothing, so the net effect is deleting every whitespace character; a null input
			// gives "".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public static String dateDiff(String time){
		try {
			Date date = sdf.parse(time);
			long elapsedMillis=System.currentTimeMillis()-date.getTime();
			long elapsed=elapsedMillis/1000;
			if(elapsed<0){
				return time;
			}else if(elapsed<60){
				return elapsed+"秒前";
			}else if((elapsed/=60)<60){
				return elapsed+"分钟前";
			}else if((elapsed/=60)<24){
				return elapsed+"小时前";
			}else if((elapsed/=24)<30){
				return elapsed+"天前";
			}else if((elapsed/=30)<12){
				return elapsed+"月前";
			}else{
				return (elapsed/12)+"年前";
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Steps are 1000, not 1024: 1536000 becomes 1536 K, then 1.536, printed as "1.5M". Anything of
	 * 1000 G or more stays in G.
	 */
	public static String capacity(double bytes){
		if(bytes<1000){
			return df.format(bytes)+"B";
		}
		bytes/=1000;
		if(bytes<1000){
			return df.format(bytes)+"K";
		}
		bytes/=1000;
		if(bytes<1000){
			return df.format(bytes)+"M";
		}
		bytes/=1000;
		return df.format(bytes)+"G";
	}
}
