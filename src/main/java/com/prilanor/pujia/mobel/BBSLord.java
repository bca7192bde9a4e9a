/*
 * Holds one topic together with its content text, plus subject, poster, counts and time. It is
 * filled from a database row by fromCursor or carried singly by BBSLordRequestData. Unlike BBS it
 * does not extend BaseModel, so it has no toJson.
 */
package com.prilanor.pujia.mobel;

import android.database.Cursor;

public class BBSLord {
	private String user_name;
	private int topic_id;
	private String content;
	private String subject;
	private int num_replies;
	private int num_views;
	private String user_gravatar;
	private String created_on;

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

	public int getTopic_id() {
		return topic_id;
	}

	public void setTopic_id(int topic_id) {
		this.topic_id = topic_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * 需要：content creattime icon numview numreply subject id name
	 */
	public static BBSLord fromCursor(Cursor cursor) {
		// Eight columns are read. The names differ from those BBS uses: "name" for the poster,
		// "creattime" spelled this way for created_on, and "numview" and "numreply" for the
		// counts. A query written for BBS.fromCursor's columns will therefore not match here. The
		// cursor must be positioned on a row before the call.
		BBSLord feed = new BBSLord();
		feed.setUser_name(cursor.getString(cursor.getColumnIndex("name")));
		feed.setContent(cursor.getString(cursor.getColumnIndex("content")));
		feed.setCreated_on(cursor.getString(cursor.getColumnIndex("creattime")));
		feed.setUser_gravatar(cursor.getString(cursor.getColumnIndex("icon")));
		feed.setNum_views(cursor.getInt(cursor.getColumnIndex("numview")));
		feed.setNum_replies(cursor.getInt(cursor.getColumnIndex("numreply")));
		feed.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
		feed.setTopic_id(cursor.getInt(cursor.getColumnIndex("id")));
		return feed;
	}

	/**
	 * Unlike BBSRequestData it carries one topic, not a list.
	 */
	public static class BBSLordRequestData {
		public String version;
		public int code;
		public BBSLord topic;
	}
}
