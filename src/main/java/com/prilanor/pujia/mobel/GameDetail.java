/*
 * Holds the full record of one game: description, size, type, language, images, optional story and
 * recommendation texts, OBB flag, download links, local file paths, view count and comments.
 * fromCursor parses the whole object from JSON text kept in one database column. pujia fills the
 * local paths and pack before a download record is made. toGame3 and GameDownload.fromGameDetail
 * then derive smaller records from it. GameDetailRequestData bundles the game with a separate
 * comments list.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

import com.google.gson.Gson;
import com.prilanor.pujia.data.DataConest;

import java.util.ArrayList;
import java.util.List;

public class GameDetail extends BaseModel {
	private int id;
	private String pack;
	private String title_cn;
	private String icon;

	private String content;
	/** 大小 */
	private String size;
	/** 创建时间 */
	private String created_on;
	/** 故事性 */
	private boolean gospel;
	/** 故事性内容 */
	private String gospel_content;
	/** 推荐 */
	private boolean review;
	/** 推荐内容 */
	private String review_content;
	/** 是否有obb */
	private boolean obb;
	/**
	 * pujia prepends DataConest.SDPATH to whatever this holds, but only when obb is true.
	 */
	private String obb_path;
	private String obb_link;
	private String apk_link;
	/** 游戏类型 */
	private String type;

	private String language;

	/**
	 * pujia builds this path; apart from parsed data, setApk_path is the only other way it is set.
	 */
	private String apk_path;

	/** 图片列表 */
	private List<String> images_list;

	/** 游戏浏览次数 */
	private int num_views;
	/** 游戏评论 */
	private List<GameComment> comment_list;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public List<GameComment> getComment_list() {
		return comment_list;
	}

	public void setComment_list(List<GameComment> comment_list) {
		this.comment_list = comment_list;
	}

	public String getReview_content() {
		return review_content;
	}

	public void setReview_content(String review_content) {
		this.review_content = review_content;
	}

	public boolean isReview() {
		return review;
	}

	public void setReview(boolean review) {
		this.review = review;
	}

	public boolean isGospel() {
		return gospel;
	}

	public void setGospel(boolean gospel) {
		this.gospel = gospel;
	}

	public String getGospel_content() {
		return gospel_content;
	}

	public void setGospel_content(String gospel_content) {
		this.gospel_content = gospel_content;
	}

	public void setApk_path(String apk_path) {
		this.apk_path = apk_path;
	}

	public int getNum_views() {
		return num_views;
	}

	public void setNum_views(int num_views) {
		this.num_views = num_views;
	}

	public List<String> getImages_list() {
		return images_list;
	}

	public void setImages_list(List<String> images_list) {
		this.images_list = images_list;
	}

	public String getObb_path() {
		return obb_path;
	}

	public void setObb_path(String obb_path) {
		this.obb_path = obb_path;
	}

	public boolean isObb() {
		return obb;
	}

	public void setObb(boolean obb) {
		this.obb = obb;
	}

	public String getObb_link() {
		return obb_link;
	}

	public void setObb_link(String obb_link) {
		this.obb_link = obb_link;
	}

	public String getApk_link() {
		return apk_link;
	}

	public void setApk_link(String apk_link) {
		this.apk_link = apk_link;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreated_on() {
		return created_on;
	}

	public void setCreated_on(String created_on) {
		this.created_on = created_on;
	}

	public String getIcon() {
		return icon;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle_cn() {
		return title_cn;
	}

	public String getApk_path() {
		return apk_path;
	}

	public void setTitle_cn(String title_cn) {
		this.title_cn = title_cn;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Replaces pack and builds apk_path from DataConest.SDPATH, DataConest.APKPATH, the prefix
	 * "扑家_", title_cn and ".apk". For a title_cn of "X" the file part is "扑家_X.apk", and a null
	 * title yields "扑家_null.apk". The OBB prefix is added on every call, so call this once per
	 * object. Call it before GameDownload.fromGameDetail so the copied paths are complete.
	 */
	public void pujia(String gamePack) {
		pack = gamePack;
		apk_path = DataConest.SDPATH + DataConest.APKPATH + "扑家_" + title_cn + ".apk";
		if (obb)
			obb_path = DataConest.SDPATH + obb_path;
	}

	public static GameDetail fromCursor(Cursor cursor) {
		// The "val" column holds the whole object as JSON, for example text from toJson. A null
		// column value gives a null result.
		String val = cursor.getString(cursor.getColumnIndex("val"));
		Gson gson = new Gson();
		return gson.fromJson(val, GameDetail.class);
	}

	/**
	 * GameDetail转化成Game3
	 */
	public Game3 toGame3() {
		// The copy keeps id, icon, pack, size, type, title_cn and language. Release time is set to
		// 0, and hot stays null.
		Game3 game3 = new Game3();
		game3.setGame_id(id);
		game3.setIcon(icon);
		game3.setPack(pack);
		game3.setPub_mktime(0);
		game3.setSize(size);
		game3.setType(type);
		game3.setTitle_cn(title_cn);
		game3.setLanguage(language);
		return game3;
	}

	/**
	 * comments_list sits at the top level beside game, apart from the game's own comment_list
	 * field.
	 */
	public static class GameDetailRequestData {
		public String version;
		public int code;
		public GameDetail game;
		public ArrayList<GameComment> comments_list;
	}

}
