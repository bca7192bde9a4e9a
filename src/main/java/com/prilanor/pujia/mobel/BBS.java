/*
 * Holds one group topic: poster name and avatar, topic id, reply and view counts, time and
 * subject. An instance is built from a local database row by fromCursor, or arrives inside
 * BBSRequestData, which groups a version, a code and a list of topics. toJson, inherited from
 * BaseModel, turns it back into JSON text.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * 群组话题
 */
public class BBS extends BaseModel {
	/** 发表话题的用户名 */
	private String user_name;
	/** 话题ID */
	private int topic_id;
	/** 回复次数 */
	private int num_replies;
	/** 话题观看次数 */
	private int num_views;
	/** 发表话题用户头像 */
	private String user_gravatar;
	/** 发表话题时间 */
	private String created_on;
	/** 话题内容 */
	private String subject;

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public int getNum_replies() {
		return num_replies;
	}

	public void setNum_replies(int num_replies) {
		this.num_replies = num_replies;
	}

	public int getNum_views() {
		return num_views;
	}

	public void setNum_views(int num_views) {
		this.num_views = num_views;
	}

	public String getUser_gravatar() {
		return user_gravatar;
	}

	public void setUser_gravatar(String user_gravatar) {
		this.user_gravatar = user_gravatar;
	}

	public String getCreated_on() {
		return created_on;
	}

	public void setCreated_on(String created_on) {
		this.created_on = created_on;
	}

	public int getTopic_id() {
		return topic_id;
	}

	public void setTopic_id(int topic_id) {
		this.topic_id = topic_id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * 需要：replies views icon createtime id subject username
	 */
	public static BBS fromCursor(Cursor cursor) {
		// Column names differ from field names: "replies" and "views" feed the counts, "icon" goes
		// to user_gravatar, "createtime" to created_on, "id" to topic_id and "username" to
		// user_name. The cursor must already be on a row. The query must select all seven columns,
		// since getColumnIndex returns -1 for a name that is not in the result.
		BBS feed = new BBS();
		feed.setNum_replies(cursor.getInt(cursor.getColumnIndex("replies")));
		feed.setNum_views(cursor.getInt(cursor.getColumnIndex("views")));
		feed.setUser_gravatar(cursor.getString(cursor.getColumnIndex("icon")));
		feed.setCreated_on(cursor.getString(cursor.getColumnIndex("createtime")));
		feed.setTopic_id(cursor.getInt(cursor.getColumnIndex("id")));
		feed.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
		feed.setUser_name(cursor.getString(cursor.getColumnIndex("username")));
		return feed;
	}

	/**
	 * Plain holder with public fields; code and version are not checked here, and topics_list
	 * keeps the topics in the order they were added.
	 */
	public static class BBSRequestData {
		public String version;
		public int code;
		public ArrayList<BBS> topics_list;
	}
}
