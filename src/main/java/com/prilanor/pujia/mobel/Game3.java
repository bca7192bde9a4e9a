/*
 * Holds the summary of one game: id, Chinese title, type, icon, pack, size, language,
 * first-release time and a hot marker. It is filled from a database row by fromCursor or derived
 * by GameDetail.toGame3. Lists of it travel in GameRequestData and in HomeADV.HomeRequestData.
 * GameRequestTimeData carries only view and comment counts with version and code.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

import java.util.ArrayList;

public class Game3 extends BaseModel {
	private int game_id;
	private String title_cn;
	private String type;
	private String icon;
	private String pack;
	private String size;
	private String language;
	/** 首发时间 */
	private int pub_mktime;
	/** 热门游戏有此标记 */
	private String hot;

	public String getHot() {
		return hot;
	}

	public void setHot(String hot) {
		this.hot = hot;
	}

	public int getPub_mktime() {
		return pub_mktime;
	}

	public void setPub_mktime(int pub_mktime) {
		this.pub_mktime = pub_mktime;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getGame_id() {
		return game_id;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public String getTitle_cn() {
		return title_cn;
	}

	public void setTitle_cn(String title_cn) {
		this.title_cn = title_cn;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * 需要：id title_cn type icon pack size language mktime ishot
	 */
	public static Game3 fromCursor(Cursor cursor) {
		// Nine columns are read; "id" goes to game_id, "mktime" to pub_mktime and "ishot" to hot.
		// The cursor must be on a row, and the query must select all nine columns.
		Game3 feed = new Game3();
		feed.setGame_id(cursor.getInt(cursor.getColumnIndex("id")));
		feed.setTitle_cn(cursor.getString(cursor.getColumnIndex("title_cn")));
		feed.setType(cursor.getString(cursor.getColumnIndex("type")));
		feed.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
		feed.setPack(cursor.getString(cursor.getColumnIndex("pack")));
		feed.setSize(cursor.getString(cursor.getColumnIndex("size")));
		feed.setLanguage(cursor.getString(cursor.getColumnIndex("language")));
		feed.setPub_mktime(cursor.getInt(cursor.getColumnIndex("mktime")));
		feed.setHot(cursor.getString(cursor.getColumnIndex("ishot")));
		return feed;
	}

	public static class GameRequestData {
		public String version;
		public int code;
		public ArrayList<Game3> games_list;
	}

	/**
	 * This class holds no game data, only the two counters alongside version and code.
	 */
	public static class GameRequestTimeData {
		public String version;
		public int code;
		public int num_views;
		public int num_comments;
	}
}
