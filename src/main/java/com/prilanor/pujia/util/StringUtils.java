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

	public static String getSubString(String desc, int length) {
		if (desc.length() >= length) {
			desc = desc.substring(0, length) + "...";
		}
		return desc;
	}
	
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * Shows the time elapsed since time, which must match sdf's pattern. A month counts as 30 days
	 * and a year as 12 such months, so 400 days gives "1年前". Future or unparseable input is
	 * returned unchanged.
	 */
	public static String dateDiff(String time){
		try {
			Date date = sdf.parse(time);
			long l=System.currentTimeMillis()-date.getTime();
			long r=l/1000;
			if(r<0){
				return time;
			}else if(r<60){
				return r+"秒前";
			}else if((r/=60)<60){
				return r+"分钟前";
			}else if((r/=60)<24){
				return r+"小时前";
			}else if((r/=24)<30){
				return r+"天前";
			}else if((r/=30)<12){
				return r+"月前";
			}else{
				return (r/12)+"年前";
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Uses decimal steps of 1000 and one decimal place: 1500 gives "1.5K" and 2500000 gives
	 * "2.5M".
	 */
	public static String capacity(double bit){
		if(bit<1000){
			return df.format(bit)+"B";
		}
		bit/=1000;
		if(bit<1000){
			return df.format(bit)+"K";
		}
		bit/=1000;
		if(bit<1000){
			return df.format(bit)+"M";
		}
		bit/=1000;
		return df.format(bit)+"G";
	}
}
