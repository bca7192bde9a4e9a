/*
 * Holds app-wide constants: server bases read once from system properties, endpoint URLs built
 * from them, a date format, an image-URL regex, forum and platform-type lookup tables, and storage
 * paths chosen from the external storage state. Every URL field is concatenated during class
 * initialisation, so reassigning HOST or HOSTHTTPS later does not change the URLs already built
 * from them. The forum tables and the three lookup methods turn a chosen forum and list position
 * into numeric ids.
 */
package com.prilanor.pujia.data;

import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

public class DataConest {

	public final static Integer DOWNLOADTHREADCONUT = 1;
	public final static Integer DOWNLOADCACHE = 1024 * 4;

	public static int TIME_OUT = 20000;

	/**
	 * The default applies when the pujia.host property is unset, and the value is read only once,
	 * at class load.
	 */
	public static String HOST = System.getProperty("pujia.host", "http://www.gamesite.example/");
	public static String HOSTHTTPS = System.getProperty("pujia.hosthttps", "https://www.gamesite.example/");

	/**
	 * Login, account and posting endpoints are built on the HTTPS base, while the list and info
	 * endpoints below use HOST.
	 */
	public static String URLLOGIN = HOSTHTTPS + "api/token/new.json";
	public static String URLGETUSER = HOSTHTTPS + "api/user_info/";

	public static String URLCOMMITSEND = HOSTHTTPS + "api/post_comment/";
	public static String URLTOPICSEND = HOSTHTTPS + "api/post_reply/";
	public static String URLLOGINSIGNED = HOSTHTTPS + "api/checkin/";

	public static String URLREGISTER = HOSTHTTPS + "api/register/";
	public static String URLSUBJECT = HOSTHTTPS + "api/post_topic/";

	public static String URLSLEEP = HOST + "api/sleep/";
	public static String URLIMAGEUPLOAD = HOST + "upload/";

	public static String URLGAME3JSONMAIN = HOST + "api/get_games_list2/";
	public static String URLGAMETAGJSONMAIN = HOST + "api/get_games_tag/";
	public static String URLGAMENEWJSONMAIN = HOST + "api/get_hot_games_list2/";
	public static String URLGAMEJSON = HOST + "api/gameinfo/";
	public static String URLBBSJSONMAIN = HOST + "api/get_topics_list/";

	public static String URLGAMETIMEJSONMAIN = HOST
			+ "api/game_timely_refresh/";
	public static String URLBBSTOPICJSONMAIN = HOST
			+ "api/topiccomments/";
	public static String URLBBSLORDJSONMAIN = HOST
			+ "api/topicinfo/";
	public static String URLPUJIAUPDATEJSONMAIN = HOST
			+ "api/check_update/";
	public static String URLGAMECOMMENTJSONMAIN = HOST
			+ "api/gamecomments/";

	public static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static String URLPUJIAICON = "static/img/icon.png";

	/**
	 * Matches either an http or https URL containing no spaces, tabs, line breaks or question
	 * marks, or a relative /static/upload or /static/uploads path of word characters, ending in
	 * jpg, jpeg, gif, png or bmp; group 1 is the whole match.
	 */
	public static String IMAGEPATTERN = "(((http[s]?://?[^ \\f\\n\\r\\t\\?]*)|(/static/upload[s]?/[\\w]*)).(jpg|jpeg|gif|png|bmp))";

	// 游戏搜索接口
	public static String URLSEARCHJSON = HOST + "api/game_search/";

	//首页接口
	public static String URLHOMEJSON = HOST + "api/focus/";
	
	/**
	 * Each gallery URL embeds a tag as its own path segment, URL-encoded with the platform default
	 * charset and followed by a slash.
	 */
	public static String URLIKONGALLERYJSON = HOST + "api/get_gallerys_tag/"+URLEncoder.encode("插图")+"/";
	public static String URLCARTOONGALLERYJSON = HOST + "api/get_gallerys_tag/"+URLEncoder.encode("游戏动漫")+"/";
	public static String URLBELLEGALLERYJSON = HOST + "api/get_gallerys_tag/"+URLEncoder.encode("美女")+"/";
  //图库
	public static String URLGALLERYJSON =  HOST + "api/gallery/";
	
	/**
	 * Compares the name exactly against the eight names listed in title1 and returns 0 for
	 * anything else, while a null name throws NullPointerException. For example, the second name
	 * of title1[1] gives 1.
	 */
	public static int getForum_id(String forum) {
		
		int forum_id = 0;

		if (forum.equals("女仆水吧")) {
			forum_id = 6;
		}else if (forum.equals("动画影视")) {
			forum_id = 5;
		} else if (forum.equals("游戏讨论")) {
			forum_id = 4;
		} else if (forum.equals("游戏速报")) {
			forum_id = 1;
		}else if (forum.equals("管理建议")) {
			forum_id = 9;
		} else if (forum.equals("吧内公告")) {
			forum_id = 2;
		}else if (forum.equals("汉化交流")) {
			forum_id = 8;
		} else if (forum.equals("汉化速报")) {
			forum_id = 3;
		}
		return forum_id;
	}


	public static final String[] title = new String[] { "娱乐角", "游戏角", "管理角",
		"汉化角" };
	
	/**
	 * title1[i] holds the two forum names shown under the group title[i], and each of these names
	 * is a key that getForum_id recognises.
	 */
	public static final String[][] title1 = new String[][] {
		 new String[] { "女仆水吧", "动画影视" },
		 new String[] { "游戏讨论", "游戏速报" },
		 new String[] { "管理建议", "吧内公告" },
		 new String[] { "汉化交流", "汉化速报" } };

	
	/**
	 * Only forum ids 3, 4 and 1 have type tables, and any other forum yields 0. position indexes
	 * the same slot as getType_idList(mforum_id), so forum 4 at position 1 is "PSP" with type id
	 * 18. A position outside the table throws ArrayIndexOutOfBoundsException.
	 */
	public static int getType_id(int mforum_id, int position) {

		int type_id = 0;

		if (mforum_id == 3) {
			int[] mtype_id = new int[] { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 29 };
			type_id = mtype_id[position];
		} else if (mforum_id == 4) {
			int[] mtype_id = new int[] { 17, 18, 20, 22, 23, 24, 25, 26, 27 };
			type_id = mtype_id[position];
		} else if (mforum_id == 1) {
			int[] mtype_id = new int[] { 2, 3, 4, 19, 21, 28 };
			type_id = mtype_id[position];
		}

		return type_id;
	}


	/**
	 * Returns the labels for the same three forums, in the order getType_id uses, or null for any
	 * other forum id.
	 */
	public static String[] getType_idList(int mforum_id) {

		String type_idList[] = null;

		if (mforum_id == 3) {
			type_idList = new String[] { "NDS", "PSP", "WII", "PS2", "GBA", "iOS", "PC", "PS3", "XBOX360", "ETC",
					"Android", "3DS" };

		} else if (mforum_id == 4) {
			type_idList = new String[] { "iOS", "PSP", "NDS", "XBOX360", "3DS", "PSV", "PS3", "WII", "Android" };
		} else if (mforum_id == 1) {
			type_idList = new String[] { "PSP", "iOS", "PSV", "3DS", "Android", "PS3" };
		}

		return type_idList;
	}
	
	// 检测是否存在sd卡
	public static String SDPATH;
	static {
		// SDPATH becomes the external storage root when media is mounted, and the empty string
		// otherwise.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			SDPATH = sdDir.toString();
		} else {
			SDPATH = "";
		}
	}
	/**
	 * This field is initialised after the static block because it comes later in the source, so it
	 * sees SDPATH; with no mounted card it becomes "/pujia/img/".
	 */
	public static final String IMGSAVE = SDPATH + "/pujia/img/";
	/**
	 * Unlike IMGSAVE, this path is not prefixed with SDPATH.
	 */
	public static String APKPATH = "/pujia/";
	
}
